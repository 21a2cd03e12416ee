/*
 * Drives radio playback from the app side. It binds to RadioService to get a player handle, sends
 * start, stop and toggle commands to the service as intents, and listens to its state broadcasts
 * to update an observer, tick a ProgressTimer and move on to the next track. Each end of track
 * counts toward an autoplay limit and a listening-time limit from App; reaching either shows an
 * error and toggles the stream instead of advancing. Play and advance requests go through the API
 * client, and onDataReceived stores the first returned track in RadioHolder and starts it, so
 * play, advance and end of track form a loop.
 */
package com.prinorix.radio;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.RadioTrack;
import com.prinorix.event.ErrorNotificationEvent;
import com.prinorix.event.GlobalRadioButtonEvent;
import com.prinorix.event.tv.UpdateToolBarEvent;
import com.prinorix.manager.configuration.Service;
import com.prinorix.network.ContentResponseContainer;
import com.prinorix.network.DataReceiver;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.network.request.modifier.DebugRequestModifier;
import com.prinorix.tv.ConnectSDKManager;
import com.prinorix.tv.RemoteRadioPlayer;

import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import timber.log.Timber;

public class RadioManager implements StreamManager {

    private Context context;
    /**
     * Set by updatePlayState and cleared by dispose; the end-of-track handling reads it to decide
     * whether to advance.
     */
    private boolean isPlaying;
    private boolean isRadioLiked;

    /**
     * Tracks ended since the last clearAutoPlay, compared with App.getMaxRadioAutoplays.
     */
    private int  autoPlayCount;
    /**
     * Seconds of track length added up by RadioPlayer through setTotalDuration at each start,
     * compared with App.getMaxRadioAutotime.
     */
    private long totalDuration;
    /**
     * Null until the service connection completes and again after a disconnect.
     */
    private RadioService.RadioBinder binder;

    private RadioStateObserver radioStateObserver;
    private RadioStateReceiver radioStateReceiver;
    private ProgressTimer      progressTimer;

    public RadioManager( Context context ) {
        this.context = context;
        progressTimer = new ProgressTimer();

        Intent service = new Intent( context, RadioService.class );

        ServiceConnection connection = new ServiceConnection() {

            @Override
            public void onServiceConnected( ComponentName name, IBinder service ) {
                binder = (RadioService.RadioBinder) service;
                // The timer gets the player as soon as binding completes; the started state
                // refreshes it later.
                progressTimer.setRadioPlayer( binder.getRadioPlayer() );
            }

            @Override
            public void onServiceDisconnected( ComponentName name ) {
                binder = null;
            }
        };

        // The bind goes through the application context, so the binding is not tied to the
        // lifetime of the context that was passed in.
        this.context.getApplicationContext().bindService( service, connection, Context.BIND_AUTO_CREATE );
    }

    @Override
    public void startStream( String url, Object data ) {

        // data must be a RadioTrack or the cast throws; its track URL, name, artist and thumbnail
        // go to the service as extras.
        RadioTrack currentTrack = (RadioTrack) data;

        context.startService( new Intent( context, RadioService.class )
                .setAction( "com.prinorix.radio.action_radio_start" )
                .putExtra( "radio_data_source", currentTrack.trackUrl )
                .putExtra( "radio_album", currentTrack.name )
                .putExtra( "radio_artist", currentTrack.artist )
                .putExtra( "radio_thumb", currentTrack.thumbnailUrl ) );

    }

    @Override
    public void stopStream() {
        context.startService( new Intent( context, RadioService.class )
                .setAction( "com.prinorix.radio.action_radio_stop" ) );
    }

    @Override
    public void toggleStream() {
        context.startService( new Intent( context, RadioService.class )
                .setAction( "com.prinorix.radio.action_radio_toggle" ) );
    }

    /**
     * A new listener also resets the autoplay count, listening time and like flag, so it starts
     * with the full limits.
     */
    public void subscribeToRadioStateChanges( RadioStateObserver listener ) {
        radioStateObserver = listener;
        clearAutoPlay();
    }

    public void setTimer( ProgressTimer.ITimerObservable timerObservable ) {
        progressTimer.setObserver( timerObservable );
    }

    public void unSubscribeFromRadioStateChanges() {
        radioStateObserver = null;
    }

    @Override
    public void dispose( boolean requireROKU ) {
        Timber.d( "dispose" );
        context.startService( new Intent( context, RadioService.class )
                .setAction( "com.prinorix.radio.action_radio_stop" ) );
        isPlaying = false;
        clearAutoPlay();
        RadioHolder.setCurrentTrack( null );
    }

    @Override
    public int getGlobalRadioIconImage() {
        return R.drawable.now_playing_redirect;
    }

    /**
     * Registers at most once while a receiver is held; pair it with unregisterServiceReceiver on
     * the same context.
     */
    public void registerServiceReceiver( Context context ) {
        Timber.d( "register radio service receiver" );
        if ( radioStateReceiver == null ) {
            radioStateReceiver = new RadioStateReceiver();
            IntentFilter radioFilter = new IntentFilter();
            radioFilter.addAction( "com.prinorix.radio.action_radio_state_changed" );
            radioFilter.addAction( "com.prinorix.radio.RadioSettings.LOGOUT" );
            radioFilter.addAction( "com.prinorix.radio.RadioSettings.PERMISSION_DENIED" );
            radioFilter.addAction( "com.prinorix.radio.RadioSettings.INTERRUPTED" );
            context.registerReceiver( radioStateReceiver, radioFilter );
        }
    }

    public void unregisterServiceReceiver( Context context ) {
        Timber.d( "unRegister radio service receiver" );
        if ( radioStateReceiver != null ) {
            context.unregisterReceiver( radioStateReceiver );
            radioStateReceiver = null;
        }
    }

    private class RadioStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {

            if ( intent != null && !TextUtils.isEmpty( intent.getAction() ) ) {

                if ( intent.getAction().equals( "com.prinorix.radio.action_radio_state_changed" ) ) {

                    if ( Common.isTV() )
                        EventBus.getDefault().post( new UpdateToolBarEvent() );

                    // A missing state extra gives -1, which no branch below acts on.
                    int state = intent.getIntExtra( "radio_state", -1 );

                    Timber.d( "radio state changed: " + state );

                    // With an observer every known state is handled; without one only start and
                    // end are handled, so autoplay keeps going in the background.
                    if ( radioStateObserver != null ) {

                        switch ( state ) {

                            // An end counts only while the stream manager reports playing. With a
                            // limit of 3 autoplays, the third end makes the count 3, 3 >= 3 holds,
                            // and the error is raised instead of advancing.
                            case 100:
                                Timber.d( "radio end" );
                                if ( RadioHolder.getStreamManager().isPlaying() ) {
                                    autoPlayCount++;
                                    if ( autoPlayCount >= App.getInstance().getMaxRadioAutoplays() ||
                                            totalDuration >= App.getInstance().getMaxRadioAutotime() ) {
                                        throwAutoPlayError();
                                    } else {
                                        if ( isPlaying ) {
                                            isRadioLiked = false;
                                            requestRadioAdvance( RadioHolder.getCurrentTrack().stationId, false );
                                        }
                                        // The timer stops here, and the next started state
                                        // restarts it with the new track's duration.
                                        progressTimer.stop();
                                    }
                                }

                                // Playback is marked stopped after every end, whichever branch
                                // ran.
                                updatePlayState( false );
                                return;
                            case 101:
                                if ( binder != null )
                                    progressTimer.setRadioPlayer( binder.getRadioPlayer() );
                                Timber.d( "radio started " + RadioHolder.getCurrentTrack() );
                                if ( RadioHolder.getCurrentTrack() != null ) {
                                    updatePlayState( true );
                                    // The track duration is the limit in seconds that the timer
                                    // compares its progress against.
                                    progressTimer.startTick( RadioHolder.getCurrentTrack().duration );
                                }
                                return;
                            // Stopping the timer keeps it from polling a player that is no longer
                            // playing.
                            case 102:
                            case 104:
                                progressTimer.stop();
                                break;
                            case 105:
                                break;
                            // Marks playing without restarting the timer.
                            case 106:
                                updatePlayState( true );
                                return;
                            default:
                                return;
                        }

                        // states 102, 104 and 105 leave playback marked as stopped
                        updatePlayState( false );
                    } else {
                        // Without an observer there is no UI to update, so only the play flag and
                        // autoplay are kept in step.
                        switch ( state ) {
                            case 101:
                                updatePlayState( true );
                                break;
                            case 100:
                                // isPlaying is cleared before advancing, so a second end broadcast
                                // for the same track is not counted again. With a limit of 3, a
                                // count going from 0 to 1 passes 1 < 3 and advances.
                                if ( isPlaying ) {
                                    isPlaying = false;
                                    autoPlayCount++;
                                    if ( autoPlayCount < App.getInstance().getMaxRadioAutoplays() &&
                                            totalDuration < App.getInstance().getMaxRadioAutotime() ) {
                                        requestRadioAdvance( RadioHolder.getCurrentTrack().stationId, false );
                                    } else {
                                        throwAutoPlayError();
                                    }
                                }
                                break;
                        }
                    }
                } else if ( intent.getAction().equals( "com.prinorix.radio.RadioSettings.LOGOUT" )
                        || intent.getAction().equals( "com.prinorix.radio.RadioSettings.PERMISSION_DENIED" )
                        || intent.getAction().equals( "com.prinorix.radio.RadioSettings.INTERRUPTED" ) ) {
                    // A logout, a denied permission or an interruption marks playback stopped and
                    // disposes the manager held in RadioHolder.
                    updatePlayState( false );
                    RadioHolder.getStreamManager().dispose( true );
                }
            }
        }
    }

    /**
     * With no current track nothing is sent and the receiver is never called.
     */
    public void requestRadioLike( DataReceiver<Boolean> receiver ) {
        if ( RadioHolder.getCurrentTrack() != null ) {
            String trackId = RadioHolder.getCurrentTrack().trackId;
            // When Common.DEBUG_RADIO is set, a DebugRequestModifier for radio_like is registered
            // before each call.
            if ( Common.DEBUG_RADIO )
                App.graph().apiClient().registerRequestModifier( new DebugRequestModifier( "radio_like" ) );
            App.graph().apiClient().likeRadioTrack( trackId, getProvider(), receiver );
        }
    }

    /**
     * The reply goes to onDataReceived, which stores the next track and starts it.
     */
    public void requestRadioAdvance( String stationId, boolean isNetworkError ) {
        if ( Common.DEBUG_RADIO )
            App.graph().apiClient().registerRequestModifier( new DebugRequestModifier( "radio_advance" ) );
        App.graph().apiClient().radioAdvance( stationId, getProvider(), isNetworkError, isSupportMp3(),
                content -> onDataReceived( content ) );
    }

    /**
     * Same flow as requestRadioAdvance, but through the radioPlay call that starts a station.
     */
    public void requestRadioPlay( String stationId, boolean isNetworkError ) {
        if ( Common.DEBUG_RADIO )
            App.graph().apiClient().registerRequestModifier( new DebugRequestModifier( "radio_play" ) );
        App.graph().apiClient().radioPlay( stationId, getProvider(), isNetworkError, isSupportMp3(),
                content -> onDataReceived( content ) );
    }

    /**
     * Falls back to a fixed provider name when the services map or its radio entry is missing.
     */
    private String getProvider() {
        Map<String, Service> services = App.graph().configurationManager().getConfig().getConfiguration()
                .getServices();
        return services == null || services.get( "radio" ) == null ? "toongoggles"
                : services.get( "radio" ).getProvider();
    }


    /**
     * MP3 is asked for only when a ConnectSDK device is connected and does not support AAC.
     */
    private boolean isSupportMp3() {

        ConnectSDKManager sdkManager = App.graph().connectSDKManager();
        return sdkManager.isConnected() && !sdkManager.supportsAACAudio;
    }

    /**
     * getData throws DataRequestException for error replies. An empty list changes nothing, and
     * only the first track of a longer list is used.
     */
    public void onDataReceived( ContentResponseContainer<RadioTrack> response ) {
        try {
            List<RadioTrack> objects = response.getData().getObjects();
            if ( objects.size() > 0 ) {

                RadioHolder.setCurrentTrack( objects.get( 0 ) );
                if ( radioStateObserver != null ) radioStateObserver.updateInfoUI( false );

                startStream( RadioHolder.getCurrentTrack().trackUrl, RadioHolder.getCurrentTrack() );
            }
        } catch ( DataRequestException e ) {
            // Errors go to the observer when one is subscribed; otherwise they are shown through
            // EventBus.
            if ( radioStateObserver != null ) {
                radioStateObserver.parseErrors( e.getMessage() );
            } else {
                parseAndShowErrorsInActivity( e.getMessage() );
            }
            e.printStackTrace();
        }

    }

    /**
     * A Too Many Requests error only shows the skip message and leaves playback alone. Any other
     * error shows a mapped message, or the raw text if none matches, hides the global radio button
     * and disposes playback.
     */
    private void parseAndShowErrorsInActivity( String error ) {

        Timber.w( "parseError: %s ", error );

        String title =
                App.getInstance().getString( R.string.not_premium_title );
        String msg   = "";

        if ( error.contains( "Too Many Requests" ) ) {
            msg = App.getInstance().getString( R.string.radio_skip );
            EventBus.getDefault().post( new ErrorNotificationEvent( title, msg ) );
        } else {
            if ( error.contains( "Too Many Devices" ) ) {
                msg = App.getInstance().getString( R.string.radio_err_many_devices_body );
            } else if ( error.contains( "Trial Has Expired" ) ) {
                msg = App.getInstance().getString( R.string.radio_expired_title ) + " " +
                        App.getInstance().getString( R.string.radio_expired_text );
            } else if ( error.contains( "General Error" ) ) {
                msg = App.getInstance().getString( R.string.network_problems );
            } else
                msg = error;

            EventBus.getDefault().post( new ErrorNotificationEvent( title, msg ) );
            EventBus.getDefault().post( new GlobalRadioButtonEvent( false ) );
            dispose( true );
        }
    }

    /**
     * Sends the close command and returns true only when playback is on the TV app; otherwise it
     * sends nothing and returns false.
     */
    private boolean sendTVCloseCommand() {
        String command = "state://close";
        Timber.d( "sendCommand: " + command );
        if ( App.graph().connectSDKManager().isPlayingOnTVApp() ) {
            App.graph().connectSDKManager().sendTVCommand( command );
            return true;
        } else
            return false;
    }

    public boolean isRadioLiked() {
        return isRadioLiked;
    }

    public void setRadioLiked( boolean radioLiked ) {
        isRadioLiked = radioLiked;
    }

    /**
     * The play and like buttons both follow the play state, so liking is offered only while
     * playing.
     */
    private void updatePlayState( boolean play ) {
        isPlaying = play;
        if ( radioStateObserver != null ) {
            radioStateObserver.updatePlayBtn( play );
            radioStateObserver.updateLikeBtn( play );
        }

    }


    /**
     * Shows the limit dialog when an observer is subscribed, then broadcasts the toggle action as
     * a plain broadcast rather than a service start.
     */
    private void throwAutoPlayError() {
        if ( radioStateObserver != null )
            radioStateObserver.showErrorDialog();
        context.sendBroadcast( new Intent( "com.prinorix.radio.action_radio_toggle" ) );
    }

    @Override
    public boolean isPlaying() {
        return isPlaying;
    }

    /**
     * Resets both autoplay limits and the like flag together.
     */
    @Override
    public void clearAutoPlay() {
        autoPlayCount = 0;
        totalDuration = 0;
        isRadioLiked = false;
    }

    @Override
    public long getTotalDuration() {
        return totalDuration;
    }

    @Override
    public void setTotalDuration( long totalDuration ) {
        this.totalDuration = totalDuration;
    }

    /**
     * True only when the service is bound and its binder holds a player.
     */
    @Override
    public boolean isSessionLaunched() {
        return binder != null && binder.getRadioPlayer() != null;
    }

    /**
     * Returns true without running the callback when there is no binder or the player is not a
     * RemoteRadioPlayer; only a remote player decides the result and handles the callback.
     */
    @Override
    public boolean closeSession( Runnable callback ) {
        Timber.d( "close session" );
        return binder == null || !( binder.getRadioPlayer() instanceof RemoteRadioPlayer ) ||
                ( (RemoteRadioPlayer) binder.getRadioPlayer() ).closeSession( callback );
    }

    /**
     * Content is dropped when no observer is subscribed.
     */
    @Override
    public void setRemoteContent( JSONObject remoteContent ) {
        Timber.d( "setRemoteContent" );
        if ( radioStateObserver != null )
            radioStateObserver.setRemoteContent( remoteContent );
    }
}
