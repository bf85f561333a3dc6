/*
 * Read-only table model whose rows can be filtered by text. The full row vector is kept in its own
 * field, so each filterRows call filters the whole set rather than only the rows currently shown.
 */
package com.weltador.pgnj.model;

import java.util.Iterator;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

@SuppressWarnings("rawtypes")
public class FilterableTableModel extends DefaultTableModel {
	private Vector data;
	@SuppressWarnings("hiding")
	private Vector columnNames;
	
	@SuppressWarnings("unused")
	public FilterableTableModel() {}
	
	public FilterableTableModel(Vector data, Vector columnNames) {
		super(data, columnNames);
		this.data = data;
		this.columnNames = columnNames;
	}
	
	public boolean isCellEditable(int row, int col) { 
		return false; 
	} 
	
	/**
	 * Matching is a case-insensitive substring test on the SQL text of the Script in each row's
	 * first column; the placeholder "Filter..." counts as no filter.
	 */
	public void filterRows(String filter) {
		filter = filter.toLowerCase();
		if (filter.equalsIgnoreCase("Filter..."))
			filter = "";
		Vector visibleData = new Vector();
		for (Iterator itr = this.data.iterator(); itr.hasNext();) {
			Vector row = (Vector)itr.next();
			if (filter.equals("") || ((Script)row.get(0)).getSqlScript().toLowerCase().indexOf(filter) > -1)
				visibleData.add(row);
		}
		this.setDataVector(visibleData, this.columnNames);
	}
}
