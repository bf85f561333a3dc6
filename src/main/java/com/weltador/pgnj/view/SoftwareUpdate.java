package com.weltador.pgnj.view;

import com.weltador.pgnj.model.PreferenceSystem;
import com.weltador.pgnj.util.Layout;
import com.sun.syndication.feed.synd.SyndContent;
import com.sun.syndication.feed.synd.SyndEnclosure;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.io.SyndFeedInput;
import com.sun.syndication.io.XmlReader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * Update prompt built from the values checkForUpdates returns. It lists the release notes of newer
 * versions and offers to skip the version, be reminded later or download it. The frame is created
 * hidden, and the caller shows it.
 */
public class SoftwareUpdate extends JFrame {
	
	/* The latest published version in the update file. */
	private String latestVersion;
	
	/* The latest release enclosure used for downloading updates of most recent release. */
	private SyndEnclosure latestEnclosure;
	
	/* The release notes of the newer versions. */
	private List changesets;

	public SoftwareUpdate(final WindowManager windowManager, final File workingDir, final PreferenceSystem preferenceSystem, final String latestVersion, final SyndEnclosure latestEnclosure, final List changesets) {
		
		/* Keep track of the enclosure and version. */
		this.latestVersion = latestVersion;
		this.latestEnclosure = latestEnclosure;
		this.changesets = changesets;
		
		/* Build the icon shown on the left. */
		JLabel icon = new JLabel(new ImageIcon(((windowManager.devMode) ? "images/" : "PGnJ.app/Contents/Resources/Java/") + "icon.png"));
		icon.setBorder(new EmptyBorder(20, 20, 20, 20));
		Box iconBox = Box.createVerticalBox();
		iconBox.add(icon);
		iconBox.add(Box.createVerticalGlue());
		
		/* Create the instructional label and update information box for the right side of the main
		 * dialog. */
		Box updateInformation = Box.createVerticalBox();
		JLabel title = new JLabel("A new version of PGnJ is available!");
		title.setFont(new Font("Lucida Grande", Font.BOLD, 12));
		updateInformation.add(title);
		updateInformation.add(Box.createVerticalStrut(3));
		JLabel version = new JLabel("PGnJ " + latestVersion + " is now available (you have " 
				+ Interface.VERSION + "). Would you like to download it now?");
		version.setFont(new Font("Lucida Grande", Font.PLAIN, 11));
		updateInformation.add(version);
		updateInformation.add(Box.createVerticalStrut(3));
		JLabel releaseNotes = new JLabel("Release Notes:");
		releaseNotes.setFont(new Font("Lucida Grande", Font.BOLD, 11));
		updateInformation.add(releaseNotes);
		
		/* Build our scrollable JEditorPane text element for notifications about release features. */
		JEditorPane renderedChangesets = new JEditorPane();
		renderedChangesets.setContentType("text/html");
		renderedChangesets.setEditable(false);
		// Each changeset value is inserted as HTML, inside a div that sets the font and padding.
		renderedChangesets.setText("<div style=\"font-family: 'Lucida Grande';font-size:11pt;padding:5px;\">" + getChangesetsAsString() + "</div>");
		JScrollPane changesetsScroll = new JScrollPane(renderedChangesets);
		changesetsScroll.setBorder(new CompoundBorder(new EmptyBorder(3, 3, 10, 0), new LineBorder(new Color(139, 139, 139), 1)));
		
		/* Add our choice buttons for the user, skipping version, downloading it, or just waiting. */
		Box functionBox = Box.createHorizontalBox();
		final SoftwareUpdate thisSoftwareUpdate = this;
		JButton skipVersion = new JButton("Skip This Version");
		skipVersion.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// checkForUpdates compares this with the latest entry title using equals, so the
				// skip holds only while the newest feed title is exactly this string.
				preferenceSystem.setPreference(PreferenceSystem.SKIP_VERSION, latestVersion);
				thisSoftwareUpdate.dispose();
			}
		});
		functionBox.add(skipVersion);
		functionBox.add(Box.createHorizontalGlue());
		JButton remindLater = new JButton("Remind Me Later");
		remindLater.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// Nothing is stored, so the next check offers the same version again.
				thisSoftwareUpdate.dispose();
			}
		});
		functionBox.add(remindLater);
		functionBox.add(Box.createHorizontalStrut(5));
		JButton installUpdate = new JButton("Install Update");
		installUpdate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				System.out.println(latestEnclosure.getUrl());
				System.out.println(latestEnclosure.getLength());
				System.out.println(latestEnclosure.getType());
				/* Dispose of our SoftwareUpdate object. */
				thisSoftwareUpdate.dispose();
				/* Show the download update dialog. */
				DownloadUpdate downloadUpdate = new DownloadUpdate(windowManager, workingDir, latestEnclosure);
				Layout.center(downloadUpdate, -20, 385, 130);
				downloadUpdate.setBounds(downloadUpdate.getX(), downloadUpdate.getY()-75, downloadUpdate.getWidth(), downloadUpdate.getHeight());
				downloadUpdate.setVisible(true);
				downloadUpdate.download();
			}
		});
		functionBox.add(installUpdate);
		
		/* The updateArea will be the right side of the dialog and is where the instructional text,
		 * update information, and the functions buttons will be held in a JPanel as such. */
		JPanel updateArea = new JPanel(new BorderLayout());
		updateArea.setBorder(new EmptyBorder(15, 0, 15, 20));
		updateArea.add(updateInformation, BorderLayout.NORTH);
		updateArea.add(changesetsScroll, BorderLayout.CENTER);
		updateArea.add(functionBox, BorderLayout.SOUTH);
		
		/* This is the main layout for our JFrame content. */
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(iconBox, BorderLayout.WEST);
		getContentPane().add(updateArea, BorderLayout.CENTER);
		
		/* Configure some necessary defaults, removing exit functions, setting title, and size. */
		setResizable(false);
		setSize(565, 395);
		setTitle("Software Update");
		setVisible(false);
		// The listener adds no behaviour, so the JFrame default close operation still hides the
		// window when its close button is pressed.
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				/* Do nothing. */
			}
		});
		
	}

	public String getLatestVersion() {
		return latestVersion;
	}

	public void setLatestVersion(String latestVersion) {
		this.latestVersion = latestVersion;
	}

	public List getChangesets() {
		return changesets;
	}

	/** 
	 * This method is necessary for building the HTML version of our change set notations.
	 */
	public String getChangesetsAsString() {
		// Joins the values with a blank line between entries and none after the last, so "a" and
		// "b" give "a<br><br>b". An empty list gives an empty string. Each element must be a
		// SyndContent.
		String changesets = new String();
		for (Iterator itr = this.changesets.iterator(); itr.hasNext();) {
			changesets = changesets.concat(((SyndContent) itr.next()).getValue());
			if (itr.hasNext()) {
				changesets = changesets.concat("<br><br>");
			}
		}
		return changesets;
	}
	
	public void addChangeset(SyndContent changeset) {
		// The list is the same one passed to the constructor, so additions are seen by whoever
		// holds it.
		this.changesets.add(changeset);
	}

	private Box horizontallyCenteredBox(JLabel labelToCenter) {
		Box horizontalBox = Box.createHorizontalBox();
		horizontalBox.add(Box.createHorizontalStrut(20));
		horizontalBox.add(labelToCenter);
		horizontalBox.add(Box.createHorizontalStrut(20));
		return horizontalBox;
	}
	
	/**
	 * The leading number of a version, so "1.2.0 Preview" compares as 1.2.
	 */
	private static double leadingNumber(String version) {
		// Takes the leading digits with at most one fractional part, so "10.3.1" gives 10.3. With
		// no leading number the result is NaN, and every comparison with NaN is false, so such a
		// version is never treated as newer.
		Matcher matcher = Pattern.compile("^\\s*\\d+(\\.\\d+)?").matcher(version);
		return matcher.find() ? Double.parseDouble(matcher.group().trim()) : Double.NaN;
	}

	/**
	 * A static method used to determine (using our simple algorithm) if there are updates to make.
	 * The Map object returned will not be null but may be empty. The method should be called 
	 * asynchronously to avoid user wait for connection to establish and read update RSS feed.
	 * 
	 * @param preferenceSystem
	 */
	public static Map checkForUpdates(PreferenceSystem preferenceSystem) {
		// Possible keys are "latestVersion", "latestEnclosure" (only when the entry has an
		// enclosure) and "changesets". If anything throws, whatever was put so far is returned,
		// which can be an empty map.
		Map values = new HashMap();
		List changesets = new ArrayList();
		try {
			boolean skipVersion = false;
			URL feedUrl = new URL("http://updates.example/files/PGnJ/updates.rss");
			SyndFeedInput input = new SyndFeedInput();
			SyndFeed feed;
			XmlReader reader = new XmlReader(feedUrl);
			try {
				feed = input.build(reader);
			} finally {
				// Closed even when parsing fails, and the exception still reaches the outer catch.
				reader.close();
			}
			Iterator itr = feed.getEntries().iterator();
			/* The first entry is the latest release. */
			if (itr.hasNext()) {
				SyndEntry entry = (SyndEntry) itr.next();
				if (entry.getTitle().equals(preferenceSystem.getPreference(PreferenceSystem.SKIP_VERSION))) {
					skipVersion = true;
				}
				// Only the leading numbers are compared, so "1.2.1" is not newer than a running
				// "1.2.0" because both give 1.2.
				if (leadingNumber(Interface.VERSION) < leadingNumber(entry.getTitle()) && !skipVersion) {
					values.put("latestVersion", entry.getTitle());
					if (entry.getEnclosures().size() > 0) {
						values.put("latestEnclosure", entry.getEnclosures().get(0));
					}
					changesets.add(entry.getDescription());
				}
			}
			// A skipped latest release stops the scan, so changesets stays empty and no
			// latestVersion is put. Otherwise every later entry whose leading number is above the
			// running version adds its notes, even when the first entry was not newer.
			while (itr.hasNext() && !skipVersion) {
				SyndEntry entry = (SyndEntry) itr.next();
				if (leadingNumber(Interface.VERSION) < leadingNumber(entry.getTitle())) {
					changesets.add(entry.getDescription());
				}
			}
			// Put on every successful read, even when empty.
			values.put("changesets", changesets);
		} catch (Exception e) {
			/* For now we do nothing if, for whatever reason, this check fails. */
		}
		return values;
	}
}
