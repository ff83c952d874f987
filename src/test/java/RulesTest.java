/*
 * The rules the jobs rest on, called directly while ExampleMidlet is paused, so that its frame
 * loop leaves the engine's statics alone.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {

	@BeforeClass
	public static void startPaused() throws Exception {
		Phone.start();
		GameMidlet.instance.pauseApp();
		// Lets a frame that was under way finish.
		Thread.sleep(100);
		MainCanvas.resetInput();
	}

	/**
	 * Press and release fall in one frame, so after the swap keysReleased holds the key's mask.
	 */
	private static int pressed(int keyCode) {
		MainCanvas.instance.keyPressed(keyCode);
		MainCanvas.instance.keyReleased(keyCode);
		MainCanvas.swapInputState();
		return MainCanvas.keysReleased;
	}

	@Test
	public void keyCodesMapToTheirMasks() {
		// 6 and 7 also give the soft key masks; 0, -10 and -11 give nothing.
		int[] codes = {'0', '5', '9', '#', '*', -1, -3, -4, -2, Phone.FIRE, Phone.LEFT_SOFT, 6, Phone.RIGHT_SOFT, 7, 0, -10, -11};
		int[] masks = {2, 64, 1024, 2048, 4096, 32768, 8192, 16384, 65536, 131072, 262144, 262144, 524288, 524288, 0, 0, 0};
		for (int i = 0; i < codes.length; i++) {
			MainCanvas.swapInputState();
			assertEquals("key " + codes[i], masks[i], pressed(codes[i]));
		}
	}

	@Test
	public void aReleasedKeyStaysHeldForItsLastFrame() {
		MainCanvas.resetInput();
		MainCanvas.instance.keyPressed('5');
		MainCanvas.instance.keyReleased('5');
		MainCanvas.swapInputState();
		// A key pressed and released within one frame still counts as down, held and released for
		// that frame.
		assertEquals(64, MainCanvas.keysDown);
		assertEquals(64, MainCanvas.keysHeld);
		assertEquals(64, MainCanvas.keysReleased);
		assertTrue(MainCanvas.repeated);
		MainCanvas.swapInputState();
		assertEquals(0, MainCanvas.keysHeld);

		// A repeat keeps the key held but takes back its press; -11 is no key press.
		MainCanvas.instance.keyPressed('5');
		MainCanvas.instance.keyRepeated('5');
		MainCanvas.instance.keyPressed(-11);
		MainCanvas.swapInputState();
		assertEquals(0, MainCanvas.keysDown);
		assertEquals(64, MainCanvas.keysHeld);
		MainCanvas.resetInput();
		// After reset, a repeat of a code with no mask holds nothing and leaves repeated false.
		MainCanvas.instance.keyRepeated(-11);
		MainCanvas.swapInputState();
		assertEquals(0, MainCanvas.keysHeld);
		assertFalse(MainCanvas.repeated);
	}

	@Test
	public void softKeysLatchTheirCandidateForOneFrame() throws Exception {
		MainCanvas.setScript(new byte[] {0, 1, 2, 3, 0});
		MainCanvas.instance.keyPressed(Phone.LEFT_SOFT);
		MainCanvas.commitEvent();
		// No index is marked yet, so a soft key press commits nothing.
		assertEquals(-1, MainCanvas.committedEvent);

		MainCanvas.markEvent(4);
		MainCanvas.markEvent(2);
		MainCanvas.markEvent(1);
		MainCanvas.markEvent(3);
		assertEquals(2, MainCanvas.getEvent(0));
		assertEquals(1, MainCanvas.getEvent(1));
		MainCanvas.instance.keyPressed(Phone.RIGHT_SOFT);
		MainCanvas.commitEvent();
		assertEquals(1, MainCanvas.committedEvent);
		// A commit holds for one call: the next one without a press is back to -1.
		MainCanvas.commitEvent();
		assertEquals(-1, MainCanvas.committedEvent);

		// Only the first reset after marking takes the marks into activeMask; dispatch replays
		// them from the highest index down, so slot 0 ends with its lowest index.
		MainCanvas.resetEvents();
		MainCanvas.resetEvents();
		assertEquals(-1, MainCanvas.getEvent(0));
		MainCanvas.dispatchEvents();
		assertEquals(2, MainCanvas.getEvent(0));
		assertEquals(1, MainCanvas.getEvent(1));
		// pendingMask 30 is bits 1 to 4, 2 + 4 + 8 + 16, one for each marked index.
		assertEquals(30, Phone.field("pendingMask"));
		MainCanvas.setScript(new byte[] {0});
		// None of indices 1 to 4 exists in a one-entry script, so slot 0 gets no event.
		MainCanvas.dispatchEvents();
		assertEquals(-1, MainCanvas.getEvent(0));
	}

	@Test
	public void entriesAreFoundByTheLow12BitsOfTheIndex() throws Exception {
		MainCanvas.openResource("text.bin");
		// 4096 and 4097 have low 12 bits 0 and 1; 4098 reaches entry 2, past the count.
		assertEquals("Packed entry 0", new String(MainCanvas.readEntry(4096)));
		assertEquals("Packed entry 1", MainCanvas.openEntry(4097).readUTF());
		assertNull(MainCanvas.readEntry(4098));
		MainCanvas.closeResource();
	}

	@Test
	public void repeatsCountDownAndNegativeLoops() throws Exception {
		MainCanvas.setSoundEnabled(true);
		int slot = MainCanvas.loadSound("beep", true);
		MainCanvas.playSound(slot, 2);
		Player player = (Player) Phone.field("currentPlayer");
		// A player other than the current one, here null, leaves playPending unset.
		MainCanvas.onPlayerEnded(null);
		assertEquals(false, Phone.field("playPending"));
		MainCanvas.onPlayerEnded(player);
		assertEquals(true, Phone.field("playPending"));
		// replayIfNeeded clears the pending flag and counts loopCount down to 1; once it is 1, an
		// end asks for no replay.
		MainCanvas.replayIfNeeded();
		assertEquals(false, Phone.field("playPending"));
		assertEquals(1, Phone.field("loopCount"));
		MainCanvas.onPlayerEnded(player);
		assertEquals(false, Phone.field("playPending"));

		// The phone's own end of media reaches onPlayerEnded through SoundListener.
		MainCanvas.playSound(slot, -1);
		Phone.await(() -> Boolean.TRUE.equals(Phone.field("playPending")));
		// A count of -1 stays -1 after an end.
		assertEquals(-1, Phone.field("loopCount"));
	}

	@Test
	public void savingNullDeletesTheRecord() {
		MainCanvas.saveRecord("rules", new byte[] {7});
		MainCanvas.saveRecord("rules", null);
		assertNull(MainCanvas.loadRecord("rules"));
		// Deleting a record that is already gone throws nothing and keeps it absent.
		MainCanvas.saveRecord("rules", null);
		assertNull(MainCanvas.loadRecord("rules"));
	}

	@Test
	public void framesDrawAtTheirCornerInsideTheClip() throws Exception {
		Sprite sprite = ((ExampleMidlet) GameMidlet.instance).sprite;
		// A new mutable MIDP image is white, so white pixels show where nothing was drawn.
		Image image = Image.createImage(40, 40);
		MainCanvas.graphics = image.getGraphics();
		MainCanvas.setClipRegion(10, 10, 20, 12);
		// setClipRegion moves the origin to the clip's corner, so (2, 0) lands at (12, 10); the 24
		// by 16 frame is cut at x 30 and y 22.
		sprite.drawFrame(3, 2, 0);
		int[] row = new int[40];
		image.getRGB(row, 0, 40, 0, 11, 40, 1);
		assertEquals(0xFFFFFF, row[11] & 0xFFFFFF);
		assertEquals(0xE6C828, row[12] & 0xFFFFFF);
		assertEquals(0xE6C828, row[29] & 0xFFFFFF);
		assertEquals(0xFFFFFF, row[30] & 0xFFFFFF);
		image.getRGB(row, 0, 1, 12, 0, 1, 40);
		// Column 12 is coloured down to row 21, the clip's last row.
		assertEquals(0xE6C828, row[21] & 0xFFFFFF);
		assertEquals(0xFFFFFF, row[22] & 0xFFFFFF);
	}
}
