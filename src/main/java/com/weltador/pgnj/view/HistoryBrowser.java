/*
 * Shows the SQL history as a three-column table (timestamp, SQL, message) above a bar holding a
 * busy indicator and a Done button. load() fills a fresh table model from a copy of the shared
 * ui.historyVector inside a SwingWorker, then installs that model when the worker finishes.
 * Double-clicking a row puts that row's SQL into the query editor and returns the right-hand pane
 * to its default view, as Done also does.
 */
package com.weltador.pgnj.view;

import com.weltador.pgnj.model.NonEditableTableModel;
import com.weltador.pgnj.model.PreferenceSystem;
import com.weltador.pgnj.util.HorizontalScrollListener;
import com.weltador.pgnj.util.SwingWorker;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.MatteBorder;

public class HistoryBrowser extends JPanel {
	
	private Interface ui;
	private JTable history;
	private JProgressBar progressBar;
	
	public HistoryBrowser(final Interface ui) {
		super(new BorderLayout());
		this.ui = ui;
		history = new JTable();
		history.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		history.setFont(new Font("Lucida Grande",Font.PLAIN,11));
		history.putClientProperty("Quaqua.Table.style","striped");
		// Together with the call at the end of the constructor, this makes the table and the
		// database tree each other's next focus target.
		history.setNextFocusableComponent(ui.databaseTree);
		
		final JTable finalHistory = history;
		
		history.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() > 1) {
					// Column 1 is the SQL column, matching the heading order that load() sets.
					String sql = (String)finalHistory.getModel().getValueAt(finalHistory.rowAtPoint(e.getPoint()),1);
					if (sql != null) {
						// cleanUp() runs before setSQL(), so the editor is reset before the
						// history text goes in.
						ui.queryEditor.cleanUp();
						ui.queryEditor.setSQL(sql);
						ui.showDefaultRight();
					}
				}
			}
		});
		
		JScrollPane historyScroll = new JScrollPane(history);
		historyScroll.setBorder(new MatteBorder(0,0,1,0,new Color(188,188,188)));
		// The preference is compared with the string "true"; any other value keeps normal wheel
		// scrolling.
		if (ui.windowManager.preferenceSystem.getPreference(PreferenceSystem.USE_EXPERIMENTAL_HORIZONTAL_SCROLLING).equals("true")) historyScroll.addMouseWheelListener(new HorizontalScrollListener(historyScroll));
		
		// Function bar
		Dimension size = new Dimension(150,10);
		// The same 150 by 10 size is the minimum, preferred and maximum, so the horizontal box
		// cannot stretch the bar; it stays hidden until load() runs.
		progressBar = new JProgressBar();
		progressBar.setIndeterminate(true);
		progressBar.setMaximumSize(size);
		progressBar.setMinimumSize(size);
		progressBar.setPreferredSize(size);
		progressBar.setVisible(false);
		JButton doneButton = new JButton("Done");
		doneButton.putClientProperty("Quaqua.Button.style","square");
		doneButton.putClientProperty("Quaqua.Component.visualMargin",new Insets(0,0,0,0));
		doneButton.setFont(new Font("Lucida Grande",Font.PLAIN,11));
		doneButton.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				ui.showDefaultRight();
			}
		});
		Box functionBar = Box.createHorizontalBox();
		// Only the height is pinned, to 22 pixels; the width stays the box's current preferred
		// width.
		functionBar.setPreferredSize(new Dimension(functionBar.getPreferredSize().width,22));
		functionBar.add(progressBar);
		functionBar.add(Box.createHorizontalGlue());
		functionBar.add(doneButton);
		functionBar.add(Box.createHorizontalStrut(20));
			
		// Set layout
		add(historyScroll,BorderLayout.CENTER);
		add(functionBar,BorderLayout.SOUTH);
		
		ui.databaseTree.setNextFocusableComponent(history);
	}
	
	public void load() {
		progressBar.setVisible(true);
		SwingWorker threaded = new SwingWorker() {
			// A new model is built on each load() call and shared by construct() and finished(),
			// so each load replaces the whole table instead of appending to the old rows.
			NonEditableTableModel model = new NonEditableTableModel();
			public Object construct() {
				Vector headings = new Vector();
				headings.add("Timestamp");
				headings.add("SQL");
				headings.add("Message");
				model.setColumnIdentifiers(headings);
				
				// Each history entry must be a Vector in heading order: timestamp, SQL, message.
				// A copy is walked, so entries added meanwhile on the event thread don't upset it.
				Iterator itr = new Vector(ui.historyVector).iterator();
				while (itr.hasNext()) model.addRow((Vector)itr.next());
				
				return null;
			}
			public void finished() {
				// The filled model is shown on the event thread.
				history.setModel(model);
				// The timestamp column is pinned at 175 pixels here, after setModel(), because the
				// table rebuilds its columns from a new model; with AUTO_RESIZE_LAST_COLUMN the
				// Message column takes up width changes.
				history.getColumnModel().getColumn(0).setMinWidth(175);
				history.getColumnModel().getColumn(0).setMaxWidth(175);
				
				repaint();
				
				progressBar.setVisible(false);
			}
		};
		threaded.start();
	}
	
}
