/*
 * Base for the screens hosted inside the activity group. onCreate builds a HandlerWrapper bound to
 * this screen, which is passed twice (as the context and as the ClosableEntity it checks), and
 * loads the app's default preferences; RoboActivity fills the two injected fields. onDestroy flips
 * the closed flag before disposing the wrapper. Subclasses call the two chain builders to run the
 * slide_open or slide_close animation on a view, with a listener for its end.
 */
package com.mirabex.tunekast3.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.animation.AnimationEndAdapter;
import com.mirabex.tunekast3.utils.animation.AnimationsChain;
import com.google.inject.Inject;

import roboguice.activity.RoboActivity;

/**
 * A screen of the group that slides open and closed. It gives its screens a handler that stops
 * posting once the screen is destroyed, the app's preferences, the location provider and the
 * audio UI controller.
 */
public abstract class AnimatedOpenActivity extends RoboActivity implements ClosableEntity {
  protected HandlerWrapper handlerWrapper;
  protected SharedPreferences preferences;

  @Inject
  protected LocationProvider locationProvider;

  @Inject
  protected AudioUiController audioUiController;

  private boolean closed;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Both fields are null until here, so a subclass must call super.onCreate before it touches
    // handlerWrapper or preferences.
    handlerWrapper = new HandlerWrapper(this, new Handler(), this);
    preferences = PreferenceManager.getDefaultSharedPreferences(this);
  }

  @Override
  protected void onDestroy() {
    // The flag is set before the wrapper is disposed, so isClosed already returns true while
    // dispoce runs.
    closed = true;
    handlerWrapper.dispoce();
    super.onDestroy();
  }

  @Override
  public boolean isClosed() {
    return closed;
  }

  protected AnimationsChain getSlidingOpenAnimationChain(View view, AnimationEndAdapter listener) {
    // loadAnimation builds a new Animation on each call, so two chains never share one animation's
    // state.
    return new AnimationsChain(view, AnimationUtils.loadAnimation(this, R.anim.slide_open), listener);
  }

  protected AnimationsChain getSlidingCloseAnimationChain(View view, AnimationEndAdapter listener) {
    return new AnimationsChain(view, AnimationUtils.loadAnimation(this, R.anim.slide_close), listener);
  }
}
