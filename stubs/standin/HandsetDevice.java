/*
 * Stand-in for the handset's display, for MicroEmulator: the program draws a full-screen canvas
 * whose getHeight() leaves out its own drawn soft-key bar, which the emulator's display would
 * repaint only in part. This device repaints the whole screen on every request, as the handset
 * does. Named by the device descriptor org/microemu/device/resizable/device240x320.xml.
 */
package standin;

import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;

public class HandsetDevice extends J2SEDevice {
	private DeviceDisplay display;

	public synchronized DeviceDisplay getDeviceDisplay() {
		if (display == null) display = new Display(getEmulatorContext());
		return display;
	}

	static class Display extends J2SEDeviceDisplay {
		Display(EmulatorContext context) {
			super(context);
		}

		public void repaint(int x, int y, int width, int height) {
			super.repaint(0, 0, getFullWidth(), getFullHeight());
		}
	}
}
