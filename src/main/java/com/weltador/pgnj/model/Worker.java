package com.weltador.pgnj.model;

import com.weltador.pgnj.model.extensions.MySQLWorker;
import com.weltador.pgnj.util.TextHelper;
import com.weltador.pgnj.view.Interface;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;

import oracle.sql.TIMESTAMP;

/** 
 * Provides methods for manipulating a database.
 */
abstract public class Worker
{
	// database types
	public static String PostgreSQL = "PostgreSQL";
	public static String MySQL = "MySQL";
	public static String Oracle = "Oracle";
	public static String SQLite = "SQLite";
	
	protected Interface ui;
	
	public Connection db;
	
	public Trie dictionary = new Trie ();
	
	protected ArrayList tableList;
	
	public boolean quickJoinable = false;
	
	public void setUi (Interface ui)
	{
		this.ui = ui;
	}
	
	/**
	 * Establishes a connection to a database.
	 * @param host
	 * @param port
	 * @param database
	 * @param username
	 * @param password
	 * @return true if the connection was successfully established, false otherwise
	 */
	abstract public boolean connect (String host, String port, String database, String username, String password);	

	/**
	 * Establishes a connection to a database.
	 * @param pathToDatabase 
	 * @return true if the connection was successfully established, false otherwise
	 */
	public boolean connect (String pathToDatabase)
	{
		return false;
	}

	abstract public DefaultMutableTreeNode loadCatalog (String database, boolean debug) throws SQLException;
	
	abstract public void prefetchTableDetails (String database, ArrayList tableList);
	
	abstract public void loadTableDetails (String database, Table table) throws SQLException;
	
	public void close ()
	{
		try
		{
			if (db != null)
			{
				db.close ();
			}
		}
		
		catch (SQLException error)
		{
			// do nothing
		}
	}
	
	/**
	 * Returns the URL of the current connection, without MySQL connection parameters.
	 */
	public String getConnectionName ()
	{
		// Stays empty if there is no connection or the metadata lookup fails.
		String connectionName = new String ();
		try
		{
			if (db != null)
			{
				connectionName = db.getMetaData ().getURL ();
				if (this instanceof MySQLWorker)
				{
					if (connectionName.indexOf ("?") > 0)
					{
						connectionName = connectionName.substring (0, connectionName.indexOf ("?"));
					}
				}
			}
		}
		
		catch (SQLException e)
		{
			// do nothing
		}		

		return connectionName;
	}
	
	abstract public HashMap getAll (Table from, DefaultTableModel model) throws SQLException;
	
	abstract public HashMap getAll (Table from, DefaultTableModel model, boolean returnResultSet, HashMap joinColumns, String where, String orderBy, int limit, int offset) throws SQLException;
	
	/**
	 * Execute the statement provided.
	 * @throws InterruptedException 
	 */
	public HashMap execute (String query, boolean saveResultSet, DefaultTableModel tableModel) throws SQLException, InterruptedException
	{
		HashMap results = new HashMap ();
		
		if (db != null)
		{
			Statement stmt = null;
			
			if (saveResultSet)
			{
				try
				{
					// A scrollable, updatable statement lets the saved result set be edited later;
					// if the driver refuses, a plain statement is used.
					stmt = db.createStatement (ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
				}
				catch (SQLException e)
				{
					e.printStackTrace ();
					stmt = db.createStatement ();
				}
			}
			
			else
			{
				stmt = db.createStatement ();
			}
			
			int affectedRows = 0;
			int rowCount = 0;
			
			ResultSet rs = null;
			ResultSetMetaData rsmd = null;
			
			try {
				stmt.execute (query);
				
				// Upper-casing makes the keyword test case-insensitive; it also matches these
				// words inside names or literals.
				query = query.toUpperCase ();
				
				// tell the user interface that they may want to refresh the database
				if (query.indexOf ("CREATE") > -1 || query.indexOf ("ALTER") > -1 || query.indexOf ("DROP") > -1)
				{
					results.put ("refreshDatabase", new Boolean (true));
				}
				
				do
				{
					// An update count of -1 means the current result is a result set.
					if (stmt.getUpdateCount () == -1)
					{
						rs = stmt.getResultSet ();
						
						rsmd = rs.getMetaData ();
						
						int numCol = rsmd.getColumnCount ();
						
						rowCount = 0;
						
						int rownumIndex = -1;
						
						Vector columnNames = new Vector ();
						
						for (int i=1; i<= numCol; i++)
						{
							// A column with this name is left out of the headers and its index
							// recorded so its cells are skipped too.
							if (! rsmd.getColumnName (i).equals ("CJBPVZIHREPVOPXQBSFJQEKL4"))
							{
								columnNames.add (rsmd.getColumnName (i));
							}
							else
							{
								rownumIndex = i;
							}
						}						
						
						int k = tableModel.getRowCount();
						
						// Removing row 0 k times empties the model whatever its size.
						for (int i = 0; i < k; i++)
						{
							tableModel.removeRow(0);
						}						

						tableModel.setColumnIdentifiers (columnNames);
						
						while (rs.next ()) 
						{
							Vector cells = new Vector ();
							
							for (int i=1; i<= numCol; i++)
							{
								if (i != rownumIndex)
								{
									Object value = rs.getObject (i);
									
									// convert Oracle TIMESTAMP types to normal Java TIMESTAMPS
									
									if (value instanceof TIMESTAMP)
									{
										value = ((TIMESTAMP) value).timestampValue ();
									}							
									
									if (value != null)
									{
										cells.add (value);
									}
									
									else
									{										
										try
										{
											// With the preference on, NULL shows as "<null>" so it
											// can be told apart from an empty string.
											if (new Boolean (ui.windowManager.preferenceSystem.getPreference (PreferenceSystem.DISPLAY_NULL_FOR_NULL_VALUES)).booleanValue ())
											{
												// NULL is specified by <null> for users to differentiate null from empty
												cells.add ("<null>");
											}
											else
											{
												cells.add (null);
											}											
										}
										
										// it is possible during certain start-up scenarios where the ui is not fully defined by the time this data is returned
										catch (java.lang.NullPointerException e)
										{
											cells.add ("<null>");
										}										
									}
								}
							}
							
							rowCount++;							
							tableModel.addRow (cells);
							
							// Checked after each row so a long fetch can be cancelled from another
							// thread.
							if (Thread.interrupted ())
							{
								throw new InterruptedException ();
							}							
						}
						
						if (saveResultSet)
						{
							// The result set and statement are handed to the caller, so the
							// statement is not closed here.
							results.put ("resultSet", rs);
							results.put ("stmt", stmt);
						}
						
						results.put ("message", "Row Count: " + rowCount);
					}
					
					else
					{
						// Update counts add up across results, so the message gives the total.
						affectedRows = affectedRows + stmt.getUpdateCount ();
						results.put ("message", TextHelper.pluralize (affectedRows, "row", "rows") + " affected.");
					}
					
				}
				// When the result set is saved the loop does not move to further results, which
				// would close it.
				while (! saveResultSet && (stmt.getMoreResults ()
				
				|| stmt.getUpdateCount () != -1));
				
				if (! saveResultSet)
				{
					stmt.close ();
				}
			} catch (Exception e) {
				// A failed or interrupted statement is closed before the error goes on.
				stmt.close ();
				throw e;
			}
		}

		else
		{
			// With no connection the returned map is empty.
			JOptionPane.showMessageDialog (ui, "You are not currently connected to a database.");
		}
		
		return results;
	}	
	
	abstract public String getDataTypes ();
	
	public ArrayList getTables ()
	{
		return tableList;
	}
	
}
