/*
 * Opens tables in the data browser by calling Interface.editData on the EDT, then polls the
 * browser's message and page labels until a load finishes. The static wm is created on first use
 * by connected and shared by every test in the class, then closed once in @AfterClass. open,
 * waitForLoad, filter and joinCustomerName are static so that ExportTest can reuse them. The tests
 * cover pages of 1000 rows, WHERE and ORDER BY, quick join, a superseded load, cell edits written
 * back to PostgreSQL, read-only views and SQLite tables, and copying a row.
 */
package com.weltador.pgnj.view;

import static com.weltador.pgnj.view.TestSupport.*;
import static org.junit.Assert.*;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.Test;

/** Table data: pages, where, order by, quick join, cell edits and copying. */
public class DataBrowserTest {
	private static WindowManager wm;

	@AfterClass
	public static void close() throws Exception {
		if (wm != null) closeAll(wm);
	}

	static Interface connected(String driver) throws Exception {
		// Created on the first call only; later calls connect new windows under the same manager.
		if (wm == null) wm = windowManager();
		return connect(wm, bookmark(driver));
	}

	/** Double-click on a table in the tree (Interface.editData) and wait for its first page. */
	static DataBrowser open(Interface ui, String table) throws Exception {
		DataBrowser browser = onEdt(() -> {
			table(ui, table);
			ui.editData();
			return (DataBrowser) ((JSplitPane) field(ui, "applicationSplit")).getRightComponent();
		});
		waitForLoad(browser);
		return browser;
	}

	static String waitForLoad(DataBrowser browser) throws Exception {
		JLabel message = field(browser, "message");
		// A load counts as done when the browser has no current thread and the message shows a row
		// count; callers blank the message first so that a previous load's text cannot satisfy
		// this.
		waitFor("the rows", () -> field(browser, "currentThread") == null && message.getText().startsWith("Total Row Count: "));
		// Gives, for example, "Total Row Count: 1500 / 0 to 1000": the total, then the row range
		// of the current page.
		return message.getText() + " / " + ((JLabel) field(browser, "pageLabel")).getText();
	}

	static String filter(DataBrowser browser, String where, String orderBy) throws Exception {
		JLabel message = field(browser, "message");
		// The message is set to a blank so that waitForLoad waits for the new count rather than
		// the old one.
		onEdt(() -> { browser.whereField.setText(where); ((JTextField) field(browser, "orderByField")).setText(orderBy); message.setText(" "); return null; });
		// Pressing Enter in the where field starts the reload.
		QueryEditorTest.key(browser.whereField, KeyEvent.VK_ENTER, 0);
		return waitForLoad(browser);
	}

	@Test
	public void pagesOfAThousandFilteredAndOrdered() throws Exception {
		Interface ui = connected("PostgreSQL");
		DataBrowser browser = open(ui, "items");
		assertEquals("Total Row Count: 1500 / 0 to 1000", waitForLoad(browser));
		assertEquals(1000, browser.getModel().getRowCount());
		// Filtering n > 400 leaves 1100 of the 1500 rows, and descending order puts 1500 first.
		assertEquals("Total Row Count: 1100 / 0 to 1000", filter(browser, "n > 400", "n DESC"));
		assertEquals(1500, browser.getModel().getValueAt(0, 0));
		onEdt(() -> { ((JLabel) field(browser, "message")).setText(" "); ((JButton) field(browser, "nextRows")).doClick(); return null; });
		// The second page holds rows 1000 to 1100, which is 100 rows whose first value is 1500 -
		// 1000 = 500; no further page exists, so Next is disabled.
		assertEquals("Total Row Count: 1100 / 1000 to 1100", waitForLoad(browser));
		assertEquals(100, browser.getModel().getRowCount());
		assertEquals(500, browser.getModel().getValueAt(0, 0));
		assertFalse(((JButton) field(browser, "nextRows")).isEnabled());
	}

	@Test
	public void quickJoinAddsTheChosenColumnOnPostgreSQLAndMySQL() throws Exception {
		for (String driver : new String[] {"PostgreSQL", "MySQL"}) {
			DataBrowser browser = open(connected(driver), "orders");
			joinCustomerName(browser);
			// Orders has four columns; the join inserts name at index 2, right after customer_id,
			// making five.
			assertEquals(driver, 5, browser.getModel().getColumnCount());
			assertEquals("name", browser.getModel().getColumnName(2));
			assertEquals("Total Row Count: 1 / 0 to 1", filter(browser, "orders.id = 2", ""));
			assertEquals("Bob", browser.getModel().getValueAt(0, 2));
		}
	}

	@Test
	public void aMixedCaseTableShowsItsRowsOnPostgreSQL() throws Exception {
		DataBrowser browser = open(connected("PostgreSQL"), "Notes");
		assertEquals("Total Row Count: 1 / 0 to 1", waitForLoad(browser));
		assertEquals("note text", browser.getModel().getColumnName(1));
	}

	@Test
	public void aLoadThatEndsBeforeANewerOneLeavesItsPlaceToIt() throws Exception {
		DataBrowser browser = open(connected("PostgreSQL"), "items");
		// The first load sleeps 0.5 s and the second, started 300 ms later, sleeps 1.5 s; the
		// older load ends first but must not overwrite the newer one, whose n > 1000 filter gives
		// 500 rows.
		onEdt(() -> { ((JLabel) field(browser, "message")).setText(" "); browser.whereField.setText("n > 1400 AND (SELECT pg_sleep(0.5)) IS NOT NULL"); browser.load(); return null; });
		Thread.sleep(300);
		onEdt(() -> { browser.whereField.setText("n > 1000 AND (SELECT pg_sleep(1.5)) IS NOT NULL"); browser.load(); return null; });
		assertEquals("Total Row Count: 500 / 0 to 500", waitForLoad(browser));
		assertEquals(500, browser.getModel().getRowCount());
	}

	/** Clicks Quick Join's customer_id label, then the customers' name column in its menu. */
	static void joinCustomerName(DataBrowser browser) throws Exception {
		JLabel label = (JLabel) browser.joinLabels.get("customer_id");
		onEdt(() -> {
			// Calling the listeners directly makes the click run synchronously on the EDT, so the
			// join menu already exists when the next lines look it up.
			for (MouseListener l : label.getMouseListeners())
				l.mouseClicked(new MouseEvent(label, MouseEvent.MOUSE_CLICKED, 0, 0, 2, 2, 1, false, MouseEvent.BUTTON1));
			((JLabel) field(browser, "message")).setText(" ");
			find((JPopupMenu) field(browser, "currentJoinMenu"), JMenuItem.class, "name").doClick();
			return null;
		});
		waitForLoad(browser);
	}

	@Test
	public void editedCellsAreSavedOnPostgreSQL() throws Exception {
		DataBrowser browser = open(connected("PostgreSQL"), "orders");
		filter(browser, "id = 3", "");
		// Each setValueAt on the model writes the cell to the database for row 0, the id = 3 row
		// left by the filter.
		onEdt(() -> { browser.getModel().setValueAt("1", 0, 1); browser.getModel().setValueAt("8.50", 0, 2); browser.getModel().setValueAt("2026-05-06", 0, 3); return null; });
		// A separate JDBC connection confirms the edits were committed, not just shown in the
		// grid.
		try (Connection c = DriverManager.getConnection(PG_URL + DB, "postgres", "");
			ResultSet rs = c.createStatement().executeQuery("SELECT customer_id, amount, placed FROM orders WHERE id = 3")) {
			assertTrue(rs.next());
			assertEquals(1, rs.getInt(1));
			assertEquals("8.50", rs.getString(2));
			assertEquals("2026-05-06", rs.getString(3));
		}
	}

	@Test
	public void viewsAndSQLiteTablesAreReadOnlyAndRowsCopy() throws Exception {
		DataBrowser view = open(connected("PostgreSQL"), "big_orders");
		assertFalse(view.getModel().isCellEditable(0, 0));
		DataBrowser sqlite = open(connected("SQLite"), "orders");
		assertEquals("Total Row Count: 3 / 0 to 3", waitForLoad(sqlite));
		assertFalse(sqlite.getModel().isCellEditable(0, 0));
		onEdt(() -> {
			javax.swing.JTable output = field(sqlite, "output");
			// The recorded right-click lies two pixels inside row 1's cell rectangle, so
			// copyRowContent copies the second row.
			sqlite.setLastRightClick(new MouseEvent(output, MouseEvent.MOUSE_CLICKED, 0, 0, 2, output.getCellRect(1, 0, true).y + 2, 1, true, MouseEvent.BUTTON3));
			sqlite.copyRowContent();
			return null;
		});
		// The copied row's values are joined with commas and left unquoted.
		assertEquals("2,2,7.25", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
	}
}
