package com.weltador.pgnj.util;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Sizes table columns to their content.
 */
public class ColumnResizer {

	/**
	 * Gives each column the preferred width of its header or its widest cell, whichever is wider.
	 */
	public static void adjustColumnPreferredWidths(JTable table) {
		for (int col = 0; col < table.getColumnCount(); col++) {
			TableColumn column = table.getColumnModel().getColumn(col);
			TableCellRenderer headerRenderer = column.getHeaderRenderer();
			if (headerRenderer == null && table.getTableHeader() != null)
				headerRenderer = table.getTableHeader().getDefaultRenderer();
			int width = 0;
			if (headerRenderer != null)
				width = headerRenderer.getTableCellRendererComponent(table, column.getHeaderValue(), false, false, -1, col).getPreferredSize().width;
			for (int row = 0; row < table.getRowCount(); row++) {
				// prepareRenderer gives the cell as it will paint. Every row is visited, so the
				// cost grows with the row count.
				Component cell = table.prepareRenderer(table.getCellRenderer(row, col), row, col);
				width = Math.max(width, cell.getPreferredSize().width);
			}
			// With the default spacing of 1, a cell 80 wide gives 80 + 1 + 2 = 83.
			column.setPreferredWidth(width + table.getIntercellSpacing().width + 2);
		}
	}
}
