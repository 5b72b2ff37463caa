/*
 * A full-screen form editor that shows a scrollable column of text, numeric and list items and
 * edits the selected one with keypad input. The constructor wires the OK and cancel commands,
 * selects item 0, picks an input mode and computes the geometry. doKeyPressed moves the selection
 * and scrollTop with direction keys, steps list values, or builds text by multi-tap from the key
 * tables, the last key code and time, and the mode. paint and drawItems render from the same
 * geometry fields. commandAction forwards the command to the parent canvas, clears thread to end
 * the run loop and shows the parent again.
 */
package bwb.mp.ui.formpanel;

import bwb.mp.ui.BaseView;
import bwb.mp.ui.LayoutMgr;
import bwb.mp.ui.Point;

import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class FormPanel extends BaseView implements CommandListener, Runnable {
	// Mode
	private int modeUpper = 1;
	private int modeLower = 2;
	private int modeNumeric = 3;
	// Command objects
	public static Command cmdOK = new Command("Ok", Command.OK, 0);
	public static Command cmdCancel = new Command("Luk", Command.CANCEL, 0);
	/**
	 * Set from the parent canvas, which must implement CommandListener or the constructor's cast
	 * fails.
	 */
	private CommandListener parentListener = null;
	private Display display;
	private Displayable returnScreen;
	// Other
	private volatile Thread thread;
	private int inputMode = modeUpper;
	// Information
	private String title = null;
	private Vector items = null;
	private FormPanelItem currentItem = null;
	// State variables
	private int selectedIndex = -1;
	private int scrollTop = 0;
	// Colors
	public int headerColor = 0x89BAF5;
	public int titleColor = 0xFFFFFF;
	public int backgroundColor = 0xFFFFFF;
	public int textColor = 0x000000;
	public int selectionColor = 0x89BAF5;
	public int selectionTextColor = 0xFFFFFF;
	public int scrollBarColor = 0xB8B9BB;
	public int inputBackgroundColor = 0xFFFFFF;
	public int inputTextColor = 0x89BAF5;
	// Fonts
	public Font inputFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	// Input mode labels
	public String lowerLabel = "abc";
	public String upperLabel = "ABC";
	public String numericLabel = "123";
	// Calculated positions
	public Point modeBoxPosition = null;
	public Point modeBoxSize = null;
	// Predefined layout
	public int headerHeight = 30;
	public int itemGap = 5;
	public int padding = 3;
	public int itemHeight = 20;
	public int visibleCount = 0;
	public int maxImageWidth = 0;
	public int valueX = 0;
	public int leftArrowX = 0;
	public int rightArrowX = 0;
	public int listTextX = 0;
	public int itemWidth = 0;
	public Point arrowUpPosition = null;
	public Point arrowDownPosition = null;
	// Calculated values
	public int screenWidth = 0;
	public int screenHeight = 0;
	// Multi tap
	private Date now = new Date();
	private long lastKeyTime = now.getTime();
	/**
	 * cycleIndex is the position in the current key's cycle string; lastKeyCode 0 means the next
	 * digit appends instead of replacing.
	 */
	private int cycleIndex = -1;
	private int lastKeyCode = 0;
	/**
	 * A repeat of the same digit within this many milliseconds replaces the last character rather
	 * than appending.
	 */
	private static int multiTapTimeout = 1000;
	// Multi-tap definition
	private static String[] numericKeys = {
		"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
	/**
	 * The tables are indexed by keyCode - KEY_NUM0, so '0'..'9' map to 0..9. Each string gives the
	 * cycle order for that key.
	 */
	private static String[] upperKeys = {
		" 0", "1", "ABC2ÅÄ", "DEF3", "GHI4", "JKL5", "MNO6Ö", "PQRS7", "TUV8", "WXYZ9"};
	/**
	 * Same layout as upperKeys, in lower case.
	 */
	private static String[] lowerKeys = {
		" 0", "1", "abc2ÅÄ", "def3", "ghi4", "jkl5", "mno6Ö", "pqrs7", "tuv8", "wxyz9"};

	/**
	 * itemList must hold at least one item, because updateInputMode reads the item at index 0. The
	 * LayoutMgr arrow and list images must be loaded before layout reads them.
	 */
	public FormPanel(String screenTitle, Vector itemList, Display d, Canvas parent) {
		addCommand(FormPanel.cmdOK);
		addCommand(FormPanel.cmdCancel);
		setCommandListener(this);
		parentListener = (CommandListener) parent;
		display = d;
		returnScreen = parent;
		// Store information
		title = screenTitle;
		items = itemList;
		// Set first index
		selectedIndex = 0;
		// Set keyboard mode
		updateInputMode();
		// Calculate
		layout();
		// Start background thread
		thread = new Thread(this);
		// The thread only sleeps until commandAction clears thread.
		thread.start();
	}

	/*
	 * (non-Javadoc)
	 * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command,
	 * javax.microedition.lcdui.Displayable)
	 */
	public void commandAction(Command c, Displayable d) {
		if (parentListener != null) {
			// Forwarded before the screen switch, so the parent sees the items as edited.
			parentListener.commandAction(c, d);
		}
		// After forwarding, both OK and Luk end the background thread and return to the parent
		// screen.
		thread = null;
		display.setCurrent(returnScreen);
	}

	/**
	 * This method calculates all positions and sizes.
	 */
	private void layout() {
		// Dimensions
		screenWidth = getWidth();
		// The row count below truncates; for example, height 320, header 30, rows 20 and gaps 5
		// give 290 / 25 = 11 visible rows.
		screenHeight = getHeight();
		// Get number of visible items
		visibleCount = (screenHeight - headerHeight) / (itemHeight + itemGap);
		// Mode box size
		modeBoxSize = new Point(
			inputFont.stringWidth(upperLabel) + 2,
			inputFont.getHeight());
		// Mode box position
		modeBoxPosition = new Point(screenWidth - modeBoxSize.x - 3, 3);
		// Get maximum image width
		FormPanelItem item = null;
		// maxImageWidth is only ever raised here, and layout runs once, from the constructor.
		for (int i = 0; i < items.size(); i++) {
			item = (FormPanelItem) items.elementAt(i);
			// Image
			if (item.image != null) {
				if (item.image.getWidth() > maxImageWidth) {
					maxImageWidth = item.image.getWidth();
				}
			}
			// Label
			if (item.type == FormPanelItem.FORM_PANEL_ITEM_TYPE_LIST) {
				// Seeds each list item's shown value from its current entry, so listIndex must be
				// valid for a non-empty list.
				item.value = item.list.elementAt(item.listIndex).toString();
			}
		}
		// Image and icon column width
		if (maxImageWidth > 0) {
			// Reserves an image column; for example, a 16 px image and padding 3 put values at x
			// 22.
			valueX = maxImageWidth + (padding * 2);
		} else {
			valueX = padding;
		}
		// Scroll buttons and form list buttons
		arrowUpPosition = new Point(
			screenWidth - LayoutMgr.img_lv_arrow_up.getWidth(),
			headerHeight);
		arrowDownPosition = new Point(
			screenWidth - LayoutMgr.img_lv_arrow_down.getWidth(),
			screenHeight - LayoutMgr.img_lv_arrow_down.getHeight());
		// Calculate item width
		itemWidth = (arrowUpPosition.x - valueX) - padding;
		// Left arrow position
		leftArrowX = valueX + 2;
		// Right arrow position
		rightArrowX = (valueX + itemWidth - 2) - LayoutMgr.img_form_list_right.getWidth();
		// List text position
		listTextX = leftArrowX + LayoutMgr.img_form_list_left.getWidth() + 2;
	}

	/**
	 * Selects the input mode matching the current item type.
	 */
	private void updateInputMode() {
		// A list item leaves inputMode unchanged.
		currentItem = (FormPanelItem) items.elementAt(selectedIndex);
		// A new item starts a new multi-tap.
		lastKeyCode = 0;
		if (currentItem.type == FormPanelItem.FORM_PANEL_ITEM_TYPE_NUMERIC) {
			inputMode = modeNumeric;
		} else if (currentItem.type == FormPanelItem.FORM_PANEL_ITEM_TYPE_TEXT) {
			inputMode = modeUpper;
		}
	}

	public void doKeyPressed(int keyCode) {
		// Get action code
		int action = 0;
		try {
			action = getGameAction(keyCode);
		} catch (Exception e) {
		}
		// Menu buttons
		if ((keyCode >= -5 && keyCode <= -1) || keyCode == -19) {
			// Key codes -5 to -1 and -19 are handled through their game action; any other action
			// returns without a repaint.
			if (action == UP) {
				if (selectedIndex > 0) {
					selectedIndex--;
					// Check if scrolling is needed
					if (scrollTop > selectedIndex) {
						// Moving above the first visible row scrolls so the selection becomes the
						// top row.
						scrollTop = selectedIndex;
					}
					// Prepare input states
					updateInputMode();
				}
			} else if (action == DOWN) {
				if (selectedIndex < (items.size() - 1)) {
					// Increase index
					selectedIndex++;
					// Check if need to scroll
					if ((scrollTop + visibleCount) == selectedIndex) {
						// Scrolls one row once the selection passes the last visible row; for
						// example, with 11 visible rows and scrollTop 0, selecting index 11 sets
						// scrollTop to 1.
						scrollTop++;
					}
					// Prepare input states
					updateInputMode();
				}
			} else if (action == RIGHT) {
				// List
				if (currentItem.type == FormPanelItem.FORM_PANEL_ITEM_TYPE_LIST) {
					currentItem.listIndexDown();
				}
			} else if (action == LEFT) {
				// List
				if (currentItem.type == FormPanelItem.FORM_PANEL_ITEM_TYPE_LIST) {
					currentItem.listIndexUp();
				}
			} else {
				return;
			}
			repaint();
			// Forces the pending paint to finish before the key handler returns.
			serviceRepaints();
		} else if (currentItem.type != FormPanelItem.FORM_PANEL_ITEM_TYPE_LIST) {
			now = new Date();
			long time = now.getTime();
			now = null;
			FormPanelItem item = (FormPanelItem) items.elementAt(selectedIndex);
			// item.value must be non-null here, because StringBuffer cannot be built from null.
			StringBuffer text = new StringBuffer(item.value);
			if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
				// Multi-tap continues only for the same digit within the timeout and outside
				// numeric mode. For example, in upper mode, two quick presses of 2 first append A
				// and then replace it with B, and a seventh press wraps back to A.
				if ((time - lastKeyTime) <= multiTapTimeout &&
					lastKeyCode == keyCode &&
					inputMode != modeNumeric) {
					// Increase cycle index
					cycleIndex++;
					if (inputMode == modeLower) {
						// Set buffer character
						if (cycleIndex >= lowerKeys[keyCode - KEY_NUM0].length()) {
							cycleIndex = 0;
						}
						// Replaces the character appended by the previous press of this key. Any
						// other key in between changes lastKeyCode, so the chain cannot reach an
						// unrelated character.
						text.setCharAt(text.length() - 1,
							lowerKeys[keyCode - KEY_NUM0].charAt(cycleIndex));
					} else if (inputMode == modeUpper) {
						// Set buffer character
						if (cycleIndex >= upperKeys[keyCode - KEY_NUM0].length()) {
							cycleIndex = 0;
						}
						text.setCharAt(text.length() - 1, upperKeys[keyCode - KEY_NUM0].charAt(cycleIndex));
					}
				} else {
					// Set cycle index
					cycleIndex = 0;
					// Input depending on mode
					if (inputMode == modeLower) {
						text.append(lowerKeys[keyCode - KEY_NUM0].charAt(cycleIndex));
					} else if (inputMode == modeUpper) {
						text.append(upperKeys[keyCode - KEY_NUM0].charAt(cycleIndex));
					} else if (inputMode == modeNumeric) {
						// In numeric mode, each digit press appends its digit and never cycles.
						text.append(numericKeys[keyCode - KEY_NUM0].charAt(0));
					}
				}
			} else if (keyCode == KEY_STAR || keyCode == KEY_CANCEL) {
				// Check if a length can be subtracted
				if (text.length() > 0) {
					// Clear last key
					text.deleteCharAt(text.length() - 1);
				}
			} else if (keyCode == KEY_POUND) {
				// '#' keeps numeric items numeric. For text items it cycles ABC, then abc,
				// then 123, then back to ABC.
				if (item.type == FormPanelItem.FORM_PANEL_ITEM_TYPE_NUMERIC) {
					// Set mode
					inputMode = modeNumeric;
				} else if (item.type == FormPanelItem.FORM_PANEL_ITEM_TYPE_TEXT) {
					// Set input mode
					if (inputMode == modeUpper) {
						inputMode = modeLower;
					} else if (inputMode == modeLower) {
						inputMode = modeNumeric;
					} else {
						inputMode = modeUpper;
					}
				}
				// Repaint label
				repaint(modeBoxPosition.x, modeBoxPosition.y, modeBoxSize.x, modeBoxSize.y);
			}
			// Set new text
			item.value = text.toString();
			// Store multi tap state
			lastKeyTime = time;
			// Every key handled here is recorded, so a star, pound or other key breaks a running
			// multi-tap chain.
			lastKeyCode = keyCode;
			// Request repaint
			int selectedY = headerHeight +
				((selectedIndex - scrollTop) * itemHeight) +
				(((selectedIndex - scrollTop) + 1) * itemGap);
			// Only the selected row is repainted, using the same y formula as drawItems; for
			// example, index 2 with scrollTop 0 gives 30 + 40 + 15 = 85.
			repaint(valueX, selectedY, itemWidth, itemHeight);
		}
	}

	public void paint(Graphics g) {
		// Background
		g.setColor(backgroundColor);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// Header
		g.setColor(headerColor);
		g.fillRect(0, 0, screenWidth, headerHeight);
		// Title
		g.setColor(titleColor);
		g.setFont(LayoutMgr.ftAlert);
		// The title is centred in the full width and in the header height.
		int titleX = LayoutMgr.centerHorz(title, LayoutMgr.ftAlert, 0, screenWidth);
		int titleY = LayoutMgr.centerVert(LayoutMgr.ftAlert, 0, headerHeight);
		g.drawString(title, titleX, titleY, Graphics.TOP | Graphics.LEFT);
		// Mode text input box
		if (currentItem.type != FormPanelItem.FORM_PANEL_ITEM_TYPE_LIST) {
			// Background
			g.setColor(inputBackgroundColor);
			// The mode box is drawn only while the current item accepts typed input.
			g.fillRoundRect(modeBoxPosition.x, modeBoxPosition.y,
				modeBoxSize.x, modeBoxSize.y, 5, 5);
			// Text
			g.setColor(inputTextColor);
			g.setFont(inputFont);
			String label = "";
			if (inputMode == modeUpper) {
				label = upperLabel;
			} else if (inputMode == modeLower) {
				label = lowerLabel;
			} else if (inputMode == modeNumeric) {
				label = numericLabel;
			}
			// Centered text
			int x = LayoutMgr.centerHorz(label, inputFont, modeBoxPosition.x, modeBoxSize.x);
			int y = LayoutMgr.centerVert(inputFont, modeBoxPosition.y, modeBoxSize.y);
			g.drawString(label, x, y, 0);
		}
		// Scrollbar
		g.setColor(scrollBarColor);
		// The scrollbar column spans from the up arrow's x to the right edge, below the header.
		g.fillRect(arrowUpPosition.x, arrowUpPosition.y,
			screenWidth - arrowUpPosition.x, screenHeight - headerHeight);
		// Scroll arrows
		g.drawImage(LayoutMgr.img_lv_arrow_up, arrowUpPosition.x,
			arrowUpPosition.y, 0);
		g.drawImage(LayoutMgr.img_lv_arrow_down, arrowDownPosition.x,
			arrowDownPosition.y, 0);
		// Items
		drawItems(g);
		// Menu
		super.paint(g);
	}

	private void drawItems(Graphics g) {
		// Draw list
		FormPanelItem item = null;
		// Draws at most visibleCount rows, starting at scrollTop.
		for (int i = scrollTop;
			i < items.size() && (i - scrollTop) < visibleCount;
			i++) {
			// Get item
			item = (FormPanelItem) items.elementAt(i);
			// Calculate Y position
			int itemY = headerHeight +
				((i - scrollTop) * itemHeight) +
				(((i - scrollTop) + 1) * itemGap);
			// Draw image
			if (item.image != null) {
				// Icons are vertically centred in their row, in the column left of valueX.
				g.drawImage(item.image, padding,
					itemY + ((itemHeight - item.image.getHeight()) / 2),
					0);
			}
			// Label or value
			String value = "";
			// An empty or null value falls back to the item's label.
			if (item.value != null && item.value.length() > 0) {
				value = item.value;
			} else {
				value = item.label;
			}
			// Depending on type
			if (item.type == FormPanelItem.FORM_PANEL_ITEM_TYPE_TEXT ||
				item.type == FormPanelItem.FORM_PANEL_ITEM_TYPE_NUMERIC) {
				if (selectedIndex == i) {
					// Background
					g.setColor(selectionColor);
					g.fillRect(valueX, itemY, itemWidth, itemHeight);
					// Text
					g.setFont(LayoutMgr.ftAlert);
					g.setColor(selectionTextColor);
					String text = LayoutMgr.cropStartFromRight(LayoutMgr.ftAlert, value, itemWidth);
					g.drawString(text, valueX + padding,
						LayoutMgr.centerVert(LayoutMgr.ftAlert, itemY, itemHeight),
						0);
				} else {
					// Border
					g.setColor(selectionColor);
					g.drawRect(valueX, itemY, itemWidth, itemHeight);
					// Text
					g.setFont(LayoutMgr.ftAlert);
					g.setColor(textColor);
					String text = LayoutMgr.cropStartFromLeft(LayoutMgr.ftAlert, value, itemWidth);
					g.drawString(text, valueX + padding,
						LayoutMgr.centerVert(LayoutMgr.ftAlert, itemY, itemHeight),
						0);
				}
			} else if (item.type == FormPanelItem.FORM_PANEL_ITEM_TYPE_LIST) {
				if (selectedIndex == i) {
					// Background
					g.setColor(selectionColor);
					g.fillRect(valueX, itemY, itemWidth, itemHeight);
					// Left arrow
					g.drawImage(LayoutMgr.img_form_list_left_sel,
						leftArrowX, itemY + ((itemHeight -
							LayoutMgr.img_form_list_left_sel.getHeight()) / 2), 0);
					// Right arrow
					g.drawImage(LayoutMgr.img_form_list_right_sel,
						rightArrowX, itemY + ((itemHeight -
							LayoutMgr.img_form_list_right_sel.getHeight()) / 2), 0);
					// Text
					g.setFont(LayoutMgr.ftAlert);
					g.setColor(selectionTextColor);
					// List text is centred between listTextX and 2 px before the right arrow.
					g.drawString(item.value,
						LayoutMgr.centerHorz(item.value, LayoutMgr.ftAlert, listTextX, (rightArrowX - 2) - listTextX),
						LayoutMgr.centerVert(LayoutMgr.ftAlert, itemY, itemHeight),
						0);
				} else {
					// Left arrow
					g.drawImage(LayoutMgr.img_form_list_left,
						leftArrowX, itemY + ((itemHeight -
							LayoutMgr.img_form_list_left.getHeight()) / 2), 0);
					// Right arrow
					g.drawImage(LayoutMgr.img_form_list_right,
						rightArrowX, itemY + ((itemHeight -
							LayoutMgr.img_form_list_right.getHeight()) / 2), 0);
					// Text
					g.setFont(LayoutMgr.ftAlert);
					g.setColor(textColor);
					g.drawString(item.value,
						LayoutMgr.centerHorz(item.value, LayoutMgr.ftAlert, listTextX, (rightArrowX - 2) - listTextX),
						LayoutMgr.centerVert(LayoutMgr.ftAlert, itemY, itemHeight),
						0);
				}
			}
		}
	}

	/**
	 * Returns the same Vector the form edits in place, so the caller reads the entered values from
	 * its items.
	 */
	public Vector getItems() {
		return items;
	}

	/**
	 * The commands are static, so every FormPanel shares these instances, and a listener can
	 * compare against them by identity.
	 */
	public Command getCmdOK() {
		return cmdOK;
	}

	public Command getCmdCancel() {
		return cmdCancel;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		// Polls every 500 ms, so the loop ends within about that long after commandAction clears
		// thread.
		while (thread != null) {
			try {
				Thread.sleep(500);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
