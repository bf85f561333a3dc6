/*
 * Holds one table column's metadata as strings (type, size, default, nullability, position), plus
 * flags for primary and imported key membership and a quick-join flag. The first constructor can
 * turn a numeric JDBC type code into a type name through java.sql.Types. Key details start empty
 * and are filled in by setPrimaryKey and setImportedKey.
 */
package com.weltador.pgnj.model;

import java.lang.reflect.Field;
import java.sql.Types;

public class Column {
    private String	name;
    private String	type;
    private String	size;
    private String	defaultValue;
    private String	nullable;
    private String	position;
    private boolean	primaryKey;
    private String	primaryKeyName;
    private boolean	importedKey;
	private String	fkTable;
	private String	fkField;
	private String	importedKeyName;
	/**
	 * Neither constructor sets this, so it starts false.
	 */
	private boolean	useInQuickJoin;
    
	public Column(String name, String type, boolean lookup, String size, String defaultValue, String nullable, String position) {
        this.name = name;
        // With lookup, type is assigned only on a match; otherwise it stays null.
        this.setType(type, lookup);
        this.size = size;
        this.defaultValue = defaultValue;
        this.nullable = nullable;
        this.position = position;
        this.primaryKey = false;
        // Key names and foreign-key targets start as empty strings, not null, until the setters
        // run.
        this.primaryKeyName = new String();
        this.importedKey = false;
        this.fkTable = new String();
    	this.fkField = new String();
    	this.importedKeyName = new String();
	}
	
	public Column(String name, String type, String size, String defaultValue, String nullable, String position) {
		this.name = name;
		this.type = type;
		this.size = size;
		this.defaultValue = defaultValue;
		this.nullable = nullable;
		this.position = position;
		this.primaryKey = false;
        this.primaryKeyName = new String();
		this.importedKey = false;
		this.fkTable = new String();
    	this.fkField = new String();
    	this.importedKeyName = new String();
	}

	public String getName() {
		return this.name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getType() {
		return type;
	}
	
	/**
	 * With lookup, type is parsed as an int and compared with the value of each public constant in
	 * java.sql.Types; a match stores that constant's name in lower case, so "4" becomes "integer".
	 * A non-numeric type throws NumberFormatException, a kind of IllegalArgumentException, which
	 * is printed once per field and leaves type unchanged.
	 */
	public void setType(String type, boolean lookup) {
	    if (lookup) {
            Class types = Types.class;
            Field fields[] = types.getFields();
			for (int i=0; i<fields.length; i++) {
				try {
					if (Integer.parseInt(type) == fields[i].getInt(null))
						this.type = fields[i].getName().toLowerCase();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
	    } else {
	    	this.type = type;
	    }
	}
	
	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getDefaultValue() {
		return defaultValue;
	}
	
	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}
	
	public String getNullable() {
		return nullable;
	}
	
	public void setNullable(String nullable) {
		this.nullable = nullable;
	}
	
	public String getPosition() {
		return position;
	}
	
	public void setPosition(String position) {
		this.position = position;
	}
	
	public boolean isPrimaryKey() {
		return this.primaryKey;
	}
	
	public String getPrimaryKeyName() {
		return this.primaryKeyName;
	}
	
	/**
	 * Sets the flag for good; nothing here clears it again.
	 */
	public void setPrimaryKey(String primaryKeyName) {
		this.primaryKey = true;
		this.primaryKeyName = primaryKeyName;
	}

	public boolean isImportedKey() {
		return importedKey;
	}

	public String getFkTable() {
		return fkTable;
	}

	public String getFkField() {
		return fkField;
	}

	public String getImportedKeyName() {
		return importedKeyName;
	}

	public void setImportedKey(String fkTable, String fkField, String importedKeyName) {
		this.importedKey = true;
		this.fkTable = fkTable;
		this.fkField = fkField;
		this.importedKeyName = importedKeyName;
	}

	/**
	 * The name alone is the text used wherever the column is turned into a string.
	 */
	public String toString() {
		return this.name;
	}
	
    /**
     * Builds a new column from the base attributes only, so the key flags, key names and
     * quick-join flag come back at their defaults.
     */
    public Column clone() {
        return new Column(this.name, this.type, this.size, this.defaultValue, this.nullable, this.position);
    }
    
    public boolean shouldUseInQuickJoin() {
    	return this.useInQuickJoin;
    }
    
    public void setUseInQuickJoin(boolean useInQuickJoin) {
    	this.useInQuickJoin = useInQuickJoin;
    }
}
