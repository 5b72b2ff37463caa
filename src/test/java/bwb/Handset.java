package bwb;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Test helper: the program started from its MIDlet class in a headless MicroEmulator in this JVM
 * (one per JVM), with keys and a picture of the screen.
 */
public class Handset {
	public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	/** The phone's folder (user.home); its file roots lie in .microemulator/filesystem. */
	public static File home;

	public static void start(String name, Integer proxyPort) throws Exception {
		home = new File("target/handset-" + name).getAbsoluteFile();
		deleteAll(home);
		new File(home, ".microemulator/filesystem/e:/Music").mkdirs();
		System.setProperty("user.home", home.getPath());
		System.setProperty("java.awt.headless", "true");
		if (proxyPort != null) {
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(proxyPort));
		}
		Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory",
				"--impl", "org.microemu.cldc.file.FileSystem",
				"--device", "org/microemu/device/resizable/device240x320.xml",
				"--logCallLocation", "false", "bwb.bootstrap.MPMidlet",
				"--propertiesjad", new File("MPMidlet.jad").getAbsolutePath() });
		pause(500);
	}

	public static File music(String name) {
		return new File(home, ".microemulator/filesystem/e:/Music/" + name);
	}

	public static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public static Displayable current() {
		return display().getCurrent();
	}

	public static void key(int code) {
		display().keyPressed(code);
		display().keyReleased(code);
		pause(200);
	}

	public static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	public static BufferedImage screen() {
		J2SEDeviceDisplay dd = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
		BufferedImage img = new BufferedImage(dd.getFullWidth(), dd.getFullHeight(), BufferedImage.TYPE_INT_RGB);
		dd.paintDisplayable(img.createGraphics(), 0, 0, dd.getFullWidth(), dd.getFullHeight());
		return img;
	}

	public static void saveScreen(String name) throws Exception {
		ImageIO.write(screen(), "png", new File("target/" + name + ".png"));
	}

	private static void deleteAll(File f) {
		File[] children = f.listFiles();
		if (children != null) for (int i = 0; i < children.length; i++) deleteAll(children[i]);
		f.delete();
	}
}
