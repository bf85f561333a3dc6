/*
 * Checks how the Registration dialog responds to a rejected key, depending on how much trial time
 * is left. Each test builds a WindowManager over a working directory, opens a window and calls
 * registerWith with a key the check refuses, then inspects which buttons the dialog offers. A
 * fresh folder reports a 30-day trial and keeps Later. A trial start written 31 days back reports
 * 0 days and offers Quit and Buy Now, with Later disabled.
 */
package com.weltador.pgnj.view;

import static com.weltador.pgnj.view.TestSupport.*;
import static org.junit.Assert.*;

import ch.randelshofer.quaqua.JSheet;

import com.weltador.pgnj.model.RegistrationSystem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.JButton;

import org.junit.After;
import org.junit.Test;

/** Registration: the trial counted from the first run; a wrong key refused. */
public class RegistrationTest {
	private WindowManager wm;

	@After
	public void close() throws Exception {
		closeAll(wm);
	}

	private Registration registerWithAWrongKey() throws Exception {
		newWindow(wm);
		// later lets registerWith block while the test waits for the dialog it opens.
		later(() -> wm.registerWith("ann@mail.example", "ABCD-1234"));
		waitFor("the Registration dialog", () -> showing(Registration.class) != null);
		return showing(Registration.class);
	}

	@Test
	public void aNewFolderStartsATrialAndAWrongKeyOpensTheDialog() throws Exception {
		wm = windowManager();
		assertEquals(30, wm.registrationSystem.daysLeftInTrial());
		Registration registration = registerWithAWrongKey();
		// The refused key leaves the stored license key empty.
		assertEquals("", wm.registrationSystem.getRegistrationItem(RegistrationSystem.LICENSE_KEY));
		assertNull(find(registration, JButton.class, "Quit"));
		assertFalse(find(registration, JButton.class, "Okay").isEnabled());
		onEdt(() -> { find(registration, JButton.class, "Later").doClick(); return null; });
		waitFor("the connection sheet", () -> showing(JSheet.class) != null);
		// A new RegistrationSystem over the same directory still reports 30 days, so the trial
		// start was saved on the first run rather than reset.
		assertEquals(30, new RegistrationSystem(wm.workingDir).daysLeftInTrial());
	}

	@Test
	public void aTrialStartedOverThirtyDaysAgoLeavesOnlyQuitAndBuyNow() throws Exception {
		File dir = Files.createTempDirectory("pgnj").toFile();
		Properties items = new Properties();
		// 31 days in milliseconds is 31 × 86,400,000 = 2,678,400,000, which overflows an int; the
		// 31L keeps the arithmetic in long.
		items.setProperty("trialStart", String.valueOf(System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000));
		try (OutputStream out = new FileOutputStream(new File(dir, "com.weltador.pgnj.registration.xml"))) {
			items.storeToXML(out, null);
		}
		// The manager starts over the directory holding this backdated trial start.
		wm = onEdt(() -> new WindowManager(dir, dir, true));
		assertEquals(0, wm.registrationSystem.daysLeftInTrial());
		Registration registration = registerWithAWrongKey();
		assertTrue(find(registration, JButton.class, "Quit").isShowing());
		assertTrue(find(registration, JButton.class, "Buy Now").isShowing());
		assertFalse(find(registration, JButton.class, "Later").isEnabled());
		onEdt(() -> { registration.dispose(); return null; });
	}
}
