package com.weltador.pgnj.view;

import static com.weltador.pgnj.view.TestSupport.*;
import static org.junit.Assert.*;

import com.weltador.pgnj.model.PreferenceSystem;
import com.weltador.pgnj.util.StyledDocument;

import java.awt.Color;
import java.awt.FileDialog;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.text.StyleConstants;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Execute SQL, edit SQL, SQL history and SQL files on PostgreSQL. */
public class QueryEditorTest {
	private static WindowManager wm;
	static Interface ui;

	@BeforeClass
	public static void connect() throws Exception {
		wm = windowManager();
		ui = TestSupport.connect(wm, bookmark("PostgreSQL"));
	}

	@AfterClass
	public static void close() throws Exception {
		closeAll(wm);
	}

	/** Runs SQL as Database > Execute SQL does and gives the message it ends with. */
	static String execute(String sql) throws Exception {
		JLabel message = field(ui.queryEditor, "message");
		// The "running" marker keeps a message left by an earlier statement from ending the wait.
		onEdt(() -> { ui.showDefaultRight(); ui.queryEditor.setSQL(sql); message.setText("running"); ui.execute(); return null; });
		// The statement has finished when the message is neither the marker nor blank and no
		// thread runs.
		waitFor("the statement to finish", () -> !message.getText().equals("running") && !message.getText().equals(" ") && field(ui.queryEditor, "currentThread") == null);
		return message.getText();
	}

	static void key(JComponent c, int code, int modifiers) throws Exception {
		onEdt(() -> {
			// Calls the component's key listeners directly, so only listeners on c see the key.
			for (KeyListener l : c.getKeyListeners()) {
				l.keyPressed(new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, modifiers, code, KeyEvent.CHAR_UNDEFINED));
				l.keyReleased(new KeyEvent(c, KeyEvent.KEY_RELEASED, 0, modifiers, code, KeyEvent.CHAR_UNDEFINED));
			}
			return null;
		});
	}

	static void doubleClick(JTable table, int row) throws Exception {
		onEdt(() -> {
			// A cell in column 1 of the row, with 2 px added to stay inside it.
			java.awt.Rectangle cell = table.getCellRect(row, 1, true);
			for (MouseListener l : table.getMouseListeners())
				l.mouseClicked(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, cell.x + 2, cell.y + 2, 2, false, MouseEvent.BUTTON1));
			return null;
		});
	}

	@Test
	public void executeShowsRowsRowCountAndRowsAffected() throws Exception {
		assertEquals("Row Count: 2", execute("SELECT name, city FROM customers ORDER BY name"));
		assertEquals("Bob", ui.queryEditor.getModel().getValueAt(1, 0));
		assertEquals("city", ui.queryEditor.getModel().getColumnName(1));
		assertEquals("2 rows affected.", execute("UPDATE customers SET city = city"));
	}

	@Test
	public void horizontalScrollingListensOnceWhateverTheRunsAndEnterInTheTreeAddsNoTemplate() throws Exception {
		// Turned on before the runs and off again in finally, so later tests see it off.
		wm.preferenceSystem.setPreference(PreferenceSystem.USE_EXPERIMENTAL_HORIZONTAL_SCROLLING, "true");
		try {
			execute("SELECT 1");
			execute("SELECT 2");
			Object listener = field(ui.queryEditor, "horizontalScrollListener");
			// Running twice must not add the wheel listener a second time.
			assertEquals(1, Arrays.stream(((JScrollPane) field(ui.queryEditor, "outputScroll")).getMouseWheelListeners()).filter(l -> l == listener).count());
		} finally {
			wm.preferenceSystem.setPreference(PreferenceSystem.USE_EXPERIMENTAL_HORIZONTAL_SCROLLING, "false");
		}
		// Enter in the tree must leave the editor's text as it was: the last statement run.
		onEdt(() -> { ui.databaseTree.dispatchEvent(new KeyEvent(ui.databaseTree, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n')); return null; });
		assertEquals("SELECT 2", ui.queryEditor.getSQL());
	}

	@Test(timeout = 20000)
	public void anUpdateWhoseResultIsKeptGivesItsCount() throws Exception {
		// true asks for the result to be kept. An update must still give its row count.
		assertEquals("2 rows affected.", ui.worker.execute("UPDATE customers SET city = city", true, new javax.swing.table.DefaultTableModel()).get("message"));
	}

	@Test
	public void cancelDropsTheRunningStatementsResults() throws Exception {
		onEdt(() -> { ui.showDefaultRight(); ui.queryEditor.setSQL("SELECT 1 AS late FROM pg_sleep(2)"); ui.execute(); return null; });
		waitFor("the running statement", () -> field(ui.queryEditor, "currentThread") != null);
		onEdt(() -> { ((javax.swing.JButton) field(ui.queryEditor, "cancelButton")).doClick(); return null; });
		// Waits longer than the 2 s sleep, so a result arriving after the cancel would be showing
		// by now.
		Thread.sleep(2500);
		assertEquals(0, ui.queryEditor.getModel().getColumnCount());
		assertEquals(" ", ((JLabel) field(ui.queryEditor, "message")).getText());
	}

	@Test
	public void anErrorMarksTheOffendingWordAndDDLRefreshesTheTree() throws Exception {
		String message = execute("SELECT * FRM customers");
		assertTrue(message, message.startsWith("ERROR: syntax error at or near \"FRM\""));
		StyledDocument document = (StyledDocument) ui.queryEditor.getInput().getDocument();
		// In "SELECT * FRM customers", offset 10 falls inside FRM (9 to 11) and offset 2 inside
		// SELECT.
		assertEquals(Color.RED, StyleConstants.getForeground(document.getCharacterElement(10).getAttributes()));
		assertEquals(Color.BLACK, StyleConstants.getForeground(document.getCharacterElement(2).getAttributes()));
		// DDL reports 0 rows affected.
		assertEquals("0 rows affected.", execute("CREATE TABLE made_here (id int)"));
		waitFor("the new table in the tree", () -> table(ui, "made_here") != null);
	}

	@Test
	public void tabCompletesNamesAndTemplatesFillTheEditor() throws Exception {
		JComponent input = ui.queryEditor.getInput();
		// Each pair is the text before Tab and the text after it. A table name gets a trailing
		// space, and an unknown prefix stays as typed.
		String[][] completions = {{"SELECT * FROM ord", "SELECT * FROM orders "}, {"SELECT cust", "SELECT customer"}, {"SELECT zz", "SELECT zz"}};
		for (String[] c : completions) {
			onEdt(() -> { ui.queryEditor.setSQL(c[0]); ui.queryEditor.getInput().setCaretPosition(c[0].length()); return null; });
			key(input, KeyEvent.VK_TAB, 0);
			assertEquals(c[1], ui.queryEditor.getSQL());
		}
		// "ctab" and Enter expand to the create-table template, with its first placeholder
		// selected.
		onEdt(() -> { ui.queryEditor.setSQL("ctab"); ui.queryEditor.getInput().setCaretPosition(4); return null; });
		key(input, KeyEvent.VK_ENTER, 0);
		assertTrue(ui.queryEditor.getInput().getText().startsWith("CREATE TABLE :table_name (\n  id SERIAL PRIMARY KEY,"));
		assertEquals(":table_name", ui.queryEditor.getInput().getSelectedText());
		// Shift-Tab moves the selection to the next placeholder.
		key(input, KeyEvent.VK_TAB, KeyEvent.SHIFT_MASK);
		assertEquals(":column_name", ui.queryEditor.getInput().getSelectedText());
		// The caret is put at the end so that the drop-column template is added after the existing
		// text.
		onEdt(() -> { ui.queryEditor.getInput().setCaretPosition(ui.queryEditor.getInput().getText().length()); ui.dropColumnTemplate(); return null; });
		assertTrue(ui.queryEditor.getInput().getText().endsWith("ALTER TABLE :table_name DROP COLUMN :column_name;"));
	}

	@Test
	public void editMenuUndoesRedoesAndClears() throws Exception {
		// Cleared first so that undo goes back to an empty editor.
		onEdt(() -> { ui.showDefaultRight(); ui.clearAll(); ui.queryEditor.getInput().getDocument().insertString(0, "SELECT 1", null); return null; });
		onEdt(() -> { ui.undo(); return null; });
		assertEquals("", ui.queryEditor.getSQL());
		onEdt(() -> { ui.redo(); return null; });
		assertEquals("SELECT 1", ui.queryEditor.getSQL());
		onEdt(() -> { ui.selectAll(); ui.cut(); return null; });
		assertEquals("", ui.queryEditor.getInput().getText());
		// The cut left "SELECT 1" on the clipboard, so pasting twice gives it twice.
		onEdt(() -> { ui.paste(); ui.paste(); return null; });
		assertEquals("SELECT 1SELECT 1", ui.queryEditor.getInput().getText());
	}

	@Test
	public void historyStepsBackAndTheBrowserSendsARowToTheEditor() throws Exception {
		execute("SELECT 1");
		execute("SELECT 2");
		onEdt(() -> { ui.queryEditor.setSQL(""); return null; });
		// MOD_KEY with Up steps back through history, and with Down steps forward.
		key(ui.queryEditor.getInput(), KeyEvent.VK_UP, Interface.MOD_KEY);
		assertEquals("SELECT 2", ui.queryEditor.getSQL());
		key(ui.queryEditor.getInput(), KeyEvent.VK_UP, Interface.MOD_KEY);
		assertEquals("SELECT 1", ui.queryEditor.getSQL());
		key(ui.queryEditor.getInput(), KeyEvent.VK_DOWN, Interface.MOD_KEY);
		assertEquals("SELECT 2", ui.queryEditor.getSQL());
		onEdt(() -> { ui.showHistoryBrowser(); return null; });
		JTable history = field(showing(HistoryBrowser.class), "history");
		waitFor("the history rows", () -> history.getRowCount() >= 2 && "Row Count: 1".equals(history.getValueAt(0, 2)));
		// Row 1 holds SELECT 1, the older statement, so the newest row comes first.
		doubleClick(history, 1);
		assertEquals("SELECT 1", ui.queryEditor.getSQL());
	}

	@Test
	public void sqlFilesAreDroppedLoadedSavedAndRun() throws Exception {
		File dir = Files.createTempDirectory("sql").toFile();
		File first = new File(dir, "first.sql"), second = new File(dir, "second.sql");
		Files.write(first.toPath(), "SELECT name FROM customers;".getBytes());
		Files.write(second.toPath(), "SELECT 2;".getBytes());
		onEdt(() -> { ui.queryEditor.addFiles(new File[] {first, second}); return null; });
		// Dropped files are joined in order, each after a "-- path" line and a blank line.
		assertEquals("-- " + first.getPath() + "\n\nSELECT name FROM customers;\n\n-- " + second.getPath() + "\n\nSELECT 2;", ui.queryEditor.getSQL());

		later(ui::openFile);
		chooseFile(first);
		waitFor("the loaded file", () -> ui.queryEditor.getSQL().equals("SELECT name FROM customers;"));
		File saved = new File(dir, "saved.sql");
		later(ui::saveFile);
		chooseFile(saved);
		waitFor("the saved file", () -> saved.exists() && saved.length() > 0);
		assertEquals("SELECT name FROM customers;", new String(Files.readAllBytes(saved.toPath())));

		later(ui::executeFromFile);
		chooseFile(first);
		JLabel message = field(ui.queryEditor, "message");
		waitFor("the file's statement to run", () -> message.getText().equals("Row Count: 2"));
		// Running from a file leaves only its "-- path" line in the editor.
		assertEquals("-- " + first.getPath(), ui.queryEditor.getInput().getText());

		onEdt(() -> { ui.queryEditor.setSQL("SELECT 3"); return null; });
		// Choosing a missing file must leave the editor text unchanged, for both Open and Execute.
		for (Runnable menuItem : new Runnable[] {ui::openFile, ui::executeFromFile}) {
			later(menuItem);
			chooseFile(new File(dir, "missing.sql"));
			assertEquals("SELECT 3", onEdt(() -> ui.queryEditor.getSQL()));
		}
	}

	/** Picks a file in the shown file dialog, as its OK button does. */
	static void chooseFile(File file) throws Exception {
		// Polls until a file dialog shows, then sets the directory and file and hides it, as its
		// OK button would.
		waitFor("the file dialog", () -> {
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w instanceof FileDialog && w.isShowing()) {
					((FileDialog) w).setDirectory(file.getParent() + File.separator);
					((FileDialog) w).setFile(file.getName());
					w.setVisible(false);
					return true;
				}
			return false;
		});
	}
}
