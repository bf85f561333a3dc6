/*
 * Downloads an update archive from a feed enclosure, unpacks a disk image from it, prepares that
 * image with the platform's hdiutil tool, and then offers to replace the application bundle and
 * relaunch. download() starts the chain: it resets a tmp folder under the working directory and
 * fetches the archive into it. Its finished step calls extract(), whose finished step reveals the
 * Install and Relaunch button. The cancelled flag is shared by the Cancel button and both
 * background tasks, and it is volatile because the button sets it while a task may be reading it.
 */
package com.weltador.pgnj.view;

import com.weltador.pgnj.util.SwingWorker;
import com.sun.syndication.feed.synd.SyndEnclosure;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class DownloadUpdate 
extends JFrame 
{
	private final WindowManager windowManager;
	private final File workingDir;
	private SyndEnclosure latestEnclosure;
	private JLabel currentAction;
	private JProgressBar progressBar;
	private JLabel progressLabel;
	private JButton cancel;
	private JButton installAndRelaunch;
	/**
	 * Name of the .dmg entry that extract() wrote, relative to tmp. The hdiutil commands and the
	 * install step derive their paths from it, and it stays null until an image entry is found.
	 */
	private String filename;
	private volatile boolean cancelled;
	
	public DownloadUpdate (WindowManager manager, File workingDir, SyndEnclosure latestEnclosure) {
		this.windowManager = manager;
		this.workingDir = workingDir;
		this.latestEnclosure = latestEnclosure;
		JLabel application = new JLabel(new ImageIcon(((manager.devMode)? "images/" : "PGnJ.app/Contents/Resources/Java/")+"icon.png"));
		application.setBorder(new EmptyBorder(20,20,20,20));
		Box applicationIcon = Box.createVerticalBox();
		applicationIcon.add(application);
		applicationIcon.add(Box.createVerticalGlue());
		Box updateInformation = Box.createVerticalBox();
		currentAction = new JLabel("Downloading update...", SwingConstants.LEADING);
		currentAction.setFont(new Font("Lucida Grande", Font.BOLD, 13));
		updateInformation.add(currentAction);
		updateInformation.add(Box.createVerticalStrut(5));
		// The bar counts kilobytes, so its maximum is the enclosure's declared byte length divided
		// by 1024; for a declared 5,242,880 bytes the maximum is 5120.
		progressBar =  new JProgressBar (0, (int) latestEnclosure.getLength()/1024);
		Box functionBox = Box.createHorizontalBox();
		final DownloadUpdate thisDownloadUpdate = this;
		progressLabel = new JLabel("0k of "+(latestEnclosure.getLength()/1024)+"k");
		functionBox.add(progressLabel);
		functionBox.add(Box.createHorizontalGlue());
		cancel = new JButton("Cancel");
		cancel.addActionListener(new ActionListener() {

			public void actionPerformed (ActionEvent event) {
				// The download stops, and nothing is extracted or mounted after it.
				cancelled = true;
				thisDownloadUpdate.dispose();
			}

		});
		functionBox.add(cancel);
		installAndRelaunch = new JButton("Install and Relaunch");
		installAndRelaunch.setVisible(false);
		functionBox.add(installAndRelaunch);
		JPanel updateArea = new JPanel(new BorderLayout());
		updateArea.setBorder(new EmptyBorder(15,0,15,20));
		updateArea.add(updateInformation, BorderLayout.NORTH);
		updateArea.add(progressBar, BorderLayout.CENTER);
		updateArea.add(functionBox, BorderLayout.SOUTH);
		this.getContentPane().setLayout(new BorderLayout());
		this.getContentPane().add(applicationIcon, BorderLayout.WEST);
		this.getContentPane().add(updateArea, BorderLayout.CENTER);
		this.setResizable(false);
		this.setSize(385, 130);
		this.setTitle("Updating PGnJ");
		this.setVisible(false);
		this.addWindowListener(new WindowAdapter() {

			public void windowClosing (WindowEvent e) {
			}

		});
	}
	
	public void download() {
		// Removing and then recreating tmp means the archive and any later extraction start from
		// an empty folder.
		removeDirectory(new File(workingDir.getPath()+System.getProperty("file.separator")+"tmp"));
		new File(workingDir.getPath()+System.getProperty("file.separator") + "tmp").mkdir();
		SwingWorker download = new SwingWorker() {
			public Object construct() {
				InputStream in = null;
				OutputStream out = null;

				try {
					URL source = new URL(latestEnclosure.getUrl());
					
					out = new BufferedOutputStream(
							new FileOutputStream(new File(workingDir.getPath()+System.getProperty("file.separator") + "tmp" + System.getProperty("file.separator") + "PGnJ.dmg.zip")));
					
					URLConnection conn = source.openConnection();
					in = conn.getInputStream();
					
					byte[] buffer = new byte[1024];
					int numRead;
					long numWritten = 0;
					
					// Cancellation is checked before each read, so it takes effect within one
					// 1024-byte chunk. The loop then ends and the method still returns TRUE, which
					// finished ignores because it tests cancelled first.
					while (!cancelled && (numRead = in.read(buffer)) != -1) {
						out.write(buffer, 0, numRead);
						numWritten += numRead;
						// The progress shows the kilobytes written, on the event thread.
						final int written = (int) (numWritten / 1024);
						// The final copy gives the Runnable a fixed value, not the changing
						// counter. Integer division truncates, so after 3,500 bytes the bar and
						// the label show 3k.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								progressBar.setValue(written);
								progressLabel.setText(written + "k of "+latestEnclosure.getLength()/1024+"k");
							}
						});
					}
					// TRUE marks a completed transfer. Any exception falls through to the null
					// return below, which finished reports as a failed download.
					return Boolean.TRUE;
				} catch (Exception exception) {
					exception.printStackTrace();
				} finally {
					// Both streams are closed whether the transfer succeeded or failed, and a
					// close error is ignored so it cannot replace the method's result.
					try {
						if (in != null) {
							in.close();
						}
						if (out != null) {
							out.close();
						}
					} catch (IOException ioe) {
					}
				}
				return null;
			}

			public void finished() {
				if (cancelled) {
					return;
				}
				// A failed download is not extracted.
				if (get() == null) {
					currentAction.setText("The update could not be downloaded.");
					return;
				}
				currentAction.setText("Extracting update...");
				progressLabel.setVisible(false);
				progressBar.setIndeterminate(true);
				extract();		
			}
		};
		download.start();		
	}

	/**
	 * Reads the downloaded archive and writes each .dmg entry into tmp, remembering the last such
	 * name in filename. It then runs hdiutil internet-enable and hdiutil attach on that image
	 * inside tmp, and returns TRUE only when both steps succeed.
	 */
	private void extract () {
		SwingWorker extract = new SwingWorker() {
			public Object construct() {
				BufferedOutputStream dest = null;
				ZipInputStream zis = null;
				try {
					final int BUFFER = 1024;
					FileInputStream fis = new FileInputStream(workingDir.getPath()+System.getProperty("file.separator") + "tmp" + System.getProperty("file.separator") + "PGnJ.dmg.zip");
					zis = new ZipInputStream(new BufferedInputStream(fis));
					ZipEntry entry;
					while ((entry = zis.getNextEntry()) != null) {
						// Entries whose names begin with __MACOSX are skipped even when they end
						// in .dmg. If several images qualify, each is written and filename keeps
						// the last one.
						if (!entry.getName().startsWith("__MACOSX") && entry.getName().endsWith(".dmg")) {
							System.out.println("Extracting: " + entry);
							filename = entry.getName();
							int count;
							byte data[] = new byte[BUFFER];
							// write the files to the disk
							FileOutputStream fos = new FileOutputStream(workingDir.getPath()+System.getProperty("file.separator") + "tmp" + System.getProperty("file.separator") + entry.getName());
							dest = new BufferedOutputStream(fos, BUFFER);
							while ( (count = zis.read(data, 0, BUFFER)) != -1) {
								dest.write(data, 0, count);
							}
							dest.flush();
							dest.close();
						}
					}
					zis.close();
					// A cancel during unpacking stops the task before either hdiutil command runs.
					if (cancelled) {
						return null;
					}
					try {
						String[] firstToExecute = new String[4];
						firstToExecute[0] = "/usr/bin/hdiutil";
						firstToExecute[1] = "internet-enable";
						firstToExecute[2] = "-verbose";
						firstToExecute[3] = filename;
						Process newProcess = Runtime.getRuntime().exec(firstToExecute, null, new File(workingDir.getPath()+System.getProperty("file.separator") + "tmp"));
						BufferedReader in = new BufferedReader(new InputStreamReader(newProcess.getInputStream()));
						// The tool's output is read to its end, so that a full pipe never blocks it.
						while (in.readLine() != null) {
						}
						// The first exit code is kept rather than acted on at once, so attach is
						// still attempted and both codes are weighed together below.
						boolean enabled = newProcess.waitFor() == 0;
						String[] secondToExecute = new String[10];
						secondToExecute[0] = "/usr/bin/hdiutil";
						secondToExecute[1] = "attach";
						secondToExecute[2] = "-idme";
						secondToExecute[3] = "-noidmereveal";
						secondToExecute[4] = "-noidmetrash";
						secondToExecute[5] = "-noverify";
						secondToExecute[6] = "-nobrowse";
						secondToExecute[7] = "-noautoopen";
						secondToExecute[8] = "-verbose";
						secondToExecute[9] = filename;
						newProcess = Runtime.getRuntime().exec(secondToExecute, null, new File(workingDir.getPath()+System.getProperty("file.separator") + "tmp"));
						in = new BufferedReader(new InputStreamReader(newProcess.getInputStream()));
						while (in.readLine() != null) {
						}
						// The update is ready only when an image was unpacked and both tool runs
						// succeeded.
						if (newProcess.waitFor() == 0 && enabled && filename != null) {
							return Boolean.TRUE;
						}
					} catch (IOException exception) {
						exception.printStackTrace();
					}

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The archive and the entry being written are closed on the error path too.
					try {
						if (dest != null) {
							dest.close();
						}
						if (zis != null) {
							zis.close();
						}
					} catch (IOException ioe) {
					}
				}
				return null;
			}

			// On success the Cancel button gives way to Install and Relaunch. Its listener is
			// attached here, so the button only acts once an image has been prepared.
			public void finished() {
				if (cancelled) {
					return;
				}
				if (get() == null) {
					currentAction.setText("The update could not be extracted.");
					progressBar.setIndeterminate(false);
					return;
				}
				currentAction.setText("Ready to install!");
				progressBar.setIndeterminate(false);
				cancel.setVisible(false);
				installAndRelaunch.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent event) {
						try {
							// The new bundle is looked for in a folder named after the image
							// without its .dmg suffix. For a filename of app-2.dmg, that is
							// tmp/app-2 followed by the bundle name.
							File latestVersion = new File(workingDir.getPath()+System.getProperty("file.separator") + "tmp" + System.getProperty("file.separator") +filename.substring(0, filename.indexOf(".dmg"))+ System.getProperty("file.separator") +"PGnJ.app");
							// The old application is removed only when the new one is there, and the
							// new one is opened only once it has taken the old one's place.
							if (!latestVersion.exists()) {
								currentAction.setText("The update could not be installed.");
								return;
							}
							// These paths are resolved against the process's current directory,
							// not workingDir, so the bundle being replaced is the one in the
							// directory where the process runs.
							removeDirectory(new File((new File(".").getCanonicalPath())+System.getProperty("file.separator") + "PGnJ.app"));
							if (!latestVersion.renameTo(new File(new File(".").getCanonicalPath()+System.getProperty("file.separator") + "PGnJ.app"))) {
								currentAction.setText("The update could not be installed.");
								return;
							}
							String[] executionList = new String[2];
							executionList[0] = "/usr/bin/open";
							executionList[1] = "PGnJ.app";
							// open is started in the current directory and not waited for; quit
							// follows at once so the new copy can take over.
							Runtime.getRuntime().exec(executionList, null, new File(new File(".").getCanonicalPath()));
							windowManager.quit();
						} catch (IOException exception) {
							exception.printStackTrace();
						}
					}
				});
				installAndRelaunch.setVisible(true);
			}
		};
		extract.start();
	}

	/**
	 * Empties dir by repeatedly taking the first entry listFiles returns, recursing into
	 * subfolders, and then deletes dir itself; a missing dir is left alone. For a tmp that holds
	 * a.zip and a folder b with one file, every entry, b and then tmp are deleted, in whatever
	 * order listFiles gives them.
	 */
	private void removeDirectory (File dir) {
		while (dir.exists() && dir.listFiles().length > 0) {
			File first = dir.listFiles()[0];
			if (first.isDirectory()) {
				removeDirectory(first);
			} else {
				first.delete();
			}
			// What can't be deleted ends the walk, so it is not tried forever.
			if (first.exists()) {
				return;
			}
		}
		// This point is reached with dir gone or empty, since an entry that cannot be deleted
		// returns early.
		if (dir.exists()) {
			dir.delete();
		}
	}
}
