/*
 * Gives the Swing tests a shared fixture: createDatabases builds the same small customers, orders
 * and big_orders schema on a local PostgreSQL server, a local MariaDB server and a temporary
 * SQLite file, and bookmark points a Bookmark at one of them. connect drives a new window through
 * the bookmark sheet and blocks until the database tree is shown and each non-sequence table has
 * loaded its details. Swing work goes through onEdt, which runs it on the event dispatch thread
 * and rethrows its failure in the test thread. waitFor polls a condition there until it holds or
 * twenty seconds pass, and find, showing and answer locate and click components by type and text.
 */
package com.weltador.pgnj.view;

import static org.junit.Assert.fail;

import com.weltador.pgnj.model.Bookmark;
import com.weltador.pgnj.model.Table;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Fixtures and helpers for the tests: the databases of this machine, windows joined by
 * WindowManager, and waiting for the program's background work.
 */
public class TestSupport {
	/**
	 * Base URLs end in a slash so a database name can be appended, as with "postgres" and DB
	 * below.
	 */
	public static String PG_URL = "jdbc:postgresql://127.0.0.1:5432/";
	public static String MY_URL = "jdbc:mysql://127.0.0.1:3306/";
	public static String DB = "pgnj_test";
	/**
	 * Set near the end of createDatabases; being non-null is the done-once flag, and bookmark
	 * takes the SQLite path from it.
	 */
	private static File sqliteFile;

	/** Recreates pgnj_test on PostgreSQL and MariaDB, once per run. */
	public static synchronized void createDatabases() throws Exception {
		// sqliteFile is assigned only after both servers are built, so a failure there leaves it
		// null and the next call starts over.
		if (sqliteFile != null) return;
		// Connects to the "postgres" database because pgnj_test cannot be dropped from a session
		// attached to it; WITH (FORCE) ends any other sessions still using it.
		try (Connection c = DriverManager.getConnection(PG_URL + "postgres", "postgres", "")) {
			c.createStatement().execute("DROP DATABASE IF EXISTS " + DB + " WITH (FORCE)");
			c.createStatement().execute("CREATE DATABASE " + DB);
		}
		try (Connection c = DriverManager.getConnection(PG_URL + DB, "postgres", "")) {
			// items gets 1500 rows from generate_series; the sequence and the mixed-case "Notes"
			// table, whose column name has a space and whose one value holds <, &, double quotes
			// and a tab (chr(9)), exist only on PostgreSQL.
			run(c, "CREATE TABLE customers (id serial PRIMARY KEY, name varchar(40), city text)",
				"CREATE TABLE orders (id serial PRIMARY KEY, customer_id integer REFERENCES customers(id), amount numeric(10,2), placed date)",
				"INSERT INTO customers (name, city) VALUES ('Ann', 'Oslo'), ('Bob', 'Rome')",
				"INSERT INTO orders (customer_id, amount, placed) VALUES (1, 10.50, '2026-01-02'), (2, 7.25, '2026-02-03'), (1, 3.00, '2026-03-04')",
				"CREATE VIEW big_orders AS SELECT * FROM orders WHERE amount > 5",
				"CREATE SEQUENCE ticket_seq",
				"CREATE TABLE items (n integer PRIMARY KEY)",
				"INSERT INTO items SELECT generate_series(1, 1500)",
				"CREATE TABLE \"Notes\" (id serial PRIMARY KEY, \"note text\" text)",
				"INSERT INTO \"Notes\" (\"note text\") VALUES ('a<b & \"c\"' || chr(9) || 'd')");
		}
		// The URL names no database, so USE switches this one connection to the new database for
		// the statements after it; seq_1_to_1500 is MariaDB's sequence-engine table, giving the
		// same 1500 items rows.
		try (Connection c = DriverManager.getConnection(MY_URL, "root", "")) {
			run(c, "DROP DATABASE IF EXISTS " + DB, "CREATE DATABASE " + DB, "USE " + DB,
				"CREATE TABLE customers (id int AUTO_INCREMENT PRIMARY KEY, name varchar(40), city text) ENGINE=InnoDB",
				"CREATE TABLE orders (id int AUTO_INCREMENT PRIMARY KEY, customer_id int, amount decimal(10,2), placed date, FOREIGN KEY (customer_id) REFERENCES customers(id)) ENGINE=InnoDB",
				"INSERT INTO customers (name, city) VALUES ('Ann', 'Oslo'), ('Bob', 'Rome')",
				"INSERT INTO orders (customer_id, amount, placed) VALUES (1, 10.50, '2026-01-02'), (2, 7.25, '2026-02-03'), (1, 3.00, '2026-03-04')",
				"CREATE VIEW big_orders AS SELECT * FROM orders WHERE amount > 5",
				"CREATE TABLE items (n int PRIMARY KEY)",
				"INSERT INTO items SELECT seq FROM seq_1_to_1500");
		}
		// A fresh empty temp file each run; the SQLite copy has no placed column, no items and no
		// sequence.
		sqliteFile = File.createTempFile("pgnj", ".db");
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + sqliteFile)) {
			run(c, "CREATE TABLE customers (id INTEGER PRIMARY KEY, name TEXT, city TEXT)",
				"CREATE TABLE orders (id INTEGER PRIMARY KEY, customer_id INTEGER, amount REAL)",
				"INSERT INTO customers (name, city) VALUES ('Ann', 'Oslo'), ('Bob', 'Rome')",
				"INSERT INTO orders (customer_id, amount) VALUES (1, 10.5), (2, 7.25), (1, 3.0)",
				"CREATE VIEW big_orders AS SELECT * FROM orders WHERE amount > 5");
		}
	}

	/**
	 * Runs the statements in order on one Statement and stops at the first one that throws.
	 */
	public static void run(Connection c, String... statements) throws Exception {
		try (Statement s = c.createStatement()) {
			for (String statement : statements) s.execute(statement);
		}
	}

	public static Bookmark bookmark(String driver) throws Exception {
		createDatabases();
		Bookmark b = new Bookmark();
		b.setId(driver + System.nanoTime());
		b.setDriver(driver);
		b.setHost(driver.equals("SQLite") ? "SQLite Databases" : "127.0.0.1");
		b.setPort(driver.equals("PostgreSQL") ? "5432" : driver.equals("MySQL") ? "3306" : "");
		b.setDatabase(driver.equals("SQLite") ? sqliteFile.getPath() : DB);
		b.setUsername(driver.equals("PostgreSQL") ? "postgres" : driver.equals("MySQL") ? "root" : "");
		return b;
	}

	/** A window manager over a new folder, as main makes one (-dev). */
	public static WindowManager windowManager() throws Exception {
		// The one new folder is passed for both directory arguments; construction runs on the
		// event thread because it builds Swing frames.
		File dir = Files.createTempDirectory("pgnj").toFile();
		return onEdt(() -> new WindowManager(dir, dir, true));
	}

	/** Opens a new window, without connecting. */
	public static Interface newWindow(WindowManager wm) throws Exception {
		// Snapshots wm.windows before and after, so the difference is the window newWindow added;
		// if it added none, next() throws NoSuchElementException.
		Set before = new HashSet(wm.windows);
		onEdt(() -> { wm.newWindow(false); return null; });
		Set after = new HashSet(wm.windows);
		after.removeAll(before);
		return (Interface) after.iterator().next();
	}

	/** Connects a new window through the connection sheet, adding the bookmark, and waits for the tree. */
	public static Interface connect(WindowManager wm, Bookmark bookmark) throws Exception {
		Interface ui = newWindow(wm);
		BookmarkManager sheet = onEdt(() -> new BookmarkManager(ui, BookmarkManager.CONNECT));
		onEdt(() -> { sheet.connect(bookmark, "", true); return null; });
		// Each waitFor below has its own twenty-second budget; the tree walk covers every node
		// depth-first and skips sequences.
		waitFor("connected to " + bookmark.getDriver(), () -> ui.currentBookmark != null && ui.databaseTree.isVisible());
		for (Enumeration e = ((DefaultMutableTreeNode) ui.databaseTree.getModel().getRoot()).depthFirstEnumeration(); e.hasMoreElements();) {
			Object o = ((DefaultMutableTreeNode) e.nextElement()).getUserObject();
			if (o instanceof Table && !((Table) o).getType().equals(Table.SEQUENCE))
				waitFor("details of " + o, ((Table) o)::isLoaded);
		}
		return ui;
	}

	/**
	 * Returns the first Table node, depth-first, whose text equals name, and selects it in the
	 * tree as a side effect; null if none matches.
	 */
	public static Table table(Interface ui, String name) {
		for (Enumeration e = ((DefaultMutableTreeNode) ui.databaseTree.getModel().getRoot()).depthFirstEnumeration(); e.hasMoreElements();) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
			if (node.getUserObject() instanceof Table && node.toString().equals(name)) {
				ui.databaseTree.setSelectionPath(new javax.swing.tree.TreePath(node.getPath()));
				return (Table) node.getUserObject();
			}
		}
		return null;
	}

	public static void closeAll(WindowManager wm) throws Exception {
		onEdt(() -> {
			// Closes from a copy so that closing can change wm.windows without disturbing the
			// loop.
			for (Object ui : new HashSet(wm.windows)) wm.closeWindow((Interface) ui);
			return null;
		});
	}

	/**
	 * invokeAndWait blocks until the task ends; result[0] holds its value and result[1] what it
	 * threw. Exceptions are rethrown as they are, while Errors such as a failed assertion come
	 * back wrapped in RuntimeException.
	 */
	public static <T> T onEdt(Callable<T> work) throws Exception {
		Object[] result = new Object[2];
		SwingUtilities.invokeAndWait(() -> {
			try { result[0] = work.call(); } catch (Throwable t) { result[1] = t; }
		});
		if (result[1] instanceof Exception) throw (Exception) result[1];
		if (result[1] != null) throw new RuntimeException((Throwable) result[1]);
		return (T) result[0];
	}

	/**
	 * Queues without waiting, for work that opens a modal dialog, which would keep invokeAndWait
	 * from returning until the dialog is answered.
	 */
	public static void later(Runnable work) {
		SwingUtilities.invokeLater(work);
	}

	public static void waitFor(String what, BooleanSupplier condition) throws Exception {
		// The condition runs on the event thread every 50 ms; past the deadline fail throws an
		// AssertionError.
		long end = System.currentTimeMillis() + 20000;
		while (!onEdt(() -> condition.getAsBoolean())) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	/** Waits for a shown option pane, answers it with the given button and gives its message. */
	public static String answer(String button) throws Exception {
		// A one-slot array lets the lambda hand the found pane back out.
		JOptionPane[] pane = new JOptionPane[1];
		waitFor("a message", () -> (pane[0] = showing(JOptionPane.class)) != null);
		String message = String.valueOf(pane[0].getMessage());
		// The button is matched by exact text anywhere in the pane's window.
		onEdt(() -> { find(SwingUtilities.getWindowAncestor(pane[0]), AbstractButton.class, button).doClick(); return null; });
		waitFor("the message to close", () -> !pane[0].isShowing());
		return message;
	}

	/** The first component of a type in a shown window, or null. */
	public static <T extends Component> T showing(Class<T> type) {
		// Returns a match from the first showing window, in getWindows order, that contains the
		// type.
		for (Window w : Window.getWindows())
			if (w.isShowing() && find(w, type, null) != null) return find(w, type, null);
		return null;
	}

	/** The first component of a type (and, for buttons and labels, text) inside a container. */
	public static <T extends Component> T find(Component c, Class<T> type, String text) {
		// Pre-order search, the container itself first; text is compared only for buttons and
		// labels, so a non-null text never matches any other type.
		if (type.isInstance(c) && (text == null || text.equals(text(c)))) return (T) c;
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type, text);
				if (found != null) return found;
			}
		return null;
	}

	private static String text(Component c) {
		return c instanceof AbstractButton ? ((AbstractButton) c).getText() : c instanceof javax.swing.JLabel ? ((javax.swing.JLabel) c).getText() : null;
	}

	/**
	 * getDeclaredField looks only at the owner's own runtime class, not its superclasses; a
	 * missing name comes back as IllegalArgumentException, and the value is cast unchecked to
	 * whatever type the caller assigns.
	 */
	public static <T> T field(Object owner, String name) {
		try {
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
