/*
 * A vertical split pane for editing and running SQL: the top half holds a button bar and a styled
 * text pane, and the bottom half holds a results table above a status line with a progress bar and
 * a Cancel button. Keys typed in the pane drive tab completion from the worker's dictionary,
 * Enter-expanded templates, history stepping and undo. execute() runs the SQL on a SwingWorker,
 * which fills a fresh table model and records an entry in the Interface's shared historyVector,
 * resetting historyPlaceHolder. Loading a Script turns Save into an update of that script, and
 * cleanUp() clears the script, the results, the message and the busy state. The sql field
 * overrides the editor text for a single run and is cleared on any key release or after a
 * successful run.
 */
package com.weltador.pgnj.view;

import com.weltador.pgnj.model.NonEditableTableModel;
import com.weltador.pgnj.model.PreferenceSystem;
import com.weltador.pgnj.model.Script;
import com.weltador.pgnj.model.TemplateSystem;
import com.weltador.pgnj.util.ColumnResizer;
import com.weltador.pgnj.util.DropListener;
import com.weltador.pgnj.util.HorizontalScrollListener;
import com.weltador.pgnj.util.MutableAction;
import com.weltador.pgnj.util.StyledDocument;
import com.weltador.pgnj.util.SwingWorker;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ToolTipManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.StyledEditorKit;
import javax.swing.undo.UndoManager;

/**
 * Editor pane shown inside the Interface window; it reads and writes the Interface's history,
 * bookmark, worker and script system directly, so those must exist before any action fires.
 */
public class QueryEditor extends JSplitPane implements Exportable {
	private Interface          ui;
    /**
     * Non-null only while a library script is loaded through setScript; Save then updates that
     * script instead of creating a new one.
     */
    private Script             currentScript;
    private Box                scriptBar;
    private DocumentListener   saveButtonToggleListener;
	    private JLabel             scriptInformation;
	    private JButton            libraryButton;
	    private JButton            saveButton;
	    private JButton            nextVariableButton;
	    private JButton            executeButton;
    	private JButton            templatesButton;
	/**
	 * Receives every text edit from the document except style changes, so undo and redo step only
	 * over typed or inserted text.
	 */
	private UndoManager        undo;
	private JEditorPane        input;
	/**
	 * One-shot SQL that getSQL returns in place of the editor text; executeInBackground sets it,
	 * and a key release or a successful run sets it back to null.
	 */
	private String             sql;
	    private JPanel             top;
	private JTable             output;
        private JScrollPane        outputScroll;
        private MouseWheelListener horizontalScrollListener;
	private Box                functionBar;
	    private JLabel             message;
	    private JProgressBar       progressBar;
	    private JButton            cancelButton;
    /**
     * The execute worker while a query is running, or null; Cancel interrupts it, and finished()
     * treats null as cancelled or failed.
     */
    private SwingWorker        currentThread;
    /**
     * Last right-click on the results table, kept so the copy actions from the popup menu know
     * which cell or row was clicked.
     */
    private MouseEvent         lastRightClick;
    private boolean            tabWasLastKeyPress;

	/**
	 * Builds every widget in the order they are used: button bar, SQL pane and its listeners,
	 * results table, status bar, then both halves placed in the split.
	 */
	public QueryEditor(final Interface ui) {

		super(JSplitPane.VERTICAL_SPLIT);

		this.ui = ui;
		sql = null;
		currentThread = null;
		tabWasLastKeyPress = false;

        final JTextField filterField;
        // Handle on this editor for the anonymous listeners below, because inside them 'this'
        // refers to the listener object.
        final QueryEditor finalQueryEditor = this;

        // In dev mode icons load from a relative images folder; otherwise they load from the
        // application bundle's resource folder. The same rule repeats for every icon button.
        libraryButton = new JButton(new ImageIcon(((ui.windowManager.devMode)?"images/":"PGnJ.app/Contents/Resources/Java/")+"report.png"));
        libraryButton.putClientProperty("Quaqua.Button.style", "placard");
        libraryButton.setBorder(new EmptyBorder(0,0,0,0));
        libraryButton.setToolTipText("<html>&nbsp;Show the Script Library&nbsp;&nbsp;&nbsp;&#x21E7;&#x2318;L&nbsp;");
        // A loaded script is dropped before the library is shown, so a later Save starts from
        // plain SQL again.
        libraryButton.addActionListener(new AbstractAction() {
        	public void actionPerformed(ActionEvent event) {
                if(currentScript != null) cleanUp();
        		ui.showDefaultScriptLibrary();
        	}
        });

        JButton addButton = new JButton(new ImageIcon(((ui.windowManager.devMode)?"images/":"PGnJ.app/Contents/Resources/Java/")+"add.png"));
        addButton.putClientProperty("Quaqua.Button.style", "placard");
        addButton.setBorder(new EmptyBorder(0,0,0,0));
    	addButton.setEnabled(false);
    	addButton.setToolTipText("Create a new Script");

        JButton deleteButton = new JButton(new ImageIcon(((ui.windowManager.devMode)?"images/":"PGnJ.app/Contents/Resources/Java/")+"delete.png"));
        deleteButton.putClientProperty("Quaqua.Button.style", "placard");
        deleteButton.setBorder(new EmptyBorder(0,0,0,0));
    	deleteButton.setEnabled(false);
    	deleteButton.setToolTipText("Remove the selected Script");

        JButton editorButton = new JButton(new ImageIcon(((ui.windowManager.devMode)?"images/":"PGnJ.app/Contents/Resources/Java/")+"editor.png"));
        editorButton.putClientProperty("Quaqua.Button.style", "placard");
        editorButton.setBorder(new EmptyBorder(0,0,0,0));
        editorButton.setEnabled(false);
    	editorButton.setToolTipText("<html>&nbsp;Show the Query Editor&nbsp;&nbsp;&nbsp;&#x21E7;&#x2318;Q&nbsp;");

        saveButton = new JButton(new ImageIcon(((ui.windowManager.devMode)?"images/":"PGnJ.app/Contents/Resources/Java/")+"save.png"));
        saveButton.putClientProperty("Quaqua.Button.style", "placard");
        saveButton.setBorder(new EmptyBorder(0,0,0,0));
        saveButton.setToolTipText("<html>&nbsp;Send SQL to Library...&nbsp;&nbsp;&nbsp;&#x21E7;&#x2318;S&nbsp;");
        // With a loaded script, the edited text is written back into it, saved through the script
        // system, and the editor is reset. Otherwise the text goes to the library as a new script
        // on a worker thread. The library is shown in both cases.
        saveButton.addActionListener(new AbstractAction() {
        	public void actionPerformed(ActionEvent event) {
        		if(currentScript != null) {
                    currentScript.setSqlScript(input.getText());
                    ui.windowManager.scriptSystem.updateScript(currentScript);
                    cleanUp();
                } else {
            		finalQueryEditor.sendSQLToLibrary();
                }
                ui.showDefaultScriptLibrary();
        	}
        });

        nextVariableButton = new JButton(new ImageIcon(((ui.windowManager.devMode)?"images/":"PGnJ.app/Contents/Resources/Java/")+"variable.png"));
        nextVariableButton.putClientProperty("Quaqua.Button.style", "placard");
        nextVariableButton.setBorder(new EmptyBorder(0,0,0,0));
        nextVariableButton.setToolTipText("<html>&nbsp;Jump to the next :variable&nbsp;&nbsp;&nbsp;&#x21E7;&#x21E5;&nbsp;");
        nextVariableButton.addActionListener(new AbstractAction() {
        	public void actionPerformed(ActionEvent event) {
        		selectNextVariable(false);
        	}
        });

        executeButton = new JButton(new ImageIcon(((ui.windowManager.devMode)?"images/":"PGnJ.app/Contents/Resources/Java/")+"execute.png"));
        executeButton.putClientProperty("Quaqua.Button.style", "placard");
        executeButton.setBorder(new EmptyBorder(0,0,0,0));
        executeButton.setToolTipText("<html>&nbsp;Execute SQL&nbsp;&nbsp;&nbsp;&#x2318;E&nbsp;");
        executeButton.addActionListener(new AbstractAction() {
        	public void actionPerformed(ActionEvent event) {
        		execute();
        	}
        });

        templatesButton = new JButton(new ImageIcon(((ui.windowManager.devMode)?"images/":"PGnJ.app/Contents/Resources/Java/")+"templates.png"));
        templatesButton.putClientProperty("Quaqua.Button.style", "placard");
        templatesButton.setBorder(new EmptyBorder(0,0,0,0));
        templatesButton.setToolTipText("SQL Templates...");
        // The menu is rebuilt on each click. Each item pairs this editor with the name of one of
        // the template methods further down, and the label shows the word that, typed before
        // Enter, expands to the same template.
        templatesButton.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                JPopupMenu menu = new JPopupMenu();

                JMenuItem item = new JMenuItem(new MutableAction(finalQueryEditor, "createTableTemplate", "<html>Create Table&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;ctab&#x21A9;"));
                item.setFont(new Font("Lucida Grande", Font.PLAIN, 11));
                item.setSelected(false);
                menu.add(item);

                item = new JMenuItem(new MutableAction(finalQueryEditor, "addColumnTemplate", "<html>Add Column&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;acol&#x21A9;"));
                item.setFont(new Font("Lucida Grande", Font.PLAIN, 11));
                item.setSelected(false);
                menu.add(item);

                item = new JMenuItem(new MutableAction(finalQueryEditor, "alterColumnTemplate", "<html>Alter Column&nbsp;&nbsp;&nbsp;&nbsp;mcol&#x21A9;"));
                item.setFont(new Font("Lucida Grande", Font.PLAIN, 11));
                item.setSelected(false);
                menu.add(item);

                item = new JMenuItem(new MutableAction(finalQueryEditor, "dropColumnTemplate", "<html>Drop Column&nbsp;&nbsp;&nbsp;&nbsp;dcol&#x21A9;"));
                item.setFont(new Font("Lucida Grande", Font.PLAIN, 11));
                item.setSelected(false);
                menu.add(item);

                menu.show(templatesButton, 0, templatesButton.getHeight() + 3);
            }
        });

        filterField = new JTextField();
        filterField.putClientProperty("Quaqua.TextField.style", "search");
        filterField.setEditable(false);
        filterField.setFocusable(false);
        filterField.setFont(new Font("Lucida Grande", Font.PLAIN, 10));
        filterField.setForeground(Color.GRAY);
        filterField.setText("Filter...");
        // Preferred, minimum and maximum are all set to the same 200 px, so the horizontal box
        // keeps the field at that width instead of stretching it.
        Dimension preferredSize = new Dimension(200, filterField.getPreferredSize().height);
        filterField.setMaximumSize(preferredSize);
        filterField.setMinimumSize(preferredSize);
        filterField.setPreferredSize(preferredSize);

        scriptBar = Box.createHorizontalBox();
        scriptBar.setBorder(new EmptyBorder(1, 0, 0, 0));
        scriptBar.add(Box.createHorizontalStrut(5));
        scriptBar.add(libraryButton);
        scriptBar.add(Box.createHorizontalStrut(5));
        scriptBar.add(addButton);
        scriptBar.add(Box.createHorizontalStrut(5));
        scriptBar.add(deleteButton);
        scriptBar.add(Box.createHorizontalStrut(26));
        scriptBar.add(editorButton);
        scriptBar.add(Box.createHorizontalStrut(5));
        scriptBar.add(saveButton);
        scriptBar.add(Box.createHorizontalStrut(5));
        scriptBar.add(nextVariableButton);
        scriptBar.add(Box.createHorizontalStrut(5));
        scriptBar.add(executeButton);
        scriptBar.add(Box.createHorizontalStrut(26));
        scriptBar.add(templatesButton);
        scriptBar.add(Box.createHorizontalGlue());
        scriptBar.add(filterField);
        scriptBar.add(Box.createHorizontalStrut(5));
        
        scriptBar.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {}
        });

        undo = new UndoManager();
        // The kit makes the pane's document a StyledDocument; execute() later casts
        // input.getDocument() to that type to mark error positions.
        EditorKit editorKit = new StyledEditorKit() {
            public Document createDefaultDocument() {
                return (new StyledDocument());
            }
        };

		input = new JEditorPane();
        // The kit has to be registered for the content type before setContentType is called, so
        // the pane picks it up and creates its document from it.
        input.setEditorKitForContentType("text/sql", editorKit);
        input.setContentType("text/sql");
        input.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// Tab, unless Shift is the only modifier, completes the word before the caret. The
				// word starts one past the last space, period or newline before the caret,
				// whichever is furthest right. For "SELECT * FROM us" with the caret at 16, the
				// last space is at 13 and there is no period or newline, so the start is 14 and
				// the prefix is "us".
				if(e.getKeyCode() == KeyEvent.VK_TAB && e.getModifiers() != KeyEvent.SHIFT_MASK) {
                    String sql = input.getText();
                    int position = input.getCaretPosition();
                    int space = sql.substring(0, position).lastIndexOf(" ");
                    int period = sql.substring(0, position).lastIndexOf(".");
                    int newline;
                    int prefixStartPosition = (space > period) ? space : period;
                    prefixStartPosition ++;
                    newline = sql.substring(0, position).lastIndexOf("\n");
                    newline ++;
                    prefixStartPosition = (newline > prefixStartPosition) ? newline : prefixStartPosition;

					String completion = ui.worker.dictionary.complete(sql.substring(prefixStartPosition, position));
					if(completion != "") {
						// The whole text is replaced with the completion spliced in, and the caret
						// is put just after the inserted completion.
						input.setText(sql.substring(0, prefixStartPosition) + completion + sql.substring(position));
						input.setCaretPosition(prefixStartPosition + completion.length());
					}
					// Consumed even when no completion is found, so Tab never types a tab
					// character into the SQL.
					e.consume();
				} else if(e.getKeyCode() == KeyEvent.VK_ENTER) {
                    String sql = input.getText();
                    int position = input.getCaretPosition();
                    int space = sql.substring(0, position).lastIndexOf(" ");
                    int period = sql.substring(0, position).lastIndexOf(".");
                    int newline;
                    int prefixStartPosition = (space > period) ? space : period;
                    prefixStartPosition ++;
                    newline = sql.substring(0, position).lastIndexOf("\n");
                    newline ++;
                    prefixStartPosition = (newline > prefixStartPosition) ? newline : prefixStartPosition;

					String shortcut = sql.substring(prefixStartPosition, position).trim();
					if(shortcut.equals("ctab")) {
						input.setText(sql.substring(0, prefixStartPosition) + sql.substring(position));
						input.setCaretPosition(prefixStartPosition);
						insertTemplate(TemplateSystem.createTable(ui.currentBookmark.getDriver()));
						e.consume();
					} else if(shortcut.equals("acol")) {
						input.setText(sql.substring(0, prefixStartPosition) + sql.substring(position));
						input.setCaretPosition(prefixStartPosition);
						insertTemplate(TemplateSystem.addColumn(ui.currentBookmark.getDriver()));
						e.consume();
					} else if(shortcut.equals("mcol")) {
						input.setText(sql.substring(0, prefixStartPosition) + sql.substring(position));
						input.setCaretPosition(prefixStartPosition);
						insertTemplate(TemplateSystem.alterColumn(ui.currentBookmark.getDriver()));
						e.consume();
					} else if(shortcut.equals("dcol")) {
						input.setText(sql.substring(0, prefixStartPosition) + sql.substring(position));
						input.setCaretPosition(prefixStartPosition);
						insertTemplate(TemplateSystem.dropColumn(ui.currentBookmark.getDriver()));
						e.consume();
					}
				}
			}

			public void keyReleased(KeyEvent e) {
				// Any key release drops a pending background SQL, so the next run uses what the
				// user sees.
				sql = null;
				// Modifier checks compare for equality, so each shortcut fires only with exactly
				// that modifier set held; for example, Shift plus the platform key on Up does not
				// step history.
				if(e.getKeyCode() == KeyEvent.VK_UP && e.getModifiers() == ui.MOD_KEY)
					historyGoBack();
				if(e.getKeyCode() == KeyEvent.VK_DOWN && e.getModifiers() == ui.MOD_KEY)
					historyGoForward();
				if(e.getKeyCode() == KeyEvent.VK_Z && e.getModifiers() == ui.MOD_KEY)
					undo();
				if(e.getKeyCode() == KeyEvent.VK_Z && e.getModifiers() == (ui.MOD_KEY + InputEvent.SHIFT_MASK))
					redo();
				if(e.getKeyCode() == KeyEvent.VK_TAB && e.getModifiers() == InputEvent.SHIFT_MASK)
					selectNextVariable(false);
                // Escape or Space puts the tooltip delays back to 750 ms initial and 4000 ms
                // dismiss. Turning the manager off and on, then blanking the text, hides a
                // data-type tip that selectNextVariable left open.
                if(e.getKeyCode() == KeyEvent.VK_ESCAPE || e.getKeyCode() == KeyEvent.VK_SPACE) {
                    ToolTipManager.sharedInstance().setInitialDelay(750);
                    ToolTipManager.sharedInstance().setDismissDelay(4000);
                    ToolTipManager.sharedInstance().setEnabled(false);
                    ToolTipManager.sharedInstance().setEnabled(true);
                    input.setToolTipText("");
                }
			}
		});
		// Edits whose presentation name is "style change" are not added to the undo manager, so
		// undo only reverses changes to the text.
		input.getDocument().addUndoableEditListener(
			new UndoableEditListener() {
				public void undoableEditHappened(UndoableEditEvent e) {
					if(!e.getEdit().getPresentationName().equals("style change"))
						undo.addEdit(e.getEdit());
				}
			}
		);
        saveButtonToggleListener = new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {}
            public void insertUpdate(DocumentEvent e) { saveButton.setEnabled(true); }
            public void removeUpdate(DocumentEvent e) { saveButton.setEnabled(true); }
        };
		// Drops onto the SQL pane are handed to a DropListener built with this editor.
		new DropTarget(input, new DropListener(this));
		JScrollPane inputScroll = new JScrollPane(input, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		inputScroll.setBorder(null);
		inputScroll.setBorder(new MatteBorder(1, 0, 0, 0, new Color(188, 188, 188)));
		top = new JPanel(new BorderLayout());
		top.add(scriptBar, BorderLayout.NORTH);
		top.add(inputScroll, BorderLayout.CENTER);

		output = new JTable();
        input.setNextFocusableComponent(output);
		output.putClientProperty("Quaqua.Component.visualMargin", new Insets(0, 0, 0, 0));
		output.putClientProperty("Quaqua.Table.style", "striped");
		// With auto-resize off, columns keep their own widths and the table scrolls sideways when
		// it is wider than the view; ColumnResizer's widths rely on this.
		output.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		output.setBorder(new EmptyBorder(0, 0, 0, 0));
		output.setFont(new Font("Lucida Grande", Font.PLAIN, 11));

        final JTable finalOutput = output;

        // A right-click, a popup trigger or a Control-click first selects the cell under the
        // pointer and stores the event. The popup's copy actions then read the row and column from
        // that stored point.
        output.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if(e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3 || e.isControlDown()) {

                    finalOutput.changeSelection(finalOutput.rowAtPoint(e.getPoint()), finalOutput.columnAtPoint(e.getPoint()), false, false);
                    finalQueryEditor.setLastRightClick(e);

                    JPopupMenu menu = new JPopupMenu();

                    JMenuItem item = new JMenuItem(new MutableAction(finalQueryEditor, "copyCellContent", "Copy Cell Content"));
                    item.setFont(new Font("Lucida Grande", Font.PLAIN, 11));
                    menu.add(item);

                    item = new JMenuItem(new MutableAction(finalQueryEditor, "copyRowContent", "Copy Row Content"));
                    item.setFont(new Font("Lucida Grande", Font.PLAIN, 11));
                    menu.add(item);

                    menu.show(finalOutput, e.getX(), e.getY());
                }
            }
        });
		outputScroll = new JScrollPane(output);
		outputScroll.setBorder(new MatteBorder(0, 0, 1, 0, new Color(188, 188, 188)));

        // Created once here; execute() attaches or detaches it on each run according to the
        // horizontal-scrolling preference.
        horizontalScrollListener = new HorizontalScrollListener(outputScroll);

		message = new JLabel(" ");
		message.setFont(new Font("Lucida Grande", Font.PLAIN, 11));
		Dimension size = new Dimension(150, 10);
		progressBar = new JProgressBar();
		// The indeterminate bar and the Cancel button stay hidden until setBusy(true).
		progressBar.setIndeterminate(true);
		progressBar.setMaximumSize(size);
		progressBar.setMinimumSize(size);
		progressBar.setPreferredSize(size);
		progressBar.setVisible(false);
		cancelButton = new JButton("Cancel");
		cancelButton.putClientProperty("Quaqua.Button.style","placard");
		cancelButton.putClientProperty("Quaqua.Component.visualMargin", new Insets(0, 0, 0, 0));
		cancelButton.setFont(new Font("Lucida Grande", Font.PLAIN, 11));
		cancelButton.setVisible(false);
		// Only a running execute worker is reachable here; its interrupt override also calls
		// cleanUp, which hides the bar and the button again.
		cancelButton.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent event) {
				if(currentThread != null)
					currentThread.interrupt();
			}
		});

		functionBar = Box.createHorizontalBox();
		// The status bar keeps a fixed 22 px height whatever its contents.
		functionBar.setPreferredSize(new Dimension(functionBar.getPreferredSize().width, 22));
		functionBar.add(message);
		functionBar.add(progressBar);
		functionBar.add(Box.createHorizontalGlue());
		functionBar.add(cancelButton);
		functionBar.add(Box.createHorizontalStrut(20));

		JPanel bottom = new JPanel(new BorderLayout());
		bottom.add(outputScroll, BorderLayout.CENTER);
		bottom.add(functionBar, BorderLayout.SOUTH);

		putClientProperty("Quaqua.SplitPane.style", "bar");

		// The SQL pane starts 150 px tall, and the results get the rest of the height.
		setDividerLocation(150);
		setTopComponent(top);
		setBottomComponent(bottom);
	}

	public TableModel getModel() {
		return output.getModel();
	}

	public void setModel(TableModel model) {
		output.setModel(model);
	}

	public JEditorPane getInput() {
		return input;
	}

	public void requestFocus() {
		input.requestFocus();
	}

	public JTable getOutput() {
		return output;
	}

	/**
	 * Precedence: a pending background SQL comes first, then the selected text, then the whole
	 * pane. Selecting one of two statements therefore runs only that one.
	 */
	public String getSQL() {
		if(sql != null)
			return sql;
		else
			return (input.getSelectedText() == null) ? input.getText() : input.getSelectedText();
	}

	public void setSQL(String sql) {
		input.setText(sql);
	}

	public boolean isEnabled() {
		return input.isEnabled();
	}

	/**
	 * Overridden to toggle only the SQL pane and five of the buttons; isEnabled reports the pane's
	 * state, not the split pane's.
	 */
	public void setEnabled(boolean enabled) {
		input.setEnabled(enabled);
        libraryButton.setEnabled(enabled);
        saveButton.setEnabled(enabled);
        nextVariableButton.setEnabled(enabled);
        executeButton.setEnabled(enabled);
       	templatesButton.setEnabled(enabled);
	}

    /**
     * cleanUp runs first because it nulls currentScript; the script is stored after it. The caret
     * moves to the start, and the first :variable is selected silently, with no beep if there is
     * none.
     */
    public void setScript(Script script) {
        cleanUp();
        currentScript = script;
        setSQL(script.getSqlScript());
        input.setCaretPosition(0);
        selectNextVariable(true);
        showScriptBar();
    }

    /**
     * Only the tooltips change here; the buttons themselves stay as they are.
     */
    public void showScriptBar() {
        saveButton.setToolTipText("Save the script you started with");
        executeButton.setToolTipText("<html>&nbsp;Execute Script&nbsp;&nbsp;&nbsp;&#x2318;E&nbsp;");
    }

    /**
     * Clearing the script makes Save fall back to sending the text to the library as a new script.
     */
    public void hideScriptBar() {
        currentScript = null;
        saveButton.setToolTipText("<html>&nbsp;Send SQL to Library...&nbsp;&nbsp;&nbsp;&#x21E7;&#x2318;S&nbsp;");
        executeButton.setToolTipText("<html>&nbsp;Execute SQL&nbsp;&nbsp;&nbsp;&#x2318;E&nbsp;");
    }

    /**
     * Each template method asks TemplateSystem for text matching the current bookmark's driver, so
     * a bookmark must be set before they are used.
     */
    public void createTableTemplate() {
    	insertTemplate(TemplateSystem.createTable(ui.currentBookmark.getDriver()));
    }

    public void addColumnTemplate() {
    	insertTemplate(TemplateSystem.addColumn(ui.currentBookmark.getDriver()));
    }

    public void alterColumnTemplate() {
    	insertTemplate(TemplateSystem.alterColumn(ui.currentBookmark.getDriver()));
    }

    public void dropColumnTemplate() {
    	insertTemplate(TemplateSystem.dropColumn(ui.currentBookmark.getDriver()));
    }

    /**
     * The caret is restored to where the template began, so selectNextVariable selects the first
     * :variable inside the inserted text. A bad offset is swallowed, and the text stays as far as
     * it got.
     */
    public void insertTemplate(String template) {
        try {
            int caretPosition = input.getCaretPosition();

            // Insert with carriage returns, then swap each one for a newline through the document
            template = template.replaceAll("\n", "\r");
            input.getDocument().insertString(caretPosition, template, null);

            int newLineReplacementPosition = -1;
            // Each pass searches the whole pane text again, so any carriage return already present
            // elsewhere in the editor is also turned into a newline.
            while((newLineReplacementPosition = input.getText().indexOf('\r')) > -1) {
                input.getDocument().remove(newLineReplacementPosition, 1);
                input.getDocument().insertString(newLineReplacementPosition, "\n", null);
            }
        	input.setCaretPosition(caretPosition);
            selectNextVariable(false);
        } catch(BadLocationException e) { }	
    }

    /**
     * Searches for a colon from the caret forward and wraps to the first colon in the text if none
     * follows. mute suppresses the beep when the text has no colon at all.
     */
    public void selectNextVariable(boolean mute) {
        String sql = input.getText();
        int position = input.getCaretPosition();
        int selectionStart = sql.indexOf(":", position);
        if(selectionStart < 0) selectionStart = sql.indexOf(":");

        // A colon anywhere, index 0 included, starts a variable.
        if(selectionStart >= 0) {
            int selectionEnd;
            int space = sql.indexOf(" ", selectionStart);
            if(space < 0) space = Integer.MAX_VALUE;
            int period = sql.indexOf(".", selectionStart);
            if(period < 0) period = Integer.MAX_VALUE;

            // The variable ends at the nearest space, period, comma, semicolon, apostrophe or
            // double quote after the colon; a missing delimiter counts as Integer.MAX_VALUE so it
            // never wins. In "WHERE id = :id, name" the colon is at 11, the comma at 14 and the
            // next space at 15, so ":id" is selected.
            selectionEnd = (space < period) ? space : period;

            int comma = sql.indexOf(",", selectionStart);
            if(comma < 0) comma = Integer.MAX_VALUE;

            selectionEnd = (comma < selectionEnd) ? comma : selectionEnd;

            int semicolon = sql.indexOf(";", selectionStart);
            if(semicolon < 0) semicolon = Integer.MAX_VALUE;

            selectionEnd = (semicolon < selectionEnd) ? semicolon : selectionEnd;

            int apostrophe = sql.indexOf("'", selectionStart);
            if(apostrophe < 0) apostrophe = Integer.MAX_VALUE;

            selectionEnd = (apostrophe < selectionEnd) ? apostrophe : selectionEnd;

            int quote = sql.indexOf("\"", selectionStart);
            if(quote < 0) quote = Integer.MAX_VALUE;

            selectionEnd = (quote < selectionEnd) ? quote : selectionEnd;

            if(selectionEnd < 0) selectionEnd = sql.length();

            // Setting the end moves the caret to the end of the selection, so repeated calls step
            // through the variables in turn and then wrap around.
            input.setSelectionStart(selectionStart);
            input.setSelectionEnd(selectionEnd);
            
            try {
                // When the selection is exactly ":type" and the worker has a data-type list, that
                // list becomes the pane's tooltip. The tip is shown at once with a dismiss delay
                // of 3600000 ms, triggered by a synthetic mouse move at the variable's screen
                // position. For any other variable the usual delays are restored and the tip is
                // cleared.
                if(input.getSelectedText().equals(":type") && !ui.getWorker().getDataTypes().equals("")) {
                    input.setToolTipText(ui.getWorker().getDataTypes());
                    ToolTipManager.sharedInstance().setInitialDelay(0);
                    ToolTipManager.sharedInstance().setDismissDelay(3600000);
                    ToolTipManager.sharedInstance().mouseMoved(new MouseEvent(input, 0, 0L, 0, input.modelToView(selectionStart).getLocation().x, input.modelToView(selectionStart).getLocation().y, 0, false));
                } else if(!ui.getWorker().getDataTypes().equals("")) {
                    ToolTipManager.sharedInstance().setInitialDelay(750);
                    ToolTipManager.sharedInstance().setDismissDelay(4000);
                    ToolTipManager.sharedInstance().setEnabled(false);
                    ToolTipManager.sharedInstance().setEnabled(true);
                    input.setToolTipText("");
                }
            } catch(BadLocationException e) { }
        } else {
            if(!mute) Toolkit.getDefaultToolkit().beep();
        }
    }

    public void setLastRightClick(MouseEvent e) {
		lastRightClick = e;
	}

	public void historyGoBack() {
		// historyVector holds Vectors of [timestamp, SQL, message] with the newest entry at index
		// 0; a placeholder of -1 means the live text is being edited. On the first step back,
		// non-empty text that differs from the newest entry's SQL is pushed as a placeholder
		// entry, so stepping forward can return to it. With two entries and new text "SELECT 2",
		// the history grows to three, the placeholder goes to 0, and the step shows entry 1.
		if(ui.historyPlaceHolder == -1 && (input.getText().length() > 0) && (ui.historyVector.size() == 0 || !((String) ((Vector) ui.historyVector.get(0)).get(1)).equals(getSQL()))) {
			Vector forHistory = new Vector();
			forHistory.add(new Timestamp(new Date().getTime()));
			forHistory.add(getSQL());
			forHistory.add("[Placeholder] Was not executed.");
			ui.historyVector.add(0, forHistory);
			ui.historyPlaceHolder = 0;
		}

		// Stops at the oldest entry; stepping past it does nothing.
		if(ui.historyPlaceHolder < ui.historyVector.size() - 1) {
			Vector historyItem = (Vector) ui.historyVector.get(++ui.historyPlaceHolder);
			input.setText((String) historyItem.get(1));
		}
	}

	public void historyGoForward() {
		if(ui.historyPlaceHolder > 0) {
			Vector historyItem = (Vector) ui.historyVector.get(--ui.historyPlaceHolder);
			input.setText((String) historyItem.get(1));
		} else if(ui.historyPlaceHolder == 0) {
			ui.historyPlaceHolder --;
			input.setText("");
		}
	}

	public void undo() {
		if(undo.canUndo())
			undo.undo();
	}

	public void redo() {
		if(undo.canRedo())
			undo.redo();
	}

	public void cut() {
		input.cut();
	}

	public void copy() {
		input.copy();
	}

    public void copyCellContent() {
        if(lastRightClick != null) {
            // The cell is read from the point of the stored right-click. A null cell copies
            // nothing, and without a right-click nothing happens.
            Object rawValue = output.getValueAt(output.rowAtPoint(lastRightClick.getPoint()), output.columnAtPoint(lastRightClick.getPoint()));
            if(rawValue != null) ui.updateClipboard(rawValue.toString());
        }
    }

    /**
     * Builds one comma-separated line from the clicked row: strings are wrapped in double quotes,
     * other values use toString, and nulls become NULL. A row of 1, "bob" and null copies as
     * 1,"bob",NULL.
     */
    public void copyRowContent() {
        if(lastRightClick != null) {
            String constructedString = "";
            for(int i = 0; i < output.getModel().getColumnCount(); i++) {
                Object rawValue = output.getValueAt(output.rowAtPoint(lastRightClick.getPoint()), i);
                if(rawValue != null && !(rawValue instanceof String)) {
                    constructedString += rawValue.toString();
                } else if(rawValue != null) {
                    constructedString += "\"" + rawValue.toString() + "\"";
                } else {
                    constructedString += "NULL";
                }
                if(i + 1 < output.getModel().getColumnCount()) constructedString += ",";
            }
            ui.updateClipboard(constructedString);
        }
    }

	public void paste() {
		input.paste();
	}

	public void selectAll() {
		input.selectAll();
	}

	public void clearAll() {
		input.setText("");
	}
	
	public void setBusy(boolean busy) {
		if(busy) {
			progressBar.setVisible(true);
			cancelButton.setVisible(true);
		} else {
			progressBar.setVisible(false);
			cancelButton.setVisible(false);
		}
	}

	/**
	 * Each file adds a "-- path" line, then each of its lines prefixed by a newline, with a blank
	 * line between files. The result replaces the whole editor text. A file that cannot be read
	 * prints a stack trace and leaves only its header line.
	 */
	public void addFiles(File[] files) {
		String data = new String();
		String sql = new String();
		for(int i = 0; i < files.length; i ++) {		
			try {
				if(i > 0) sql = sql.concat("\n\n");
				sql = sql.concat("-- " + files[i].getPath() + "\n");
				FileInputStream fis		= new FileInputStream(files[i]);    
			    InputStreamReader inStream	= new InputStreamReader(fis);    
			    BufferedReader stdin		= new BufferedReader(inStream);
			    while((data = stdin.readLine()) != null)
			    	sql = sql.concat('\n' + data);
			    stdin.close();
			} catch(FileNotFoundException e) {
				e.printStackTrace();
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		setSQL(sql);
	}

	public void setDropCursor() {
		ui.setCursor(ui.dropCursor);
	}

	public void setDefaultCursor() {
		ui.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * The pane shows only a "-- source" comment, while execute() runs the stored SQL because
	 * getSQL prefers the field.
	 */
	public void executeInBackground(String sql, String source) {
		this.sql = sql;
		setSQL("-- " + source);
		execute();
	}
	
	/**
	 * The script gets the current time in milliseconds as its id and the current bookmark's id,
	 * and it is added on the worker thread. finished() then opens the library at that id.
	 */
	public void sendSQLToLibrary() {
		SwingWorker threaded = new SwingWorker() {
            private Script script;
			public Object construct() {
				setBusy(true);
				script = new Script();
				script.setId(Long.toString(new Date().getTime()));
				script.setBookmarkId(ui.currentBookmark.getId());
				script.setSqlScript(input.getText());
				ui.windowManager.scriptSystem.addScript(script);
				repaint();
				return null;
			}
			public void finished() {
				currentThread = null;
				setBusy(false);
				repaint();
                ui.showScriptLibrary(script.getId());
			}
			public void interrupt() {
				super.interrupt();
				cleanUp();
			}
		};
		threaded.start();
	}

	public void execute() {
		setBusy(true);
		// The listener is attached only when the preference reads exactly "true"; the vertical
		// scrollbar is then always shown.
		if(ui.windowManager.preferenceSystem.getPreference(PreferenceSystem.USE_EXPERIMENTAL_HORIZONTAL_SCROLLING).equals("true")) {
            // Removed first, so the listener is registered once however many runs there are.
            outputScroll.removeMouseWheelListener(horizontalScrollListener);
            outputScroll.addMouseWheelListener(horizontalScrollListener);
            outputScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        } else {
            outputScroll.removeMouseWheelListener(horizontalScrollListener);
        }
		SwingWorker threaded = new SwingWorker() {
			private HashMap executeResults = null;
			private String executedSql;
			public Object construct() {
				try {
					// Registering here lets Cancel interrupt this worker and lets finished() tell
					// a completed run from a cancelled or failed one.
					currentThread = this;
					message.setText(" ");
					message.setToolTipText(message.getText());
					// The table gets a fresh empty model before the run; ui.worker.execute fills
					// it and returns a map whose "message" and "refreshDatabase" keys are read in
					// finished().
					NonEditableTableModel model = new NonEditableTableModel();
					setModel(model);
					executedSql = getSQL();
					executeResults = ui.worker.execute(executedSql, false, model);
					// Cleared only on success; executedSql still holds what ran, for the history
					// entry.
					sql = null;
				} catch(SQLException e) {
					// cleanUp nulls currentThread, so finished() skips the success branch and only
					// hides the busy state. It also drops any loaded script.
					cleanUp();
					
					ui.appendException(e);
					try {
						int caretPosition = input.getCaretPosition();
	                    // The caret is saved before the text is padded, and the padding is trimmed
	                    // again below, so the user keeps the same text and caret.
	                    input.setText(input.getText() + " ");

	                    // Mark the offending token named in known PostgreSQL and MySQL error messages

	                    if(e.getMessage().startsWith("ERROR: syntax error at or near \"")) {
	                    	((StyledDocument) input.getDocument()).setErrorPosition(input.getText().indexOf(e.getMessage().substring(32, e.getMessage().indexOf("\"", 32))));
	                    }

	                    if(e.getMessage().startsWith("ERROR: column \"") && e.getMessage().endsWith("\" does not exist")) {
	                    	((StyledDocument) input.getDocument()).setErrorPosition(input.getText().indexOf(e.getMessage().substring(15, e.getMessage().indexOf("\"", 15))));
	                    }

	                    if(e.getMessage().startsWith("ERROR: relation \"") && e.getMessage().endsWith("\" does not exist")) {
	                    	((StyledDocument) input.getDocument()).setErrorPosition(input.getText().indexOf(e.getMessage().substring(17, e.getMessage().indexOf("\"", 17))));
	                    }

	                    if(e.getMessage().startsWith("You have an error in your SQL syntax;")) {
	                    	((StyledDocument) input.getDocument()).setErrorPosition(input.getText().indexOf(e.getMessage().substring(135, e.getMessage().indexOf("'", 135))));
	                    }

	                    if(e.getMessage().startsWith("Table '") && e.getMessage().endsWith("' doesn't exist")) {
                         	((StyledDocument) input.getDocument()).setErrorPosition(input.getText().indexOf(e.getMessage().substring(e.getMessage().indexOf(".") + 1, e.getMessage().indexOf("' doesn't"))));
	                    }

	                    if(e.getMessage().startsWith("Unknown column '")) {
	                    	((StyledDocument) input.getDocument()).setErrorPosition(input.getText().indexOf(e.getMessage().substring(16, e.getMessage().indexOf("'", 17))));
	                    }

						// A second space is added, then the last two characters are cut, removing
						// both spaces and leaving the original text. Any parsing failure in the
						// block above is swallowed, so an unmatched message simply marks nothing.
						input.setText(input.getText() + " ");
						input.setText(input.getText().substring(0, input.getText().length() - 2));
						input.setCaretPosition(caretPosition);
					} catch(RuntimeException f) { }

                    if(e.getMessage().equals("Multiple ResultSets were returned by the query.")) {
						message.setText(e.getMessage() + " Tip: Highlight the query you\'d like to be executed.");
						message.setToolTipText(e.getMessage() + " Tip: Highlight the query you\'d like to be executed.");
                    } else {
						message.setText(e.getMessage());
						message.setToolTipText(e.getMessage());
                    }

					// A failed run is recorded with its error and resets history stepping to live
					// editing.
					Vector forHistory = new Vector();
					forHistory.add(new Timestamp(new Date().getTime()));
					forHistory.add(getSQL());
					forHistory.add("Error: " + e.getMessage());
					ui.historyPlaceHolder = -1;
					ui.historyVector.add(0, forHistory);
				} catch(InterruptedException e) { }
				repaint();
				return null;
			}
			public void finished() {
				// The success branch runs only when the run was neither cancelled nor failed,
				// since both paths null currentThread, and results came back.
				if(currentThread != null && executeResults != null) {

                    // Column fitting happens here, on completion, after the model has been filled.
                    if(new Boolean(ui.windowManager.preferenceSystem.getPreference(PreferenceSystem.SIZE_COLUMNS_TO_FIT_DATA)).booleanValue()) {
                        ColumnResizer.adjustColumnPreferredWidths(output);
                    }

					message.setText((String) executeResults.get("message"));
					message.setToolTipText((String) executeResults.get("message"));

					Vector forHistory = new Vector();
					forHistory.add(new Timestamp(new Date().getTime()));
					forHistory.add(executedSql);
					forHistory.add(executeResults.get("message"));
					ui.historyPlaceHolder = -1;
					ui.historyVector.add(0, forHistory);

					// The database view refreshes only when the result carries a Boolean true
					// under "refreshDatabase".
					if(executeResults.get("refreshDatabase") != null && executeResults.get("refreshDatabase") instanceof Boolean && ((Boolean) executeResults.get("refreshDatabase")).booleanValue())
						ui.refresh();
				}
				currentThread = null;
				setBusy(false);
				repaint();
			}
			public void interrupt() {
				super.interrupt();
				cleanUp();
			}
		};
		threaded.start();
	}

    /**
     * Returns the editor to plain SQL mode: the script is dropped, the results emptied, the
     * message blanked and the busy indicators hidden. Both workers' interrupt overrides rely on
     * this to leave no progress bar or Cancel button showing.
     */
    public void cleanUp() {
        hideScriptBar();
        setModel(new DefaultTableModel());
        message.setText(" ");
        message.setToolTipText(" ");
        currentScript = null;
        currentThread = null;
        setBusy(false);
        repaint();
    }
}
