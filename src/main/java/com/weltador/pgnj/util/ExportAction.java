package com.weltador.pgnj.util;

import com.weltador.pgnj.model.Exporter;
import com.weltador.pgnj.model.extensions.CSVExporter;
import com.weltador.pgnj.model.extensions.HTMLExporter;
import com.weltador.pgnj.view.Interface;

import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.table.TableModel;

/**
 * 
 * An `Action` subclass for exports in the application, as found in the main
 * menu and other parts of the user interface.
 * 
 **/
public class ExportAction extends AbstractAction {

	private Interface ui;
	private Exporter exporter;
	private TableModel model;
	
	/** 
	 * Constructor for the ExportAction class.
	 * 
	 * @param ui the main user interface reference
	 * @param exporter a reference to a specific `Exporter` implementation
	 * @param model a `TableModel` that has data to export
	 * @param name the name of the action, used when showing it in the menu
	 **/
	public ExportAction(Interface ui, Exporter exporter, TableModel model, String name) {
		
		this.putValue(AbstractAction.NAME, name);
		
		this.ui = ui;
		this.exporter = exporter;
		this.model = model;
		
	}
	
	/**
	 * @see AbstractAction#actionPerformed(ActionEvent)
	 */
	public void actionPerformed(ActionEvent event) {
		
		/* Create a fresh exporter of the same kind for CSV and HTML exports.
		 */
		if (this.exporter instanceof CSVExporter) {
			// Other kinds of exporter are reused as passed in, so they keep the fields set by
			// earlier runs.
			this.exporter = new CSVExporter();
		} else if (this.exporter instanceof HTMLExporter) {
			this.exporter = new HTMLExporter();
		}
		
		FileDialog dialog = new FileDialog(ui, "Export To File", FileDialog.SAVE);
		
		dialog.setUndecorated(true);
		
		dialog.show();
		
		// getFile() returns null when the dialog is cancelled, and nothing is exported in that
		// case.
		String filename = dialog.getFile();
		dialog.dispose();
		
		if (filename != null) {
			
			// The directory and the file name are joined by plain concatenation.
			File file = new File(dialog.getDirectory() + filename);
			this.exporter.setOutputFile(file);
			
			/* Set the model that represents the data we are exporting, and start the 
			 * export. 
			 */
			this.exporter.setData(this.model);
			this.exporter.setFrame(ui);
			this.exporter.start();
			
			// The type in the message is the last word of the action name, for example "Export as
			// CSV" gives "CSV". A name with no space is used whole, because -1 + 1 is 0.
			String type = (String) getValue(AbstractAction.NAME);
			type = type.substring(type.lastIndexOf(" ") + 1);
			
			// This message is shown after start() returns, even if the exporter has already shown
			// its own error dialog.
			JOptionPane.showMessageDialog(ui, "Results exported as " + type + ".");
			
		}
		
	}

}
