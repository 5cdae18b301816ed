/*
 * Plays an audio or video stream from a URL passed in the launch intent, with a seek bar, an
 * elapsed/total time label, a play/pause button and an orientation toggle. startVideo prepares the
 * MediaPlayer asynchronously. onPrepared then starts playback and a 10 ms handler loop (message 0)
 * that moves the seek bar and time label. The buffering, seek and completion callbacks share the
 * flags mIsBufferMode, mIsSeekComplete and mIsFirstPlay with that loop, which decide when the
 * spinner shows and when the progress estimate restarts. Video controls hide 3 s after the last
 * tap on the surface, and audio shows a scaled still image instead of video.
 */
package com.raldetix.client.android.yiyouhui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.raldetix.client.android.yiyouhui.util.ContextUtil;
import com.raldetix.client.android.yiyouhui.util.ImageTransform;

import java.io.IOException;
import java.util.Date;

/**
 * 处理multimedia 音频和视频
 */
public class MediaActivity extends Activity implements SurfaceHolder.Callback {
    private boolean mIsPause = false;// 全局控制视频播放与暂停
    private boolean mIsMoving = false;// 全局控制记录用户是否移动seek
    private boolean mIsSeekComplete = true;// 用户移动后，制动改为则false
    private TextView mTxTime;// 记录时间textview
    private TextView mTxKeyWord;// 记录关键字
    private TextView mTxName;// 记录程序名
    private Button mBtnChange; // 切换横竖屏按钮
    private Button mBtnStart;// 播放和停止按钮
    private SurfaceView mSurfaceView;// 视频显示屏
    private MediaPlayer mPlayer;// 全局变量，播放视频
    private SeekBar mSeek;// 播放移动bar
    private ProgressBar mWaitProgress;
    private SurfaceHolder mSurfaceHolder;// 视频显示屏容器
    private boolean mIsVideo = false;// 记录是否为视频
    /**
     * Handler message codes; the progress tick (0) and the orientation toggle (1) are used as bare
     * literals next to these.
     */
    private static final int HANDLE_VIDEO_THING_TO_GONE = 3;
    private static final int HANDLE_VIDEO_THING_TO_VISIBLE = 4;
    /**
     * Estimated playback position in ms shown on the seek bar; the tick loop sets it from
     * wall-clock time, and a user seek sets it to the drop point.
     */
    private int mProgress;
    private String mUrl;
    /**
     * When true, the next tick during buffer-free playback re-anchors the estimate by recording
     * firstListen and offset from the player's real position.
     */
    private boolean mIsFirstPlay = true;
    /**
     * firstListen is the wall-clock time of the last re-anchor and offset is the player position
     * in ms at that moment; the estimate is mProgress = now - firstListen + offset.
     */
    private long firstListen = 0;
    private long offset = 0;
    /**
     * True while the player waits for data or for a seek; the tick loop then stops extrapolating
     * and flags a re-anchor.
     */
    private boolean mIsBufferMode = false;
    /**
     * Orientation read in onCreate; it decides which controls auto-hide and which orientation
     * message 1 requests.
     */
    private boolean mIsPort = true;
    /**
     * Position restored from saved state; a nonzero value makes onCreate start playback at once
     * and makes onPrepared seek there.
     */
    private int mCurrentPosition = 0;
    private static final String CURRENT_POSITION = "current_position";
    private ImageView mImageWait;
    /**
     * File path of the still image decoded for audio playback.
     */
    private String mPath;
    private Bitmap mBitmap;

    /**
     * 启动媒体activity
     * 
     * @param context
     */
    public static void launchActivity(Context context, String url, String key,
            String path) {
        // Extras "url", "keyword" and "path" are the keys onCreate reads back; the url decides
        // audio or video, and onCreate calls indexOf on it, so it must be non-null.
        Intent intent = new Intent();

        intent.setClass(context, MediaActivity.class);
        Log.i("yao", "keyword:   " + key);
        intent.putExtra("url", url);
        intent.putExtra("keyword", key);
        intent.putExtra("path", path);
        context.startActivity(intent);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The catch keeps a player error from getCurrentPosition from escaping the save.
        try {

            outState.putInt(CURRENT_POSITION, this.mPlayer
                    .getCurrentPosition());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes the image at mPath in two passes: the first, with inJustDecodeBounds, reads only the
     * size, and the second subsamples so the width comes near a third of the screen width. For
     * example, a 1440 px image on a 1080 px screen gives 1440 / 360 = 4.
     * ImageTransform.reSizeForHistory then resizes the result. Any exception leaves mBitmap as
     * last assigned and requests a GC.
     */
    private void setBitmap() {
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            mBitmap = BitmapFactory.decodeFile(mPath, opt);
            int widthRatio = opt.outWidth
                    / (ContextUtil.getScreenMetrics(this.getBaseContext()).widthPixels / 3);
            opt.inJustDecodeBounds = false;
            opt.inSampleSize = widthRatio;
            mBitmap = BitmapFactory.decodeFile(mPath, opt);
            mBitmap = ImageTransform.reSizeForHistory(this.getBaseContext(), mBitmap);
        } catch (Exception e) {
            System.gc();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);//无标题

        // 设置content view
        this.setContentView(R.layout.activity_media_view);
        Configuration cf = this.getResources().getConfiguration(); // 获取设置的配置信息
        int ori = cf.orientation; // 获取屏幕方向  

        mIsPort = ori == Configuration.ORIENTATION_PORTRAIT;
        // Saved state holds the position written by onSaveInstanceState.
        if (savedInstanceState != null) {
            mCurrentPosition = savedInstanceState.getInt(CURRENT_POSITION);
        }

        // The player is created before initRes so that the listeners attached there land on it.
        mPlayer = new MediaPlayer();

        initRes();

        mUrl = this.getIntent().getStringExtra("url");
        Log.i("yao", "mUrl:   " + mUrl);
        mTxName.setText(R.string.app_name);
        if (!TextUtils.isEmpty(this.getIntent().getStringExtra("keyword"))) {
            mTxKeyWord.setText(this.getIntent().getStringExtra("keyword"));
        }
        if (!TextUtils.isEmpty(this.getIntent().getStringExtra("path")))
            mPath = this.getIntent().getStringExtra("path");
        // Any URL without ".mp3" is treated as video; for audio the still image is decoded and
        // shown in mImageWait.
        mIsVideo = (mUrl.indexOf(".mp3") == -1);
        if (!mIsVideo) {
            setBitmap();
            mImageWait.setImageBitmap(mBitmap);
        }

        // First auto-hide of the video controls, 3 s after creation; the handler ignores it for
        // audio.
        mHandler.sendEmptyMessageDelayed(
                HANDLE_VIDEO_THING_TO_GONE, 3000);

        mSeek.setProgress(0);
        // Playback starts by itself only when resuming a saved position; otherwise it waits for
        // the start button.
        if (mCurrentPosition > 0) {
            Log.i("yao", "start");
            startVideo();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("yao", "onDestroy");
        // Pending hide and tick messages are dropped so the handler stops touching the views and
        // the player.
        mHandler.removeMessages(
                HANDLE_VIDEO_THING_TO_GONE);
        mHandler.removeMessages(0);
        // stop and release run on a new thread, and release sits in finally so it runs even if
        // stop throws.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    mPlayer.setOnBufferingUpdateListener(null);
                    mPlayer.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    mPlayer.release();
                    System.gc();
                }
            }
        }).start();

        // Only audio decodes mBitmap, so only audio recycles it here.
        if (!mIsVideo && mBitmap != null && !mBitmap.isRecycled()) {
            if (!mBitmap.isRecycled()) {
                mBitmap.recycle();
                mBitmap = null;
            }
        }

    }

    /**
     * The change button's visibility marks the whole group. In portrait only that button toggles;
     * in landscape the seek bar, start button and time label follow it.
     */
    private void setVideoThingVisble() {
        if (mBtnChange.getVisibility() == View.GONE) {
            mBtnChange.setVisibility(View.VISIBLE);
            if (!mIsPort) {
                mSeek.setVisibility(View.VISIBLE);
                mBtnStart.setVisibility(View.VISIBLE);
                mTxTime.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setVideoThingGone() {
        // The visibility check keeps repeated hide messages from restarting the 300 ms fade; a
        // single animation object is shared by every faded view.
        if (mBtnChange.getVisibility() == View.VISIBLE) {
            AlphaAnimation anim1 = new AlphaAnimation(1, 0);// 从完全不透明到完全透明
            anim1.setDuration(300);
            mBtnChange.setAnimation(anim1);
            mBtnChange.setVisibility(View.GONE);
            if (!mIsPort) {
                mSeek.setAnimation(anim1);
                mSeek.setVisibility(View.GONE);
                mBtnStart.setAnimation(anim1);
                mBtnStart.setVisibility(View.GONE);
                mTxTime.setAnimation(anim1);
                mTxTime.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Formats position and total as an hour prefix plus mm:ss. Time.set reads the value as a local
     * clock time, so its hour field is shifted by the time zone, and adding getTimezoneOffset()/60
     * removes that shift. For example, in UTC+8 the offset is -480 minutes, so 0 ms gives hour 8,
     * and 8 + (-8) = 0.
     */
    private void setTime(long milisecond, long total) {
        Date date = new Date(milisecond);
        Time t = new Time();
        t.set(milisecond);
        String time = t.format("%M:%S");
        int hour = t.hour + date.getTimezoneOffset() / 60;
        time = String.format(getString(R.string.video_time_hour),
                String.valueOf(hour)) + time;

        Time t1 = new Time();
        t1.set(total);
        String time1 = t1.format("%M:%S");
        int hour1 = t1.hour + date.getTimezoneOffset() / 60;
        time1 = String.format(getString(R.string.video_time_hour),
                String.valueOf(hour1)) + time1;

        // A total above 90,000,000 ms (25 hours) or a negative total blanks the total part of the
        // label.
        if (total > 90000000 || total < 0) {
            time1 = "";
        }
        mTxTime.setText(time + "/" + time1);
    }

    private void initRes() {
        mSurfaceView = (SurfaceView) findViewById(R.id.surface);
        mBtnStart = (Button) findViewById(R.id.audio_start);
        mBtnChange = (Button) findViewById(R.id.change_surface);
        mWaitProgress = (ProgressBar) findViewById(R.id.progress);
        mImageWait = (ImageView) findViewById(R.id.image_wait);

        mBtnStart.setOnClickListener(mOnClickListener);
        mBtnChange.setOnClickListener(mOnClickListener);
        mSeek = (SeekBar) findViewById(R.id.audio_seek);
        mTxTime = (TextView) findViewById(R.id.time);
        mTxKeyWord = (TextView) findViewById(R.id.keyword);
        mTxName = (TextView) findViewById(R.id.name);

        // The holder callback lets surfaceCreated attach the player display once the surface
        // exists.
        mSurfaceHolder = mSurfaceView.getHolder();// 取得holder
        mSurfaceHolder.addCallback(this); // holder加入回调接口
        mSurfaceView.setOnClickListener(mOnClickListener);

        mSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeking sets buffer mode and clears mIsSeekComplete, so the tick loop holds the
                // bar at the drop point until onSeekComplete; mIsFirstPlay makes the next free
                // tick re-anchor from the new position.
                mIsMoving = false;
                mIsBufferMode = true;
                mPlayer.seekTo(seekBar.getProgress());

                offset = seekBar.getProgress();
                mIsSeekComplete = false;
                mIsFirstPlay = true;
                mProgress = seekBar.getProgress();
                mWaitProgress.setVisibility(View.VISIBLE);
                setTime(seekBar.getProgress(), mPlayer.getDuration());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mIsMoving = true;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                // Updates the label during drags as well; the bar's max is the duration, so
                // progress is in ms.
                setTime(progress, mPlayer.getDuration());
            }
        });
        mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                int pos = mp.getCurrentPosition();// 获取当前进度 
                int maxduration = mp.getDuration();// 获取影片长度 
                // curPercent is the playback position as a percent of the duration. When it equals
                // the buffered percent, playback has reached the end of the buffered data. For
                // example, 30000 of 100000 ms is 30, and a buffered percent of 30 shows the
                // spinner.
                int curPercent = Math.round(pos / (float) maxduration * 100);
                Log.i("yao", "percent:   " + percent + "    curPercent:  "
                        + curPercent);
                if (curPercent == percent) {
                    mIsBufferMode = true;
                    if (mWaitProgress.getVisibility() != View.VISIBLE) {
                        mWaitProgress.setVisibility(View.VISIBLE);
                    }
                } else {
                    // The spinner clears only when no seek is pending and playback is behind the
                    // buffer.
                    if (mIsSeekComplete && curPercent < percent) {
                        if (mWaitProgress.getVisibility() != View.GONE) {
                            mWaitProgress.setVisibility(View.GONE);
                        }

                        mIsBufferMode = false;
                    }
                }

            }
        });

        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // mIsPause stays false here, so the next start press goes to startVideo and
                // prepares the stream again.
                mBtnStart.setBackgroundResource(R.drawable.media_play_btn);
            }
        });
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                Log.i("yao", "onPrepared");
                // The seek bar range is the duration in ms, matching the ms values the tick loop
                // writes.
                mSeek.setMax(mp.getDuration());
                setTime(0, mp.getDuration());
                mp.start();
                // The restored position is applied after start.
                if (mCurrentPosition > 0)
                    mp.seekTo(mCurrentPosition);
                mBtnStart.setBackgroundResource(R.drawable.media_pause_btn);
                mWaitProgress.setVisibility(View.GONE);

                // Starts the tick loop; each message 0 reposts itself 10 ms later.
                mHandler.sendEmptyMessageDelayed(0, 10);
                // For video, the cover image fades out 500 ms after preparing and uncovers the
                // surface.
                if (mIsVideo)
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            AlphaAnimation anim1 = new AlphaAnimation(1, 0);// 从完全不透明到完全透明
                            anim1.setDuration(300);
                            mImageWait.setAnimation(anim1);
                            mImageWait.setVisibility(View.GONE);
                        }
                    }, 500);
            }
        });

        mPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

            @Override
            public void onSeekComplete(MediaPlayer mp) {
                // Clearing buffer mode lets the tick loop extrapolate again from a fresh anchor.
                mIsSeekComplete = true;
                mIsBufferMode = false;
                mWaitProgress.setVisibility(View.GONE);
                mBtnStart.setBackgroundResource(R.drawable.media_pause_btn);
            }
        });
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
    }

    /**
     * reset returns the player to idle so it can be reused after an earlier preparation or
     * completion; prepareAsync returns at once and onPrepared carries on from there. An empty URL
     * does nothing.
     */
    private void startVideo() {
        try {
            if (!TextUtils.isEmpty(mUrl)) {
                Log.i("yao", "startVideo");
                mProgress = 0;
                mPlayer.reset();
                mPlayer.setDataSource(mUrl);// 设置播放源 
                mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);// 设置音频流
                mWaitProgress.setVisibility(View.VISIBLE);
                mPlayer.prepareAsync();
                Log.i("yao", "startVideo66666");
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Only video needs a display; audio plays with no surface attached.
        if (mIsVideo) {
            mPlayer.setDisplay(mSurfaceHolder); // 设置显示视频显示在SurfaceView上
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.audio_start:
                    // Pausing waits until any seek completes, so a press during a pending seek is
                    // ignored.
                    if (mPlayer.isPlaying()) {
                        if (mIsSeekComplete) {
                            mPlayer.pause();
                            mIsPause = true;
                            mBtnStart
                                    .setBackgroundResource(R.drawable.media_play_btn);
                        }
                    } else {
                        // mIsPause tells resuming a paused player apart from a fresh start before
                        // the first play or after completion.
                        if (mIsPause) {
                            mPlayer.start();
                            mBtnStart
                                    .setBackgroundResource(R.drawable.media_pause_btn);
                            mIsPause = false;
                        } else {
                            startVideo();
                        }

                    }
                    break;
                case R.id.change_surface: {
                    // The toggle is delayed 100 ms through message 1; audio ignores it.
                    if (mIsVideo) {
                        // 切换横竖屏
                        mHandler.sendEmptyMessageDelayed(1,
                                100);
                    }
                }
                    break;
                case R.id.surface:
                    // Tapping the video shows the controls and moves the hide to 3 s after this
                    // tap.
                    mHandler.sendEmptyMessage(HANDLE_VIDEO_THING_TO_VISIBLE);
                    mHandler.removeMessages(HANDLE_VIDEO_THING_TO_GONE);
                    mHandler.sendEmptyMessageDelayed(HANDLE_VIDEO_THING_TO_GONE,
                            3000);
                    break;
                default:
                    break;
            }
        }

    };

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case HANDLE_VIDEO_THING_TO_GONE: {
                    if (mIsVideo)
                        setVideoThingGone();
                }
                    break;
                case HANDLE_VIDEO_THING_TO_VISIBLE: {
                    if (mIsVideo)
                        setVideoThingVisble();
                }
                    break;
                case 1: {
                    // Requests the opposite of the orientation read at creation.
                    if (mIsPort) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }

                    break;
                case 0: {
                    try {
                        // While the user drags, the bar is left to the finger but the loop keeps
                        // running.
                        if (!mIsMoving) {
                            if (mPlayer.isPlaying() && !mIsBufferMode) {
                                // Extrapolates from the wall clock; for example, anchored at
                                // offset 5000 ms, the estimate is 7000 two seconds later.
                                if (mIsFirstPlay) {
                                    firstListen = System.currentTimeMillis();
                                    mIsFirstPlay = false;
                                    offset = mPlayer.getCurrentPosition();
                                }
                                mProgress = (int) (System.currentTimeMillis()
                                        - firstListen + offset);

                            } else {
                                // Paused or buffering: the next playing tick re-anchors, so time
                                // spent stopped isn't counted.
                                mIsFirstPlay = true;
                            }

                            // The bar shows the estimate, while the label shows the player's real
                            // position.
                            mSeek.setProgress(mProgress);
                            setTime(mPlayer.getCurrentPosition(),
                                    mPlayer.getDuration());

                        }
                        mHandler.sendEmptyMessageDelayed(0, 10);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                    break;
                default:
                    break;
            }

        }
    };

}
