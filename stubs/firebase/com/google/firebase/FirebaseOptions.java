// Stand-in for Firebase's project settings: keeps the four values and refuses a blank
// application id or API key.
package com.google.firebase;

public final class FirebaseOptions {
    /**
     * Firebase exposes these values through getters such as getApiKey(); this stub keeps them
     * package-private and offers no getters.
     */
    final String applicationId, apiKey, gcmSenderId, projectId;

    private FirebaseOptions(Builder b) {
        applicationId = b.applicationId;
        apiKey = b.apiKey;
        gcmSenderId = b.gcmSenderId;
        projectId = b.projectId;
    }

    public static final class Builder {
        private String applicationId, apiKey, gcmSenderId, projectId;

        public Builder setApplicationId(String v) { applicationId = v; return this; }
        public Builder setApiKey(String v) { apiKey = v; return this; }
        public Builder setGcmSenderId(String v) { gcmSenderId = v; return this; }
        public Builder setProjectId(String v) { projectId = v; return this; }

        public FirebaseOptions build() {
            if (applicationId == null || applicationId.trim().isEmpty())
                throw new IllegalStateException("ApplicationId must be set.");
            if (apiKey == null || apiKey.trim().isEmpty())
                throw new IllegalStateException("ApiKey must be set.");
            return new FirebaseOptions(this);
        }
    }
}
