/*
 * Runs the MIDlet lifecycle and one game thread that drives the abstract hooks a subclass
 * supplies. setState receives every lifecycle and canvas event: the first start creates the
 * MainCanvas and thread, and later events become flags that run reads at frame boundaries, though
 * a pause while running calls onPause at once on the caller's thread. Each running frame snapshots
 * input, commits the latched event, updates, replays sound, renders and flushes, then sleeps to
 * keep a 40 ms period.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Runnable {

	public static GameMidlet instance;
	private static Thread gameThread;
	/**
	 * In run, 0 means onStart is due, 1 running frames, 2 paused and 3 finished; setState's
	 * argument uses its own set of codes.
	 */
	private static int state;
	private static boolean stopRequested;
	private static boolean resumePending;
	private static boolean sizePending;
	private static boolean pausePending;
	private static long frameTime;
	private static long lastFrameTime;
	public static int deltaMs;
	public static int clampedDeltaMs;
	public static Display display;

	public GameMidlet() {
		instance = this;
		state = 0;
	}

	public static final void requestStop() {
		stopRequested = true;
	}

	public final void startApp() {
		setState(2);
	}

	public final void destroyApp(boolean unconditional) {
		requestStop();
	}

	public final void pauseApp() {
		setState(0);
	}

	public final void run() {
		lastFrameTime = System.currentTimeMillis();

		while (!stopRequested) {
			frameTime = System.currentTimeMillis();
			deltaMs = (int) (frameTime - lastFrameTime);
			lastFrameTime = frameTime;
			if (state == 0) {
				onStart();
				state = 1;
			} else if (state == 1) {
				if (sizePending) {
					instance.onSizeChanged();
					sizePending = false;
				}

				if (pausePending) {
					instance.onPause();
					pausePending = false;
				}

				if (resumePending) {
					instance.onResume();
					resumePending = false;
				}

				// Keeps clampedDeltaMs within 40 to 100 ms: a 250 ms stall reports 100 and a 15 ms
				// frame reports 40, while deltaMs keeps the raw value.
				clampedDeltaMs = deltaMs;
				if (clampedDeltaMs > 100) {
					clampedDeltaMs = 100;
				} else if (clampedDeltaMs < 40) {
					clampedDeltaMs = 40;
				}

				MainCanvas.swapInputState();
				MainCanvas.commitEvent();
				onUpdate();
				MainCanvas.replayIfNeeded();
				onRender();
				MainCanvas.instance.flushGraphics();
				onEndFrame();
				// Sleeps for the rest of a 40 ms frame measured from frameTime; a frame that took
				// 40 ms or more starts the next one at once.
				long sleep = 40L - (System.currentTimeMillis() - frameTime);
				if (sleep > 0L) {
					try {
						Thread.sleep(sleep);
					} catch (InterruptedException e) {
					}
				}
			} else if (state == 2) {
				// While paused the loop polls every 500 ms and leaves only through resumePending.
				try {
					Thread.sleep(500L);
				} catch (InterruptedException e) {
				}

				if (resumePending) {
					state = 1;
					instance.onResume();
					resumePending = false;
				}
			}
		}

		state = 3;
		display = null;
		gameThread = null;
		notifyDestroyed();
	}

	public static final void setState(int newState) {
		if (newState == 4) {
			sizePending = true;
		}

		// A pause (codes 0 and 1) drops a queued pause and a resume that has not run yet.
		if (newState == 0 || newState == 1) {
			pausePending = false;
			resumePending = false;
		}

		switch (state) {
			case 0:
				// Only the first startApp builds the canvas and thread; display stays set
				// afterwards, so repeats are ignored.
				if (newState == 2 && display == null) {
					display = Display.getDisplay(instance);
					new MainCanvas();
					display.setCurrent(MainCanvas.instance);
					gameThread = new Thread(instance);
					gameThread.start();
				}
				break;
			case 1:
				// Codes 0 (pauseApp) and 1 (hideNotify) pause at once; the state change to 2 makes
				// the loop start polling.
				if (newState == 0 || newState == 1) {
					instance.onPause();
					state = 2;
					break;
				}

				// Codes 5 and 6 queue a pause followed by a resume for the next frame.
				if (newState == 5 || newState == 6) {
					pausePending = true;
					resumePending = true;
				}
				break;
			case 2:
				if (newState != 2 && newState != 3) {
					break;
				}

				resumePending = true;
		}
	}

	public static final void collectGarbage() {
		System.gc();
		try {
			Thread.sleep(100L);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Ends the loop before asking the platform to open url, so the MIDlet finishes after the
	 * current frame; failures from platformRequest are ignored.
	 */
	public static final void openUrl(String url) {
		try {
			requestStop();
			instance.platformRequest(url);
		} catch (Exception e) {
		}
	}

	public abstract void onStart();

	public abstract void onPause();

	public abstract void onResume();

	public abstract void onSizeChanged();

	public abstract void onUpdate();

	public abstract void onRender();

	public abstract void onEndFrame();
}
