/*
 * Shows the rows of one database table in a paged Swing table, with Where and Order by filter
 * fields, quick-join menus for foreign-key columns, and a popup that copies cell or row text to
 * the clipboard. load() runs ui.worker.getAll on a background SwingWorker, and finished() installs
 * the filled model, keeps the returned statement and result set, and updates the row count and
 * paging controls. In an editable browser with no quick-join column selected, cell edits are
 * written back through the kept result set by CustomTableModelListener. close() releases the
 * statement and result set, and the closed flag makes each load() close the previous page first.
 */
package com.weltador.pgnj.view;

import com.weltador.pgnj.model.Column;
import com.weltador.pgnj.model.NonEditableTableModel;
import com.weltador.pgnj.model.PreferenceSystem;
import com.weltador.pgnj.model.Table;
import com.weltador.pgnj.util.AdvancedKeyListener;
import com.weltador.pgnj.util.ColumnResizer;
import com.weltador.pgnj.util.HorizontalScrollListener;
import com.weltador.pgnj.util.MutableAction;
import com.weltador.pgnj.util.PopupMenuAction;
import com.weltador.pgnj.util.SwingWorker;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

public class DataBrowser extends JPanel implements Exportable {
    private Interface ui;
    private boolean editable;
    /**
     * joinLabels maps each imported-key column name to its label in the quick-join bar.
     * joinColumns maps the same name to clones of the referenced table's columns, whose quick-join
     * flags are read by highlightQuickJoinMenu and finished().
     */
    public HashMap joinLabels;
    public HashMap joinColumns;
    /**
     * Name of the column whose quick-join popup is open, or null; with currentJoinMenu it lets a
     * second click on the same label hide the popup instead of opening another.
     */
    private String currentJoinMenuColumn;
    /**
     * Name of the quick-join label under the mouse, or null, so the popup listener can tell a
     * close caused by clicking that label from any other close.
     */
    private String menuToClick;
    private JPopupMenu currentJoinMenu;
    private Box filterBar;
    protected JTextField whereField;
    private JTextField orderByField;
    private JTable output;
    /**
     * Statement and result set of the last load that finished as current; edits are written
     * through the result set, and close() releases both.
     */
    private Statement tableDataStmt;
    private ResultSet tableDataResultSet;
    /**
     * True before the first load and after close(); load() checks it so an open page is closed
     * before a new query starts.
     */
    private boolean closed;
    private Box functionBar;
    private JLabel message;
    private JProgressBar progressBar;
    private JButton previousRows;
    private JLabel pageLabel;
    private JButton nextRows;
    private JButton cancelButton;
    private JButton doneButton;
    /**
     * Worker of the running load, or null; finished() compares against it to detect a load that
     * was cancelled or superseded.
     */
    private SwingWorker currentThread;
    /**
     * Last popup-trigger click on the table; the copy methods read the cell under its point rather
     * than the current selection.
     */
    private MouseEvent lastRightClick;
    private Table table;
    /**
     * Zero-based index of the first row on the page, moved in steps of limit by the arrow buttons.
     */
    private int offset;
    /**
     * Page size, static so every browser shares it.
     */
    private static int limit = 1000;

    /**
     * Builds the north panel (quick-join bar and filter bar), the scrolling table in the centre
     * and the function bar at the bottom; no query runs until load() is called.
     */
    public DataBrowser(Interface ui, Table table, boolean editable) {
	super(new BorderLayout());
	this.ui = ui;
	this.editable = editable;
	this.joinLabels = new HashMap();
	this.joinColumns = new HashMap();
	this.table = table;
	this.offset = 0;
	this.closed = true;
	this.lastRightClick = null;
	JPanel extensionPanel = new JPanel();
	extensionPanel.setLayout(new GridLayout(0, 1));
	// The quick-join bar is built only when the worker reports quick joins as possible, and is
	// added to the panel only if the table has foreign-key columns.
	if (this.ui.worker.quickJoinable) {
	    final DataBrowser finalDataBrowser = this;
	    JLabel quickJoinLabel = new JLabel("Quick Join");
	    quickJoinLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 10));
	    Box fkTablesBar = Box.createHorizontalBox();
	    fkTablesBar.setBorder(new CompoundBorder(new EmptyBorder(2, 0, 0, 0), new MatteBorder(0, 0, 1, 0, new Color(188, 188, 188))));
	    fkTablesBar.add(Box.createHorizontalStrut(5));
	    fkTablesBar.add(quickJoinLabel);
	    fkTablesBar.add(Box.createHorizontalStrut(5));
	    if (table.foreignKeyColumnCount() > 0)
		extensionPanel.add(fkTablesBar);
	    Iterator itr = table.getColumns().iterator();
	    while (itr.hasNext()) {
		final Column column = (Column) itr.next();
		if (column.isImportedKey()) {
		    // devMode selects the directory the icon is loaded from; the same choice is made for
		    // every icon below.
		    JLabel fkColumnName = new JLabel(column.getName(), new ImageIcon((this.ui.windowManager.devMode ? "images/" : "PGnJ.app/Contents/Resources/Java/") + "/foreign-keys.gif"), JLabel.TRAILING);
		    fkColumnName.setFont(new Font("Lucida Grande", Font.PLAIN, 10));
		    this.joinLabels.put(column.getName(), fkColumnName);
		    fkTablesBar.add(fkColumnName);
		    fkTablesBar.add(Box.createHorizontalStrut(5));
		    // Clones of the referenced table's columns are collected for this label; they are what
		    // each PopupMenuAction receives and what the highlight and load code later read.
		    ArrayList columns = new ArrayList();
		    // Linear search over the worker's tables by name, stopping at the first match; with no
		    // match the list stays empty, joinColumns gets no entry and the label gets no
		    // listener.
		    for (int i = 0; i < this.ui.worker.getTables().size(); i++)
			if (((Table) this.ui.worker.getTables().get(i)).getName().equals(column.getFkTable())) {
			    Iterator fkItr = ((Table) this.ui.worker.getTables().get(i)).getColumns().iterator();
			    while (fkItr.hasNext()) {
				Column fkColumn = (Column) fkItr.next();
				columns.add(fkColumn.clone());
			    }
			    this.joinColumns.put(column.getName(), columns);
			    break;
			}
		    if (columns.size() > 0)
			fkColumnName.addMouseListener(new MouseAdapter() {
			    public void mouseEntered(MouseEvent e) {
				menuToClick = column.getName();
			    }

			    public void mouseExited(MouseEvent e) {
				menuToClick = null;
			    }

			    public void mouseClicked(MouseEvent e) {
				// If this label's popup is already open the else branch hides it; otherwise a
				// fresh menu is built from the current clones on every click.
				if (!(currentJoinMenuColumn != null && currentJoinMenuColumn.equals(column.getName()))) {
				    JPopupMenu menu = new JPopupMenu();
				    for (int i = 0; i < ((ArrayList) joinColumns.get(column.getName())).size(); i++)
					if (((ArrayList) joinColumns.get(column.getName())).get(i) instanceof Column) {
					    JMenuItem item = new JMenuItem(new PopupMenuAction(ui, finalDataBrowser, menu, column.getName(), (Column) ((ArrayList) joinColumns.get(column.getName())).get(i)));
					    item.setFont(new Font("Lucida Grande", Font.PLAIN, 10));
					    menu.add(item);
					}
				    menu.addPopupMenuListener(new PopupMenuListener() {
					public void popupMenuCanceled(PopupMenuEvent e) {
					}

					// Clicking the open menu's own label first closes the popup; keeping the state
					// in that case makes the following mouseClicked take the else branch, so the
					// click toggles the menu closed instead of reopening it.
					public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
					    if (menuToClick == null || !menuToClick.equals(column.getName())) {
						currentJoinMenuColumn = null;
						currentJoinMenu = null;
					    }
					}

					public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
					}
				    });
				    // Shown directly under the label by using the label's height as the y offset.
				    menu.show((JLabel) joinLabels.get(column.getName()), 0, ((JLabel) joinLabels.get(column.getName())).getHeight());
				    currentJoinMenuColumn = column.getName();
				    currentJoinMenu = menu;
				    // Deferred to a later event so the menu is marked as the selected path after
				    // show() has been processed.
				    SwingUtilities.invokeLater(new Runnable() {
					public void run() {
					    MenuElement menuElement[] = new MenuElement[1];
					    menuElement[0] = menu;
					    MenuSelectionManager.defaultManager().setSelectedPath(menuElement);
					}
				    });
				} else {
				    currentJoinMenu.setVisible(false);
				    currentJoinMenuColumn = null;
				    currentJoinMenu = null;
				}
			    }
			});
		}
	    }
	}
	JLabel whereLabel = new JLabel("Where");
	whereLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 10));
	this.whereField = new JTextField();
	this.whereField.putClientProperty("Quaqua.TextField.style", "search");
	this.whereField.setFont(new Font("Lucida Grande", Font.PLAIN, 10));
	this.whereField.setText("");
	JLabel orderByLabel = new JLabel("Order by");
	orderByLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 10));
	this.orderByField = new JTextField();
	this.orderByField.putClientProperty("Quaqua.TextField.style", "search");
	this.orderByField.setFont(new Font("Lucida Grande", Font.PLAIN, 10));
	this.orderByField.setText("");
	try {
	    Class[] classes = new Class[0];
	    Object[] args = new Object[0];
	    // Enter in either filter field calls the public no-argument load() through reflection; if
	    // the method lookup fails the error is only reported and Enter does nothing.
	    AdvancedKeyListener formListener = new AdvancedKeyListener(KeyEvent.VK_ENTER, this.getClass().getMethod("load", classes), this, args);
	    this.whereField.addKeyListener(formListener);
	    this.orderByField.addKeyListener(formListener);
	} catch (SecurityException e) {
	    this.ui.appendException(e);
	} catch (NoSuchMethodException e) {
	    this.ui.appendException(e);
	}
	JButton filterButton = new JButton(new ImageIcon((this.ui.windowManager.devMode ? "images/" : "PGnJ.app/Contents/Resources/Java/") + "execute.png"));
	filterButton.putClientProperty("Quaqua.Button.style", "placard");
	filterButton.setBorder(new EmptyBorder(0, 0, 0, 3));
	filterButton.addActionListener(new AbstractAction() {
	    public void actionPerformed(ActionEvent event) {
		// load() does not reset offset, so a new filter is applied starting from the current page
		// position.
		load();
	    }
	});
	this.filterBar = Box.createHorizontalBox();
	this.filterBar.setBorder(new EmptyBorder(5, 0, 0, 0));
	this.filterBar.add(Box.createHorizontalStrut(5));
	this.filterBar.add(whereLabel);
	this.filterBar.add(this.whereField);
	this.filterBar.add(Box.createHorizontalGlue());
	this.filterBar.add(orderByLabel);
	this.filterBar.add(this.orderByField);
	this.filterBar.add(Box.createHorizontalStrut(5));
	this.filterBar.add(filterButton);
	// With a quick-join bar above, the filter bar's plain top gap is replaced by a light separator
	// line plus a smaller gap.
	if (table.foreignKeyColumnCount() > 0)
	    this.filterBar.setBorder(new CompoundBorder(new MatteBorder(1, 0, 0, 0, new Color(248, 248, 248)), new EmptyBorder(2, 0, 0, 0)));
	extensionPanel.add(this.filterBar);
	this.output = new JTable();
	this.output.putClientProperty("Quaqua.Component.visualMargin", new Insets(0, 0, 0, 0));
	this.output.putClientProperty("Quaqua.Table.style", "striped");
	// Auto-resize is off so columns keep their own widths and the scroll pane scrolls
	// horizontally; finished() may widen them to fit data.
	this.output.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
	this.output.setFont(new Font("Lucida Grande", Font.PLAIN, 11));
	// Together with the last constructor line this makes focus traversal go from the database tree
	// to the table and from the table back to the tree.
	this.output.setNextFocusableComponent(this.ui.databaseTree);
	final DataBrowser finalDataBrowser = this;
	final JTable finalOutput = this.output;
	this.output.addMouseListener(new MouseAdapter() {
	    public void mouseClicked(MouseEvent e) {
		// A popup is recognised by the platform trigger, the right button or a Ctrl-click; the
		// selection is moved to the clicked cell first so the copied cell is the highlighted one.
		if (e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3 || e.isControlDown()) {
		    finalOutput.changeSelection(finalOutput.rowAtPoint(e.getPoint()), finalOutput.columnAtPoint(e.getPoint()), false, false);
		    finalDataBrowser.setLastRightClick(e);
		    JPopupMenu menu = new JPopupMenu();
		    JMenuItem item = new JMenuItem(new MutableAction(finalDataBrowser, "copyCellContent", "Copy Cell Content"));
		    item.setFont(new Font("Lucida Grande", Font.PLAIN, 11));
		    menu.add(item);
		    item = new JMenuItem(new MutableAction(finalDataBrowser, "copyRowContent", "Copy Row Content"));
		    item.setFont(new Font("Lucida Grande", Font.PLAIN, 11));
		    menu.add(item);
		    menu.show(finalOutput, e.getX(), e.getY());
		}
	    }
	});
	JScrollPane outputScroll = new JScrollPane(this.output);
	outputScroll.setBorder(new MatteBorder(1, 0, 1, 0, new Color(188, 188, 188)));
	// Horizontal wheel scrolling is added only when the preference string is exactly "true".
	if (this.ui.windowManager.preferenceSystem.getPreference(PreferenceSystem.USE_EXPERIMENTAL_HORIZONTAL_SCROLLING).equals("true"))
	    outputScroll.addMouseWheelListener(new HorizontalScrollListener(outputScroll));
	this.message = new JLabel(" ");
	this.message.setFont(new Font("Lucida Grande", Font.PLAIN, 11));
	Dimension size = new Dimension(150, 10);
	this.progressBar = new JProgressBar();
	this.progressBar.setIndeterminate(true);
	this.progressBar.setMaximumSize(size);
	this.progressBar.setMinimumSize(size);
	this.progressBar.setPreferredSize(size);
	this.progressBar.setVisible(false);
	this.previousRows = new JButton(new ImageIcon((this.ui.windowManager.devMode ? "images/" : "PGnJ.app/Contents/Resources/Java/") + "left-arrow.gif"));
	this.previousRows.putClientProperty("Quaqua.Button.style", "placard");
	this.previousRows.setFont(new Font("Lucida Grande", Font.PLAIN, 11));
	this.previousRows.addActionListener(new AbstractAction() {
	    public void actionPerformed(ActionEvent event) {
		// Example: offset 1500 becomes 500; offset 500 gives -500, which is clamped to 0.
		offset = offset - limit;
		if (offset < 0)
		    offset = 0;
		load();
	    }
	});
	this.pageLabel = new JLabel();
	this.pageLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 11));
	this.nextRows = new JButton(new ImageIcon((this.ui.windowManager.devMode ? "images/" : "PGnJ.app/Contents/Resources/Java/") + "right-arrow.gif"));
	this.nextRows.putClientProperty("Quaqua.Button.style", "placard");
	this.nextRows.setFont(new Font("Lucida Grande", Font.PLAIN, 11));
	this.nextRows.addActionListener(new AbstractAction() {
	    public void actionPerformed(ActionEvent event) {
		// No upper bound is checked here; finished() disables this button once count <= offset +
		// limit.
		offset = offset + limit;
		load();
	    }
	});
	this.doneButton = new JButton("Done");
	this.doneButton.putClientProperty("Quaqua.Button.style", "placard");
	this.doneButton.putClientProperty("Quaqua.Component.visualMargin", new Insets(0, 0, 0, 0));
	this.doneButton.setFont(new Font("Lucida Grande", Font.PLAIN, 11));
	this.doneButton.addActionListener(new AbstractAction() {
	    public void actionPerformed(ActionEvent event) {
		close(true);
	    }
	});
	this.cancelButton = new JButton("Cancel");
	this.cancelButton.putClientProperty("Quaqua.Button.style", "placard");
	this.cancelButton.putClientProperty("Quaqua.Component.visualMargin", new Insets(0, 0, 0, 0));
	this.cancelButton.setFont(new Font("Lucida Grande", Font.PLAIN, 11));
	this.cancelButton.setVisible(false);
	this.cancelButton.addActionListener(new AbstractAction() {
	    public void actionPerformed(ActionEvent event) {
		// The worker's interrupt() override also calls cleanUp(), which empties the table and
		// returns to the default view.
		if (currentThread != null)
		    currentThread.interrupt();
	    }
	});
	this.functionBar = Box.createHorizontalBox();
	// Only the height of 22 is fixed; the width stays the box's own preferred width.
	this.functionBar.setPreferredSize(new Dimension(functionBar.getPreferredSize().width, 22));
	this.functionBar.add(this.message);
	this.functionBar.add(this.progressBar);
	this.functionBar.add(Box.createHorizontalGlue());
	this.functionBar.add(this.previousRows);
	this.functionBar.add(this.pageLabel);
	this.functionBar.add(this.nextRows);
	this.functionBar.add(Box.createHorizontalGlue());
	this.functionBar.add(this.cancelButton);
	this.functionBar.add(this.doneButton);
	this.functionBar.add(Box.createHorizontalStrut(20));
	this.putClientProperty("Quaqua.SplitPane.style", "bar");
	this.add(extensionPanel, BorderLayout.NORTH);
	this.add(outputScroll, BorderLayout.CENTER);
	this.add(this.functionBar, BorderLayout.SOUTH);
	this.ui.databaseTree.setNextFocusableComponent(this.output);
    }

    public Table getTable() {
	return this.table;
    }

    public TableModel getModel() {
	return this.output.getModel();
    }

    public void setModel(TableModel model) {
	this.output.setModel(model);
    }

    /**
     * Runs a separate unpaged query with the current filter text into a fresh model; includeJoins
     * decides whether the quick-join columns are passed or an empty map. On SQLException the error
     * is reported and the model is returned as filled so far.
     */
    public TableModel getModelForExport(boolean includeJoins) {
	DefaultTableModel model = new DefaultTableModel();
	try {
	    HashMap results;
	    // -1 for limit and offset fetches all rows
	    if (includeJoins)
		results = this.ui.worker.getAll(table, model, editable, joinColumns, whereField.getText(), orderByField.getText(), -1, -1);
	    else
		results = this.ui.worker.getAll(table, model, editable, new HashMap(), whereField.getText(), orderByField.getText(), -1, -1);
	    // Only the rows are kept, so a statement kept for editing is closed.
	    if (results != null && results.get("stmt") != null)
		((Statement) results.get("stmt")).close();
	} catch (SQLException e) {
	    this.ui.appendException(e);
	}
	return model;
    }

    public void setLastRightClick(MouseEvent e) {
	this.lastRightClick = e;
    }

    /**
     * Copies the value under the stored right-click point as text; a null value copies nothing.
     */
    public void copyCellContent() {
	if (lastRightClick != null) {
	    Object rawValue = this.output.getValueAt(this.output.rowAtPoint(this.lastRightClick.getPoint()), this.output.columnAtPoint(this.lastRightClick.getPoint()));
	    if (rawValue != null)
		this.ui.updateClipboard(rawValue.toString());
	}
    }

    /**
     * Joins the row's values with commas, putting strings in double quotes and nulls as NULL; e.g.
     * 5, "abc" and null give 5,"abc",NULL.
     */
    public void copyRowContent() {
	if (lastRightClick != null) {
	    String constructedString = "";
	    for (int i = 0; i < this.output.getModel().getColumnCount(); i++) {
		Object rawValue = this.output.getValueAt(this.output.rowAtPoint(this.lastRightClick.getPoint()), i);
		if (rawValue != null && (!(rawValue instanceof String)))
		    constructedString += rawValue.toString();
		else if (rawValue != null)
		    constructedString += "\"" + rawValue.toString() + "\"";
		else
		    constructedString += "NULL";
		if ((i + 1) < this.output.getModel().getColumnCount())
		    constructedString += ",";
	    }
	    this.ui.updateClipboard(constructedString);
	}
    }

    public boolean isClosed() {
	return this.closed;
    }

    /**
     * Busy shows the progress bar and Cancel in place of the paging controls and Done, and not
     * busy restores them, so Done and paging cannot be used during a load.
     */
    public void setBusy(boolean busy) {
	if (busy) {
	    this.doneButton.setVisible(false);
	    this.previousRows.setVisible(false);
	    this.pageLabel.setVisible(false);
	    this.nextRows.setVisible(false);
	    this.progressBar.setVisible(true);
	    this.cancelButton.setVisible(true);
	} else {
	    this.cancelButton.setVisible(false);
	    this.progressBar.setVisible(false);
	    this.previousRows.setVisible(true);
	    this.pageLabel.setVisible(true);
	    this.nextRows.setVisible(true);
	    this.doneButton.setVisible(true);
	}
    }

    public void setCurrentJoinMenuColumn(String fkName) {
	this.currentJoinMenuColumn = fkName;
    }

    public void setCurrentJoinMenu(JPopupMenu menu) {
	this.currentJoinMenu = menu;
    }

    /**
     * Sets the quick-join label for fkName to bold when any of its cloned referenced columns is
     * marked for quick join, and to plain otherwise.
     */
    public void highlightQuickJoinMenu(String fkName) {
	String columnName = null;
	Iterator itr = this.joinLabels.keySet().iterator();
	while (itr.hasNext()) {
	    columnName = (String) itr.next();
	    if (columnName.equals(fkName))
		break;
	}
	if (columnName != null) {
	    boolean joined = false;
	    itr = ((ArrayList) this.joinColumns.get(columnName)).iterator();
	    while (itr.hasNext()) {
		Column column = (Column) itr.next();
		if (column.shouldUseInQuickJoin())
		    joined = true;
	    }
	    if (joined)
		((JLabel) this.joinLabels.get(columnName)).setFont(new Font("Lucida Grande", Font.BOLD, 10));
	    else
		((JLabel) this.joinLabels.get(columnName)).setFont(new Font("Lucida Grande", Font.PLAIN, 10));
	}
    }

    /**
     * Closes the previous page's statement if still open, marks the browser open, enters the busy
     * state and starts a worker for the current filters, limit and offset.
     */
    public void load() {
	if (!this.closed)
	    this.close(false);
	this.closed = false;
	this.setBusy(true);
	SwingWorker threaded = new SwingWorker() {
	    private HashMap executeResults = null;
	    private DefaultTableModel model;

	    // Runs off the event thread; the model is built as editable or non-editable according to
	    // the browser's flag.
	    public Object construct() {
		try {
		    message.setText(" ");
		    message.setToolTipText(message.getText());
		    // The model is filled here and shown by finished(), on the event thread.
		    if (editable)
			model = new DefaultTableModel();
		    else
			model = new NonEditableTableModel();
		    // limit, offset and the filter text are read here, when the worker runs, not when
		    // load() was called.
		    this.executeResults = ui.worker.getAll(table, model, editable, joinColumns, whereField.getText(), orderByField.getText(), limit, offset);
		} catch (SQLException e) {
		    message.setText(e.getMessage());
		    message.setToolTipText(e.getMessage());
		}
		repaint();
		return null;
	    }

	    public void finished() {
		// executeResults stays null when getAll threw, and currentThread no longer names this
		// worker after a cancel or a newer load. In either case the statement, result set and page
		// controls are left untouched, and the panel only leaves the busy state.
		if (currentThread == this)
		    setModel(model);
		if (currentThread == this && this.executeResults != null) {
		    tableDataStmt = (Statement) this.executeResults.get("stmt");
		    tableDataResultSet = (ResultSet) this.executeResults.get("resultSet");
		    // new Boolean(String) is true only for "true" in any letter case, so any other
		    // preference value skips column resizing.
		    if (new Boolean(ui.windowManager.preferenceSystem.getPreference(PreferenceSystem.SIZE_COLUMNS_TO_FIT_DATA)))
			ColumnResizer.adjustColumnPreferredWidths(output);
		    // Edits are written back only in an editable browser where no referenced column is
		    // marked for quick join; otherwise edits stay in the model.
		    if (editable) {
			Iterator columnSetIterator;
			Iterator columnIterator;
			boolean joinedColumns = false;
			columnSetIterator = joinColumns.values().iterator();
			while (!joinedColumns && columnSetIterator.hasNext()) {
			    columnIterator = ((ArrayList) columnSetIterator.next()).iterator();
			    while (!joinedColumns && columnIterator.hasNext())
				if (((Column) columnIterator.next()).shouldUseInQuickJoin())
				    joinedColumns = true;
			}
			if (!joinedColumns)
			    output.getModel().addTableModelListener(new CustomTableModelListener());
		    }
		    message.setText("Total Row Count: " + ((Integer) this.executeResults.get("count")).toString());
		    message.setToolTipText("Total Row Count: " + ((Integer) this.executeResults.get("count")).toString());
		    // Example with limit 1000 and offset 1000: a count of 5000 shows "1000 to 2000", a
		    // count of 1500 shows "1000 to 1500".
		    pageLabel.setText(offset + " to ");
		    if (offset + limit < ((Integer) this.executeResults.get("count")).intValue())
			pageLabel.setText(pageLabel.getText() + new Integer(offset + limit).toString());
		    else
			pageLabel.setText(pageLabel.getText() + ((Integer) this.executeResults.get("count")).toString());
		    // Previous is disabled only on the first page, since offset is never below 0.
		    if (offset == 0)
			previousRows.setEnabled(false);
		    else
			previousRows.setEnabled(true);
		    // Example: count 2000 and offset 1000 give 2000 <= 2000, so Next is disabled on the
		    // last page.
		    if (((Integer) this.executeResults.get("count")).intValue() <= offset + limit)
			nextRows.setEnabled(false);
		    else
			nextRows.setEnabled(true);
		} else if (this.executeResults != null && this.executeResults.get("stmt") != null) {
		    // A stale or cancelled load's statement is closed, as nothing else will reach it.
		    try {
			((Statement) this.executeResults.get("stmt")).close();
		    } catch (SQLException e) {
			ui.appendException(e);
		    }
		}
		// Cleared only while it still names this worker, so a newer load's worker stays reachable
		// for Cancel.
		if (currentThread == this)
		    currentThread = null;
		setBusy(false);
		repaint();
	    }

	    // cleanUp() sets currentThread to null, so when finished() later runs for this worker it
	    // treats the load as stale and closes its statement.
	    public void interrupt() {
		super.interrupt();
		cleanUp();
	    }
	};
	// Publishing this worker lets the Cancel button reach it. finished() and cleanUp() reset the
	// field to null, and a newer load replaces it, so a stale load is seen when finished() runs.
	currentThread = threaded;
	threaded.start();
    }

    /**
     * Resets the panel after a cancel: empty model, blank message, not busy, then closes the
     * statement and result set and returns the right pane to its default view.
     */
    public void cleanUp() {
	this.setModel(new DefaultTableModel());
	this.message.setText(" ");
	this.message.setToolTipText(" ");
	this.currentThread = null;
	this.setBusy(false);
	this.repaint();
	this.close(true);
    }

    /**
     * Closes the statement before the result set; closed becomes true only if both close without
     * an exception. load() passes false to keep this browser on screen, while Done and cleanUp()
     * pass true.
     */
    public void close(boolean replace) {
	try {
	    if (tableDataStmt != null)
		tableDataStmt.close();
	    if (tableDataResultSet != null)
		tableDataResultSet.close();
	    this.closed = true;
	    if (replace)
		this.ui.showDefaultRight();
	} catch (SQLException e) {
	    this.ui.appendException(e);
	}
    }

    /**
     * Writes a changed cell back to the database by moving the kept result set to the row and
     * updating the column by name.
     */
    public class CustomTableModelListener implements TableModelListener {
	public void tableChanged(TableModelEvent e) {
	    // Result set rows are numbered from 1, so model row 0 is reached with absolute(1),
	    // assuming the model rows are in result-set order.
	    int row = e.getFirstRow();
	    int column = e.getColumn();
	    TableModel model = (TableModel) e.getSource();
	    String columnName = model.getColumnName(column);
	    Object data = model.getValueAt(row, column);
	    try {
		// With no result set from a finished load the edit is ignored and stays only in the model.
		if (tableDataResultSet != null) {
		    tableDataResultSet.absolute(row + 1);
		    tableDataResultSet.updateObject(columnName, data);
		    tableDataResultSet.updateRow();
		}
	    } catch (Exception ex) {
		ex.printStackTrace();
		ui.appendException(ex);
	    }
	}
    }
}
