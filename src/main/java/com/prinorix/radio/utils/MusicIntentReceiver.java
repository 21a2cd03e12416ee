/*
 * Turns system audio broadcasts into app actions. When audio is about to become noisy, such as
 * when headphones are unplugged, it sends out a custom broadcast. When a media button is pressed,
 * it starts RadioService with the toggle action. Only key-down events are acted on, so one
 * physical press causes one toggle.
 */
package com.prinorix.radio.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.prinorix.radio.RadioService;

public class MusicIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {

            // The reaction goes out as an app-level broadcast, so whichever component listens for
            // this action decides what happens.
            context.sendBroadcast(new Intent("com.prinorix.radio.RadioSettings.LOGOUT"));
        } else if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
            if (intent.getExtras() == null) {
                return;
            }
            KeyEvent keyEvent = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
            // A media button press arrives as both ACTION_DOWN and ACTION_UP, so reacting to both
            // would toggle twice and cancel out.
            if (keyEvent.getAction() != KeyEvent.ACTION_DOWN)
                return;

            // Every handled key, including play, pause and stop, sends the same toggle action, so
            // RadioService alone decides the resulting playback state; any other key code is
            // ignored.
            switch (keyEvent.getKeyCode()) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    context.startService(new Intent(context, RadioService.class)
                            .setAction("com.prinorix.radio.action_radio_toggle"));
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    context.startService(new Intent(context, RadioService.class)
                            .setAction("com.prinorix.radio.action_radio_toggle"));
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    context.startService(new Intent(context, RadioService.class)
                            .setAction("com.prinorix.radio.action_radio_toggle"));
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    context.startService(new Intent(context, RadioService.class)
                            .setAction("com.prinorix.radio.action_radio_toggle"));
                    break;
                default:
                    break;
            }
        }
    }
}
