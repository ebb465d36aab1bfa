package com.mirabex.tunekast3.modules;

import com.google.inject.Singleton;

/**
 * Injected into the screens for test builds; this build gives it nothing to do.
 */
@Singleton
public class TestingHelper {
}
