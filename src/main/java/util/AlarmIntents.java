/*
 * Builds broadcast and activity PendingIntents with one fixed flag set. Callers get immutable
 * intents that replace the extras of an existing one with the same id and intent.
 */
package util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Immutable PendingIntents, as Android 12 and later require a mutability flag.
 */
public class AlarmIntents {
    private static final int FLAGS = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;

    public static PendingIntent getBroadcast(Context context, int id, Intent intent) {
        // Setting the package changes the caller's intent and limits delivery to this app's
        // receivers.
        intent.setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, id, intent, FLAGS);
    }

    public static PendingIntent getActivity(Context context, int id, Intent intent) {
        return PendingIntent.getActivity(context, id, intent, FLAGS);
    }
}
