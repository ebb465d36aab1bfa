/*
 * Wraps each runnable so that the owner is checked when the handler runs it, not when it is
 * posted. dispoce empties the handler's queue.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.os.Handler;

/**
 * Posts to a handler on behalf of an owner, and drops the work once the owner is closed or the
 * wrapper disposed.
 */
public class HandlerWrapper {
  private final Handler handler;
  private final ClosableEntity owner;

  public HandlerWrapper(Context context, Handler handler, ClosableEntity owner) {
    this.handler = handler;
    this.owner = owner;
  }

  public void post(final Runnable runnable) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (!owner.isClosed()) {
          runnable.run();
        }
      }
    });
  }

  public void dispoce() {
    // A null token removes every pending callback and message on this handler, including any
    // posted by other code.
    handler.removeCallbacksAndMessages(null);
  }
}
