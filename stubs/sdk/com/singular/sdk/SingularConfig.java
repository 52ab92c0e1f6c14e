/*
 * Stand-in for the Singular attribution SDK (com.singular.sdk), an outside service that is not
 * served here: the keys the app starts it with.
 */
package com.singular.sdk;

public final class SingularConfig {
    final String apiKey;
    final String secret;

    public SingularConfig(String apiKey, String secret) {
        this.apiKey = apiKey;
        this.secret = secret;
    }
}
