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
 * TSV Export. Generates tab separated values data to the desired file location, given via setOutputFile.
 * 
 */
public class TSVExporter extends Exporter {


	// Private variables.
	private File file;
	private TableModel data;
	private JFrame frame;


	/**
	 * Constructor.
	 *
	 */
	public TSVExporter() {
		// TSV export supports quick-join data, unlike SQL export.
		quickJoinable = true;
	}


	/**
	 * Get this Exporter's type.
	 *
	 * @return This Exporter's type.
	 */
	public String getType() {
		return new String("TSV");
	}


	/**
	 * Set the output file to write to.
	 *
	 * @param file Output file.
	 */
	public void setOutputFile(File file) {
		this.file = file;
	}


	/**
	 * Set the table data to export.
	 *
	 * @param data Table model with table data.
	 */
	public void setData(TableModel data) {
		this.data = data;
	}


	/**
	 * Set the frame for use with option panes.
	 *
	 * @param frame Frame to use.
	 */
	public void setFrame(JFrame frame) {
		this.frame = frame;
	}


	/**
	 * Start the export by writing data to file. Show pane if there is an error.
	 */
	public void start() {
		FileWriter fileWriter;
		BufferedWriter out = null;
		int i, j;
	
		try {
			// The .tsv extension is appended only when missing.
			if(file.getPath().endsWith(".tsv")) {
				fileWriter = new FileWriter(file.getPath());
			} else {
				fileWriter = new FileWriter(file.getPath() + ".tsv");	// Default to TSV.
			}
			out = new BufferedWriter( fileWriter );

			// Write column headers.
			for(i = 0; i < data.getColumnCount(); i++) {
				// Headers and values are wrapped in double quotes, with embedded quotes doubled, so
				// tabs and line breaks inside stay in their field.
				out.write("\"" + data.getColumnName(i).replace("\"", "\"\"") + "\"" );

				if(i + 1 < data.getColumnCount()) {
					out.write("\t" );
				}
			}
			
			out.newLine();
			
			// For each row...
			for(i = 0; i < data.getRowCount(); i++) {
				// Write values.
				for(j = 0; j < data.getColumnCount(); j++) {
					// A null cell is written as the text "null" inside quotes, since string
					// concatenation turns null into "null".
					out.write("\"" + String.valueOf(data.getValueAt(i, j)).replace("\"", "\"\"") + "\"" );

					if(j + 1 < data.getColumnCount()) {
						out.write("\t" );
					}
				}
				out.newLine();
			}
		
			// Finish up.	
			out.newLine();
			out.close();
		} catch(IOException e) {
			JOptionPane.showMessageDialog(frame, "An error occured while trying to export.");
		} finally {
			// The file is closed on the error path too.
			try { if(out != null) out.close(); } catch(IOException e) { }
		}
	}

}
