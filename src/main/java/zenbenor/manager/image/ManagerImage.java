/*
 * Keeps a screen's background items in one list. Drawing code walks getItems() in order, and
 * screens switch items on or off by name.
 */
package zenbenor.manager.image;

import java.util.ArrayList;
import java.util.List;

/**
 * The background images of one screen, drawn in the order they were added. Several items may share
 * a name; setVisible then shows or hides all of them.
 */
public class ManagerImage {

	private List<ManagerImageItem> items					= new ArrayList<ManagerImageItem>();

	public void add(ManagerImageItem item) {
		items.add(item);
	}

	public List<ManagerImageItem> getItems() {
		// Returns the live list, not a copy, so a change made through it or through add() changes
		// what is drawn next.
		return items;
	}

	/** An unknown name changes nothing. */
	public void setVisible(String itemName, boolean visible) {
		for (ManagerImageItem item : items) {
			// Compares with item.name.equals, so a null itemName matches nothing.
			if (item.name.equals(itemName)) {
				item.setVisible(visible);
			}
		}
	}

	/** The first item of that name, or null. */
	public ManagerImageItem getImageItem(String itemName) {
		for (ManagerImageItem item : items) {
			if (item.name.equals(itemName)) {
				return item;
			}
		}
		return null;
	}
}
