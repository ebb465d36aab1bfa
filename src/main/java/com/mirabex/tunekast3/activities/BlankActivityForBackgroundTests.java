/*
 * Shows on screen how it will be stopped, then finishes itself after a countdown or when a stop
 * broadcast arrives. onCreate reads the stop type from the launching intent and fills the three
 * text views. It then either starts a java.util.Timer through createStopTimer or registers
 * stopReceiver. Both paths end in stop(), which shows a toast and calls finish(). onDestroy
 * cancels any timer and unregisters the receiver, so nothing fires into a destroyed activity.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.CustomToast;
import com.mirabex.tunekast3.utils.TunekastReceiver;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Test screen that finishes itself after a countdown, or on BROADCAST_ACTION_STOP, as chosen by
 * EXTRA_STOP_TYPE. Any unknown type falls back to the 30 s default.
 */
public class BlankActivityForBackgroundTests extends Activity {
  public static final String EXTRA_STOP_TYPE = "EXTRA_STOP_TYPE";
  public static final String EXTRA_STOP_TIMEOUT = "EXTRA_STOP_TIMEOUT";
  
  public static final String BROADCAST_ACTION_STOP = "com.mirabex.KGUAM.BROADCAST_ACTION_STOP";
  
  public static final int STOP_TYPE_BY_DEFAULT_TIMEOUT = 0;
  public static final int STOP_TYPE_BY_TIMEOUT = 1;
  public static final int STOP_TYPE_BY_BROADCAST = 2;
  
  public static final int DEFAULT_STOP_TIMEOUT = 30000;
  
  private TextView titleTextView;
  private TextView callTypeTextView;
  private TextView additionalTextView;
  
  private Timer timer;
  /**
   * Milliseconds still left before the screen stops. The timer thread writes it on each tick, and
   * the UI-thread Runnable reads it to redraw the countdown.
   */
  private long timeout;

  private final TunekastReceiver stopReceiver = new TunekastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      stop();
    }
  };
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.blank_for_background_tests);
    
    titleTextView = findViewById(R.id.title_text);
    callTypeTextView = findViewById(R.id.call_type_text);
    additionalTextView = findViewById(R.id.additional_text_view);
    
    int action = getIntent().getIntExtra(EXTRA_STOP_TYPE, STOP_TYPE_BY_DEFAULT_TIMEOUT);

    switch (action) {
      case STOP_TYPE_BY_TIMEOUT: {
        // Without EXTRA_STOP_TIMEOUT the value is -1. The labels then read "(-1)" and "0 sec"
        // because of integer division, and the first tick at 1 s already drops it to -1001, which
        // stops the screen.
        int timeout = getIntent().getIntExtra(EXTRA_STOP_TIMEOUT, -1);
        callTypeTextView.setText("Called for timer (" + timeout + ")");
        additionalTextView.setText("Activity will stop after : " + (timeout / 1000) + " sec");
        createStopTimer(timeout);
      } break;
      case STOP_TYPE_BY_BROADCAST: {
        callTypeTextView.setText("Called for broadcast (" + BROADCAST_ACTION_STOP + ")");
        additionalTextView.setText("Activity will stop after : broadcast");
        stopReceiver.registerReceiver(this, new IntentFilter(BROADCAST_ACTION_STOP));
      } break;
      case STOP_TYPE_BY_DEFAULT_TIMEOUT:
      default: {
        callTypeTextView.setText("Called for default timer (" + (DEFAULT_STOP_TIMEOUT / 1000) + ")");
        additionalTextView.setText("Activity will stop after : " + (DEFAULT_STOP_TIMEOUT / 1000) + " sec");
        createStopTimer(DEFAULT_STOP_TIMEOUT);
      } break;
    }
  }
  
  private void cancelTimer() {
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
  }
  
  /**
   * Ticks every 1000 ms after a 1000 ms delay, subtracting 1000 each time and stopping once 500 or
   * less remains. Example with 30000: tick 1 leaves 29000 and shows 29 sec, tick 29 leaves 1000
   * and shows 1 sec, and tick 30 leaves 0 and finishes, about 30 s after the call.
   */
  private void createStopTimer(long timeBeforeStop) {
    // Cancelling first keeps a single timer running if this is called again.
    cancelTimer();
    
    timeout = timeBeforeStop;
    timer = new Timer("BlankActivityForBackgroundTimer");
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        timeout -= 1000;
        if (timeout <= 500) {
          // the last tick: the screen stops once
          cancel();
          // Timer tasks run on the timer's own thread, so finish() and view updates are handed to
          // the UI thread.
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              stop();
            }
          });
        } else {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              additionalTextView.setText("Activity will stop after : " + (timeout / 1000) + " sec");
            }
          });
        }
      }
    }, 1000, 1000);
  }

  private void stop() {
    CustomToast.showToast(getApplicationContext(), "Stop blank activity -> go foraground");
    finish();
  }

  @Override
  protected void onDestroy() {
    cancelTimer();
    stopReceiver.unregisterReceiver(this);
    super.onDestroy();
  }
}
