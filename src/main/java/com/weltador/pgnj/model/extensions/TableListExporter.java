package com.weltador.pgnj.model.extensions;

import com.weltador.pgnj.model.Exporter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.table.TableModel;

/**
 * 
 * An exporter for various different kinds of table models, using CSV as 
 * its output format. 
 * 
 **/
public class TableListExporter extends Exporter {
	
	private File file;
	private TableModel data;
	private JFrame frame;
	
	/**
	 * @see com.weltador.pgnj.model.Exporter#getType()
	 **/
	public String getType() {
		return new String("CSV");
	}
	
	/**
	 * @see com.weltador.pgnj.model.Exporter#setOutputFile(File)
	 **/
	public void setOutputFile(File file) {
		this.file = file;
	}
	
	/**
	 * @see com.weltador.pgnj.model.Exporter#setData(TableModel)
	 **/
	public void setData(TableModel data) {
		this.data = data;
	}
	
	/**
	 * @see com.weltador.pgnj.model.Exporter#setFrame(JFrame)
	 **/
	public void setFrame(JFrame frame) {
		this.frame = frame;
	}
	
	/**
	 * @see com.weltador.pgnj.model.Exporter#start()
	 **/
	public void start() {
		BufferedWriter out = null;
		try {
			FileWriter fileWriter;
			// The ".csv" extension is added unless the path already ends with it, so "report"
			// becomes "report.csv" and "report.csv" is kept as is.
			if (file.getPath().endsWith(".csv")) {
				fileWriter = new FileWriter(file.getPath());
			} else {
				fileWriter = new FileWriter(file.getPath() + ".csv");
			}
			out = new BufferedWriter(fileWriter);
			// Header row: each column name is wrapped in double quotes, with a comma only between
			// columns and never after the last one. Quotes inside a name or value are doubled.
			for (int i = 0; i < data.getColumnCount(); i++) {
				out.write("\"" + data.getColumnName(i).replace("\"", "\"\"") + "\"");
				if ((i + 1) < data.getColumnCount()) {
					out.write(",");
				}
			}
			out.newLine();
			for (int i = 0; i < data.getRowCount(); i++) {
				for (int j = 0; j < data.getColumnCount(); j++) {
					// Cells are turned into text by string concatenation, so a null value is
					// written as the text null inside the quotes.
					out.write("\"" + String.valueOf(data.getValueAt(i, j)).replace("\"", "\"\"") + "\"");
					if ((j + 1) < data.getColumnCount()) {
						out.write(",");
					}
				}
				out.newLine();
			}
			// The file ends with one blank line after the last row.
			out.newLine();
			out.close();
		} catch (IOException e) {
			// Write failures are shown in a dialog on the given frame and are not thrown to the
			// caller.
			JOptionPane.showMessageDialog(frame,
					"An error occured while trying to export.");
		} finally {
			// The file is closed on the error path too.
			try { if(out != null) out.close(); } catch(IOException e) { }
		}
	}
}
