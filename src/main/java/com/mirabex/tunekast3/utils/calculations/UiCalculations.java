/*
 * Multiplies a view's positive width and height and its four margins by the screen width divided
 * by the design width. The three setup overloads differ only in how they find the view. A tag
 * marks the view as done, so repeated calls never scale it twice.
 */
package com.mirabex.tunekast3.utils.calculations;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Singleton;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.ViewContainer;

/**
 * Scales a view's laid-out size and margins from the design width (car_mode_default_width) to
 * the screen's width, once per view. The id names the view, or the size it is set up as.
 */
@Singleton
public class UiCalculations {

  public void setup(int id, Activity activity) {
    setup(id, activity.findViewById(id));
  }

  public void setup(int id, ViewContainer container) {
    setup(id, container.getView(id));
  }

  public void setup(int id, View view) {
    if (view == null || view.getTag(R.id.ui_calculations_scaled) != null) {
      return;
    }
    view.setTag(R.id.ui_calculations_scaled, id);

    // With a 640-pixel screen and a 320-pixel design width the scale is 2, so a 60x40 view becomes
    // 120x80 and a 24 margin becomes 48.
    float scale = view.getResources().getDisplayMetrics().widthPixels
        / view.getResources().getDimension(R.dimen.car_mode_default_width);
    ViewGroup.LayoutParams params = view.getLayoutParams();
    if (params == null) {
      return;
    }
    // Only positive sizes are scaled, so MATCH_PARENT and WRAP_CONTENT, which are negative
    // constants, pass through unchanged.
    if (params.width > 0) {
      params.width = (int) (params.width * scale);
    }
    if (params.height > 0) {
      params.height = (int) (params.height * scale);
    }
    if (params instanceof ViewGroup.MarginLayoutParams) {
      ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
      margins.setMargins((int) (margins.leftMargin * scale), (int) (margins.topMargin * scale),
          (int) (margins.rightMargin * scale), (int) (margins.bottomMargin * scale));
    }
    view.setLayoutParams(params);
  }
}
