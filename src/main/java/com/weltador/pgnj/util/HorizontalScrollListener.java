package com.weltador.pgnj.util;

import java.awt.event.InputEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JScrollPane;

/**
 * 
 * {@link MouseWheelListener} that controls the behavior of the scrolling
 * mechanism as the user uses the scroll wheel on their mouse. If we do not 
 * have the shift modifier as part of the event, we don't allow horizontal
 * scrolling as on the Mac; otherwise when glide scrolling is on, you get 
 * a lot of weird horizontal scrolling in the data grid.
 * 
 **/
public class HorizontalScrollListener implements MouseWheelListener {

	private JScrollPane scrollPane;
	
	public HorizontalScrollListener(JScrollPane scrollPane) {
		
		this.scrollPane = scrollPane;
		
	}
	
	/**
	 * Updates the given `scrollPane` to only use vertical scrolling if we do 
	 * not have the shift modifier in the given event.
	 * 
	 * @param e the current mouse wheel scrolling event
	 */
	public void mouseWheelMoved(MouseWheelEvent e) {
		
		// With Shift held the vertical bar is turned off so the wheel no longer drives vertical
		// scrolling. Without it, the bar returns as needed.
		if ((e.getModifiers() & InputEvent.SHIFT_MASK) == 0) {
			scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		} else {
			scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		}
		
	}
	
}
