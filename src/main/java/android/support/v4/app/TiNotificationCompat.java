package android.support.v4.app;

import android.content.Context;

/**
 * The app's entry to the support library's NotificationCompat: notifications are built with
 * TiBuilder.
 */
public class TiNotificationCompat
{
    public static class TiBuilder extends NotificationCompat.Builder
    {
        public TiBuilder(Context context)
        {
            super(context);
        }
    }
}
