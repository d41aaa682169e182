/*
 * Forces a fresh push registration whenever the platform reports the instance token changed.
 */
package com.galveno.aflatum.services;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        // Passing true ignores the stored "already sent" flag, because the old token on the server
        // is now stale.
        RegistrationIntentService.start(this, true);
    }
}
