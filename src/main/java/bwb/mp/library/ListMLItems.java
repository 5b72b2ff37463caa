/*
 * Pairs a list with its selection and fills in whichever of index or item the caller did not give.
 */
package bwb.mp.library;

import java.util.Vector;

/**
 * A list of items with its selected one.
 */
public class ListMLItems {
	public Vector list;
	public int selectedIndex = -1;
	public MLItem selected = null;

	public ListMLItems(Vector list, int selectedIndex) {
		this.list = list;
		this.selectedIndex = selectedIndex;
		// An out-of-range index, such as -1 or size(), leaves selected null but keeps the index as
		// given.
		if (list != null && selectedIndex >= 0 && selectedIndex < list.size()) {
			selected = (MLItem) list.elementAt(selectedIndex);
		}
	}

	public ListMLItems(Vector list, MLItem selected) {
		this.list = list;
		this.selected = selected;
		// Gives -1 when the list is null or lacks the item; selected is kept even then.
		this.selectedIndex = list == null ? -1 : list.indexOf(selected);
	}
}
