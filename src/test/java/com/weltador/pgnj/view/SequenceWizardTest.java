/*
 * Creates two PostgreSQL sequences with known settings, opens each in the SequenceWizard from the
 * tree, and compares the wizard's fields with those settings. It then changes the next value and
 * the increment through the wizard and reads nextval over a separate JDBC connection to confirm
 * the alter reached the database. open selects the sequence, calls alterSequence on the EDT and
 * waits until the wizard has loaded its values.
 */
package com.weltador.pgnj.view;

import static com.weltador.pgnj.view.TestSupport.*;
import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Test;

/** Alter a sequence on PostgreSQL. */
public class SequenceWizardTest {
	private WindowManager wm;

	@After
	public void close() throws Exception {
		if (wm != null) closeAll(wm);
	}

	static SequenceWizard open(Interface ui, String sequence) throws Exception {
		SequenceWizard wizard = onEdt(() -> {
			table(ui, sequence);
			ui.alterSequence();
			return (SequenceWizard) ((JSplitPane) field(ui, "applicationSplit")).getRightComponent();
		});
		// The settings load asynchronously; the wizard is ready once Done shows and the next value
		// field is filled.
		waitFor("the sequence settings", () -> ((JButton) field(wizard, "doneButton")).isVisible() && !text(wizard, "nextValueField").equals(""));
		return wizard;
	}

	static String text(SequenceWizard wizard, String name) {
		return ((JTextField) field(wizard, name)).getText();
	}

	@Test
	public void showsTheSettingsAndAltersTheNextValueAndIncrement() throws Exception {
		createDatabases();
		try (Connection c = DriverManager.getConnection(PG_URL + DB, "postgres", "")) {
			// used_seq is advanced five times, so its next value is 6; fresh_seq is never used, so
			// its next value is its start, 1.
			run(c, "DROP SEQUENCE IF EXISTS used_seq", "DROP SEQUENCE IF EXISTS fresh_seq",
				"CREATE SEQUENCE used_seq INCREMENT BY 1 MINVALUE 1 MAXVALUE 500 CACHE 1 CYCLE", "CREATE SEQUENCE fresh_seq START WITH 1 INCREMENT BY 3 CACHE 4",
				"SELECT nextval('used_seq') FROM generate_series(1, 5)");
			wm = windowManager();
			Interface ui = connect(wm, bookmark("PostgreSQL"));

			SequenceWizard fresh = open(ui, "fresh_seq");
			assertEquals("1", text(fresh, "nextValueField"));
			assertEquals("3", text(fresh, "incrementField"));
			assertEquals("4", text(fresh, "cacheField"));
			// With no MAXVALUE given, PostgreSQL uses the bigint maximum, 2^63 − 1.
			assertEquals("9223372036854775807", text(fresh, "maxValueField"));
			assertFalse(((JCheckBox) field(fresh, "cycleCheckBox")).isSelected());

			SequenceWizard used = open(ui, "used_seq");
			assertEquals("6", text(used, "nextValueField"));
			assertEquals("1", text(used, "minValueField"));
			assertEquals("500", text(used, "maxValueField"));
			assertTrue(((JCheckBox) field(used, "cycleCheckBox")).isSelected());
			onEdt(() -> {
				((JTextField) field(used, "nextValueField")).setText("100");
				((JTextField) field(used, "incrementField")).setText("2");
				((JButton) field(used, "alterButton")).doClick();
				return null;
			});
			// The Done button appears again once the alter has finished.
			waitFor("the alter", () -> ((JButton) field(used, "doneButton")).isVisible());
			// With the next value set to 100 and the increment to 2, two nextval calls give 100
			// and then 102.
			try (ResultSet rs = c.createStatement().executeQuery("SELECT nextval('used_seq'), nextval('used_seq')")) {
				assertTrue(rs.next());
				assertEquals(100, rs.getLong(1));
				assertEquals(102, rs.getLong(2));
			}
		}
	}
}
