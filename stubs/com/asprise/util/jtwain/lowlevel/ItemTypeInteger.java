package com.asprise.util.jtwain.lowlevel;

/**
 * Stand-in for the TWAIN scanner library's integer capability item (see README.md).
 */
public class ItemTypeInteger {

	private int type;
	private long value;

	public ItemTypeInteger(int type, long value) {
		this.type = type;
		this.value = value;
	}
}
