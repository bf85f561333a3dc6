/*
 * Checks the model stores and helpers against their files and inputs: bookmarks grouped under
 * hosts, a truncated bookmark file recovered, password encryption tied to its key, prefix
 * completion, per-driver templates, the script filter, and scripts and preferences read back from
 * disk by fresh instances. Each store test works in its own temporary directory.
 */
package com.weltador.pgnj.model;

import static org.junit.Assert.*;

import com.weltador.pgnj.view.StringEncrypter;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/** The rules that bookmarks, completion, templates, the script filter and the stores rest on. */
public class ModelRulesTest {

	/**
	 * Builds a PostgreSQL bookmark with no stored password; only the id, host and database vary
	 * between tests.
	 */
	private static Bookmark bookmark(String id, String host, String database) {
		Bookmark b = new Bookmark();
		b.setId(id);
		b.setDriver("PostgreSQL");
		b.setHost(host);
		b.setPort("5432");
		b.setDatabase(database);
		b.setUsername("postgres");
		b.setPassword("");
		return b;
	}

	@Test
	public void bookmarksAreGroupedByHostAndAnUpdateOfAnUnknownIdAdds() throws Exception {
		BookmarkSystem system = new BookmarkSystem(new File(Files.createTempDirectory("pgnj").toFile(), "bookmarks.xml"));
		assertEquals(0, system.getSortedBookmarks().size());
		system.addBookmark(bookmark("1", "zeta", "sales"));
		system.addBookmark(bookmark("2", "alpha", "web"));
		// Id 3 is unknown, so this update adds the bookmark.
		system.updateBookmark(bookmark("3", "zeta", "audit"));
		// The sorted list mixes host strings with bookmarks, which print as their database. Hosts
		// come in order, and each host is followed by its databases in order.
		assertEquals("[alpha, web, zeta, audit, sales]", system.getSortedBookmarks().toString());
		// This has the same id 1 but a new host, so the update moves sales from zeta to alpha and
		// keeps the remembered-password flag. Index 1 then holds the sales bookmark.
		Bookmark moved = bookmark("1", "alpha", "sales");
		moved.setPassword("x");
		moved.setRememberPassword(true);
		system.updateBookmark(moved);
		assertEquals("[alpha, sales, web, zeta, audit]", system.getSortedBookmarks().toString());
		assertTrue(((Bookmark) system.getSortedBookmarks().get(1)).getRememberPassword());
		system.deleteBookmark(moved);
		// Deleting sales leaves alpha listed, because web still belongs to it.
		assertEquals("[alpha, web, zeta, audit]", system.getSortedBookmarks().toString());
	}

	@Test
	public void anUnreadableBookmarkFileReadsAsEmptyAndIsWrittenAnew() throws Exception {
		File file = new File(Files.createTempDirectory("pgnj").toFile(), "bookmarks.xml");
		// An unclosed document cannot be parsed, yet the store reads it as having no bookmarks.
		// The next add replaces it with a valid file that a second instance can read.
		Files.write(file.toPath(), "<bookmarks><bookmark>".getBytes());
		BookmarkSystem system = new BookmarkSystem(file);
		assertEquals(0, system.getSortedBookmarks().size());
		system.addBookmark(bookmark("1", "alpha", "web"));
		assertEquals("[alpha, web]", new BookmarkSystem(file).getSortedBookmarks().toString());
	}

	@Test
	public void passwordsRoundTripUnderTheirKeyOnly() {
		// A fresh random IV is put in front of each ciphertext and the whole is Base64-encoded, so
		// the plain text never shows in the stored string.
		String stored = new StringEncrypter("one key").encrypt("pässword");
		assertFalse(stored.contains("pässword"));
		assertEquals("pässword", new StringEncrypter("one key").decrypt(stored));
		assertEquals("", new StringEncrypter("another key").decrypt(stored));
		// Both wrong-key input and non-Base64 input come back as "" instead of throwing an
		// exception.
		assertEquals("", new StringEncrypter("one key").decrypt("not encrypted"));
	}

	@Test
	public void completionGivesAWordASharedPrefixOrNothing() {
		Trie trie = new Trie();
		for (String word : Arrays.asList("orders", "customers", "customer_id", "city")) trie.insert(word);
		// A word matched by only one entry completes in full with a trailing space. Once order is
		// also a word, or for customers and customer_id, only the shared prefix comes back,
		// without a space. No match gives "".
		assertEquals("orders ", trie.complete("or"));
		trie.insert("order");
		assertEquals("order", trie.complete("or"));
		assertEquals("customer", trie.complete("cu"));
		assertEquals("", trie.complete("x"));
	}

	@Test
	public void templatesFollowTheDriver() {
		assertTrue(TemplateSystem.createTable(Worker.PostgreSQL).contains("id SERIAL PRIMARY KEY"));
		assertTrue(TemplateSystem.createTable(Worker.MySQL).contains("AUTO_INCREMENT"));
		assertTrue(TemplateSystem.createTable(Worker.SQLite).contains("AUTOINCREMENT"));
		assertTrue(TemplateSystem.createTable(Worker.Oracle).contains("NUMBER NOT NULL"));
		// A driver with no template gives an empty string.
		assertEquals("", TemplateSystem.addColumn("DB2"));
		assertNotEquals(TemplateSystem.alterColumn(Worker.PostgreSQL), TemplateSystem.alterColumn(Worker.MySQL));
	}

	@Test
	public void theScriptFilterMatchesTextIgnoringCaseAndThePlaceholder() {
		Vector rows = new Vector();
		for (String sql : Arrays.asList("SELECT * FROM orders", "delete from carts")) {
			Script script = new Script();
			script.setSqlScript(sql);
			rows.add(new Vector(Arrays.asList(script)));
		}
		FilterableTableModel model = new FilterableTableModel(rows, new Vector(Arrays.asList("Script")));
		model.filterRows("FROM ORD");
		assertEquals(1, model.getRowCount());
		// The placeholder text counts as no filter, so both rows come back.
		model.filterRows("Filter...");
		assertEquals(2, model.getRowCount());
	}

	@Test
	public void scriptsAndPreferencesAreReadBackFromTheirFiles() throws Exception {
		File dir = Files.createTempDirectory("pgnj").toFile();
		ScriptSystem scripts = new ScriptSystem(new File(dir, "scripts.xml"));
		Script script = new Script();
		script.setId("7");
		script.setBookmarkId("b1");
		// The less-than, greater-than and ampersand characters must survive as escaped XML text.
		script.setSqlScript("SELECT 1;\n-- <note> & more");
		scripts.addScript(script);
		script.setSqlScript("SELECT 2;");
		scripts.updateScript(script);
		ScriptSystem reread = new ScriptSystem(new File(dir, "scripts.xml"));
		assertEquals("SELECT 2;", ((Script) reread.getScripts("b1").get(0)).getSqlScript());
		assertEquals(0, reread.getScripts("b2").size());
		// The deletion made through reread is seen by scripts, because each operation reloads the
		// file first.
		reread.deleteScript(script);
		assertEquals(0, scripts.getScripts("b1").size());

		PreferenceSystem preferences = new PreferenceSystem(new File(dir, "preferences.xml"));
		preferences.setPreference(PreferenceSystem.LAST_SELECTED_DATABASE_TYPE, "SQLite");
		PreferenceSystem again = new PreferenceSystem(new File(dir, "preferences.xml"));
		// A new PreferenceSystem reads nothing until load(), so the value written by the first
		// instance appears only after that call.
		assertNull(again.getPreference(PreferenceSystem.LAST_SELECTED_DATABASE_TYPE));
		again.load();
		assertEquals("SQLite", again.getPreference(PreferenceSystem.LAST_SELECTED_DATABASE_TYPE));
	}
}
