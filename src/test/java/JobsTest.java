/*
 * One test a job, through ExampleMidlet running in MicroEmulator; the jobs that end the MIDlet
 * are in ExitTest and OpenUrlTest.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class JobsTest {

	private ExampleMidlet game;

	@Before
	public void start() throws Exception {
		// Every test shares the one MIDlet Phone starts per JVM, so x, frame and soundOn carry
		// over.
		game = Phone.start();
	}

	@Test
	public void startRunsOnStartThenFramesEvery40Ms() throws Exception {
		assertNotNull(game.sprite);
		assertEquals(MainCanvas.instance, GameMidlet.display.getCurrent());
		int fastest = 1000;
		for (int i = 0; i < 10; i++) {
			Thread.sleep(40);
			// Each measured frame gap must be at least 39 ms, and clampedDeltaMs, which drives
			// movement, 40 to 100 ms.
			assertTrue(GameMidlet.deltaMs >= 39);
			assertTrue(GameMidlet.clampedDeltaMs >= 40 && GameMidlet.clampedDeltaMs <= 100);
			fastest = Math.min(fastest, GameMidlet.deltaMs);
		}
		// A gap under 60 ms shows frames come near every 40 ms.
		assertTrue(fastest < 60);
	}

	@Test
	public void pauseResumeAndResizeReachTheHooks() throws Exception {
		// onPause resets the soft key events; startApp leads to onResume dispatching them again.
		GameMidlet.instance.pauseApp();
		assertEquals(-1, MainCanvas.getEvent(0));
		GameMidlet.instance.startApp();
		Phone.await(() -> MainCanvas.getEvent(0) == 0);

		// A pause before the next frame or poll stays: it drops a queued pause and resume
		// (code 5) and a resume not yet run, so the loop keeps polling every 500 ms.
		GameMidlet.setState(5);
		GameMidlet.instance.pauseApp();
		Thread.sleep(1200);
		assertTrue(GameMidlet.deltaMs > 400);
		GameMidlet.instance.startApp();
		GameMidlet.instance.pauseApp();
		Thread.sleep(1200);
		assertTrue(GameMidlet.deltaMs > 400);
		GameMidlet.instance.startApp();
		Phone.await(() -> MainCanvas.getEvent(0) == 0);
		// hideNotify and showNotify drop and restore the events as pause and resume do.
		MainCanvas.instance.hideNotify();
		assertEquals(-1, MainCanvas.getEvent(1));
		MainCanvas.instance.showNotify();
		Phone.await(() -> MainCanvas.getEvent(1) == 1);

		int width = MainCanvas.screenWidth;
		int height = MainCanvas.screenHeight;
		// Frame sides are 16 or 24, above 10, so onSizeChanged clamps x to max(0, min(x, 10 - 16))
		// = 0 and y likewise.
		MainCanvas.instance.sizeChanged(10, 10);
		Phone.await(() -> game.x == 0 && game.y == 0);
		MainCanvas.instance.sizeChanged(width, height);
	}

	@Test
	public void arrowsMoveWhileHeldAndFireStepsOneFrame() throws Exception {
		int x = game.x;
		// Each frame RIGHT is held adds clampedDeltaMs / 20 to x, 2 pixels at 40 ms.
		MainCanvas.instance.keyPressed(Phone.RIGHT);
		Thread.sleep(200);
		assertTrue(game.x > x);
		MainCanvas.instance.keyReleased(Phone.RIGHT);
		Thread.sleep(100);
		x = game.x;
		int frame = game.frame;
		Phone.press(Phone.FIRE);
		assertEquals(x, game.x);
		// FIRE leaves x alone and advances frame once, wrapping over four frames.
		assertEquals((frame + 1) % 4, game.frame);
	}

	@Test
	public void leftSoftKeyTogglesSoundOncePerPress() throws Exception {
		boolean on = game.soundOn;
		// Each press commits event 0 once, so two presses restore soundOn.
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(!on, game.soundOn);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(on, game.soundOn);
	}

	@Test
	public void packedResourceEntriesAndPastTheCount() throws Exception {
		assertEquals("Packed entry 0", game.lines[0]);
		assertEquals("Packed entry 1", game.lines[1]);
		// A leading slash names the same resource; index 2 is past the two entries, so both
		// readers give null.
		MainCanvas.openResource("/text.bin");
		assertNull(MainCanvas.readEntry(2));
		assertNull(MainCanvas.openEntry(2));
		MainCanvas.closeResource();
	}

	@Test
	public void rawFilesAndCachedImages() throws Exception {
		assertEquals("Raw file read with openStream", game.lines[2]);
		assertNull(MainCanvas.openStream("missing.txt"));
		// Both names return the same Image, so images are cached regardless of the leading slash.
		assertSame(MainCanvas.loadImage("sprites.png"), MainCanvas.loadImage("/sprites.png"));
	}

	@Test
	public void spriteFramesTurnAQuarter() throws Exception {
		// Frame 3, with a 3 in the sprite's last array, reports its sides swapped.
		assertEquals(16, game.sprite.getFrameWidth(0));
		assertEquals(24, game.sprite.getFrameHeight(0));
		assertEquals(24, game.sprite.getFrameWidth(3));
		assertEquals(16, game.sprite.getFrameHeight(3));
	}

	@Test
	public void soundSlotsPlayLoopedAndStopWhenTurnedOff() throws Exception {
		// An already loaded name returns its slot again; an unknown name returns -1.
		assertEquals(game.sound, MainCanvas.loadSound("beep", false));
		assertEquals(-1, MainCanvas.loadSound("missing", false));
		// The emulator closes a MIDI player at its end, so the test takes a fresh one.
		MainCanvas.releaseSound(game.sound);
		game.sound = MainCanvas.loadSound("beep", false);
		assertTrue(game.sound >= 0 && MainCanvas.isEnabled());
		// '#' plays with loop count -1, kept in loopCount.
		Phone.press('#');
		assertEquals(-1, Phone.field("loopCount"));
		assertEquals(Player.STARTED, ((Player) Phone.field("currentPlayer")).getState());
		MainCanvas.setSoundEnabled(false);
		// Turning sound off leaves no current player.
		assertNull(Phone.field("currentPlayer"));
		MainCanvas.setSoundEnabled(game.soundOn);
	}

	@Test
	public void recordsAreSavedReplacedAndDeleted() throws Exception {
		MainCanvas.saveRecord(ExampleMidlet.SAVE, new byte[] {1});
		MainCanvas.saveRecord(ExampleMidlet.SAVE, new byte[] {2, 3});
		assertTrue(Arrays.equals(new byte[] {2, 3}, MainCanvas.loadRecord(ExampleMidlet.SAVE)));
		// '*' saves null, which deletes the record.
		Phone.press('*');
		assertNull(MainCanvas.loadRecord(ExampleMidlet.SAVE));
	}
}
