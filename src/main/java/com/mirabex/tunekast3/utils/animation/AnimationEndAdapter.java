/*
 * Gives all three AnimationListener callbacks empty bodies. Being abstract, it is used only
 * through subclasses that override what they need, such as onAnimationEnd.
 */
package com.mirabex.tunekast3.utils.animation;

import android.view.animation.Animation;

/**
 * An animation listener that does nothing; subclasses override the calls they need.
 */
public abstract class AnimationEndAdapter implements Animation.AnimationListener {
  @Override
  public void onAnimationStart(Animation animation) {
  }

  @Override
  public void onAnimationEnd(Animation animation) {
  }

  @Override
  public void onAnimationRepeat(Animation animation) {
  }
}
