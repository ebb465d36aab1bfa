/*
 * Attaches the listener to the animation at construction, so its callbacks fire for each later
 * startAnimation on the stored view. Calling startAnimation again restarts the same animation
 * object.
 */
package com.mirabex.tunekast3.utils.animation;

import android.view.View;
import android.view.animation.Animation;

/**
 * An animation bound to its view and listener, started when the screen is ready for it.
 */
public class AnimationsChain {
  private final View view;
  private final Animation animation;

  public AnimationsChain(View view, Animation animation, Animation.AnimationListener listener) {
    this.view = view;
    this.animation = animation;
    animation.setAnimationListener(listener);
  }

  public void startAnimation() {
    view.startAnimation(animation);
  }
}
