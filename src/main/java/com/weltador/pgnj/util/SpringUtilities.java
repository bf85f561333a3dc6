/*
 * Lays out label and component pairs as a two-column form, using fixed SpringLayout constants
 * measured once from preferred sizes when the panel is built.
 */
package com.weltador.pgnj.util;

import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Spring;
import javax.swing.SpringLayout;

/**
 * Builds form panels in a SpringLayout.
 */
public class SpringUtilities {
	private static int GAP = 5;

	/**
	 * One row per FieldWrapper: its label right-aligned in the first column, its component in the
	 * second. Each column is as wide as its widest member.
	 */
	public static JPanel createDynSpringPanel(ArrayList fields) {
		SpringLayout layout = new SpringLayout();
		JPanel panel = new JPanel(layout);
		JLabel[] labels = new JLabel[fields.size()];
		JComponent[] components = new JComponent[fields.size()];
		int labelWidth = 0;
		int componentWidth = 0;
		// The first pass adds every pair to the panel and records the widest label and the widest
		// component. Both are needed before any row can be placed.
		for (int i = 0; i < fields.size(); i++) {
			FieldWrapper field = (FieldWrapper)fields.get(i);
			labels[i] = (field.getActualLabel() != null) ? field.getActualLabel() : new JLabel(field.getLabel());
			labels[i].setHorizontalAlignment(JLabel.TRAILING);
			components[i] = field.getComponent();
			panel.add(labels[i]);
			panel.add(components[i]);
			labelWidth = Math.max(labelWidth, labels[i].getPreferredSize().width);
			componentWidth = Math.max(componentWidth, components[i].getPreferredSize().width);
		}
		int y = GAP;
		for (int i = 0; i < labels.length; i++) {
			int height = Math.max(labels[i].getPreferredSize().height, components[i].getPreferredSize().height);
			place(layout.getConstraints(labels[i]), GAP, y, labelWidth, height);
			// With GAP 5, a widest label of 60 and a widest component of 200, labels start at x 5,
			// components at x 70, and the panel's east edge is at 275.
			place(layout.getConstraints(components[i]), labelWidth + 2 * GAP, y, componentWidth, height);
			// Each row is as tall as the taller of its pair, and the next row starts one GAP below
			// it.
			y += height + GAP;
		}
		SpringLayout.Constraints panelConstraints = layout.getConstraints(panel);
		// Setting the panel's own east and south edges gives it a preferred size. An empty list
		// yields a panel 15 wide and 5 tall.
		panelConstraints.setConstraint(SpringLayout.EAST, Spring.constant(labelWidth + componentWidth + 3 * GAP));
		panelConstraints.setConstraint(SpringLayout.SOUTH, Spring.constant(y));
		return panel;
	}

	private static void place(SpringLayout.Constraints constraints, int x, int y, int width, int height) {
		constraints.setX(Spring.constant(x));
		constraints.setY(Spring.constant(y));
		constraints.setWidth(Spring.constant(width));
		constraints.setHeight(Spring.constant(height));
	}
}
