/*
 * Combines MediaPlayer completion and error callbacks into one listener type.
 */
package com.dordavan.sex.audio;

import android.media.MediaPlayer;

public interface MediaPlayListener extends MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {

}
