/*
 * Builds a window's menu bar: File, Edit, Database and View menus, plus a Help menu only when the
 * mrj.version system property is set, in which case File has no Exit item. Every item wraps a
 * MutableAction holding ui and a string key, so the bar holds no behaviour of its own. The enabled
 * flag greys out most items; New Browser, Close, Exit and Disconnect ignore it and stay usable.
 * The Edit and View menus and two View items are kept in protected fields; all other items are
 * held only by their menus.
 */
package com.weltador.pgnj.view;

import com.weltador.pgnj.util.MutableAction;

import java.awt.event.KeyEvent;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public class Menu extends JMenuBar {
	
	protected JMenu editMenu;
	protected JMenu viewMenu;
	protected JMenuItem extendedDetails;
	protected JMenuItem focusOnFilterBar;
	
	/**
	 * All menus are built here in their left-to-right order; each add() call on the bar appends
	 * one menu.
	 */
	public Menu(Interface ui, boolean enabled) {
		JMenu menu = new JMenu("File");
		// The variable item is reused for each entry; every entry is added to its menu right after
		// its accelerator and enabled state are set.
		JMenuItem item = new JMenuItem(new MutableAction(ui,"newBrowser","New Browser"));
		// Shortcuts combine Interface.MOD_KEY with a letter, so one platform modifier serves the
		// whole bar.
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N,Interface.MOD_KEY));
		menu.add(item);
		menu.addSeparator();
		item = new JMenuItem(new MutableAction(ui,"openFile","Load SQL..."));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O,Interface.MOD_KEY));
		item.setEnabled(enabled);
		menu.add(item);
		item = new JMenuItem(new MutableAction(ui,"saveFile","Save SQL..."));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,Interface.MOD_KEY));
		item.setEnabled(enabled);
		menu.add(item);
		menu.addSeparator();
		// The five export formats sit in a submenu, and none of them has an accelerator.
		JMenu subMenu = new JMenu("Export...");
		item = new JMenuItem(new MutableAction(ui,"exportAsSQL","As SQL"));
		item.setEnabled(enabled);
		subMenu.add(item);
		item = new JMenuItem(new MutableAction(ui,"exportAsXML","As XML"));
		item.setEnabled(enabled);
		subMenu.add(item);
		item = new JMenuItem(new MutableAction(ui,"exportAsCSV","As CSV"));
		item.setEnabled(enabled);
		subMenu.add(item);
		item = new JMenuItem(new MutableAction(ui,"exportAsTSV","As TSV"));
		item.setEnabled(enabled);
		subMenu.add(item);
		item = new JMenuItem(new MutableAction(ui,"exportAsHTML","As HTML"));
		item.setEnabled(enabled);
		subMenu.add(item);
		menu.add(subMenu);
		menu.addSeparator();
		item = new JMenuItem(new MutableAction(ui,"closeWindow","Close"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W,Interface.MOD_KEY));
		menu.add(item);
		// mrj.version decides between this Exit item on Alt+F4 and the Help menu at the end of the
		// constructor; exactly one of the two is built.
		if (System.getProperty("mrj.version") == null) {
			item = new JMenuItem(new MutableAction(ui,"exit","Exit"));
			item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4,KeyEvent.ALT_MASK));
			menu.add(item);
		}
		add(menu);
		
		QueryEditor queryEditor = null;
		if (ui != null) queryEditor = ui.queryEditor;
		
		// Every Edit item follows the enabled flag.
		editMenu = new JMenu("Edit");
		item = new JMenuItem(new MutableAction(ui,"undo","Undo"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z,Interface.MOD_KEY));
		item.setEnabled(enabled);
		editMenu.add(item);
		item = new JMenuItem(new MutableAction(ui,"redo","Redo"));
		// Adding SHIFT_MASK to MOD_KEY makes Redo modifier+Shift+Z. This works only while MOD_KEY
		// does not already contain the Shift bit.
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z,Interface.MOD_KEY+KeyEvent.SHIFT_MASK));
		item.setEnabled(enabled);
		editMenu.add(item);
		editMenu.addSeparator();
		// Cut, Copy and Paste use the usual X, C and V letters with the modifier.
		item = new JMenuItem(new MutableAction(ui,"cut","Cut"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X,Interface.MOD_KEY));
		item.setEnabled(enabled);
		editMenu.add(item);
		item = new JMenuItem(new MutableAction(ui,"copy","Copy"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C,Interface.MOD_KEY));
		item.setEnabled(enabled);
		editMenu.add(item);
		item = new JMenuItem(new MutableAction(ui,"paste","Paste"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V,Interface.MOD_KEY));
		item.setEnabled(enabled);
		editMenu.add(item);
		editMenu.addSeparator();
		// Select All and Clear All have no accelerator and are reached only through the menu.
		item = new JMenuItem(new MutableAction(ui,"selectAll","Select All"));
		item.setEnabled(enabled);
		editMenu.add(item);
		item = new JMenuItem(new MutableAction(ui,"clearAll","Clear All"));
		item.setEnabled(enabled);
		editMenu.add(item);
		add(editMenu);
		
		menu = new JMenu("Database");
		item = new JMenuItem(new MutableAction(ui,"connect","Connect..."));
		// Connect uses modifier+Shift+C, so it does not clash with Copy on modifier+C.
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C,Interface.MOD_KEY+KeyEvent.SHIFT_MASK));
		item.setEnabled(enabled);
		menu.add(item);
		item = new JMenuItem(new MutableAction(ui,"disconnect","Disconnect..."));
		// Disconnect never takes the enabled flag, so it stays usable in a bar built with enabled
		// false.
		menu.add(item);
		item = new JMenuItem(new MutableAction(ui,"showBookmarkManager","Manage Bookmarks..."));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B,Interface.MOD_KEY));
		item.setEnabled(enabled);
		menu.add(item);
		menu.addSeparator();
		item = new JMenuItem(new MutableAction(ui,"execute","Execute SQL"));
		// E serves three items through different modifiers: the modifier alone for Execute SQL,
		// with Alt for Execute From File just below, and with Shift for Table Data in the View
		// menu.
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E,Interface.MOD_KEY));
		item.setEnabled(enabled);
		menu.add(item);
		item = new JMenuItem(new MutableAction(ui,"executeFromFile","Execute SQL From File..."));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E,Interface.MOD_KEY+KeyEvent.ALT_MASK));
		item.setEnabled(enabled);
		menu.add(item);
		menu.addSeparator();
		item = new JMenuItem(new MutableAction(ui,"sendSQLToLibrary","Send SQL to Library..."));
		// Send SQL to Library is modifier+Shift+S, set apart from Save SQL on modifier+S.
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,Interface.MOD_KEY+KeyEvent.SHIFT_MASK));
		item.setEnabled(enabled);
		menu.add(item);
		subMenu = new JMenu("SQL Templates...");
		// The tab separates the label from its abbreviation, so both show in the menu. The items
		// take no accelerator: the abbreviation and Enter typed in the editor insert a template,
		// and a plain Enter elsewhere in the window keeps its own meaning.
		item = new JMenuItem(new MutableAction(ui,"createTableTemplate","Create Table\tctab"));
		item.setEnabled(enabled);
		subMenu.add(item);
		item = new JMenuItem(new MutableAction(ui,"addColumnTemplate","Add Column\tacol"));
		item.setEnabled(enabled);
		subMenu.add(item);
		item = new JMenuItem(new MutableAction(ui,"alterColumnTemplate","Alter Column\tmcol"));
		item.setEnabled(enabled);
		subMenu.add(item);
		item = new JMenuItem(new MutableAction(ui,"dropColumnTemplate","Drop Column\tdcol"));
		item.setEnabled(enabled);
		subMenu.add(item);
		menu.add(subMenu);
		menu.addSeparator();
		item = new JMenuItem(new MutableAction(ui,"refresh","Refresh Database"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R,Interface.MOD_KEY));
		item.setEnabled(enabled);
		menu.add(item);
		add(menu);
		
		viewMenu = new JMenu("View");
		// The Query Editor item carries the key showDefaultRight, the name of the ui method the
		// history browser calls to return to the default view.
		item = new JMenuItem(new MutableAction(ui,"showDefaultRight","Query Editor"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q,Interface.MOD_KEY+KeyEvent.SHIFT_MASK));
		item.setEnabled(enabled);
		viewMenu.add(item);
		item = new JMenuItem(new MutableAction(ui,"editData","Table Data"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E,Interface.MOD_KEY+KeyEvent.SHIFT_MASK));
		item.setEnabled(enabled);
		viewMenu.add(item);
		item = new JMenuItem(new MutableAction(ui,"showDefaultScriptLibrary","Script Library"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L,Interface.MOD_KEY+KeyEvent.SHIFT_MASK));
		item.setEnabled(enabled);
		viewMenu.add(item);
		item = new JMenuItem(new MutableAction(ui,"showHistoryBrowser","SQL History"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_H,Interface.MOD_KEY+KeyEvent.SHIFT_MASK));
		item.setEnabled(enabled);
		viewMenu.add(item);
		viewMenu.addSeparator();
		item = new JMenuItem(new MutableAction(ui,"showFields","Show Fields"));
		// Modifier+1, 2 and 3 pick fields, indices or foreign keys, one digit per detail view in
		// menu order.
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1,Interface.MOD_KEY));
		item.setEnabled(enabled);
		viewMenu.add(item);
		item = new JMenuItem(new MutableAction(ui,"showIndices","Show Indices"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_2,Interface.MOD_KEY));
		item.setEnabled(enabled);
		viewMenu.add(item);
		item = new JMenuItem(new MutableAction(ui,"showForeignKeys","Show Foreign Keys"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_3,Interface.MOD_KEY));
		item.setEnabled(enabled);
		viewMenu.add(item);
		viewMenu.addSeparator();
		item = new JMenuItem(new MutableAction(ui,"focusOnDatabaseTree","Focus on Database Tree"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T,Interface.MOD_KEY));
		item.setEnabled(enabled);
		viewMenu.add(item);
		// Unlike the other items, this one and extendedDetails below are stored in fields as well
		// as added to the View menu.
		focusOnFilterBar = new JMenuItem(new MutableAction(ui,"focusOnFilterBar","Focus on Filter Bar"));
		focusOnFilterBar.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F,Interface.MOD_KEY));
		focusOnFilterBar.setEnabled(enabled);
		viewMenu.add(focusOnFilterBar);
		extendedDetails = new JMenuItem(new MutableAction(ui,"showExtendedDetails","More Column Details"));
		extendedDetails.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D,Interface.MOD_KEY));
		extendedDetails.setEnabled(enabled);
		viewMenu.add(extendedDetails);
		add(viewMenu);
		
		// This Help menu appears only when mrj.version is set, the opposite case from the Exit
		// item in the File menu; its items take no accelerators.
		if (System.getProperty("mrj.version") != null) {
			menu = new JMenu("Help");
			item = new JMenuItem(new MutableAction(ui,"reportBug","Report a  Bug"));
			item.setEnabled(enabled);
			menu.add(item);
			item = new JMenuItem(new MutableAction(ui,"requestFeature","Request a Feature"));
			item.setEnabled(enabled);
			menu.add(item);
			item = new JMenuItem(new MutableAction(ui,"sendFeedback","Send Feedback"));
			item.setEnabled(enabled);
			menu.add(item);
			add(menu);
		}
	
	}
	
}
