/*
 * Builds a fixed-size settings window whose checkboxes mirror boolean entries held by a
 * PreferenceSystem. The constructor lays labels and boxes out on a GridBagLayout and seeds each
 * box from the stored value. It also gives each box a listener that writes the new state straight
 * back on every click, so there is no separate save step. reload() re-reads the store through the
 * WindowManager and resets every box. Closing the window only hides it, so the same instance and
 * its boxes are reused.
 */
package com.weltador.pgnj.view;

import com.weltador.pgnj.model.PreferenceSystem;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class Preferences extends JFrame {
    /**
     * Kept after construction so reload() can reach the preference store and the restart notice
     * can read the dev-mode flag.
     */
    private WindowManager windowManager;
    /**
     * Each box is held in a field, not a local, so reload() can reset its state after
     * construction.
     */
    private JCheckBox selectLastConnectedBookmark;
    private JCheckBox rememberWindowSizeAndPosition;
    private JCheckBox checkForUpdates;
    private JCheckBox sizeColumnsToFitData;
    private JCheckBox displayNullForNullValues;
    private JCheckBox convertAllZeroDatetimesToNull;
    private JCheckBox useExperimentalHorizontalScrollSupport;
    private JCheckBox useAltShiftQForQueryEditor;

    public Preferences(WindowManager windowManager, PreferenceSystem preferenceSystem) {
        this.windowManager = windowManager;
        // Final copy of the parameter so the anonymous listeners below can capture it; the
        // parameter itself is not declared final.
        final PreferenceSystem finalPreferenceSystem = preferenceSystem;

        JPanel preferences = new JPanel(new GridBagLayout());
        // One constraints object is reused for every cell; GridBagLayout copies the constraints
        // when a component is added, so changing c afterwards does not move earlier components.
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        // Adds 3 pixels of internal height to every cell, giving the rows a little breathing room.
        c.ipady = 3;

        c.gridx = 0;
        c.gridy = 0;
        // Column 0 holds right-aligned group headings and column 1 holds the checkboxes, so the
        // boxes line up to the right of the headings.
        JLabel label = new JLabel("When PGnJ Starts:", JLabel.TRAILING);
        preferences.add(label, c);

        c.gridx = 1;
        c.gridy = 0;
        selectLastConnectedBookmark = new JCheckBox("Select last connected bookmark");
        // The stored value is wrapped in a Boolean and unboxed into setSelected, so the box opens
        // showing whatever the store currently holds.
        selectLastConnectedBookmark.setSelected(new Boolean(preferenceSystem.getPreference(PreferenceSystem.AUTO_SELECT_LAST_CONNECTED_BOOKMARK)));
        // Fires only on user clicks, not on setSelected, so seeding the box here or in reload()
        // does not write back to the store.
        selectLastConnectedBookmark.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                finalPreferenceSystem.setPreference(PreferenceSystem.AUTO_SELECT_LAST_CONNECTED_BOOKMARK, selectLastConnectedBookmark.isSelected());
            }
        });
        preferences.add(selectLastConnectedBookmark, c);

        c.gridx = 0;
        c.gridy = 1;
        // Rows without a heading get an empty label in column 0 so that column keeps a cell in
        // every row.
        label = new JLabel("");
        preferences.add(label, c);

        c.gridx = 1;
        c.gridy = 1;
        rememberWindowSizeAndPosition = new JCheckBox("Remember window size and position");
        rememberWindowSizeAndPosition.setSelected(new Boolean(preferenceSystem.getPreference(PreferenceSystem.REMEMBER_WINDOW_SIZE_AND_POSITION)));
        rememberWindowSizeAndPosition.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                finalPreferenceSystem.setPreference(PreferenceSystem.REMEMBER_WINDOW_SIZE_AND_POSITION, rememberWindowSizeAndPosition.isSelected());
            }
        });
        preferences.add(rememberWindowSizeAndPosition, c);

        c.gridx = 0;
        c.gridy = 2;
        label = new JLabel("");
        preferences.add(label, c);

        c.gridx = 1;
        c.gridy = 2;
        checkForUpdates = new JCheckBox("Check for updates");
        checkForUpdates.setSelected(new Boolean(preferenceSystem.getPreference(PreferenceSystem.AUTO_CHECK_FOR_UPDATES)));
        checkForUpdates.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                finalPreferenceSystem.setPreference(PreferenceSystem.AUTO_CHECK_FOR_UPDATES, checkForUpdates.isSelected());
            }
        });
        preferences.add(checkForUpdates, c);

        // A blank row spanning both columns separates the startup group from the results group.
        c.gridwidth = 2;
        c.gridx = 0;
        c.gridy = 3;
        label = new JLabel("");
        preferences.add(label, c);

        // gridwidth must go back to 1 here, otherwise the next heading would span both columns and
        // sit under its checkbox.
        c.gridwidth = 1;
        c.gridx = 0;
        c.gridy = 4;
        label = new JLabel("When Displaying Results:", JLabel.TRAILING);
        preferences.add(label, c);

        c.gridx = 1;
        c.gridy = 4;
        sizeColumnsToFitData = new JCheckBox("Size columns to fit data");
        sizeColumnsToFitData.setSelected(new Boolean(preferenceSystem.getPreference(PreferenceSystem.SIZE_COLUMNS_TO_FIT_DATA)));
        sizeColumnsToFitData.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                finalPreferenceSystem.setPreference(PreferenceSystem.SIZE_COLUMNS_TO_FIT_DATA, sizeColumnsToFitData.isSelected());
            }
        });
        preferences.add(sizeColumnsToFitData, c);

        c.gridx = 0;
        c.gridy = 5;
        label = new JLabel("");
        preferences.add(label, c);

        c.gridx = 1;
        c.gridy = 5;
        displayNullForNullValues = new JCheckBox("Display '<null>' for NULL values");
        displayNullForNullValues.setSelected(new Boolean(preferenceSystem.getPreference(PreferenceSystem.DISPLAY_NULL_FOR_NULL_VALUES)));
        displayNullForNullValues.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                finalPreferenceSystem.setPreference(PreferenceSystem.DISPLAY_NULL_FOR_NULL_VALUES, displayNullForNullValues.isSelected());
            }
        });
        preferences.add(displayNullForNullValues, c);

        c.gridx = 0;
        c.gridy = 6;
        label = new JLabel("");
        preferences.add(label, c);

        c.gridx = 1;
        c.gridy = 6;
        convertAllZeroDatetimesToNull = new JCheckBox("Convert all zero datetimes to NULL");
        convertAllZeroDatetimesToNull.setSelected(new Boolean(preferenceSystem.getPreference(PreferenceSystem.CONVERT_ALL_ZERO_DATETIMES_TO_NULL)));
        convertAllZeroDatetimesToNull.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                finalPreferenceSystem.setPreference(PreferenceSystem.CONVERT_ALL_ZERO_DATETIMES_TO_NULL, convertAllZeroDatetimesToNull.isSelected());
            }
        });
        preferences.add(convertAllZeroDatetimesToNull, c);

        // A second full-width blank row separates the results group from the miscellaneous group;
        // gridwidth is reset just below for the same reason as above.
        c.gridwidth = 2;
        c.gridx = 0;
        c.gridy = 7;
        label = new JLabel("");
        preferences.add(label, c);

        c.gridwidth = 1;
        c.gridx = 0;
        c.gridy = 8;
        label = new JLabel("Miscellaneous:", JLabel.TRAILING);
        preferences.add(label, c);

        // Inside an anonymous listener "this" means the listener, so the window is captured here
        // for the dialog parent and the windowManager field.
        final Preferences finalPreferencesWindow = this;

        c.gridx = 1;
        c.gridy = 8;
        useExperimentalHorizontalScrollSupport = new JCheckBox("Experimental horizontal scrolling");
        useExperimentalHorizontalScrollSupport.setSelected(new Boolean(preferenceSystem.getPreference(PreferenceSystem.USE_EXPERIMENTAL_HORIZONTAL_SCROLLING)));
        useExperimentalHorizontalScrollSupport.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // The new value is stored before the notice appears, so the setting is saved even
                // if the user dismisses the dialog at once.
                finalPreferenceSystem.setPreference(PreferenceSystem.USE_EXPERIMENTAL_HORIZONTAL_SCROLLING, useExperimentalHorizontalScrollSupport.isSelected());
                
                // showMessageDialog is modal and blocks until dismissed. The HTML body is prefixed
                // with the look-and-feel's "OptionPane.css" string. The icon path switches on
                // devMode between the images folder and the app bundle, both relative to the
                // working directory.
                JOptionPane.showMessageDialog(finalPreferencesWindow,
                    "<html>" +
                    UIManager.getString("OptionPane.css") +
                    "<b>Restart for changes to take effect.</b>" +
                    "<p>It may be necessary to reload your current view or simply restart the applicaiton for changes to take effect.",
                    "", JOptionPane.INFORMATION_MESSAGE,
                    new ImageIcon(((finalPreferencesWindow.windowManager.devMode) ? "images/" : "PGnJ.app/Contents/Resources/Java/") +
                    "icon.png"));
            }
        });
        preferences.add(useExperimentalHorizontalScrollSupport, c);

        // The whole grid sits in the centre of the frame's content pane.
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(preferences, BorderLayout.CENTER);

        setMenuBar(new FramelessMenu(windowManager, this, null));
        setResizable(false);

        // The frame is not packed and cannot be resized, so this 445 by 245 size must fit all nine
        // grid rows.
        setSize(445, 245);
        setTitle("Preferences");

        // The window starts hidden and is shown later by whoever holds this instance.
        setVisible(false);

        // Closing hides the frame instead of disposing it, so the same instance can be shown again
        // after reload().
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                setVisible(false);
            }
        });
    }

    /**
     * load() runs first so the following getPreference calls see freshly read values. setSelected
     * does not fire the ActionListeners, so this refresh does not write the values back.
     */
    public void reload() {
        windowManager.preferenceSystem.load();
        selectLastConnectedBookmark.setSelected(new Boolean(windowManager.preferenceSystem.getPreference(PreferenceSystem.AUTO_SELECT_LAST_CONNECTED_BOOKMARK)));
        rememberWindowSizeAndPosition.setSelected(new Boolean(windowManager.preferenceSystem.getPreference(PreferenceSystem.REMEMBER_WINDOW_SIZE_AND_POSITION)));
        checkForUpdates.setSelected(new Boolean(windowManager.preferenceSystem.getPreference(PreferenceSystem.AUTO_CHECK_FOR_UPDATES)));
        sizeColumnsToFitData.setSelected(new Boolean(windowManager.preferenceSystem.getPreference(PreferenceSystem.SIZE_COLUMNS_TO_FIT_DATA)));
        displayNullForNullValues.setSelected(new Boolean(windowManager.preferenceSystem.getPreference(PreferenceSystem.DISPLAY_NULL_FOR_NULL_VALUES)));
        convertAllZeroDatetimesToNull.setSelected(new Boolean(windowManager.preferenceSystem.getPreference(PreferenceSystem.CONVERT_ALL_ZERO_DATETIMES_TO_NULL)));
        useExperimentalHorizontalScrollSupport.setSelected(new Boolean(windowManager.preferenceSystem.getPreference(PreferenceSystem.USE_EXPERIMENTAL_HORIZONTAL_SCROLLING)));
    }

    /**
     * Hides the window exactly as the close box does, leaving it ready to be shown again.
     */
    public void close() {
        setVisible(false);
    }
}
