/*
 * Starts the application and owns its browser windows. main picks per-platform folders and look
 * and feel, optionally sends stderr to a log file, and builds one WindowManager. The constructor
 * loads the preference and script stores that the About, Preferences and browser windows share,
 * and on a Mac runtime hooks the application menu. main then opens a first window, runs the
 * licence check that decides whether it connects, asks once about update checks, and may run an
 * update check in the background. Window size and position are saved to preferences when windows
 * close, and read back when new ones open.
 */
package com.weltador.pgnj.view;

import ch.randelshofer.quaqua.QuaquaManager;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;
import com.weltador.pgnj.model.ExceptionLogger;
import com.weltador.pgnj.model.PreferenceSystem;
import com.weltador.pgnj.model.RegistrationSystem;
import com.weltador.pgnj.model.ScriptSystem;
import com.weltador.pgnj.util.Layout;
import com.weltador.pgnj.util.SwingWorker;
import com.sun.syndication.feed.synd.SyndEnclosure;

import java.awt.Color;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import net.roydesign.mac.MRJAdapter;

public class WindowManager {

  /**
   * True only when main received "-dev" as its first argument; it switches the icon path in main
   * between the images folder and the app bundle.
   */
  public boolean devMode;
  /**
   * Raw set of Interface browser windows; a HashSet, so iteration order and the "first" window are
   * not fixed.
   */
  public Set windows;
  public PreferenceSystem preferenceSystem;
  public RegistrationSystem registrationSystem;
  public ScriptSystem scriptSystem;

  private JFrame about;
  private Preferences preferences;
  protected ExceptionLogger logger;
  private File registrationDir;
  protected File workingDir;
  /**
   * Cascade offset for new windows: it starts at -20 and grows by 20 per window, giving -20, 0, 20
   * and so on.
   */
  private int offset;

  public WindowManager(final File workingDir, final File registrationDir, final boolean devMode) {
    this.devMode = devMode;
    windows = new HashSet();
    // Both stores are loaded here, before the About and Preferences windows are built from them.
    preferenceSystem = new PreferenceSystem(new File(workingDir.getPath() + System.getProperty("file.separator") + "preferences.xml"));
    preferenceSystem.load();
    scriptSystem = new ScriptSystem(new File(workingDir.getPath() + System.getProperty("file.separator") + "scripts.xml"));
    scriptSystem.load();
    about = new About(this);
    preferences = new Preferences(this, preferenceSystem);
    logger = new ExceptionLogger();
    this.registrationDir = registrationDir;
    registrationSystem = new RegistrationSystem(registrationDir);
    this.workingDir = workingDir;
    offset = -20;

    // Captured so the anonymous listener below can reach this instance; inside it, this refers to
    // the adapter.
    final WindowManager thisWindowManager = this;

    // mrj.version is set only by a Mac Java runtime, so the Apple application menu hooks are
    // installed only there.
    if (System.getProperty("mrj.version") != null) {

      Application application = new Application();
      application.setEnabledPreferencesMenu(true);

      application.addApplicationListener(new ApplicationAdapter() {

        // A dialog that is already showing is left as it is rather than re-positioned; a new one
        // is centred and then raised 100 pixels.
        public void handleAbout(ApplicationEvent event) {
          if (!about.isVisible()) {
            Layout.center(about, -20, 285, 330);
            about.setBounds(about.getX(), about.getY() - 100, about.getWidth(), about.getHeight());
            about.setVisible(true);
          }
          // Marking the event handled stops the runtime from running its own default About
          // behaviour.
          event.setHandled(true);
        }

        public void handlePreferences(ApplicationEvent event) {
          if (!preferences.isVisible()) {
            Layout.center(preferences, -20, 445, 245);
            preferences.setBounds(preferences.getX(), preferences.getY() - 100, preferences.getWidth(), preferences.getHeight());
            preferences.reload();
            preferences.setVisible(true);
          }
          event.setHandled(true);
        }

        // The quit event is not marked handled, but quit() ends the process through System.exit
        // before that could matter.
        public void handleQuit(ApplicationEvent event) {
          thisWindowManager.quit();
        }

      });

      // Installs the menu bar the Mac shows when no window has focus.
      MRJAdapter.setFramelessMenuBar(new FramelessMenu(this, null, null));

    }

  }

  /**
   * Restores the last saved geometry when that preference is on and the saved values sum above
   * zero; otherwise the window is centred at the current cascade offset.
   */
  public void newWindow(boolean autoConnect) {
    Interface ui = new Interface(this, logger, workingDir);
    if (new Boolean(preferenceSystem.getPreference(PreferenceSystem.REMEMBER_WINDOW_SIZE_AND_POSITION)).booleanValue()) {
      int w = 0;
      int h = 0;
      int x = 0;
      int y = 0;
      try {
        w = Integer.parseInt(preferenceSystem.getPreference(PreferenceSystem.LAST_WINDOW_WIDTH));
        h = Integer.parseInt(preferenceSystem.getPreference(PreferenceSystem.LAST_WINDOW_HEIGHT));
        x = Integer.parseInt(preferenceSystem.getPreference(PreferenceSystem.LAST_WINDOW_X_POSITION));
        y = Integer.parseInt(preferenceSystem.getPreference(PreferenceSystem.LAST_WINDOW_Y_POSITION));
      } catch (NumberFormatException nfe) {
        Layout.center(ui, offset);
      }
      // All four values at zero, as on a fresh install, falls back to the cascading placement.
      if (w + h + x + y > 0) {
        Layout.center(ui, w, h, x, y);
      } else {
        Layout.center(ui, offset);
      }
    } else {
      Layout.center(ui, offset);
    }
    ui.show();
    if (autoConnect) ui.connect();
    windows.add(ui);
    // The offset advances even when saved geometry was used.
    offset += 20;
  }

  /**
   * Only the matching window's geometry is saved before it closes, so the saved values always come
   * from the last window closed.
   */
  public void closeWindow(final Interface toClose) {
    Iterator itr = windows.iterator();
    while (itr.hasNext()) {
      Interface ui = (Interface)itr.next();
      if (ui.equals(toClose)) {
        recordSizeAndPosition(ui);
        ui.close();
      }
    }
    windows.remove(toClose);
  }

  /**
   * Each window saves its geometry in turn, so the values that persist are those of the last
   * window the set iterates.
   */
  public void quit() {
    Iterator itr = windows.iterator();
    while (itr.hasNext()) {
      Interface ui = (Interface)itr.next();
      recordSizeAndPosition(ui);
      ui.close();
    }
    // Clearing the set happens after the loop finishes, since removing during iteration through
    // the set would fail.
    windows.removeAll(windows);
    System.exit(0);
  }

  /**
   * Values are stored as decimal strings, which newWindow parses back with Integer.parseInt.
   */
  public void recordSizeAndPosition(Interface ui) {
    preferenceSystem.setPreference(PreferenceSystem.LAST_WINDOW_HEIGHT, String.valueOf(ui.getHeight()));
    preferenceSystem.setPreference(PreferenceSystem.LAST_WINDOW_WIDTH, String.valueOf(ui.getWidth()));
    preferenceSystem.setPreference(PreferenceSystem.LAST_WINDOW_X_POSITION, String.valueOf(ui.getX()));
    preferenceSystem.setPreference(PreferenceSystem.LAST_WINDOW_Y_POSITION, String.valueOf(ui.getY()));
  }

  /**
   * Returns whichever window the HashSet iterator yields first, or null when no windows are open.
   */
  public Interface getFirstAvailableBrowser() {
    return (windows.size() > 0) ? (Interface)windows.iterator().next() : null;
  }

  /**
   * The key is accepted only when it equals the key generated from the email address; on a match
   * it is stored in both the registration and preference stores, then the first window connects.
   */
  public void registerWith(final String emailAddress, final String licenseKey) {
    if (licenseKey.equals(RegistrationSystem.generateLicenseKey(emailAddress))) {
      registrationSystem.setRegistrationItem(RegistrationSystem.LICENSEE_EMAIL_ADDRESS, emailAddress);
      registrationSystem.setRegistrationItem(RegistrationSystem.LICENSE_KEY, licenseKey);
      preferenceSystem.setPreference(PreferenceSystem.LICENSEE_EMAIL_ADDRESS, emailAddress);
      preferenceSystem.setPreference(PreferenceSystem.LICENSE_KEY, licenseKey);
      getFirstAvailableBrowser().connect();
    } else {
      // On a mismatch the Registration dialog is centred and raised 100 pixels.
      Registration registration = new Registration(this);
      Layout.center(registration, 0, 550, 250);
      registration.setBounds(registration.getX(), registration.getY() - 100, registration.getWidth(), registration.getHeight());
      registration.setVisible(true);
    }
  }

  public static void main (String [] args) {

    System.out.println(System.getProperty("java.version"));

    File workingDir;
    File registrationDir;
    String separator = System.getProperty("file.separator");

    // On a Mac runtime the Quaqua look and feel is used and the selection colour matches the tree
    // renderer's border.
    if (System.getProperty("mrj.version") != null) {
      try {
        System.setProperty("apple.laf.useScreenMenuBar", "true");
        UIManager.setLookAndFeel(QuaquaManager.getLookAndFeelClassName());
        UIManager.put("Table.selectionBackground", new Color(161, 177, 201));
        UIManager.put("Tree.selectionBackground", new Color(161, 177, 201));
      } catch (Exception e) {
        // If the look and feel cannot be installed, the cross-platform Quaqua debug property is
        // set instead.
        System.setProperty("Quaqua.Debug.crossPlatform", "true");
      }
      // Mac data lives under Library/Application Support/PGnJ and registration data under
      // Library/Preferences; other systems use ~/.PGnJ for both.
      workingDir = new File(System.getProperty("user.home") + separator + "Library" + separator + "Application Support" + separator + "PGnJ" + separator);
      workingDir.mkdirs();
      registrationDir = new File(System.getProperty("user.home") + separator + "Library" + separator + "Preferences" + separator);
      registrationDir.mkdirs();
    } else {
      try {
        UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
      } catch (Exception e) {}
      System.setProperty("Quaqua.Debug.crossPlatform", "true");
      workingDir = new File(System.getProperty("user.home") + separator + ".PGnJ" + separator);
      workingDir.mkdirs();
      registrationDir = new File(System.getProperty("user.home") + separator + ".PGnJ" + separator);
      registrationDir.mkdirs();
    }

    // Any command-line argument keeps stderr on the console, whether or not it is "-dev".
    if (args.length == 0) {
      try {
        File log = new File(workingDir.getPath() + separator + "log.txt");
        if(!log.exists())
          log.createNewFile();
        // The log is opened in append mode, and the second true makes the PrintStream flush on
        // each println.
        System.setErr(new PrintStream(new BufferedOutputStream(new FileOutputStream(log, true)), true));
      } catch (FileNotFoundException fnfe) {
        fnfe.printStackTrace();
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }

    // The first window opens without connecting, so the licence check on the next call decides
    // when a connection starts.
    final WindowManager windowManager = new WindowManager(workingDir, registrationDir, (args.length > 0) && args[0].equals("-dev"));
    windowManager.newWindow(false);

    // Copied into a final local so the anonymous SwingWorker can reference it.
    final File thisWorkingDir = workingDir;

    // The window was created with autoConnect false: the licence check connects with a matching
    // stored key, and otherwise opens the Registration dialog, whose Later connects during the trial.
    windowManager.registerWith(windowManager.registrationSystem.getRegistrationItem(RegistrationSystem.LICENSEE_EMAIL_ADDRESS), windowManager.registrationSystem.getRegistrationItem(RegistrationSystem.LICENSE_KEY));

    // Asked only while the flag reads "false", and the flag is set to "true" afterwards, so the
    // question appears once.
    if (windowManager.preferenceSystem.getPreference(PreferenceSystem.ASKED_TO_CHECK_FOR_UPDATES).equals("false")) {
      Object[] options = { "Yes", "No" };
      int choice = JOptionPane.showOptionDialog(windowManager.getFirstAvailableBrowser(), "<html>" + UIManager.getString("OptionPane.css") + "<b>Check for updates on startup?</b><p>Would you like PGnJ to check for updates on startup? If you change your mind later, you can turn software update on from the preferences window.", "", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, new ImageIcon((windowManager.devMode ? "images/" : "PGnJ.app/Contents/Resources/Java/") + "icon.png"), options, options[0]);
      // Yes is option 0, which equals YES_OPTION; choosing No or closing the dialog stores
      // "false".
      if (choice == JOptionPane.YES_OPTION)
        windowManager.preferenceSystem.setPreference(PreferenceSystem.AUTO_CHECK_FOR_UPDATES, "true");
      else
        windowManager.preferenceSystem.setPreference(PreferenceSystem.AUTO_CHECK_FOR_UPDATES, "false");
      windowManager.preferenceSystem.setPreference(PreferenceSystem.ASKED_TO_CHECK_FOR_UPDATES, "true");
    }

    // Read after the prompt above, so a Yes given just now starts a check in this same run.
    if (windowManager.preferenceSystem.getPreference(PreferenceSystem.AUTO_CHECK_FOR_UPDATES).equals("true")) {
      SwingWorker checkForUpdates = new SwingWorker() {
        // construct runs on the worker's thread and returns a Map; finished opens the update
        // window only when it holds a latestVersion.
        public Object construct() {
          return SoftwareUpdate.checkForUpdates(windowManager.preferenceSystem);
        }
        // The window is made and shown on the event thread.
        public void finished() {
          Map updateValues = (Map) get();
          if (updateValues.get("latestVersion") != null) {
            SoftwareUpdate softwareUpdate = new SoftwareUpdate(windowManager, thisWorkingDir, windowManager.preferenceSystem, (String)updateValues.get("latestVersion"), (SyndEnclosure)updateValues.get("latestEnclosure"), (List)updateValues.get("changesets"));
            Layout.center(softwareUpdate, -20, 565, 395);
            softwareUpdate.setBounds(softwareUpdate.getX(), softwareUpdate.getY() - 75, softwareUpdate.getWidth(), softwareUpdate.getHeight());
            softwareUpdate.setVisible(true);
          }
        }
      };
      checkForUpdates.start();
    }

  }

}
