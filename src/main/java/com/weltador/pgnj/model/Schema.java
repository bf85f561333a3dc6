package com.weltador.pgnj.model;

import java.util.ArrayList;

/**
 * A schema (or database) node of the tree, holding its tables.
 */
public class Schema {
	private String name;
	/**
	 * Tables in the order addTable received them, with no duplicate check.
	 */
	private ArrayList tables;

	public Schema(String name) {
		this.name = name;
		this.tables = new ArrayList();
	}

	public void addTable(Table table) {
		tables.add(table);
	}

	public String toString() {
		return name;
	}
}
