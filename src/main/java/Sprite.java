/*
 * Draws animation frames cut from one shared image. create loads the image through MainCanvas's
 * cache, converts each frame's transform code to a drawRegion value and keeps the packed region
 * table. A frame index picks a region through frameIndices and a transform at the same position,
 * so transforms needs an entry for every index below frameCount. The width and height getters give
 * the size on screen after any quarter turn, and drawFrame draws to MainCanvas.graphics.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

	private Image image;
	private byte[] frameIndices;
	public int frameCount;
	private long[] frameRegions;
	private int[] transforms;

	// ── Factory ────────────────────────────────────────────────────────────

	public static Sprite create(String imagePath, long[] frameRegions,
								byte[] frameIndices, byte[] transforms) throws IOException {
		Image img = MainCanvas.loadImage(imagePath);

		// Convert the stored transform codes to the values passed to drawRegion;
		// unknown codes map to 0.
		int[] xforms = new int[transforms.length];

		for (int i = 0; i < transforms.length; i++) {
			int v = 0;
			switch (transforms[i]) {
				case 0:
					v = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
					break;
				case 1:
					v = javax.microedition.lcdui.game.Sprite.TRANS_ROT270;
					break;
				case 2:
					v = javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
					break;
				case 3:
					v = javax.microedition.lcdui.game.Sprite.TRANS_ROT90;
					break;
				case 4:
					v = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
					break;
				case 5:
					v = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT270;
					break;
				case 6:
					v = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
					break;
				case 7:
					v = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT90;
					break;
			}
			xforms[i] = v;
		}

		Sprite spr = new Sprite();
		spr.image = img;
		spr.frameIndices = frameIndices;
		spr.frameCount = frameIndices.length;
		spr.frameRegions = frameRegions;
		spr.transforms = xforms;
		return spr;
	}

	// ── Drawing ────────────────────────────────────────────────────────────

	public final int getFrameWidth(int frameIndex) {
		// The index byte is masked with 0xFF so indices 128 to 255 select regions instead of going
		// negative; for example, byte -1 reads region 255.
		long region = frameRegions[frameIndices[frameIndex] & 0xFF];
		// MIDP transform values 4 to 7 have bit 0x4 set and turn the region by 90 or 270 degrees,
		// so width and height come from swapped fields.
		boolean swapXY = (transforms[frameIndex] & 0x4) != 0;

		return swapXY ? (int) (region & 0xFFFF)
				: (int) ((region >>> 16) & 0xFFFF);
	}

	public final int getFrameHeight(int frameIndex) {
		long region = frameRegions[frameIndices[frameIndex] & 0xFF];
		boolean swapXY = (transforms[frameIndex] & 0x4) != 0;

		return swapXY ? (int) ((region >>> 16) & 0xFFFF)
				: (int) (region & 0xFFFF);
	}

	public final void drawFrame(int frameIndex, int x, int y) {
		long region = frameRegions[frameIndices[frameIndex] & 0xFF];

		// Packed as x:16 | y:16 | width:16 | height:16, from the high bits down.
		int regionX = (int) (region >>> 48) & 0xFFFF;
		int regionY = (int) (region >>> 32) & 0xFFFF;
		int regionWidth = (int) (region >>> 16) & 0xFFFF;
		int regionHeight = (int) region & 0xFFFF;
		int transform = transforms[frameIndex];

		// x and y place the frame's top-left corner.
		MainCanvas.graphics.drawRegion(
				image, regionX, regionY, regionWidth, regionHeight,
				transform, x, y, Graphics.TOP | Graphics.LEFT
		);
	}
}
