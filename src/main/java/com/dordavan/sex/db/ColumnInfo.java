/*
 * Plain holder of a post column's id, name and type, set by the constructor; the fields stay
 * public and mutable.
 */
package com.dordavan.sex.db;

/**
 * A post column from the config (lanmu); type 1 is a column that can be posted to.
 */
public class ColumnInfo {

	public int columnId;

	public String columnName;

	public int columnType;

	public ColumnInfo(int id, String name, int type) {
		this.columnId = id;
		this.columnName = name;
		this.columnType = type;
	}
}
