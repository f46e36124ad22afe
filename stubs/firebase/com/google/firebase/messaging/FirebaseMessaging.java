// Stand-in for Firebase Cloud Messaging's client: this install's token is made once at random and
// kept; getToken answers it on the main thread.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    /**
     * The token is held only in memory, so each new process gets another one, unlike FCM.
     */
    private String token;
    private boolean autoInit;

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    public synchronized void setAutoInitEnabled(boolean enabled) { autoInit = enabled; }

    public synchronized Task<String> getToken() {
        if (token == null) {
            byte[] b = new byte[32];
            new SecureRandom().nextBytes(b);
            StringBuilder s = new StringBuilder();
            for (byte x : b) s.append(String.format("%02x", x));
            token = s.toString();
        }
        return new Task<>(token, null);
    }
}
