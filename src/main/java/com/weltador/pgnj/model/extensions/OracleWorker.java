/*
 * Connects to an Oracle database through the thin JDBC driver and builds a Swing tree of the
 * tables, views and synonyms in the schema named after the login user. loadCatalog scans every
 * schema the metadata reports and keeps only the one equal to the upper-cased username saved by
 * connect. It places that schema under a root node labelled with the database. loadTableDetails
 * fills columns and keys for one table, and prefetchTableDetails runs it over a list on a
 * SwingWorker thread. The getAll methods build double-quoted SELECT text, page it with rownum, and
 * pass it to the inherited execute method.
 */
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

import oracle.jdbc.driver.OracleDriver;

/**
 * This is the worker implementation for the Oracle RDBMS.
 *
 */
public class OracleWorker extends Worker {
	
    /**
     * Set by connect and read by loadCatalog, which compares it upper-cased with schema names, so
     * user "scott" selects schema SCOTT.
     */
    private String username;
    
    /**
     * Loading the Oracle driver class here makes a missing driver fail with ClassNotFoundException
     * at construction; db stays null until connect succeeds.
     */
    public OracleWorker() throws ClassNotFoundException {
        Class.forName("oracle.jdbc.driver.OracleDriver");
        db = null;
    }
    
    public OracleWorker(Interface ui) throws ClassNotFoundException {
        Class.forName("oracle.jdbc.driver.OracleDriver");
        this.ui = ui;
        db = null;
    }
    
    public boolean connect(String host, String port, String database, String username, String password) {
        try {
            this.username = username;
            
            Properties properties = new Properties();
            properties.put("user", username);
            properties.put("password", password);
            
            db = new OracleDriver().connect("jdbc:oracle:thin:@" + host + ":" + port + ":" + database, properties);
            
            return true;
        } catch(SQLException e) {
            e.printStackTrace();
            ui.appendException(e);
            return false;
        }
    }
    
    /**
     * Returns a root node labelled with the database name, with one Schema child per matching
     * schema, each holding tables, views and synonyms folders. Table details are not loaded by
     * this method. Returns null when db is null.
     */
    public DefaultMutableTreeNode loadCatalog(String database, boolean debug) throws SQLException {
        final boolean DEBUG = debug;
        if (db != null) {
            ArrayList tableList = new ArrayList();
            DefaultMutableTreeNode schemaNode = new DefaultMutableTreeNode(database);
            DatabaseMetaData md = db.getMetaData();
            ResultSet schemas = md.getSchemas();
            
            if (DEBUG) {System.out.println(database);}
            
            if (DEBUG) {
                ResultSet tableTypes = md.getTableTypes();
                while(tableTypes.next()) {
                    System.out.println(tableTypes.getString("TABLE_TYPE"));
                }
            }
            
            while (schemas.next()) {
            	// The comparison is case-sensitive, so a schema is shown only when its name is the
            	// username in capitals.
            	if (schemas.getString("TABLE_SCHEM").equals(username.toUpperCase())) {
	                if (DEBUG) {System.out.println(" " + schemas.getString("TABLE_SCHEM"));}
                
	                DefaultMutableTreeNode schema = new DefaultMutableTreeNode(new Schema(schemas.getString("TABLE_SCHEM")));
                
	                // Load tables.
	                DefaultMutableTreeNode tablesNode = new DefaultMutableTreeNode("tables");
	                schema.add(tablesNode);
                
	                // Load views.
	                DefaultMutableTreeNode viewNode = new DefaultMutableTreeNode("views");
	                schema.add(viewNode);
	                
	                // Load synonyms.
	                DefaultMutableTreeNode synonymNode = new DefaultMutableTreeNode("synonyms");
	                schema.add(synonymNode);
                
	                String[] types = {"TABLE", "VIEW", "SYNONYM"};
	                // Queries each matching schema separately, with the database as catalog; the
	                // null table pattern matches every name of the three types.
	                ResultSet tables = md.getTables(database, schemas.getString("TABLE_SCHEM"), null, types);
                
	                if (DEBUG) {System.out.println("  tables");}
	                while(tables.next()) {
	                    if (DEBUG) {System.out.println("  -" + tables.getString("TABLE_TYPE") + " " + tables.getString("TABLE_NAME")); }
	                    Table table = new Table(schemas.getString("TABLE_SCHEM"), tables.getString("TABLE_TYPE"), tables.getString("TABLE_NAME"));
	                    tableList.add(table);
	                    DefaultMutableTreeNode tableNode = new DefaultMutableTreeNode(table);
	                    ((Schema)schema.getUserObject()).addTable(table);
	                    // Rows of any other type are kept in the Schema but get no folder node.
	                    if (table.getType().equals(Table.TABLE)) {
	                        tablesNode.add(tableNode);
	                    } else if (table.getType().equals(Table.VIEW)) {
	                        viewNode.add(tableNode);
	                    } else if (table.getType().equals(Table.SYNONYM)) {
	                        synonymNode.add(tableNode);
	                    }
	                }
                
	                tables.close();
	                schemaNode.add(schema);
                
            	}
        	}
            schemas.close();
            
            return schemaNode;
        }
        
        return null;
    }
    
    /**
     * The worker starts at once and this returns immediately. A SQLException for one table is
     * dropped so the rest still load. The database argument becomes the catalog for the key
     * queries.
     */
    public void prefetchTableDetails(final String database, final ArrayList tableList) {
        
        SwingWorker worker = new SwingWorker() {
            public Object construct() {
                Iterator tableIterator = tableList.iterator();
                while (tableIterator.hasNext()) {
                    try {
                        Table table = (Table)tableIterator.next();
                        loadTableDetails(database, table);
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
     * Columns load first so the key passes, which look columns up by name, can find them; keys
     * naming no loaded column are skipped. Columns are queried with a null catalog and a null
     * column pattern, while the key queries use the database argument as catalog.
     */
    public void loadTableDetails(String database, Table table) throws SQLException {
        dictionary.insert(table.getName());
        DatabaseMetaData md = db.getMetaData();
        ResultSet columns = md.getColumns(null, table.getSchema(), table.getName(), null);
        while(columns.next()) {
            Column column = new Column(columns.getString("COLUMN_NAME"), columns.getString("DATA_TYPE"), true, columns.getString("COLUMN_SIZE"), columns.getString("COLUMN_DEF"), columns.getString("IS_NULLABLE"), columns.getString("ORDINAL_POSITION"));
            table.addColumn(column);
            dictionary.insert(column.getName());
        }
        columns.close();
        
        ResultSet primaryKeys = md.getPrimaryKeys(database, table.getSchema(), table.getName());
        while(primaryKeys.next()) {
            if (table.getColumn(primaryKeys.getString("COLUMN_NAME")) != null) {
                table.getColumn(primaryKeys.getString("COLUMN_NAME")).setPrimaryKey(primaryKeys.getString("PK_NAME"));
            }
        }
        primaryKeys.close();
        
        ResultSet importedKeys = md.getImportedKeys(database, table.getSchema(), table.getName());
        while(importedKeys.next()) {
            if (table.getColumn(importedKeys.getString("FKCOLUMN_NAME")) != null) {
                table.getColumn(importedKeys.getString("FKCOLUMN_NAME")).setImportedKey(importedKeys.getString("PKTABLE_NAME"), importedKeys.getString("PKCOLUMN_NAME"), importedKeys.getString("FK_NAME"));
            }
        }
        importedKeys.close();
    }
    
    /**
     * Returns the execute result with the statement text added, or null after reporting a
     * SQLException; interruption also returns null.
     */
    public HashMap getAll(Table from, DefaultTableModel model) throws SQLException {
        // Double quotes make Oracle match the schema and table names exactly as stored, including
        // case.
        String statement = "SELECT * FROM \"" + from.getSchema() + "\".\"" + from.getName() + "\"";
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
     * Every page is a plain SELECT * of one table without joins. The count applies the same where
     * clause without ordering, giving the total across pages. where and orderBy must be non-null
     * raw SQL; an empty string omits the clause.
     */
    public HashMap getAll(Table from, DefaultTableModel model, boolean returnResultSet, HashMap joinColumns, String where, String orderBy, int limit, int offset) throws SQLException {
        Statement countStatement = db.createStatement();
        
        ResultSet rs;
        
        if (!where.equals("")) {
            rs = countStatement.executeQuery("SELECT COUNT(*) FROM \"" + from.getSchema() + "\".\"" + from.getName() + "\" WHERE " + where);
        } else {
            rs = countStatement.executeQuery("SELECT COUNT(*) FROM \"" + from.getSchema() + "\".\"" + from.getName() + "\"");
        }
        
        // Stays 0 if the count query yields no row.
        Integer count = new Integer(0);
        if (rs.next()) {
            count = new Integer(rs.getInt(1));
        }
        countStatement.close();
        
        String statement = "SELECT * FROM \"" + from.getSchema() + "\".\"" + from.getName() + "\"" + (!where.equals("") ? " WHERE " + where : "") + (!orderBy.equals("") ? " ORDER BY " + orderBy : "");
        
        // The ordered query is wrapped so rownum is assigned after ORDER BY has sorted the rows.
        // The outer SELECT * also returns the row-number alias as an extra column. limit 20 and
        // offset 40 select rows 41 to 60.
        if (offset != -1 && limit != -1) {
        	// rownum starts at 1, so the page covers rows offset+1 to offset+limit
        	statement = "SELECT * FROM (SELECT  x.*, rownum as CJBPVZIHREPVOPXQBSFJQEKL4 FROM (" + statement + ") x) WHERE CJBPVZIHREPVOPXQBSFJQEKL4 BETWEEN " + (offset + 1) + " AND " + (offset + limit);
        }
        
        try {
            // The map records the final statement text, the total count and the paging inputs,
            // including -1 when paging was off.
            HashMap results = this.execute(statement, returnResultSet, model);
            results.put("sqlStatement", statement);
            results.put("count", count);
            results.put("where", where);
            results.put("orderBy", orderBy);
            results.put("limit", new Integer(limit));
            results.put("offset", new Integer(offset));
            
            return results;
        } catch (SQLException e) {
            e.printStackTrace();
            ui.appendException(e);
        } catch (InterruptedException e) {
            
        }
        
        return null;
    }
    
    /**
     * Returns a fixed slash-separated list of type names for this database.
     */
    public String getDataTypes() {
        return "NUMBER/VARCHAR2/DATE/TIMESTAMP";
    }
}
