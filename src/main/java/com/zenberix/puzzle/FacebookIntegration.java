/*
 * Holds one lazily created instance that keeps the Context from its first creation; later
 * getInstance calls return that instance and ignore their argument.
 */
package com.zenberix.puzzle;

import android.content.Context;

public class FacebookIntegration {
    private Context context;

    private static FacebookIntegration instance;

    public static FacebookIntegration getInstance(Context context) {
        if(instance == null) {
            instance = new FacebookIntegration(context);
        }

        return instance;
    }

    private FacebookIntegration(Context context) {
        this.context = context;

    }


}
