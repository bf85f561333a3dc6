/*
 * Drives a WindowManager through its windows: opening a second browser and reopening at the last
 * saved bounds, the confirmation asked before disconnecting or reconnecting, preferences written
 * at once and applied to query results, and the About frame's labels. Each test builds its own
 * manager in a temporary folder, and close shuts every window it left open.
 */
package com.weltador.pgnj.view;

import static com.weltador.pgnj.view.TestSupport.*;
import static org.junit.Assert.*;

import ch.randelshofer.quaqua.JSheet;

import com.weltador.pgnj.model.PreferenceSystem;

import java.awt.Rectangle;
import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;

import org.junit.After;
import org.junit.Test;

/** Windows, Preferences and About. */
public class WindowsTest {
	private WindowManager wm;

	@After
	public void close() throws Exception {
		closeAll(wm);
	}

	@Test
	public void browsersOpenCloseAndReopenWhereTheLastOneWas() throws Exception {
		wm = windowManager();
		// With this preference on, closing a window stores its bounds and the next new window
		// takes them.
		wm.preferenceSystem.setPreference(PreferenceSystem.REMEMBER_WINDOW_SIZE_AND_POSITION, true);
		Interface first = newWindow(wm);
		onEdt(() -> { first.newBrowser(); return null; });
		assertEquals(2, wm.windows.size());
		// The second window's sheet appears asynchronously, so the test waits for it before
		// closing the first.
		waitFor("the second window's connection sheet", () -> showing(JSheet.class) != null);
		// Bounds are set in the same event-thread task as the close, so the stored width is 700.
		onEdt(() -> { first.setBounds(40, 50, 700, 500); first.closeWindow(); return null; });
		assertEquals(1, wm.windows.size());
		assertFalse(first.isDisplayable());
		assertEquals("700", wm.preferenceSystem.getPreference(PreferenceSystem.LAST_WINDOW_WIDTH));
		assertEquals(new Rectangle(40, 50, 700, 500), newWindow(wm).getBounds());
	}

	@Test
	public void disconnectAndConnectAskFirst() throws Exception {
		wm = windowManager();
		Interface ui = connect(wm, bookmark("SQLite"));
		// Posted with later because disconnect waits on a modal confirmation that answer then
		// clicks.
		later(ui::disconnect);
		answer("Disconnect");
		assertNull(ui.worker);
		assertEquals("PGnJ - Disconnected", ui.getTitle());
		// Borrows the live worker of a second connected window so this one counts as connected
		// again; declining must keep it.
		ui.worker = connect(wm, bookmark("SQLite")).worker;
		later(ui::connect);
		assertTrue(answer("Don't Disconnect").contains("You are currently connected to a database."));
		assertNotNull(ui.worker);
	}

	@Test
	public void preferencesAreSavedAtOnceReadBackAndTakeEffect() throws Exception {
		wm = windowManager();
		// Reads the manager's private Preferences dialog; a second PreferenceSystem on the same
		// preferences.xml proves the click was saved at once.
		Preferences preferences = field(wm, "preferences");
		JCheckBox nulls = find(preferences.getContentPane(), JCheckBox.class, "Display '<null>' for NULL values");
		onEdt(() -> { nulls.doClick(); return null; });
		PreferenceSystem stored = new PreferenceSystem(new File(wm.workingDir, "preferences.xml"));
		stored.load();
		assertEquals("true", stored.getPreference(PreferenceSystem.DISPLAY_NULL_FOR_NULL_VALUES));
		assertNull(stored.getPreference(PreferenceSystem.SKIP_VERSION));
		assertEquals("false", stored.getPreference(PreferenceSystem.SIZE_COLUMNS_TO_FIT_DATA));

		// QueryEditorTest's static ui is set so its execute helper runs queries in this window.
		QueryEditorTest.ui = connect(wm, bookmark("SQLite"));
		assertEquals("Row Count: 1", QueryEditorTest.execute("SELECT NULL AS empty_value"));
		assertEquals("<null>", QueryEditorTest.ui.queryEditor.getModel().getValueAt(0, 0));

		// Changing the value through the second PreferenceSystem and reloading must uncheck the
		// box and show nulls as null again.
		stored.setPreference(PreferenceSystem.DISPLAY_NULL_FOR_NULL_VALUES, false);
		onEdt(() -> { preferences.reload(); return null; });
		assertFalse(nulls.isSelected());
		assertEquals("Row Count: 1", QueryEditorTest.execute("SELECT NULL AS empty_value"));
		assertNull(QueryEditorTest.ui.queryEditor.getModel().getValueAt(0, 0));
	}

	@Test
	public void aboutShowsNameVersionAndCredits() throws Exception {
		wm = windowManager();
		JFrame about = field(wm, "about");
		assertNotNull(find(about.getContentPane(), JLabel.class, "PGnJ"));
		assertNotNull(find(about.getContentPane(), JLabel.class, "Version " + Interface.VERSION));
		assertNotNull(find(about.getContentPane(), JLabel.class, "Special Thanks"));
	}
}
