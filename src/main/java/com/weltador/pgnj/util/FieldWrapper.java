package com.weltador.pgnj.util;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * 
 * Helper class we use to relate a `JComponent` to a `JLabel` when we want 
 * to map multiple layout combinations, as in the connection dialog, where 
 * non-password fields provide labels directly and password fields do not.
 * 
 **/
public class FieldWrapper {

	/**
	 * Exactly one of label and actualLabel is set, depending on which constructor was used. The
	 * other one stays null.
	 */
	private String label;
	private JLabel actualLabel;
	private JComponent component;
	
	/**
	 * First constructor, which can be used for fields that do not have live `JLabel`
	 * objects displayed. When creating the bookmark preferences, we display just a 
	 * password field, which doesn't need a label. The label will be programmatically 
	 * retrieved from the `ResourceBundle` later.
	 * 
	 * @param label the "raw" `String` for the label, e.g. "label.host"
	 * @param component the `JComponent` that this label is associated with
	 **/
	public FieldWrapper(String label, JComponent component) {
		
		// actualLabel stays null here, so callers have to use getLabel().
		this.label = label;
		this.component = component;
		
	}
	
	/**
	 * Second constructor, for cases where we have a real `JLabel` to associate with 
	 * a component.
	 * 
	 * @param actualLabel the `JLabel` for the field
	 * @param component the `JComponent` that the actual `JLabel` is mapped to
	 **/
	public FieldWrapper(JLabel actualLabel, JComponent component) {
		
		// label stays null here, so callers have to use getActualLabel().
		this.actualLabel = actualLabel;
		this.component = component;
		
	}
	
	/**
	 * Returns the label for the field (if using the "raw" `String`).
	 * 
	 * @return label the label for the field
	 **/
	public String getLabel() {
		
		// Returns null when the wrapper was built with a JLabel.
		return label;
		
	}
	
	/**
	 * Returns the `JLabel` for the field (if a live `JLabel` was used in 
	 * the constructor).
	 * 
	 * @return actualLabel the `JLabel` for the field
	 **/
	public JLabel getActualLabel() {
		
		// Returns null when the wrapper was built with a raw String.
		return actualLabel;
		
	}
	
	/**
	 * Returns the `JComponent` for the `JLabel` this object represents.
	 * 
	 * @return component the `JComponent` for the `JLabel` of this object
	 **/
	public JComponent getComponent() {
		
		return component;
		
	}
	
}
