/*
 * Drives the bookmark manager sheet on the event dispatch thread through its named fields. It then
 * checks the window's bookmark store after an add, an update and a delete.
 */
package com.weltador.pgnj.view;

import static com.weltador.pgnj.view.TestSupport.*;
import static org.junit.Assert.*;

import com.weltador.pgnj.model.Bookmark;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Test;

/** Manage bookmarks: add, update and delete in bookmarks.xml, remembered passwords encrypted. */
public class BookmarkManagerTest {
	private WindowManager wm;

	@After
	public void close() throws Exception {
		// Runs after each test, whether it passed or failed, so its windows do not carry over to
		// the next test.
		closeAll(wm);
	}

	@Test
	public void addUpdateAndDeleteABookmarkWithARememberedPassword() throws Exception {
		wm = windowManager();
		Interface ui = newWindow(wm);
		BookmarkManager sheet = onEdt(() -> new BookmarkManager(ui, BookmarkManager.MANAGE));
		JComboBox bookmarks = field(sheet, "bookmarksCombo");
		onEdt(() -> {
			((JComboBox) field(sheet, "driversCombo")).setSelectedItem("MySQL");
			((JTextField) field(sheet, "hostField")).setText("127.0.0.1");
			((JTextField) field(sheet, "databaseField")).setText(DB);
			((JTextField) field(sheet, "usernameField")).setText("root");
			((JPasswordField) field(sheet, "passwordField")).setText("s3cret");
			((JCheckBox) field(sheet, "rememberPasswordCheckBox")).setSelected(true);
			// No port is entered, so the saved MySQL bookmark gets 3306. The remembered password
			// is saved in a different form, while the field still shows the plain text.
			sheet.add(false);
			return null;
		});
		Bookmark saved = (Bookmark) ui.bookmarks.getBookmarks().get(0);
		assertEquals("3306", saved.getPort());
		assertTrue(saved.getRememberPassword());
		assertNotEquals("s3cret", saved.getPassword());
		assertEquals("s3cret", new String(((JPasswordField) field(sheet, "passwordField")).getPassword()));

		onEdt(() -> { ((JTextField) field(sheet, "hostField")).setText("localhost"); sheet.update(); return null; });
		assertEquals(1, ui.bookmarks.getBookmarks().size());
		assertEquals("localhost", ((Bookmark) ui.bookmarks.getBookmarks().get(0)).getHost());
		// The sorted list begins with the host string, so the changed host appears first.
		assertEquals("localhost", ui.bookmarks.getSortedBookmarks().get(0));

		onEdt(() -> { sheet.delete(); return null; });
		assertEquals(0, ui.bookmarks.getBookmarks().size());
		// With the store empty, one item still remains in the bookmarks combo.
		assertEquals(1, bookmarks.getItemCount());
	}
}
