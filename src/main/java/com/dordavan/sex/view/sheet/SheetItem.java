package com.dordavan.sex.view.sheet;

/**
 * One row of ActionSheetDialog; the row view carries it as its tag.
 */
public class SheetItem {
	private String id;
	private String name;
	private SheetItemColor color;

	public SheetItem(String id, String name, SheetItemColor color) {
		this.id = id;
		this.name = name;
		this.color = color;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public SheetItemColor getColor() {
		return color;
	}
}
