package com.weltador.pgnj.model;

/**
 * A saved SQL script of one bookmark. Dirty scripts were opened for editing and are written back
 * when the library sends its updates.
 */
public class Script {
	private String id;
	private String bookmarkId;
	private String sqlScript;
	/**
	 * Not stored by ScriptSystem. Only id, bookmarkId and sqlScript reach the file, so a reread
	 * script is never dirty.
	 */
	private boolean dirty;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getBookmarkId() {
		return bookmarkId;
	}

	public void setBookmarkId(String bookmarkId) {
		this.bookmarkId = bookmarkId;
	}

	public String getSqlScript() {
		return sqlScript;
	}

	public void setSqlScript(String sqlScript) {
		this.sqlScript = sqlScript;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	/**
	 * The library's "Script" column shows the SQL itself.
	 */
	public String toString() {
		return sqlScript;
	}
}
