/*
 * Checks the script library for SQLite connections: sends a script from the query editor, adds and
 * edits a second, filters, sends one back to the editor and deletes one. sendToLibrary puts SQL
 * into the editor and calls sendSQLToLibrary, then waits for the library to replace the right side
 * of the application split. Scripts are stored per bookmark id in scriptSystem and written to
 * scripts.xml, so the tests read both the table model and the stored list. A second test checks
 * that undo stays inside the shown script and that typing with nothing selected does not fail.
 */
package com.weltador.pgnj.view;

import static com.weltador.pgnj.view.TestSupport.*;
import static org.junit.Assert.*;

import com.weltador.pgnj.model.Script;

import java.awt.event.KeyEvent;
import java.nio.file.Files;

import javax.swing.JEditorPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;

import org.junit.After;
import org.junit.Test;

/** Script library: scripts sent, added, edited, filtered, deleted and sent back, per bookmark. */
public class ScriptLibraryTest {
	private WindowManager wm;

	@After
	public void close() throws Exception {
		closeAll(wm);
	}

	/** Sends SQL from the editor as Send SQL to Library does, and gives the library once it shows it. */
	static ScriptLibrary sendToLibrary(Interface ui, String sql) throws Exception {
		// showDefaultRight first makes the query editor the visible component before its SQL is
		// set and sent.
		onEdt(() -> { ui.showDefaultRight(); ui.queryEditor.setSQL(sql); ui.sendSQLToLibrary(); return null; });
		waitFor("the library", () -> ((JSplitPane) field(ui, "applicationSplit")).getRightComponent() instanceof ScriptLibrary);
		ScriptLibrary library = (ScriptLibrary) ((JSplitPane) field(ui, "applicationSplit")).getRightComponent();
		JTable scripts = field(library, "scripts");
		JEditorPane input = field(library, "input");
		// The library is ready once it lists exactly the one sent script and shows its text in the
		// editor pane.
		waitFor("the sent script", () -> scripts.getRowCount() == 1 && input.getText().equals(sql));
		return library;
	}

	@Test
	public void scriptsAreKeptPerBookmarkAndGoBackToTheEditor() throws Exception {
		wm = windowManager();
		Interface ui = connect(wm, bookmark("SQLite"));
		ScriptLibrary library = sendToLibrary(ui, "SELECT name FROM customers");
		JTable scripts = field(library, "scripts");
		JEditorPane input = field(library, "input");

		onEdt(() -> { library.createScript(); return null; });
		// The new script is appended as the second row and selected.
		waitFor("the new script", () -> scripts.getRowCount() == 2 && scripts.getSelectedRow() == 1);
		// updateSql stores the edited text into the selected script.
		onEdt(() -> { input.setText("SELECT city FROM customers"); library.updateSql(input.getText()); return null; });
		onEdt(() -> { library.searchField.setText("city"); return null; });
		// The filter reacts to a key event, so one is sent after setting the search text.
		QueryEditorTest.key(library.searchField, KeyEvent.VK_Y, 0);
		waitFor("the filtered list", () -> scripts.getRowCount() == 1);
		onEdt(() -> { scripts.setRowSelectionInterval(0, 0); library.sendToQueryEditor(); return null; });
		assertEquals("SELECT city FROM customers", ui.queryEditor.getSQL());
		// Saving is asynchronous, so the test waits until the stored second script carries the
		// edited SQL.
		waitFor("the edit saved", () -> wm.scriptSystem.getScripts(ui.currentBookmark.getId()).size() == 2
			&& ((Script) wm.scriptSystem.getScripts(ui.currentBookmark.getId()).get(1)).getSqlScript().equals("SELECT city FROM customers"));
		String file = new String(Files.readAllBytes(wm.workingDir.toPath().resolve("scripts.xml")));
		// The saved file ties each script to the bookmark it belongs to.
		assertTrue(file, file.contains("<bookmarkId>" + ui.currentBookmark.getId() + "</bookmarkId>"));

		// Reopening the library builds a fresh instance that reloads both scripts from storage.
		onEdt(() -> { ui.showDefaultScriptLibrary(); return null; });
		ScriptLibrary again = (ScriptLibrary) ((JSplitPane) field(ui, "applicationSplit")).getRightComponent();
		JTable rows = field(again, "scripts");
		waitFor("the reloaded library", () -> rows.getRowCount() == 2);
		onEdt(() -> { rows.setRowSelectionInterval(0, 0); return null; });
		// later lets the delete wait on its confirmation, which answer("Okay") accepts.
		later(() -> again.deleteScript((Script) rows.getValueAt(0, 0)));
		answer("Okay");
		waitFor("the deleted script", () -> rows.getRowCount() == 1 && wm.scriptSystem.getScripts(ui.currentBookmark.getId()).size() == 1);
		// Scripts are looked up by bookmark id, so an id with none saved gets an empty list.
		assertEquals(0, wm.scriptSystem.getScripts("another bookmark").size());
	}

	@Test
	public void undoStaysInTheShownScriptAndTypingWithNoneSelectedIsHarmless() throws Exception {
		wm = windowManager();
		ScriptLibrary library = sendToLibrary(connect(wm, bookmark("SQLite")), "SELECT 1");
		JTable scripts = field(library, "scripts");
		JEditorPane input = field(library, "input");
		onEdt(() -> { library.createScript(); return null; });
		waitFor("the new script", () -> scripts.getRowCount() == 2 && scripts.getSelectedRow() == 1);
		// Undo in the new script must not reach the first script: the new one keeps its starting
		// comment text, and the first stays unchanged.
		QueryEditorTest.key(input, KeyEvent.VK_Z, Interface.MOD_KEY);
		assertTrue(((Script) scripts.getValueAt(1, 0)).getSqlScript().startsWith("-- "));
		assertEquals("SELECT 1", ((Script) scripts.getValueAt(0, 0)).getSqlScript());
		onEdt(() -> { scripts.clearSelection(); return null; });
		// Typing with no script selected must not throw; the test passes if this key goes through.
		QueryEditorTest.key(input, KeyEvent.VK_A, 0);
	}
}
