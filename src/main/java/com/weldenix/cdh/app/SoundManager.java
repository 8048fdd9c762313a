/*
 * Plays prompt sounds through a SoundPool on the ring stream and adjusts the device volume. The
 * constructor reads the ring stream's maximum and current levels and sets the ring volume to the
 * level it already has. stopOpenSuccess() stops the door-open prompt by its stream id. The two
 * volume methods each step the music stream by one level and show the system volume panel.
 */
package com.weldenix.cdh.app;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;

import java.util.HashMap;

// 播放声音
public class SoundManager {
	private SoundPool mSoundPool;
	private HashMap<Integer, Integer> mSoundPoolMap;

	private AudioManager mAudioManager;
	private Context mContext;
	private int volume;
	private int currentVolume;
	private MediaPlayer mediaPlayer;
	private Handler handler;
	private App app;

	private int sourceid = 0;
	private int sourceid2 = 0;
	/**
	 * Stream id of the door-open prompt; 0 means no prompt is playing.
	 */
	private int pleaseCloseDoor = 0; // 提示柜门打开还未关闭
	private boolean isClickStop = false;// 防连续点击，导至暂停失败

	public SoundManager(Context context) {
		this.mContext = context;
		this.app = App.getInstance();
		// Allows at most three sounds to play at once on the ring stream.
		this.mSoundPool = new SoundPool(3, AudioManager.STREAM_RING, 0);
		this.mSoundPoolMap = new HashMap<Integer, Integer>();
		this.mAudioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);

		this.volume = mAudioManager
				.getStreamMaxVolume(AudioManager.STREAM_RING);

		this.currentVolume = mAudioManager
				.getStreamVolume(AudioManager.STREAM_RING);
		mAudioManager.setStreamVolume(AudioManager.STREAM_RING,
				this.currentVolume, AudioManager.FLAG_PLAY_SOUND);
		handler = new Handler();
	}

	private void loadSound() {
	}

	/**
	 * 停止播放柜门未关提示音
	 */
	public void stopOpenSuccess() {
		// Guarded by the non-zero id and reset to 0 afterwards, so a second call does nothing
		// until a new prompt id is stored.
		if (pleaseCloseDoor != 0) {
			mSoundPool.stop(pleaseCloseDoor);
			pleaseCloseDoor = 0;
			isClickStop = true;
		}

	}

	// 增加音量
	public void addVolume() {
		// ADJUST_RAISE moves the music stream up one step, and FLAG_SHOW_UI brings up the system
		// volume panel.
		mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
				AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
	}

	// 降低音量
	public void reduceVolume() {
		mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
				AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
	}

}
