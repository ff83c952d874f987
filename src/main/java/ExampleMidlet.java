/*
 * The MIDlet a phone starts, and the example of using the engine. onStart loads the sprite sheet,
 * two text lines from the packed text.bin, one raw file, the saved position and one sound, and
 * gives the soft keys their events. The arrows move the sprite, 5 or FIRE steps its frame and plays
 * the sound once, '#' loops it, '*' deletes the save and 9 opens a URL on this machine; the left
 * soft key turns sound off and on, the right one saves and exits.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ExampleMidlet extends GameMidlet {

	public static final String SAVE = "save";
	public Sprite sprite;
	public String[] lines = new String[3];
	public int x = 8;
	public int y = 8;
	public int frame;
	public int sound = -1;
	public boolean soundOn = true;

	public final void onStart() {
		try {
			sprite = Sprite.create("sprites.png", new long[] {
					0x0000000000100018L, 0x0010000000100018L, 0x0020000000100018L, 0x0030000000100018L
			}, new byte[] {0, 1, 2, 3}, new byte[] {0, 0, 0, 3});
			MainCanvas.openResource("text.bin");
			lines[0] = new String(MainCanvas.readEntry(0));
			lines[1] = MainCanvas.openEntry(1).readUTF();
			MainCanvas.closeResource();
			byte[] raw = new byte[64];
			DataInputStream stream = MainCanvas.openStream("about.txt");
			lines[2] = new String(raw, 0, stream.read(raw)).trim();
		} catch (IOException e) {
		}

		byte[] saved = MainCanvas.loadRecord(SAVE);
		if (saved != null) {
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(saved));
				x = in.readShort();
				y = in.readShort();
				frame = in.readShort();
			} catch (IOException e) {
			}
		}

		if (MainCanvas.isEnabled()) {
			sound = MainCanvas.loadSound("beep", false);
		}

		// Script index 0 is the left soft key's event (code 0), index 1 the right one's (code 1).
		MainCanvas.setScript(new byte[] {0, 1});
		MainCanvas.markEvent(0);
		MainCanvas.markEvent(1);
		collectGarbage();
	}

	/**
	 * Sound stops and the soft keys lose their events while the game is away.
	 */
	public final void onPause() {
		MainCanvas.setSoundEnabled(false);
		MainCanvas.resetEvents();
	}

	public final void onResume() {
		MainCanvas.resetInput();
		MainCanvas.dispatchEvents();
		MainCanvas.setSoundEnabled(soundOn);
	}

	/**
	 * Keeps the sprite on the new screen.
	 */
	public final void onSizeChanged() {
		x = Math.max(0, Math.min(x, MainCanvas.screenWidth - sprite.getFrameWidth(frame)));
		y = Math.max(0, Math.min(y, MainCanvas.screenHeight - sprite.getFrameHeight(frame)));
	}

	public final void onUpdate() {
		int held = MainCanvas.keysHeld;
		int down = MainCanvas.keysDown;
		int step = GameMidlet.clampedDeltaMs / 20;
		// Bits 13 to 16 are LEFT, RIGHT, UP and DOWN; 64 is 5 and 131072 FIRE.
		x += ((held & 16384) != 0 ? step : 0) - ((held & 8192) != 0 ? step : 0);
		y += ((held & 65536) != 0 ? step : 0) - ((held & 32768) != 0 ? step : 0);
		if ((down & (64 | 131072)) != 0) {
			frame = (frame + 1) % sprite.frameCount;
			MainCanvas.playSound(sound, 1);
		}

		if ((down & 2048) != 0) {
			MainCanvas.playSound(sound, -1);
		}

		if ((down & 4096) != 0) {
			MainCanvas.saveRecord(SAVE, null);
		}

		if ((down & 1024) != 0) {
			openUrl("http://localhost/");
		}

		if (MainCanvas.committedEvent == 0) {
			soundOn = !soundOn;
			MainCanvas.setSoundEnabled(soundOn);
		} else if (MainCanvas.committedEvent == 1) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			try {
				out.writeShort(x);
				out.writeShort(y);
				out.writeShort(frame);
			} catch (IOException e) {
			}

			MainCanvas.saveRecord(SAVE, bytes.toByteArray());
			MainCanvas.releaseSound(sound);
			requestStop();
		}
	}

	/**
	 * The sprite is drawn inside a play field inset by 8 pixels, which clips it.
	 */
	public final void onRender() {
		Graphics g = MainCanvas.graphics;
		int w = MainCanvas.screenWidth;
		int h = MainCanvas.screenHeight;
		MainCanvas.setClipRegion(0, 0, w, h);
		g.setColor(0x000000);
		g.fillRect(0, 0, w, h);
		g.setColor(0xFFFFFF);
		for (int i = 0; i < 3; i++) {
			g.drawString(lines[i], 0, 8 + i * 14, Graphics.TOP | Graphics.LEFT);
		}

		if (MainCanvas.getEvent(0) >= 0) {
			g.drawString(soundOn ? "Sound off" : "Sound on", 0, h - 14, Graphics.TOP | Graphics.LEFT);
		}

		if (MainCanvas.getEvent(1) >= 0) {
			g.drawString("Save+exit", w, h - 14, Graphics.TOP | Graphics.RIGHT);
		}

		g.drawString("dt " + GameMidlet.deltaMs + " frame " + frame, 0, h - 28, Graphics.TOP | Graphics.LEFT);
		MainCanvas.setClipRegion(8, 56, w - 16, h - 92);
		g.drawRect(0, 0, w - 17, h - 93);
		sprite.drawFrame(frame, x, y);
	}

	public final void onEndFrame() {
	}
}
