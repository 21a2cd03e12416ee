package com.prinorix.radio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import timber.log.Timber;

/**
 * Takes the actions of the radio notification (play/pause, stop) and hands them to RadioService.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive( Context context, Intent intent ) {
        Timber.d( "notification action: " + intent.getAction() );
        if ( intent.getAction() != null )
            context.startService( new Intent( context, RadioService.class ).setAction( intent.getAction() ) );
    }
}
