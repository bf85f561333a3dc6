/*
 * Shows a modal registration dialog over the first available browser window, where the user enters
 * an email address and a license key. Listeners on both text fields recompute the expected key
 * from the email through RegistrationSystem on every edit. A match hides the purchase buttons and
 * enables Okay, which closes the dialog and passes both strings to the WindowManager. The
 * remaining trial days decide whether a Quit button is added and whether Later can dismiss the
 * dialog and open a connection. The close box does nothing, so the dialog ends through its buttons
 * or close().
 */
package com.weltador.pgnj.view;

import com.weltador.pgnj.model.RegistrationSystem;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class Registration extends JDialog {
    private JLabel emailAddressLabel;
    /**
     * Public, unlike the other fields, so code outside the dialog can reach the email field
     * directly.
     */
    public JTextField emailAddress;
    private JLabel licenseKeyLabel;
    private JTextField licenseKey;
    private JButton quitButton;
    private JButton buyNowButton;
    private JButton laterButton;
    private JButton okayButton;

    public Registration(final WindowManager windowManager) {
        // The true flag makes the dialog modal, so making it visible blocks the caller until it is
        // closed.
        super(windowManager.getFirstAvailableBrowser(), true);

        JPanel form = new JPanel(new GridBagLayout());
        // A titled border with no title text gives the form a frame without a caption.
        form.setBorder(new TitledBorder((String) null));
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.ipady = 3;

        c.gridx = 0;
        c.gridy = 0;
        emailAddressLabel = new JLabel("Email Address:", JLabel.TRAILING);
        form.add(emailAddressLabel, c);

        emailAddressLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 12));

        c.gridx = 1;
        c.gridy = 0;
        form.add(emailAddress = new JTextField(), c);

        // All four sizes are pinned to 400 by 25 so the layout can neither stretch nor shrink the
        // field.
        Dimension size = new Dimension(400, 25);
        emailAddress.setFont(new Font("Lucida Grande", Font.PLAIN, 11));
        emailAddress.setSize(size);
        emailAddress.setMaximumSize(size);
        emailAddress.setMinimumSize(size);
        emailAddress.setPreferredSize(size);

        // insertUpdate and removeUpdate cover typed, pasted and deleted text. changedUpdate
        // reports attribute changes, which plain text fields do not need, so it is left empty.
        emailAddress.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent evt) { verifyLicenseKey(evt); }
            public void removeUpdate(DocumentEvent evt) { verifyLicenseKey(evt); }
            public void changedUpdate(DocumentEvent evt) { }

            public void verifyLicenseKey(DocumentEvent evt) {
                // Passes only when the email is non-empty, the key is non-empty, and the key
                // equals the key generated from the current email. String.equals is exact, so a
                // stray trailing space or a case difference in the pasted key fails the match.
                if (emailAddress.getText().length() > 0 &&
                    licenseKey.getText().length() > 0 &&
                    licenseKey.getText().equals(RegistrationSystem.generateLicenseKey(emailAddress.getText()))) {
                    // On a match the purchase and trial buttons disappear, leaving Okay as the
                    // only action.
                    quitButton.setVisible(false);
                    buyNowButton.setVisible(false);
                    laterButton.setVisible(false);
                    okayButton.setEnabled(true);
                    // Focus moves to Okay as soon as the key matches.
                    okayButton.requestFocus();
                } else {
                    // Any mismatch restores the buttons and disables Okay, so editing either field
                    // after a match undoes the match.
                    quitButton.setVisible(true);
                    buyNowButton.setVisible(true);
                    laterButton.setVisible(true);
                    okayButton.setEnabled(false);
                }
            }
        });

        c.gridx = 0;
        c.gridy = 1;
        form.add(new JLabel(" "), c);

        c.gridx = 1;
        c.gridy = 1;
        JLabel aboutEmailAddress = new JLabel("Email address must match the address listed in your registration email.");
        aboutEmailAddress.setFont(new Font("Lucida Grande", Font.PLAIN, 11));
        form.add(aboutEmailAddress, c);

        c.gridx = 0;
        c.gridy = 2;
        licenseKeyLabel = new JLabel("License Key:", JLabel.TRAILING);
        form.add(licenseKeyLabel, c);

        licenseKeyLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 12));

        c.gridx = 1;
        c.gridy = 2;
        form.add(licenseKey = new JTextField(), c);

        size = new Dimension(400, 25);
        licenseKey.setFont(new Font("Lucida Grande", Font.PLAIN, 11));
        licenseKey.setSize(size);
        licenseKey.setMaximumSize(size);
        licenseKey.setMinimumSize(size);
        licenseKey.setPreferredSize(size);

        // The same check runs when the key field changes, so editing either field re-evaluates the
        // pair.
        licenseKey.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent evt) { verifyLicenseKey(evt); }
            public void removeUpdate(DocumentEvent evt) { verifyLicenseKey(evt); }
            public void changedUpdate(DocumentEvent evt) { }

            public void verifyLicenseKey(DocumentEvent evt) {
                if (emailAddress.getText().length() > 0 &&
                    licenseKey.getText().equals(RegistrationSystem.generateLicenseKey(emailAddress.getText()))) {
                    quitButton.setVisible(false);
                    buyNowButton.setVisible(false);
                    laterButton.setVisible(false);
                    okayButton.setEnabled(true);
                    okayButton.requestFocus();
                } else {
                    quitButton.setVisible(true);
                    buyNowButton.setVisible(true);
                    laterButton.setVisible(true);
                    okayButton.setEnabled(false);
                }
            }
        });

        c.gridx = 0;
        c.gridy = 3;
        form.add(new JLabel(" "), c);

        c.gridx = 1;
        c.gridy = 3;
        // The html prefix lets the br tag break the hint onto two lines.
        JLabel aboutLicenseKey = new JLabel("<html>Paste the license key from your registration email into this box. Don't<br>try and type it letter by letter.");
        aboutLicenseKey.setFont(new Font("Lucida Grande", Font.PLAIN, 11));
        form.add(aboutLicenseKey, c);

        Box options = Box.createHorizontalBox();

        quitButton = new JButton("Quit");
        // Quit is offered only when fewer than one trial day remains. The button object is still
        // created in every case, so verifyLicenseKey can toggle its visibility without a null
        // check.
        if (windowManager.registrationSystem.daysLeftInTrial() < 1) {
            options.add(quitButton);

            quitButton.setFont(new Font("Lucida Grande", Font.PLAIN, 12));
            quitButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The dialog is disposed before the application is asked to quit.
                    dispose();
                    windowManager.quit();
                }
            });
            options.add(Box.createHorizontalStrut(5));
        }

        options.add(buyNowButton = new JButton("Buy Now"));
        buyNowButton.setFont(new Font("Lucida Grande", Font.PLAIN, 12));
        buyNowButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    // Hands the purchase page to the system open command. If the process cannot
                    // start, the IOException is swallowed and the click does nothing.
                    Runtime.getRuntime().exec("open http://vendor.example/software/pgnj");
                } catch (IOException e2) { }
            }
        });
        // Glue pushes Later and Okay to the right edge and keeps Buy Now (and Quit, when present)
        // on the left.
        options.add(Box.createHorizontalGlue());

        options.add(laterButton = new JButton("Later"));
        laterButton.setFont(new Font("Lucida Grande", Font.PLAIN, 12));
        // Later works only while trial days remain; once the trial is over it stays disabled,
        // leaving Quit, Buy Now or a valid key as the ways out.
        if (windowManager.registrationSystem.daysLeftInTrial() > 0) {
            laterButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The dialog closes before the first available browser is told to connect.
                    close();
                    windowManager.getFirstAvailableBrowser().connect();
                }
            });
        } else {
            laterButton.setEnabled(false);
        }
        options.add(Box.createHorizontalStrut(5));

        options.add(okayButton = new JButton("Okay"));
        okayButton.setFont(new Font("Lucida Grande", Font.PLAIN, 12));
        // Okay starts disabled and is enabled only by a successful key check in one of the
        // document listeners.
        okayButton.setEnabled(false);
        okayButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The dialog closes first, then the raw text of both fields goes to
                // WindowManager.registerWith.
                close();
                windowManager.registerWith(emailAddress.getText(), licenseKey.getText());
            }
        });

        // Buy Now, Later and Okay share an 88-pixel width at Buy Now's natural height; Quit keeps
        // its own preferred size.
        Dimension buttonSize = new Dimension(88, buyNowButton.getPreferredSize().height);
        buyNowButton.setPreferredSize(buttonSize);
        laterButton.setPreferredSize(buttonSize);
        okayButton.setPreferredSize(buttonSize);

        JPanel buffer = new JPanel(new BorderLayout());
        // Ten pixels of empty margin surround both the form and the button row.
        buffer.setBorder(new EmptyBorder(10, 10, 10, 10));
        buffer.add(form, BorderLayout.CENTER);
        buffer.add(options, BorderLayout.SOUTH);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(buffer, BorderLayout.CENTER);

        // The window's close box is ignored, so the user must choose one of the buttons.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        setResizable(false);
        // A fixed 550 by 250 size is used with resizing off instead of packing to the content.
        setSize(550, 250);
        setTitle("PGnJ Registration");
    }

    /**
     * Disposes the dialog rather than hiding it, so showing registration again needs a new
     * instance.
     */
    public void close() {
        dispose();
    }
}
