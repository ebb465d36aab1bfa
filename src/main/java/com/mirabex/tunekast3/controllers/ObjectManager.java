/*
 * Nests the ManagedObject contract: configure with parameters, initialize with a context number,
 * dispose, plus an isInitialized check and an int name.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Context;

/**
 * Holds the contract of the app's long-lived managed objects.
 */
public class ObjectManager {

    public interface ManagedObject {
        void configure(Context context, Object params);

        void initialize(Context context, int initContext);

        boolean isInitialized();

        void dispose();

        int getName();
    }
}
