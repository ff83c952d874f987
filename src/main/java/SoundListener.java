/*
 * Listens to every Player that MainCanvas.loadSound creates and hands a player that reached the
 * end of its media to MainCanvas.onPlayerEnded, which decides whether the next frame replays it.
 */
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundListener implements PlayerListener {

	public final void playerUpdate(Player player, String event, Object eventData) {
		if (PlayerListener.END_OF_MEDIA.equals(event)) {
			MainCanvas.onPlayerEnded(player);
		}
	}
}
