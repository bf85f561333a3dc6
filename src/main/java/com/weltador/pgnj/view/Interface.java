package com.weltador.pgnj.view;

import ch.randelshofer.quaqua.JSheet;
import ch.randelshofer.quaqua.SheetEvent;
import ch.randelshofer.quaqua.SheetListener;

import com.weltador.pgnj.model.Bookmark;
import com.weltador.pgnj.model.BookmarkSystem;
import com.weltador.pgnj.model.Column;
import com.weltador.pgnj.model.ExceptionLogger;
import com.weltador.pgnj.model.Exporter;
import com.weltador.pgnj.model.NonEditableTableModel;
import com.weltador.pgnj.model.PreferenceSystem;
import com.weltador.pgnj.model.Table;
import com.weltador.pgnj.model.Trie;
import com.weltador.pgnj.model.Worker;
import com.weltador.pgnj.model.extensions.CSVExporter;
import com.weltador.pgnj.model.extensions.HTMLExporter;
import com.weltador.pgnj.model.extensions.SQLExporter;
import com.weltador.pgnj.model.extensions.TSVExporter;
import com.weltador.pgnj.model.extensions.TableListExporter;
import com.weltador.pgnj.model.extensions.XMLExporter;
import com.weltador.pgnj.util.ColumnResizer;
import com.weltador.pgnj.util.HorizontalScrollListener;
import com.weltador.pgnj.util.MutableAction;
import com.weltador.pgnj.util.SwingWorker;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * program's actual user interface.
 */
public class Interface extends JFrame {
	/**
	 * Part of the subject line that sendEmail builds.
	 */
	public static String VERSION = "1.2.0 Preview";
	/**
	 * Platform menu shortcut modifier, used for menu accelerators.
	 */
	public static int MOD_KEY = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
	public WindowManager windowManager;
	private File workingDir;
	protected Worker worker;
	protected Bookmark currentBookmark;
	protected int connectCount;
	private ExceptionLogger logger;
	protected BookmarkSystem bookmarks;
	protected Vector historyVector;
	protected int historyPlaceHolder;
	protected JDialog attachedDialog;
	private Menu menuBar;
	// tabs and query editors
	public JTree databaseTree;
	private DefaultMutableTreeNode root;
	private boolean detailed;
	private JTable fieldsTable;
	private JTable indicesTable;
	private JTable foreignKeysTable;
	private JPanel fieldsPanel;
	private JPanel indicesPanel;
	private JPanel foreignKeysPanel;
	private JToggleButton fieldsButton;
	private JToggleButton indicesButton;
	private JToggleButton foreignKeysButton;
	private JSplitPane sidebarSplit;
	private JPanel mainPanel;
	private JSplitPane applicationSplit;
	public QueryEditor queryEditor;
	public Cursor dropCursor;

	public Interface(WindowManager windowManager, ExceptionLogger logger,
			File workingDir) {
		// general
		super("PGnJ");
		this.windowManager = windowManager;
		this.logger = logger;
		this.connectCount = -1;
		final Toolkit toolkit = Toolkit.getDefaultToolkit();
		// Image paths come from images/ in dev mode and from the app bundle's resource folder
		// otherwise.
		final Image dropCursorImg = toolkit.getImage(
				(windowManager.devMode ? "images/" : "PGnJ.app/Contents/Resources/Java/") + 
					"drop-cursor.png");
		// The cursor hotspot is the image's top-left corner.
		dropCursor = toolkit.createCustomCursor(dropCursorImg, new Point(0, 0),
				"DropCursor");
		historyVector = new Vector();
		// -1 means there is no current place in the history.
		historyPlaceHolder = -1;
		attachedDialog = null;

		// working directory
		setWorkingDir(workingDir);

		setWorker(worker);

		// system files
		bookmarks = new BookmarkSystem(new File(workingDir.getPath()
				+ getSeparator() + "bookmarks.xml"));

		// tree
		final Interface thisInterface = this;
		root = new DefaultMutableTreeNode();
		databaseTree = new JTree(root);
		databaseTree.setBackground(new Color(214, 221, 229));
		databaseTree.setCellRenderer(new TreeCellRenderer((windowManager.devMode ? "images/" : "PGnJ.app/Contents/Resources/Java/")));
		// A toggle click count of 0 stops a double-click from expanding or collapsing the row, so
		// the double-click can open the data or sequence view instead.
		databaseTree.setToggleClickCount(0);
		// The tree stays hidden until a connection is shown.
		databaseTree.setVisible(false);
		databaseTree.setFont(new Font("Lucida Grande", Font.PLAIN, 11));
		databaseTree.addMouseListener(new MouseAdapter() {
			// A press selects a row only when it falls strictly inside that row's vertical bounds.
			// A press below the last row clears the selection.
			public void mousePressed(MouseEvent e) {
				final int closestRow = databaseTree.getClosestRowForLocation(e
						.getX(), e.getY());
				final Rectangle closestRowBounds = databaseTree
						.getRowBounds(closestRow);
				if (e.getY() > closestRowBounds.getY()
						&& e.getY() < closestRowBounds.getY()
								+ closestRowBounds.getHeight()) {
					final DefaultMutableTreeNode rightClickedNode = (DefaultMutableTreeNode) (databaseTree
							.getClosestPathForLocation(e.getX(), e.getY()))
							.getLastPathComponent();
					// Rows with children are selected on any press right of their left edge. Leaf
					// rows are selected here only on a popup gesture, so the right-clicked row is
					// the one mouseClicked builds its menu for.
					if (rightClickedNode.getDepth() > 0
							&& e.getX() > closestRowBounds.getX()) {
						databaseTree.setSelectionRow(closestRow);
					} else {
						if (e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3
								|| e.isControlDown()) {
							databaseTree.setSelectionRow(closestRow);
						}
					}
				} else {
					databaseTree.setSelectionRow(-1);
				}
			}

			public void mouseClicked(MouseEvent e) {
				updateDetailedInfoPane();
				final DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) databaseTree
						.getLastSelectedPathComponent();
				// Depth 0 means a leaf row, and its user object is cast to Table without a check.
				// Every leaf the catalog produces must therefore hold a Table.
				if (selectedNode != null && selectedNode.getDepth() == 0) {
					// Control-click counts as a secondary click, the same as the right button.
					if (e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3
							|| e.isControlDown()) {
						final JPopupMenu popup = new JPopupMenu();
						JMenuItem menuItem = null;
						if (((Table) selectedNode.getUserObject()).getType()
								.equals(Table.TABLE)) {
							menuItem = new JMenuItem(new MutableAction(
									thisInterface, "editData", "Edit Data"));
						} else if (((Table) selectedNode.getUserObject())
								.getType().equals(Table.VIEW)) {
							menuItem = new JMenuItem(new MutableAction(
									thisInterface, "editData", "View Data"));
						} else if (((Table) selectedNode.getUserObject())
								.getType().equals(Table.SEQUENCE)) {
							menuItem = new JMenuItem(new MutableAction(
									thisInterface, "alterSequence",
									"Alter Sequence"));
						}
						if (menuItem != null) {
							menuItem.setFont(new Font("Lucida Grande",
									Font.PLAIN, 11));
							popup.add(menuItem);
							popup.show(databaseTree, e.getX(), e.getY());
						}
					} else if (e.getClickCount() > 1) {
						if (((Table) selectedNode.getUserObject()).getType()
								.equals(Table.TABLE)
								|| ((Table) selectedNode.getUserObject())
										.getType().equals(Table.VIEW)) {
							// Returns to the default view first, so an open data browser is closed
							// before the new view is opened.
							showDefaultRight();
							editData();
						} else if (((Table) selectedNode.getUserObject())
								.getType().equals(Table.SEQUENCE)) {
							showDefaultRight();
							alterSequence();
						}
					}
				}
			}
		});
		databaseTree.addKeyListener(new KeyListener() {
			// Uses key release, so the selection has already moved on arrow keys before the detail
			// pane updates. Enter opens the selected table's data.
			public void keyReleased(KeyEvent e) {
				updateDetailedInfoPane();
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					editData();
				}
			}

			public void keyPressed(KeyEvent e) {
			}

			public void keyTyped(KeyEvent e) {
			}
		});
		detailed = false;

		// query editor
		queryEditor = new QueryEditor(this);
		// Tab from the tree moves to the query editor's input.
		databaseTree.setNextFocusableComponent(queryEditor.getInput());

		// setup
		final JScrollPane tablesScroll = new JScrollPane(databaseTree);
		tablesScroll.setBorder(null);
		tablesScroll
				.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		tablesScroll
				.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		JScrollPane fieldsScroll = null;
		
		// fields panel
		fieldsTable = new JTable();
		fieldsTable.setFocusable(false);
		fieldsTable.setFont(new Font("Lucida Grande", Font.PLAIN, 11));
		fieldsTable.putClientProperty("Quaqua.Table.style", "striped");
		fieldsPanel = new JPanel(new BorderLayout());
		fieldsScroll = new JScrollPane(fieldsTable);
		fieldsPanel.add(fieldsScroll, BorderLayout.CENTER);
		// Each detail pane is fixed at 230 x 145.
		Dimension fieldsPanelSize = new Dimension(230, 145);
		fieldsPanel.setMaximumSize(fieldsPanelSize);
		fieldsPanel.setMinimumSize(fieldsPanelSize);
		fieldsPanel.setPreferredSize(fieldsPanelSize);
		fieldsScroll.setBorder(new EmptyBorder(0, 0, 0, 0));
		fieldsPanel.setBorder(null);
		fieldsTable.setBorder(null);
		// The preference must return a non-null string. Horizontal wheel scrolling is added only
		// when it is exactly "true".
		if (windowManager.preferenceSystem.getPreference(PreferenceSystem.USE_EXPERIMENTAL_HORIZONTAL_SCROLLING).equals("true")) {
			fieldsScroll.addMouseWheelListener(new HorizontalScrollListener(fieldsScroll));
		}
		
		// indices panel
		indicesTable = new JTable();
		indicesTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		indicesTable.setFocusable(false);
		indicesTable.setFont(new Font("Lucida Grande", Font.PLAIN, 11));
		indicesTable.putClientProperty("Quaqua.Table.style", "striped");
		indicesPanel = new JPanel(new BorderLayout());
		JScrollPane indicesScroll = new JScrollPane(indicesTable);
		indicesPanel.add(indicesScroll, BorderLayout.CENTER);
		Dimension indicesPanelSize = new Dimension(230, 145);
		indicesPanel.setMaximumSize(indicesPanelSize);
		indicesPanel.setMinimumSize(indicesPanelSize);
		indicesPanel.setPreferredSize(indicesPanelSize);
		indicesScroll.setBorder(new EmptyBorder(0, 0, 0, 0));
		indicesPanel.setBorder(null);
		indicesTable.setBorder(null);
		if (windowManager.preferenceSystem.getPreference(PreferenceSystem.USE_EXPERIMENTAL_HORIZONTAL_SCROLLING).equals("true")) {
			indicesScroll.addMouseWheelListener(new HorizontalScrollListener(indicesScroll));
		}

		// foreign keys panel
		foreignKeysTable = new JTable();
		foreignKeysTable.setFocusable(false);
		foreignKeysTable.setFont(new Font("Lucida Grande", Font.PLAIN, 11));
		foreignKeysTable.putClientProperty("Quaqua.Table.style", "striped");
		foreignKeysPanel = new JPanel(new BorderLayout());
		JScrollPane foreignKeysScroll = new JScrollPane(foreignKeysTable);
		foreignKeysPanel.add(foreignKeysScroll, BorderLayout.CENTER);
		Dimension foreignKeysPanelSize = new Dimension(230, 145);
		foreignKeysPanel.setMaximumSize(foreignKeysPanelSize);
		foreignKeysPanel.setMinimumSize(foreignKeysPanelSize);
		foreignKeysPanel.setPreferredSize(foreignKeysPanelSize);
		foreignKeysScroll.setBorder(new EmptyBorder(0, 0, 0, 0));
		foreignKeysPanel.setBorder(null);
		foreignKeysTable.setBorder(null);
		if (windowManager.preferenceSystem.getPreference(PreferenceSystem.USE_EXPERIMENTAL_HORIZONTAL_SCROLLING).equals("true")) {
			foreignKeysScroll.addMouseWheelListener(new HorizontalScrollListener(foreignKeysScroll));
		}
		
		// tabs for side bar
		sidebarSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		sidebarSplit.putClientProperty("Quaqua.SplitPane.style", "bar");
		// The tree starts 406 px tall. A resize weight of 1 gives all extra height to the tree.
		sidebarSplit.setDividerLocation(406);
		sidebarSplit.setResizeWeight(1);
		sidebarSplit.setTopComponent(tablesScroll);
		sidebarSplit.setBottomComponent(fieldsPanel);

		// action bar
		JToolBar actionBar = new JToolBar();
		actionBar.setBorder(new MatteBorder(1, 0, 0, 0, new Color(188,188,188)));
		actionBar.setFloatable(false);
		actionBar.setOrientation(JToolBar.HORIZONTAL);
		fieldsButton = new JToggleButton();
		fieldsButton.setIcon(new ImageIcon((windowManager.devMode ? "images/" : "PGnJ.app/Contents/Resources/Java/") + 
				"/fields.gif"));
		fieldsButton.putClientProperty("Quaqua.Button.style", "toolBarTab");
		fieldsButton.setSelected(true);
		actionBar.add(fieldsButton);
		indicesButton = new JToggleButton();
		indicesButton.setIcon(new ImageIcon((windowManager.devMode ? "images/" : "PGnJ.app/Contents/Resources/Java/") + 
				"/indices.gif"));
		indicesButton.putClientProperty("Quaqua.Button.style", "toolBarTab");
		actionBar.add(indicesButton);
		foreignKeysButton = new JToggleButton();
		foreignKeysButton.setIcon(new ImageIcon((windowManager.devMode ? "images/" : "PGnJ.app/Contents/Resources/Java/") + 
				"/foreign-keys.gif"));
		foreignKeysButton.putClientProperty("Quaqua.Button.style", "toolBarTab");
		actionBar.add(foreignKeysButton);
		final Interface finalUi = this;

		applicationSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		final JLabel dragHandle = new JLabel("||");
		dragHandle.setCursor(new Cursor(Cursor.E_RESIZE_CURSOR));
		dragHandle.setForeground(new Color(98, 98, 98));
		dragHandle.addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent e) {
				finalUi.setCursor(new Cursor(Cursor.E_RESIZE_CURSOR));
			}
			public void mouseExited(MouseEvent e) {
				finalUi.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});
		dragHandle.addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseDragged(MouseEvent e) {
				finalUi.setCursor(new Cursor(Cursor.E_RESIZE_CURSOR));
				// The event's x is measured from the drag handle itself, so adding it moves the
				// divider by the drag distance. The divider never goes to 175 px or less. For
				// example, from 210 a drag of -40 would give 170 and is ignored.
				if ((applicationSplit.getDividerLocation() + e.getX()) > 175) {
					applicationSplit.setDividerLocation(applicationSplit.getDividerLocation() + e.getX());
				}
			}
		});
		actionBar.add(Box.createHorizontalGlue());
		actionBar.add(dragHandle);
		fieldsButton.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				showFields();
			}
		});
		indicesButton.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				showIndices();
			}
		});
		foreignKeysButton.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				showForeignKeys();
			}
		});
		
		// side bar layout
		final JPanel sideBar = new JPanel(new BorderLayout());
		sideBar.setBorder(null);
		sideBar.add(sidebarSplit, BorderLayout.CENTER);
		sideBar.add(actionBar, BorderLayout.SOUTH);

		applicationSplit.putClientProperty("Quaqua.SplitPane.style", "bar");
		applicationSplit.setDividerSize(1);
		applicationSplit.setDividerLocation(210);
		applicationSplit.setLeftComponent(sideBar);
		applicationSplit.setRightComponent(queryEditor);
		// interface behaviors
		getContentPane().add(applicationSplit, BorderLayout.CENTER);
		this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		menuBar = new Menu(this, true);
		this.setJMenuBar(menuBar);

		// setup frame size and location from last opened window
		if (new Boolean(windowManager.preferenceSystem
				.getPreference(PreferenceSystem.REMEMBER_WINDOW_SIZE_AND_POSITION))) {
			int w = 0, h = 0;
			try {
				w = Integer
						.parseInt(windowManager.preferenceSystem
								.getPreference(PreferenceSystem.LAST_WINDOW_WIDTH));
				h = Integer
						.parseInt(windowManager.preferenceSystem
								.getPreference(PreferenceSystem.LAST_WINDOW_HEIGHT));
			} catch (NumberFormatException e) {
				setSize(900, 600);
			}
			// Falls back to 900 x 600 when both stored values are missing or zero. A failed parse
			// leaves the value at 0.
			if ((w + h) > 0) {
				setSize(w, h);
			} else {
				setSize(900, 600);
			}
		} else {
			setSize(900, 600);
		}

		// component behaviors
		this.addComponentListener(new ComponentAdapter() {
			public void componentMoved(ComponentEvent e) {
				if (attachedDialog != null) {
					if (System.getProperty("mrj.version") != null) {
						// Keeps an attached dialog centred horizontally and at the top of the
						// content pane while the frame moves, only when mrj.version is set.
						// Example: frame x 100, width 900, dialog width 400 gives dialog x 100 +
						// 450 - 200 = 350.
						attachedDialog.setLocation(Interface.this.getX()
								+ (Interface.this.getWidth() / 2)
								- (attachedDialog.getWidth() / 2),
								Interface.this.getY()
										+ (Interface.this.getHeight() - Interface.this
												.getContentPane().getHeight()));
					}
				}
			}
		});
		// Closing goes through the window manager rather than disposing the frame directly.
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				closeWindow();
			}
		});
	}

	/**
	 * quaqua friendly message dialog
	 */
	public void showSheet(String message, int messageType) {
		String optionPaneCSS = UIManager.getString("OptionPane.css");
		if (optionPaneCSS == null) {
			optionPaneCSS = new String();
		}
		// A single OK button; the listener ignores the answer.
		JOptionPane pane = new JOptionPane(message, messageType);
		Object[] options = { "OK" };
		pane.setOptions(options);
		pane.setInitialValue(options[0]);
		pane.putClientProperty("Quaqua.OptionPane.destructiveOption",
				new Integer(2));
		JSheet.showSheet(pane, this, new SheetListener() {
			public void optionSelected(SheetEvent evt) {
				return;
			}
		});
	}

	/**
	 * append an exception to the logger. Creates new logger if it hasnt been
	 * started yet.
	 */
	public void appendException(Exception e) {
		if (logger != null) {
			logger.append(e);
		} else {
			try {
				File log = new File(workingDir.getPath()
						+ System.getProperty("file.separator") + "log.txt");
				if (!log.exists()) {
					log.createNewFile();
				}
				System.setErr(new PrintStream(new BufferedOutputStream(
						new FileOutputStream(log, true)), true));
				logger = new ExceptionLogger();
			} catch (FileNotFoundException fnfe) {
				fnfe.printStackTrace();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
			logger = new ExceptionLogger();
			logger.append(e);
		}
	}

	/**
	 * get worker
	 */
	public Worker getWorker() {
		return worker;
	}

	/**
	 * set worker
	 */
	public void setWorker(Worker worker) {
		this.worker = worker;
	}

	/**
	 * get the working directory
	 */
	public File getWorkingDir() {
		return workingDir;
	}

	/**
	 * set the working directory
	 */
	public void setWorkingDir(File workingDir) {
		this.workingDir = workingDir;
	}

	/**
	 * get the system dependent file separator
	 */
	public String getSeparator() {
		return System.getProperty("file.separator");
	}

	/**
	 * connect to database, if currently connected, confirm disconnection
	 */
	public void connect() {
		// When connected, the user must confirm first. Only the "Disconnect" answer closes the
		// worker. A dismissed sheet gives null and keeps the connection.
		if (worker != null) {
			final Interface thisInterface = this;
			final JOptionPane pane = new JOptionPane(
					"<html>"
							+ UIManager.getString("OptionPane.css")
							+ "<b>You are currently connected to a database.</b>"
							+ "<p>Are you sure you want to disconnect?",
					JOptionPane.PLAIN_MESSAGE);
			final Object[] options = { "Disconnect", "Don't Disconnect" };
			pane.setOptions(options);
			pane.setInitialValue(options[0]);
			// Quaqua client property naming option index 1.
			pane.putClientProperty("Quaqua.OptionPane.destructiveOption",
					new Integer(1));
			pane.setIcon(new ImageIcon((windowManager.devMode ? "images/" : "PGnJ.app/Contents/Resources/Java/") + "icon.png"));
			JSheet.showSheet(pane, this, new SheetListener() {
				public void optionSelected(SheetEvent evt) {
					final Object value = evt.getValue();
					if (value != null && value.equals("Disconnect")) {
						worker.close();
						worker = null;
						currentBookmark = null;
						cleanUp();
						new BookmarkManager(thisInterface,
								BookmarkManager.CONNECT);
					}
				}
			});
		} else {
			cleanUp();
			new BookmarkManager(this, BookmarkManager.CONNECT);
		}
	}

	/**
	 * cleans up the UI and various data between connection switches
	 */
	protected void cleanUp() {
		showDefaultRight();
		historyVector = new Vector();
		fieldsTable.setModel(new DefaultTableModel());
		indicesTable.setModel(new DefaultTableModel());
		foreignKeysTable.setModel(new DefaultTableModel());
		queryEditor.cleanUp();
		queryEditor.setEnabled(false);
		queryEditor.setSQL("");
		this.setTitle("PGnJ");
		root = new DefaultMutableTreeNode();
		databaseTree.requestFocus();
		databaseTree.setModel(new DefaultTreeModel(root));
		databaseTree.setVisible(false);
	}

	/**
	 * responsible only for showing the new connection
	 */
	protected void finalizeConnection(final Bookmark bookmark) {
		// save last connected bookmark
		SwingWorker setLastConnected = new SwingWorker() {
			public Object construct() {
				windowManager.preferenceSystem.setPreference(
						PreferenceSystem.LAST_CONNECTED_BOOKMARK, bookmark
								.getId());
				return null;
			}

			public void finished() {
				return;
			}
		};
		setLastConnected.start();

		// update database tree
		updateDatabaseTree(bookmark.getDatabase(), null, null);
		databaseTree.setVisible(true);

		// refresh query editor
		attachedDialog = null;
		// The worker must already be set here, because its connection name is used for the title.
		this.setTitle("PGnJ - Connected to " + worker.getConnectionName());
		queryEditor.setEnabled(true);
		currentBookmark = bookmark;
		queryEditor.requestFocus();
		// After 500 ms the query editor asks for focus again if it does not have it, in case
		// something took focus while the connection finished.
		SwingWorker fixFocus = new SwingWorker() {
			public Object construct() {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
				if (!queryEditor.hasFocus()) {
					queryEditor.requestFocus();
				}
				return null;
			}

			public void finished() {
			}
		};
		fixFocus.start();
	}

	/**
	 * focus the database tree
	 */
	public void focusOnDatabaseTree() {
		databaseTree.requestFocus();
		// Selects the first row when nothing is selected, so there is a path to scroll to.
		if (databaseTree.getLastSelectedPathComponent() == null) {
			databaseTree.setSelectionRow(0);
		}
		databaseTree.scrollRowToVisible(databaseTree.getRowForPath(databaseTree
				.getSelectionPath()));
	}

	/**
	 * focus the appropriate filter bar for data browser or library, otherwise
	 * do nothing.
	 */
	public void focusOnFilterBar() {
		// The filter field of a data browser is focused only while connected. The script library's
		// search field is focused whether or not a connection is open.
		if (worker != null && applicationSplit.getRightComponent() instanceof DataBrowser) {
			((DataBrowser)(applicationSplit.getRightComponent())).whereField.requestFocus();
		} else if (applicationSplit.getRightComponent() instanceof ScriptLibrary) {
			((ScriptLibrary)(applicationSplit.getRightComponent())).searchField.requestFocus();
		}
	}
	
	/**
	 * refresh the database tree
	 */
	public void refresh() {
		if (worker != null) {
			// This local named worker hides the field inside refresh. The database work runs
			// through updateDatabaseTree, which uses the field.
			final SwingWorker worker = new SwingWorker() {
				public Object construct() {
					/*
					 * remember which nodes were expanded and which node was
					 * selected so they can be restored after reloading.
					 */
					DefaultMutableTreeNode selectedNode = null;
					// Expanded paths and the selection are read before the model is swapped,
					// because the new model replaces the nodes they point to.
					Enumeration expandedNodes = databaseTree.getExpandedDescendants(new TreePath(root));
					if (databaseTree.getSelectionCount() > 0) {
						selectedNode = (DefaultMutableTreeNode) databaseTree.getLastSelectedPathComponent();
					}
					root = new DefaultMutableTreeNode();
					databaseTree.setModel(new DefaultTreeModel(root));

					// update database tree
					updateDatabaseTree(currentBookmark.getDatabase(), expandedNodes, selectedNode);
					databaseTree.setVisible(true);
					fieldsTable.setModel(new DefaultTableModel());
					indicesTable.setModel(new DefaultTableModel());
					foreignKeysTable.setModel(new DefaultTableModel());
					return null;
				}

				public void finished() {
					return;
				}
			};
			worker.start();
		}
	}

	/**
	 * update the database tree with given components
	 */
	private void updateDatabaseTree(String database, Enumeration expandedNodes,
			DefaultMutableTreeNode toSelect) {
		try {
			// A fresh Trie replaces the dictionary before the catalog is loaded.
			worker.dictionary = new Trie();
			root = worker.loadCatalog(database, false);
			databaseTree.setModel(new DefaultTreeModel(root));

			if (expandedNodes != null) {
				while (expandedNodes.hasMoreElements()) {
					TreePath expandedNode = (TreePath) expandedNodes
							.nextElement();
					// Expansion is restored by matching node names across the whole rebuilt tree.
					// Every node with the same name as an expanded one is expanded, and each
					// expanded path costs a full depth-first walk.
					for (Enumeration enumeration = root.depthFirstEnumeration(); enumeration
							.hasMoreElements();) {
						DefaultMutableTreeNode node = (DefaultMutableTreeNode) enumeration
								.nextElement();
						if (node.toString().equals(
								expandedNode.getLastPathComponent().toString())) {
							databaseTree
									.expandPath(new TreePath(node.getPath()));
						}
					}
				}
			}

			for (Enumeration enumeration = root.depthFirstEnumeration(); enumeration
					.hasMoreElements();) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) enumeration
						.nextElement();
				// Selection is matched by name too. If several nodes share the name, each is
				// selected in turn and the last match in depth-first order stays selected.
				if (toSelect != null
						&& node.toString().equals(toSelect.toString())) {
					databaseTree.setSelectionPath(new TreePath(node.getPath()));
					databaseTree.scrollRowToVisible(databaseTree
							.getRowForPath(databaseTree.getSelectionPath()));
					updateDetailedInfoPane();
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			appendException(e);
		}
	}

	/**
	 * turns off detailed field and index information
	 */
	public void hideExtendedDetails() {
		// The menu item is rebuilt so its label and action flip, while Cmd/Ctrl-D stays bound.
		detailed = false;
		updateDetailedInfoPane();
		menuBar.viewMenu.remove(menuBar.extendedDetails);
		menuBar.extendedDetails = new JMenuItem(new MutableAction(this, "showExtendedDetails", "More Column Details"));
		menuBar.extendedDetails.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, MOD_KEY));
		menuBar.viewMenu.add(menuBar.extendedDetails);
	}
	
	/**
	 * turns on detailed field and index information
	 */
	public void showExtendedDetails() {
		detailed = true;
		updateDetailedInfoPane();
		menuBar.viewMenu.remove(menuBar.extendedDetails);
		menuBar.extendedDetails = new JMenuItem(new MutableAction(this, "hideExtendedDetails", "Less Column Details"));
		menuBar.extendedDetails.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, MOD_KEY));
		menuBar.viewMenu.add(menuBar.extendedDetails);
	}

	/**
	 * updates the detailed info pane (fields, indices, foreign keys) based on
	 * the currently selected table in the database tree.
	 */
	private void updateDetailedInfoPane() {
		final DefaultMutableTreeNode node = (DefaultMutableTreeNode) databaseTree
				.getLastSelectedPathComponent();
		if (node != null && node.getUserObject() instanceof Table) {
			final Table table = (Table) node.getUserObject();
			// The columns load on a background thread. finished() runs afterwards and rebuilds the
			// fields table if it still shows more rows than this table has columns. For example,
			// 12 rows left over from the previous table when this one has 5 columns.
			SwingWorker threaded = new SwingWorker() {
				public Object construct() {
					constructFields();
					// INDICES
					ArrayList columns = table.getColumns();
					Vector indicesHeaders = new Vector();
					indicesHeaders.add("field");
					indicesHeaders.add("name");
					Vector indices = new Vector();
					for (Iterator itr = columns.iterator(); itr.hasNext();) {
						Column column = (Column) itr.next();
						// The indices pane lists primary key columns only, each with its key name.
						if (column.isPrimaryKey()) {
							Vector field = new Vector();
							field.add(column.getName());
							field.add(column.getPrimaryKeyName());
							indices.add(field);
						}
					}
					indicesTable.setModel(new NonEditableTableModel(indices,
							indicesHeaders));
					if (detailed) {
						foreignKeysTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
					} else {
						foreignKeysTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
					}

					// FOREIGN KEYS
					Vector fkHeaders = new Vector();
					fkHeaders.add("field");
					fkHeaders.add("fk table");
					fkHeaders.add("fk field");
					if (detailed) {
						fkHeaders.add("name");
					}
					Vector fks = new Vector();
					for (Iterator itr = columns.iterator(); itr.hasNext();) {
						Column column = (Column) itr.next();
						if (column.isImportedKey()) {
							Vector field = new Vector();
							field.add(column.getName());
							field.add(column.getFkTable());
							field.add(column.getFkField());
							if (detailed) {
								field.add(column.getImportedKeyName());
							}
							fks.add(field);
						}
					}
					foreignKeysTable.setModel(new NonEditableTableModel(fks,
							fkHeaders));
					if (detailed) {
						ColumnResizer
								.adjustColumnPreferredWidths(foreignKeysTable);
					}
					return null;
				}

				public void finished() {
					DefaultMutableTreeNode node = (DefaultMutableTreeNode) databaseTree
							.getLastSelectedPathComponent();
					if (node != null
							&& node.getUserObject() instanceof Table
							&& ((fieldsTable.getRowCount()) > table
									.getColumns().size())) {
						constructFields();
					}
				}

				private void constructFields() {
					// Details load once per table. The loaded flag is set only after a successful
					// load, so a failed load is tried again on the next selection.
					if (!table.isLoaded()) {
						try {
							worker.loadTableDetails(currentBookmark
									.getDatabase(), table);
							table.setLoaded(true);
						} catch (SQLException e) {
							appendException(e);
						}
					}
					ArrayList columns = table.getColumns();
					// FIELDS
					if (detailed) {
						fieldsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
					} else {
						fieldsTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
					}
					Vector fieldHeaders = new Vector();
					fieldHeaders.add("name");
					fieldHeaders.add("type");
					if (detailed) {
						fieldHeaders.add("size");
						fieldHeaders.add("default");
						fieldHeaders.add("nullable");
						fieldHeaders.add("position");
					}
					Vector fields = new Vector();
					for (Iterator itr = columns.iterator(); itr.hasNext();) {
						Column column = (Column) itr.next();
						Vector field = new Vector();
						field.add(column.getName());
						// varchar columns show their size unless it is "-1". For example, "varchar
						// (255)".
						if (column.getType().equals("varchar")
								&& !column.getSize().equals("-1")) {
							field.add(column.getType() + " ("
									+ column.getSize() + ")");
						} else {
							field.add(column.getType());
						}
						if (detailed) {
							field.add(column.getSize());
							field.add(column.getDefaultValue());
							field.add(column.getNullable());
							field.add(column.getPosition());
						}
						fields.add(field);
					}
					fieldsTable.setModel(new NonEditableTableModel(fields,
							fieldHeaders));
					if (detailed) {
						ColumnResizer.adjustColumnPreferredWidths(fieldsTable);
					}
				}
			};
			threaded.start();
		} else {
			fieldsTable.setModel(new DefaultTableModel());
			indicesTable.setModel(new DefaultTableModel());
			foreignKeysTable.setModel(new DefaultTableModel());
		}
	}

	/**
	 * view the contents of the currently selected table in the database tree.
	 */
	public void editData() {
		showDefaultRight();
		final DefaultMutableTreeNode node = (DefaultMutableTreeNode) databaseTree
				.getLastSelectedPathComponent();
		if (node != null) {
			final Object obj = node.getUserObject();
			// Tables open editable, views read-only, and sequences go to the sequence wizard.
			if (obj instanceof Table && ((Table) obj).getType().equals(Table.TABLE)) {
				enableEditMenu(false);
				enableFilterBar(true);
				final Table finalTable = (Table) obj;
				boolean editable = true;

				// SQLite tables open read-only in the data browser.
				if (currentBookmark.getDriver().equals("SQLite")) {
					editable = false;
				}

				DataBrowser browser = new DataBrowser(this, finalTable, editable);
				applicationSplit.setRightComponent(browser);
				applicationSplit.setDividerLocation(210);
				browser.load();
				databaseTree.requestFocus();
				repaint();
			} else if (obj instanceof Table && ((Table) obj).getType().equals(Table.VIEW)) {
				enableEditMenu(false);
				enableFilterBar(true);
				final Table finalTable = (Table) obj;
				DataBrowser browser = new DataBrowser(this, finalTable, false);
				applicationSplit.setRightComponent(browser);
				applicationSplit.setDividerLocation(210);
				browser.load();
				databaseTree.requestFocus();
				repaint();
			} else if (obj instanceof Table && ((Table) obj).getType().equals(Table.SEQUENCE)) {
				enableEditMenu(false);
				alterSequence();
			}
		}
	}
	
	/**
	 * enable and disable edit menu items for editing temporary objects like the
	 * query editor and script library.
	 */
	private void enableEditMenu(boolean status) {
		// JMenu.getItem returns null for entries that are not menu items, such as separators, so
		// those are skipped.
		for (int i = 0; i < menuBar.editMenu.getItemCount(); i++) {
			if (menuBar.editMenu.getItem(i) != null) {
				menuBar.editMenu.getItem(i).setEnabled(status);
			}
		}		
	}
	
	private void enableFilterBar(boolean status) {
		menuBar.focusOnFilterBar.setEnabled(status);
		// The tooltip is emptied while the filter bar is enabled.
		menuBar.focusOnFilterBar.setToolTipText(status ? ""
				: "This can only be used when viewing or editing a table's data. Double click a table in the sidebar.");
	}

	/**
	 * show sequence alteration wizard based on the currently selected sequence.
	 */
	public void alterSequence() {
		showDefaultRight();
		final DefaultMutableTreeNode node = (DefaultMutableTreeNode) databaseTree
				.getLastSelectedPathComponent();
		if (node != null) {
			final Object obj = node.getUserObject();
			if (obj instanceof Table
					&& ((Table) obj).getType().equals(Table.SEQUENCE)) {
				final Table finalTable = (Table) obj;
				SequenceWizard wizard= new SequenceWizard(this, finalTable);
				wizard.load();
				applicationSplit.setRightComponent(wizard);
				applicationSplit.setDividerLocation(210);
				databaseTree.requestFocus();
				repaint();
			}
		}
	}

	/**
	 * disconnect from the current database
	 */
	public void disconnect() {
		final JOptionPane pane = new JOptionPane(
				"<html>" + UIManager.getString("OptionPane.css")
						+ "<b>Are you sure you want to disconnect?</b>",
				JOptionPane.PLAIN_MESSAGE);
		final Object[] options = { "Disconnect", "Don't Disconnect" };
		pane.setOptions(options);
		pane.setInitialValue(options[0]);
		pane.putClientProperty("Quaqua.OptionPane.destructiveOption",
				new Integer(1));
		pane.setIcon(new ImageIcon((windowManager.devMode ? "images/" : "PGnJ.app/Contents/Resources/Java/") + "icon.png"));
		JSheet.showSheet(pane, this, new SheetListener() {
			public void optionSelected(SheetEvent evt) {
				final Object value = evt.getValue();
				// Unlike connect, this keeps currentBookmark and leaves the tree's model in place.
				// It only hides the tree.
				if (value != null && value.equals("Disconnect")) {
					worker.close();
					worker = null;
					setTitle("PGnJ - Disconnected");
					databaseTree.setVisible(false);
					fieldsTable.setModel(new DefaultTableModel());
					indicesTable.setModel(new DefaultTableModel());
					foreignKeysTable.setModel(new DefaultTableModel());
					queryEditor.setSQL("");
					queryEditor.setEnabled(false);
					queryEditor.setModel(new DefaultTableModel());
				}
			}
		});
	}

	/**
	 * open a new browsing window
	 */
	public void newBrowser() {
		windowManager.newWindow(true);
	}

	/**
	 * close the window
	 */
	public void closeWindow() {
		windowManager.closeWindow(this);
	}

	/**
	 * save scripts, disconnect, and dispose the window.
	 */
	public void close() {
		// Scripts are saved before the connection closes. The worker may be null when not
		// connected.
		saveScripts();
		if (worker != null) {
			worker.close();
		}
		dispose();
	}

	/**
	 * exit the application
	 */
	public void exit() {
		windowManager.quit();
	}

	/**
	 * show the field pane
	 */
	public void showFields() {
		fieldsButton.setSelected(true);
		indicesButton.setSelected(false);
		foreignKeysButton.setSelected(false);
		sidebarSplit.setBottomComponent(fieldsPanel);
		// Setting the divider to its own location keeps it where it was after the bottom pane is
		// swapped.
		sidebarSplit.setDividerLocation(sidebarSplit.getDividerLocation());
	}

	/**
	 * show the indices pane
	 */
	public void showIndices() {
		fieldsButton.setSelected(false);
		indicesButton.setSelected(true);
		foreignKeysButton.setSelected(false);
		sidebarSplit.setBottomComponent(indicesPanel);
		sidebarSplit.setDividerLocation(sidebarSplit.getDividerLocation());
	}

	/**
	 * show the foreign keys pane
	 */
	public void showForeignKeys() {
		fieldsButton.setSelected(false);
		indicesButton.setSelected(false);
		foreignKeysButton.setSelected(true);
		sidebarSplit.setBottomComponent(foreignKeysPanel);
		sidebarSplit.setDividerLocation(sidebarSplit.getDividerLocation());
	}

	/**
	 * responsible for executing the appropriate SQL based on the current window
	 * the user is using.
	 */
	public void execute() {
		// execute SQL statements
		if (worker != null
				&& applicationSplit.getRightComponent() instanceof QueryEditor) {
			queryEditor.execute();
		} else if (worker != null
				&& applicationSplit.getRightComponent() instanceof DataBrowser) {
			((DataBrowser) applicationSplit.getRightComponent()).load();
		} else if (worker != null
				&& applicationSplit.getRightComponent() instanceof ScriptLibrary) {
			((ScriptLibrary) applicationSplit.getRightComponent())
					.sendToQueryEditor();
		}
	}

	/**
	 * open sql file and execute immediately.
	 */
	public void executeFromFile() {
		// execute from file
		HashMap processedFile = loadSQL("Execute SQL From File");
		// A cancelled or unreadable file leaves the editor as it is and runs nothing.
		if (processedFile.get("sql") == null) {
			return;
		}
		showDefaultRight();
		queryEditor.executeInBackground((String) processedFile.get("sql"),
				(String) processedFile.get("filename"));
	}

	/**
	 * sends sql in query editor to script library.
	 */
	public void sendSQLToLibrary() {
		if (worker != null
				&& applicationSplit.getRightComponent() instanceof QueryEditor) {
			queryEditor.sendSQLToLibrary();
		}
	}

	/**
	 * open a sql file.
	 */
	public void openFile() {
		showDefaultRight();
		HashMap processedFile = loadSQL("Open SQL From File");
		// A cancelled or unreadable file leaves the editor as it is.
		if (processedFile.get("sql") != null) {
			queryEditor.setSQL((String) processedFile.get("sql"));
		}
	}

	/**
	 * loads a sql file.
	 * 
	 * @return data and filename from the file.
	 */
	private HashMap loadSQL(String title) {
		FileDialog openFileDialog;
		try {
			openFileDialog = new FileDialog(this, title, FileDialog.LOAD);
			openFileDialog.setVisible(true);
			String filename = openFileDialog.getFile();
			if (filename != null) {
				int lineCount = 0;
				File file = new File(openFileDialog.getDirectory() + filename);
				String data = new String();
				String sql = new String();
				FileInputStream fis = new FileInputStream(file);
				// The file is read with the platform default charset.
				InputStreamReader inStream = new InputStreamReader(fis);
				BufferedReader stdin = new BufferedReader(inStream);
				// Lines are joined with a single newline and no trailing one. For example, a file
				// holding "a\r\nb\n" gives "a\nb".
				while ((data = stdin.readLine()) != null) {
					if (lineCount > 0) {
						sql = sql.concat("\n");
					}
					sql = sql.concat(data);
					lineCount++;
				}
				stdin.close();
				HashMap toReturn = new HashMap();
				toReturn.put("filename", file.getPath());
				toReturn.put("sql", sql);
				return toReturn;
			}
		} catch (HeadlessException e) {
			appendException(e);
		} catch (FileNotFoundException e) {
			appendException(e);
		} catch (IOException e) {
			appendException(e);
		}
		return new HashMap();
	}

	/**
	 * save current contents of query editor to a file
	 */
	public void saveFile() {
		FileDialog saveFileDialog;
		try {
			saveFileDialog = new FileDialog(this, "Save SQL To File",
					FileDialog.SAVE);
			saveFileDialog.setUndecorated(true);
			saveFileDialog.show();
			String filename = saveFileDialog.getFile();
			if (filename != null) {
				File file = new File(saveFileDialog.getDirectory() + filename);
				// FileWriter replaces any existing file and writes with the platform default
				// charset.
				BufferedWriter out = new BufferedWriter(new FileWriter(file));
				out.write(queryEditor.getSQL());
				out.close();
			}
		} catch (IOException e) {
			appendException(e);
		}
	}

	/**
	 * export current view as an sql statement string
	 */
	public void exportAsSQL() {
		// SQL export needs a data browser, because the exporter is built from its table.
		Table table = null;
		if (applicationSplit.getRightComponent() instanceof DataBrowser) {
			table = ((DataBrowser) applicationSplit.getRightComponent())
					.getTable();
			export(new SQLExporter(currentBookmark, table));
		} else {
			showSheet(
					"You must be examining table data to export as SQL.",
					JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * export current view as xml
	 */
	public void exportAsXML() {
		// XML export needs a data browser, because the exporter takes its table's name.
		String tableName = null;
		if (applicationSplit.getRightComponent() instanceof DataBrowser) {
			tableName = ((DataBrowser)(applicationSplit.getRightComponent())).getTable().getName();
			export(new XMLExporter(currentBookmark, tableName));
		} else {
			showSheet("You must be examining table data to export as XML.",
					JOptionPane.ERROR_MESSAGE);
		}
	}
	
	public void exportAsCSV() {
		export(new CSVExporter());
	}

	public void exportAsTSV() {
		export(new TSVExporter());
	}
	
	public void exportAsHTML() {
		export(new HTMLExporter());
	}

	public void exportTableList() {
		export(new TableListExporter());
	}
	
	/**
	 * Exports only from the query editor or a data browser. Any other view does nothing. The view
	 * in use must implement Exportable, because it is marked busy during the export.
	 */
	private void export(final Exporter exporter) {
		if (applicationSplit.getRightComponent().equals(queryEditor)
				|| applicationSplit.getRightComponent() instanceof DataBrowser) {
			FileDialog saveFileDialog;
			if (applicationSplit.getRightComponent() instanceof DataBrowser) {
				((DataBrowser) applicationSplit.getRightComponent())
						.requestFocus();
			}
			saveFileDialog = new FileDialog(this, "Export To File",
					FileDialog.SAVE);
			saveFileDialog.setUndecorated(true);
			saveFileDialog.show();
			final FileDialog dialog = saveFileDialog;
			final String filename = saveFileDialog.getFile();
			if (filename != null) {
				((Exportable) applicationSplit.getRightComponent()).setBusy(true);
				final Interface finalUi = this;
				SwingWorker threaded = new SwingWorker() {
					public Object construct() {
						File file = new File(dialog.getDirectory() + filename);
						exporter.setOutputFile(file);
						// A table list export is given no row data. Every other exporter takes the
						// editor's result model or the browser's export model.
						if (!(exporter instanceof TableListExporter)) {
							if (applicationSplit.getRightComponent().equals(
									queryEditor)) {
								exporter.setData(queryEditor.getModel());
							} else {
								exporter
										.setData(((DataBrowser) applicationSplit
												.getRightComponent())
												.getModelForExport(exporter.quickJoinable));
							}
						}
						exporter.setFrame(finalUi);
						exporter.start();
						// The success sheet is shown after start() returns, from the background
						// thread.
						final JOptionPane pane = new JOptionPane(
								"<html>" + UIManager.getString("OptionPane.css")
										+ "<b>" + exporter.getType()
										+ " Exported Successfully</b>"
										+ "<p>&nbsp;",
								JOptionPane.PLAIN_MESSAGE);
						final Object[] options = { "Okay" };
						pane.setOptions(options);
						pane.setInitialValue(options[0]);
						pane.setIcon(new ImageIcon((windowManager.devMode ? "images/" : "PGnJ.app/Contents/Resources/Java/") + "icon.png"));
						JSheet.showSheet(pane, finalUi, new SheetListener() {
							public void optionSelected(SheetEvent evt) {
							}
						});
						return null;
					}

					// Clears the busy flag on whichever view is on the right when the export ends.
					public void finished() {
						((Exportable) applicationSplit.getRightComponent())
								.setBusy(false);
					}
				};
				threaded.start();
			}
		}
	}

	/**
	 * add table template in query editor.
	 */
	public void createTableTemplate() {
		if (applicationSplit.getRightComponent() instanceof QueryEditor) {
			queryEditor.createTableTemplate();
		}
	}

	/**
	 * add column template in query editor.
	 */
	public void addColumnTemplate() {
		if (applicationSplit.getRightComponent() instanceof QueryEditor) {
			queryEditor.addColumnTemplate();
		}
	}

	/**
	 * add alter column template
	 */
	public void alterColumnTemplate() {
		if (applicationSplit.getRightComponent() instanceof QueryEditor) {
			queryEditor.alterColumnTemplate();
		}
	}

	/**
	 * add drop column template
	 */
	public void dropColumnTemplate() {
		if (applicationSplit.getRightComponent() instanceof QueryEditor) {
			queryEditor.dropColumnTemplate();
		}
	}

	/**
	 * updates system clipboard
	 */
	public void updateClipboard(String value) {
		// A null value leaves the clipboard unchanged. No owner is notified when the contents are
		// replaced.
		if (value != null) {
			final Toolkit toolkit = Toolkit.getDefaultToolkit();
			final Clipboard clipboard = toolkit.getSystemClipboard();
			clipboard.setContents(new StringSelection(value), null);
		}
	}

	/**
	 * react to undo request based on currently focused component.
	 */
	public void undo() {
		if (applicationSplit.getRightComponent() instanceof QueryEditor) {
			queryEditor.undo();
		} else if (applicationSplit.getRightComponent() instanceof ScriptLibrary) {
			((ScriptLibrary) applicationSplit.getRightComponent()).undo();
		}
	}

	/**
	 * react to redo request based on currently focused component.
	 */
	public void redo() {
		if (applicationSplit.getRightComponent() instanceof QueryEditor) {
			queryEditor.redo();
		} else if (applicationSplit.getRightComponent() instanceof ScriptLibrary) {
			((ScriptLibrary) applicationSplit.getRightComponent()).redo();
		}
	}

	/**
	 * react to cut request based on currently focused component.
	 */
	public void cut() {
		if (applicationSplit.getRightComponent() instanceof QueryEditor) {
			queryEditor.cut();
		} else if (applicationSplit.getRightComponent() instanceof ScriptLibrary) {
			((ScriptLibrary) applicationSplit.getRightComponent()).cut();
		}
	}

	/**
	 * react to copy request based on currently focused component.
	 */
	public void copy() {
		if (applicationSplit.getRightComponent() instanceof QueryEditor) {
			queryEditor.copy();
		} else if (applicationSplit.getRightComponent() instanceof ScriptLibrary) {
			((ScriptLibrary) applicationSplit.getRightComponent()).copy();
		}
	}

	/**
	 * react to paste request based on currently focused component.
	 */
	public void paste() {
		if (applicationSplit.getRightComponent() instanceof QueryEditor) {
			queryEditor.paste();
		} else if (applicationSplit.getRightComponent() instanceof ScriptLibrary) {
			((ScriptLibrary) applicationSplit.getRightComponent()).paste();
		}
	}

	/**
	 * react to select all request based on currently focused component.
	 */
	public void selectAll() {
		if (applicationSplit.getRightComponent() instanceof QueryEditor) {
			queryEditor.selectAll();
		} else if (applicationSplit.getRightComponent() instanceof ScriptLibrary) {
			((ScriptLibrary) applicationSplit.getRightComponent()).selectAll();
		}
	}

	/**
	 * react to clear all request based on currently focused component.
	 */
	public void clearAll() {
		if (applicationSplit.getRightComponent() instanceof QueryEditor) {
			queryEditor.clearAll();
		} else if (applicationSplit.getRightComponent() instanceof ScriptLibrary) {
			((ScriptLibrary) applicationSplit.getRightComponent()).clearAll();
		}
	}

	/**
	 * show the script library from which the user can select a saved script.
	 */
	public void showDefaultScriptLibrary() {
		showScriptLibrary(null);
	}

	/**
	 * show the script library and select the provided script.
	 * @param scriptId
	 */
	public void showScriptLibrary(String scriptId) {
		// Without a bookmark the library is not shown and the query editor stays.
		showDefaultRight();
		if (currentBookmark != null) {
			enableEditMenu(true);
			enableFilterBar(true);
			ScriptLibrary library = new ScriptLibrary(this);
			applicationSplit.setRightComponent(library);
			applicationSplit.setDividerLocation(210);
			library.load(scriptId, false);
			databaseTree.requestFocus();
		}
		repaint();
	}

	private void saveScripts() {
		if (applicationSplit.getRightComponent() instanceof ScriptLibrary) {
			((ScriptLibrary) applicationSplit.getRightComponent()).sendUpdates();
		}
	}

	/**
	 * displays the sql history browser
	 */
	public void showHistoryBrowser() {
		showDefaultRight();
		enableEditMenu(false);
		HistoryBrowser browser = new HistoryBrowser(this);
		applicationSplit.setRightComponent(browser);
		applicationSplit.setDividerLocation(210);
		browser.load();
		databaseTree.requestFocus();
		repaint();
	}

	/**
	 * displays the bookmark manager
	 */
	public void showBookmarkManager() {
		new BookmarkManager(this, BookmarkManager.MANAGE);
	}

	/**
	 * Return to the query editor
	 */
	public void showDefaultRight() {
		// Leaving a view: an open data browser is closed, and the script library sends its pending
		// updates before the query editor takes its place.
		if (applicationSplit.getRightComponent() instanceof DataBrowser) {
			if (!((DataBrowser) applicationSplit.getRightComponent()).isClosed()) {
				((DataBrowser) applicationSplit.getRightComponent()).close(true);
			}
		} else if (applicationSplit.getRightComponent() instanceof ScriptLibrary) {
			((ScriptLibrary) applicationSplit.getRightComponent()).sendUpdates();
		}
		enableEditMenu(true);
		enableFilterBar(false);
		queryEditor.hideScriptBar();
		applicationSplit.setRightComponent(queryEditor);
		// 210 is the sidebar width that every right-hand view switch restores.
		applicationSplit.setDividerLocation(210);
		repaint();
		databaseTree.setNextFocusableComponent(queryEditor.getInput());
		queryEditor.getInput().requestFocusInWindow();
	}

	public void reportBug() {
		sendEmail("ReportBug");
	}

	public void requestFeature() {
		sendEmail("FeatureRequest");
	}

	public void sendFeedback() {
		sendEmail("Feedback");
	}

	/**
	 * send feedback, feature requests, or bug report.
	 */
	public void sendEmail(String subject) {
		try {
			// An argument list keeps the link whole; the space in the version is written %20.
			Runtime.getRuntime().exec(new String[] {"open",
					("mailto:support@mail.example?subject=PGnJ" + VERSION + "-".concat(subject)).replace(" ", "%20")});
		} catch (IOException e) {
			appendException(e);
		}
	}
}
