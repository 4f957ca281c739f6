// Stand-in for Firebase Instance ID's result type (push registration is an outside service).
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
