/*
 * Presses FIRE, then the right soft key, waits until the MIDlet has ended, and reads back the
 * three shorts ExampleMidlet saved: x, y and frame.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

	@Test
	public void rightSoftKeySavesAndEndsTheMidlet() throws Exception {
		ExampleMidlet game = Phone.start();
		Phone.press(Phone.FIRE);
		MainCanvas.instance.keyPressed(Phone.RIGHT_SOFT);
		Phone.await(() -> GameMidlet.display == null && MIDletBridge.getCurrentMIDlet() != game);
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(MainCanvas.loadRecord(ExampleMidlet.SAVE)));
		assertEquals(game.x, saved.readShort());
		assertEquals(game.y, saved.readShort());
		// 1 is frame 0 stepped once by FIRE.
		assertEquals(1, saved.readShort());
	}
}
