/*
 * Extends BroadcastReceiver with an empty onReceive, so any broadcast it gets has no effect.
 */
package com.telnerix.ess.zongtrack.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TimeChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
