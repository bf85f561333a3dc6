/*
 * Each instance is one menu item for a single column in a quick join popup, and it toggles whether
 * that column is used in the quick join. The constructor picks the item's icon from the column's
 * current flag. When the item is clicked, it records the foreign key name and menu on the data
 * browser, flips the flag and redraws the icon, then highlights the menu and reloads the browser.
 */
package com.weltador.pgnj.util;

import com.weltador.pgnj.model.Column;
import com.weltador.pgnj.view.DataBrowser;
import com.weltador.pgnj.view.Interface;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

/**
 * 
 * `AbstractAction` used for the various items in `DataBrowser` quick join
 * combo box popup menu.
 * 
 **/
public class PopupMenuAction extends AbstractAction {

	private Interface ui;
	private DataBrowser dataBrowser;
	private JPopupMenu menu;
	private String fkName;
	private Column column;
	
	public PopupMenuAction(Interface ui, DataBrowser dataBrowser, JPopupMenu menu,
			String fkName, Column column) {
		
		// The image folder depends on devMode. The tick is black when the column is used in the
		// quick join and gray otherwise.
		super(column.getName(), new ImageIcon(((ui.windowManager.devMode) ? "images/" : 
			"PGnJ.app/Contents/Resources/Java/") + "/tick-" + 
			((column.shouldUseInQuickJoin()) ? "black" : "gray") + ".png"));
		
		this.ui = ui;
		this.dataBrowser = dataBrowser;
		this.menu = menu;
		this.fkName = fkName;
		this.column = column;
		
	}
	
	/**
	 * @see AbstractAction#actionPerformed(ActionEvent)
	 */
	public void actionPerformed(ActionEvent e) {
    	
    	dataBrowser.setCurrentJoinMenuColumn(this.fkName);
    	dataBrowser.setCurrentJoinMenu(this.menu);
    	
    	// The flag is flipped before the icon is rebuilt, so the icon shows the new state.
    	this.column.setUseInQuickJoin(! this.column.shouldUseInQuickJoin());
		
		((JMenuItem) e.getSource()).setIcon(
				new ImageIcon(((ui.windowManager.devMode) ? "images/" : 
					"PGnJ.app/Contents/Resources/Java/") + "/tick-" + 
					((this.column.shouldUseInQuickJoin()) ? "black" : "gray") + ".png"));
		
		((JMenuItem) e.getSource()).repaint();
		((JMenuItem) e.getSource()).getParent().setVisible(true);
		
		dataBrowser.highlightQuickJoinMenu(this.fkName);
		dataBrowser.load();
		
		// This runs after the pending events are processed. It sets the parent popup as the
		// selected menu path again.
		SwingUtilities.invokeLater(new Runnable() {
	
			@Override
			public void run() {
				
				MenuElement[] menuElement = new MenuElement[1];
				// The cast assumes the clicked item's parent is a JPopupMenu.
				menuElement[0] = (JPopupMenu) ((JMenuItem) e.getSource()).getParent();
				MenuSelectionManager.defaultManager().setSelectedPath(menuElement);
				
			}
			
		});
		
	}
	
}
