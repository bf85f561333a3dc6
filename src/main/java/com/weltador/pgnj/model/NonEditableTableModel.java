/*
 * Holds data as DefaultTableModel does but reports every cell as not editable, so a JTable showing
 * it blocks cell editing.
 */
package com.weltador.pgnj.model;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

@SuppressWarnings("rawtypes")
public class NonEditableTableModel extends DefaultTableModel {
	
	@SuppressWarnings("unused")
	public NonEditableTableModel() {}
	
	public NonEditableTableModel(Vector data, Vector columnNames) {
		super(data, columnNames);
	}
	
	public boolean isCellEditable(int row, int col) { 
		return false; 
	} 
}
