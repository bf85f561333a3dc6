/*
 * Builds a fixed-size window whose content is one vertical box of labels. Each label is wrapped by
 * horizontallyCenteredBox so it sits in the middle of the window's width, and vertical struts set
 * the gaps between rows. The window starts hidden, and closing it only hides it again, so one
 * instance can be shown repeatedly.
 */
package com.weltador.pgnj.view;

import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class About extends JFrame {

	public About (WindowManager manager) {
		Box about = Box.createVerticalBox();
		about.add(Box.createVerticalStrut(10));
		// The icon path depends on the manager's devMode flag: a relative images folder when it is
		// set, otherwise a folder inside the application bundle. Both are resolved against the
		// process's working directory.
		about.add(horizontallyCenteredBox(new JLabel(new ImageIcon(((manager.devMode)? "images/" : "PGnJ.app/Contents/Resources/Java/")+"icon.png"))));
		about.add(Box.createVerticalStrut(10));
		JLabel name = new JLabel("PGnJ");
		name.setFont(new Font("Helvetica", Font.BOLD, 16));
		about.add(horizontallyCenteredBox(name));
		about.add(Box.createVerticalStrut(5));
		JLabel version = new JLabel("Version "+Interface.VERSION);
		version.setFont(new Font("Helvetica", Font.PLAIN, 10));
		about.add(horizontallyCenteredBox(version));
		about.add(Box.createVerticalStrut(10));
		JLabel site = new JLabel("http://vendor.example");
		site.setFont(new Font("Helvetica", Font.PLAIN, 12));
		about.add(horizontallyCenteredBox(site));
		about.add(Box.createVerticalStrut(10));
		JLabel thanksTitle = new JLabel("Special Thanks");
		thanksTitle.setFont(new Font("Helvetica", Font.PLAIN, 14));
		about.add(horizontallyCenteredBox(thanksTitle));
		JLabel thanks1 = new JLabel("Jane Doe (janedoe.example)");
		thanks1.setFont(new Font("Helvetica", Font.ITALIC, 10));
		about.add(horizontallyCenteredBox(thanks1));
		JLabel thanks2 = new JLabel("John Smith (johnsmith.example)");
		thanks2.setFont(new Font("Helvetica", Font.ITALIC, 10));
		about.add(horizontallyCenteredBox(thanks2));
                JLabel thanks3 = new JLabel("Alex (alex.example)");
		thanks3.setFont(new Font("Helvetica", Font.ITALIC, 10));
		about.add(horizontallyCenteredBox(thanks3));
		about.add(Box.createVerticalStrut(25));
		JLabel rights = new JLabel("Copyright 2005-2010 Sam Author");
		rights.setFont(new Font("Helvetica", Font.PLAIN, 10));
		about.add(horizontallyCenteredBox(rights));
		this.setContentPane(about);
		this.setResizable(false);
		this.setSize(285, 330);
		this.setVisible(false);
		// Closing hides the frame instead of disposing it, so the same About object can be made
		// visible again later.
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				About.this.setVisible(false);
			}
		});
	}
        
        /**
         * Glue on both sides of the label takes up equal shares of any spare width, which centres
         * the label in the horizontal row.
         */
        private Box horizontallyCenteredBox (JLabel labelToCenter) {
		Box horizontalBox = Box.createHorizontalBox();
		horizontalBox.add(Box.createHorizontalGlue());
		horizontalBox.add(labelToCenter);
		horizontalBox.add(Box.createHorizontalGlue());
		return horizontalBox;
	}	

}
