/*
 * Stand-in for net.roydesign.mac.MRJAdapter, which no package registry serves. On a Mac runtime the
 * real library shows the given menu bar while no window is open; this stand-in only keeps it, so
 * the program's Mac start-up code runs. Only the one member the program calls is here.
 */
package net.roydesign.mac;

import java.awt.MenuBar;

public class MRJAdapter {
	private static MenuBar framelessMenuBar;

	public static void setFramelessMenuBar(MenuBar menuBar) {
		framelessMenuBar = menuBar;
	}
}
