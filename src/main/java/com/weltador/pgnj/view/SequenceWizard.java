package com.weltador.pgnj.view;

import com.weltador.pgnj.model.NonEditableTableModel;
import com.weltador.pgnj.model.Table;
import com.weltador.pgnj.util.FieldWrapper;
import com.weltador.pgnj.util.SpringUtilities;
import com.weltador.pgnj.util.SwingWorker;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

/**
 * Panel that shows one sequence's settings and applies edits to it. load() fills the fields from
 * the database, and alter() turns the fields back into one ALTER SEQUENCE statement. Both run
 * their queries in a SwingWorker and set the busy state around the work.
 */
public class SequenceWizard extends JPanel {
	
	private Interface ui;
	private Table sequence;
	
	private JTextField sequenceNameField, nextValueField, incrementField, minValueField, maxValueField, cacheField;
	private JCheckBox cycleCheckBox;
	private JButton alterButton;
	
	private Box functionBar;
	private JLabel message;
	private JProgressBar progressBar;
	private JButton doneButton;
	
	/**
	 * Primary and only constructor requiring all necessary objects as parameters.
	 * 
	 * @param ui
	 */
	public SequenceWizard(Interface ui, Table sequence) {
		super(new BorderLayout());
		this.ui = ui;
		this.sequence = sequence;
		
		/* Define the simple GUI input fields and return values. */
		ArrayList inputList = new ArrayList();
		inputList.add(new FieldWrapper("Name:", wrapWithBox(sequenceNameField = new JTextField())));
		inputList.add(new FieldWrapper("Next Value:", wrapWithBox(nextValueField = new JTextField())));
		inputList.add(new FieldWrapper("Increment:", wrapWithBox(incrementField = new JTextField())));
		inputList.add(new FieldWrapper("Min Value:", wrapWithBox(minValueField = new JTextField())));
		inputList.add(new FieldWrapper("Max Value:", wrapWithBox(maxValueField = new JTextField())));
		inputList.add(new FieldWrapper("Cache:", wrapWithBox(cacheField = new JTextField())));
		inputList.add(new FieldWrapper("Cycle:", cycleCheckBox = new JCheckBox()));
		inputList.add(new FieldWrapper("", wrapWithBox(alterButton = new JButton("Alter"))));
		
		Font font = new Font("Lucida Grande", Font.PLAIN, 11);
		sequenceNameField.setFont(font);
		nextValueField.setFont(font);
		incrementField.setFont(font);
		minValueField.setFont(font);
		maxValueField.setFont(font);
		cacheField.setFont(font);
		
		// Width is pinned to 150 while the height keeps the field's natural preferred height.
		// Setting the maximum too stops the wrapping Box from stretching the fields across the
		// panel.
		Dimension size = new Dimension(150, (int) sequenceNameField.getPreferredSize().getHeight());
		sequenceNameField.setMaximumSize(size);
		sequenceNameField.setPreferredSize(size);
		
		nextValueField.setMaximumSize(size);
		nextValueField.setPreferredSize(size);
		
		incrementField.setMaximumSize(size);
		incrementField.setPreferredSize(size);
		
		minValueField.setMaximumSize(size);
		minValueField.setPreferredSize(size);
		
		maxValueField.setMaximumSize(size);
		maxValueField.setPreferredSize(size);
		
		cacheField.setMaximumSize(size);
		cacheField.setPreferredSize(size);
		
		/* Add our alterButton listener. We are not required to implement all the functions. */
		alterButton.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent event) {
				alter();
			}
		});
		
		/* Let our SpringUtilities methods layout the simple GUIs configure earlier in a 
		 * simple two column panel. */
		JPanel inputPanel = SpringUtilities.createDynSpringPanel(inputList);
		// A titled border with no title, so only the frame line is drawn around the inputs.
		inputPanel.setBorder(new TitledBorder((String) null));
		
		/* Build our function bar. */
		this.message = new JLabel(" ");
		this.message.setFont(new Font("Lucida Grande", Font.PLAIN, 11));
		size = new Dimension(150, 10);
		this.progressBar = new JProgressBar();
		this.progressBar.setIndeterminate(true);
		this.progressBar.setMaximumSize(size);
		this.progressBar.setMinimumSize(size);
		this.progressBar.setPreferredSize(size);
		this.progressBar.setVisible(false);
		this.doneButton = new JButton("Done");
		// These client properties are read only by the Quaqua look and feel; other look and feels
		// ignore them.
		this.doneButton.putClientProperty("Quaqua.Button.style", "square");
		this.doneButton.putClientProperty("Quaqua.Component.visualMargin", new Insets(0, 0, 0, 0));
		this.doneButton.setFont(new Font("Lucida Grande", Font.PLAIN, 11));
		this.doneButton.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent event) {
				close();
			}
		});
		this.functionBar = Box.createHorizontalBox();
		// Keeps the computed width but fixes the bar height at 22 pixels.
		this.functionBar.setPreferredSize(new Dimension(this.functionBar.getPreferredSize().width, 22));
		this.functionBar.add(this.message);
		this.functionBar.add(this.progressBar);
		this.functionBar.add(Box.createHorizontalGlue());
		this.functionBar.add(this.doneButton);
		this.functionBar.add(Box.createHorizontalStrut(20));
		
		/* Finally assemble our view and add it to our content pane. */
		add(inputPanel, BorderLayout.CENTER);
		add(this.functionBar, BorderLayout.SOUTH);
		
	}
	
	/**
	 * Loads the current settings of the sequence in the background and fills the input fields 
	 * with them. A repaint is requested once the load has finished.
	 */
	public void load() {
		
		/* Set our busy state. */
		setBusy(true);
		
		/* This is the real magic. We use SwingWorker to perform our load outside the context of the
		 * UI-Main thread. */
		SwingWorker threaded = new SwingWorker() {
			private HashMap executeResults = null;
			private DefaultTableModel model = null;
			private Object[] settings = null;
			public Object construct() {
				try {
					/* Clear any previous message. */
					message.setText(" ");
					message.setToolTipText(message.getText());
					
					/* Load and store the sequence settings. */
					model = new NonEditableTableModel();
					executeResults = ui.worker.getAll(sequence, model);
					/* The select above gives last_value, log_cnt and is_called; the settings live in pg_sequences. */
					PreparedStatement statement = ui.worker.db.prepareStatement("SELECT increment_by, min_value, max_value, cache_size, cycle FROM pg_sequences WHERE schemaname = ? AND sequencename = ?");
					statement.setString(1, sequence.getSchema());
					statement.setString(2, sequence.getName());
					ResultSet rs = statement.executeQuery();
					// Columns are read by position, so settings[0..4] are increment, min, max,
					// cache and cycle in that order. If no row comes back, settings stays null and
					// finished() leaves every field as it was.
					settings = rs.next() ? new Object[] {rs.getObject(1), rs.getObject(2), rs.getObject(3), rs.getObject(4), rs.getObject(5)} : null;
					statement.close();
				} catch (SQLException e) {
					ui.appendException(e);
					message.setText(e.getMessage());
					message.setToolTipText(e.getMessage());
				}
				/* We always want to repaint to ensure we cover all states. */
				repaint();
				return null;
			}
			public void finished() {
				/* Fill the input fields with the loaded sequence settings. */
				if (executeResults != null && model != null && settings != null) {
					sequenceNameField.setText(sequence.getName());
					// alter() takes the name from the sequence object and never from this field,
					// so the field is shown read-only.
					sequenceNameField.setEnabled(false);
					/* nextval returns last_value again until the sequence is called, then adds the increment. */
					long lastValue = ((Long) model.getValueAt(0, 0)).longValue();
					// Worked example: last_value 10 and increment 5 show 15 when is_called is
					// true, and 10 when it is false.
					nextValueField.setText(String.valueOf(((Boolean) model.getValueAt(0, 2)).booleanValue() ? lastValue + ((Long) settings[0]).longValue() : lastValue));
					incrementField.setText(settings[0].toString());
					minValueField.setText(settings[1].toString());
					maxValueField.setText(settings[2].toString());
					cacheField.setText(settings[3].toString());
					cycleCheckBox.setSelected(((Boolean) settings[4]).booleanValue());
				}
				/* Unset our busy status. */
				setBusy(false);
				/* Always repaint regardless. */
				repaint();
			}
		};
		
		/* Let's kick this bad boy out. */
		threaded.start();
		
	}

	/**
	 * Method that configures this SequenceWizard for manipulation. If busy the done button is hidden 
	 * and a progress bar is shown instead.
	 * 
	 * @param busy
	 */
	public void setBusy(boolean busy) {
		if (busy) {
			this.doneButton.setVisible(false);
			this.progressBar.setVisible(true);
		} else {
			this.progressBar.setVisible(false);
	    	this.doneButton.setVisible(true);
	    }
		
	}
	
	/**
	 * Only non-empty fields add a clause, so a blank field leaves that setting unchanged. The
	 * cycle clause is always added. For example, increment "5", cycle unchecked and the rest blank
	 * give ALTER SEQUENCE "s"."n" INCREMENT BY 5 NO CYCLE;
	 */
	public void alter() {
		
		/* Set our busy state. */
		setBusy(true);
		
		/* This is the real magic. We use SwingWorker to perform our alter outside the context of the
		 * UI-Main thread. */
		SwingWorker threaded = new SwingWorker() {
			private HashMap executeResults = null;
			public Object construct() {
				try {
					
					/* Clear any previous message. */
					message.setText(" ");
					message.setToolTipText(message.getText());
				
		             /* Build our ALTER SEQUENCE statement from the filled in input fields. */
		             String alterSequenceStatement = new String("ALTER SEQUENCE \"" + sequence.getSchema() + "\".\"" + sequence.getName() + "\"");
		             if (!incrementField.getText().trim().equals("")) {
		            	 alterSequenceStatement = alterSequenceStatement.concat(" INCREMENT BY " + incrementField.getText());
		              }
		             if (!minValueField.getText().trim().equals("")) {
		            	 alterSequenceStatement = alterSequenceStatement.concat(" MINVALUE " + minValueField.getText());
		              }
		             if (!maxValueField.getText().trim().equals("")) {
		            	 alterSequenceStatement = alterSequenceStatement.concat(" MAXVALUE " + maxValueField.getText());
		              }
		             if (!nextValueField.getText().trim().equals("")) {
		            	 // Unlike the other fields, this one is parsed as a long, so it must be a
		            	 // bare integer with no surrounding spaces. The other values go into the
		            	 // statement as typed.
		            	 alterSequenceStatement = alterSequenceStatement.concat(" RESTART WITH " + Long.parseLong(nextValueField.getText()));
		              }
		             if (!cacheField.getText().trim().equals("")) {
		            	 alterSequenceStatement = alterSequenceStatement.concat(" CACHE " + cacheField.getText());
		              }
		             // When unchecked, NO is added first, giving NO CYCLE; when checked, the
		             // clause is plain CYCLE.
		             if (!cycleCheckBox.isSelected()) {
		            	 alterSequenceStatement = alterSequenceStatement.concat(" NO");
		              }
		            alterSequenceStatement = alterSequenceStatement.concat(" CYCLE;");
		            
		            /* Run the alter sequence. */
					executeResults = ui.worker.execute(alterSequenceStatement, false, new NonEditableTableModel());
					
				} catch (SQLException e) {
					ui.appendException(e);
					message.setText(e.getMessage());
					message.setToolTipText(e.getMessage());
				} catch (InterruptedException e) {
				}
				/* We always want to repaint to ensure we cover all states. */
				repaint();
				return null;
			}
			// The fields are not reloaded after the alter, so they keep what the user typed.
			public void finished() {
				
				/* Unset our busy status that will allow user manipulation. */
				setBusy(false);
				
				/* Always repaint regardless. */
				repaint();
				
			}
		};
		
		/* Let's kick this bad boy out. */
		threaded.start();
		
	}

	public void close() {
		this.ui.showDefaultRight();
	}
	
	/**
	 * Simply creates an empty horizontal Box object and adds the passed component to it before it's 
	 * returned. Often used to wrap simple GUI input elements.
	 * 
	 * @param component
	 */
	private Box wrapWithBox(JComponent component) {
		Box box = Box.createHorizontalBox();
		box.add(component);
		return box;
	}

}
