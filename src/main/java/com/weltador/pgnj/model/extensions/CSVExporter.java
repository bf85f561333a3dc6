/*
 * Writes a Swing TableModel to a comma-separated file: a quoted header row of column names, one
 * line per row, then a blank line. The output file and data must be set before start runs, and an
 * IOException is reported in a dialog parented on the frame.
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

public class CSVExporter extends Exporter
{
	{ quickJoinable = true; }

	private File file;
	private TableModel data;
	private JFrame frame;
	
	public String getType()
	{
		return new String("CSV");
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
			
			// A path that does not already end in .csv gets the extension appended, so "report"
			// becomes "report.csv".
			if(file.getPath().endsWith(".csv"))
			{
				fstream = new FileWriter(file.getPath());
			}
			else
			{
				fstream = new FileWriter(file.getPath() + ".csv");
			}
			out = new BufferedWriter(fstream);
			
			for(int i=0; i< data.getColumnCount(); i++)
			{
				// Inner quotes are doubled, so a column named a"b is written as "a""b".
				out.write("\"" + data.getColumnName(i).replace("\"", "\"\"") + "\"");
				if(i+1 < data.getColumnCount())
					out.write(",");
			}
			out.newLine();
			
			for(int i=0; i<data.getRowCount(); i++)
			{
				for(int j=0; j<data.getColumnCount(); j++)
				{
					Object rawValue = data.getValueAt(i, j); 
					// Strings are quoted with inner quotes doubled, other values are written bare,
					// and null becomes the unquoted word NULL so it differs from an empty string.
					if(rawValue != null && !(rawValue instanceof String))
						out.write(rawValue.toString());
					else if (rawValue != null)
						out.write("\"" + ((String) rawValue).replace("\"", "\"\"") + "\"");
					else
						out.write("NULL");
					// Commas go only between values, never after the last column.
					if(j+1 < data.getColumnCount())
						out.write (",");
				}
				out.newLine();
			}
			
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
}
