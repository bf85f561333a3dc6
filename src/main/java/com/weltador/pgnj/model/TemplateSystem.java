/*
 * Maps a database type name to an SQL DDL template for creating a table or adding, changing or
 * dropping a column. Each method compares its argument against the Worker type constants with
 * equals, so a null argument throws NullPointerException and an unmatched name yields an empty
 * string. The templates hold the placeholders :table_name, :column_name and :type for a caller to
 * fill in.
 */
package com.weltador.pgnj.model;

public class TemplateSystem
{
	public static String createTable (String databaseType)
	{
		if (databaseType.equals(Worker.PostgreSQL))
		{
			return 
"CREATE TABLE :table_name (\n" +
"  id SERIAL PRIMARY KEY,\n" +
"  :column_name :type,\n" +
"  created_at TIMESTAMP\n" +
");";
		}
		
		else if (databaseType.equals(Worker.MySQL))
		{
			return
"CREATE TABLE :table_name (\n" +
"  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,\n" +
"  :column_name :type,\n" +
"  created_at TIMESTAMP\n" +
");";
		}
		
		else if (databaseType.equals(Worker.Oracle))
		{
			// The Oracle template double-quotes every identifier, gives ID no auto-increment
			// clause, and names its primary key constraint by appending _PK inside the quoted
			// :table_name text.
			return
"CREATE TABLE \":table_name\" (\n" +
"  \"ID\" NUMBER NOT NULL ENABLE, \n" +
"  \":column_name\" :type, \n" +
"  \"CREATED_AT\" TIMESTAMP (6), \n" +
"  CONSTRAINT \":table_name_PK\" PRIMARY KEY (\"ID\") ENABLE\n" +
");";
		}
		
		else if (databaseType.equals(Worker.SQLite))
		{
			return
"CREATE TABLE :table_name (\n" +
"  id INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
"  :column_name :type,\n" +
"  created_at TIMESTAMP\n" +
");";
		}
		
		else
		{
			return "";
		}
		
	}
	
	public static String addColumn (String databaseType)
	{
		if (databaseType.equals(Worker.PostgreSQL))
		{
			return "ALTER TABLE :table_name ADD COLUMN :column_name :type;";
		}
		
		else if (databaseType.equals(Worker.MySQL))
		{
			return "ALTER TABLE :table_name ADD COLUMN :column_name :type;";
		}
		
		else if (databaseType.equals(Worker.Oracle))
		{
			// Oracle's ADD clause has no COLUMN keyword, unlike the other three branches.
			return "ALTER TABLE :table_name ADD :column_name :type;";
		}
		
		else if (databaseType.equals(Worker.SQLite))
		{
			return "ALTER TABLE :table_name ADD COLUMN :column_name :type;";
		}
		
		else
		{
			return "";
		}
		
	}

	/**
	 * SQLite has no branch here, so it falls through to the empty string; PostgreSQL changes the
	 * type with ALTER COLUMN ... TYPE while MySQL and Oracle use MODIFY.
	 */
	public static String alterColumn(String databaseType)
	{
		if (databaseType.equals(Worker.PostgreSQL))
		{
			return "ALTER TABLE :table_name ALTER COLUMN :column_name TYPE :type;";
		}
		
		else if (databaseType.equals(Worker.MySQL))
		{
			return "ALTER TABLE :table_name MODIFY COLUMN :column_name :type;";
		}
		
		else if (databaseType.equals(Worker.Oracle))
		{
			return "ALTER TABLE :table_name MODIFY :column_name :type;";
		}
		
		else
		{
			return "";
		}
		
	}

	/**
	 * As in alterColumn, SQLite is not matched and receives an empty string.
	 */
	public static String dropColumn (String databaseType)
	{
		if (databaseType.equals(Worker.PostgreSQL))
		{
			return "ALTER TABLE :table_name DROP COLUMN :column_name;";
		}
		
		else if (databaseType.equals(Worker.MySQL))
		{
			return "ALTER TABLE :table_name DROP COLUMN :column_name;";
		}
		
		else if (databaseType.equals(Worker.Oracle))
		{
			return "ALTER TABLE :table_name DROP COLUMN :column_name;";
		}
		
		else
		{
			return "";
		}
		
	}
}
