/*
 * Keeps string preferences in a Properties set that load() fills from an XML properties file and
 * that setPreference writes back whole after each change. The constructor reads nothing, so a new
 * instance answers only defaults until load() is called. getPreference then falls back to "false"
 * for the yes/no keys and to null for all others. The static read and write helpers are shared
 * with RegistrationSystem for its own file.
 */
package com.weltador.pgnj.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Preferences live in an XML properties file. Every change is written at once; load() reads the
 * file again.
 */
public class PreferenceSystem {
	// yes/no preferences, "false" until set
	public static String ASKED_TO_CHECK_FOR_UPDATES = "askedToCheckForUpdates";
	public static String AUTO_CHECK_FOR_UPDATES = "autoCheckForUpdates";
	public static String AUTO_SELECT_LAST_CONNECTED_BOOKMARK = "autoSelectLastConnectedBookmark";
	public static String CONVERT_ALL_ZERO_DATETIMES_TO_NULL = "convertAllZeroDatetimesToNull";
	public static String DISPLAY_NULL_FOR_NULL_VALUES = "displayNullForNullValues";
	public static String REMEMBER_WINDOW_SIZE_AND_POSITION = "rememberWindowSizeAndPosition";
	public static String SIZE_COLUMNS_TO_FIT_DATA = "sizeColumnsToFitData";
	public static String USE_EXPERIMENTAL_HORIZONTAL_SCROLLING = "useExperimentalHorizontalScrolling";
	// other preferences, null until set
	public static String LAST_CONNECTED_BOOKMARK = "lastConnectedBookmark";
	public static String LAST_SELECTED_DATABASE_TYPE = "lastSelectedDatabaseType";
	public static String LAST_WINDOW_HEIGHT = "lastWindowHeight";
	public static String LAST_WINDOW_WIDTH = "lastWindowWidth";
	public static String LAST_WINDOW_X_POSITION = "lastWindowXPosition";
	public static String LAST_WINDOW_Y_POSITION = "lastWindowYPosition";
	public static String LICENSEE_EMAIL_ADDRESS = "licenseeEmailAddress";
	public static String LICENSE_KEY = "licenseKey";
	public static String SKIP_VERSION = "skipVersion";

	/**
	 * Keys in this list default to "false" in getPreference; any other key defaults to null.
	 */
	private static List YES_NO = Arrays.asList(new String[] {ASKED_TO_CHECK_FOR_UPDATES, AUTO_CHECK_FOR_UPDATES,
		AUTO_SELECT_LAST_CONNECTED_BOOKMARK, CONVERT_ALL_ZERO_DATETIMES_TO_NULL, DISPLAY_NULL_FOR_NULL_VALUES,
		REMEMBER_WINDOW_SIZE_AND_POSITION, SIZE_COLUMNS_TO_FIT_DATA, USE_EXPERIMENTAL_HORIZONTAL_SCROLLING});

	private File file;
	private Properties preferences;

	public PreferenceSystem(File file) {
		this.file = file;
		this.preferences = new Properties();
	}

	/**
	 * (Re)reads the file; a missing or unreadable file leaves no preference set.
	 */
	public synchronized void load() {
		try {
			// read throws only when the file exists but cannot be read or parsed. That case is
			// printed and replaced by an empty set, so later gets return the defaults.
			preferences = read(file);
		} catch (IOException e) {
			e.printStackTrace();
			preferences = new Properties();
		}
	}

	public synchronized String getPreference(String key) {
		return preferences.getProperty(key, YES_NO.contains(key) ? "false" : null);
	}

	public synchronized void setPreference(String key, String value) {
		// The whole in-memory set is stored, not just this key, so it replaces everything the file
		// held.
		preferences.setProperty(key, value);
		write(file, preferences);
	}

	public void setPreference(String key, boolean value) {
		// Booleans are stored as "true" or "false", the same text the yes/no defaults use.
		setPreference(key, String.valueOf(value));
	}

	/**
	 * The properties kept in an XML file, none when it is missing.
	 */
	static Properties read(File file) throws IOException {
		Properties items = new Properties();
		if (file.exists()) {
			InputStream in = new FileInputStream(file);
			try {
				items.loadFromXML(in);
			} finally {
				in.close();
			}
		}
		return items;
	}

	/**
	 * Overwrites the file with all items. A failure to open or write is printed and not passed on,
	 * so callers cannot tell whether the file was written.
	 */
	static void write(File file, Properties items) {
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				items.storeToXML(out, null);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
