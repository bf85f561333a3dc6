/*
 * Connects to a MySQL server through its JDBC driver, builds a Swing tree of one database's tables
 * and views, and fetches table rows as result maps. loadCatalog reads table metadata into a Schema
 * node and records each Table in the inherited tableList. It then hands that list to
 * prefetchTableDetails, which runs loadTableDetails for each table on a SwingWorker thread, so
 * columns and keys fill in after the tree is returned. The getAll methods build SELECT text, run
 * it through the inherited execute method, and add the statement and paging inputs to the map it
 * returns. loadCatalog returns null until connect has set db.
 */
package com.weltador.pgnj.model.extensions;

import com.mysql.jdbc.Driver;
import com.weltador.pgnj.model.Column;
import com.weltador.pgnj.model.PreferenceSystem;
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

/**
 * This is the <code>Worker</code> implementation for the MySQL RDBMS.
 *
 */
public class MySQLWorker extends Worker {
    
    /**
     * Loading the driver class here makes a missing MySQL driver fail at construction with
     * ClassNotFoundException rather than at connect time.
     */
    public MySQLWorker() throws ClassNotFoundException {
        Class.forName("com.mysql.jdbc.Driver");
        db = null;
        this.quickJoinable = true;
    }
    
    /**
     * Keeps the Interface that connect reads preferences from and that connect and getAll use to
     * report exceptions.
     */
    public MySQLWorker(Interface ui) throws ClassNotFoundException {
        Class.forName("com.mysql.jdbc.Driver");
        this.ui = ui;
        db = null;
    }
    
    public boolean connect(String host, String port, String database, String username, String password) {
        try {
            Properties properties = new Properties();
            properties.put("user", username);
            properties.put("password", password);
            
            // Stays an empty suffix unless the preference equals "true". In that case both
            // connection options are appended together, so multi-statement queries are allowed
            // only then.
            String allZeroDatetimes = new String();
            if (ui.windowManager.preferenceSystem.getPreference(PreferenceSystem.CONVERT_ALL_ZERO_DATETIMES_TO_NULL).equals("true")) {
                allZeroDatetimes = "?zeroDateTimeBehavior=convertToNull&allowMultiQueries=true";
            }
            db = new Driver().connect("jdbc:mysql://" + host + ":" + port + "/" + database + allZeroDatetimes, properties);
            return true;
        } catch(SQLException e) {
            ui.appendException(e);
            return false;
        }
    }
    
    /**
     * Replaces tableList with a fresh list on each call. Every table or view row becomes a Table,
     * added both to the Schema and under the matching folder. The background prefetch starts
     * before the node is returned, so callers may see tables whose details are not yet loaded. The
     * debug flag only adds console output.
     */
    public DefaultMutableTreeNode loadCatalog(String database, boolean debug) throws SQLException {
        final boolean DEBUG = debug;
        if (db != null) {
            tableList = new ArrayList();
            DefaultMutableTreeNode schema = new DefaultMutableTreeNode(new Schema(database));
            DatabaseMetaData md = db.getMetaData();
            
            if (DEBUG) { System.out.println(database); }
            
            if (DEBUG) {
                ResultSet tableTypes = md.getTableTypes();
                while(tableTypes.next()) {
                    System.out.println(tableTypes.getString("TABLE_TYPE"));
                }
            }
            
            // Load tables.
            DefaultMutableTreeNode tablesNode = new DefaultMutableTreeNode("tables");
            schema.add(tablesNode);
            
            // Load views.
            DefaultMutableTreeNode viewNode = new DefaultMutableTreeNode("views");
            schema.add(viewNode);
            
            String[] types = {"TABLE", "VIEW"};
            // The database name is passed as both catalog and schema pattern. The null table
            // pattern asks for every name of the two listed types.
            ResultSet tables = md.getTables(database, database, null, types);
            
            if (DEBUG) {System.out.println("  tables");}
            while(tables.next()) {
                if (DEBUG) {System.out.println("  -" + tables.getString("TABLE_TYPE") + " " + tables.getString("TABLE_NAME")); }
                Table table = new Table(database, tables.getString("TABLE_TYPE"), tables.getString("TABLE_NAME"));
                tableList.add(table);
                DefaultMutableTreeNode tableNode = new DefaultMutableTreeNode(table);
                ((Schema)schema.getUserObject()).addTable(table);
                // Rows whose type matches neither constant still go into tableList and the Schema,
                // but get no tree node.
                if (table.getType().equals(Table.TABLE)) {
                    tablesNode.add(tableNode);
                } else if (table.getType().equals(Table.VIEW)) {
                    viewNode.add(tableNode);
                }
            }
            
            // Pre-fetch the table details.
            prefetchTableDetails(database, tableList);
            
            return schema;
        }
        
        return null;
    }
    
    /**
     * The worker starts immediately, so this returns before any details load. A SQLException for
     * one table is dropped and the loop moves on. Each Table's own schema is used instead of the
     * database argument.
     */
    public void prefetchTableDetails(final String database, final ArrayList tableList) {
        
        SwingWorker worker = new SwingWorker() {
            public Object construct() {
                Iterator tableIterator = tableList.iterator();
                while (tableIterator.hasNext()) {
                    try {
                        Table table = (Table)tableIterator.next();
                        loadTableDetails(table.getSchema(), table);
                    } catch (SQLException e) {
                    }
                }
                
                return null;
            }
            
            public void finished() {
                // Do nothing
            }
        };
        worker.start();
    }
    
    /**
     * Column rows are read first because the key passes look columns up by name and skip any key
     * whose column is not found. Table and column names are inserted into dictionary as they are
     * read.
     */
    public void loadTableDetails(String database, Table table) throws SQLException {
        dictionary.insert(table.getName());
        DatabaseMetaData md = db.getMetaData();
        // The column pattern "%" matches every column of the table.
        ResultSet columns = md.getColumns(database, database, table.getName(), "%");
        while(columns.next()) {
            Column column = new Column(columns.getString("COLUMN_NAME"), columns.getString("DATA_TYPE"), true, columns.getString("COLUMN_SIZE"), columns.getString("COLUMN_DEF"), columns.getString("IS_NULLABLE"), columns.getString("ORDINAL_POSITION"));
            table.addColumn(column);
            dictionary.insert(column.getName());
        }
        columns.close();

        // Each row names one column of the key, so a two-column key sets the same PK_NAME on both
        // columns.
        ResultSet primaryKeys = md.getPrimaryKeys(database, database, table.getName());
        while(primaryKeys.next()) {
            if (table.getColumn(primaryKeys.getString("COLUMN_NAME")) != null) {
                table.getColumn(primaryKeys.getString("COLUMN_NAME")).setPrimaryKey(primaryKeys.getString("PK_NAME"));
            }
        }
        primaryKeys.close();
        
        // Records, for each foreign-key column, the referenced table, the referenced column and
        // the constraint name.
        ResultSet importedKeys = md.getImportedKeys(database, database, table.getName());
        while(importedKeys.next()) {
            if (table.getColumn(importedKeys.getString("FKCOLUMN_NAME")) != null) {
                table.getColumn(importedKeys.getString("FKCOLUMN_NAME")).setImportedKey(importedKeys.getString("PKTABLE_NAME"), importedKeys.getString("PKCOLUMN_NAME"), importedKeys.getString("FK_NAME"));
            }
        }
        importedKeys.close();
        
        // Reached only after all three passes succeed; an exception in any pass leaves the flag
        // unset.
        table.setLoaded(true);
    }
    
    /**
     * Schema and table names are wrapped in backticks. On SQLException the error goes to the ui
     * and null is returned, as it is on interruption.
     */
    public HashMap getAll(Table from, DefaultTableModel model) throws SQLException {
              
        String statement = "SELECT * FROM `" + from.getSchema() + "`.`" + from.getName() + "`";
        try {
            HashMap results = this.execute(statement, false, model);
            results.put("sqlStatement", statement);
            return results;
        } catch (SQLException e) {
            ui.appendException(e);
        } catch (InterruptedException e) {
            
        }
        
        return null;
    }
    
    /**
     * Every table column is selected as table.column. For each foreign-key column, the
     * quick-join-flagged Columns listed under its name in joinColumns are added, and one LEFT JOIN
     * is appended. For example, orders.customer_id referencing customers.id with a flagged name
     * column adds ", customers.name" and " LEFT JOIN customers ON orders.customer_id =
     * customers.id". where and orderBy are raw SQL and must be non-null; an empty string omits the
     * clause.
     */
    public HashMap getAll(Table from, DefaultTableModel model, boolean returnResultSet, HashMap joinColumns, String where, String orderBy, int limit, int offset) throws SQLException {
        Statement countStatement = db.createStatement();
        
        String select = new String();
        String join = new String();
        
        Iterator itr = from.getColumns().iterator();
        while (itr.hasNext()) {
            Column column = (Column)itr.next();
            if (!select.equals("")) { select = select.concat(", "); }
            select = select.concat(from.getName() + "." + column.getName());
            
            // An empty map skips joining. A non-empty map needs an entry for every imported-key
            // column, because the looked-up list is cast and iterated directly.
            if (joinColumns.size() > 0) {
                if (column.isImportedKey()) {
                    boolean joinTable = false;
                    Iterator foreignColumns = ((ArrayList)joinColumns.get(column.getName())).iterator();
                    while (foreignColumns.hasNext()) {
                        Column foreignColumn = (Column)foreignColumns.next();
                        
                        if (foreignColumn.shouldUseInQuickJoin()) {
                            joinTable = true;
                            select = select.concat(", " + column.getFkTable() + "." + foreignColumn.getName());
                        }
                    }
                    
                    if (joinTable) {
                        join = join.concat(" LEFT JOIN " + column.getFkTable() + " ON " + from.getName() + "." + column.getName() + " = " + column.getFkTable() + "." + column.getFkField());
                    }
                }
            }
        }
        
        ResultSet rs;
        
        // The count reuses the joins and where clause but not the ordering or paging, so it is the
        // total of matching rows across all pages.
        if (!where.equals("")) {
            rs = countStatement.executeQuery("SELECT COUNT(*) FROM `" + from.getSchema() + "`.`" + from.getName() + "`" + join + " WHERE " + where);
        } else {
            rs = countStatement.executeQuery("SELECT COUNT(*) FROM `" + from.getSchema() + "`.`" + from.getName() + "`" + join);
        }
        
        // Stays 0 if the count query returns no row.
        Integer count = new Integer(0);
        if (rs.next()) {
            count = new Integer(rs.getInt(1));
        }
        countStatement.close();

        String statement = "SELECT " + select + " FROM `" + from.getSchema() + "`.`" + from.getName() + "`" + join;
        if (!where.equals("")) { statement = statement.concat(" WHERE " + where); }
        if (!orderBy.equals("")) { statement = statement.concat(" ORDER BY " + orderBy); }
        // Paging is added only when both values differ from -1. limit 20 and offset 40 append "
        // LIMIT 20 OFFSET 40", which returns rows 41 to 60.
        if (limit != -1 && offset != -1) { statement = statement.concat(" LIMIT " + limit + " OFFSET " + offset); }
        
        try {
            // The map carries the query text and paging inputs so a caller can request the next
            // page; the error paths return null.
            HashMap results = this.execute(statement, returnResultSet, model);
            results.put("sqlStatement", statement);
            results.put("count", count);
            results.put("where", where);
            results.put("orderBy", orderBy);
            results.put("limit", new Integer(limit));
            results.put("offset", new Integer(offset));
            return results;
        } catch (SQLException e) {
            ui.appendException(e);
        } catch (InterruptedException e) {
            
        }
        
        return null;
    }
    
    /**
     * Returns a fixed slash-separated list of type names for this database.
     */
    public String getDataTypes() {
        return "BIT/INT/DOUBLE/TEXT/VARCHAR(n)/DATE/TIMESTAMP";
    }
}
