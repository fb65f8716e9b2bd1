// Stand-in for Firebase Instance ID's result (see FirebaseInstanceId): a token made locally.
package com.google.firebase.iid;

/**
 * Firebase's InstanceIdResult also has getId(), absent here.
 */
public class InstanceIdResult {
    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
