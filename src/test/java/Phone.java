/*
 * Starts ExampleMidlet once per test JVM in MicroEmulator's headless mode, with records in memory
 * and the MIDlet's classes on the test's own class loader, so tests read the engine's statics.
 */
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.microemu.app.Headless;

final class Phone {

	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;
	static final int RIGHT = -4;
	static final int FIRE = -5;

	static ExampleMidlet start() throws Exception {
		if (GameMidlet.instance == null) {
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "ExampleMidlet"});
		}

		await(() -> GameMidlet.clampedDeltaMs > 0);
		return (ExampleMidlet) GameMidlet.instance;
	}

	/**
	 * Presses and releases a key two frames apart, as a person would.
	 */
	static void press(int keyCode) throws Exception {
		MainCanvas.instance.keyPressed(keyCode);
		Thread.sleep(100);
		MainCanvas.instance.keyReleased(keyCode);
		Thread.sleep(100);
	}

	static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(10);
		}
	}

	static Object field(String name) throws Exception {
		Field field = MainCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}
}
