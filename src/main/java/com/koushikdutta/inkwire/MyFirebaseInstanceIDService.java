/*
 * Subclasses the Firebase instance ID service and overrides none of its behavior.
 */
package com.koushikdutta.inkwire;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
}
