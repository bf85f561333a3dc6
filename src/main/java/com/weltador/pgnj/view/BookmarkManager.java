package com.weltador.pgnj.view;

import ch.randelshofer.quaqua.JSheet;

import com.weltador.pgnj.model.Bookmark;
import com.weltador.pgnj.model.PreferenceSystem;
import com.weltador.pgnj.model.Worker;
import com.weltador.pgnj.model.extensions.MySQLWorker;
import com.weltador.pgnj.model.extensions.OracleWorker;
import com.weltador.pgnj.model.extensions.PostgreSQLWorker;
import com.weltador.pgnj.model.extensions.SQLiteWorker;
import com.weltador.pgnj.util.AdvancedKeyListener;
import com.weltador.pgnj.util.FieldWrapper;
import com.weltador.pgnj.util.Layout;
import com.weltador.pgnj.util.SpringUtilities;
import com.weltador.pgnj.util.SwingWorker;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

/**
* @description
* BookmarkManager allows a user to add, update, delete or connect to bookmarks.
* @overview
* BookmarkManager is a JFrame sub class that displays a dialog with settings for
* the database permutations that a user can choose from. Once this information is complete
* BookmarkManager calls the database connection methods and process.
**/
public class BookmarkManager extends JFrame {
	
	// Private
	private static String KEY = "REPLACE_WITH_ENCRYPTION_KEY"; // The key used to encrypt and decrypt passwords.
	private boolean userChange = true; // Used to determine if the user changed a setting or not.
	private boolean rememberPassword = false; // Used to determine if we need to remember the password the user entered.
	private boolean rememberPasswordDisabled = false; // Used to determine if the user can worry about remembering a password or not.
	private Interface ui; // The controller.
	private int defaultAction; // The default action that the ENTER key will execute.
	private JComboBox bookmarksCombo; // A combo box that contains all of the bookmarks.
	private JComboBox driversCombo; // A combo box containing the different types of available drivers.
	private JTextField hostField; // A text field containing the host name.
	private JTextField portField; // A text field containing the port number.
	private JLabel databaseLabel; // A label containing the database specific text, "Database:" or "SID:".
	private JTextField databaseField; // The database to connect to.
	private JTextField usernameField; // The username.
	private JPasswordField passwordField; // A password field to hold the user's provided password.
	private JCheckBox rememberPasswordCheckBox; // A check box that indicates whether the user wants to remember the password or not.
	private JPanel inputPanel; // The panel holding all of the labels and input components.
	private JButton browseButton; // The button to bring up a file browser if SQLite is selected.
	private JButton cancelButton; // The cancel button.
	private JButton addButton; // The add button.
	private JButton deleteButton; // The delete button.
	private JButton updateButton; // The update button.
	private JButton connectAndAddButton; // The connect and add button.
	private JButton connectButton; // The connect button.
	private JProgressBar progressBar; // A progress bar that shows a bar that bounces.
	private Box functionBox; // A box that holds the dialogs main function buttons.
	private SwingWorker currentThread; // The current thread that should we connect, it holds reference to the thread.
	public Vector bookmarks; // A vector of bookmarks.
	private int mode; // The sheets current mode.
	public JSheet wrapper; // The attached sheet wrapper.
	
	// Constants
	public static int CONNECT = 0; // Here we flag that this is opened from a connect action.
	public static int MANAGE = 1; // Here we flag that this is opened from the manage action.
	public static int ADD_ACTION = 1; // Here we identify the action, add, as the default action;
	public static int CONNECT_ACTION = 2; // Here we identify the action, connect, as the default action;
	public static int CONNECT_AND_ADD_ACTION = 3; // Here we identify the action, connect and add, as the default action;
	public static int UPDATE_ACTION = 4; // Here we identify the action, update, as the default action;
	
	public BookmarkManager(Interface ui, int mode) {
		super("Bookmark Manager"); // Create the window.
		this.ui = ui; // Store a reference to the controller.
		// Anonymous listeners below can only capture final locals, so the controller and mode are
		// copied into final variables here.
		this.mode = mode; final Interface uiFinal = ui; final int finalMode = mode; // Store a constant copy to the mode.
		// The listener added below reads driversCombo, the text fields and the buttons, which are
		// assigned further down. It must not fire before they exist; the first programmatic
		// selection happens near the end of the constructor, after every component is built.
		bookmarksCombo = loadBookmarkCombo(); // Load the saved bookmarks.
		bookmarksCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// This stays false while the listener fills fields itself, so code reacting to
				// userChange can tell these changes from the user's edits. It goes back to true
				// only at the end of this listener.
				userChange = false; // The user didn't do it.
				if (finalMode == MANAGE) {
					if (bookmarksCombo.getSelectedItem() instanceof Bookmark) {
						// The bookmark was selected.
						Bookmark bookmark = (Bookmark)bookmarksCombo.getSelectedItem(); // Get the Bookmark object.
						rememberPassword = bookmark.getRememberPassword(); // Remember the password bit.
						// Selecting the driver fires the drivers listener, which overwrites the
						// port with that driver's default and clears SQLite fields. The port and
						// other fields must therefore be set after this line, or the stored values
						// would be lost.
						driversCombo.setSelectedItem(bookmark.getDriver()); // Set the driver.
						hostField.setText(bookmark.getHost()); // Set the host.
						portField.setText(bookmark.getPort()); // Set the port.
						databaseField.setText(bookmark.getDatabase()); // Set the database.
						usernameField.setText(bookmark.getUsername()); // Set the username.
						if (rememberPassword) {
							// Only bookmarks saved with rememberPassword set hold an encrypted
							// password. Others hold an empty string, so decryption runs only on
							// this branch.
							passwordField.setText(new StringEncrypter(KEY).decrypt(bookmark.getPassword())); // Decrypt and set the password.
							rememberPasswordCheckBox.setSelected(true); // Select the checkbox.
						}
						else {
							passwordField.setText(""); // Clear the password field.
							rememberPasswordCheckBox.setSelected(false); // Clear the check box.
						}
						browseButton.setEnabled(false); // Disable the browse button.
						deleteButton.setVisible(true); // Allow the delete button.
						addButton.setVisible(false); // Disable the add button.
						updateButton.setVisible(true); // Allow the update button.
						// In MANAGE mode, a selected bookmark swaps Add for Update and Delete.
						// ENTER then runs update() instead of adding a duplicate.
						defaultAction = UPDATE_ACTION; // Switch the default action to update.
					}
					else {
						hostField.setText(""); // Clear the host field.
						databaseField.setText(""); // Clear the database field.
						usernameField.setText(""); // Clear the username field.
						passwordField.setText(""); // Clear the password field.
						rememberPasswordCheckBox.setSelected(false); // UnSelect the checkbox.
						browseButton.setEnabled(true); // Enable the browse button.
						deleteButton.setVisible(false); // Disable the delete button.
						addButton.setVisible(true); // Allow the add button.
						updateButton.setVisible(false); // Disable the update button.
						defaultAction = ADD_ACTION; // Switch the default action back to add.
						// Load the last selected drivers combo value.
						String lastSelectedDatabaseType = uiFinal.windowManager.preferenceSystem.getPreference(PreferenceSystem.LAST_SELECTED_DATABASE_TYPE);
						if (lastSelectedDatabaseType != null) {
							// This selection fires the drivers listener, which writes the same
							// value back to the preference and resets the port to that driver's
							// default.
							driversCombo.setSelectedItem(lastSelectedDatabaseType);
							if (lastSelectedDatabaseType.equals("Oracle")) {
								databaseLabel.setText("SID:");
							}
							else {
								databaseLabel.setText("Database:");
							}
							if (lastSelectedDatabaseType.equals("SQLite")) {
								hostField.setText("SQLite Databases"); // Place an inactive looking text label in the field.
								hostField.setEnabled(false); // This makes it appear grayed out.
								portField.setEnabled(false); // ""
								usernameField.setEnabled(false); // ""
								passwordField.setEnabled(false); // ""
								rememberPasswordDisabled = true; // So the user doesn't remember the password when clicking the combo box.
								rememberPasswordCheckBox.setEnabled(false); // So the checkbox is appears grayed out.
							}
						}
						else {
							driversCombo.setSelectedItem("PostgreSQL"); // Default selected choice.
						}
						// Index 0 is the "New Connection..." placeholder string. Any other
						// non-Bookmark item is copied into the host field.
						if (bookmarksCombo.getSelectedIndex() > 0) {
							// Ensure not at top of bookmarks combo, "New Connection..."
							hostField.setText((String)bookmarksCombo.getSelectedItem()); // Just in case that a user is adding the same new connection
						}
					}
				}
				else {
					if (bookmarksCombo.getSelectedItem() instanceof Bookmark) {
						// The select bookmark is real.
						Bookmark bookmark = (Bookmark)bookmarksCombo.getSelectedItem(); // Get the Bookmark object.
						rememberPassword = bookmark.getRememberPassword(); // Remember the password bit.
						driversCombo.setSelectedItem(bookmark.getDriver()); // Set the driver.
						hostField.setText(bookmark.getHost()); // Set the host.
						portField.setText(bookmark.getPort()); // Set the port.
						databaseField.setText(bookmark.getDatabase()); // Set the database.
						usernameField.setText(bookmark.getUsername()); // Set the username.
						// Unlike the MANAGE branch, this branch also checks for a null stored
						// password, so a remembered flag without a password leaves the field empty
						// instead of decrypting null.
						if (rememberPassword && bookmark.getPassword() != null) {
							passwordField.setText(new StringEncrypter(KEY).decrypt(bookmark.getPassword())); // Decrypt and set the password.
							rememberPasswordCheckBox.setSelected(true); // Select the checkbox.
						}
						else {
							passwordField.setText(""); // Clear the password field.
							rememberPasswordCheckBox.setSelected(false); // Clear the check box.
						}
						// A saved bookmark is connected to as stored in CONNECT mode, so its
						// connection fields are locked. Only the password and the remember box
						// stay editable.
						driversCombo.setEnabled(false); // So the user doesn't change the driver.
						hostField.setEnabled(false); // So the user doesn't change the host.
						portField.setEnabled(false); // So the user doesn't change the port.
						databaseField.setEnabled(false); // So the user doesn't change the database.
						usernameField.setEnabled(false); // So the user doesn't change the username.
						browseButton.setEnabled(false); // So the user doesn't use the browse button.
						connectAndAddButton.setVisible(false); // So the user doesn't use the connect and add.
						connectButton.setVisible(true); // So the user uses the connect button.
						defaultAction = CONNECT_ACTION; // Switch the default action to connect
					}
					else {
						hostField.setText(""); // Clear the host field.
						databaseField.setText(""); // Clear the database field.
						usernameField.setText(""); // Clear the username field.
						passwordField.setText(""); // Clear the password field.
						rememberPasswordCheckBox.setSelected(false); // UnSelect the checkbox.
						driversCombo.setEnabled(true); // So the user can select the driver.
						hostField.setEnabled(true); // So the user can change the host.
						portField.setEnabled(true); // So the user can change the port.
						databaseField.setEnabled(true); // So the user can change the database.
						usernameField.setEnabled(true); // So the user can change the username.
						// Browse is left disabled here even when the restored driver is SQLite.
						browseButton.setEnabled(false); // So the user can't use the browse button until SQLite is selected.
						connectAndAddButton.setVisible(true); // So the user can connect and add.
						connectButton.setVisible(false); // So the user can't use the connect button.
						defaultAction = CONNECT_AND_ADD_ACTION; // Switch the default action to connect and add.
						// Load the last selected drivers combo value.
						String lastSelectedDatabaseType = uiFinal.windowManager.preferenceSystem.getPreference(PreferenceSystem.LAST_SELECTED_DATABASE_TYPE);
						if (lastSelectedDatabaseType != null) {
							driversCombo.setSelectedItem(lastSelectedDatabaseType);
							if (lastSelectedDatabaseType.equals("Oracle")) {
								databaseLabel.setText("SID:");
							}
							else {
								databaseLabel.setText("Database:");
							}
							if (lastSelectedDatabaseType.equals("SQLite")) {
								hostField.setText("SQLite Databases"); // Place an inactive looking text label in the field.
								hostField.setEnabled(false); // This makes it appear grayed out.
								portField.setEnabled(false); // ""
								usernameField.setEnabled(false); // ""
								passwordField.setEnabled(false); // ""
								rememberPasswordDisabled = true; // So the user doesn't remember the password when clicking the combo box.
								rememberPasswordCheckBox.setEnabled(false); // So the checkbox is appears grayed out.
							}
						}
						else {
							driversCombo.setSelectedItem("PostgreSQL"); // Default selected choice.
						}
						if (bookmarksCombo.getSelectedIndex() > 0) {
							// Ensure not at top of bookmarks combo, "New Connection..."
							hostField.setText((String)bookmarksCombo.getSelectedItem()); // Just in case that a user is adding the same new connection
						}
					}
				}
				userChange = true;
			}
		});
		
		driversCombo = new JComboBox(); // The driver combo box contains all of the driver types available.
		driversCombo.addItem("PostgreSQL");
		driversCombo.addItem("MySQL");
		driversCombo.addItem("Oracle");
		driversCombo.addItem("SQLite");
		driversCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Each driver branch saves the choice as the last selected type, so the next new
				// connection starts with it. It also sets the default port: 5432 for PostgreSQL,
				// 3306 for MySQL and 1521 for Oracle. SQLite has no port.
				if (driversCombo.getSelectedItem().equals("PostgreSQL")) {
					uiFinal.windowManager.preferenceSystem.setPreference(PreferenceSystem.LAST_SELECTED_DATABASE_TYPE, "PostgreSQL");
					portField.setText("5432");
					portField.setEnabled(true);
					databaseLabel.setText("Database:");
					usernameField.setEnabled(true);
					passwordField.setEnabled(true);
					rememberPasswordDisabled = false;
					rememberPasswordCheckBox.setEnabled(true);
					browseButton.setEnabled(false);
					// The host is cleared only when it still holds the SQLite placeholder text, so
					// a host the user typed survives a switch between network drivers.
					if (hostField.getText().equals("SQLite Databases")) {
						hostField.setText("");
					}
					hostField.setEnabled(true);
				}
				else if (driversCombo.getSelectedItem().equals("MySQL")) {
					uiFinal.windowManager.preferenceSystem.setPreference(PreferenceSystem.LAST_SELECTED_DATABASE_TYPE, "MySQL");
					portField.setText("3306");
					portField.setEnabled(true);
					databaseLabel.setText("Database:");
					usernameField.setEnabled(true);
					passwordField.setEnabled(true);
					rememberPasswordDisabled = false;
					rememberPasswordCheckBox.setEnabled(true);
					browseButton.setEnabled(false);
					if (hostField.getText().equals("SQLite Databases")) {
						hostField.setText("");
					}
					hostField.setEnabled(true);
				}
				else if (driversCombo.getSelectedItem().equals("Oracle")) {
					uiFinal.windowManager.preferenceSystem.setPreference(PreferenceSystem.LAST_SELECTED_DATABASE_TYPE, "Oracle");
					portField.setText("1521");
					portField.setEnabled(true);
					databaseLabel.setText("SID:");
					usernameField.setEnabled(true);
					passwordField.setEnabled(true);
					rememberPasswordDisabled = false;
					rememberPasswordCheckBox.setEnabled(true);
					browseButton.setEnabled(false);
					if (hostField.getText().equals("SQLite Databases")) {
						hostField.setText("");
					}
					hostField.setEnabled(true);
				}
				else if (driversCombo.getSelectedItem().equals("SQLite")) {
					uiFinal.windowManager.preferenceSystem.setPreference(PreferenceSystem.LAST_SELECTED_DATABASE_TYPE, "SQLite");
					portField.setText("");
					portField.setEnabled(false);
					databaseLabel.setText("Database:");
					usernameField.setText("");
					usernameField.setEnabled(false);
					passwordField.setText("");
					passwordField.setEnabled(false);
					// SQLite has no credentials, so the remember option is blocked both on the
					// checkbox and on the clickable label, which checks this flag.
					rememberPasswordDisabled = true;
					rememberPasswordCheckBox.setEnabled(false);
					browseButton.setEnabled(true);
					// The host field doubles as a grayed-out label for SQLite. The listeners above
					// look for this exact text, so it must match everywhere.
					hostField.setText("SQLite Databases"); // Place an inactive looking text label in the field.
					hostField.setEnabled(false); // This makes it appear grayed out.
				}
			}
		});
		// Maximum, minimum and preferred sizes are all set to 236 so the layout can neither
		// stretch nor shrink the combo. The height keeps the look-and-feel's preferred value.
		driversCombo.setMaximumSize(new Dimension(236, driversCombo.getPreferredSize().height)); // Fix the width of the combo box.
		driversCombo.setMinimumSize(new Dimension(236, driversCombo.getPreferredSize().height)); //
		driversCombo.setPreferredSize(new Dimension(236, driversCombo.getPreferredSize().height)); //
		
		Box hostAndPort = Box.createHorizontalBox(); // Combines the host field and the port file into one box.
		hostAndPort.add(hostField = new JTextField()); // The host field.
		hostAndPort.add(new JLabel("Port:")); // The port label.
		// The port starts at the PostgreSQL default because PostgreSQL is the first driver item.
		portField = new JTextField("5432"); // The port field.
		portField.setMaximumSize(new Dimension(50, portField.getPreferredSize().height)); // Fix the width of the port field.
		portField.setMinimumSize(new Dimension(50, portField.getPreferredSize().height)); //
		portField.setPreferredSize(new Dimension(50, portField.getPreferredSize().height)); //
		hostAndPort.add(portField); // The port field.
		
		databaseLabel = new JLabel("Database:"); // The database label.
		databaseField = new JTextField(); // The database field.
		databaseField.setMaximumSize(new Dimension(172, databaseField.getPreferredSize().height)); // Fix the width of the database field.
		databaseField.setMinimumSize(new Dimension(172, databaseField.getPreferredSize().height)); //
		databaseField.setPreferredSize(new Dimension(172, databaseField.getPreferredSize().height)); //
		
		Box databaseBox = Box.createHorizontalBox(); // Combines the database field and the browse button into one box.
		browseButton = new JButton("Browse"); // The browse button.
		browseButton.setEnabled(false); // Initially disabled until the user selects SQLite.
		browseButton.putClientProperty("Quaqua.Button.style", "placard"); // Make the button look like an Mac OS X push button.
		browseButton.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent event) {
				databaseField.requestFocus(); // Assign focus to the database field.
				browseForDatabaseFile(); // Run the method that shows the file dialog.
			}
		});
		databaseBox.add(databaseField);
		databaseBox.add(browseButton);
		
		// Clicking the label toggles the box as well. It works through rememberPassword directly,
		// so the flag and the checkbox must stay in step; setSelected also fires the item
		// listener, which sets the same value.
		JLabel rememberLabel = new JLabel("Remember"); // The 'Remember' label to allow clicking that can the check the box.
		rememberLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 11)); // Set the fond, the Mac OS X way.
		rememberLabel.addMouseListener(new MouseAdapter() {
			public void mouseClicked (MouseEvent e) {
				if (!rememberPasswordDisabled) {
					// The label toggles from the flag, not the checkbox. If the two ever differ, a
					// click sets the box to the inverse of the flag.
					rememberPassword = !rememberPassword;
					rememberPasswordCheckBox.setSelected(rememberPassword);
				}
			}
		});
		
		Box rememberPasswordBox = Box.createHorizontalBox(); // Puts the password field, checkbox and label into one box.
		rememberPasswordBox.add(passwordField = new JPasswordField()); // The password field.
		rememberPasswordBox.add(rememberPasswordCheckBox = new JCheckBox()); // The check box.
		rememberPasswordBox.add(rememberLabel); // The label.
		rememberPasswordCheckBox.setSelected(false); // Set unselected initially.
		// rememberPassword follows the checkbox, and add(), update() and connect() read this flag,
		// not the checkbox.
		rememberPasswordCheckBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.DESELECTED) {
					rememberPassword = false;
				}
				else {
					rememberPassword = true;
				}
			}
		});
		
		ArrayList inputList = new ArrayList(); // A list that add all of the labels and components together.
		inputList.add(new FieldWrapper("Bookmark:", bookmarksCombo)); // Label and bookmarks combo box.
		inputList.add(new FieldWrapper("Driver:", driversCombo)); // Label and driver combo box.
		inputList.add(new FieldWrapper("Host:", hostAndPort)); // Label and host & port box.
		inputList.add(new FieldWrapper(databaseLabel, databaseBox)); // Label and database & browse button box.
		inputList.add(new FieldWrapper("Username:", usernameField = new JTextField())); // Label and username field.
		inputList.add(new FieldWrapper("Password:", rememberPasswordBox)); // Label and remember & password box.
		
		// Tried to emulate Mac OS small text system font.
		hostField.setFont(new Font("Lucida Grande", Font.PLAIN, 11));
		portField.setFont(new Font("Lucida Grande", Font.PLAIN, 11));
		databaseField.setFont(new Font("Lucida Grande", Font.PLAIN, 11));
		usernameField.setFont(new Font("Lucida Grande", Font.PLAIN, 11));
		passwordField.setFont(new Font("Lucida Grande", Font.PLAIN, 11));
		
		try {
			// The key listeners call these methods by reflection. executeDefaultAction and cancel
			// must stay public and take no arguments, because getMethod finds only public members.
			// If either lookup fails, the exception is reported and no ENTER or ESCAPE handling is
			// installed.
			Method defaultAction = getClass().getMethod("executeDefaultAction", new Class[0]); // Get the method.
			Method cancelAction = getClass().getMethod("cancel", new Class[0]); // Get the method.
			// The same listener instance is shared by all fields, so ENTER anywhere runs whichever
			// action defaultAction currently names.
			AdvancedKeyListener formListener = new AdvancedKeyListener(KeyEvent.VK_ENTER, defaultAction, this, new Object[0]); // Create an advanced key listener.
			AdvancedKeyListener escapeListener = new AdvancedKeyListener(KeyEvent.VK_ESCAPE, cancelAction, this, new Object[0]); // Create an advanced key listener.
			driversCombo.addKeyListener(formListener); // Add a key listener, enter key.
			hostField.addKeyListener(formListener); // Add a key listener, enter key.
			portField.addKeyListener(formListener); // Add a key listener, enter key.
			databaseField.addKeyListener(formListener); // Add a key listener, enter key.
			usernameField.addKeyListener(formListener); // Add a key listener, enter key.
			passwordField.addKeyListener(formListener); // Add a key listener, enter key.
			driversCombo.addKeyListener(escapeListener); // Add a key listener, escape key.
			hostField.addKeyListener(escapeListener); // Add a key listener, escape key.
			portField.addKeyListener(escapeListener); // Add a key listener, escape key.
			databaseField.addKeyListener(escapeListener); // Add a key listener, escape key.
			usernameField.addKeyListener(escapeListener); // Add a key listener, escape key.
			passwordField.addKeyListener(escapeListener); // Add a key listener, escape key.
		} catch (SecurityException e) {
			ui.appendException(e);
		} catch (NoSuchMethodException e) {
			ui.appendException(e);
		}
		
		inputPanel = SpringUtilities.createDynSpringPanel(inputList); // Create a component panel that will aligned all of the components for us.
		inputPanel.setBorder(new EmptyBorder(10, 10, 10, 10)); // Pad the panel.
		
		if (mode == MANAGE) {
			cancelButton = new JButton("Close");
		}
		else {
			cancelButton = new JButton("Cancel");
		}
		cancelButton.putClientProperty("Quaqua.Button.style", "placard"); // Make the button look like an Mac OS X push button.
		cancelButton.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent event) {
				// While a connection is in progress, Cancel stops that attempt and restores the
				// form instead of closing the sheet. A second press then closes it.
				if (currentThread != null) {
					currentThread.interrupt();
				}
				else {
					cancel();
				}
			}
		}); // Add the cancel function.
		connectAndAddButton = new JButton("Connect"); // Create the connect and add button.
		connectAndAddButton.putClientProperty("Quaqua.Button.style", "placard"); // Make the button look like an Mac OS X push button.
		connectAndAddButton.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent event) {
				// add(true) validates the form, then connects, and saves the new bookmark only
				// after a successful connection.
				add(true);
			}
		}); // Add the connect and add function.
		connectButton = new JButton("Connect"); // Create the connect button.
		connectButton.putClientProperty("Quaqua.Button.style", "placard"); // Make the button look like an Mac OS X push button.
		connectButton.setVisible(false); // Initially not visible.
		connectButton.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent event) {
				// The cast holds because this button is shown only while a Bookmark is selected.
				connect((Bookmark)bookmarksCombo.getSelectedItem(), new String(passwordField.getPassword()), false);
			}
		}); // Add the connect function.
		addButton = new JButton("Add"); // Create the add button.
		addButton.putClientProperty("Quaqua.Button.style", "placard"); // Make the button look like an Mac OS X push button.
		addButton.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent event) {
				add(false);
			}
		}); // Add the add function.
		deleteButton = new JButton("Delete"); // Create the delete button.
		deleteButton.putClientProperty("Quaqua.Button.style", "placard");
		deleteButton.setVisible(false); // Initially not visible.
		deleteButton.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent event){
				delete();
			}
		});
		updateButton = new JButton("Update"); // Create the update button.
		updateButton.putClientProperty("Quaqua.Button.style", "placard"); // Make the button look like an Mac OS X push button.
		updateButton.setVisible(false); // Intially not visible.
		updateButton.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent event) {
				update();
			}
		});
		progressBar = new JProgressBar(); // Create the progress bar.
		progressBar.setFont(new Font("Lucida Grande", Font.PLAIN, 11)); // Set the fond, the Mac OS X way.
		progressBar.setIndeterminate(true); // Make an indeterminate progress bar.
		progressBar.setString("Fetching Database Information"); // Set some text.
		progressBar.setStringPainted(true); // And finally paint the text.
		progressBar.setVisible(false); // Hide the progress bar by default.
		functionBox = Box.createHorizontalBox(); // Create a horizontal box.
		functionBox.putClientProperty("Quaqua.Component.visualMargin", new Insets(5, 5, 5, 5));
		functionBox.setBorder(new MatteBorder (1, 0, 0, 0, new Color(217, 217, 217))); // The divider line between the main window and function box.
		functionBox.add(cancelButton); // Add the cancel button.
		functionBox.add(Box.createHorizontalStrut(5)); // Quick spacing.
		functionBox.add(deleteButton); // Add the delete button.
		functionBox.add(Box.createHorizontalGlue()); // Glue it together.
		// The progress bar sits where the action buttons are, and connect() hides those buttons
		// while it shows the bar.
		functionBox.add(progressBar); // Add the progress bar between the cancel button and connect and add button.
		if (mode == MANAGE) {
			functionBox.add(addButton); // Add the add button.
			functionBox.add(updateButton);
		}
		else {
			functionBox.add(connectAndAddButton); // Add the connect and add button.
			functionBox.add(connectButton); // Add the connect button.
		}
		
		if (mode == CONNECT) {
			defaultAction = CONNECT_AND_ADD_ACTION; // Switch the default action to connect and add.
		}
		else {
			defaultAction = ADD_ACTION; // Switch the default action add.
		}
		
		// new Boolean(String) is true only for "true", ignoring case, so a missing or other value
		// leaves auto-selection off.
		if (mode == CONNECT && new Boolean(ui.windowManager.preferenceSystem.getPreference(PreferenceSystem.AUTO_SELECT_LAST_CONNECTED_BOOKMARK)) &&
				ui.windowManager.preferenceSystem.getPreference(PreferenceSystem.LAST_CONNECTED_BOOKMARK) != null) {
			Bookmark lastConnectedBookmark = getBookmarkById(ui.windowManager.preferenceSystem.getPreference(PreferenceSystem.LAST_CONNECTED_BOOKMARK));
			if (lastConnectedBookmark != null) {
				// This selection fires the bookmarks listener, which fills and locks the form as
				// if the user had picked the bookmark.
				bookmarksCombo.setSelectedItem(lastConnectedBookmark);
			}
		}
		
		JSheet connectionSheet = new JSheet(ui); // Create this window as a sheet.
		wrapper = connectionSheet; // Store a copy of this sheet.
		connectionSheet.getContentPane().add(inputPanel, BorderLayout.CENTER); // Add the layout.
		connectionSheet.getContentPane().add(functionBox, BorderLayout.SOUTH); //
		// The width follows the input panel, but the height is fixed at 260 and the sheet cannot
		// be resized.
		connectionSheet.setSize(inputPanel.getPreferredSize().width, 260); // Size the sheet.
		connectionSheet.setResizable(false); // Make the window not resizable.
		connectionSheet.show(); // Display the window.
	}
	
	private void browseForDatabaseFile() {	
		JFileChooser chooser = new JFileChooser() {
			// Event override.
			protected JDialog createDialog(Component parent) throws HeadlessException {
				JDialog dialog = super.createDialog(parent); // Super call.
				Point point = Layout.findCenter(this, -10); // Find a relative place to center the device.
				dialog.setLocation(point.x, point.y); // Move the location of the dialog.
				return dialog; // Return the dialog.
			}
		}; // Create a file chooser.
		// The dialog blocks until the user closes it. Only an approved choice changes the database
		// field.
		int result = chooser.showOpenDialog(this);
		if (result == JFileChooser.APPROVE_OPTION) {
			File file = chooser.getSelectedFile(); // Get the selected file.
			databaseField.setText(file.getPath()); // Set the file path to our database field.
			databaseField.requestFocus(); // Assign focus to the databaseField.
		}
	}
	
	/**
	 * This is called by reflection from the ENTER key listener and must stay public with no
	 * parameters. An unknown defaultAction value does nothing.
	 */
	public void executeDefaultAction() {
		if (defaultAction == ADD_ACTION) {
			add(false);
		}
		else if (defaultAction == CONNECT_ACTION) {
			connect((Bookmark)bookmarksCombo.getSelectedItem(), new String(passwordField.getPassword()), false);
		}
		else if (defaultAction == CONNECT_AND_ADD_ACTION) {
			add(true);
		}
		else if (defaultAction == UPDATE_ACTION) {
			update();
		}
	}
	
	private JComboBox loadBookmarkCombo() {
		bookmarks = ui.bookmarks.getSortedBookmarks(); // Get all of the saved bookmarks.
		// The vector mixes one String at index 0 with Bookmark objects. Code reading the combo or
		// this vector checks instanceof Bookmark to skip the placeholder.
		bookmarks.add(0, "New Connection..."); // Add the first element of this vector.

		JComboBox bookmarksCombo = new JComboBox(bookmarks); // Create the combo box.
		bookmarksCombo.setMaximumSize(new Dimension(236, bookmarksCombo.getPreferredSize().height)); // Fix the width of the combo box.
		bookmarksCombo.setMinimumSize(new Dimension(236, bookmarksCombo.getPreferredSize().height)); //
		bookmarksCombo.setPreferredSize(new Dimension(236, bookmarksCombo.getPreferredSize().height)); //
		return bookmarksCombo; // Return the combo box for others to use.
	}
	
	/**
	 * Returns the first Bookmark whose id equals the given one, or null when none matches. The
	 * placeholder string is skipped.
	 */
	private Bookmark getBookmarkById(String id) {
		Iterator itr = bookmarks.iterator(); // Iterate over all of the bookmarks.
		while (itr.hasNext()) {
			Object obj = itr.next(); // Get the bookmark.
			if (obj instanceof Bookmark) {
				if (((Bookmark)obj).getId().equals(id)) {
					return (Bookmark)obj; // Return the first bookmark with the given id.
				}
			}
		}
		return null;
	}
	
	/**
	 * Saves the remember-password choice before connecting. When addBookmark is false, the
	 * existing bookmark is updated in storage right away, so a failed connection still keeps the
	 * new choice. When it is true, the bookmark is stored only once the connection succeeds.
	 */
	public void connect(final Bookmark bookmark, final String password, boolean addBookmark) {
		// Connect to a database.
		if (validateSQLiteDatabaseFile(bookmark)) {
			if (rememberPassword) {
				// The password is stored encrypted with KEY, the same key the combo listener uses
				// to decrypt it, so both must match.
				bookmark.setPassword(new StringEncrypter(KEY).encrypt(password)); // Encrypt and set and save the password into the bookmark.
				bookmark.setRememberPassword(true); // Store that the password should always be remembered.
				if (!addBookmark) {
					// Just update the password.
					ui.bookmarks.updateBookmark(bookmark); // Update the bookmark.
				}
			}
			else {
				bookmark.setPassword(""); // Clear the bookmark's password.
				bookmark.setRememberPassword(false); // Store that the password shouldn't be remembered.
				if (!addBookmark) {
					// Just update the password.
					ui.bookmarks.updateBookmark(bookmark); // Update the bookmark.
				}
			}
			final BookmarkManager thisBookmarkManager = this; // Get a copy.
			final JSheet thisWrapper = wrapper; // Hold onto the wrapper.
			final Bookmark finalBookmark = bookmark; // Get a final copy.
			final String finalPassword = password; // Get a final copy.
			// The password field and connect buttons stay disabled until the worker succeeds or
			// interrupt() restores them.
			passwordField.setEnabled(false); // Disable the password field while connecting.
			connectAndAddButton.setVisible(false); // Disable the connect and add button.
			connectButton.setVisible(false); // Disable the connect button.
			progressBar.setVisible(true); // Show the progress bar.
			SwingWorker worker = new SwingWorker() {
				// Each attempt takes a number from the shared counter ui.connectCount. Results are
				// acted on only when that number is still the newest. For example, if attempt 3 is
				// still running when attempt 4 starts, the counter becomes 4, and attempt 3's
				// outcome is ignored because 3 != 4.
				int connectCount; // Used to keep track of the number of threads.
				boolean success; // Holds the success bit.
				public Object construct() {
					// The counter is incremented on the worker thread, under the window's lock so
					// that two attempts never take the same number.
					synchronized (ui) {
						ui.connectCount++; // Increment the counter. Keeps track of what threads need to end.
						connectCount = ui.connectCount; // Get another copy of the connect count for this thread.
					}
					success = false; // Assume the worst.
					try {
						if (currentThread != null) {
							// A new attempt first waits for the previous worker to finish before
							// taking its place as currentThread.
							currentThread.get(); // Wait for the thread to finish.
						}
						currentThread = this; // Hold a copy of this thread, we can interrupt it if the frame is ever closed
						// Create the correct database worker.
						Worker worker = null; // Start null.
						if (finalBookmark.getDriver().equals("PostgreSQL")) {
							worker = new PostgreSQLWorker();
						}
						else if (finalBookmark.getDriver().equals("MySQL")) {
							worker = new MySQLWorker();
						}
						else if (finalBookmark.getDriver().equals("Oracle")) {
							worker = new OracleWorker();
						}
						else if (finalBookmark.getDriver().equals("SQLite")) {
							worker = new SQLiteWorker();
						}
						
						if (worker != null) {
							// We found the driver.
							worker.setUi(ui); // Give the worker a copy of the Interface object.
							// The new driver worker replaces any earlier one on the controller
							// before connecting.
							ui.worker = null; // First make sure this is null.
							ui.worker = worker; // Give the Interface object a copy of the worker.
							String password = finalPassword;
							int opt = JOptionPane.YES_OPTION;
							// A null password triggers a prompt for every driver except SQLite. An
							// empty string counts as a password and skips the prompt.
							if (!finalBookmark.getDriver().equals("SQLite") && password == null) {
								// Except for SQLite, all other 'drivers' require a password
								JPasswordField pass = new JPasswordField(); // Create a password field.
								Object[] msg = {"Enter a password: ", pass}; // Create an option pane message.
								opt = JOptionPane.showConfirmDialog(ui, msg, "", JOptionPane.OK_CANCEL_OPTION); // Call up an option pane for the user to enter their password.
								password = new String(pass.getPassword());
							}
							// The attempt is skipped only when Cancel was pressed. OK, or an
							// unprompted attempt, goes on to connect.
							if (opt != JOptionPane.CANCEL_OPTION) {
								boolean connected;
								if (!finalBookmark.getDriver().equals("SQLite")) {
									connected = worker.connect(finalBookmark.getHost(), finalBookmark.getPort(),
											finalBookmark.getDatabase(), finalBookmark.getUsername(), password); // Connect.
								}
								else {
									// SQLite connects to the database path alone; host, port and
									// credentials are not used.
									connected = worker.connect(finalBookmark.getDatabase());
								}
								// At this point the connection attempt is done.
								if (connectCount == ui.connectCount) {
									if (connected) {
										success = true; // It connected successfully.
										// So, we will finalize the connection in the finished method.
										if (addBookmark) {
											// This adds the bookmark from the outer method, which
											// is the same object as finalBookmark.
											add(bookmark); // Add.
										}
									}
									else {
										success = false;
										JOptionPane.showMessageDialog(ui, "There was an error while trying to connect."); // Show an error message
										// A failed connection resets the form through interrupt()
										// so the user can retry.
										interrupt(); // Cancel all future connection actions.
									}
								}
							}
						}
					} catch (ClassNotFoundException e) {
						// A missing driver class hides the whole sheet instead of restoring the
						// form.
						if (connectCount == ui.connectCount) {
							cleanUp();
							ui.appendException(e); // Append the exception.
						}
					}
					return null;
				}
				// This runs after construct(). Only the newest successful attempt hides the sheet
				// and hands the bookmark to the controller.
				public void finished() {
					if (connectCount == ui.connectCount && success) {
						thisBookmarkManager.wrapper.hide(); // Hide the window.
						ui.finalizeConnection(finalBookmark);
					}
				}
				// Besides stopping the thread, this clears currentThread and ui.worker and shows
				// the button that matches the current selection, so the form is usable again.
				public void interrupt() {
					super.interrupt(); // Super call.
					currentThread = null; // Null the thread.
					ui.worker = null; // Null the database worker.
					passwordField.setEnabled(true); // Re-enable the password.
					passwordField.requestFocus(); // Request that the password have focus.
					if (bookmarksCombo.getSelectedItem() instanceof Bookmark) {
						connectAndAddButton.setVisible(false); // Hide the connect and add button.
						connectButton.setVisible(true); // Show the connect button.
					}
					else {
						connectAndAddButton.setVisible(true); // Show the connect and add button.
						connectButton.setVisible(false); // Hide the connect button.
					}
					progressBar.setVisible(false); // Hide the progress bar.
				}
			};
			worker.start();
		}
	}
	
	/**
	 * This drops the worker reference and hides the sheet. It does not clear ui.attachedDialog.
	 */
	private void cleanUp() {
		currentThread = null; // Return to null.
		wrapper.hide(); // Hide the connection window.
	}
	
	public void add(boolean connect) {
		String driver = (String)driversCombo.getSelectedItem();
		String host = hostField.getText();
		String port = portField.getText();
		String database = databaseField.getText();
		String username = usernameField.getText();
		String password = new String(passwordField.getPassword());
		boolean okayToAdd = true;
		// The checks run in order and only the first failure is reported, with focus moved to that
		// field.
		if (driver != "SQLite" && !port.matches("\\d+")) {
			okayToAdd = false;
			JOptionPane.showMessageDialog(this, "Invalid port number.");
			portField.requestFocus();
		}
		else if (driver != "SQLite" && host.equals("")) {
			okayToAdd = false;
			JOptionPane.showMessageDialog(this, "You must enter a host.");
			hostField.requestFocus();
		}
		else if (database.equals("")) {
			okayToAdd = false;
			JOptionPane.showMessageDialog(this, "You must enter a database.");
			databaseField.requestFocus();
		}
		else if (driver != "SQLite" && username.equals("")) {
			okayToAdd = false;
			JOptionPane.showMessageDialog(this, "You must enter a username.");
			usernameField.requestFocus();
		}
		if (okayToAdd) {
			Bookmark bookmark = new Bookmark();
			// The id is the current time in milliseconds as text, so 1700000000000 becomes
			// "1700000000000".
			bookmark.setId(Long.toString(new Date().getTime())); // Create a long value from the current time as the id.
			bookmark.setDriver(driver);
			bookmark.setHost(host);
			bookmark.setPort(port);
			bookmark.setDatabase(database);
			bookmark.setUsername(username);
			if (rememberPassword) {
				bookmark.setPassword(new StringEncrypter(KEY).encrypt(password));
			}
			else {
				// A forgotten password is stored as an empty string, not null.
				bookmark.setPassword(new String()); // Clear it.
			}
			bookmark.setRememberPassword(rememberPassword); // Store if the password should be remembered.
			if (validateSQLiteDatabaseFile(bookmark)) {
				if (connect) {
					connect(bookmark, password, true); // Connect and add.
				}
				else {
					add(bookmark); // SHould just add.
				}
			}
		}
	}
	
	/**
	 * Stores the bookmark, appends it to the combo and selects it. The selection fires the
	 * bookmarks listener, which switches the form to update or connect mode for it.
	 */
	private void add (Bookmark bookmark) {
		ui.bookmarks.addBookmark(bookmark); // Add the bookmark.
		bookmarksCombo.addItem(bookmark);
		bookmarksCombo.setSelectedItem(bookmark);
	}
	
	/**
	 * When a SQLite bookmark's file is gone, the bookmark is deleted from storage and from the
	 * combo. The form is then reset to a new SQLite connection so the user can browse for the
	 * file.
	 */
	private boolean validateSQLiteDatabaseFile(Bookmark bookmark) {
		// Do a quick validation to make sure that if this is a SQLite bookmark (local file), that the database
		// is in fact there and can be accessed.
		if (bookmark.getDriver().equals("SQLite")) {
			File file = new File(bookmark.getDatabase());
			if (!file.exists()) {
				JOptionPane.showMessageDialog(this, "This database doesn't seem to exist anymore. Please try another.");
				if (bookmark != null) {
					ui.bookmarks.deleteBookmark(bookmark);
					bookmarksCombo.removeItem(bookmark);
					// Selecting index 0 fires the bookmarks listener, which clears the fields and
					// restores the last driver. SQLite is selected again afterwards so the form
					// stays set for a file.
					bookmarksCombo.setSelectedIndex(0);
					bookmarksCombo.requestFocusInWindow();
					driversCombo.setSelectedItem("SQLite");
					databaseField.requestFocus();
				}
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Uses the same checks as add(). It requires a Bookmark to be selected, which holds because
	 * the Update button shows only then.
	 */
	public void update() {
		String driver = (String)driversCombo.getSelectedItem();
		String host = hostField.getText();
		String port = portField.getText();
		String database = databaseField.getText();
		String username = usernameField.getText();
		String password = new String(passwordField.getPassword());
		boolean okayToUpdate = true;
		
		if (driver != "SQLite" && !port.matches("\\d+")) {
			okayToUpdate = false;
			JOptionPane.showMessageDialog(this, "Invalid port number.");
			portField.requestFocus();
		}
		else if (driver != "SQLite" && host.equals("")) {
			okayToUpdate = false;
			JOptionPane.showMessageDialog(this, "You must enter a host.");
			hostField.requestFocus();
		}
		else if (database.equals("")) {
			okayToUpdate = false;
			JOptionPane.showMessageDialog(this, "You must enter a database.");
			databaseField.requestFocus();
		}
		else if (driver != "SQLite" && username.equals("")) {
			okayToUpdate = false;
			JOptionPane.showMessageDialog(this, "You must enter a username.");
			usernameField.requestFocus();
		}
		if (okayToUpdate) {
			// The selected bookmark object is changed in place, so the combo entry reflects the
			// new values without being re-added.
			Bookmark bookmark = (Bookmark)bookmarksCombo.getSelectedItem(); // Get the selected bookmark.
			bookmark.setDriver(driver);
			bookmark.setHost(host);
			bookmark.setPort(port);
			bookmark.setDatabase(database);
			bookmark.setUsername(username);
			if (rememberPassword) {
				bookmark.setPassword(new StringEncrypter(KEY).encrypt(password));
			}
			else {
				bookmark.setPassword(new String()); // Clear it.
			}
			bookmark.setRememberPassword(rememberPassword);
			ui.bookmarks.updateBookmark(bookmark);
			// Reselecting fires the bookmarks listener, which reloads the fields from the saved
			// bookmark.
			bookmarksCombo.setSelectedItem(bookmark);
			bookmarksCombo.requestFocus();
		}
	}
	
	/**
	 * A Bookmark must be selected, which holds because Delete is visible only then. After removal
	 * the selection returns to the placeholder and the listener clears the form.
	 */
	public void delete() {
		Bookmark bookmark = (Bookmark)bookmarksCombo.getSelectedItem(); // Get the selected bookmark.
		ui.bookmarks.deleteBookmark(bookmark); // Delete the bookmark from the bookmarks.
		bookmarksCombo.removeItem(bookmark); // Delete the bookmark from the combo box.
		bookmarksCombo.setSelectedIndex(0); // Reset it's selected value.
		bookmarksCombo.requestFocusInWindow(); // Request focus.
	}
	
	/**
	 * This is called by reflection from the ESCAPE listener and must stay public with no
	 * parameters. It clears the controller's attached dialog before hiding the sheet.
	 */
	public void cancel() {
		ui.attachedDialog = null; // No longer attached.
		wrapper.hide(); // Basically close the connection window.
	}

	/**
	 * Hosts a file chooser in a modal child dialog and registers it as the controller's attached
	 * dialog.
	 */
	public class FileDialogWrapper extends JDialog {
		public FileDialogWrapper(BookmarkManager bookmarkManager, JFileChooser fileChooser) {
			super(bookmarkManager); // Make it a child of the select bookmark window.
			ui.attachedDialog = this; // Tell the Interface that this window is now the attached dialog.
			getContentPane().add(fileChooser, BorderLayout.CENTER); // Put the file chooser into the middle.
			setSize(fileChooser.getPreferredSize()); // Set the size of the window.
			// The mrj.version property is set on Mac OS X Java runtimes. There the dialog is
			// undecorated and placed at the top of the controller's content pane, centred
			// horizontally. For a window 800 wide with a 400-wide chooser, x is the window's x
			// plus 400 - 200. The y offset is the window height minus the content pane height, the
			// space taken by the title bar.
			if (System.getProperty("mrj.version") != null) {
				setLocation(
						ui.getX() + ui.getWidth()/2 - fileChooser.getPreferredSize().width/2,
						ui.getY() + (ui.getHeight() - ui.getContentPane().getHeight())
				); // Center the dialog.
				setUndecorated(true); // Mac OS X sheet.
			}
			setModal(true); // Ensure that it's a modal class.
			setResizable(false); // Make it not resizable.
			// The dialog is modal, so this call blocks until it closes and the constructor returns
			// only afterwards.
			setVisible(true); // Make it visible.
		}
	}
}
