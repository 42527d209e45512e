/*
 * Stand-in for Google Play services' push token, which can't be had here: a Robolectric shadow of
 * FirebaseMessaging.getToken (robolectric.properties installs it). It hands out the token that its
 * caller, a test or the start, set in [token]; with none set it fails as on a device without
 * Google Play services. The rest of FirebaseMessaging runs as it is.
 */
package com.mivevik.app

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import java.io.IOException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(FirebaseMessaging::class)
class FcmTokenStandIn {
    @Implementation
    fun getToken(): Task<String> =
        token?.let { Tasks.forResult(it) } ?: Tasks.forException(IOException("MISSING_INSTANCEID_SERVICE"))

    companion object {
        /** Kept between tests, as a shadow's static state is: set it back to null after use. */
        var token: String? = null
    }
}
