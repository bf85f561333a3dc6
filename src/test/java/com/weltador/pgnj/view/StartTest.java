/*
 * Starts the application through WindowManager.main with the -dev argument, as a new user whose
 * home directory is an empty temporary folder. It follows the startup from the Registration
 * dialog, where a refused key keeps Okay disabled and Later continues, to the connection sheet. It
 * answers No to the question about checking for updates, then reads the preferences file from disk
 * to confirm the question was marked as asked and the answer was saved. The real user.home is
 * restored and every window is disposed afterwards.
 */
package com.weltador.pgnj.view;

import static com.weltador.pgnj.view.TestSupport.*;
import static org.junit.Assert.*;

import ch.randelshofer.quaqua.JSheet;

import com.weltador.pgnj.model.PreferenceSystem;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.junit.Test;

/** Start as a new user: licence check, connection sheet, the update question kept. */
public class StartTest {

	@Test
	public void startGoesThroughTheLicenceCheckToTheSheetAndAsksOnceAboutUpdates() throws Exception {
		String home = System.getProperty("user.home");
		File newHome = Files.createTempDirectory("home").toFile();
		// Pointing user.home at an empty folder makes startup behave as a first run and write its
		// files there; the finally block restores the old value.
		System.setProperty("user.home", newHome.getPath());
		try {
			// main runs on its own thread because startup blocks on dialogs that this thread must
			// answer.
			Thread start = new Thread(() -> WindowManager.main(new String[] {"-dev"}));
			start.start();
			waitFor("the Registration dialog", () -> showing(Registration.class) != null);
			Registration registration = showing(Registration.class);
			// On a first run the dialog offers Buy Now but no Quit.
			assertNull(find(registration, JButton.class, "Quit"));
			assertTrue(find(registration, JButton.class, "Buy Now").isShowing());
			onEdt(() -> {
				registration.emailAddress.setText("ann@mail.example");
				((JTextField) field(registration, "licenseKey")).setText("ABCD-1234");
				return null;
			});
			assertFalse(find(registration, JButton.class, "Okay").isEnabled());
			onEdt(() -> { find(registration, JButton.class, "Later").doClick(); return null; });
			waitFor("the connection sheet", () -> showing(JSheet.class) != null);
			assertTrue(answer("No").contains("Check for updates on startup?"));
			// Waits at most 20 seconds for main to return after the update question is answered.
			start.join(20000);
			// A new PreferenceSystem read from the file confirms the answers reached disk, not
			// just memory.
			PreferenceSystem preferences = new PreferenceSystem(new File(newHome, ".PGnJ/preferences.xml"));
			preferences.load();
			assertEquals("true", preferences.getPreference(PreferenceSystem.ASKED_TO_CHECK_FOR_UPDATES));
			assertEquals("false", preferences.getPreference(PreferenceSystem.AUTO_CHECK_FOR_UPDATES));
		} finally {
			System.setProperty("user.home", home);
			// Disposes every window so that later tests start without leftovers from this start.
			onEdt(() -> { for (Window w : Window.getWindows()) w.dispose(); return null; });
		}
	}
}
