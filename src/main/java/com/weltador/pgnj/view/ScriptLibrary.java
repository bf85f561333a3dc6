/*
 * Keeps the current bookmark's SQL scripts in a one-column table and edits the selected script in
 * a styled editor below it. Selecting a row loads that Script's text into the editor, and each key
 * release in the editor writes the text back into the same Script object. load reads scripts on a
 * worker thread, rebuilds the table model and reselects a script by id; createScript and
 * deleteScript both end by calling load. sendUpdates persists dirty scripts and deletes blank ones
 * in the background, and close and sendToQueryEditor call it before switching to the main query
 * editor. The table model, the undo manager and the editor pane are shared by all the event
 * handlers.
 */
package com.weltador.pgnj.view;

import ch.randelshofer.quaqua.JSheet;
import ch.randelshofer.quaqua.SheetEvent;
import ch.randelshofer.quaqua.SheetListener;

import com.weltador.pgnj.model.FilterableTableModel;
import com.weltador.pgnj.model.Script;
import com.weltador.pgnj.model.TemplateSystem;
import com.weltador.pgnj.util.MutableAction;
import com.weltador.pgnj.util.StyledDocument;
import com.weltador.pgnj.util.SwingWorker;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.StyledEditorKit;
import javax.swing.undo.UndoManager;

/**
 * Create, modify, and execute arbitrary queries and DDL scripts.
 */
public class ScriptLibrary extends JPanel {
    /**
     * Owning window; supplies the current bookmark, the script store through
     * windowManager.scriptSystem, the main query editor and the completion dictionary.
     */
    private Interface ui;

    private Box toolbar;
    /**
     * Each cell of the single column holds the Script object itself, and every action reads the
     * selected script back with getValueAt(row, 0).
     */
    private JTable scripts;
    private JScrollPane scriptLibraryScroll;
    /**
     * Status label that shows "Scripts: n" after a load and after each filter keystroke.
     */
    private JLabel message;
    private Box functionBar;

    private JButton addButton;
    private JButton deleteButton;
    private JButton nextVariableButton;
    private JButton executeButton;
    private JButton templatesButton;

    /**
     * Holds the literal text "Filter..." as a placeholder while empty and unfocused; the focus
     * listener swaps it in and out.
     */
    public JTextField searchField;

    /**
     * Undo history of the editor document, cleared whenever another script is loaded into the
     * editor.
     */
    private UndoManager undo;
    private JEditorPane input;
    private JScrollPane inputScroll;
    private JSplitPane editorSplit;
    
    private boolean editorVisible;

    /**
     * Builds the toolbar, the script table, the status bar and the SQL editor, then places them
     * north, center and south. Each icon path is "images/" in dev mode and the application
     * bundle's resource folder otherwise.
     */
    public ScriptLibrary(final Interface ui) {
        super(new BorderLayout());

        this.ui = ui;

        // Final reference to the panel, used as the MutableAction target and by the template menu
        // listeners.
        final ScriptLibrary finalScriptLibrary = this;

        // TOOLBAR

        JButton libraryButton = new JButton(new ImageIcon((ui.windowManager.devMode ? "images/" : "PGnJ.app/Contents/Resources/Java/") + "report.png"));
        libraryButton.putClientProperty("Quaqua.Button.style", "placard");
        libraryButton.setBorder(new EmptyBorder(0, 0, 0, 0));
        libraryButton.setEnabled(false);
        libraryButton.setToolTipText("<html>&nbsp;Show the Script Library&nbsp;&nbsp;&nbsp;&#x21E7;&#x2318;L&nbsp;");

        addButton = new JButton(new ImageIcon((ui.windowManager.devMode ? "images/" : "PGnJ.app/Contents/Resources/Java/") + "add.png"));
        addButton.putClientProperty("Quaqua.Button.style", "placard");
        addButton.setBorder(new EmptyBorder(0, 0, 0, 0));
        addButton.setToolTipText("Create a new Script");
        addButton.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent event) {
                createScript();
            }
        });

        deleteButton = new JButton(new ImageIcon((ui.windowManager.devMode ? "images/" : "PGnJ.app/Contents/Resources/Java/") + "delete.png"));
        deleteButton.putClientProperty("Quaqua.Button.style", "placard");
        deleteButton.setBorder(new EmptyBorder(0, 0, 0, 0));
        // Delete starts disabled; the table selection listener enables it once a row is selected,
        // and selectNone disables it again.
        deleteButton.setEnabled(false);
        deleteButton.setToolTipText("Remove the selected Script");
        deleteButton.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent event) {
                // Reads the Script at the selected row; the button is only enabled while a row is
                // selected.
                deleteScript((Script)scripts.getValueAt(scripts.getSelectedRow(), 0));
            }
        });

        JButton editorButton = new JButton(new ImageIcon((ui.windowManager.devMode ? "images/" : "PGnJ.app/Contents/Resources/Java/") + "editor.png"));
        editorButton.putClientProperty("Quaqua.Button.style", "placard");
        editorButton.setBorder(new EmptyBorder(0, 0, 0, 0));
        editorButton.setToolTipText("<html>&nbsp;Show the Query Editor&nbsp;&nbsp;&nbsp;&#x21E7;&#x2318;Q&nbsp;");
        editorButton.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent event) {
                // Switches straight to the main query editor without calling sendUpdates, unlike
                // close.
                ui.showDefaultRight();
            }
        });

        JButton saveButton = new JButton(new ImageIcon((ui.windowManager.devMode ? "images/" : "PGnJ.app/Contents/Resources/Java/") + "save.png"));
        saveButton.putClientProperty("Quaqua.Button.style", "placard");
        saveButton.setBorder(new EmptyBorder(0, 0, 0, 0));
        saveButton.setToolTipText("Save the selected Script");
        saveButton.setEnabled(false);

        nextVariableButton = new JButton(new ImageIcon((ui.windowManager.devMode ? "images/" : "PGnJ.app/Contents/Resources/Java/") + "variable.png"));
        nextVariableButton.putClientProperty("Quaqua.Button.style", "placard");
        nextVariableButton.setBorder(new EmptyBorder(0, 0, 0, 0));
        nextVariableButton.setEnabled(false);
        nextVariableButton.setToolTipText("<html>&nbsp;Jump to the next :variable&nbsp;&nbsp;&nbsp;&#x21E7;&#x21E5;&nbsp;");

        executeButton = new JButton(new ImageIcon((ui.windowManager.devMode ? "images/" : "PGnJ.app/Contents/Resources/Java/") + "execute.png"));
        executeButton.putClientProperty("Quaqua.Button.style", "placard");
        executeButton.setBorder(new EmptyBorder(0, 0, 0, 0));
        // Enabled together with the delete button when a row is selected, since sendToQueryEditor
        // reads the selected row.
        executeButton.setEnabled(false);
        executeButton.setToolTipText("<html>&nbsp;Send Script to the Query Editor&nbsp;&nbsp;&nbsp;&#x2318;E&nbsp;");
        executeButton.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent event) {
                sendToQueryEditor();
            }
        });

        templatesButton = new JButton(new ImageIcon((ui.windowManager.devMode ? "images/" : "PGnJ.app/Contents/Resources/Java/") + "templates.png"));
        templatesButton.putClientProperty("Quaqua.Button.style", "placard");
        templatesButton.setBorder(new EmptyBorder(0, 0, 0, 0));
        templatesButton.setEnabled(false);
        templatesButton.setToolTipText("SQL Templates...");
        // Builds a new popup on every click and shows it at the click point. Each item calls the
        // matching template method, and its HTML label pairs the template name with its
        // abbreviation.
        templatesButton.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                JPopupMenu menu = new JPopupMenu();
                JMenuItem item = new JMenuItem(new MutableAction(finalScriptLibrary, "createTableTemplate", "<html>Create Table&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;ctab&#x21A9;"));
                item.setFont(new Font("Lucida Grande", Font.PLAIN, 11));
                item.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        finalScriptLibrary.createTableTemplate();
                    }
                });
                menu.add(item);
                item = new JMenuItem(new MutableAction(finalScriptLibrary, "addColumnTemplate", "<html>Add Column&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;acol&#x21A9;"));
                item.setFont(new Font("Lucida Grande", Font.PLAIN, 11));
                item.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        finalScriptLibrary.addColumnTemplate();
                    }
                });
                menu.add(item);
                item = new JMenuItem(new MutableAction(finalScriptLibrary, "alterColumnTemplate", "<html>Alter Column&nbsp;&nbsp;&nbsp;&nbsp;mcol&#x21A9;"));
                item.setFont(new Font("Lucida Grande", Font.PLAIN, 11));
                item.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        finalScriptLibrary.alterColumnTemplate();
                    }
                });
                menu.add(item);
                item = new JMenuItem(new MutableAction(finalScriptLibrary, "dropColumnTemplate", "<html>Drop Column&nbsp;&nbsp;&nbsp;&nbsp;dcol&#x21A9;"));
                item.setFont(new Font("Lucida Grande", Font.PLAIN, 11));
                item.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        finalScriptLibrary.dropColumnTemplate();
                    }
                });
                menu.add(item);
                menu.show(templatesButton, e.getX(), e.getY());
            }
        });

        searchField = new JTextField();
        searchField.putClientProperty("Quaqua.TextField.style", "search");
        searchField.setFont(new Font("Lucida Grande", Font.PLAIN, 10));
        searchField.setText("Filter...");
        searchField.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                // The text is cleared only when it is exactly the placeholder, so a real filter
                // survives a later refocus.
                if (searchField.getText().equals("Filter...")) {
                    searchField.setText("");
                }
            }

            public void focusLost(FocusEvent e) {
                // Leaving the field empty puts the placeholder back and resets the filter to the
                // empty string.
                if (searchField.getText().equals("")) {
                    searchField.setText("Filter...");
                    ((FilterableTableModel)scripts.getModel()).filterRows("");
                }
            }
        });
        searchField.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                // Escape empties the field and moves focus away, which triggers focusLost to
                // restore the placeholder and clear the filter.
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    searchField.setText("");
                    deleteButton.requestFocus();
                }
            }

            public void keyReleased(KeyEvent e) {
                // Filtering runs here, on the event thread, so filters of quick key releases never
                // run at once or beside painting; the row count is shown after it.
                ((FilterableTableModel)scripts.getModel()).filterRows(searchField.getText());
                message.setText("Scripts: " + scripts.getRowCount());
            }
        });
        // Setting the minimum, maximum and preferred sizes to the same 200-pixel width stops the
        // box layout from stretching the field. Its height stays the field's own preferred height.
        Dimension preferredSize = new Dimension(200, searchField.getPreferredSize().height);
        searchField.setMaximumSize(preferredSize);
        searchField.setMinimumSize(preferredSize);
        searchField.setPreferredSize(preferredSize);

        toolbar = Box.createHorizontalBox();
        toolbar.setBorder(new EmptyBorder(1, 0, 0, 0));
        // Five-pixel struts space buttons within a group and 26-pixel struts separate the groups;
        // the glue pushes the search field to the right edge.
        toolbar.add(Box.createHorizontalStrut(5));
        toolbar.add(libraryButton);
        toolbar.add(Box.createHorizontalStrut(5));
        toolbar.add(addButton);
        toolbar.add(Box.createHorizontalStrut(5));
        toolbar.add(deleteButton);
        toolbar.add(Box.createHorizontalStrut(26));
        toolbar.add(editorButton);
        toolbar.add(Box.createHorizontalStrut(5));
        toolbar.add(saveButton);
        toolbar.add(Box.createHorizontalStrut(5));
        toolbar.add(nextVariableButton);
        toolbar.add(Box.createHorizontalStrut(5));
        toolbar.add(executeButton);
        toolbar.add(Box.createHorizontalStrut(26));
        toolbar.add(templatesButton);
        toolbar.add(Box.createHorizontalGlue());
        toolbar.add(searchField);
        toolbar.add(Box.createHorizontalStrut(5));

        toolbar.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
            }
        });

        // SCRIPT LIBRARY

        scripts = new JTable();
        scripts.putClientProperty("Quaqua.Component.visualMargin", new Insets(0, 0, 0, 0));
        scripts.putClientProperty("Quaqua.Table.style", "striped");
        scripts.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        scripts.setBorder(new EmptyBorder(0, 0, 0, 0));
        scripts.setFont(new Font("Lucida Grande", Font.PLAIN, 11));
        // Single selection means getSelectedRow names the one script that every action works on.
        scripts.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        scripts.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // valueChanged also fires when the selection is cleared or the model is replaced.
                // Row -1 is skipped, so the editor is not reloaded then; selectNone handles the
                // disabling instead.
                if (scripts.getSelectedRow() > -1) {
                    deleteButton.setEnabled(true);
                    executeButton.setEnabled(true);
                    // Each selection change reloads the editor through editScript, which also
                    // marks the script dirty and drops the undo history.
                    editScript((Script)scripts.getValueAt(scripts.getSelectedRow(), 0));
                }
            }
        });
        scripts.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // The first click of a double click has already selected the row, so
                // sendToQueryEditor finds a selection.
                if (e.getClickCount() == 2) {
                    sendToQueryEditor();
                }
            }
        });

        // The split pane shows this local scroll pane, not the field of the same name.
        JScrollPane scriptLibraryScroll = new JScrollPane(scripts);
        scriptLibraryScroll.setBorder(null);
        scriptLibraryScroll.setBorder(new MatteBorder(1, 0, 0, 0, new Color(188, 188, 188)));
        // A press that reaches the scroll pane rather than the table deselects everything and
        // clears the editor through selectNone.
        scriptLibraryScroll.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                selectNone();
            }
        });

        // FUNCTION BAR

        message = new JLabel(" ");
        message.setFont(new Font("Lucida Grande", Font.PLAIN, 11));
        JButton doneButton = new JButton("Done");
        doneButton.putClientProperty("Quaqua.Button.style", "placard");
        doneButton.putClientProperty("Quaqua.Component.visualMargin", new Insets(0, 0, 0, 0));
        doneButton.setFont(new Font("Lucida Grande", Font.PLAIN, 11));
        // Done goes through close, which persists the scripts before switching views.
        doneButton.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent event) {
                close();
            }
        });

        functionBar = Box.createHorizontalBox();
        functionBar.setBorder(new MatteBorder(1, 0, 0, 0, new Color(188, 188, 188)));
        // Fixes the bar's height at 23 pixels and keeps its computed width.
        functionBar.setPreferredSize(new Dimension(functionBar.getPreferredSize().width, 23));
        functionBar.add(message);
        functionBar.add(Box.createHorizontalGlue());
        functionBar.add(doneButton);
        functionBar.add(Box.createHorizontalStrut(20));

        // QUERY EDITOR

        undo = new UndoManager();
        // Editor kit whose new documents are the util StyledDocument. It is registered under
        // "text/sql" before setContentType, so the pane picks it up when that type is set.
        EditorKit editorKit = new StyledEditorKit() {
            public Document createDefaultDocument() {
                return new StyledDocument();

            }
        };

        input = new JEditorPane();
        input.setEditorKitForContentType("text/sql", editorKit);
        input.setContentType("text/sql");
        // Disabled until editScript enables it for a selected script.
        input.setEnabled(false);
        input.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                // Tab with any modifiers other than exactly Shift completes the word before the
                // caret. The prefix starts after the last space or period, whichever is later. For
                // "SELECT * FROM pub.us" with the caret at 20, the last space gives 14 and the
                // period gives 18, so the prefix is "us". The completion replaces it and the caret
                // lands at 18 plus the completion's length.
                if (e.getKeyCode() == KeyEvent.VK_TAB && e.getModifiers() != KeyEvent.SHIFT_MASK) {
                    String sql = input.getText();
                    int position = input.getCaretPosition();
                    int space = sql.substring(0, position).lastIndexOf(" ") + 1;
                    int period = sql.substring(0, position).lastIndexOf(".") + 1;
                    int prefixStartPosition = (space > period) ? space : period;
                    String completion = ui.worker.dictionary.complete(sql.substring(prefixStartPosition, position));
                    if (completion != "") {
                        // The whole text is rebuilt around the completion and the caret is placed
                        // just after the inserted word.
                        input.setText(sql.substring(0, prefixStartPosition) + completion + sql.substring(position));
                        input.setCaretPosition(prefixStartPosition + completion.length());
                    }
                    // Consuming the event keeps the Tab from being inserted, whether or not a
                    // completion was found.
                    e.consume();
                }
            }

            public void keyReleased(KeyEvent e) {
                // Undo is the platform modifier plus Z and redo adds Shift. The modifiers must
                // match exactly, so any extra modifier does nothing. Both are handled on key
                // release.
                if (e.getKeyCode() == KeyEvent.VK_Z && e.getModifiers() == ui.MOD_KEY) {
                    if (undo.canUndo()) {
                        undo.undo();
                    }
                }
                if (e.getKeyCode() == KeyEvent.VK_Z && e.getModifiers() == (ui.MOD_KEY + KeyEvent.SHIFT_MASK)) {
                    if (undo.canRedo()) {
                        undo.redo();
                    }
                }
                // Every key release copies the editor text into the selected Script, if a row is
                // selected.
                if (scripts.getSelectedRow() != -1) {
                    updateSql(input.getText());
                }
            }
        });

        input.getDocument().addUndoableEditListener(new UndoableEditListener() {
            public void undoableEditHappened(UndoableEditEvent e) {
                // Style-only edits from highlighting are kept out of the undo history, so undo
                // steps over real text changes only.
                if (!e.getEdit().getPresentationName().equals("style change")) {
                    undo.addEdit(e.getEdit());
                }
            }
        });

        // The vertical scrollbar is always shown and the horizontal one never is, so long lines
        // wrap to the pane's width.
        inputScroll = new JScrollPane(input, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        inputScroll.setBorder(null);
        inputScroll.setBorder(new MatteBorder(1, 0, 0, 0, new Color(188, 188, 188)));

        // MAIN COMPONENT

        editorSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        editorSplit.setTopComponent(scriptLibraryScroll);
        editorSplit.setBottomComponent(inputScroll);
        editorSplit.putClientProperty("Quaqua.SplitPane.style", "bar");
        // The library table gets the top 180 pixels and the editor gets the rest.
        editorSplit.setDividerLocation(180);

        add(toolbar, BorderLayout.NORTH);
        add(editorSplit, BorderLayout.CENTER);
        add(functionBar, BorderLayout.SOUTH);
    }

    /**
     * Load the scripts of the current bookmark from the persistence store and
     * select the specified script. 
     */
    public void load(final String scriptId, final boolean selectAll) {
        SwingWorker threaded = new SwingWorker() {
            Vector scriptsVector;
            // The scripts are read on the worker thread; the table model and the message label are
            // replaced in finished(), on the event thread, before selectScript searches the freshly
            // loaded rows.
            public Object construct() {
                // The current bookmark is read when the worker runs, so the scripts come from
                // whichever bookmark is current at that moment.
                scriptsVector = ui.windowManager.scriptSystem.getScripts(ui.currentBookmark.getId());
                return null;
            }

            public void finished() {
                Vector headings = new Vector();
                headings.add("Script");
                // The count comes from the full loaded list, before any filter is applied.
                message.setText("Scripts: " + scriptsVector.size());
                // Replacing the model clears the selection, so selectScript below picks the row
                // again.
                scripts.setModel(new FilterableTableModel(vectorizeScripts(scriptsVector), headings));
                repaint();
                selectScript(scriptId, selectAll);
            }
        };
        threaded.start();
    }

    /**
     * Convert a list of scripts into a JTable vector. 
     */
    private Vector vectorizeScripts(Vector scripts) {
        // Wraps each script in its own one-element row, so three scripts give three rows of one
        // cell each; an empty list gives no rows.
        Vector rows = new Vector();
        for (Iterator itr=scripts.iterator(); itr.hasNext();) {
            Vector row = new Vector();
            row.add(itr.next());
            rows.add(row);
        }
        return rows;
    }

    /**
     * Create a new script and display it in the script library. Select the 
     * newly created script and put the cursor into the SQL editor. 
     */
    public void createScript() {
        // The id is the current time in milliseconds as a decimal string, and load uses it to find
        // and select the new row.
        String id = Long.toString(new java.util.Date().getTime());
        Script script = new Script();
        script.setId(id);
        script.setBookmarkId(ui.currentBookmark.getId());
        // New scripts start as an SQL comment line with the creation time followed by a blank
        // line. The text is not blank, so sendUpdates keeps the script until all of its text is
        // removed.
        script.setSqlScript("-- " + new java.text.SimpleDateFormat("MMM dd, yyyy hh:mm:ss a").format(new java.util.Date()) + "\n\n");
        ui.windowManager.scriptSystem.addScript(script);
        // selectAll is true, so once loaded the whole starting text is selected in the editor and
        // typing replaces it.
        load(id, true);
    }

    /**
     * Edit an existing script in the SQL editor. Mark the script as dirty,
     * enable the SQL editor and put the caret at the start of the SQL text. 
     */
    public void editScript(Script script) {
        // Every script selected since the last load is marked dirty, so sendUpdates writes it back
        // whether or not it was changed.
        script.setDirty(true);
        input.setEnabled(true);
        // Setting the text here fires a key-free document change, so it is not copied back by
        // updateSql. Its undoable edits are dropped, so undo never steps back into the previously
        // shown script.
        input.setText(script.getSqlScript());
        undo.discardAllEdits();
        input.setCaretPosition(0);
    }

    /**
     * Update the SQL contained in the script selected in the script library.
     */
    public void updateSql(String sql) {
        ((Script)scripts.getValueAt(scripts.getSelectedRow(), 0)).setSqlScript(sql);
        // updateSql requires a selected row; the key listener checks for one first. It does not
        // set the dirty flag, which editScript already set, and it repaints the table so the row
        // redraws with the new text.
        scripts.repaint();
    }

    /**
     * Commit changes made in the script library and the show the main query 
     * editor. Then, send the script selected in the library to the editor pane
     * in the main query editor. 
     */
    public void sendToQueryEditor() {
        // sendUpdates only starts a background save, so the view switch and setScript below run
        // without waiting for it. The selected row must still exist here.
        sendUpdates();
        ui.showDefaultRight();
        ui.queryEditor.setScript((Script)scripts.getValueAt(scripts.getSelectedRow(), 0));
    }

    /**
     * Begin Delete Script operation. Show a confirmation dialog sheet. 
     */
    public void deleteScript(final Script script) {
        // Asks for confirmation in a sheet attached to this panel, with "Okay" and "Cancel" as
        // options and option index 1 passed as the destructive one.
        JOptionPane pane = new JOptionPane("<html>" +
                                           UIManager.getString("OptionPane.css") +
                                           "<b>Are you sure you want to delete this script?</b>" +
                                           "<p>Deleted scripts can't be recovered.",
                                           JOptionPane.PLAIN_MESSAGE);
        Object[] options = {"Okay", "Cancel"};
        pane.setOptions(options);
        pane.setInitialValue(options[0]);
        pane.putClientProperty("Quaqua.OptionPane.destructiveOption", new Integer(1));
        pane.setIcon(new ImageIcon((ui.windowManager.devMode ? "images/" : "PGnJ.app/Contents/Resources/Java/") + "icon.png"));
        JSheet.showSheet(pane, this, new SheetListener() {
            public void optionSelected(SheetEvent evt) {
                Object value = evt.getValue();
                // Only the exact "Okay" value deletes; Cancel or a null value leaves everything
                // unchanged.
                if (value != null && value.equals("Okay")) {
                    ui.windowManager.scriptSystem.deleteScript(script);
                    // load runs in the background, so selectNone clears the editor and selection
                    // before the reloaded rows arrive; passing a null id means no row is
                    // reselected.
                    load(null, false);
                    selectNone();
                }
            }
        });
    }

    /**
     * Clear and disable the editor pane. Deselect any row in the script library
     * and disable editing features.
     */
    public void selectNone() {
        // Focus goes to the editor before it is disabled and emptied, then moves to the delete
        // button.
        input.requestFocus();
        input.setEnabled(false);
        input.setText("");
        deleteButton.requestFocus();
        // The resulting selection event has row -1, which the table listener ignores, so the
        // editor stays empty.
        scripts.clearSelection();
        deleteButton.setEnabled(false);
        executeButton.setEnabled(false);
    }

    /**
     * Find and select the specified script in the library. The SQL code for the 
     * script is presented in the editor pane and the editor pane is given input
     * focus. 
     */
    public void selectScript(String scriptId, boolean selectAll) {
        // A null id skips the search and only moves the caret. For rows with ids "a", "b" and "c",
        // id "b" gives position 1, and selecting it loads that script through the selection
        // listener.
        if (scriptId != null) {
            int position = -1;
            for (int row=0; row<scripts.getModel().getRowCount(); row++) {
                if (((Script)scripts.getValueAt(row, 0)).getId().equals(scriptId)) {
                    position = row;
                    break;
                }
            }
            // An id with no matching row leaves the selection as it is.
            if (position > -1) {
                scripts.getSelectionModel().setSelectionInterval(position, position);
            }
        }
        input.requestFocus();
        // The caret goes to the end of the editor text, which is the loaded script when a row
        // matched; selectAll then selects the whole text.
        input.setCaretPosition(input.getText().length());
        if (selectAll) {
            input.setSelectionStart(0);
            input.setSelectionEnd(input.getText().length());
        }
    }
    
    public void createTableTemplate() {
        System.out.println("FOO");
        // Each template method asks TemplateSystem for SQL suited to the current bookmark's driver
        // and hands it to insertTemplate.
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
     * Insert the template into the script at the caret. Restore the caret
     * position and select the next variable.
     */
    public void insertTemplate(String template) {
        System.out.println("BAR:" + template);
        try {
            // The caret is saved before the insert and restored afterward, so selectNextVariable
            // searches from the start of the inserted text and selects its first ":" variable.
            int caretPosition = input.getCaretPosition();
            Caret caretObject = input.getCaret();
            // Inserting straight into the document records an undoable edit. It does not call
            // updateSql, so the Script gets the new text only on the next key release in the
            // editor.
            input.getDocument().insertString(caretObject.getDot(), template, null);
            input.setCaretPosition(caretPosition);
            selectNextVariable(false);
        } catch (BadLocationException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Select the next SQL variable in the script text.
     */
    public void selectNextVariable(boolean mute) {
        // Finds the first ":" at or after the caret and falls back to the first ":" in the whole
        // text. The selection ends at the nearest space, period, comma, semicolon, apostrophe or
        // double quote after it; a newline does not end it. For "ALTER TABLE :table ADD :column"
        // with the caret at 0, the colon is at 12 and the space at 18, so ":table" is selected.
        String sql = input.getText();
        int position = input.getCaretPosition();
        
        int selectionStart = sql.indexOf(":", position);
        if (selectionStart < 0) selectionStart = sql.indexOf(":");
        
        if (selectionStart >= 0) {
            int selectionEnd = Integer.MAX_VALUE;
            int space = sql.indexOf(" ", selectionStart);
            if (space < 0) space = Integer.MAX_VALUE;
            int period = sql.indexOf(".", selectionStart);
            if (period < 0) period = Integer.MAX_VALUE;
            selectionEnd = (space < period) ? space : period;
            int comma = sql.indexOf(",", selectionStart);
            if (comma < 0) comma = Integer.MAX_VALUE;
            selectionEnd = (comma < selectionEnd) ? comma : selectionEnd;
            int semicolon = sql.indexOf(";", selectionStart);
            if (semicolon < 0) semicolon = Integer.MAX_VALUE;
            selectionEnd = (semicolon < selectionEnd) ? semicolon : selectionEnd;
            int apostrophe = sql.indexOf("'", selectionStart);
            if (apostrophe < 0) apostrophe = Integer.MAX_VALUE;
            selectionEnd = (apostrophe < selectionEnd) ? apostrophe : selectionEnd;
            int quote = sql.indexOf("\"", selectionStart);
            if (quote < 0) quote = Integer.MAX_VALUE;
            selectionEnd = (quote < selectionEnd) ? quote : selectionEnd;
            if (selectionEnd < 0) selectionEnd = sql.length();
            input.setSelectionStart(selectionStart);
            // Setting the selection end leaves the caret after the variable, so the next call
            // finds the following one, here ":column".
            input.setSelectionEnd(selectionEnd); 

            // DATA TYPES

            try {
                // When ":type" is selected and the worker has a data-type list, the list becomes
                // the tooltip. The delays are set to zero and one hour, and a synthetic mouse move
                // at the variable's position pops the tooltip at once.
                if (input.getSelectedText().equals(":type") && !ui.getWorker().getDataTypes().equals("")) {
                    input.setToolTipText(ui.getWorker().getDataTypes());
                    javax.swing.ToolTipManager.sharedInstance().setInitialDelay(0);
                    javax.swing.ToolTipManager.sharedInstance().setDismissDelay(3600000);
                    javax.swing.ToolTipManager.sharedInstance().mouseMoved(
                        new java.awt.event.MouseEvent(input, 0, 0, 0, 
                        input.modelToView(selectionStart).getLocation().x, input.modelToView(selectionStart).getLocation().y, 0, false));
                }
                else if (!ui.getWorker().getDataTypes().equals("")) {
                    // Any other selection restores the 750 ms and 4000 ms delays. Turning the
                    // manager off and on hides a tooltip that is showing, and the tooltip text is
                    // cleared.
                    javax.swing.ToolTipManager.sharedInstance().setInitialDelay(750);
                    javax.swing.ToolTipManager.sharedInstance().setDismissDelay(4000);
                    javax.swing.ToolTipManager.sharedInstance().setEnabled(false);
                    javax.swing.ToolTipManager.sharedInstance().setEnabled(true);
                    input.setToolTipText("");
                }
            } catch (javax.swing.text.BadLocationException e) {}

        } else {
            // No colon anywhere in the text. insertTemplate passes false, so a template without
            // variables beeps.
            if (!mute) java.awt.Toolkit.getDefaultToolkit().beep();
        }
    }

    /**
     * Undo the last <code>JEditorPane</code> operation. 
     */
    public void undo() {
        // Same guarded undo and redo as the editor's key shortcuts, for callers outside this
        // panel.
        if (undo.canUndo()) {
            undo.undo();
        }
    }

    /**
     * Redo the last <code>JEditorPane</code> operation. 
     */
    public void redo() {
        if (undo.canRedo()) {
            undo.redo();
        }
    }

    /**
     * Cut text from <code>JEditorPane</code>. 
     */
    public void cut() {
        input.cut();
    }

    /**
     * Copy text from <code>JEditorPane</code>. 
     */
    public void copy() {
        input.copy();
    }

    /**
     * Paste text into SQL input field. 
     */
    public void paste() {
        input.paste();
    }

    /**
     * Select all text in SQL input field. 
     */
    public void selectAll() {
        input.selectAll();
    }

    /**
     * Delete all text in SQL input field. 
     */
    public void clearAll() {
        // Clearing the editor this way does not call updateSql, so the selected Script keeps its
        // text until a key is released in the editor.
        input.setText("");
    }

    /**
     * Commit changes made to scripts and return to the default state. 
     */
    public void close() {
        // Persists first, then switches to the main query editor without waiting for the save to
        // finish.
        sendUpdates();
        ui.showDefaultRight();
    }

    /**
     * Commit edits made in any script. Delete blank scripts. 
     */
    public void sendUpdates() {
        // Walks every row of the current table model on a worker thread. Blank scripts are checked
        // first, so a dirty script with nothing but whitespace is deleted rather than updated; "
        // \n\t" loses all its whitespace and becomes "", which matches. The table is not reloaded
        // here, so deleted scripts remain listed until the next load.
        SwingWorker threaded = new SwingWorker() {
            public Object construct() {
                for (int i=0; i<scripts.getModel().getRowCount(); i++) {
                    Script script = (Script)scripts.getValueAt(i, 0);
                    if (script.getSqlScript().replaceAll("\\s+", "").equals("")) {
                        ui.windowManager.scriptSystem.deleteScript(script);
                    } else if (script.isDirty()) {
                        ui.windowManager.scriptSystem.updateScript(script);
                    }
                }
                return null;
            }

            public void finished() {
            }
        };
        threaded.start();
    }
}
