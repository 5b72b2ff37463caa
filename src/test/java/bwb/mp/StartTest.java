package bwb.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import bwb.Handset;
import bwb.mp.library.MLItem;
import bwb.mp.listview.LvFrame;
import bwb.mp.playerview.PlayView;
import bwb.mp.ui.AlertPanel;
import bwb.mp.ui.BaseView;
import bwb.mp.ui.LayoutMgr;
import bwb.mp.ui.formpanel.FormPanel;
import bwb.mp.ui.formpanel.FormPanelItem;

/**
 * The program started from its own MIDlet class: the player first, the default playlist in the
 * library, the list view with its home rows on the right soft key.
 */
public class StartTest {
	static MPMidlet midlet;

	@BeforeClass
	public static void start() throws Exception {
		Handset.start("start", null);
		midlet = (MPMidlet) org.microemu.MIDletBridge.getCurrentMIDlet();
	}

	@Test
	public void startsWithThePlayerAndTheDefaultPlaylist() throws Exception {
		assertTrue(Handset.current() instanceof PlayView);
		Vector playlist = midlet.mlibrary.getPlayList();
		assertEquals(2, playlist.size());
		assertEquals("Morgen", ((MLItem) playlist.elementAt(0)).name);
		Handset.saveScreen("start-player");

		Handset.key(Handset.SOFT_RIGHT);
		assertSame(midlet.lvFrame, Handset.current());
		Vector rows = midlet.lvFrame.actView.getData();
		StringBuffer names = new StringBuffer();
		for (int i = 0; i < rows.size(); i++) names.append(((MLItem) rows.elementAt(i)).name).append('|');
		assertTrue(names.toString(), names.toString().indexOf("Kunstnere") >= 0);
		Handset.saveScreen("start-list");
	}

	/**
	 * Alerts on a view: one with no text; a confirm over another alert, whose "Ja" shows a new
	 * one: that one shows, then the one below, and once all are closed the view's own commands are
	 * back.
	 */
	@Test
	public void alertsStackAndClose() throws Exception {
		final BaseView view = (BaseView) Handset.current();
		view.showAlert("3Player", "", AlertPanel.TP_OK, 0);
		Handset.key(Handset.SOFT_RIGHT);
		assertSame(null, view.activeAlert);

		view.showAlert("3Player", "Nederst", AlertPanel.TP_OK, 0);
		final Command yes = new Command("Ja", Command.OK, 0);
		view.showAlert(new CommandListener() {
			public void commandAction(Command c, Displayable d) {
				if (c == yes) view.showAlert("3Player", "Efter ja", AlertPanel.TP_OK, 0);
			}
		}, new Command[] { AlertPanel.CMD_NO, yes }, "3Player", "Fortsæt?", AlertPanel.TP_YESNO);
		Handset.key(Handset.SOFT_LEFT); // "Ja"
		assertEquals("Efter ja", Handset.alert());
		Handset.key(Handset.SOFT_RIGHT);
		assertEquals("Nederst", Handset.alert());
		Handset.key(Handset.SOFT_RIGHT);
		assertEquals("", Handset.alert());
		assertSame(view.menuBar.defaultCommands, view.menuBar.activeCommands);
	}

	/**
	 * A form: a digit typed in each of two fields within a second, then "Ok" ends its thread. The
	 * build has no images for the form's list arrows; blank ones stand in.
	 */
	@Test
	public void formTypesPerFieldAndEndsOnOk() throws Exception {
		LayoutMgr.img_form_list_left = LayoutMgr.img_form_list_right = Image.createImage(8, 8);
		LayoutMgr.img_form_list_left_sel = LayoutMgr.img_form_list_right_sel = Image.createImage(8, 8);
		BaseView view = (BaseView) Handset.current();
		FormPanelItem first = new FormPanelItem(), second = new FormPanelItem();
		Vector items = new Vector();
		items.addElement(first);
		items.addElement(second);
		final FormPanel form = new FormPanel("Søg", items, midlet.getDisplay(), view);
		midlet.getDisplay().setCurrent(form);
		assertTrue(Handset.waitFor(2000, () -> Handset.current() == form));
		Handset.key('2');
		Handset.key(Handset.DOWN);
		Handset.key('2');
		assertEquals("A", first.value);
		assertEquals("A", second.value);

		Handset.key(Handset.SOFT_RIGHT); // "Ok"
		assertSame(view, Handset.current());
		assertTrue(Handset.waitFor(2000, () -> !formThreadRuns()));
	}

	static boolean formThreadRuns() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (int i = 0; i < stack.length; i++)
				if (stack[i].getClassName().equals(FormPanel.class.getName()) && stack[i].getMethodName().equals("run"))
					return true;
		return false;
	}
}
