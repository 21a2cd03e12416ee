package com.prinorix.radio;

/**
 * Observer of RadioManager: track info, buttons and the server's radio errors.
 */
public interface RadioStateObserver extends StateObserver {

    void updateInfoUI( boolean startLoadingSong );

    void updatePlayBtn( boolean isPlaying );

    void updateLikeBtn( boolean isPlaying );

    void parseErrors( String errorMessage );

    /**
     * Shown when the autoplay limits are reached.
     */
    void showErrorDialog();
}
