/*
 * Car-mode screen that mirrors the audio service's playback state in a status label and turns
 * touches on its background into radio, volume and weather actions. onCreate wires the exit button
 * and a GestureDetector, and posts the slide-in animation. It also sets the label from the
 * controller's current state, then registers audioServiceReceiver for later changes, sizes the
 * views and, on first use, asks whether location may be used. Closing plays the slide-out
 * animation once, guarded by closePressed, and then asks the parent activity to pop this screen.
 * onPause broadcasts a car-mode-closed intent when finishing, and onDestroy unregisters the
 * receiver; preferences, locationProvider, handlerWrapper and audioUiController are inherited.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.CustomToast;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.mirabex.tunekast3.utils.animation.AnimationEndAdapter;
import com.mirabex.tunekast3.utils.animation.AnimationsChain;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.utils.weather.WeatherAudioListener;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

/**
 * Car mode screen: a single tap toggles the radio, a horizontal scroll changes the volume
 * and a double tap plays the weather audio.
 */
public class CarActivity extends AnimatedOpenActivity implements ResponsibleForClose {
  @InjectView(R.id.car_mode_exit)
  private View exitButton;
  @InjectView(R.id.car_mode_background)
  private View backgroundImage;
  @InjectView(R.id.car_mode_status_label)
  private TextView playStatusLabel;
  
  /**
   * Set on the first closeActivity call and never cleared, so repeated taps on exit cannot start a
   * second close animation.
   */
  private boolean closePressed;
  
  private RelativeLayout rootLayout;
  
  @Inject
  private StorageDAO storageDAO;

  @Inject
  private AudioServiceController controller;
  
  @Inject
  private TestingHelper testingHelper;
  
  @Inject
  private UiCalculations uiCalculations;
  
  private GestureDetector detector;
  
  /**
   * Width in pixels that a horizontal scroll is measured against in onScroll. It starts as the
   * intent or display width and becomes the measured layout width once the open animation ends.
   */
  private float screenWidth;
  
  /**
   * Maps each service action to one of three labels. The buffering actions and RESUME_EPISODE show
   * connecting, the play actions show playing, and the pause and stop actions show stopped.
   * RECONNECTED_STREAM leaves the label alone and shows a toast instead.
   */
  private TunekastReceiver audioServiceReceiver = new TunekastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String intentAction = intent.getAction();
  
      if (AudioUiController.BUFFERING_RADIO.equals(intentAction)) {
        changeStatus(R.string.car_mode_status_connecting);
      } else if (AudioUiController.BUFFERING_EPISODE.equalsIgnoreCase(intentAction)) {
        changeStatus(R.string.car_mode_status_connecting);
      } else if (AudioUiController.BUFFERING_EPISODE_PERCENT.equalsIgnoreCase(intentAction)) {
        changeStatus(R.string.car_mode_status_connecting);
      } else if (AudioUiController.PLAY_RADIO.equalsIgnoreCase(intentAction)) {
        changeStatus(R.string.car_mode_status_playing);
      } else if (AudioUiController.PAUSE_RADIO.equalsIgnoreCase(intentAction)) {
        changeStatus(R.string.car_mode_status_stopped);
      } else if (AudioUiController.PLAY_EPISODE.equalsIgnoreCase(intentAction)) {
        changeStatus(R.string.car_mode_status_playing);
      } else if (AudioUiController.RESUME_EPISODE.equalsIgnoreCase(intentAction)) {
        changeStatus(R.string.car_mode_status_connecting);
      } else if (AudioUiController.PAUSE_EPISODE.equalsIgnoreCase(intentAction)) {
        changeStatus(R.string.car_mode_status_stopped);
      } else if (AudioUiController.STOP_EPISODE.equalsIgnoreCase(intentAction)) {
        changeStatus(R.string.car_mode_status_stopped);
      } else if (AudioUiController.RECONNECTED_STREAM.equalsIgnoreCase(intentAction)) {
        CustomToast.showBigToast(context, getString(R.string.stream_reconnected));
      }
    }
  };
  
  /**
   * Lists every action the receiver handles; an action missing here never reaches onReceive, even
   * if a branch exists for it.
   */
  private IntentFilter getIntentFilter() {
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(AudioUiController.BUFFERING_EPISODE);
    intentFilter.addAction(AudioUiController.BUFFERING_EPISODE_PERCENT);
    intentFilter.addAction(AudioUiController.BUFFERING_RADIO);
    intentFilter.addAction(AudioUiController.PLAY_EPISODE);
    intentFilter.addAction(AudioUiController.PLAY_RADIO);
    intentFilter.addAction(AudioUiController.PAUSE_EPISODE);
    intentFilter.addAction(AudioUiController.PAUSE_RADIO);
    intentFilter.addAction(AudioUiController.RESUME_EPISODE);
    intentFilter.addAction(AudioUiController.STOP_EPISODE);
    intentFilter.addAction(AudioUiController.RECONNECTED_STREAM);
    
    return intentFilter;
  }
  
  /**
   * Goes through handlerWrapper.post, so the label changes when the posted Runnable runs, not
   * during the call. This holds for calls from onCreate and from the receiver alike.
   */
  private void changeStatus(final int stringId) {
    handlerWrapper.post(new Runnable() {
      @Override
      public void run() {
        playStatusLabel.setText(stringId);
      }
    });
  }
  
  /**
   * The deprecation warning comes from the GestureDetector constructor that takes only a listener.
   */
  @Override
  @SuppressWarnings("deprecation")
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.car_mode_activity);

    // layout width passed by the caller, screen width otherwise
    int width = getIntent().getIntExtra("ScreenWidth", getResources().getDisplayMetrics().widthPixels);
    
    exitButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        closeActivity();
      }
    });
    // The detector only sees the events that the background's touch listener below forwards to it.
    detector = new GestureDetector(new CustomGestureListener());
    backgroundImage.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        detector.onTouchEvent(event);
        return false;
      }
    });
    
    // Posted rather than started here, so the open animation begins after onCreate has returned.
    handlerWrapper.post(new Runnable() {
      @Override
      public void run() {
        getOpenAnimationChain().startAnimation();
      }
    });
    
    setupAudioStatusBar();
    // Initial sizing from the intent or display width; the open animation's end handler repeats it
    // with the layout's measured width.
    setupSizes(width);

    // Asks once whether the location may be used; with it allowed and no provider on, the
    // settings dialog follows.
    if (!preferences.contains("gps_enabled")) {
      showEnableGPSDialog(new Runnable() {
        @Override
        public void run() {
          if (!locationProvider.isAnyLocationProviderEnabled()) {
            showGPSSettingsDialog();
          }
        }
      }, null);
    }
  }
  
  /**
   * Sets the label from a snapshot of the controller's state, then registers the receiver for
   * changes after that. With the media service unavailable the label shows stopped, an empty state
   * shows connecting, and any unrecognised state falls through to stopped. Unlike the receiver,
   * this method maps RESUME_EPISODE and RECONNECTED_STREAM to stopped.
   */
  private void setupAudioStatusBar() {    
    
    if (!controller.getRawIsMediaServiceAvalable()) {
      changeStatus(R.string.car_mode_status_stopped);
    } else {
      String controllerUiState = controller.getCurrentUiState();
      if (TextUtils.isEmpty(controllerUiState)) {
        changeStatus(R.string.car_mode_status_connecting);
      } else if (AudioUiController.BUFFERING_RADIO.equals(controllerUiState) || 
          AudioUiController.BUFFERING_EPISODE.equals(controllerUiState) ||
          AudioUiController.BUFFERING_EPISODE_PERCENT.equals(controllerUiState)) {
        changeStatus(R.string.car_mode_status_connecting);
      } else if (AudioUiController.PLAY_RADIO.equals(controllerUiState) || 
          AudioUiController.PLAY_EPISODE.equals(controllerUiState)) {
        changeStatus(R.string.car_mode_status_playing);
      } else if (AudioUiController.PAUSE_RADIO.equals(controllerUiState) || 
          AudioUiController.RESUME_EPISODE.equals(controllerUiState) ||
          AudioUiController.PAUSE_EPISODE.equals(controllerUiState) || 
          AudioUiController.STOP_EPISODE.equals(controllerUiState) ||
          AudioUiController.RECONNECTED_STREAM.equals(controllerUiState)) {
        changeStatus(R.string.car_mode_status_stopped);
      } else {
        changeStatus(R.string.car_mode_status_stopped);
      }
    }
    
    // Registration happens on both branches, so the label follows later broadcasts even when the
    // service was reported unavailable.
    audioServiceReceiver.registerReceiver(this, getIntentFilter());
  }
  
  /**
   * Looks the root up once and caches it; onDestroy clears the cache.
   */
  private RelativeLayout getLayout() {
    if(rootLayout == null) {
      rootLayout = findViewById(R.id.car_mode_root);
    }
    return rootLayout;
  }
  
  private AnimationsChain getOpenAnimationChain() {
    return getSlidingOpenAnimationChain(getLayout(),
        new AnimationEndAdapter() {
          public void onAnimationEnd(Animation animation) {
            getLayout().setVisibility(View.VISIBLE);
            // Runs after the slide-in, when the layout has a measured width, so the exit button
            // and text positions are recomputed from the real width.
            setupSizes(getLayout().getMeasuredWidth());
          }
        });
  }
  
  /**
   * Scales the exit button with the layout width while keeping its aspect ratio. Example: with
   * default width 320, exit size 64 x 32 and width 1080, sizes is 0.2 and aspect 0.5, which gives
   * a 216 x 108 button after truncation to int.
   */
  private void setupSizes(float width) {
    // main calculation units
    float defaultWidth = getResources().getDimension(R.dimen.car_mode_default_width);
    screenWidth = width;
    
    // exit button fix    
    float exitWidth = getResources().getDimension(R.dimen.car_mode_exit_width);
    float exitHeight = getResources().getDimension(R.dimen.car_mode_exit_height);
    
    float aspect = exitHeight / exitWidth;
    float sizes = exitWidth / defaultWidth;
    
    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)exitButton.getLayoutParams();
    float w = sizes * width;
    float h = w * aspect;
    params.width = (int)w;
    params.height = (int)h;
    exitButton.setLayoutParams(params);
    // -- exit button fix
    
    // push play text views to location
    uiCalculations.setup(R.id.car_mode_background_play, this);
    uiCalculations.setup(R.id.car_mode_background_volume, this);
    uiCalculations.setup(R.id.car_mode_background_weather, this);
    // -- push play text views to location
  }

  @Override
  protected void onPause() {
    // The broadcast goes out only when the activity is really leaving, not on every pause.
    if (isFinishing()) {
      Intent intent = new Intent();
      intent.setAction("com.mirabex.KGUAM.actionCarModeClosed");        
      intent.putExtra("EXTRA_CAR_MODE_TYPE", "CarMode");
      getApplicationContext().sendBroadcast(intent);
    }  
    
    super.onPause();
  }
  
  @Override
  protected void onResume() {
    super.onResume();    
  }
  
  /**
   * The end handler casts getParent() to BaseExtendedActivity and calls popActivity, so this
   * screen must run as a child of such an activity. The close animation therefore completes before
   * the screen is removed.
   */
  private AnimationsChain getCloseAnimationChain() {
    return getSlidingCloseAnimationChain(getLayout(),
        new AnimationEndAdapter() {
          public void onAnimationStart(Animation animation) {
            super.onAnimationStart(animation);
          }
          
          public void onAnimationEnd(Animation animation) {
            ((BaseExtendedActivity)getParent()).popActivity();
          }
        });
  }

  @Override
  public void closeActivity() {
    if (!closePressed) {
      closePressed = true;
      
      getCloseAnimationChain().startAnimation();
    }
  }
  
  @Override
  protected void onDestroy() {
    this.rootLayout = null;    
    audioServiceReceiver.unregisterReceiver(this);
    
    super.onDestroy();
  }
  
  /**
   * Stores the answer under "gps_enabled", which onCreate checks for presence and onDoubleTap
   * checks for its value. The positive button carries the don't-allow label and stores false, the
   * negative button carries the OK label and stores true, and cancelling counts as refusal. Either
   * callback may be null.
   */
  public void showEnableGPSDialog(final Runnable onDialogYes, final Runnable onDialogNo) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(R.string.use_your_current_location_message).
      setPositiveButton(
          R.string.use_your_current_location_dont_allow_button,
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {              
              preferences.edit().putBoolean("gps_enabled", false).commit();
              if(onDialogNo != null) {
                onDialogNo.run();
              }
            }
          }
        ).
        setNegativeButton(
            R.string.use_your_current_location_ok_button, 
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                preferences.edit().putBoolean("gps_enabled", true).commit();
                if(onDialogYes != null) {
                  onDialogYes.run();
                }
              }
            }
        ).
        setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            preferences.edit().putBoolean("gps_enabled", false).commit();
            if(onDialogNo != null) {
              onDialogNo.run();
            }
          }
        });
    builder.create().show();
  }

  /**
   * Cannot be dismissed with back or by tapping outside. The cancel button calls cancel(), which
   * reaches the cancel listener and dismisses the dialog. If launchGPSOptions returns false, a
   * message box says the settings could not be opened.
   */
  public void showGPSSettingsDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(R.string.gps_disabled_all_providers)
        .setCancelable(false)
        .setPositiveButton(R.string.gps_open_settings_button, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
              if (!locationProvider.launchGPSOptions()) {
                DialogUtils.showMessageBox(CarActivity.this, getString(R.string.gps_fail_to_open_settings));
              }
            }
        })
        .setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
          public void onClick(final DialogInterface dialog, final int id) {
            dialog.cancel();
          }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
          }
        });
    builder.create().show();
  }
  
  private class CustomGestureListener extends GestureDetector.SimpleOnGestureListener implements GestureDetector.OnGestureListener {
    
    @Override
    public boolean onDown(MotionEvent e) {
      return false;
    }
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      return false;
    }
    
    @Override
    public void onLongPress(MotionEvent e) {
    }
    
    /**
     * distanceX is the previous x minus the current x, so a rightward drag gives a positive val
     * and raises the volume. The change is the fraction of screenWidth dragged times the maximum
     * volume, truncated toward zero. With width 1080 and maximum 15, a 108 px drag adds (int)1.5 =
     * 1, while a 10 px step adds (int)0.14 = 0. The sum goes to setVolume without clamping here.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      float val = - (distanceX / screenWidth);
      
      int newVolume = controller.getVolume() + (int)(controller.getMaxVolume() * val);
      
      LogFactory.get().i(CarActivity.class, "Volume changed, on: " + val + ", now:" + newVolume);
      
      controller.setVolume(newVolume);
      
      return false;
    }
    
    @Override
    public void onShowPress(MotionEvent e) {
    }
    
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
      return false;
    }
    
    /**
     * Checks run in order: location allowed in preferences, some provider enabled, a latest
     * location available, and weather audio not already playing. Each failed check shows its own
     * message, except the last, which does nothing. Weather audio goes through audioUiController's
     * controller, not the injected one.
     */
    @Override
    public boolean onDoubleTap(MotionEvent e) {
      
      if (preferences.getBoolean("gps_enabled", false)) {
        if (locationProvider.isAnyLocationProviderEnabled()) {
          LocationPair pair = locationProvider.getLastestLocationPair();
          
          if (pair != null) {
            final AudioServiceController audioController = audioUiController.getController();
            
            if (!audioController.isWeatherAudioPlay()) {
              audioController.startWeatherAudio(new WeatherAudioListener() {
                // Holds the playback state handed over by setStoredAudioServiceState so
                // onAudioStopped can restore it; if it was never set, restoreCurrent receives
                // null.
                private Object audioServiceStoreData;
                
                @Override
                public void setStoredAudioServiceState(Object audioServiceStoreData) {
                  this.audioServiceStoreData = audioServiceStoreData;
                }
                
                @Override
                public void onFailReceiveWeather() {
                  DialogUtils.showMessageBox(CarActivity.this, getString(R.string.weather_service_unavalable));
                }
                
                @Override
                public void onFailReceiveLocation() {
                  DialogUtils.showMessageBox(CarActivity.this, getString(R.string.gps_get_location_problems));
                }
                
                @Override
                public void onAudioStopped() {
                  audioController.restoreCurrent(audioServiceStoreData);
                }
                
                @Override
                public void onErrorFromService(String message) {
                  DialogUtils.showMessageBox(CarActivity.this, getString(R.string.weather_incorrect_location));
                }
              });
            }
          } else {
            DialogUtils.showMessageBox(CarActivity.this, getString(R.string.gps_get_location_problems));
          }
        } else {
          DialogUtils.showMessageBox(CarActivity.this, getString(R.string.gps_disabled_all_providers));
        }
      } else {
        DialogUtils.showMessageBox(CarActivity.this, getString(R.string.gps_disallowed));
      }
      return false;
    }
    
    /**
     * GestureDetector calls this only when no second tap follows, so a double tap for weather does
     * not also toggle the radio.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
      if (controller.isRadioPlaying()) {
        controller.pauseRadio();
        LogFactory.get().i(CarActivity.class, "Pause");
      } else {
        controller.playRadio();
        LogFactory.get().i(CarActivity.class, "Play");
      }
      
      return false;
    }
  }
}
