/*
 * Writes a Swing TableModel as a standalone HTML page holding one centered table, with a header
 * row of column names followed by one row per data row. Every name and cell value passes through
 * escapeHtml before it is written. start expects the output file and data to be set first, and an
 * IOException is shown in a dialog parented on the frame.
 */
package com.weltador.pgnj.model.extensions;

import com.weltador.pgnj.model.Exporter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.table.TableModel;

public class HTMLExporter extends Exporter
{
	{ quickJoinable = true; }

	private File file;
	private TableModel data;
	private JFrame frame;
	
	public String getType()
	{
		return new String("HTML");
	}
	
	public void setOutputFile(File file)
	{
		this.file = file;
	}
	
	public void setData(TableModel data)
	{
		this.data = data;
	}
	
	public void setFrame(JFrame frame)
	{
		this.frame = frame;
	}
	
	public void start()
	{
		BufferedWriter out = null;
		try
		{
			FileWriter fstream;
			
			// Paths ending in .html or .htm are kept as given; any other path gets .html appended.
			if(file.getPath().endsWith(".html") || file.getPath().endsWith(".htm"))
			{
				fstream = new FileWriter(file.getPath());
			}
			else
			{
				fstream = new FileWriter(file.getPath() + ".html");
			}
			
			out = new BufferedWriter(fstream);
			
			out.write("<html>");
			out.newLine();
			out.write("<head>");
			out.newLine();
			// The embedded stylesheet gives every cell a tinted background and border, and the h
			// class on header cells overrides that with a white, borderless, bold style.
			out.write("<style type=\"text/css\">");
			out.newLine();
			out.write("td { background-color: #E9E9FF; padding: .25em; border: 1px solid gray; font-family: Arial, Verdana, Helvetica, Sans-Serif; font-size: 10px; }");
			out.newLine();
			out.write("td.h { background-color: #FFFFFF; font-weight:bold; border: 0px solid gray; }");
			out.newLine();
			out.write("</style>");
			out.newLine();
			out.write("</head>");
			out.newLine();
			out.write("<body>");
			out.newLine();
			out.write("<div align=\"center\"><table>");
			out.newLine();
			
			out.write("<tr>");
			for(int i=0; i< data.getColumnCount(); i++)
				out.write("<td class=\"h\" NOWRAP>" + escapeHtml(data.getColumnName(i)) + "</td>");
			out.write("</tr>");
			out.newLine();
			
			for(int i=0; i<data.getRowCount(); i++)
			{
				out.write("<tr>");
				for(int j=0; j<data.getColumnCount(); j++)
				{
					// NOWRAP keeps each cell's text on one line in the browser.
					out.write("<td NOWRAP>" + escapeHtml(data.getValueAt(i, j)) + "</td>");
				}
				out.write("</tr>");
				out.newLine();
			}
			out.newLine();
			out.write("</table></div>");
			out.newLine();
			out.write("</body>");
			out.newLine();
			out.write("</html>");
			out.newLine();
			out.close();
		}
		catch(IOException e)
		{
			JOptionPane.showMessageDialog(frame, "An error occured while trying to export.");
		}
		finally
		{
			// The file is closed on the error path too.
			try { if(out != null) out.close(); } catch(IOException e) { }
		}
	}
	
	/**
	 * Escapes the five characters that are special in HTML text and attributes, e.g. a<b becomes
	 * a&lt;b; null becomes "null" through String.valueOf.
	 */
	static String escapeHtml(Object value)
	{
		String text = String.valueOf(value);
		StringBuffer escaped = new StringBuffer(text.length());
		// The buffer starts at the input length and grows as entities lengthen the text; for
		// example Tom & "Jerry" becomes Tom &amp; &quot;Jerry&quot;.
		for(int i=0; i<text.length(); i++)
		{
			char c = text.charAt(i);
			switch(c)
			{
				case '&': escaped.append("&amp;"); break;
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '"': escaped.append("&quot;"); break;
				case '\'': escaped.append("&#39;"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}
}
