/*
 * Supplies the full-screen game canvas plus static services the game calls each frame: cached
 * resource and image loading, record-store save and load, MIDI playback over ten player slots, and
 * key input. Key callbacks add into private masks that swapInputState copies once per frame into
 * the public keys fields, so game code sees a stable snapshot. Two special keys drive an event
 * mechanism: markEvent records candidates from a script, a key press latches one as pending, and
 * commitEvent publishes it. Resources are read whole into resourceCache, keyed by absolute path;
 * openResource makes currentStream, which the entry methods index into.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class MainCanvas extends GameCanvas {

	/**
	 * Set by the constructor; the static helpers use instance for resource lookups and graphics
	 * for drawing, so a MainCanvas must exist before they run.
	 */
	public static MainCanvas instance;
	public static Graphics graphics;
	public static int screenWidth;
	public static int screenHeight;
	private static boolean soundEnabled = true;
	/**
	 * Ten slots; playerKeys[i] names the resource whose Player sits in players[i], and a null key
	 * marks a free slot.
	 */
	private static Player[] players = new Player[10];
	private static String[] playerKeys = new String[10];
	private static SoundListener playerListener = new SoundListener();
	private static Player currentPlayer;
	/**
	 * Repeats left for the current player: above 1 replays and counts down, a negative value loops
	 * without end (see onPlayerEnded).
	 */
	private static int loopCount;
	private static int currentSlot;
	/**
	 * Set when the current player must be restarted by the next replayIfNeeded call, either
	 * because start did not reach STARTED or because a loop is due.
	 */
	private static boolean playPending;
	private static boolean stalled = false;
	private static byte[] eventCodes;
	/**
	 * eventA and eventB hold the script indices last marked for event slots 0 and 1, or -1 when
	 * there is no candidate.
	 */
	private static int eventA = -1;
	private static int eventB = -1;
	public static int committedEvent = -1;
	private static int pendingEvent = -1;
	/**
	 * pendingMask collects indices marked since the last resetEvents; activeMask is the set
	 * dispatchEvents replays; maskLatched stops repeated resetEvents calls from overwriting
	 * activeMask with an empty mask.
	 */
	private static int pendingMask;
	private static int activeMask;
	private static boolean maskLatched;
	public static int keysDown;
	public static int keysReleased;
	public static int keysHeld;
	public static boolean repeated;
	/**
	 * Written by key callbacks on the event thread and copied out by swapInputState, both holding
	 * the canvas's lock.
	 */
	private static int downMask;
	private static int upMask;
	private static int heldMask;
	public static boolean anyKeyPressed;
	/**
	 * Filled by locateEntry: the entry's byte offset in currentStream's data (-1 when the index is
	 * out of range) and its length.
	 */
	private static int entryOffset;
	private static int entrySize;
	private static DataInputStream currentStream;
	/**
	 * Holds both byte arrays and Images under absolute paths; nothing in this class removes
	 * entries, so each resource is read once.
	 */
	private static Hashtable resourceCache;

	static {
		byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10};
		byte[] pngEndChunk = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
		byte[] pngTransparencyChunk = {0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102};
		resourceCache = new Hashtable(256);
	}

	/**
	 * super(false) keeps key events delivered to keyPressed and the other callbacks; the
	 * constructor then publishes itself and its Graphics in the statics.
	 */
	public MainCanvas() {
		super(false);
		this.setFullScreenMode(true);
		instance = this;
		graphics = this.getGraphics();
		screenWidth = this.getWidth();
		screenHeight = this.getHeight();
	}

	/**
	 * A resize is reported to GameMidlet as code 4, which only raises its size flag for the next
	 * frame.
	 */
	public final void sizeChanged(int w, int h) {
		screenWidth = w;
		screenHeight = h;
		GameMidlet.setState(4);
	}

	/**
	 * Shown maps to code 3 and hidden to 1; GameMidlet treats 1 as a pause while running and 3 as
	 * a resume request while paused.
	 */
	public final void showNotify() {
		GameMidlet.setState(3);
	}

	public final void hideNotify() {
		GameMidlet.setState(1);
	}

	/**
	 * The bookkeeping is cleared only if stop succeeds; on an exception currentPlayer stays set.
	 */
	private static void stopCurrentPlayer() {
		if (currentPlayer != null) {
			try {
				currentPlayer.stop();
				currentPlayer = null;
				playPending = false;
				stalled = false;
			} catch (Exception e) {
			}
		}
	}

	public static boolean isEnabled() {
		return true;
	}

	/**
	 * Turning sound off stops the current player; later playSound calls are ignored until it is
	 * turned on again, but loaded players keep their slots.
	 */
	public static void setSoundEnabled(boolean enabled) {
		soundEnabled = enabled;
		if (!enabled) {
			stopCurrentPlayer();
		}
	}

	/**
	 * Returns the slot already holding resourceName, or loads resourceName plus ".mid" as MIDI
	 * into a free slot; returns -1 when all ten slots are taken or no player was created. The scan
	 * keeps the last free slot seen, so with slots 2 and 5 free the sound lands in 5.
	 */
	public static int loadSound(String resourceName, boolean isBgm) {
		int foundSlot = -1;
		int emptySlot = -1;

		for (int i = 0; i < 10; i++) {
			if (playerKeys[i] == null) {
				emptySlot = i;
			} else if (playerKeys[i].equals(resourceName)) {
				foundSlot = i;
				break;
			}
		}

		if (foundSlot >= 0) {
			return foundSlot;
		} else if (emptySlot < 0) {
			return -1;
		} else {
			// Background music gets level 90 and effects 40 on VolumeControl's 0 to 100 scale.
			int volume = isBgm ? 90 : 40;

			Player player = null;
			try {
				InputStream stream = instance.getClass().getResourceAsStream(resourceName + ".mid");
				player = Manager.createPlayer(stream, "audio/midi");
				player.prefetch();
			} catch (Exception e) {
			}

			// If createPlayer failed, player is null here, so this block and the next fall into
			// their empty catches and the null check below returns -1.
			try {
				VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
				vc.setLevel(volume);
			} catch (Exception e) {
			}

			try {
				player.addPlayerListener(playerListener);
			} catch (Exception e) {
			}

			if (player != null) {
				players[emptySlot] = player;
				playerKeys[emptySlot] = resourceName;
				return emptySlot;
			} else {
				return -1;
			}
		}
	}

	/**
	 * Restarts the player in playerId from the beginning, replacing any current sound; ignored
	 * when sound is off, the id is outside 0 to 9 or the slot is empty. repeat becomes loopCount:
	 * 3 plays three times, 0 or 1 plays once, a negative value loops until stopped.
	 */
	public static void playSound(int playerId, int repeat) {
		if (playerId >= 0 && playerId < 10 && soundEnabled) {
			if (players[playerId] != null) {
				stopCurrentPlayer();
				Player player = players[playerId];

				try {
					player.setMediaTime(0L);
				} catch (Exception e) {
				}

				try {
					player.start();
				} catch (Exception e) {
				}

				try {
					Thread.sleep(20L);
				} catch (Exception e) {
				}

				// Not STARTED yet: retry on the next frame.
				boolean pending = false;
				if (player.getState() != Player.STARTED) {
					pending = true;
					stalled = true;
				} else {
					stalled = false;
				}

				playPending = pending;
				currentPlayer = player;
				loopCount = repeat;
				currentSlot = playerId;
			}
		}
	}

	/**
	 * Ignores players other than currentPlayer and only sets playPending, so the restart itself
	 * happens in replayIfNeeded, which GameMidlet calls each frame.
	 */
	public static void onPlayerEnded(Player stopped) {
		if (stopped == currentPlayer) {
			if (loopCount > 1) {
				playPending = true;
				loopCount--;
			} else if (loopCount < 0) {
				playPending = true;
			}
		}
	}

	/**
	 * The current player is stopped before closing so the playback fields never refer to a closed
	 * player; the freed slot can then be reused by loadSound.
	 */
	public static void releaseSound(int playerId) {
		if (playerId >= 0 && playerId < 10) {
			if (players[playerId] != null) {
				if (players[playerId] == currentPlayer) {
					stopCurrentPlayer();
				}

				try {
					players[playerId].close();
				} catch (Exception e) {
				}

				players[playerId] = null;
				playerKeys[playerId] = null;
			}
		}
	}

	/**
	 * Passing loopCount back keeps the remaining repeat count across restarts.
	 */
	public static void replayIfNeeded() {
		if (playPending) {
			playSound(currentSlot, loopCount);
		}
	}

	/**
	 * resetEvents runs before the masks are cleared, so activeMask ends at 0 whatever was pending,
	 * and maskLatched is left true.
	 */
	public static void setScript(byte[] script) {
		resetEvents();
		eventCodes = script;
		pendingMask = 0;
		activeMask = 0;
	}

	/**
	 * Codes 0 and 2 make idx the slot 0 candidate and code 1 the slot 1 candidate; other codes
	 * only set the mask bit. Java masks the shift count to five bits, so idx 33 sets the same bit
	 * as idx 1.
	 */
	public static void markEvent(int idx) {
		switch (eventCodes[idx]) {
			case 0:
			case 2:
				eventA = idx;
				break;
			case 1:
				eventB = idx;
		}

		pendingMask |= 1 << idx;
		maskLatched = false;
	}

	/**
	 * Clears candidates and any pending or committed event. Only the first call after a markEvent
	 * moves pendingMask into activeMask; later calls leave activeMask alone because maskLatched
	 * stays true.
	 */
	public static void resetEvents() {
		eventA = -1;
		eventB = -1;
		committedEvent = -1;
		pendingEvent = -1;
		if (!maskLatched) {
			activeMask = pendingMask;
			pendingMask = 0;
		}

		maskLatched = true;
	}

	/**
	 * Re-marks every index in activeMask from highest to lowest, so each slot ends with its lowest
	 * matching index; for example, bits 1 and 4 both with code 0 leave eventA at 1. Marking also
	 * rebuilds pendingMask and clears maskLatched.
	 */
	public static void dispatchEvents() {
		if (activeMask != 0) {
			for (int i = eventCodes.length; --i >= 0; ) {
				if ((activeMask & 1 << i) != 0) {
					markEvent(i);
				}
			}
		}
	}

	/**
	 * Called once per frame before onUpdate; an event latched since the last frame is published
	 * for exactly that frame, since the next call copies the cleared -1.
	 */
	public static void commitEvent() {
		committedEvent = pendingEvent;
		pendingEvent = -1;
	}

	public static int getEvent(int slot) {
		return slot == 0 ? eventA : eventB;
	}

	/**
	 * A slot without a candidate leaves pendingEvent unchanged.
	 */
	private static void latchEvent(int slot) {
		if (slot == 0 && eventA >= 0) {
			pendingEvent = eventA;
		} else if (slot == 1 && eventB >= 0) {
			pendingEvent = eventB;
		}
	}

	public static void resetInput() {
		keysDown = 0;
		keysReleased = 0;
		keysHeld = 0;
		repeated = false;
		downMask = 0;
		upMask = 0;
		heldMask = 0;
		anyKeyPressed = false;
	}

	/**
	 * Code -11 does not count as a key press and maps to mask 0. Mask 262144 (bit 18) latches
	 * event slot 0 and 524288 (bit 19) slot 1 before the mask is added.
	 */
	public final synchronized void keyPressed(int keyCode) {
		if (keyCode != -11) {
			anyKeyPressed = true;
		}

		int mask = keyCodeToMask(keyCode);
		if ((mask & 262144) != 0) {
			latchEvent(0);
		} else if ((mask & 524288) != 0) {
			latchEvent(1);
		}

		downMask |= mask;
		heldMask |= mask;
	}

	public final synchronized void keyReleased(int keyCode) {
		upMask |= keyCodeToMask(keyCode);
	}

	/**
	 * A repeat marks the key held but removes it from downMask, so a press followed by a repeat
	 * within one frame leaves no keysDown bit.
	 */
	public final synchronized void keyRepeated(int keyCode) {
		if (keyCode != -11) {
			anyKeyPressed = true;
		}

		int mask = keyCodeToMask(keyCode);
		heldMask |= mask;
		downMask &= ~mask;
	}

	/**
	 * Called once per frame. Released keys leave heldMask only after copying, so keysHeld still
	 * includes a key in the frame of its release; pressing and releasing 5 in one frame gives
	 * keysDown, keysHeld and keysReleased all 64, then heldMask 0.
	 */
	public static void swapInputState() {
		synchronized (instance) {
			keysDown = downMask;
			keysReleased = upMask;
			keysHeld = heldMask;
			repeated = anyKeyPressed;
			downMask = 0;
			upMask = 0;
			heldMask &= ~keysReleased;
			anyKeyPressed = false;
		}
	}

	/**
	 * Returns 0 for 0, -10 and -11; 262144 for -6 or 6 and 524288 for -7 or 7; bits 1 to 10 for
	 * KEY_NUM0 to KEY_NUM9, bit 11 for '#' and bit 12 for '*'; otherwise the game actions UP,
	 * LEFT, RIGHT, DOWN and FIRE give bits 15, 13, 14, 16 and 17.
	 */
	private static int keyCodeToMask(int keyCode) {
		if (keyCode == 0) {
			return 0;
		} else if (keyCode != -11 && keyCode != -10) {
			if (keyCode != -6 && keyCode != 6) {
				if (keyCode != -7 && keyCode != 7) {
					int mask = 0;
					switch (keyCode) {
						case KEY_POUND:
							mask = 2048;
							break;
						case KEY_STAR:
							mask = 4096;
							break;
						case KEY_NUM0:
							mask = 2;
							break;
						case KEY_NUM1:
							mask = 4;
							break;
						case KEY_NUM2:
							mask = 8;
							break;
						case KEY_NUM3:
							mask = 16;
							break;
						case KEY_NUM4:
							mask = 32;
							break;
						case KEY_NUM5:
							mask = 64;
							break;
						case KEY_NUM6:
							mask = 128;
							break;
						case KEY_NUM7:
							mask = 256;
							break;
						case KEY_NUM8:
							mask = 512;
							break;
						case KEY_NUM9:
							mask = 1024;
					}

					if (mask == 0) {
						try {
							switch (instance.getGameAction(keyCode)) {
								case UP:
									mask = 32768;
									break;
								case LEFT:
									mask = 8192;
									break;
								case RIGHT:
									mask = 16384;
									break;
								case DOWN:
									mask = 65536;
									break;
								case FIRE:
									mask = 131072;
							}
						} catch (IllegalArgumentException e) {
							mask = 0;
						}
					}

					return mask;
				}

				return 524288;
			} else {
				return 262144;
			}
		} else {
			return 0;
		}
	}

	/**
	 * Undoes the current translation so (x, y) is an absolute origin, then clips to w by h from
	 * there; does nothing before the canvas exists.
	 */
	public static void setClipRegion(int x, int y, int w, int h) {
		if (graphics != null) {
			graphics.translate(-graphics.getTranslateX() + x, -graphics.getTranslateY() + y);
			graphics.setClip(0, 0, w, h);
		}
	}

	/**
	 * Replaces the store with one record holding data; null data only deletes it. A missing store
	 * is expected, but any other delete failure returns early and keeps the old record.
	 */
	public static void saveRecord(String name, byte[] data) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (RecordStoreNotFoundException e) {
		} catch (Exception e) {
			return;
		}

		if (data != null) {
			try {
				RecordStore store = RecordStore.openRecordStore(name, true);
				try {
					store.addRecord(data, 0, data.length);
				} finally {
					store.closeRecordStore();
				}
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Reads record ID 1, the first ID a fresh store assigns, returning null if the store is
	 * missing or any step fails.
	 */
	public static byte[] loadRecord(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[] record = store.getRecord(1);
			store.closeRecordStore();
			return record;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The resource starts with a 4-byte big-endian length; only the payload that follows is cached
	 * and wrapped as currentStream, whose reset returns to position 0 as locateEntry needs.
	 * readResource stores raw files under the same key, so each path should be opened through only
	 * one of the two.
	 */
	public static void openResource(String resourcePath) throws IOException {
		resourcePath = toAbsolutePath(resourcePath);
		byte[] cached = (byte[]) resourceCache.get(resourcePath);
		if (cached != null) {
			currentStream = new DataInputStream(new ByteArrayInputStream(cached));
		} else {
			DataInputStream input = new DataInputStream(instance.getClass().getResourceAsStream(resourcePath));
			byte[] data = new byte[input.readInt()];
			input.readFully(data);
			input.close();
			resourceCache.put(resourcePath, data);
			currentStream = new DataInputStream(new ByteArrayInputStream(data));
		}
	}

	/**
	 * openEntry and readEntry need another openResource call after this.
	 */
	public static void closeResource() {
		if (currentStream != null) {
			try {
				currentStream.close();
				currentStream = null;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns a fresh stream over the whole cached file, or null when the resource is absent;
	 * unlike openResource it keeps any length prefix and leaves currentStream alone.
	 */
	public static DataInputStream openStream(String resourcePath) throws IOException {
		DataInputStream stream = null;
		byte[] resourceData = readResource(resourcePath);
		if (resourceData != null) {
			stream = new DataInputStream(new ByteArrayInputStream(resourceData));
		}

		return stream;
	}

	/**
	 * Positions the shared currentStream at the entry and returns it, or null when the index is
	 * out of range; the caller should read at most entrySize bytes, and the next entry call moves
	 * it again.
	 */
	public static DataInputStream openEntry(int entryIndex) throws IOException {
		DataInputStream entryStream = null;
		locateEntry(entryIndex);
		if (entryOffset >= 0) {
			currentStream.reset();
			currentStream.skipBytes(entryOffset);
			entryStream = currentStream;
		}

		return entryStream;
	}

	/**
	 * Reads byte by byte into memory and caches the result; a missing resource returns null and is
	 * not cached.
	 */
	private static byte[] readResource(String resourcePath) throws IOException {
		resourcePath = toAbsolutePath(resourcePath);
		byte[] cached = (byte[]) resourceCache.get(resourcePath);
		if (cached != null) {
			return cached;
		} else {
			InputStream resourceStream = instance.getClass().getResourceAsStream(resourcePath);
			if (resourceStream != null) {
				ByteArrayOutputStream output = new ByteArrayOutputStream(1024);

				int byteValue;
				while ((byteValue = resourceStream.read()) >= 0) {
					output.write(byteValue);
				}

				resourceStream.close();
				cached = output.toByteArray();
				output.close();
				resourceCache.put(resourcePath, cached);
			}

			return cached;
		}
	}

	/**
	 * Copies entrySize bytes of the entry into a new array, or returns null when the index is out
	 * of range.
	 */
	public static byte[] readEntry(int entryIndex) throws IOException {
		byte[] result = null;
		locateEntry(entryIndex);
		if (entryOffset >= 0) {
			result = new byte[entrySize];
			currentStream.reset();
			currentStream.skipBytes(entryOffset);
			currentStream.readFully(result);
		}

		return result;
	}

	/**
	 * Images share resourceCache with byte arrays, so a path read here as an image must not also
	 * be read as bytes, or one of the casts fails.
	 */
	public static Image loadImage(String imagePath) throws IOException {
		imagePath = toAbsolutePath(imagePath);
		Image image = (Image) resourceCache.get(imagePath);
		if (image == null) {
			image = Image.createImage(imagePath);
			resourceCache.put(imagePath, image);
		}

		return image;
	}

	/**
	 * Prefixes '/' unless the path already starts with one, so "a.png" and "/a.png" share one
	 * cache entry.
	 */
	private static String toAbsolutePath(String path) {
		String result = path;
		if (path.indexOf('/') != 0) {
			result = "/" + path;
		}

		return result;
	}

	// Header: data start offset, entry count, then (size, offset) pairs per entry.
	private static void locateEntry(int entryIndex) throws IOException {
		// Reset first, so every lookup reads the header from the payload start; entryOffset stays
		// -1 when the index is not below the stored count.
		entryOffset = -1;
		entrySize = 0;
		// Only the low 12 bits count, so index 4097 reads entry 1.
		entryIndex &= 4095;
		currentStream.reset();
		int headerSize = currentStream.readInt();
		if (entryIndex < currentStream.readInt()) {
			currentStream.skipBytes(entryIndex * 8);
			entrySize = currentStream.readInt();
			// The 8 skips the two leading ints; for example, headerSize 100 and stored offset 40
			// give byte 148 of the payload.
			entryOffset = currentStream.readInt() + headerSize + 8;
		}
	}
}
