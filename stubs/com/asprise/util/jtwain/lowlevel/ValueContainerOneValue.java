package com.asprise.util.jtwain.lowlevel;

/**
 * Stand-in for the TWAIN scanner library's one-value capability container (see README.md).
 */
public class ValueContainerOneValue {

	private ItemTypeInteger item;

	public ValueContainerOneValue(ItemTypeInteger item) {
		this.item = item;
	}
}
