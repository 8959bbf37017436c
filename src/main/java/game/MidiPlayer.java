package game;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class MidiPlayer implements GameData {
	
	private Player player;
	private int soundId;

	
	public MidiPlayer(int soundId, byte[] data){
		this.soundId = soundId;
		try {
			load(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * If creation fails, player stays null, so play and stop do nothing.
	 */
	public void load(byte[] data) {
		try {
			player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
			player.setLoopCount(1);
			// Once deallocated, the player drops back to REALIZED, so the next play prefetches
			// it again.
			player.addPlayerListener(new PlayerListener() {
				// Free the player's resources once playback ends or stops
				public void playerUpdate(Player player, String event, Object data) {
					if (event.equals(PlayerListener.END_OF_MEDIA)
						|| event.equals(PlayerListener.STOPPED)
						|| event.equals("stoppedAtTime")) {
						try {
							player.deallocate();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			});
		} catch (Exception e) {
			if (player != null) {
				player.close();
				player = null;
			}
			e.printStackTrace();
		}
	}
	
	public void play(int count) {
		if (player != null) {
			try {
				// Checking each state in turn lets one call start the player from any earlier state.
				if (player.getState() == Player.UNREALIZED) {
					player.realize();
				}
				if (player.getState() == Player.REALIZED) {
					player.prefetch();
				}
				if (player.getState() == Player.PREFETCHED) {
					player.start();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void noop(){}
	
	public void release() {
		stop();
	}
	
	public void stop() {
		if (player != null) {
			try {
				player.stop();
				player.deallocate();
				// Only this sound is closed and unloaded; the others stay reusable after stopping.
				if (soundId == 54605000) {
					player.close();
					GameLet.unloadResource(soundId);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
