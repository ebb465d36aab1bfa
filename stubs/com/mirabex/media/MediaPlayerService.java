// Stand-in for the maker's player library (not the real one).
package com.mirabex.media;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.axhive.logging.LogFactory;

/**
 * Stand-in for the maker's player library. It plays one URL at a time, in a context chosen by the
 * caller, through android.media.MediaPlayer, and broadcasts every event as ACTION_EVENT with the
 * context, reason, position and BUFFER_PERCENT. It holds audio focus: a transient loss pauses,
 * a gain resumes, and a full loss, or a transient one during the stream, stops with reason 2.
 */
public class MediaPlayerService implements AudioManager.OnAudioFocusChangeListener {
  public static final String BUFFER_PERCENT = "BUFFER_PERCENT";

  public static final String ACTION_EVENT = "com.mirabex.media.MediaPlayerService.Event";
  public static final String EXTRA_EVENT = "EVENT";
  public static final String EXTRA_CONTEXT = "CONTEXT";
  public static final String EXTRA_REASON = "REASON";
  public static final String EXTRA_POSITION = "POSITION";
  public static final String EXTRA_URL = "URL";

  public static final int EVENT_BUFFERING = 0;
  public static final int EVENT_START = 1;
  public static final int EVENT_STOP = 2;
  public static final int EVENT_PAUSE = 3;
  public static final int EVENT_RESUME = 4;
  public static final int EVENT_BUFFER_PERCENT = 5;

  public static final int STATE_STOPPED = 0;
  public static final int STATE_PLAYING = 1;
  public static final int STATE_BUFFERING = 2;
  public static final int STATE_PAUSED = 3;

  public static final int REASON_USER = 0;
  public static final int REASON_END = 1;
  public static final int REASON_INTERRUPT = 2;
  public static final int REASON_ERROR = 3;

  private final Context context;
  private final AudioManager audioManager;
  private MediaPlayer player;
  private int playContext = -1;
  private String url;
  private int state = STATE_STOPPED;
  private boolean pausedByFocusLoss;

  public MediaPlayerService(Context context) {
    this.context = context;
    this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
  }

  /**
   * Stops what plays (reason 2) and starts the URL in the given context from the given position.
   */
  public void play(String url, int playContext, final int position) {
    stop(REASON_INTERRUPT);
    this.url = url;
    this.playContext = playContext;
    state = STATE_BUFFERING;
    audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    broadcast(EVENT_BUFFERING, -1, 0, -1);

    final MediaPlayer mp = new MediaPlayer();
    player = mp;
    mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(MediaPlayer p) {
        if (position > 0) {
          p.seekTo(position);
        }
        p.start();
        state = STATE_PLAYING;
        broadcast(EVENT_START, -1, position, -1);
      }
    });
    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer p) {
        stop(REASON_END);
      }
    });
    mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
      @Override
      public boolean onError(MediaPlayer p, int what, int extra) {
        stop(REASON_ERROR);
        return true;
      }
    });
    mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
      @Override
      public void onBufferingUpdate(MediaPlayer p, int percent) {
        broadcast(EVENT_BUFFER_PERCENT, -1, getPosition(), percent);
      }
    });
    try {
      mp.setDataSource(url);
      mp.prepareAsync();
    } catch (Exception e) {
      LogFactory.get().e(MediaPlayerService.class, "Cannot play " + url, e);
      stop(REASON_ERROR);
    }
  }

  public void pause() {
    if (state == STATE_PLAYING) {
      player.pause();
      state = STATE_PAUSED;
      broadcast(EVENT_PAUSE, -1, getPosition(), -1);
    }
  }

  public void resume() {
    if (state == STATE_PAUSED) {
      player.start();
      state = STATE_PLAYING;
      broadcast(EVENT_RESUME, -1, getPosition(), -1);
    }
  }

  /** Stops by the user (reason 0). */
  public void stop() {
    stop(REASON_USER);
  }

  private void stop(int reason) {
    if (player == null) {
      return;
    }
    int position = getPosition();
    player.release();
    player = null;
    state = STATE_STOPPED;
    pausedByFocusLoss = false;
    audioManager.abandonAudioFocus(this);
    broadcast(EVENT_STOP, reason, position, -1);
  }

  public void seekTo(int position) {
    if (state == STATE_PLAYING || state == STATE_PAUSED) {
      player.seekTo(position);
    }
  }

  public int getPosition() {
    return state == STATE_PLAYING || state == STATE_PAUSED ? player.getCurrentPosition() : 0;
  }

  public int getDuration() {
    return state == STATE_PLAYING || state == STATE_PAUSED ? player.getDuration() : 0;
  }

  public int getState() {
    return state;
  }

  public int getContext() {
    return playContext;
  }

  public String getUrl() {
    return url;
  }

  @Override
  public void onAudioFocusChange(int focusChange) {
    if (focusChange == AudioManager.AUDIOFOCUS_LOSS
        || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT && playContext == 0) {
      // the stream (context 0) has no pause: a call stops it as a full loss does
      stop(REASON_INTERRUPT);
    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT && state == STATE_PLAYING) {
      pausedByFocusLoss = true;
      pause();
    } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN && pausedByFocusLoss) {
      pausedByFocusLoss = false;
      resume();
    }
  }

  private void broadcast(int event, int reason, int position, int percent) {
    Intent intent = new Intent(ACTION_EVENT);
    intent.setPackage(context.getPackageName());
    intent.putExtra(EXTRA_EVENT, event);
    intent.putExtra(EXTRA_CONTEXT, playContext);
    intent.putExtra(EXTRA_URL, url);
    intent.putExtra(EXTRA_REASON, reason);
    intent.putExtra(EXTRA_POSITION, position);
    intent.putExtra(BUFFER_PERCENT, percent);
    context.sendBroadcast(intent);
  }
}
