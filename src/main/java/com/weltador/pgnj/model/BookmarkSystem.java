/*
 * Keeps connection bookmarks in an XML file, each as a bookmark element with child elements id,
 * driver, host, port, database, username, password and rememberPassword, in that order, under one
 * root element. Every public operation first calls load to re-read the whole file into the
 * bookmarks document and then works on that tree by child position. The operations that change
 * bookmarks call write to serialize the tree back over the file. The tree is not reused between
 * calls, so edits made to the document without write are lost at the next load. getSortedBookmarks
 * sorts the loaded list with a reflective quicksort, first by host and then by database.
 */
package com.weltador.pgnj.model;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class BookmarkSystem {
	/**
	 * Parsed tree from the most recent load; its first child is taken as the root element that
	 * holds the bookmark elements.
	 */
	private Document bookmarks;
	/**
	 * Backing file; write creates it if it does not exist yet.
	 */
	private File	 file;
	
	/**
	 * Only stores the file; nothing is read until a method calls load.
	 */
	public BookmarkSystem(File file) {
		this.file = file;
	}

	public void addBookmark(Bookmark bookmark) {
		this.addBookmark(bookmark.getId(), bookmark.getDriver(), bookmark.getHost(), bookmark.getPort(), bookmark.getDatabase(), bookmark.getUsername(), bookmark.getPassword(), bookmark.getRememberPassword());
	}
	
	/*
	 * Add a new bookmark to the list of existing bookmarks.
	 */
	public void addBookmark(String id, String driver, String host, String port, String database, String username, String password, boolean rememberPassword) {
		// Reload first so the new element is appended to the file's current contents rather than
		// to an older tree.
		this.load();
		Element bookmark = this.bookmarks.createElement("bookmark");
		
		Element idNode = this.bookmarks.createElement("id");
		idNode.appendChild(this.bookmarks.createTextNode(id));
		bookmark.appendChild(idNode);
		
		Element driverNode = this.bookmarks.createElement("driver");
		driverNode.appendChild(this.bookmarks.createTextNode(driver));
		bookmark.appendChild(driverNode);
		
		Element hostNode = this.bookmarks.createElement("host");
		hostNode.appendChild(this.bookmarks.createTextNode(host));
		bookmark.appendChild(hostNode);
		
		Element portNode = this.bookmarks.createElement("port");
		portNode.appendChild(this.bookmarks.createTextNode(port));
		bookmark.appendChild(portNode);
		
		Element databaseNode = this.bookmarks.createElement("database");
		databaseNode.appendChild(this.bookmarks.createTextNode(database));
		bookmark.appendChild(databaseNode);
		
		Element usernameNode = this.bookmarks.createElement("username");
		usernameNode.appendChild(this.bookmarks.createTextNode(username));
		bookmark.appendChild(usernameNode);
		
		Element passwordNode = this.bookmarks.createElement("password");
		passwordNode.appendChild(this.bookmarks.createTextNode(password));
		bookmark.appendChild(passwordNode);
		
		Element rememberPasswordNode = this.bookmarks.createElement("rememberPassword");
		// Stored as the text "true" or "false", which getBookmarks reads back with new Boolean.
		rememberPasswordNode.appendChild(this.bookmarks.createTextNode(new Boolean(rememberPassword).toString()));
		bookmark.appendChild(rememberPasswordNode);
		
		// Appending at the end keeps file order equal to insertion order; write then saves the
		// whole tree.
		this.bookmarks.getFirstChild().appendChild(bookmark);
		this.write();
	}
	
	public void updateBookmark(Bookmark bookmark) {
		this.updateBookmark(bookmark.getId(), bookmark.getDriver(), bookmark.getHost(), bookmark.getPort(), bookmark.getDatabase(), bookmark.getUsername(), bookmark.getPassword(), bookmark.getRememberPassword());
	}
	
	/*
	 * Update a bookmark specified by id.
	 */
	public void updateBookmark(String id, String driver, String host, String port, String database, String username, String password, boolean rememberPassword) {
		this.load();
		boolean found = false;
		// Top-level children can include non-element nodes, which is why only element nodes are
		// examined below.
		NodeList nodes = this.bookmarks.getFirstChild().getChildNodes();
		for (int i=0; i<nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				NodeList children = node.getChildNodes();
				if (children != null && children.getLength() > 0) {
					// Matches on the text of the first child, the id; every bookmark with that id
					// is updated, and found becomes true.
					if (children.item(0).getFirstChild().getNodeValue().equals(id)) {
						// Fields are addressed by position, so this relies on the element order
						// addBookmark writes and on each bookmark's children being elements only.
						children.item(1).getFirstChild().setNodeValue(driver);
						children.item(2).getFirstChild().setNodeValue(host);
						// For SQLite, port, username, password and rememberPassword are left as
						// they are stored.
						if (!driver.equals("SQLite")) {
							// An empty value is saved as an element with no text child, which
							// reads back with getFirstChild null; a placeholder text node is added
							// so setNodeValue has a target, and port then replaces it.
							if (children.item(3).getFirstChild() == null)
								children.item(3).appendChild(this.bookmarks.createTextNode(" "));
							children.item(3).getFirstChild().setNodeValue(port);
						}
						children.item(4).getFirstChild().setNodeValue(database);
						if (!driver.equals("SQLite")) {
							if (children.item(5).getFirstChild() == null)
								children.item(5).appendChild(this.bookmarks.createTextNode(" "));
							children.item(5).getFirstChild().setNodeValue(username);
							// Entries with only six children (no password elements) get password
							// and rememberPassword elements appended instead of being set in
							// place.
							if (children.getLength() > 6) {
								if (children.item(6).getFirstChild() == null)
									children.item(6).appendChild(this.bookmarks.createTextNode(" "));
								children.item(6).getFirstChild().setNodeValue(password);
								children.item(7).getFirstChild().setNodeValue(new Boolean(rememberPassword).toString());
							} else {
								Element passwordNode = this.bookmarks.createElement("password");
								passwordNode.appendChild(this.bookmarks.createTextNode(password));
								node.appendChild(passwordNode);
								Element rememberPasswordNode = this.bookmarks.createElement("rememberPassword");
								rememberPasswordNode.appendChild(this.bookmarks.createTextNode(new Boolean(rememberPassword).toString()));
								node.appendChild(rememberPasswordNode);
							}
						}
						found = true;
					}
				}
			}
		}
		// An unknown id becomes an insert; addBookmark reloads and writes on its own, so write is
		// only called on the update path.
		if (!found)
			this.addBookmark(id, driver, host, port, database, username, password, rememberPassword);
		else
			this.write();
	}
	
	/*
	 * Delete a bookmark from the list of existing bookmarks.
	 */
	public void deleteBookmark(Bookmark bookmark) {
		this.load();
		// Matches on the id child text as updateBookmark does, removes matching elements from the
		// root, then writes the tree even when nothing matched.
		NodeList nodes = this.bookmarks.getFirstChild().getChildNodes();
		for (int i=0; i<nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				NodeList children = node.getChildNodes();
				if (children != null && children.getLength() > 0)
					if (children.item(0).getFirstChild().getNodeValue().equals(bookmark.getId()))
						this.bookmarks.getFirstChild().removeChild(node);
			}
		}
		this.write();
	}

	/*
	 * Retrieve existing bookmarks.
	 */
	public Vector getBookmarks() {
		// Builds one Bookmark per bookmark element by reading children by position; port and
		// username fall back to an empty string when their element has no text.
		this.load();
		boolean missingPassword = false;
		Vector collection = new Vector(); 
		NodeList nodes = this.bookmarks.getFirstChild().getChildNodes();
		for (int i=0; i<nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				NodeList children = node.getChildNodes();
				if (children != null && children.getLength() > 0) {
					Bookmark bookmark = new Bookmark();
					bookmark.setId(children.item(0).getFirstChild().getNodeValue());
					bookmark.setDriver(children.item(1).getFirstChild().getNodeValue());
					bookmark.setHost(children.item(2).getFirstChild().getNodeValue());
					if (children.item(3).getFirstChild() != null)
						bookmark.setPort(children.item(3).getFirstChild().getNodeValue());
					else
						bookmark.setPort("");
					bookmark.setDatabase(children.item(4).getFirstChild().getNodeValue());
					if (children.item(5).getFirstChild() != null)
						bookmark.setUsername(children.item(5).getFirstChild().getNodeValue());
					else
						bookmark.setUsername("");
					// NodeList.item returns null past the end, so an entry with six children, or
					// with an empty password element, gets a null password.
					if (children.item(6) == null || children.item(6).getFirstChild() == null) {
						/*
						 * No password stored.
						 */
						bookmark.setPassword(null);
						missingPassword = true;
					} else {
						bookmark.setPassword(children.item(6).getFirstChild().getNodeValue());
					}
					if (children.item(7) == null || children.item(7).getFirstChild() == null) {
						/*
						 * No rememberPassword so set it to false.
						 */
						bookmark.setRememberPassword(false);
						missingPassword = true;
					} else {
						// new Boolean(String) is true only for "true", ignoring case; any other
						// text gives false.
						bookmark.setRememberPassword(new Boolean(children.item(7).getFirstChild().getNodeValue()).booleanValue());
					}
					collection.add(bookmark);
				}
			}
		}
		// Order follows the file, which is the order the bookmarks were added.
		return collection;
	}
	
	/**
	 * Retrieve bookmarks sorted by host, then database, each host name
	 * preceding its bookmarks.
	 */
	public Vector getSortedBookmarks() {
		this.load();
		Vector collection = this.getBookmarks();
		Vector sortedCollection = new Vector();
		try {
			// Sorting by host first makes the bookmarks of one host adjacent; the loop then cuts
			// the list into runs of equal host.
			quickSort(collection, 0, collection.size() - 1, "getHost");
			int s = 0;
			int i = 0;
			// On an empty list this get throws; the catch below prints it, and an empty vector is
			// returned.
			String currentHost = ((Bookmark)collection.get(i)).getHost();
			for (;i<collection.size();i++) {
				// When the host changes at i, the run from s to i-1 is flushed and s moves on to
				// i.
				if (!((Bookmark)collection.get(i)).getHost().equals(currentHost))
					s = this.fillPreviousHost(collection, sortedCollection, currentHost, s, i);
				currentHost = ((Bookmark)collection.get(i)).getHost();
			}
			// Flushes the last run, which the loop never closes. Example: hosts b, a, a sort to a,
			// a, b; the loop flushes "a" with its two bookmarks at i=2, and this call flushes "b"
			// with one, giving "a", bookmark, bookmark, "b", bookmark.
			this.fillPreviousHost(collection, sortedCollection, currentHost, s, i);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The result mixes host name strings with Bookmark objects, so callers must check the type
		// of each element.
		return sortedCollection;
	}
	
	/**
	 * Copies collection[s..i-1], which holds one host's bookmarks, adds the host name as a heading
	 * and then the copy sorted by database, and returns i as the start of the next run. Each call
	 * from getSortedBookmarks has s<i, so the copy that gets sorted is never empty.
	 */
	private int fillPreviousHost(Vector collection, Vector sortedCollection, String currentHost, int s, int i) throws Exception {
		Vector singleHostCollection = new Vector();
		for (;s<i;s++)
			singleHostCollection.add(collection.get(s));
		sortedCollection.add(currentHost);
		quickSort(singleHostCollection, 0, singleHostCollection.size() - 1, "getDatabase");
		for (int n=0;n<singleHostCollection.size();n++)
			sortedCollection.add(singleHostCollection.get(n));
		return s;
	}

	/*
	 * Load the xml document.
	 */
	public void load() {
		// A new document is built on every call; parse failures are printed and handled as if the
		// file were missing.
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Refuse DTDs so the file cannot pull in external entities
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// Cleared before parsing so that a failed parse falls through to the empty-document
			// branch instead of keeping the previous tree.
			bookmarks = null;
			if (this.file.exists())
				try {
					bookmarks = builder.parse(this.file);
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (bookmarks == null) {
				// A missing or unreadable file gives an empty document with just the root, so callers
				// can always use getFirstChild.
				bookmarks = builder.newDocument();
				Element root = bookmarks.createElement("bookmarks");
				bookmarks.appendChild(root);
			}
		} catch (FactoryConfigurationError e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * Write the xml document.
	 */
	public void write() {
		// Failures are printed, not thrown, so callers cannot tell whether the file was written.
		try {
			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer transformer = factory.newTransformer();
			if (!this.file.exists())
				this.file.createNewFile();
			// The identity transformer writes the tree without added indentation, so elements stay
			// back to back and the positional reads still line up after a reload.
			DOMSource source = new DOMSource(this.bookmarks);
			FileOutputStream out = new FileOutputStream(this.file);
			try {
				transformer.transform(source, new StreamResult(out));
			} finally {
				// Closing in finally releases the file even when transform fails.
				out.close();
			}
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerFactoryConfigurationError e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * Sort the bookmarks in place by the string returned from the named getter.
	 */
	@SuppressWarnings("unchecked")
	private void quickSort(Vector elements, int lowIndex, int highIndex, String sortByMethodName) throws IllegalArgumentException, SecurityException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
	    int lowToHighIndex;
	    int highToLowIndex;
	    int pivotIndex;
	    int newLowIndex;
	    int newHighIndex;
	    Bookmark pivotValue;
	    Bookmark parking;
	    Bookmark lowToHighValue;
	    Bookmark highToLowValue;
	    @SuppressWarnings("rawtypes")
		Class[] classes = new Class[0];
	    Object[] objects = new Object[0];

	    lowToHighIndex = lowIndex;
	    highToLowIndex = highIndex;
	    // The middle element of the range is the pivot.
	    pivotIndex = (lowToHighIndex + highToLowIndex) / 2;
	    pivotValue = (Bookmark)elements.elementAt(pivotIndex);
	    // newLowIndex marks the start of the part above the pivot and newHighIndex the end of the
	    // part below it; both start outside the range so the loop runs at least once.
	    newLowIndex = highIndex + 1;
	    newHighIndex = lowIndex - 1;

	    while (newHighIndex + 1 < newLowIndex) {
	        lowToHighValue = (Bookmark)elements.elementAt(lowToHighIndex);
	        // Scan from the left past values below the pivot.
	        while (lowToHighIndex < newLowIndex &
	        	((String)Bookmark.class.getMethod(sortByMethodName, classes).invoke(lowToHighValue, objects)).compareTo(
	        	(String)Bookmark.class.getMethod(sortByMethodName, classes).invoke(pivotValue, objects)) < 0) {
	            newHighIndex = lowToHighIndex;
	            ++lowToHighIndex;
	            lowToHighValue = (Bookmark)elements.elementAt(lowToHighIndex);
	        }

	        highToLowValue = (Bookmark)elements.elementAt(highToLowIndex);
	        // Scan from the right past values above the pivot.
	        while (newHighIndex <= highToLowIndex &
	        	((String)Bookmark.class.getMethod(sortByMethodName, classes).invoke(highToLowValue, objects)).compareTo(
	        	(String)Bookmark.class.getMethod(sortByMethodName, classes).invoke(pivotValue, objects)) > 0) {
	            newLowIndex = highToLowIndex;
	            --highToLowIndex;
	            highToLowValue = (Bookmark)elements.elementAt(highToLowIndex);
	        }

	        // When both scans stop on the same element, the lower part ends there.
	        if (lowToHighIndex == highToLowIndex) {
	            newHighIndex = lowToHighIndex;
	        } else if (lowToHighIndex < highToLowIndex) {
	            int compareResult = ((String)Bookmark.class.getMethod(sortByMethodName, classes).invoke(lowToHighValue, objects)).compareTo(
	                    (String)Bookmark.class.getMethod(sortByMethodName, classes).invoke(highToLowValue, objects));

	            // Swaps the two out-of-place values and moves both scans inward; equal keys are
	            // swapped as well.
	            if (compareResult >= 0) {
	                parking = lowToHighValue;
	                elements.setElementAt(highToLowValue, lowToHighIndex);
	                elements.setElementAt(parking, highToLowIndex);
	                newLowIndex = highToLowIndex;
	                newHighIndex = lowToHighIndex;
	                ++lowToHighIndex;
	                --highToLowIndex;
	            }
	        }
	    }

	    // Recurses on each part that still has more than one element. Example with one element:
	    // low=high=0, the pivot compares equal to itself, both scans stop at 0, newHighIndex
	    // becomes 0 and newLowIndex stays 1, so the loop ends and neither call recurses.
	    if (lowIndex < newHighIndex) quickSort(elements, lowIndex, newHighIndex, sortByMethodName);
	    if (newLowIndex < highIndex) quickSort(elements, newLowIndex, highIndex, sortByMethodName);
	}
}
