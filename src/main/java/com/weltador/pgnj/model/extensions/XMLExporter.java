package com.weltador.pgnj.model.extensions;

import com.weltador.pgnj.model.Bookmark;
import com.weltador.pgnj.model.Exporter;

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
 * 
 * An exporter for various different kinds of table models, using XML as 
 * its output format. 
 * 
 **/
public class XMLExporter extends Exporter {

	private Bookmark bookmark;
	private String tableName;
	private File file;
	private TableModel data;
	private JFrame frame;
	
	public XMLExporter(Bookmark bookmark, String tableName) {
		this.bookmark = bookmark;
		this.tableName = tableName;
		this.quickJoinable = false;
	}
	
	/**
	 * @see com.weltador.pgnj.model.Exporter#getType()
	 **/
	public String getType() {
		return new String("XML");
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
			// The ".xml" extension is added unless the path already ends with it, so "dump"
			// becomes "dump.xml".
			if (file.getPath().endsWith(".xml")) {
				fileWriter = new FileWriter(file.getPath());
			} else {
				fileWriter = new FileWriter(file.getPath() + ".xml"); 
			}
			out = new BufferedWriter(fileWriter);
			out.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
			out.newLine();
			out.newLine();
			// The header comment records the bookmark's host and the export time, formatted in the
			// default locale's long date and time style.
			out.write("<!--\n-\n- Host: " + this.bookmark.getHost());
			out.newLine();
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
			out.write("- Generated Time: " + df.format(new Date()) + "\n-\n-->");
			out.newLine();
			out.newLine();
			// The bookmark's database name is used as the root element. With zero rows, the output
			// is just this element and its closing tag, separated by blank lines.
			out.write("<" + elementName(this.bookmark.getDatabase()) + ">");
			out.newLine();
			for (int i = 0; i < data.getRowCount(); i++) {
				// Each row element is named after the table when one was given, otherwise "row".
				// The opening and closing tags use the same test, so they always match.
				if (this.tableName != null) {
					out.write("\t<" + elementName(this.tableName) + ">");
				} else {
					out.write("\t<row>");
				}
				out.newLine();
				for (int j = 0; j < data.getColumnCount(); j++) {
					// Each column name is used as the element name. Values are written in their
					// escaped string form, and a null value becomes the text null.
					out.write("\t\t<" + elementName(data.getColumnName(j)) + ">" + 
							HTMLExporter.escapeHtml(data.getValueAt(i, j)) + "</" + 
							elementName(data.getColumnName(j)) + ">");
					out.newLine();
				}
				if (this.tableName != null) {
					out.write("\t</" + elementName(this.tableName) + ">");
				} else {
					out.write("\t</row>");
				}
				out.newLine();
			}
			out.newLine();
			out.write("</" + elementName(this.bookmark.getDatabase()) + ">");
			out.newLine();
			out.close();
		} catch (IOException e) {
			JOptionPane.showMessageDialog(frame,
					"An error occured while trying to export.");
		} finally {
			// The file is closed on the error path too.
			try { if(out != null) out.close(); } catch(IOException e) { }
		}
	}

	/**
	 * A name as an XML element name: each character that a name can't hold becomes "_", and "_"
	 * goes before one that can't start a name, e.g. "order date" becomes "order_date".
	 */
	private static String elementName(String name) {
		name = name.replaceAll("[^\\p{L}\\p{N}_.-]", "_");
		return name.matches("[\\p{L}_].*") ? name : "_" + name;
	}

}
