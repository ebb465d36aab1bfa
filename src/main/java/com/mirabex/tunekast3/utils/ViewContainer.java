/*
 * Caches findViewById results per id under the root view, so each child is searched for once.
 * Every other method goes through getView, and the touch-listener set remembers which ids already
 * have a listener.
 */
package com.mirabex.tunekast3.utils;

import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

/**
 * A player view and the views inside it, looked up once by id.
 */
public class ViewContainer {
  private final View view;
  private final SparseArray<View> views = new SparseArray<View>();
  private final Set<Integer> touchListenersSet = new HashSet<Integer>();

  public ViewContainer(View view) {
    this.view = view;
  }

  /** Synchronized: the station button looks views up on a worker thread while the main thread does too. */
  public synchronized View getView(int id) {
    // A child that is not found is stored as null, so it is searched for again on every call.
    View child = views.get(id);
    if (child == null) {
      child = view.findViewById(id);
      views.put(id, child);
    }
    return child;
  }

  public ImageView getImageView(int id) {
    return (ImageView) getView(id);
  }

  public void setOnClickListener(int id, View.OnClickListener listener) {
    getView(id).setOnClickListener(listener);
  }

  /** Sets the touch listener only the first time this container is asked to. */
  public void firstTimeSetOnTouchListener(int id, View.OnTouchListener listener) {
    // Set.add returns false for an id already present, so every later listener for that id is
    // ignored, even a different one.
    if (touchListenersSet.add(id)) {
      getView(id).setOnTouchListener(listener);
    }
  }

  public void setVisibility(int id, int visibility) {
    getView(id).setVisibility(visibility);
  }

  public void setText(int id, CharSequence text) {
    ((TextView) getView(id)).setText(text);
  }
}
