/*
 * Tag with an id, a name and a checked flag for selection lists; copy lets a list be checked
 * without changing the source tags.
 */
package com.dordavan.sex.db;

/**
 * A tag from the config (usertag / goudamudi); id is a bit of the user's tag mask.
 */
public class TagInfo {

	public int id;

	public String name;

	public boolean isCheck;

	public TagInfo(int id, String name) {
		this.id = id;
		this.name = name;
	}

	/** A new tag with the same id and name, not checked. */
	public TagInfo copy() {
		return new TagInfo(id, name);
	}
}
