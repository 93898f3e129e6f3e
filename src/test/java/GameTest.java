/*
 * Drives the real MIDlet end to end inside MicroEmulator's headless host: each test starts it from
 * a JAD, sends key events through the display's event queue, and polls MainCanvas.state or
 * ScrollScene.state until the expected screen appears, then checks the statics of Display2, Panel,
 * ScrollScene and MenuView. As all that state is static and outlives a test, start first ends the
 * previous MIDlet and clears its labels, and each start gets a fresh in-memory record store, so
 * name entry comes up. restart reuses the emulator and its store to check what survives an exit.
 * The online test serves scores from a local HttpServer and points a copied JAD at it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * The jobs, run as a player runs them: the MIDlet in MicroEmulator's headless host, driven by keys.
 */
public class GameTest {

	/**
	 * The soft keys are negative raw key codes, which code passes through unchanged.
	 */
	static final int UP = Canvas.UP, DOWN = Canvas.DOWN, FIRE = Canvas.FIRE, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/* Harness */

	static boolean started;

	/** A first start, with a new record store, through the JAD. */
	static void start (String jad) throws Exception {
		// the last test's MIDlet ends in its own emulator; the next starts with no strings loaded
		if (started) {
			// destroyApp saves, so the old MIDlet's data goes to its own store before the next
			// start.
			Display2.app.destroyApp(true);
			Display2.releaseLabels();
		}
		started = true;
		// "--rms memory" keeps the record store in memory, so nothing carries over from one start
		// to the next.
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
				"--propertiesjad", jad, "Display2" });
	}

	/** Starts the MIDlet again in the same emulator, with the same record store. */
	static void restart () {
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
	}

	/** Key code of a game action, or a soft key code as it is. */
	static int code (int key) {
		// Game actions are mapped to the canvas's key codes, since keyPressed expects key codes.
		return key < 0 ? key : MainCanvas.instance.getKeyCode(key);
	}

	/** Key events go through the event queue, between frames, as the phone's own do. */
	static void keyDown (int key) {
		MainCanvas.display.callSerially(() -> MainCanvas.instance.keyPressed(code(key)));
	}

	static void keyUp (int key) {
		MainCanvas.display.callSerially(() -> MainCanvas.instance.keyReleased(code(key)));
	}

	static void press (int key) throws Exception {
		keyDown(key);
		keyUp(key);
		// The pause gives the canvas time to handle the key before the next one is sent.
		Thread.sleep(150);
	}

	/** Moves down that many rows, presses FIRE and waits for the state it leads to. */
	static void select (int rows, byte state) throws Exception {
		for (int i = 0; i < rows; i++) press(DOWN);
		press(FIRE);
		waitFor(state);
	}

	/** Polls often enough to see a message, which stays about one frame. */
	static void waitFor (byte state) throws Exception {
		// Gives up after 10 s, and the assertion then reports the state actually reached.
		long end = System.currentTimeMillis() + 10000;
		while (MainCanvas.state != state && System.currentTimeMillis() < end) Thread.sleep(2);
		assertEquals(state, MainCanvas.state);
	}

	/** Name entry on a first start: the splash leaves on its own for it. */
	static void enterName () throws Exception {
		waitFor(MainCanvas.STATE_INPUT_NAME);
		// the name "A"
		select(1, MainCanvas.STATE_MAIN_MENU);
	}

	static void waitForScene (byte state) throws Exception {
		// Waits up to 400 × 50 ms, 20 s, about the length of the round's clock.
		for (int i = 0; i < 400 && ScrollScene.state != state; i++) Thread.sleep(50);
		assertEquals(state, ScrollScene.state);
	}

	static String item (int i) {
		return MenuView.items.elementAt(i).toString();
	}

	/** Holds UP until the climber is that many pixels up. */
	static void climb (int pixels) throws Exception {
		keyDown(UP);
		// The climber's position falls as it rises, so climb(40) stops once it is 40000 above
		// ground, or after about 10 s.
		for (int i = 0; i < 1000 && ScrollScene.climber.position > ScrollScene.climber.ground - pixels * 1000; i++) {
			Thread.sleep(10);
		}
		keyUp(UP);
		// The climber can still move a frame or two after the key is released, so tests read its
		// position after this wait.
		Thread.sleep(200);
	}

	/** Name entry, EXIT, the online option turned on, EXIT: the next start checks the registration. */
	static void turnOptionOn (String jad) throws Exception {
		start(jad);
		enterName();
		press(LEFT_SOFT);
		restart();
		waitFor(MainCanvas.STATE_MAIN_MENU);

		select(2, MainCanvas.STATE_OPTIONS);
		// the toggle, shown once settings are saved
		select(1, MainCanvas.STATE_OPTIONS);
		assertTrue(Display2.optionOn);
		press(LEFT_SOFT);
		waitFor(MainCanvas.STATE_MAIN_MENU);
		press(LEFT_SOFT);

		restart();
		waitFor(MainCanvas.STATE_NEW_MESSAGE);
	}

	/* Tests */

	@Test
	public void startsWithSplashThenNameEntry () throws Exception {
		start("game.jad");
		waitFor(MainCanvas.STATE_SPLASH_SCREEN);
		assertTrue(Display2.images[69] != null);
		waitFor(MainCanvas.STATE_NEW_MESSAGE);
		waitFor(MainCanvas.STATE_INPUT_NAME);
		assertEquals(Display2.labels[21], Display2.labels[MenuView.titleIndex]);
	}

	@Test
	public void roundScoreAndNameKeptAcrossRestart () throws Exception {
		start("game.jad");
		enterName();
		select(0, MainCanvas.STATE_GAME);

		climb(40);
		Panel climber = ScrollScene.climber;
		int top = climber.position;
		// The test expects FIRE to let the climber go, and it falls back to ground.
		press(FIRE);
		waitForScene(ScrollScene.STATE_BONUS_COLLECT);
		assertEquals(climber.ground, climber.position);
		// basePoints keeps the height reached at release, since falling never updates it.
		assertEquals((climber.ground - top) / 1000, ScrollScene.basePoints);
		assertEquals(0, ScrollScene.bonusPoints);
		// Rank 1, as this is the first score in a fresh store.
		assertEquals(1, ScrollScene.rank);

		press(LEFT_SOFT);
		waitFor(MainCanvas.STATE_MAIN_MENU);
		press(LEFT_SOFT);
		restart();
		// no name entry this time
		waitFor(MainCanvas.STATE_MAIN_MENU);
		assertEquals("A", Display2.selectedName);

		select(1, MainCanvas.STATE_HIGH_SCORES);
		assertEquals("1. A", item(0));
		assertEquals(Integer.toString(ScrollScene.basePoints), item(1));
	}

	@Test
	public void topDoublesTheBonus () throws Exception {
		start("game.jad");
		enterName();
		select(0, MainCanvas.STATE_GAME);

		keyDown(UP);
		waitForScene(ScrollScene.STATE_BONUS_COLLECT);
		keyUp(UP);
		int n = Panel.caughtCount;
		assertEquals(ScrollScene.scrollLimit, ScrollScene.climber.position);
		// At the top basePoints is 300, so ground and scrollLimit lie 300 px apart.
		assertEquals(300, ScrollScene.basePoints);
		// With n items caught the bonus is 5n + n(n − 1), doubled at the top: n = 2 gives 2 × (10
		// + 2) = 24.
		assertEquals(2 * (5 * n + n * (n - 1)), ScrollScene.bonusPoints);
	}

	@Test
	public void caughtItemGivesBonus () throws Exception {
		start("game.jad");
		enterName();
		select(0, MainCanvas.STATE_GAME);

		// up to the item's height, then wait for it to swing over
		climb(90);
		// Waits up to 10 s for the swinging item to pass over the climber.
		for (int i = 0; i < 200 && Panel.caughtCount == 0; i++) Thread.sleep(50);
		press(FIRE);
		waitForScene(ScrollScene.STATE_BONUS_COLLECT);
		assertEquals(1, Panel.caughtCount);
		// One item gives 5, the bonus formula with n = 1.
		assertEquals(5, ScrollScene.bonusPoints);
	}

	@Test
	public void languageChoice () throws Exception {
		start("game.jad");
		enterName();
		select(2, MainCanvas.STATE_OPTIONS);
		select(1, MainCanvas.STATE_TEXT_SELECT);
		assertEquals("ENGLISH", item(0));
		assertEquals("DEUTSCH", item(1));

		select(1, MainCanvas.STATE_OPTIONS);
		// After choosing the second entry, the options title is read again from the German
		// strings.
		assertEquals("OPTIONEN", Display2.labels[20]);
		assertEquals("SPRACHE", item(1));
	}

	@Test
	public void wrapTextBreaks () throws Exception {
		start("game.jad");
		// "|" separates lines, so "1. BOB|120||" gives three lines, the last one empty.
		Vector lines = MenuView.wrapText("1. BOB|120||", 154);
		assertEquals(3, lines.size());
		assertEquals("1. BOB", lines.elementAt(0));
		assertEquals("120", lines.elementAt(1));
		assertEquals("", lines.elementAt(2));

		// a space counts 5 px
		int width = Display2.stringWidth("ABCD") + 5;
		assertEquals("AB CD", MenuView.wrapText("AB CD EF", width).elementAt(0));
		assertEquals("AB", MenuView.wrapText("AB CD EF", width - 1).elementAt(0));
	}

	@Test
	public void addScoreRules () throws Exception {
		start("game.jad");
		Display2.scoreCount = 0;
		// A zero total never enters the table.
		assertEquals(0, Display2.addScore(0));

		Display2.selectedName = "A";
		assertEquals(1, Display2.addScore(100));
		Display2.selectedName = "B";
		// an equal score goes below
		assertEquals(2, Display2.addScore(100));
		assertEquals("B", Display2.scoreNames[1]);
		// Scores 90 down to 20 fill slots 3 to 10.
		for (int v = 90; v >= 20; v -= 10) Display2.addScore(v);
		assertEquals(10, Display2.scoreCount);

		// a full table takes only a score beating its last
		assertEquals(0, Display2.addScore(20));
		// 25 beats the last entry and replaces it in slot 9, while the count stays at 10.
		assertEquals(10, Display2.addScore(25));
		assertEquals(25, Display2.scoreValues[9]);
		assertEquals(10, Display2.scoreCount);
	}

	@Test
	public void registrationRefused () throws Exception {
		turnOptionOn("game.jad");
		// Message 7 is shown before the registration screen.
		assertEquals(7, MainCanvas.messageIndex);
		waitFor(MainCanvas.STATE_REGISTRATION);
		assertTrue(Display2.labels[9].startsWith(item(0)));

		// check again
		keyDown(RIGHT_SOFT);
		keyUp(RIGHT_SOFT);
		waitFor(MainCanvas.STATE_NEW_MESSAGE);
		assertEquals(7, MainCanvas.messageIndex);
		waitFor(MainCanvas.STATE_REGISTRATION);

		press(LEFT_SOFT);
		waitFor(MainCanvas.STATE_MAIN_MENU);

		// EXIT on the menu's last row scrolls the list; the next start's text is drawn from its top
		select(5, MainCanvas.STATE_EXIT);
		restart();
		waitFor(MainCanvas.STATE_REGISTRATION);
		// Paints into an offscreen 176 × 208 image; the test passes if drawing throws nothing.
		MainCanvas.instance.paint(Image.createImage(176, 208).getGraphics());
	}

	@Test
	public void onlineScores () throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/loadscore.php", exchange -> {
			byte[] body = "1. bob|1200||".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		File jad = File.createTempFile("game", ".jad");
		jad.deleteOnExit();
		// The JAD's server URL is rewritten to the port this server was given.
		Files.write(jad.toPath(), new String(Files.readAllBytes(new File("game.jad").toPath()), "UTF-8")
				.replace("http://localhost:8080", "http://127.0.0.1:" + server.getAddress().getPort()).getBytes("UTF-8"));

		turnOptionOn(jad.getPath());
		waitFor(MainCanvas.STATE_REGISTRATION);
		press(LEFT_SOFT);
		waitFor(MainCanvas.STATE_MAIN_MENU);
		select(1, MainCanvas.STATE_SCORES_MENU);
		select(1, MainCanvas.STATE_ONLINE_SCORES);
		// The server sends "bob", and the test expects the list to show "BOB".
		assertEquals("1. BOB", item(0));
		assertEquals("1200", item(1));

		// no server: the fallback
		server.stop(0);
		press(FIRE);
		waitFor(MainCanvas.STATE_SCORES_MENU);
		select(1, MainCanvas.STATE_ONLINE_SCORES);
		assertEquals(Display2.labels[19], item(0));
	}
}
