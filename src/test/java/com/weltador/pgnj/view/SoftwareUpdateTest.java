/*
 * Serves the files under stubs/update-server over HTTP on the loopback address so that
 * SoftwareUpdate's feed check and downloads can run locally. The single test parses the feed for
 * the latest version and its change notes, then downloads the offered update through
 * DownloadUpdate. It also checks a download of a file the server lacks and that skipping a version
 * hides it from the next check. The server is shared by the class and stopped in @AfterClass.
 */
package com.weltador.pgnj.view;

import static com.weltador.pgnj.view.TestSupport.*;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import com.sun.syndication.feed.synd.SyndContent;
import com.sun.syndication.feed.synd.SyndEnclosure;
import com.sun.syndication.feed.synd.SyndEnclosureImpl;
import com.weltador.pgnj.model.PreferenceSystem;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Software update against the stand-in in stubs/update-server, served on this machine;
 * the build points the feed's host here with -Djdk.net.hosts.file.
 */
public class SoftwareUpdateTest {
	private static HttpServer server;

	@BeforeClass
	public static void serve() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", exchange -> {
			// The request path is appended to the folder, so a request for /a/b reads
			// stubs/update-server/a/b; for a missing file readAllBytes throws and no 200 response
			// is sent, which the failed download below relies on.
			byte[] body = Files.readAllBytes(new File("stubs/update-server" + exchange.getRequestURI().getPath()).toPath());
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
		});
		server.start();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	@Test
	public void aNewerVersionIsOfferedWithTheNewerNotesUnlessSkipped() throws Exception {
		WindowManager wm = windowManager();
		Map values = SoftwareUpdate.checkForUpdates(wm.preferenceSystem);
		// The feed offers version 1.4 with two change notes, the second of which is for 1.3.
		assertEquals("1.4", values.get("latestVersion"));
		List changesets = (List) values.get("changesets");
		assertEquals(2, changesets.size());
		assertTrue(((SyndContent) changesets.get(1)).getValue().startsWith("<b>1.3</b>"));

		SoftwareUpdate window = onEdt(() -> new SoftwareUpdate(wm, wm.workingDir, wm.preferenceSystem, "1.4", (SyndEnclosure) values.get("latestEnclosure"), changesets));
		onEdt(() -> { window.setVisible(true); find(window, JButton.class, "Install Update").doClick(); return null; });
		DownloadUpdate download = showing(DownloadUpdate.class);
		// The disk image tool, hdiutil, is macOS's: here it fails, so the update is not offered for install.
		waitFor("the unpacked update", () -> ((JLabel) field(download, "currentAction")).getText().equals("The update could not be extracted."));
		// The downloaded archive was saved under tmp in the working directory before extraction
		// failed.
		assertTrue(new File(wm.workingDir, "tmp/PGnJ-1.4.dmg").length() > 0);
		assertFalse(((JButton) field(download, "installAndRelaunch")).isVisible());
		onEdt(() -> { download.dispose(); return null; });

		SyndEnclosureImpl missing = new SyndEnclosureImpl();
		// The server's folder holds no file for this URL's path, so the download must fail.
		missing.setUrl("http://updates.example/files/PGnJ/PGnJ-9.9.dmg.zip");
		DownloadUpdate failed = onEdt(() -> new DownloadUpdate(wm, wm.workingDir, missing));
		onEdt(() -> { failed.download(); return null; });
		waitFor("the failed download", () -> ((JLabel) field(failed, "currentAction")).getText().equals("The update could not be downloaded."));
		onEdt(() -> { failed.dispose(); return null; });

		SoftwareUpdate again = onEdt(() -> new SoftwareUpdate(wm, wm.workingDir, wm.preferenceSystem, "1.4", (SyndEnclosure) values.get("latestEnclosure"), changesets));
		onEdt(() -> { find(again, JButton.class, "Skip This Version").doClick(); return null; });
		// Skip This Version stores the skipped version in the preferences.
		assertEquals("1.4", wm.preferenceSystem.getPreference(PreferenceSystem.SKIP_VERSION));
		// Once 1.4 is skipped, a new check reports no latest version.
		assertNull(SoftwareUpdate.checkForUpdates(wm.preferenceSystem).get("latestVersion"));
	}
}
