/*
 * Tree node that adds nothing to DefaultMutableTreeNode; each constructor passes straight to the
 * matching superclass constructor.
 */
package com.weltador.pgnj.model;

import javax.swing.tree.DefaultMutableTreeNode;

public class MetaTreeNode extends DefaultMutableTreeNode {
	@SuppressWarnings("unused")
	public MetaTreeNode() { super(); }
	
	public MetaTreeNode(Object userObject) { super(userObject); }
	
	@SuppressWarnings("unused")
	public MetaTreeNode(Object userObject, boolean allowsChildren) { super(userObject, allowsChildren); }
}
