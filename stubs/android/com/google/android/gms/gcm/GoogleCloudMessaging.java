/*
 * Stand-in for Google Cloud Messaging (play-services-gcm), which no registry here serves. The
 * registration id is made from the sender id and the app's package; nothing is sent.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("MISSING_SENDER");
        }
        String source = String.join(",", senderIds) + "/" + context.getPackageName();
        // The id is made locally and is the same for the same senders and package; real GCM
        // obtains a registration id from Google's servers.
        return UUID.nameUUIDFromBytes(source.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
