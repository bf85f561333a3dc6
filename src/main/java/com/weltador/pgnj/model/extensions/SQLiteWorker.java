package com.weltador.pgnj.model.extensions;

import com.weltador.pgnj.model.Column;
import com.weltador.pgnj.model.Schema;
import com.weltador.pgnj.model.Table;
import com.weltador.pgnj.model.Worker;
import com.weltador.pgnj.util.SwingWorker;
import com.weltador.pgnj.view.Interface;

import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * SQLite worker.
 * 
 */
public class SQLiteWorker extends Worker {


	/**
	 * Construct.
	 */
	public SQLiteWorker() throws ClassNotFoundException {
		// Loading the SQLite driver class registers it, so the jdbc:sqlite URL resolves in
		// connect.
		Class.forName("org.sqlite.JDBC");
		db = null;	
	}


	/**
	 * Construct.
	 */
	public SQLiteWorker(Interface ui) throws ClassNotFoundException {
		Class.forName("org.sqlite.JDBC");
		this.ui = ui;
		db = null;
	}

	
	/**
	 * Connect to this SQLWorker's database.
	 *
	 * @param pathToDatabase Path to SQLite database file.
	 * @return Result of the operation.
	 */
	public boolean connect(String pathToDatabase) {
		try {
			// A path that does not exist yields a new empty database rather than an error from the
			// driver.
			db = DriverManager.getConnection("jdbc:sqlite:" + pathToDatabase);
			return true;
		} catch(SQLException e) {
			ui.appendException(e);
			return false;
		}
	}


	/**
	 * Placeholder.
	 */
	public boolean connect(String host, String port, String database, String username, String password) {
		// SQLite is file-based, so host-style connection always fails here; use
		// connect(pathToDatabase).
		return false;
	}


	/**
	 * Load the database catologue.
	 *
	 * @param debug Debug mode.
	 * @return Tree node representing the given database.
	 */
	public DefaultMutableTreeNode loadCatalog(String database, boolean debug) throws SQLException {
		boolean DEBUG = debug;
		ArrayList tableList;
		DefaultMutableTreeNode schema, tablesNode, viewNode, sequenceNode, tableNode;
		DatabaseMetaData md;
		ResultSet tables;
		Table table;
		
		if(db != null) {
			tableList = new ArrayList();
			// The schema is labelled with the file name after the last "/", e.g. "/data/app.db"
			// becomes "app.db".
			schema = new DefaultMutableTreeNode(new Schema(database.substring(database.lastIndexOf("/") + 1)));
			md = db.getMetaData();
			
			if(DEBUG) {
				System.out.println(database);
			}
			
			tablesNode = new DefaultMutableTreeNode("tables");
			schema.add(tablesNode);
			viewNode = new DefaultMutableTreeNode("views");
			schema.add(viewNode);
			// This node is never added to the schema, so any sequences found are not visible in
			// the tree.
			sequenceNode = new DefaultMutableTreeNode("sequences");
			String[] types = {"TABLE", "VIEW", "SEQUENCE"};
			tables = md.getTables( database, database, null, types);
				
			if(DEBUG) {
				System.out.println("  tables");
			}
				
			while(tables.next()) {
				if(DEBUG) {
					System.out.println("  -" + tables.getString("TABLE_TYPE") + " " + tables.getString("TABLE_NAME"));
				}
					
				table = new Table(database,
					tables.getString("TABLE_TYPE"),
					tables.getString("TABLE_NAME").toLowerCase()); // Normalize table names to lower case.

				// Unlike the PostgreSQL worker, every type here is queued for prefetch.
				tableList.add(table);
				tableNode = new DefaultMutableTreeNode(table);
				((Schema)schema.getUserObject()).addTable(table);

				if(table.getType().equals(Table.TABLE)) {
					tablesNode.add(tableNode);
				} else if(table.getType().equals(Table.VIEW)) {
					viewNode.add(tableNode);
				} else if(table.getType().equals(Table.SEQUENCE)) {
					sequenceNode.add(tableNode);
				}
			}

			prefetchTableDetails( database, tableList );

			return schema;
		}
		
		return null;
	}


	/**
	 * Pre-fetch certain table details. These are shallow, details.
	 *
	 * Columns are for easy access after user has shown quick-join support, etc.
	 * No data, statistics or the like is retrieved via the initial pre-fetch.
	 *
	 * @param database Database name to use.
	 * @param tableList ArrayList of Table objects.
	 */
	public void prefetchTableDetails( String database, final ArrayList tableList ) {
		SwingWorker worker = new SwingWorker() {
			public Object construct() {
				Table table;
				Iterator tableIterator;
				
				tableIterator = tableList.iterator();
				while(tableIterator.hasNext()) {
					table = (Table)tableIterator.next();
					
					try {
						loadTableDetails( database, table );
					} catch(SQLException e) {}
				}
				
				return null;
			}
	
			public void finished() {}
		};
	
		worker.start();
	}

	
	/**
	 * Load table details. For SQLite, this includes columns (and parsing the SQL to get column data types and pks).
	 *
	 * @param table Table to load details into.
	 */
	public void loadTableDetails( String database, Table table ) throws SQLException {
		StringTokenizer columns, details;
		Column columnToAdd;
		PreparedStatement stmt;
		String sql, column, name, type;
		ResultSet rs;

		dictionary.insert(table.getName());
		stmt = db.prepareStatement( "SELECT * FROM sqlite_master WHERE lower(name) = lower(?)" );
		stmt.setString(1, table.getName());
		rs = stmt.executeQuery();

		if(rs.next()) {
			// Table rows whose sql is null, such as some internal tables, would fail at the
			// startsWith check.
			sql = rs.getString("sql");

			if(sql.startsWith("CREATE TABLE")) {
				// Keeps the text between the first "(" and the last ")", e.g. "CREATE TABLE t (a
				// INT, b TEXT)" gives "a INT, b TEXT".
				sql = sql.substring(sql.indexOf('(') + 1, sql.lastIndexOf(')'));
				// Only commas outside parentheses split, so DECIMAL(10,2) or PRIMARY KEY (a, b)
				// stays whole.
				columns = new StringTokenizer(sql.replaceAll(",(?![^()]*\\))", "\0"), "\0");

				while(columns.hasMoreTokens()) {
					column = columns.nextToken();
					details = new StringTokenizer(column);

					// Get name.
					name = "";
					if(details.hasMoreTokens()) {
						name = details.nextToken();
						// Only double quotes are stripped; names wrapped in brackets or backticks
						// keep their wrapper characters.
						if(name.charAt(0) == '"' && name.charAt(name.length() - 1) == '"') {
							name = name.substring(1, name.length() - 1);
						}
					}
					
					// A table constraint, e.g. PRIMARY KEY (a, b), is no column.
					if(name.matches("(?i)(CONSTRAINT|PRIMARY|UNIQUE|CHECK|FOREIGN)(\\(.*)?")) {
						continue;
					}

					// Get type.
					type = "";
					if(details.hasMoreTokens()) {
						type = details.nextToken();
					}
					
					columnToAdd = new Column(name, type, false, "", "", "", "");

					dictionary.insert(columnToAdd.getName());

					// PRIMARY?
					if(details.hasMoreTokens() && details.nextToken().equals("PRIMARY")) {
						columnToAdd.setPrimaryKey(name);
					}

					table.addColumn(columnToAdd);
				}
			}
		}
		stmt.close();
	
		table.setLoaded(true);
	}


	/**
	 * Get everything (*) from the given table unconditionally.
	 *
	 * @param from Table to select * from.
	 * @param model Table model to load results.
	 * @return Hash map containing the JTable and true count of rows or null on error.
	 */
	public HashMap getAll(Table from, DefaultTableModel model) throws SQLException {
		HashMap results;
		String statement = new String("SELECT * FROM \"" + from.getName() + "\"");

		try {
			results = execute(statement, false, model);
			results.put("sqlStatement", statement);
			return results;
		} catch(SQLException e) {
			ui.appendException(e);
		} catch(InterruptedException e) {}
		
		return null;
	}


	/**
	 * Get everything (*) from the given table using limit and offset.
	 *
	 * @param from Table to select from.
	 * @param model Table model to load results.
	 * @param returnResultSet Return the ResultSet as well?
	 * @param joinColumns Map of columns and their foreign keys.
	 * @param where SQL WHERE clause.
	 * @param orderBy SQL ORDER BY clause.
	 * @param limit SQL LIMIT value or -1 for no limit.
	 * @param offset SQL OFFSET value or -1 for no offset.
	 * @return Hash map containing the JTable and true count of rows (and ResultSet optionally) or null on error.
	 */
	public HashMap getAll(Table from, DefaultTableModel model, boolean returnResultSet, HashMap joinColumns, String where, String orderBy, int limit, int offset) throws SQLException {
		HashMap results;
		ResultSet rs;
		Statement countStatement = db.createStatement();
		Integer count;

		// Get a count of the rows matching the WHERE clause.
		if(!where.equals("")) {
			// The quoted name is the lower-cased one, which SQLite still matches because it
			// compares identifiers without regard to case.
			rs = countStatement.executeQuery("SELECT COUNT(*) FROM \"" + from.getName() + "\" WHERE " + where);
		} else {
			rs = countStatement.executeQuery("SELECT COUNT(*) FROM \"" + from.getName() + "\"");
		}
		count = new Integer(0);
		if(rs.next()) {
			count = new Integer(rs.getInt(1));
		}
		countStatement.close();

		// Now the main query...
		String statement = new String("SELECT * FROM \"" + from.getName() + "\"");
		if(!where.equals("")) {
			statement = statement.concat(" WHERE " + where);
		}
		if(!orderBy.equals("")) {
			statement = statement.concat(" ORDER BY " + orderBy);
		}
		if(limit != -1) {
			statement = statement.concat(" LIMIT " + limit);
			if(offset != -1) {
				statement = statement.concat(" OFFSET " + offset);
			}
		}
		
		try {
			// The result set is always requested here, whatever returnResultSet says, and
			// joinColumns is ignored.
			results = execute(statement, true, model);
			results.put("sqlStatement", statement);
			results.put("count", count);
			results.put("where", where);
			results.put("orderBy", orderBy);
			results.put("limit", new Integer(limit));
			results.put("offset", new Integer(offset));
			return results;
		} catch(SQLException e) {
			ui.appendException(e);
		} catch(InterruptedException e) {}
		
		return null;
	}


	/**
	 * Get SQLite specific data types.
	 *
	 * @return String representing data types, separated by slashes.
	 */
	public String getDataTypes() {
		return "BOOLEAN/INTEGER/FLOAT/TEXT/VARCHAR(n)/TIMESTAMP";
	}

}
