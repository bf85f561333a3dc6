/*
 * Builds a prefix tree of strings and completes a typed prefix against it. Each node stores the
 * prefix of its own length, and children are kept in a map keyed by that prefix, so the depth-3
 * node holding "sel" sits under the key "sel" in its parent. Insertion and completion both start
 * at an empty root with depth 1 and go one character deeper per level.
 */
package com.weltador.pgnj.model;

import java.awt.Toolkit;
import java.util.HashMap;
import java.util.Iterator;

public class Trie {

	private static boolean DEBUG = false;
	private TrieNode root = new TrieNode("", 0);

	public Trie() {
		super();
	}

	public void insert(String string) {
		root.insert(string, 1);
	}

	public String complete(String substring) {
		return root.complete(substring, 1);
	}

	private class TrieNode {

		private int depth;
		private String string;
		private boolean word;
		private HashMap children;

		/**
		 * Builds the whole chain for a new suffix at once: new TrieNode("cat", 1) keeps "c", then
		 * recursion adds "ca" and "cat", and only the node whose depth equals the string length is
		 * marked as a word.
		 */
		public TrieNode(String substring, int insertDepth) {
			depth = insertDepth;
			string = substring.substring(0, insertDepth);
			word = substring.length() > 0 && substring.length() == insertDepth;
			children = new HashMap();
			if (substring.length() > insertDepth) {
				this.insert(substring, insertDepth + 1);
			}
			if (DEBUG) {
				System.out.println(string);
			}
		}

		public void insert(String string, int insertDepth) {
			// An empty string fails here, because substring(0, 1) throws
			// StringIndexOutOfBoundsException.
			TrieNode child = (TrieNode) children.get(string.substring(0, insertDepth));
			if (child == null) {
				child = new TrieNode(string, insertDepth);
				children.put(child.toString(), child);
			} else {
				if (string.length() > insertDepth) {
					if (DEBUG) {
						System.out.println(child.toString() + " [EXISTED]");
					}
					child.insert(string, insertDepth + 1);
				} else {
					// A word that ends at an existing prefix node marks that node as a word too.
					child.word = true;
					if (DEBUG) {
						System.out.println(string + "[WORD EXISTED]");
					}
				}
			}
		}

		public String complete(String prefix, int lookupDepth) {

			if (DEBUG) {
				System.out.println("-----");
				System.out.println("string=" + string);
				System.out.println("prefix=" + prefix);
				System.out.println("prefix.length=" + prefix.length());
				System.out.println("depth=" + lookupDepth);
				System.out.println("children=" + children.size());
				Iterator childrenIterator = children.values().iterator();
				while (childrenIterator.hasNext()) {
					System.out.println("          =>" + ((TrieNode) childrenIterator.next()).string);
				}
			}
			
			// While the prefix is not yet consumed, descend by its next longer slice; a missing
			// child means no stored string starts with the prefix, giving an empty string.
			if (lookupDepth <= prefix.length()) {
				TrieNode child = (TrieNode) children.get(prefix.substring(0, lookupDepth));
				if (child != null) {
					return child.complete(prefix, lookupDepth + 1);
				} else {
					return "";
				}
			} else {
				// Past the prefix, a word that could still extend, or a fork with several
				// children, beeps and returns the node's own text, while a single child is
				// followed at the same depth. With "select" and "set" stored, "sel" yields "select
				// " and "se" beeps and yields "se".
				if (word && children.size() > 0) {
					Toolkit.getDefaultToolkit().beep();
					return string;
				} else {
					if (!word && children.size() != 0) {
						if (children.size() > 1) {
							Toolkit.getDefaultToolkit().beep();
							return string;
						} else if (children.size() == 1) {
							return ((TrieNode) children.values().iterator().next()).complete(prefix, lookupDepth);
						} else {
							return "";
						}
					} else {
						// A word with no children gets a trailing space; an empty root also lands
						// here and returns a single space.
						return string + " ";
					}
				}
			}

		}

		public String toString() {
			return string;
		}
	}
}
