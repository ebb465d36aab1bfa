// Stand-in for the audience measurement service: it sends nothing.
package com.mirabex.tunekast3.modules;

import com.axhive.logging.LogFactory;

/**
 * Stand-in for the audience measurement service: logs the play and stop it would report.
 */
public class NielsenHelper {
  public void play() {
    LogFactory.get().i(NielsenHelper.class, "measurement play");
  }

  public void stop() {
    LogFactory.get().i(NielsenHelper.class, "measurement stop");
  }
}
