package com.weltador.pgnj.model;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Scripts live in an XML file whose root element holds one script element per entry, each with
 * id, bookmarkId and sqlScript children, kept the way BookmarkSystem keeps bookmarks: every
 * public operation reloads the file first and writes it back after a change.
 */
public class ScriptSystem {
	private Document scripts;
	private File file;

	public ScriptSystem(File file) {
		this.file = file;
	}

	/*
	 * Retrieve the scripts of one bookmark, in the order they were added.
	 */
	public synchronized Vector getScripts(String bookmarkId) {
		this.load();
		Vector collection = new Vector();
		// The root is taken as the document's first child, so nothing may come before it in the
		// file.
		NodeList nodes = this.scripts.getFirstChild().getChildNodes();
		for (int i=0; i<nodes.getLength(); i++) {
			// Children are read by position: id, bookmarkId, sqlScript. Files this class writes
			// have no whitespace between elements. An indented file would add text nodes and shift
			// the positions.
			NodeList children = nodes.item(i).getChildNodes();
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE && text(children.item(1)).equals(bookmarkId)) {
				Script script = new Script();
				script.setId(text(children.item(0)));
				script.setBookmarkId(text(children.item(1)));
				script.setSqlScript(text(children.item(2)));
				collection.add(script);
			}
		}
		return collection;
	}

	/*
	 * Add a new script to the list of existing scripts.
	 */
	public synchronized void addScript(Script script) {
		this.load();
		Element scriptNode = this.scripts.createElement("script");
		String[] names = {"id", "bookmarkId", "sqlScript"};
		String[] values = {script.getId(), script.getBookmarkId(), script.getSqlScript()};
		for (int i=0; i<names.length; i++) {
			Element child = this.scripts.createElement(names[i]);
			// A null value is stored as empty text and reads back as "", not null.
			child.appendChild(this.scripts.createTextNode(values[i] == null ? "" : values[i]));
			scriptNode.appendChild(child);
		}
		this.scripts.getFirstChild().appendChild(scriptNode);
		this.write();
	}

	/*
	 * Update the SQL of the script with the same id; an unknown id is added.
	 */
	public synchronized void updateScript(Script script) {
		// find() reloads the file, so the node belongs to the document that write() then saves.
		Node node = this.find(script.getId());
		if (node == null) {
			this.addScript(script);
		} else {
			Node sqlNode = node.getChildNodes().item(2);
			while (sqlNode.getFirstChild() != null)
				sqlNode.removeChild(sqlNode.getFirstChild());
			sqlNode.appendChild(this.scripts.createTextNode(script.getSqlScript()));
			this.write();
		}
	}

	/*
	 * Delete the script with the same id.
	 */
	public synchronized void deleteScript(Script script) {
		Node node = this.find(script.getId());
		if (node != null) {
			this.scripts.getFirstChild().removeChild(node);
			this.write();
		}
	}

	private Node find(String id) {
		this.load();
		NodeList nodes = this.scripts.getFirstChild().getChildNodes();
		for (int i=0; i<nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE && text(node.getChildNodes().item(0)).equals(id))
				return node;
		}
		return null;
	}

	private static String text(Node node) {
		// An element with no text gives "". Only its first child node is read.
		return (node == null || node.getFirstChild() == null) ? "" : node.getFirstChild().getNodeValue();
	}

	/*
	 * Load the xml document; a missing file gives an empty document with just the root.
	 */
	public synchronized void load() {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Refuse DTDs so the file cannot pull in external entities
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			if (this.file.exists()) {
				scripts = builder.parse(this.file);
			} else {
				scripts = builder.newDocument();
				scripts.appendChild(scripts.createElement("scripts"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * Write the xml document.
	 */
	private void write() {
		try {
			OutputStream out = new FileOutputStream(this.file);
			try {
				// The transformer escapes < and & in the SQL, which the test round-trips.
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource(this.scripts), new StreamResult(out));
			} finally {
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
