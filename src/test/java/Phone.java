import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * MicroEmulator without a window, as its own org.microemu.app.Headless sets it up: the J2SE display,
 * fonts and input of the repository's device profile (device/dogcare/device.xml, 240x320) and
 * record stores in memory. Tests call start() first; the one GMIDlet it makes is the MIDlet that
 * Display and RecordStore belong to.
 */
final class Phone {

	/**
	 * The MIDlet made by the first start(); null until then, and every later call returns it
	 * unchanged.
	 */
	static GMIDlet midlet;

	static synchronized GMIDlet start() throws Exception {
		// Only the first call builds the emulator, so all test classes in one JVM share one
		// MIDlet, one device and one set of record stores.
		if (midlet != null) {
			return midlet;
		}
		// Set before the J2SE device objects below are made, since AWT reads this property once,
		// when it starts.
		System.setProperty("java.awt.headless", "true");
		EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent component = new NoUiDisplayComponent();
			private final InputMethod input = new J2SEInputMethod();
			private final DeviceDisplay display = new J2SEDeviceDisplay(this);
			private final FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return component;
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return display;
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			public InputStream getResourceAsStream(String name) {
				return Phone.class.getResourceAsStream(name);
			}

			// Under MIDP, false means the MIDlet need not exit first; no request is ever carried
			// out.
			public boolean platformRequest(String url) {
				return false;
			}
		};
		// Common registers itself with MIDletBridge as the emulator.
		Common common = new Common(context);
		// Record stores live in memory only, so each JVM run begins with none saved.
		common.setRecordStoreManager(new MemoryRecordStoreManager());
		// The device profile is read from basedir/device, or ./device when basedir is unset, so
		// the JVM must run from the project root.
		ClassLoader devices = new URLClassLoader(new URL[] { new File(System.getProperty("basedir", "."), "device").toURI().toURL() },
				Phone.class.getClassLoader());
		common.setDevice(DeviceImpl.create(context, devices, "dogcare/device.xml", J2SEDevice.class));
		// The MIDlet registers its context for this thread; made current, other threads find it too.
		midlet = new GMIDlet();
		// Display and RecordStore calls from any thread, including the canvas thread, then resolve
		// to this MIDlet.
		MIDletBridge.setCurrentMIDlet(midlet);
		return midlet;
	}

	/** The phone with no saved game: the game's record store deleted. */
	static GMIDlet startWithoutSave() throws Exception {
		// start() returns the shared MIDlet, so the store below is deleted for every test that
		// calls this.
		start();
		try {
			RecordStore.deleteRecordStore("op");
		} catch (RecordStoreException e) {
			// nothing saved yet
		}
		return midlet;
	}
}
