package com.weltador.pgnj.model;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A table, view, sequence or synonym of a schema, with the columns its worker loaded for it.
 */
public class Table {
	// table types, as JDBC metadata names them
	public static String TABLE = "TABLE";
	/**
	 * Compared as text against what the metadata returns, so the values must match it exactly.
	 */
	public static String VIEW = "VIEW";
	public static String SEQUENCE = "SEQUENCE";
	public static String SYNONYM = "SYNONYM";

	private String schema;
	private String type;
	private String name;
	private ArrayList columns;
	private boolean loaded;

	public Table(String schema, String type, String name) {
		this.schema = schema;
		this.type = type;
		this.name = name;
		this.columns = new ArrayList();
		this.loaded = false;
	}

	public String getSchema() {
		return schema;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	/**
	 * The columns in the order they were loaded, copied so a load on another thread can go on.
	 */
	public synchronized ArrayList getColumns() {
		return new ArrayList(columns);
	}

	/**
	 * Adds the column unless the table already holds one of that name: the background prefetch
	 * and a click may load the same table, and the later load then sets its keys on the first.
	 */
	public synchronized void addColumn(Column column) {
		if (getColumn(column.getName()) == null)
			columns.add(column);
	}

	/**
	 * Returns the column with the given name, or null when the table has none.
	 */
	public synchronized Column getColumn(String name) {
		for (Iterator itr = columns.iterator(); itr.hasNext();) {
			Column column = (Column)itr.next();
			// Names compare exactly, case included.
			if (column.getName().equals(name))
				return column;
		}
		return null;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	/**
	 * Counts the columns that are imported (foreign) keys.
	 */
	public synchronized int foreignKeyColumnCount() {
		// Counts columns, not keys: a foreign key over two columns adds 2.
		int count = 0;
		for (Iterator itr = columns.iterator(); itr.hasNext();) {
			if (((Column)itr.next()).isImportedKey())
				count++;
		}
		return count;
	}

	public String toString() {
		return name;
	}
}
