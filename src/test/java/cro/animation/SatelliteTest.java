/*
 * Runs the Satellite MIDlet headless in MicroEmulator and drives it through its screens. Once per
 * class, it starts the image server in this JVM on a free port and routes HTTP through it by
 * setting the proxy properties. Before each test, a fresh MIDlet is started, the test waits for
 * its main List, and the screen size is recorded. The helpers select and press call commandAction
 * directly, then poll with await until the display changes. The server-down test repoints the
 * proxy port and restores it afterwards, so later tests still reach the server.
 */
package cro.animation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the MIDlet headless in MicroEmulator, as its Headless launcher does, against the stand-in
 * image server (stubs/SatelliteServer.java) reached through the JVM's HTTP proxy setting.
 */
public class SatelliteTest {

	/**
	 * Kept so the server-down test can put the proxy port back in its finally block.
	 */
	static String serverPort;

	/**
	 * Set anew by startMidlet before each test; width and height are the screen size the MIDlet
	 * puts into its default request URLs.
	 */
	Satellite midlet;
	Display display;
	List menu;
	int width;
	int height;

	@BeforeClass
	public static void startServer() throws Exception {
		// The OS reports this port free; the server then binds it in main.
		serverPort = freePort();
		// A class in the default package cannot be imported from a named package, so main is found
		// and invoked by reflection; it returns after starting the server, whose threads keep
		// serving.
		Class.forName("SatelliteServer").getMethod("main", String[].class)
				.invoke(null, (Object) new String[] {serverPort});
		// With these proxy properties set, HTTP requests go to the local server, which matches
		// them by path alone.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", serverPort);
	}

	@Before
	public void startMidlet() throws Exception {
		// Reads the Headless launcher's private emulator instead of calling its main, so the test
		// chooses the arguments.
		Common emulator = (Common) field(new Headless(), "emulator");
		// The system class loader makes the MIDlet's Satellite the same class the test casts to
		// and reads fields from; otherwise the cast at 76 would fail.
		emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
				Satellite.class.getName())), new DeviceEntry("Default device", null,
				"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		emulator.initMIDlet(true);
		// MIDlet startup is asynchronous, so each step polls rather than reading the state at
		// once.
		await(() -> MIDletBridge.getCurrentMIDlet() instanceof Satellite);
		midlet = (Satellite) MIDletBridge.getCurrentMIDlet();
		display = Display.getDisplay(midlet);
		await(() -> display.getCurrent() instanceof List);
		menu = (List) display.getCurrent();
		width = new SizeCanvas().getWidth();
		height = new SizeCanvas().getHeight();
	}

	@Test
	public void startShowsTheMainMenu() {
		assertEquals("Satellite", menu.getTitle());
		String[] items = new String[menu.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = menu.getString(i);
		}
		assertArrayEquals(new String[] {"Animation", "Last Image", "Settings", "Help", "About"}, items);
	}

	@Test
	public void animationPlaysTheFramesAndComesBackWithGet() throws Exception {
		Form form = (Form) select(0);
		AnimationCanvas canvas = (AnimationCanvas) press("getCommand", form);
		await(() -> canvas.running);
		assertEquals(requestUrl(width, height, canvas.randomText, AnimationCanvas.FRAMES, 16), canvas.requestUrl);
		assertEquals(width, canvas.frameWidth);
		// The strip holds FRAMES frames stacked vertically, so its height divided by FRAMES is one
		// frame: a 320-high screen with 8 frames gives a 2560-high strip and frame height 320.
		assertEquals(canvas.frameImage.getHeight() / AnimationCanvas.FRAMES, canvas.frameHeight);
		assertEquals(height, canvas.frameHeight);
		await(() -> canvas.currentFrame > 0);
		// Hidden and shown again within one frame's sleep, the canvas keeps a single animation thread.
		Set<Thread> threads = animationThreads();
		canvas.hideNotify();
		canvas.showNotify();
		// Passes only when exactly one run thread is left and it is not one from the snapshot,
		// meaning the old thread ended and a new one replaced it.
		await(() -> {
			Set<Thread> now = animationThreads();
			return now.size() == 1 && Collections.disjoint(threads, now);
		});

		assertSame(menu, press("backCommand", canvas));
		// Selecting Animation again returns the same form, reset to its prompt and both commands.
		assertSame(form, select(0));
		assertEquals("Press get and wait while all images are download.", text(form, 0));
		assertTrue(commands(form).contains(field(midlet, "getCommand")));
		assertTrue(commands(form).contains(field(midlet, "backCommand")));
	}

	@Test
	public void lastImageShowsTheRequestedFrame() throws Exception {
		Form form = lastImage();
		assertEquals(requestUrl(width, height, midlet.randomText, 1, 16), midlet.animationUrl);
		ImageItem image = (ImageItem) form.get(0);
		assertEquals(width, image.getImage().getWidth());
		assertEquals(height, image.getImage().getHeight());
	}

	@Test
	public void settingsAreSavedAndUsedByTheNextRequests() throws Exception {
		Form form = (Form) select(2);
		((ChoiceGroup) form.get(0)).setSelectedIndex(0, true);
		((ChoiceGroup) form.get(1)).setSelectedIndex(0, true);
		assertEquals("Settings saved...", ((Alert) press("saveCommand", form)).getString());
		RecordStore store = RecordStore.openRecordStore("Satellite", false);
		// Record 1 holds the two chosen indexes, one byte per choice group.
		assertArrayEquals(new byte[] {0, 0}, store.getRecord(1));
		store.closeRecordStore();

		midlet.commandAction((Command) field(midlet, "backCommand"), form);
		await(() -> display.getCurrent() == menu);
		// Starting again keeps what was saved.
		midlet.startApp();
		Form image = lastImage();
		// Index 0 in both groups means half size and 8 colours: a 240x320 screen is requested as
		// 120x160 with resolution=8.
		assertEquals(requestUrl(width / 2, height / 2, midlet.randomText, 1, 8), midlet.animationUrl);
		assertSame(menu, press("backCommand", image));
		AnimationCanvas canvas = (AnimationCanvas) press("getCommand", select(0));
		await(() -> canvas.running);
		assertEquals(requestUrl(width / 2, height / 2, canvas.randomText, AnimationCanvas.FRAMES, 8), canvas.requestUrl);
		assertSame(menu, press("backCommand", canvas));
	}

	@Test
	public void helpAndAboutShowTheirTexts() throws Exception {
		Form help = (Form) select(3);
		assertEquals("Help", help.getTitle());
		assertTrue(text(help, 0).contains("an animation for the previous 4 hours or just the last satellite image"));
		assertSame(menu, press("backCommand", help));

		Form about = (Form) select(4);
		assertEquals("Satellite 1.0.0 (build 004)", about.getTicker().getString());
		assertNotNull(((ImageItem) about.get(0)).getImage());
		assertTrue(text(about, 1).startsWith("Satellite 1.0.0\n"));
		assertTrue(text(about, 2).startsWith("AUTHOR:\n"));
		assertSame(menu, press("backCommand", about));
	}

	@Test
	public void exitClosesTheStoreAndReturnsToTheLauncher() throws Exception {
		midlet.commandAction((Command) field(midlet, "exitListCommand"), menu);
		await(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
		// A null recordStore shows the exit path closed the store and cleared the field.
		assertNull(field(midlet, "recordStore"));
	}

	@Test
	public void withTheServerDownNoImageOrFrameArrives() throws Exception {
		// Nothing listens on a fresh free port, so every request fails with a connection error.
		System.setProperty("http.proxyPort", freePort());
		try {
			Form form = lastImage();
			assertEquals("Network error", text(form, 0));
			assertEquals(1, form.size());
			assertSame(menu, press("backCommand", form));

			press("getCommand", select(0));
			// press returns once the screen leaves the form; the failed download then brings the
			// image form back with the error as its only item.
			await(() -> display.getCurrent() == form);
			assertEquals("Network error", text(form, 0));
			assertEquals(1, form.size());
			assertSame(menu, press("backCommand", form));
			// A canvas without its strip paints a blank screen.
			new AnimationCanvas(display, form).paint(Image.createImage(width, height).getGraphics());
		} finally {
			System.setProperty("http.proxyPort", serverPort);
		}
	}

	/**
	 * Reads imageForm first and waits for that exact object, so the caller gets it only once it is
	 * current, not at the first change of screen.
	 */
	Form lastImage() throws Exception {
		Object imageForm = field(midlet, "imageForm");
		menu.setSelectedIndex(1, true);
		midlet.commandAction(List.SELECT_COMMAND, menu);
		await(() -> display.getCurrent() == imageForm);
		return (Form) imageForm;
	}

	/** Picks a main menu item as the phone's select key does, and answers the screen it shows. */
	Displayable select(int index) throws Exception {
		menu.setSelectedIndex(index, true);
		midlet.commandAction(List.SELECT_COMMAND, menu);
		await(() -> display.getCurrent() != menu);
		return display.getCurrent();
	}

	/**
	 * Looks up the Command by its field name on the MIDlet; it only checks that the screen
	 * changed, not what replaced it.
	 */
	Displayable press(String command, Displayable screen) throws Exception {
		midlet.commandAction((Command) field(midlet, command), screen);
		await(() -> display.getCurrent() != screen);
		return display.getCurrent();
	}

	/**
	 * Must match the MIDlet's URL character for character, parameter order included.
	 */
	static String requestUrl(int width, int height, String random, int number, int resolution) {
		return "http://203.0.113.10/~user/satellite/satellite1_png.php?param=1&width=" + width
				+ "&height=" + height + "&random=" + random + "&number=" + number + "&resolution=" + resolution;
	}

	static String text(Form form, int index) {
		return ((StringItem) form.get(index)).getText();
	}

	/**
	 * getCommands is not public on the emulator's Displayable, so it is reached by reflection.
	 */
	static Vector<?> commands(Displayable screen) throws Exception {
		Method method = Displayable.class.getDeclaredMethod("getCommands");
		method.setAccessible(true);
		return (Vector<?>) method.invoke(screen);
	}

	/**
	 * A thread counts if AnimationCanvas.run appears anywhere in its stack, not only at the top.
	 */
	static Set<Thread> animationThreads() {
		return Thread.getAllStackTraces().entrySet().stream().filter(thread -> Arrays.stream(thread.getValue()).anyMatch(
				frame -> frame.getClassName().equals(AnimationCanvas.class.getName()) && frame.getMethodName().equals("run")))
				.map(Map.Entry::getKey).collect(Collectors.toSet());
	}

	/**
	 * Finds fields declared on the owner's own runtime class only; inherited fields throw
	 * NoSuchFieldException.
	 */
	static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	static String freePort() throws Exception {
		// Port 0 lets the OS pick; try-with-resources closes the socket so the port is left
		// unbound.
		try (ServerSocket socket = new ServerSocket(0)) {
			return String.valueOf(socket.getLocalPort());
		}
	}

	/**
	 * Polls up to 200 times at 50 ms, about ten seconds, then asserts once more so a timeout fails
	 * the test.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}
}
