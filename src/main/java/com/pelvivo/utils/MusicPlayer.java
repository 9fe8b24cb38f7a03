package com.pelvivo.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

/**
 * 铃声播放：按次数播放一个铃声（Uri，如 "android.resource://包名/资源id"，或文件路径）。
 * A new play stops the ring that is still playing, so one player sounds one ring at a time.
 */
public class MusicPlayer {
	private Context context;
	private MediaPlayer mediaPlayer;
	private int playedTimes;

	public MusicPlayer(Context context) {
		// The application context is kept, so a player held past an Activity does not keep that
		// Activity alive.
		this.context = context.getApplicationContext();
	}

	/**
	 * @param times   播放次数
	 * @param path    铃声地址
	 * @param isUri   true: path 是 Uri；false: path 是文件路径
	 * @param looping true: 一直循环直到 stopPlay，不计次数
	 */
	public void playWithTimesAndPath(final int times, String path, boolean isUri, boolean looping) {
		// The previous player is released first, so one instance never has two rings sounding.
		stopPlay();
		mediaPlayer = new MediaPlayer();
		try {
			if (isUri) {
				mediaPlayer.setDataSource(context, Uri.parse(path));
			} else {
				mediaPlayer.setDataSource(path);
			}
			mediaPlayer.setLooping(looping);
			// Counts the play started below. A times of 1 or less plays once; with looping on,
			// MediaPlayer does not report completion, so times is not used.
			playedTimes = 1;
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// 未到次数则从头再播
					if (playedTimes < times) {
						playedTimes++;
						// The same prepared player is replayed from the start. With times = 3 the
						// ring sounds three times, and then stopPlay releases it.
						mp.seekTo(0);
						mp.start();
					} else {
						stopPlay();
					}
				}
			});
			// prepare is synchronous and blocks the calling thread until the source is ready.
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (Exception e) {
			Log.e("MusicPlayer", "play " + path + " failed: " + e);
			// A bad path or Uri releases the half-built player, leaving mediaPlayer null.
			stopPlay();
		}
	}

	/** 停止播放并释放播放器 */
	public void stopPlay() {
		if (mediaPlayer != null) {
			try {
				// isPlaying throws in some player states; that is caught so release still runs.
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
			} catch (IllegalStateException e) {
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
}
