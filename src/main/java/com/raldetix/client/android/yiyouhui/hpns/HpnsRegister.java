/*
 * Acts on a numbered command carried as an int extra of a push Intent. It can start a looping
 * alarm sound at full music volume, stop that sound, or run a lock step on a background thread.
 * State lives in two static fields, a flag and the playing MediaPlayer, so an alarm started by one
 * call can be stopped by a later one. While the flag is set, a second thread pushes the music
 * stream back to its maximum every six seconds.
 */
package com.raldetix.client.android.yiyouhui.hpns;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.raldetix.client.android.yiyouhui.R;

import java.io.IOException;

/**
 * 处理推送下发的命令
 * 
 */
public class HpnsRegister {

	public static Boolean mIsPlayAlarm = false;
	public static MediaPlayer mMediaPlayer = null;
	public static final String COMMAND_PARAMETER = "AntiLostDemoCommand";

	public static final int COMMAND_ALARM = 1; // 报警
	public static final int COMMAND_STOP_ALARM = 2; // 停止报警
	public static final int COMMAND_LOCK = 3; // 锁屏
	public static final int COMMAND_STOP_LOCK = 4; // 停止锁屏
	public static final int COMMAND_ALARM_AND_LOCK = 5; // 报警且锁屏
	public static final int COMMAND_STOP_ALARM_AND_LOCK = 6; // 关闭报警且关闭锁屏

	/**
	 * 处理接收到的消息，按命令值来处理不同的事件
	 * 
	 * @param context
	 * @param intent
	 */
	public static void handleCommand(final Context context, Intent intent) {
		// A missing extra defaults to COMMAND_ALARM, so an intent without it starts the alarm;
		// STOP_LOCK does nothing, and STOP_ALARM_AND_LOCK only stops the alarm.
		int command = intent.getIntExtra(COMMAND_PARAMETER, COMMAND_ALARM);
		switch (command) {
		case COMMAND_ALARM:
			alarm(context, intent);
			break;
		case COMMAND_STOP_ALARM:
			stopAlarm();
			break;
		case COMMAND_LOCK:
			doDemoLock(context, intent);
			break;
		case COMMAND_STOP_LOCK:
			break;
		case COMMAND_ALARM_AND_LOCK:
			alarm(context, intent);
			doDemoLock(context, intent);
			break;
		case COMMAND_STOP_ALARM_AND_LOCK:
			stopAlarm();
			break;
		default:
			break;
		}
	}

	private static void doDemoLock(final Context context, Intent intent) {
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					ActivityManager manager = (ActivityManager) context
							.getSystemService(Context.ACTIVITY_SERVICE);
					// Asks only for the single topmost task; an empty list throws, and the catch
					// below prints it.
					ActivityManager.RunningTaskInfo topRunningTask = manager
							.getRunningTasks(1).get(0);
					ComponentName topActivity = topRunningTask.topActivity;
					String classname = topActivity.getClassName();
					if (!classname
							.equalsIgnoreCase("com.netqin.antivirus.antilost.AntiLostLockExample")) {
						Intent in = new Intent();
						in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(in);
					}

					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();
	}

	private static void alarm(final Context context, Intent intent) {
		// While an alarm plays, the flag makes a repeat ALARM do nothing, so only one player and
		// one volume thread exist.
		if (!mIsPlayAlarm) {
			mIsPlayAlarm = true;
			mMediaPlayer = new MediaPlayer();
			try {
				// 调节音量到最大
				AudioManager am = (AudioManager) context
						.getSystemService(Context.AUDIO_SERVICE);
				// Volume is raised before playback so the first beep is at full level; flag 0
				// shows no volume UI.
				int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				am.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);

				// Builds an android.resource URI from the package that owns R.raw.beep and its
				// numeric id.
				String respack = context.getResources()
						.getResourcePackageName(R.raw.beep);
				Uri uri = Uri.parse("android.resource://" + respack + "/"
						+ R.raw.beep);
				mMediaPlayer.setDataSource(context, uri);
				// If prepare throws, the flag stays set, so later ALARM commands do nothing until
				// a stop command clears it.
				mMediaPlayer.prepare();
				mMediaPlayer.setLooping(true);
				mMediaPlayer.start();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					// Loops until stopAlarm clears the flag; the thread can sleep up to 6000 ms
					// past that point before it exits.
					while (mIsPlayAlarm) {
						AudioManager am = (AudioManager) context
								.getSystemService(Context.AUDIO_SERVICE);
						int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
						am.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);

						try {
							Thread.sleep(6000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			});
			thread.setPriority(Thread.NORM_PRIORITY);
			thread.start();

		}
	}

	private static void stopAlarm() {
		// Clearing the flag ends the volume thread's loop, and nulling the player lets the next
		// alarm create a new one.
		mIsPlayAlarm = false;
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer = null;
		}
	}

}
