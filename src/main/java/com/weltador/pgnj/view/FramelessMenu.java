/*
 * Builds an AWT menu bar with File, Edit, Database, View and Help menus, most of whose items are
 * shown but disabled. New Browser asks the window manager for a new window. Close is routed to
 * whichever of the two windows passed in is present. Each Help item builds a fresh Interface from
 * the manager's logger and working directory and calls one of its reporting methods.
 */
package com.weltador.pgnj.view;

import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

public class FramelessMenu 
extends MenuBar 
{
	/**
	 * Either window argument may be null; at most one of them gets the Close action, as decided
	 * below.
	 */
	public FramelessMenu (final WindowManager windowManager, final Preferences preferencesWindow, final Registration registrationWindow) {
		super();
		Menu menu;
		MenuItem menuItem;
		menu = new Menu("File");
		menuItem = new MenuItem("New Browser");
		// MenuShortcut uses the platform's menu shortcut modifier. The false argument means Shift
		// is not required, so this item's shortcut is that modifier plus N.
		menuItem.setShortcut(new MenuShortcut(KeyEvent.VK_N, false));
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				windowManager.newWindow(true);
			}
		});
		menu.add(menuItem);
		menu.addSeparator();
		menuItem = new MenuItem("Load SQL...");
		// A disabled item still lists its shortcut, but no listener is attached, so choosing it
		// does nothing here.
		menuItem.setEnabled(false);
		menuItem.setShortcut(new MenuShortcut(KeyEvent.VK_O, false));
		menu.add(menuItem);
		menuItem = new MenuItem("Save SQL...");
		menuItem.setEnabled(false);
		menuItem.setShortcut(new MenuShortcut(KeyEvent.VK_S, false));
		menu.add(menuItem);
		menu.addSeparator();
		menuItem = new MenuItem("Export...");
		menuItem.setEnabled(false);
		menu.add(menuItem);
		menu.addSeparator();
		menuItem = new MenuItem("Close");
		// When both windows are given, preferencesWindow wins and registrationWindow's close is
		// never wired. With neither, Close stays disabled but keeps its W shortcut.
		if (preferencesWindow != null) {
			menuItem.addActionListener(new ActionListener() {
			
				public void actionPerformed(ActionEvent event) {
					preferencesWindow.close();
				}
			});
		} else if (registrationWindow != null) {
			menuItem.addActionListener(new ActionListener() {
			
				public void actionPerformed(ActionEvent event) {
					registrationWindow.close();
				}
			});
		} else {
			menuItem.setEnabled(false);
		}
		menuItem.setShortcut(new MenuShortcut(KeyEvent.VK_W, false));
		menu.add(menuItem);
		// Menus appear in the bar in the order they are added.
		this.add(menu);
		menu = new Menu("Edit");
		menuItem = new MenuItem("Undo");
		menuItem.setEnabled(false);
		menuItem.setShortcut(new MenuShortcut(KeyEvent.VK_Z, false));
		menu.add(menuItem);
		menuItem = new MenuItem("Redo");
		menuItem.setEnabled(false);
		// The true flag adds Shift, so Redo uses Shift with the Undo key and the two do not clash.
		menuItem.setShortcut(new MenuShortcut(KeyEvent.VK_Z, true));
		menu.add(menuItem);
		menu.addSeparator();
		menuItem = new MenuItem("Cut");
		menuItem.setEnabled(false);
		menuItem.setShortcut(new MenuShortcut(KeyEvent.VK_X, false));
		menu.add(menuItem);
		menuItem = new MenuItem("Copy");
		menuItem.setEnabled(false);
		menuItem.setShortcut(new MenuShortcut(KeyEvent.VK_C, false));
		menu.add(menuItem);
		menuItem = new MenuItem("Paste");
		menuItem.setEnabled(false);
		menuItem.setShortcut(new MenuShortcut(KeyEvent.VK_V, false));
		menu.add(menuItem);
		menu.addSeparator();
		menuItem = new MenuItem("Select All");
		menuItem.setEnabled(false);
		menu.add(menuItem);
		menuItem = new MenuItem("Clear All");
		menuItem.setEnabled(false);
		menu.add(menuItem);
		this.add(menu);
		menu = new Menu("Database");
		menuItem = new MenuItem("Connect...");
		menuItem.setEnabled(false);
		// Connect uses C with Shift, which keeps it apart from Copy's plain C in the Edit menu.
		menuItem.setShortcut(new MenuShortcut(KeyEvent.VK_C, true));
		menu.add(menuItem);
		menuItem = new MenuItem("Disconnect...");
		menuItem.setEnabled(false);
		menu.add(menuItem);
		menuItem = new MenuItem("Manage Bookmarks...");
		menuItem.setEnabled(false);
		menuItem.setShortcut(new MenuShortcut(KeyEvent.VK_B, false));
		menu.add(menuItem);
		menu.addSeparator();
		menuItem = new MenuItem("Execute SQL...");
		menuItem.setEnabled(false);
		menuItem.setShortcut(new MenuShortcut(KeyEvent.VK_E, false));
		menu.add(menuItem);
		menuItem = new MenuItem("Execute SQL From File...");
		menuItem.setEnabled(false);
		menuItem.setShortcut(new MenuShortcut(KeyEvent.VK_E, false));
		menu.add(menuItem);
		menu.addSeparator();
		menuItem = new MenuItem("Send SQL to Library...");
		menuItem.setEnabled(false);
		menuItem.setShortcut(new MenuShortcut(KeyEvent.VK_S, true));
		menu.add(menuItem);
		menuItem = new MenuItem("SQL Templates...");
		menuItem.setEnabled(false);
		menu.add(menuItem);
		menu.addSeparator();
		menuItem = new MenuItem("Refresh Database");
		menuItem.setEnabled(false);
		menuItem.setShortcut(new MenuShortcut(KeyEvent.VK_R, false));
		menu.add(menuItem);
		this.add(menu);
		menu = new Menu("View");
		// In this menu every shortcut except the two focus items and More Column Details includes
		// Shift. Show Fields, Show Indices and Show Foreign Keys take the digit keys 1 to 3.
		menuItem = new MenuItem("Query Editor");
		menuItem.setEnabled(false);
		menuItem.setShortcut(new MenuShortcut(KeyEvent.VK_Q, true));
		menu.add(menuItem);
		menuItem = new MenuItem("Table Data");
		menuItem.setEnabled(false);
		menuItem.setShortcut(new MenuShortcut(KeyEvent.VK_E, true));
		menu.add(menuItem);
		menuItem = new MenuItem("Script Library");
		menuItem.setEnabled(false);
		menuItem.setShortcut(new MenuShortcut(KeyEvent.VK_L, true));
		menu.add(menuItem);
		menuItem = new MenuItem("SQL History");
		menuItem.setEnabled(false);
		menuItem.setShortcut(new MenuShortcut(KeyEvent.VK_H, true));
		menu.add(menuItem);
		menu.addSeparator();
		menuItem = new MenuItem("Show Fields");
		menuItem.setEnabled(false);
		menuItem.setShortcut(new MenuShortcut(KeyEvent.VK_1, true));
		menu.add(menuItem);
		menuItem = new MenuItem("Show Indices");
		menuItem.setEnabled(false);
		menuItem.setShortcut(new MenuShortcut(KeyEvent.VK_2, true));
		menu.add(menuItem);
		menuItem = new MenuItem("Show Foreign Keys");
		menuItem.setEnabled(false);
		menuItem.setShortcut(new MenuShortcut(KeyEvent.VK_3, true));
		menu.add(menuItem);
		menu.addSeparator();
		menuItem = new MenuItem("Focus on Database Tree");
		menuItem.setEnabled(false);
		menuItem.setShortcut(new MenuShortcut(KeyEvent.VK_T, false));
		menu.add(menuItem);
		menuItem = new MenuItem("Focus on Filter Bar");
		menuItem.setEnabled(false);
		menuItem.setShortcut(new MenuShortcut(KeyEvent.VK_F, false));
		menu.add(menuItem);
		menuItem = new MenuItem("More Column Details");
		menuItem.setEnabled(false);
		menuItem.setShortcut(new MenuShortcut(KeyEvent.VK_D, false));
		menu.add(menuItem);
		this.add(menu);
		menu = new Menu("Help");
		menuItem = new MenuItem("Report a Bug");
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// A new Interface is built on each click from the manager's logger and workingDir,
				// because this menu bar holds no Interface of its own. Each one is used for a
				// single call.
				Interface ui = new Interface(windowManager, windowManager.logger, windowManager.workingDir);
				ui.reportBug();
			}
		});
		menu.add(menuItem);
		menuItem = new MenuItem("Request a Feature");
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				Interface ui = new Interface(windowManager, windowManager.logger, windowManager.workingDir);
				ui.requestFeature();
			}
		});
		menu.add(menuItem);
		menuItem = new MenuItem("Send Feedback");
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				Interface ui = new Interface(windowManager, windowManager.logger, windowManager.workingDir);
				ui.sendFeedback();
			}
		});
		menu.add(menuItem);
		// The Help menu is added last, so it appears after View in the bar.
		this.add(menu);
	}
}
