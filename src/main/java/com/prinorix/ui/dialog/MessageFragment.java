/*
 * Shows a Message as a borderless dialog that presents one kind of media, chosen from the message:
 * an image with a seconds countdown, a video with a remaining-time label, or a nested AdFragment
 * built from the message's ad zones. When an audio URL is set, the dialog closes at once. Every
 * ending path funnels into dismissAllowingStateLoss: the countdown running out, media failure or
 * completion, the close button, the link button and the ad callbacks. onDestroyView removes both
 * countdown runnables and stops video playback. The Message must come in through newInstance,
 * because onCreate reads it from the arguments before onCreateView and onActivityCreated use it.
 */
package com.prinorix.ui.dialog;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.entity.Ad;
import com.prinorix.entity.AdZone;
import com.prinorix.entity.Message;
import com.prinorix.manager.RoutingManager;
import com.prinorix.ui.manager.ImageLoadingListener;
import com.prinorix.ui.video.AdFragment;
import com.prinorix.ui.view.custom.AspectFrameLayout;
import com.prinorix.utils.DialogUtils;
import com.prinorix.utils.SharedPreffUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MessageFragment extends DialogFragment implements View.OnClickListener, AdFragment.AdFragmentListener {

    /**
     * Tick interval for both countdown runnables, 1000 ms.
     */
    private static final long DELAY_MILLIS = TimeUnit.SECONDS.toMillis(1);

    private TextView countdownTextView;
    /**
     * Bound to the main looper, so the posted runnables can update views directly.
     */
    private Handler countdownHandler;

    /**
     * Seconds left for an image message; set from duration in initImageMessage and decremented by
     * imageCountDown.
     */
    private long countdown;
    /**
     * Set only when initAdsMessage finds an ad zone; onClick cancels it before dismissing.
     */
    private AdFragment adFragment;
    /**
     * The link may be replaced in initAdsMessage by the first ad's click URL.
     */
    private Message mMessage;
    private VideoView mVideoView;

    /**
     * The message is stored under the key "msg" in the arguments, which survive re-creation of the
     * fragment.
     */
    public static MessageFragment newInstance(Message message) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("msg", message);
        MessageFragment messageFragment = new MessageFragment();
        messageFragment.setArguments(bundle);
        return messageFragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Back-key cancelling follows canBeDismissed, while touches outside the dialog are set to
        // cancel it.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        getDialog().setCancelable(mMessage.canBeDismissed);
        getDialog().setCanceledOnTouchOutside(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreateView and onActivityCreated both read mMessage, so the fragment needs the
        // arguments set by newInstance.
        if (getArguments() != null) {
            mMessage = getArguments().getParcelable("msg");
        }

        countdownHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A window feature must be requested before content is set, so this runs before the layout
        // is inflated.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View root = inflater.inflate(R.layout.fragment_message, container);

        countdownTextView = (TextView) root.findViewById(R.id.countdown);
        // emptyClickListener consumes taps on these views, so they never reach the root listener
        // that dismisses the dialog.
        countdownTextView.setOnClickListener(emptyClickListener);
        countdownTextView.setText("");

        root.findViewById(R.id.welcome_logo).setOnClickListener(emptyClickListener);

        // Width and height arrive as strings; for example "640" and "360" give about 1.78, which
        // is passed on to the media containers as well.
        float aspectRatio = Float.parseFloat(mMessage.width) / Float.parseFloat(mMessage.height);
        ((AspectFrameLayout) root.findViewById(R.id.controls)).setAspectRatio(aspectRatio);

        // The close button gets a listener only for dismissable messages; otherwise tapping it
        // does nothing here.
        if (mMessage.canBeDismissed) {
            root.findViewById(R.id.close).setOnClickListener(this);
        }

        // Media priority is image, then audio, then video, then ads; only the first non-empty URL
        // is used. For audio, adFinished closes the dialog straight away.
        if (!TextUtils.isEmpty(mMessage.media.imageUrl)) {
            initImageMessage(root, aspectRatio);
        } else if (!TextUtils.isEmpty(mMessage.media.audioUrl)) {
            adFinished();
        } else if (!TextUtils.isEmpty(mMessage.media.videoUrl)) {
            initVideoMessage(root, aspectRatio);
        } else {
            initAdsMessage(root, aspectRatio);
        }

        if (!TextUtils.isEmpty(mMessage.link)) {
            // A plain substring test; for example a link containing "premium" counts as a
            // user-state link and changes the button label.
            boolean isUserState = mMessage.link.contains("login") || mMessage.link.contains("upgrade") || mMessage.link.contains("premium") || mMessage.link.contains("register");
            addActionForUserState(isUserState, (Button) root.findViewById(R.id.link));
        } else {
            root.findViewById(R.id.link).setVisibility(View.GONE);
        }

        // Taps on any part of the dialog that a child does not consume close it.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageFragment.this.dismissAllowingStateLoss();
            }
        });

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The current attributes are copied so that only the size changes: full screen width, and
        // height fitted to the content.
        WindowManager.LayoutParams dialogParams = new WindowManager.LayoutParams();
        dialogParams.copyFrom(getDialog().getWindow().getAttributes());
        dialogParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialogParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(dialogParams);
    }

    /**
     * The countdown starts only after the image has loaded; a failed or cancelled load closes the
     * dialog.
     */
    private void initImageMessage(View root, float aspectRatio) {
        AspectFrameLayout staticMediaContainer = (AspectFrameLayout) root.findViewById(R.id.static_media_container);
        staticMediaContainer.setVisibility(View.VISIBLE);
        staticMediaContainer.setAspectRatio(aspectRatio);
        staticMediaContainer.setOnClickListener(emptyClickListener);

        ImageView adsImageView = (ImageView) root.findViewById(R.id.adsImageView);
        adsImageView.setVisibility(View.VISIBLE);

        App.graph().imageManager().displayImage(mMessage.media.imageUrl, adsImageView, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {}

            @Override
            public void onLoadingFailed(String imageUri, View view, String failReason) {
                adFinished();
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                countdownHandler.postDelayed(imageCountDown, DELAY_MILLIS);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                adFinished();
            }
        });

        // Duration is whole seconds. With "5", the ticks show 4 down to 0 and the tick that
        // reaches -1 dismisses, about six seconds after loading.
        countdown = Long.parseLong(mMessage.duration);
        countdownTextView.setText(countdown + "");
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initVideoMessage(View root, float aspectRatio) {
        AspectFrameLayout staticMediaContainer = (AspectFrameLayout) root.findViewById(R.id.static_media_container);
        staticMediaContainer.setVisibility(View.VISIBLE);
        staticMediaContainer.setAspectRatio(aspectRatio);
        staticMediaContainer.setOnClickListener(emptyClickListener);

        mVideoView = (VideoView) root.findViewById(R.id.adsVideoView);
        final View loadingView = root.findViewById(R.id.loading_view);
        loadingView.setVisibility(View.VISIBLE);
        mVideoView.setVisibility(View.VISIBLE);

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                countdownHandler.postDelayed(videoCountDown, DELAY_MILLIS);
                loadingView.setVisibility(View.GONE);
            }
        });

        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                adFinished();
                // Returning true reports the error as handled, so VideoView does not run its own
                // error handling.
                return true;
            }
        });

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                adFinished();
            }
        });

        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Each touch-down toggles between pause and play.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (mVideoView.isPlaying()) {
                        mVideoView.pause();
                    } else {
                        mVideoView.start();
                    }
                }
                //pass the event to VideoView instead of consuming it.
                return false;
            }
        });

        mVideoView.requestFocus();
        mVideoView.setVideoURI(Uri.parse(mMessage.media.videoUrl));
        mVideoView.start();
    }

    /**
     * Zones are merged in pre-roll, mid-roll, post-roll order, but only the first one becomes an
     * AdFragment; with no zones the container stays empty.
     */
    private void initAdsMessage(View root, float aspectRatio) {
        root.findViewById(R.id.ads_container).setVisibility(View.VISIBLE);
        root.findViewById(R.id.ads_container).setOnClickListener(emptyClickListener);
        List<AdZone> ads = new ArrayList<>();

        // Merge ads
        ads.addAll(mMessage.getAds().getPreRoll());
        ads.addAll(mMessage.getAds().getMidRoll());
        ads.addAll(mMessage.getAds().getPostRoll());

        Iterator<AdZone> iterator = ads.iterator();
        if (iterator.hasNext()) {
            AdZone adZone = iterator.next();
            // The child fragment manager places the ad inside this dialog's own lifecycle.
            adFragment = AdFragment.newInstance(null, false, adZone, mMessage.context, true, aspectRatio);
            getChildFragmentManager().beginTransaction().replace(R.id.ads_container, adFragment).commit();
            // This runs before the link check in onCreateView, so the link button routes to the
            // first package entry's click URL.
            mMessage.link = ((Ad) adZone.getPackage().get(0)).getClickUrl();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pending ticks are removed so that none run after the view is gone.
        countdownHandler.removeCallbacks(imageCountDown);
        countdownHandler.removeCallbacks(videoCountDown);
        if (mVideoView != null)
            mVideoView.stopPlayback();
    }

    @Override
    public void onClick(View v) {
        if (adFragment != null) {
            adFragment.cancel();
        }
        dismissAllowingStateLoss();
    }

    /**
     * Decrements first and then tests, so the shown value never drops below 0.
     */
    private Runnable imageCountDown = new Runnable() {
        @Override
        public void run() {
            countdown--;
            if (countdown < 0) {
                adFinished();
            } else {
                countdownTextView.setText(countdown + "");
                countdownHandler.postDelayed(this, DELAY_MILLIS);
            }
        }
    };

    /**
     * Reschedules itself with no end condition; completion closes the dialog and onDestroyView
     * removes the runnable. With a duration of 30000 and a position of 12500, the label shows 17,
     * truncated.
     */
    private Runnable videoCountDown = new Runnable() {
        @Override
        public void run() {
            if (mVideoView != null) {
                long remainingTime = mVideoView.getDuration() - mVideoView.getCurrentPosition();
                countdownTextView.setText(TimeUnit.MILLISECONDS.toSeconds(remainingTime) + "");
                countdownHandler.postDelayed(this, DELAY_MILLIS);
            }
        }
    };


    //region ---> interface AdFragmentListener <---

    @Override
    public void adCanceled() {
        dismissAllowingStateLoss();
    }

    @Override
    public void adFinished() {
        dismissAllowingStateLoss();
    }

    @Override
    public void adClicked(String uri) {
        // Routes with the host activity, then closes the dialog.
        RoutingManager.route(getActivity(), uri);
        dismissAllowingStateLoss();
    }

    //endregion

    // this method will change the button text according to userState:
    private void addActionForUserState(boolean userState, Button button) {
        // User-state links show login/register when logged out and upgrade when logged in without
        // premium; for premium users the button is hidden. Other links show learn more.
        if (userState) {
            if (!App.getInstance().isLoggedIn()) {
                button.setText(R.string.login_register);
            } else {
                if (!App.getInstance().isPremiumUser()) {
                    button.setText(R.string.upgrade_to_premium);
                } else {
                    button.setVisibility(View.GONE);
                }
            }
        } else {
            button.setText(R.string.learn_more);
        }
        if (RoutingManager.isExternalLink(mMessage.link)) {

        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The countdowns stop first, so no tick fires while the link is handled.
                countdownHandler.removeCallbacks(imageCountDown);
                countdownHandler.removeCallbacks(videoCountDown);

                // Internal links always route. External links route only when the preference does
                // not disable them; otherwise a parental-controls alert is shown and the dialog
                // stays open.
                if (!RoutingManager.isExternalLink(mMessage.link)) {
                    adFinished();
                    RoutingManager.route(getActivity(), mMessage.link);
                } else if (!SharedPreffUtils.isDisabledExternalLink()) {
                    adFinished();
                    RoutingManager.route(getActivity(), mMessage.link);
                } else {
                    DialogUtils.showParentalControlsAlert(getActivity(), R.string.external_disabled_alert);
                }
            }
        });
    }

    /**
     * A no-op listener whose only job is to consume clicks.
     */
    private View.OnClickListener emptyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };
}
