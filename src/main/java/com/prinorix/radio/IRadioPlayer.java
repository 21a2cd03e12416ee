package com.prinorix.radio;

/**
 * A player of one radio stream at a time, local (RadioPlayer) or on a connected device
 * (RemoteRadioPlayer). Positions are in milliseconds.
 */
public interface IRadioPlayer {

    void playStream( String streamUrl, String title, String description, String coverUrl );

    void pauseStream();

    void resumeStream();

    void stopStream();

    int getCurrentPosition();

    /**
     * Releases the player. The listener, when given, hears once the player is released.
     */
    void dispose( OnDisposeSuccessListener disposeSuccessListener );

    boolean isBusy();

    interface OnDisposeSuccessListener {
        void onSuccess();
    }
}
