/*
 * Draws the schema browser tree with a type-specific icon per node. The constructor loads ten
 * icons from one path prefix. Each render first lets the default renderer set text and selection
 * state, then swaps the icon based on the node's position and user object. The root node, string
 * category nodes and Table nodes each get their own icon. Any other node keeps the default
 * renderer's icon.
 */
package com.weltador.pgnj.view;

import com.weltador.pgnj.model.Schema;
import com.weltador.pgnj.model.Table;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

public class TreeCellRenderer extends DefaultTreeCellRenderer {

  /**
   * Each icon is set once by the constructor through its setter; a null icon makes the matching
   * nodes render without one.
   */
  Icon databaseIcon;
  Icon schemaIcon;
  Icon tablesIcon;
  Icon tableIcon;
  Icon sequencesIcon;
  Icon sequenceIcon;
  Icon viewsIcon;
  Icon viewIcon;
  Icon synonymsIcon;
  Icon synonymIcon;

  /**
   * The path is a plain prefix with the file name appended, so it must end in a separator, e.g.
   * "images/" gives "images/table.gif".
   */
  public TreeCellRenderer(final String path) {
    setDatabaseIcon(new ImageIcon(path + "database.gif"));
    setSchemaIcon(new ImageIcon(path + "schema.gif"));
    setTablesIcon(new ImageIcon(path + "tables.gif"));
    setViewsIcon(new ImageIcon(path + "views.gif"));
    setSequencesIcon(new ImageIcon(path + "sequences.gif"));
    setSynonymsIcon(new ImageIcon(path + "synonyms.gif"));
    setTableIcon(new ImageIcon(path + "table.gif"));
    setViewIcon(new ImageIcon(path + "view.gif"));
    setSequenceIcon(new ImageIcon(path + "sequence.gif"));
    setSynonymIcon(new ImageIcon(path + "synonym.gif"));
    // Same colour that main installs as the Tree and Table selection background, so the focus
    // border matches the highlight.
    setBorderSelectionColor(new Color(161, 177, 201));
  }

  public void setDatabaseIcon(Icon databaseIcon) { this.databaseIcon = databaseIcon; }

  public void setSchemaIcon(Icon schemaIcon) { this.schemaIcon = schemaIcon; }

  public void setTablesIcon(Icon tablesIcon) { this.tablesIcon = tablesIcon; }

  public void setTableIcon(Icon tableIcon) { this.tableIcon = tableIcon; }

  public void setSequencesIcon(Icon sequencesIcon) { this.sequencesIcon = sequencesIcon; }

  public void setSequenceIcon(Icon sequenceIcon) { this.sequenceIcon = sequenceIcon; }

  public void setViewsIcon(Icon viewsIcon) { this.viewsIcon = viewsIcon; }

  public void setViewIcon(Icon viewIcon) { this.viewIcon = viewIcon; }

  public void setSynonymsIcon(Icon synonymsIcon) { this.synonymsIcon = synonymsIcon; }

  public void setSynonymIcon(Icon synonymIcon) { this.synonymIcon = synonymIcon; }

  public Component getTreeCellRendererComponent(final JTree tree, final Object value, final boolean sel, final boolean expanded, final boolean leaf, final int row, final boolean hasFocus) {
    // The super call must come first because it sets the label text, colours and a default
    // leaf/open/closed icon that the branches below then overwrite.
    super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
    DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
    // The parent check comes before any user object test, so the root always shows the database
    // icon whatever it holds.
    if (node.getParent() == null) {
      setIcon(databaseIcon);
    } else if (node.getUserObject() instanceof Schema) {
      setIcon(schemaIcon);
    } else if (node.getUserObject().equals("tables")) {
      setIcon(tablesIcon);
    } else if (node.getUserObject().equals("views")) {
      setIcon(viewsIcon);
    } else if (node.getUserObject().equals("sequences")) {
      setIcon(sequencesIcon);
    } else if (node.getUserObject().equals("synonyms")) {
      setIcon(synonymsIcon);
    } else if (node.getUserObject() instanceof Table && ((Table)node.getUserObject()).getType().equals(Table.TABLE)) {
      setIcon(tableIcon);
    } else if (node.getUserObject() instanceof Table && ((Table)node.getUserObject()).getType().equals(Table.VIEW)) {
      setIcon(viewIcon);
    } else if (node.getUserObject() instanceof Table && ((Table)node.getUserObject()).getType().equals(Table.SEQUENCE)) {
      setIcon(sequenceIcon);
    } else if (node.getUserObject() instanceof Table && ((Table)node.getUserObject()).getType().equals(Table.SYNONYM)) {
      setIcon(synonymIcon);
    }
    // The renderer returns itself, so one label instance is reused to paint every cell.
    return this;
  }

}
