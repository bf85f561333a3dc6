package com.weltador.pgnj.util;

import java.awt.Color;

import javax.swing.event.DocumentEvent;
import javax.swing.event.UndoableEditEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.undo.AbstractUndoableEdit;

/**
 * Document of the SQL editors. After a failed execution it shows the offending word in red,
 * restyling after every insert and remove. Its style changes reach undo listeners as "style
 * change" edits, which the editors keep out of undo.
 */
public class StyledDocument extends DefaultStyledDocument {
	private int errorPosition = -1;

	/**
	 * Marks the word starting at offset, or nothing for a negative offset.
	 */
	public void setErrorPosition(int offset) {
		errorPosition = offset;
		restyle();
	}

	public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException {
		super.insertString(offset, text, attributes);
		// Restyled after every edit, so the mark stays at the same offset, not with the word.
		restyle();
	}

	public void remove(int offset, int length) throws BadLocationException {
		super.remove(offset, length);
		restyle();
	}

	private void restyle() {
		SimpleAttributeSet plain = new SimpleAttributeSet();
		StyleConstants.setForeground(plain, Color.BLACK);
		// Everything turns black first, so an old mark disappears when the offset changes. Passing
		// false keeps the other attributes.
		setCharacterAttributes(0, getLength(), plain, false);
		// An offset at or past the end marks nothing, as when the text has been shortened.
		if (errorPosition >= 0 && errorPosition < getLength()) {
			try {
				String text = getText(errorPosition, getLength() - errorPosition);
				// A non-word character at the offset is marked alone. Otherwise the whole run of
				// letters, digits and '_' is marked: "FROMM x" at 0 marks 5 characters.
				int end = 1;
				if (isWordPart(text.charAt(0)))
					while (end < text.length() && isWordPart(text.charAt(end)))
						end++;
				SimpleAttributeSet error = new SimpleAttributeSet();
				StyleConstants.setForeground(error, Color.RED);
				setCharacterAttributes(errorPosition, end, error, false);
			} catch (BadLocationException e) {
			}
		}
	}

	private static boolean isWordPart(char c) {
		return Character.isLetterOrDigit(c) || c == '_';
	}

	protected void fireUndoableEditUpdate(UndoableEditEvent e) {
		// CHANGE events are the attribute edits restyle makes; inserts and removes pass unchanged.
		// The replacement edit restores nothing in the text.
		if (e.getEdit() instanceof DocumentEvent && ((DocumentEvent)e.getEdit()).getType() == DocumentEvent.EventType.CHANGE) {
			e = new UndoableEditEvent(this, new AbstractUndoableEdit() {
				public String getPresentationName() {
					return "style change";
				}
			});
		}
		super.fireUndoableEditUpdate(e);
	}
}
