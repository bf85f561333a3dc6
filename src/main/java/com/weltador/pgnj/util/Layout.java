package com.weltador.pgnj.util;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;

/**
 * 
 * Utility class that can be used to control the layout of various 
 * UI elements in the application.
 * 
 **/
public class Layout {

	/**
	 * Centers the given `JFrame` on the screen with the given `offset`. Operates
	 * on the assumption that the new frame will be a resizable one.
	 * 
	 * @param frame the `JFrame` that should be centered on the screen
	 * @param offset the amount of pixels it should be offseted from the center
	 **/
	public static void center(JFrame frame, int offset) {
		
		// The default bounds are 900 by 600.
		center(frame, offset, 900, 600);
		
	}
	
	/**
	 * Centers the given `JFrame` on the screen with the given `offset`.  Operates
	 * on the assumption that the new frame will be a resizable one.
	 * 
	 * @param frame the `JFrame` that should be centered on the screen
	 * @param offset the amount of pixels it should be offseted from the center
	 * @param width the width of the frame
	 * @param height the height of the frame
	 **/
	public static void center(JFrame frame, int offset, int width, int height) {
		
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		
		Point center = ge.getCenterPoint();
		Rectangle bounds = new Rectangle(width, height);
		
		/* We don't use `Frame#pack()` to determine the correct width and height
		 * because we want to maintain the bounds of the frame. The width and 
		 * height are kept between half of and the full given size.
		 */
		int w = Math.max(bounds.width / 2, Math.min(frame.getWidth(), bounds.width));
        // The current size is clamped between half of the given size and the full size. With a
        // width of 900: 300 becomes 450, 700 stays 700, and 1200 becomes 900.
        int h = Math.max(bounds.height / 2, Math.min(frame.getHeight(), bounds.height));
        
        // This places the window's centre on the screen centre, then shifts it right and down by
        // offset plus 20 pixels. The y position is also raised by one sixteenth of the screen
        // height, for example 64 pixels on a screen 1024 high.
        int x = center.x - (w / 2) + offset + 20;
        int y = center.y - (h / 2) + offset + 20 - 
                (int) Math.round(Toolkit.getDefaultToolkit().getScreenSize().getHeight() * .0625);
        
        center(frame, w, h, x, y);
		
	}
	
	/**
	 * Performs the core framing of the window by setting its bounds
	 * and validating it.
	 * 
	 * @param frame the `JFrame` to center
	 * @param w the width of the frame
	 * @param h the height of the frame
	 * @param x the x position to locate the upper left corner of the frame at
	 * @param y the y position to locate the upper left corner of the frame at
	 */
	public static void center(JFrame frame, int w, int h, int x, int y) {
		
		// validate() runs after setBounds so the children are laid out for the new size.
		frame.setBounds(x, y, w, h);
        
        frame.validate();
		
	}
	
	/**
	 * Centers the given `JDialog` on the screen with the given `offset`. Operates
	 * on the assumption that the new frame will be a resizable one.
	 * 
	 * @param dialog the `JDialog` that should be centered on the screen
	 * @param offset the amount of pixels it should be offseted from the center
	 * @param width the width of the frame
	 * @param height the height of the frame
	 **/
	public static void center(JDialog dialog, int offset, int width, int height) {
		
		// The same clamping and positioning rules as the JFrame version apply to dialogs.
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		
		Point center = ge.getCenterPoint();
		Rectangle bounds = new Rectangle(width, height);
		
		/* We don't use `Frame#pack()` to determine the correct width and height
		 * because we want to maintain the bounds of the frame. The width and 
		 * height are kept between half of and the full given size.
		 */
		int w = Math.max(bounds.width / 2, Math.min(dialog.getWidth(), bounds.width));
        int h = Math.max(bounds.height / 2, Math.min(dialog.getHeight(), bounds.height));
        
        int x = center.x - (w / 2) + offset + 20;
        int y = center.y - (h / 2) + offset + 20 - 
                (int) Math.round(Toolkit.getDefaultToolkit().getScreenSize().getHeight() * .0625);
        
        center(dialog, w, h, x, y);
		
	}
	
	/**
	 * Performs the core framing of the dialog by setting its bounds
	 * and validating it.
	 * 
	 * @param dialog the `JDialog` to center
	 * @param w the width of the frame
	 * @param h the height of the frame
	 * @param x the x position to locate the upper left corner of the frame at
	 * @param y the y position to locate the upper left corner of the frame at
	 */
	public static void center(JDialog dialog, int w, int h, int x, int y) {
		
		dialog.setBounds(x, y, w, h);
        
        dialog.validate();
		
	}
	
	/**
	 * Finds the position for a `JFileChooser` frame within the current screen, 
	 * based on the given `offset`.
	 * 
	 * @param chooser the `JFileChooser` to center
	 * @param offset the vertical offset to apply
	 * @return point the center point
	 */
	public static Point findCenter(JFileChooser chooser, int offset) {
	
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		Point point = ge.getCenterPoint();
		// x centres the chooser horizontally. y instead places the chooser's bottom edge at the
		// screen centre plus offset.
		point.x -= chooser.getSize().width / 2;
		point.y = point.y - chooser.getSize().height + offset;
		return point;
	
	}
	
}
