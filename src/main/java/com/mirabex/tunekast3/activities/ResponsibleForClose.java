/*
 * Lets a caller ask a screen to close itself, leaving how it animates to that screen.
 */
package com.mirabex.tunekast3.activities;

/**
 * A screen that closes itself, with its own close animation.
 */
public interface ResponsibleForClose {
  void closeActivity();
}
