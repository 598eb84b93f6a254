/*
 * Wraps a one-stream SoundPool. Callers first load raw resources under their own ids with loadSfx,
 * then play them by that id at the current music-stream volume.
 */
package com.dordavan.sex;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class AudioPlay {
	private SoundPool soundPool;

	private HashMap<Integer, Integer> soundPoolMap;

	AudioManager mgr = null;

	Context context;

	public AudioPlay(Context context) {
		this.context = context;
		initSounds();
	}

	public void initSounds() {
		// At most one sound plays at a time on the music stream.
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 100);// 多媒体类型，

		soundPoolMap = new HashMap<Integer, Integer>();
		mgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	public void loadSfx(int raw, int ID) {
		// Maps the caller's id to the pool's sound id; ID also serves as the load priority.
		soundPoolMap.put(ID, soundPool.load(context, raw, ID));
	}

	int streamVolume;

	// 播放声音
	public void play(int sound, int uLoop) {
		streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		// SoundPool takes a volume from 0 to 1: the stream's index over its maximum.
		float volume = (float) streamVolume / mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// An id that was never loaded makes get return null, and the unboxing then throws.
		soundPool.play(soundPoolMap.get(sound), volume, volume, 1,
				uLoop, 1.0f);
	}
}
