/*
 * Presses 9, which makes ExampleMidlet call openUrl, then waits until the MIDlet has ended and the
 * emulator's message listener has received text containing the URL.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

public class OpenUrlTest {

	@Test
	public void nineHandsTheUrlToThePhoneAndEndsTheMidlet() throws Exception {
		ExampleMidlet game = Phone.start();
		Vector messages = new Vector();
		Message.addListener((level, title, text, error) -> messages.add(text));
		Phone.press('9');
		Phone.await(() -> GameMidlet.display == null && MIDletBridge.getCurrentMIDlet() != game);
		Phone.await(() -> messages.toString().contains("http://localhost/"));
	}
}
