/*
 * Abstract exporter: implementations receive table data, an output file and a frame through
 * setters; start runs the export.
 */
package com.weltador.pgnj.model;

import java.io.File;

import javax.swing.JFrame;
import javax.swing.table.TableModel;

public abstract class Exporter {
	public boolean quickJoinable;
	
	public abstract void start();
	public abstract String getType();
	public abstract void setData(TableModel tableModel);
	public abstract void setOutputFile(File file);
	public abstract void setFrame(JFrame frame);
}
