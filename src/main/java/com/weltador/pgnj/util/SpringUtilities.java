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
		Spring labelWidth = Spring.constant(0);
		Spring componentWidth = Spring.constant(0);
		for (int i = 0; i < fields.size(); i++) {
			FieldWrapper field = (FieldWrapper)fields.get(i);
			labels[i] = (field.getActualLabel() != null) ? field.getActualLabel() : new JLabel(field.getLabel());
			labels[i].setHorizontalAlignment(JLabel.TRAILING);
			components[i] = field.getComponent();
			panel.add(labels[i]);
			panel.add(components[i]);
			labelWidth = Spring.max(labelWidth, layout.getConstraints(labels[i]).getWidth());
			componentWidth = Spring.max(componentWidth, layout.getConstraints(components[i]).getWidth());
		}
		Spring componentX = Spring.sum(labelWidth, Spring.constant(2 * GAP));
		Spring y = Spring.constant(GAP);
		for (int i = 0; i < labels.length; i++) {
			SpringLayout.Constraints label = layout.getConstraints(labels[i]);
			SpringLayout.Constraints component = layout.getConstraints(components[i]);
			Spring height = Spring.max(label.getHeight(), component.getHeight());
			label.setX(Spring.constant(GAP));
			label.setY(y);
			label.setWidth(labelWidth);
			label.setHeight(height);
			component.setX(componentX);
			component.setY(y);
			component.setWidth(componentWidth);
			component.setHeight(height);
			y = Spring.sum(y, Spring.sum(height, Spring.constant(GAP)));
		}
		SpringLayout.Constraints panelConstraints = layout.getConstraints(panel);
		panelConstraints.setConstraint(SpringLayout.EAST, Spring.sum(componentX, Spring.sum(componentWidth, Spring.constant(GAP))));
		panelConstraints.setConstraint(SpringLayout.SOUTH, y);
		return panel;
	}
}
