package com.weltador.pgnj.model.extensions;

import com.weltador.pgnj.model.Bookmark;
import com.weltador.pgnj.model.Exporter;
import com.weltador.pgnj.model.Table;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.table.TableModel;

/**
 * SQL Export. Generates SQL statements to the desired file location, given via setOutputFile.
 * 
 */
public class SQLExporter extends Exporter {


	// Private variables.
	private Bookmark bookmark;
	private Table table;
	private File file;
	private TableModel data;
	private JFrame frame;


	/**
	 * Constructor.
	 *
	 * @param bookmark Bookmark.
	 * @param table Table.
	 */
	public SQLExporter(Bookmark bookmark, Table table) {
		this.bookmark = bookmark;
		this.table = table;

		// SQL export is marked as not quick-joinable, unlike TSV.
		quickJoinable = false;
	}


	/**
	 * Get this Exporter's type.
	 *
	 * @return This Exporter's type.
	 */
	public String getType() {
		return new String("SQL");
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
		String wrapper;
	
		try {
			// The .sql extension is appended only when missing, so "dump.sql" is not renamed to
			// "dump.sql.sql".
			if(file.getPath().endsWith(".sql")) {
				fileWriter = new FileWriter(file.getPath());
			} else {
				fileWriter = new FileWriter(file.getPath() + ".sql");	// Default to SQL.
			}

			wrapper = new String();
			// Other drivers get no identifier quoting at all, so names with spaces or reserved
			// words would break the script.
			if("MySQL".equals(bookmark.getDriver())) {
				wrapper = "`";
			} else if("PostgreSQL".equals(bookmark.getDriver())) {
				wrapper = "\"";
			} 

			out = new BufferedWriter( fileWriter );

			// Write comments.
			out.write("-- Host: " + bookmark.getHost() );
			out.newLine();
			out.write("-- Database: " + bookmark.getDatabase() );
			out.newLine();
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
			out.write("-- Generated: " + df.format(new Date()) );
			out.newLine();
			out.newLine();

			// For each row...
			for(i = 0; i < data.getRowCount(); i++) {
				out.write("INSERT INTO " + wrapper + table.getSchema() + wrapper + "." + wrapper + table.getName() + wrapper + " (" );

				// Write all columns.
				for(j = 0; j < data.getColumnCount(); j++) {
					out.write(wrapper + data.getColumnName(j) + wrapper );

					if(j < data.getColumnCount() - 1) {
						out.write(", " );
					}
				}

				out.write(") values(" );

				// Write values.
				for(j = 0; j < data.getColumnCount(); j++) {
					// A cell shown as the text "<null>" is exported as SQL null, just like a real
					// null.
					if(data.getValueAt(i, j) == null || data.getValueAt(i, j).toString().equals("<null>")) {
						out.write("null" );
					} else {
						// String and date, time or timestamp cells are quoted; numbers, booleans and
						// other objects are written raw with toString.
						if(data.getValueAt(i, j) instanceof String || data.getValueAt(i, j) instanceof Date) {
							// Double single quotes so the literal stays intact.
							out.write("'" + data.getValueAt(i, j).toString().replace("'", "''") + "'" );
						} else {
							out.write(data.getValueAt(i, j).toString() );
						}
					}

					if(j < data.getColumnCount() - 1) {
						out.write(", " );
					}
				}

				out.write(");" );
				out.newLine();
			}
		
			// Finish up.	
			out.newLine();
			// On an IOException the finally below closes the writer; a partial file may be left behind.
			out.close();
		} catch(IOException e) {
			JOptionPane.showMessageDialog(frame, "An error occured while trying to export.");
		} finally {
			// The file is closed on the error path too.
			try { if(out != null) out.close(); } catch(IOException e) { }
		}
	}

}
