/*
 * Holds one form field's type, label and value, and for list fields the choices with a cursor that
 * wraps at both ends.
 */
package bwb.mp.ui.formpanel;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * One field of a FormPanel: text, numeric or a list of choices.
 */
public class FormPanelItem {
	public static final int FORM_PANEL_ITEM_TYPE_TEXT = 0;
	public static final int FORM_PANEL_ITEM_TYPE_NUMERIC = 1;
	public static final int FORM_PANEL_ITEM_TYPE_LIST = 2;

	public int type;
	public Image image = null;
	public String value = "";
	public String label = "";
	public Vector list = new Vector();
	public int listIndex = 0;

	public void listIndexDown() {
		if (list.size() == 0) return;
		// Wraps from the last choice to the first and copies the chosen text into value.
		listIndex = (listIndex + 1) % list.size();
		value = list.elementAt(listIndex).toString();
	}

	public void listIndexUp() {
		if (list.size() == 0) return;
		// Adding size() before the modulo keeps the result non-negative: from 0 with 3 choices it
		// goes to 2.
		listIndex = (listIndex + list.size() - 1) % list.size();
		value = list.elementAt(listIndex).toString();
	}
}
