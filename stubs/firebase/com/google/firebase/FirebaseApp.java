// Stand-in for Firebase's app registry: one default app per application (that is, per process).
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class FirebaseApp {
    private static final Map<Context, FirebaseApp> APPS = new WeakHashMap<>();
    private final FirebaseOptions options;

    private FirebaseApp(FirebaseOptions options) { this.options = options; }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        FirebaseApp app = APPS.get(context.getApplicationContext());
        // Unlike Firebase, which returns a fresh list of every app, named ones too, this gives at
        // most the default app, in an unmodifiable list.
        return app == null ? new ArrayList<>() : Collections.singletonList(app);
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        Context key = context.getApplicationContext();
        if (APPS.containsKey(key)) throw new IllegalStateException("FirebaseApp [DEFAULT] already exists!");
        FirebaseApp app = new FirebaseApp(options);
        APPS.put(key, app);
        return app;
    }
}
