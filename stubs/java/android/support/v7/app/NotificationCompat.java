// Stand-in for android.support.v7.app.NotificationCompat (support library 23.2.1-26.1.0, absent
// from 28.0.0): its Builder is the v4 one.
package android.support.v7.app;

import android.content.Context;

public class NotificationCompat extends android.support.v4.app.NotificationCompat {

    public static class Builder extends android.support.v4.app.NotificationCompat.Builder {

        public Builder(Context context) {
            super(context);
        }
    }
}
