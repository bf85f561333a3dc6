/*
 * Connects to PostgreSQL, MySQL and SQLite databases through the TestSupport helpers, then reads
 * the loaded tree with table(ui, name) to check object types, primary keys and foreign keys.
 * connectAndCheckTree holds the checks every driver shares, including that the bookmark was
 * written to bookmarks.xml in the working directory. Each test stores its WindowManager in wm so
 * the @After hook can close its windows. The remaining tests drive the connection sheet,
 * BookmarkManager, directly to cover a restart, a vanished SQLite file and rejected form input.
 */
package com.weltador.pgnj.view;

import static com.weltador.pgnj.view.TestSupport.*;
import static org.junit.Assert.*;

import com.weltador.pgnj.model.Bookmark;
import com.weltador.pgnj.model.Column;
import com.weltador.pgnj.model.Table;

import com.weltador.pgnj.model.PreferenceSystem;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JComboBox;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.After;
import org.junit.Test;

/** Connect and browse the database tree, through each worker. */
public class ConnectTest {
	/**
	 * Set by each test and left null if a test fails before creating one, which is why close
	 * checks it.
	 */
	private WindowManager wm;

	@After
	public void close() throws Exception {
		// Closing in the hook rather than in each test tears the windows down even when an
		// assertion fails partway.
		if (wm != null) closeAll(wm);
	}

	/**
	 * Checks shared by every driver: the title shows a JDBC connection, orders is a table,
	 * big_orders is a view, orders.id is a primary key and amount exists. It returns the connected
	 * window so driver-specific tests can assert more.
	 */
	private Interface connectAndCheckTree(String driver) throws Exception {
		wm = windowManager();
		Bookmark bookmark = bookmark(driver);
		Interface ui = connect(wm, bookmark);
		assertTrue(ui.getTitle(), ui.getTitle().startsWith("PGnJ - Connected to jdbc:"));
		Table orders = table(ui, "orders");
		assertEquals(Table.TABLE, orders.getType());
		assertEquals(Table.VIEW, table(ui, "big_orders").getType());
		assertTrue(orders.getColumn("id").isPrimaryKey());
		assertNotNull(orders.getColumn("amount"));
		// Matching the bookmark's id in the saved XML proves that connecting persisted the
		// bookmark, not just added it to the in-memory list.
		String saved = new String(Files.readAllBytes(wm.workingDir.toPath().resolve("bookmarks.xml")));
		assertTrue(saved, saved.contains("<id>" + bookmark.getId() + "</id>"));
		return ui;
	}

	@Test
	public void postgreSQLShowsTablesViewsSequencesAndKeys() throws Exception {
		Interface ui = connectAndCheckTree("PostgreSQL");
		assertEquals(Table.SEQUENCE, table(ui, "ticket_seq").getType());
		Column fk = table(ui, "orders").getColumn("customer_id");
		assertEquals("customers", fk.getFkTable());
		assertEquals("id", fk.getFkField());
		assertEquals("integer", fk.getType());
	}

	@Test
	public void detailsLoadedFromTwoThreadsAtOnceLeaveEachColumnOnce() throws Exception {
		wm = windowManager();
		Interface ui = connect(wm, bookmark("PostgreSQL"));
		Table orders = table(ui, "orders");
		// A second thread loads the same table's details while the test thread does too; if both
		// loads appended columns, the list would hold duplicates instead of exactly four names.
		Thread prefetch = new Thread(() -> {
			try { ui.worker.loadTableDetails(DB, orders); } catch (Exception e) { throw new RuntimeException(e); }
		});
		prefetch.start();
		ui.worker.loadTableDetails(DB, orders);
		prefetch.join();
		// Each of the four column names must appear once, in the table's column order.
		assertEquals("[id, customer_id, amount, placed]", orders.getColumns().toString());
		assertEquals("customers", orders.getColumn("customer_id").getFkTable());
	}

	@Test
	public void theDetailPanesShowFieldsIndicesAndForeignKeys() throws Exception {
		Interface ui = connectAndCheckTree("PostgreSQL");
		JTable fields = field(ui, "fieldsTable"), indices = field(ui, "indicesTable"), foreignKeys = field(ui, "foreignKeysTable");
		// Selects orders, then opens the extended details and the foreign key pane on the EDT; the
		// panes fill asynchronously, hence the wait that follows.
		onEdt(() -> { table(ui, "orders"); ui.showExtendedDetails(); ui.showForeignKeys(); return null; });
		// Four field rows match the four columns of orders, and the one foreign key row is
		// customer_id's.
		waitFor("the detail panes", () -> fields.getRowCount() == 4 && foreignKeys.getRowCount() == 1);
		assertEquals(6, fields.getColumnCount());
		assertEquals("customer_id", fields.getValueAt(1, 0));
		assertEquals("orders_pkey", indices.getValueAt(0, 1));
		assertEquals("customers", foreignKeys.getValueAt(0, 1));
		assertEquals("orders_customer_id_fkey", foreignKeys.getValueAt(0, 3));
		assertSame(field(ui, "foreignKeysPanel"), ((JSplitPane) field(ui, "sidebarSplit")).getBottomComponent());
		// After hiding the extended details and refreshing, the fields table drops from 6 columns
		// back to 2, and orders must reappear in the reloaded tree.
		onEdt(() -> { ui.hideExtendedDetails(); ui.refresh(); return null; });
		waitFor("the refreshed tree", () -> table(ui, "orders") != null && fields.getColumnCount() == 2);
	}

	@Test
	public void aSavedBookmarkIsSelectedAgainAfterARestartAndConnects() throws Exception {
		connectAndCheckTree("SQLite");
		// The last connected bookmark is stored asynchronously, so the test waits for it before
		// turning on auto-select.
		waitFor("the last connected bookmark", () -> wm.preferenceSystem.getPreference(PreferenceSystem.LAST_CONNECTED_BOOKMARK) != null);
		wm.preferenceSystem.setPreference(PreferenceSystem.AUTO_SELECT_LAST_CONNECTED_BOOKMARK, true);
		closeAll(wm);
		File dir = wm.workingDir;
		// A new WindowManager over the same directory acts as a restart that reads the saved
		// bookmarks and preferences.
		wm = onEdt(() -> new WindowManager(dir, dir, true));
		Interface ui = newWindow(wm);
		BookmarkManager sheet = onEdt(() -> new BookmarkManager(ui, BookmarkManager.CONNECT));
		// With auto-select on, the combo's selection is a saved Bookmark rather than some other
		// item.
		assertTrue(((JComboBox) field(sheet, "bookmarksCombo")).getSelectedItem() instanceof Bookmark);
		onEdt(() -> { sheet.executeDefaultAction(); return null; });
		waitFor("the connection", () -> ui.currentBookmark != null && table(ui, "orders") != null);
		// Connecting with the reselected bookmark must not store a second copy of it.
		assertEquals(1, ui.bookmarks.getBookmarks().size());
	}

	@Test
	public void mySQLShowsTablesViewsAndKeys() throws Exception {
		Interface ui = connectAndCheckTree("MySQL");
		assertEquals("customers", table(ui, "orders").getColumn("customer_id").getFkTable());
	}

	@Test
	public void sqliteShowsTablesAndViewsOfTheFile() throws Exception {
		Interface ui = connectAndCheckTree("SQLite");
		assertEquals("INTEGER", table(ui, "orders").getColumn("customer_id").getType());
	}

	@Test
	public void aSQLiteBookmarkWhoseFileIsGoneIsDroppedAndNotConnected() throws Exception {
		wm = windowManager();
		Interface ui = newWindow(wm);
		BookmarkManager sheet = onEdt(() -> new BookmarkManager(ui, BookmarkManager.CONNECT));
		Bookmark gone = bookmark("SQLite");
		// A fresh, empty temporary directory guarantees that the database file does not exist.
		gone.setDatabase(new File(Files.createTempDirectory("pgnj").toFile(), "gone.db").getPath());
		ui.bookmarks.addBookmark(gone);
		// later runs the connect off the test thread so that answer("OK") can dismiss the message
		// it shows.
		later(() -> sheet.connect(gone, "", false));
		assertEquals("This database doesn't seem to exist anymore. Please try another.", answer("OK"));
		Thread.sleep(1000);
		// Connecting must not have created the missing file, and the bookmark pointing at it must
		// be removed.
		assertFalse(new File(gone.getDatabase()).exists());
		assertEquals(0, ui.bookmarks.getBookmarks().size());
	}

	@Test
	public void theSheetRefusesBadFieldsAndReportsAFailedLogin() throws Exception {
		wm = windowManager();
		Interface ui = newWindow(wm);
		BookmarkManager sheet = onEdt(() -> new BookmarkManager(ui, BookmarkManager.CONNECT));
		JTextField host = field(sheet, "hostField"), port = field(sheet, "portField"), database = field(sheet, "databaseField"), user = field(sheet, "usernameField");
		// Each row holds host, port, database, username and the expected message; the first four
		// fail the form checks, and the last passes them but fails at login because the database
		// does not exist.
		String[][] cases = {
			{"127.0.0.1", "54x2", DB, "postgres", "Invalid port number."},
			{"", "5432", DB, "postgres", "You must enter a host."},
			{"127.0.0.1", "5432", "", "postgres", "You must enter a database."},
			{"127.0.0.1", "5432", DB, "", "You must enter a username."},
			{"127.0.0.1", "5432", "no_such_database", "postgres", "There was an error while trying to connect."}};
		for (String[] c : cases) {
			onEdt(() -> { host.setText(c[0]); port.setText(c[1]); database.setText(c[2]); user.setText(c[3]); return null; });
			later(() -> sheet.add(true));
			assertEquals(c[4], answer("OK"));
		}
		// After the failed login, the window's worker returns to null once the form resets.
		waitFor("the form to reset", () -> ui.worker == null);
		// The combo still holds a single item, so the five rejected attempts added no bookmarks.
		assertEquals(1, ((JComboBox) field(sheet, "bookmarksCombo")).getItemCount());
	}
}
