package com.weltador.pgnj.model.extensions;

import com.weltador.pgnj.model.Column;
import com.weltador.pgnj.model.Schema;
import com.weltador.pgnj.model.Table;
import com.weltador.pgnj.model.Worker;
import com.weltador.pgnj.util.SwingWorker;
import com.weltador.pgnj.view.Interface;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;

import org.postgresql.Driver;

/**
 * PostgreSQL worker.
 * 
 */
public class PostgreSQLWorker extends Worker {


	/**
	 * Construct.
	 */
	public PostgreSQLWorker() throws ClassNotFoundException {
		// Loading the driver class registers it with DriverManager; a missing driver jar fails
		// construction with ClassNotFoundException rather than failing later at connect time.
		Class.forName("org.postgresql.Driver");
		db = null;	
		quickJoinable = true;
	}


	/**
	 * Construct.
	 */
	public PostgreSQLWorker(Interface ui) throws ClassNotFoundException {
		// Unlike the no-argument constructor, this one leaves quickJoinable at whatever the Worker
		// base class sets.
		Class.forName("org.postgresql.Driver");
		this.ui = ui;
		db = null;
	}


	/**
	 * Connect to this SQLWorker's database.
	 *
	 * @param host Host name to connect to.
	 * @param port Port to connect on.
	 * @param database Database to use.
	 * @param username User to use.
	 * @param password Password for the given user.
	 * @return Result of the operation.
	 */
	public boolean connect(String host, String port, String database, String username, String password) {
		Properties properties;
		
		try {
			properties = new Properties();
			properties.put("user", username);
			properties.put("password", password);
			// Edited cells are sent as text; the server casts them to the column's type.
			properties.put("stringtype", "unspecified");
			// The URL is built by plain concatenation, so host, port and database must already be
			// valid URL parts; an empty port gives "host:/db".
			db =  new org.postgresql.Driver().connect( "jdbc:postgresql://" + host + ":" + port + "/" + database, properties );
			return true;
		} catch(SQLException e) {
			// ui is only set by the Interface constructor, so connect needs that constructor for
			// its failure path to report the error.
			ui.appendException(e);
			return false;
		}
	}


	/**
	 * Load the database catologue.
	 *
	 * @param debug Debug mode.
	 * @return Tree node representing the given database.
	 */
	public DefaultMutableTreeNode loadCatalog(String database, boolean debug) throws SQLException {
		boolean DEBUG = debug;
		DefaultMutableTreeNode schemaNode, schema, tablesNode, viewNode, sequenceNode, tableNode;
		DatabaseMetaData md;
		ResultSet schemas, tables;
		Table table;
		
		// Without a prior successful connect there is no catalog to read, and callers get null
		// instead of a tree.
		if(db != null) {
			// tableList is rebuilt on every load, so a reload drops the tables gathered by the
			// previous one.
			tableList = new ArrayList();
			schemaNode = new DefaultMutableTreeNode(database);
			md = db.getMetaData();
			schemas = md.getSchemas();
			
			if(DEBUG) {
				System.out.println(database);
				ResultSet type = md.getTableTypes();
				while(type.next()) {
					System.out.println(type.getString("TABLE_TYPE"));
				}
			}
			
			while(schemas.next()) {
				// System schemas are hidden from the tree and are not queued for detail prefetch.
				if(schemas.getString("TABLE_SCHEM").equals("information_schema")
					|| schemas.getString("TABLE_SCHEM").equals("pg_catalog")
					|| schemas.getString("TABLE_SCHEM").equals("pg_toast_temp_1")) {
					continue;
				}
				
				if(DEBUG) {
					System.out.println(" " + schemas.getString("TABLE_SCHEM"));
				}

				schema = new DefaultMutableTreeNode(new Schema(schemas.getString("TABLE_SCHEM")));
				tablesNode = new DefaultMutableTreeNode("tables");
				schema.add(tablesNode);
				viewNode = new DefaultMutableTreeNode("views");
				schema.add(viewNode);
				sequenceNode = new DefaultMutableTreeNode("sequences");
				schema.add(sequenceNode);
				String[] types = {"TABLE", "VIEW", "SEQUENCE"};
				// The database name is passed as the catalog, so the schema filter plus the TABLE,
				// VIEW and SEQUENCE types decide what appears.
				tables = md.getTables( database, schemas.getString("TABLE_SCHEM"), null, types);
				
				if(DEBUG) {
					System.out.println("  tables");
				}
				
				while(tables.next()) {
					if(DEBUG) {
						System.out.println("  -" + tables.getString("TABLE_TYPE") + " " + tables.getString("TABLE_NAME"));
					}
					
					table = new Table(schemas.getString("TABLE_SCHEM"),
						tables.getString("TABLE_TYPE"),
						tables.getString("TABLE_NAME"));

					// Sequences stay in the tree but are never prefetched, because they have no
					// columns worth joining on.
					if(!tables.getString("TABLE_TYPE").equals("SEQUENCE")) {
						tableList.add(table);
					}
					tableNode = new DefaultMutableTreeNode(table);
					((Schema)schema.getUserObject()).addTable(table);

					// A type that matches none of the three constants is still added to the Schema
					// object but gets no tree node.
					if(table.getType().equals(Table.TABLE)) {
						tablesNode.add(tableNode);
					} else if(table.getType().equals(Table.VIEW)) {
						viewNode.add(tableNode);
					} else if(table.getType().equals(Table.SEQUENCE)) {
						sequenceNode.add(tableNode);
					}
				}

				tables.close();
				schemaNode.add(schema);
			}
			schemas.close();
	
			// Details load in the background, so the returned tree can be shown before any Table
			// reports itself as loaded.
			prefetchTableDetails( database, tableList );

			return schemaNode;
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
					try {
						table = (Table)tableIterator.next();
						// A failure on one table is swallowed, so that table stays unloaded and
						// the loop moves on to the next table.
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
	 * Load table details. This includes columns, primary and foreign keys.
	 *
	 * @param table Table to load details into.
	 */
	public void loadTableDetails( String database, Table table ) throws SQLException {
		DatabaseMetaData md;
		ResultSet columns, primaryKeys, importedKeys;
		Column column;

		dictionary.insert(table.getName());
		md = db.getMetaData();
		// Each column is marked true for the third Column argument, whereas the SQLite worker
		// passes false.
		columns = md.getColumns(database, table.getSchema(), table.getName(), "%");
		while(columns.next()) {
			column = new Column(columns.getString("COLUMN_NAME"), 
				columns.getString("DATA_TYPE"), 
				true, 
				columns.getString("COLUMN_SIZE"), 
				columns.getString("COLUMN_DEF"), 
				columns.getString("IS_NULLABLE"), 
				columns.getString("ORDINAL_POSITION"));
			
			table.addColumn(column);
			dictionary.insert(column.getName());
		}
		columns.close();

		primaryKeys = md.getPrimaryKeys(database, table.getSchema(), table.getName());
		while(primaryKeys.next()) {
			// Key rows naming a column that was not loaded are skipped instead of failing with a
			// null dereference.
			if(table.getColumn(primaryKeys.getString("COLUMN_NAME")) != null) {
				table.getColumn(primaryKeys.getString("COLUMN_NAME"))
					.setPrimaryKey(primaryKeys.getString("PK_NAME"));
			}
		}
		primaryKeys.close();

		importedKeys = md.getImportedKeys(database, table.getSchema(), table.getName());
		while(importedKeys.next()) {
			if(table.getColumn(importedKeys.getString("FKCOLUMN_NAME")) != null) {
				table.getColumn(importedKeys.getString("FKCOLUMN_NAME"))
					.setImportedKey(importedKeys.getString("PKTABLE_NAME"), 
					importedKeys.getString("PKCOLUMN_NAME"), 
					importedKeys.getString("FK_NAME"));
			}
		}
		importedKeys.close();
	
		// This flag is set only after columns and keys are attached, so a loaded Table is
		// complete.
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
		// The schema and name are quoted, so mixed-case and reserved identifiers resolve exactly
		// as stored.
		String statement = new String("SELECT * FROM \"" + from.getSchema() + "\".\"" + from.getName() + "\"");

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
	 * @param returnResultSet Return the result set as well?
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
		Iterator itr, foreignColumns;
		String select = new String(), joinAdditions = new String();
		Integer count;
		Column column, foreignColumn;
		boolean joinTable;

		itr = from.getColumns().iterator();
		while(itr.hasNext()) {
			column = (Column)itr.next();

			// Example: for columns id and name on table t, select becomes "\"t\".\"id\", \"t\".\"name\"",
			// quoted like the FROM entry so that mixed-case names match it.
			if(!select.equals("")) {
				select = select.concat(", ");
			}
			select = select.concat("\"" + from.getName() + "\".\"" + column.getName() + "\"");
		
			// Join table...
			if(joinColumns.size() > 0 && column.isImportedKey()) {
				joinTable = false;
				// Every imported-key column must have an entry in joinColumns once the map is
				// non-empty, or the cast list is null.
				foreignColumns = ((ArrayList)joinColumns.get(column.getName())).iterator();
				while(foreignColumns.hasNext()) {
					foreignColumn = (Column)foreignColumns.next();
					// Are we using this foreign column in this query?
					if(foreignColumn.shouldUseInQuickJoin()) {
						joinTable = true;
						select = select.concat(", \"" + column.getFkTable() + "\".\"" + foreignColumn.getName() + "\"");
					}
				}

				// A LEFT JOIN is added only if at least one foreign column was picked, so unjoined
				// rows still count and show.
				if(joinTable) {
					joinAdditions = joinAdditions.concat(" LEFT JOIN \"" + column.getFkTable() + "\" ON \"" + from.getName() + "\".\"" + column.getName() + "\" = \"" + column.getFkTable() + "\".\"" + column.getFkField() + "\"");
				}
			}
		}

		// Get a count of the rows matching the joins and WHERE clause.
		if(!where.equals("")) {
			// The count uses the same joins and WHERE clause as the main query but ignores LIMIT,
			// so it gives the total for paging.
			rs = countStatement.executeQuery("SELECT COUNT(*) FROM \"" + from.getSchema() + "\".\"" + from.getName() + "\"" + joinAdditions + " WHERE " + where);
		} else {
			rs = countStatement.executeQuery("SELECT COUNT(*) FROM \"" + from.getSchema() + "\".\"" + from.getName() + "\"" + joinAdditions);
		}
		count = new Integer(0);
		if(rs.next()) {
			count = new Integer(rs.getInt(1));
		}
		countStatement.close();

		// Now the main query...
		String statement = new String("SELECT " + select + " FROM \"" + from.getSchema() + "\".\"" + from.getName() + "\"" + joinAdditions);
		if(!where.equals("")) {
			statement = statement.concat(" WHERE " + where);
		}
		if(!orderBy.equals("")) {
			statement = statement.concat(" ORDER BY " + orderBy);
		}
		// Each of limit and offset is applied unless it is -1.
		if(limit != -1) {
			statement = statement.concat(" LIMIT " + limit);
		}
		if(offset != -1) {
			statement = statement.concat(" OFFSET " + offset);
		}
		
		try {
			results = execute(statement, returnResultSet, model);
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
	 * Get PostgreSQL specific data types.
	 *
	 * @return String representing data types, separated by slashes.
	 */
	public String getDataTypes() {
		// Slash-separated list; "n" in VARCHAR(n) stands for a length the user supplies.
		return "BOOLEAN/INT4/FLOAT8/TEXT/VARCHAR(n)/DATE/TIMESTAMP";
	}

}
