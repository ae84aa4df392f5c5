package ralrarex.android.ui;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * The sound channels and their volumes (0 to 255). Channel 0 plays the songs, each from the
 * application's raw resource song<n> where one ships.
 */
public final class SoundPlayer {
	private static SoundPlayer instance;

	private final int[] volumes = new int[4];
	private MediaPlayer songPlayer;

	private SoundPlayer() {
	}

	public static synchronized SoundPlayer getInstance() {
		if (instance == null) {
			instance = new SoundPlayer();
		}
		return instance;
	}

	public synchronized void setVolume(int channel, int volume) {
		volumes[channel] = Math.max(0, Math.min(255, volume));
		if (channel == 0 && songPlayer != null) {
			songPlayer.setVolume(volumes[0] / 255f, volumes[0] / 255f);
		}
	}

	/** Plays song n over and over on channel 0, in place of the song playing; a song that does not ship leaves it silent. */
	public synchronized void playSong(int song) {
		if (songPlayer != null) {
			songPlayer.release();
			songPlayer = null;
		}
		Context context = IApplication.getInstance();
		int id = context == null ? 0 : context.getResources().getIdentifier("song" + song, "raw", context.getPackageName());
		if (id != 0) {
			songPlayer = MediaPlayer.create(context, id);
			songPlayer.setLooping(true);
			songPlayer.setVolume(volumes[0] / 255f, volumes[0] / 255f);
			songPlayer.start();
		}
	}

	/** Plays sound effect n once, from the raw resource se<n> where one ships, at channel 0's volume. */
	public synchronized void playSoundEffect(int effect) {
		Context context = IApplication.getInstance();
		int id = context == null ? 0 : context.getResources().getIdentifier("se" + effect, "raw", context.getPackageName());
		MediaPlayer player = id == 0 ? null : MediaPlayer.create(context, id);
		if (player != null) {
			player.setVolume(volumes[0] / 255f, volumes[0] / 255f);
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer done) {
					done.release();
				}
			});
			player.start();
		}
	}
}
