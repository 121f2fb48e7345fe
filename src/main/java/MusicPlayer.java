/*
 * Holds one shared MIDI player: loadMusic opens the looped resource, and setPlaying then starts or
 * stops it, so loadMusic must run first.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays background games sound to the player.
 */
public final class MusicPlayer {

	private static Player player;
	private static InputStream musicStream;

	private MusicPlayer() {
	} // prevent instantiation

	public static void loadMusic() {
		try {
			musicStream = "".getClass().getResourceAsStream("/sound/1.mid");
			player = Manager.createPlayer(musicStream, "audio/midi");
			// A loop count of -1 makes the track repeat indefinitely.
			player.setLoopCount(-1);
			player.realize();
			player.prefetch();
		} catch (Exception ex) {
			System.out.println("load music error");
			ex.printStackTrace();
		}
	}
	
	public static void setPlaying(boolean play) {
		try {
			if (play) {
				player.realize();
				player.prefetch();
				player.start();
			} else {
				player.stop();
				// Rewinding after stop makes the next start play from the beginning.
				player.setMediaTime(0L);
			}
		} catch (Exception ex) {
			System.out.println("updateMusic error");
			ex.printStackTrace();
		}
	}
}
