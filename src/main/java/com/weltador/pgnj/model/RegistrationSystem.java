package com.weltador.pgnj.model;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

/**
 * Keeps the licence details and the trial start in a file of the registration folder. The trial
 * lasts 30 days from the first time it is asked about.
 */
public class RegistrationSystem {
	public static String LICENSEE_EMAIL_ADDRESS = "licenseeEmailAddress";
	public static String LICENSE_KEY = "licenseKey";
	private static String TRIAL_START = "trialStart";
	private static int TRIAL_DAYS = 30;
	/**
	 * Milliseconds in a day: 86,400,000. The L keeps the product in long.
	 */
	private static long DAY = 24L * 60 * 60 * 1000;

	private File file;

	public RegistrationSystem(File registrationDir) {
		this.file = new File(registrationDir, "com.weltador.pgnj.registration.xml");
	}

	/**
	 * The licence key of an email address: groups of its digest, so never empty.
	 */
	public static String generateLicenseKey(String emailAddress) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(("PGnJ/" + emailAddress).getBytes("UTF-8"));
			StringBuilder key = new StringBuilder();
			// Ten digest bytes as two hex digits each, with a dash after every second byte. That
			// gives five groups, XXXX-XXXX-XXXX-XXXX-XXXX, 24 characters in all.
			for (int i = 0; i < 10; i++) {
				if (i > 0 && i % 2 == 0)
					key.append('-');
				key.append(String.format("%02X", digest[i] & 0xff));
			}
			return key.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public synchronized String getRegistrationItem(String key) {
		Properties items = load();
		// An unreadable file reads as "" for every item, the same as an unset item.
		return (items == null) ? "" : items.getProperty(key, "");
	}

	public synchronized void setRegistrationItem(String key, String value) {
		Properties items = load();
		// Nothing is written when the file cannot be read, so such a file is left as it is.
		if (items != null) {
			items.setProperty(key, value);
			write(items);
		}
	}

	/**
	 * Days left of the trial; the first call starts it. A file or start that cannot be read, or a
	 * start in the future, leaves none.
	 */
	public synchronized int daysLeftInTrial() {
		Properties items = load();
		if (items == null)
			return 0;
		long now = System.currentTimeMillis();
		if (items.getProperty(TRIAL_START) == null) {
			// Written at once so later calls and new runs count from the same start. If the write
			// fails, this call still counts from now.
			items.setProperty(TRIAL_START, String.valueOf(now));
			write(items);
		}
		try {
			long start = Long.parseLong(items.getProperty(TRIAL_START));
			if (start > now)
				return 0;
			// Only whole elapsed days count, so the first 24 hours give 30. After 29.5 days the
			// result is 30 - 29 = 1, and from day 30 on it is 0.
			return (int) Math.max(0, TRIAL_DAYS - (now - start) / DAY);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * The stored items, or null when the file is there but cannot be read.
	 */
	private Properties load() {
		try {
			return PreferenceSystem.read(file);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private void write(Properties items) {
		// The folder may not exist yet on the first write.
		file.getParentFile().mkdirs();
		PreferenceSystem.write(file, items);
	}
}
