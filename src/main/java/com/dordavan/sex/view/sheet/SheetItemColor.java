package com.dordavan.sex.view.sheet;

/**
 * Text colour of an action sheet row.
 */
public enum SheetItemColor {
	Blue("#037BFF");

	private String name;

	private SheetItemColor(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
