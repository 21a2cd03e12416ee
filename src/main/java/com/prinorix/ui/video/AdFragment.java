/*
 * Shows one advertisement from an AdZone package and reports its end, cancel or click to a
 * listener: the parent fragment if it implements AdFragmentListener, otherwise the hosting
 * activity. onCreate reads the zone and flags from the arguments. onCreateView then branches on
 * the zone type. "static" loads an image and runs a TimeCounter countdown. "vast" asks
 * ContentManager for an ad and plays it when vastShowAd is called back. "vid" plays the first
 * package entry. "op_vid" shows a two-choice screen with a countdown, then plays the chosen or
 * default video. Video progress is polled on a background thread by countDown, which shares
 * mCurrentTime, duration and isCount with the UI callbacks. Clicks pass through goLink and
 * returnClickResult, which record a click event and then route an internal link or open a web URL.
 */
package com.prinorix.ui.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.Ad;
import com.prinorix.entity.AdZone;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.VAST;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.ContentManager;
import com.prinorix.manager.RoutingManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.ui.dialog.DialogFactory;
import com.prinorix.ui.manager.ImageLoadingListener;
import com.prinorix.ui.manager.ImageManager;
import com.prinorix.ui.utils.PressedEffectStateListDrawable;
import com.prinorix.ui.view.adsvideo.AdsVideoView;
import com.prinorix.ui.view.custom.AspectFrameLayout;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.IntentUtils;
import com.prinorix.utils.SharedPreffUtils;
import com.prinorix.utils.Utils;
import com.google.android.gms.internal.zzip;

@SuppressLint("ClickableViewAccessibility")
public class AdFragment extends Fragment implements View.OnClickListener, ImageLoadingListener, DialogFactory.DialogListener, ContentManager.VASTListener {
    /**
     * Seconds the op_vid choice screen waits before TimeCounter.onFinish plays entry 0; startTimer
     * turns this into an 11000 ms countdown.
     */
    private static final int TIME_OPTIONSCREEN = 11;

    private View root;
    private TextView timerView;
    private AdsVideoView videoView;
    private ImageView mainImageView;
    private Button btnLearnMore, btnWhyAds;
    /**
     * Either the serialized content from the arguments or null; it is passed unchanged with every
     * registerAdEvent call.
     */
    CODESContentObject content;
    /**
     * The fields from url to service describe the ad being shown. setCurrentAd, the op_vid timeout
     * in TimeCounter.onFinish and vastShowAd each overwrite all of them together from one Ad.
     */
    private String url;
    /**
     * Holds the ad's pixel width at first; for static ads onCreateView replaces width and height
     * with the size fitted to the screen.
     */
    private int width;
    private int height;
    String pingbackKey;
    /**
     * In seconds. For static ads it is the countdown length less half a second. For videos,
     * countDown replaces it with the player's reported length once that is positive.
     */
    double duration;
    private String clickUrl;
    private String service;

    /**
     * True while the countDown thread is polling. The prepared listener sets it before starting
     * the thread, so a second prepare event doesn't start another thread. It is cleared when
     * playback ends or by cancel(), and the loop then exits and calls adFinished.
     */
    boolean isCount;
    private boolean isMessagesAd;
    /**
     * True only while the op_vid choice countdown runs, so that TimeCounter.onFinish plays the
     * default video instead of ending the ad.
     */
    private boolean isOptionScreen = false;
    private ImageManager imageManager = App.graph().imageManager();
    /**
     * Remaining seconds. It is written by TimeCounter ticks and by the countDown thread. A final
     * value at or below 0.749 is what counts as a full watch.
     */
    double mCurrentTime = 30;
    TimeCounter mCountDownTimer = null;

    /**
     * Created lazily once and reused. shouldLeave lets stopLeavingTimer disarm the runnable even
     * after it has been posted.
     */
    private Runnable mLeavingRunnable = null;
    private boolean shouldLeave = false;

    private AdZone currentAdZone = null;
    private String currentId;
    /**
     * The default is replaced in onCreate by the zone's type; every comparison against it ignores
     * case.
     */
    private String type = "static";
    /**
     * GAME when the isFromGame argument is true, otherwise SHOW; it is sent with every ad event.
     */
    Ad.EventType eventType = Ad.EventType.GAME;
    private ImageView btnCancel;
    private RelativeLayout loadingLayout;

    private Theme theme;
    private FontManager.Font primaryFont;

    AdFragmentListener listener;

    /**
     * Host callbacks: adCanceled from the exit button, adFinished when an ad ends or fails to load
     * or play, and adClicked with the destination of non-web links and of the premium route.
     */
    public interface AdFragmentListener {
        void adCanceled();

        void adFinished();

        void adClicked(String url);
    }

    /**
     * Packs the arguments read back in onCreate. Content is stored only when non-null, so a
     * missing content comes back as null. The aspect value is used only by the messages layout.
     */
    public static AdFragment newInstance(CODESContentObject content, boolean isFromGame, AdZone adZone, String id, boolean isMessagesAd, float aspect) {
        AdFragment fragment = new AdFragment();
        Bundle bundle = new Bundle();
        if (content != null)
            bundle.putSerializable("content", content);
        bundle.putBoolean("isFromGame", isFromGame);
        bundle.putParcelable("AdZone", adZone);
        bundle.putString("id", id);
        bundle.putBoolean("isMessagesAd", isMessagesAd);
        bundle.putFloat("aspect", aspect);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        theme = ConfigurationManager.getTheme();
        primaryFont = App.graph().fontManager().getPrimaryFont();

        eventType = getArguments().getBoolean("isFromGame", false) ? Ad.EventType.GAME : Ad.EventType.SHOW;
        currentAdZone = getArguments().getParcelable("AdZone");
        // The AdZone argument is required, because getType is called on it without a null check.
        type = currentAdZone.getType();
        currentId = getArguments().getString("id");

        isMessagesAd = getArguments().getBoolean("isMessagesAd");
        if (getArguments().getSerializable("content") != null)
            content = (CODESContentObject)getArguments().getSerializable("content");
        else
            content = null;

        // The analytics key comes from the configuration constants, so initialisation is skipped
        // when those are not loaded yet.
        if (ConfigurationManager.getConstants() != null) {
            AnalyticsManager.init(getActivity(), ConfigurationManager.getConstants().getFlurryApiKeyAndroid());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Fragment fragment = getParentFragment();
        // Uses the parent fragment if it implements the interface; otherwise the activity is cast,
        // which throws ClassCastException if the activity doesn't implement it either.
        listener = (fragment == null || !(fragment instanceof AdFragmentListener)) ? (AdFragmentListener)activity : (AdFragmentListener)fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Both layouts must contain every id looked up below, because the results are used without
        // null checks.
        root = inflater.inflate(isMessagesAd ? R.layout.fragment_new_ads : R.layout.fragment_ads, container, false);

        // For static and vid ads the first entry is loaded now, so clickUrl and the size are set
        // before the button and image code below. op_vid waits for a choice, and vast waits for
        // vastShowAd.
        if (!type.equalsIgnoreCase("op_vid") && !type.equalsIgnoreCase("vast")) {
            setCurrentAd(0);
        }

        TextView txtTitleAds = (TextView) root.findViewById(R.id.txtTitleAds);
        setUpTopView(txtTitleAds);
        if (theme != null)
            txtTitleAds.setTextColor(Utils.parseColor(theme.getTextColor()));
        mainImageView = (ImageView) root.findViewById(R.id.imageView1);
        timerView = (TextView) root.findViewById(R.id.txtTimeAds);
        setUpTopView(timerView);
        if (theme != null)
            timerView.setTextColor(Utils.parseColor(theme.getTextColor()));

        btnLearnMore = (Button) root.findViewById(R.id.btnLearnMore);
        btnLearnMore.setVisibility(View.GONE);
        if (theme != null)
            btnLearnMore.setTextColor(Utils.parseColor(theme.getAppColor()));
        setUpTopView(btnLearnMore);
        btnLearnMore.setOnClickListener(this);

        btnWhyAds = (Button) root.findViewById(R.id.btnWhyAds);
        if (theme != null)
            btnWhyAds.setTextColor(Utils.parseColor(theme.getAppSecondaryColor()));
        setUpTopView(btnWhyAds);
        btnWhyAds.setOnClickListener(this);

        videoView = (AdsVideoView) root.findViewById(R.id.adsVideoView);

        loadingLayout = (RelativeLayout) root.findViewById(R.id.shadow_layout);

        btnCancel = (ImageView) root.findViewById(R.id.btnDone);
        btnCancel.setImageDrawable(new PressedEffectStateListDrawable(getResources().getDrawable(R.drawable.exit_button_left)));
        // Tapping the exit image only notifies the listener. The IMPRESSION event is recorded by
        // cancel(), which this class does not call itself.
        btnCancel.setOnClickListener(v -> listener.adCanceled());

        if (!isMessagesAd) {
            root.findViewById(R.id.btnDone).setOnClickListener(v -> listener.adCanceled());
            CheckBox pauseBtn = (CheckBox) root.findViewById(R.id.btnPause);
            // The pause checkbox is shown only for plain vid ads and is hidden on TV. Checking it
            // pauses a playing video and shows the play icon; any other change resumes playback
            // and shows the pause icon.
            if (type.equalsIgnoreCase("vid")) {
                pauseBtn.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (videoView != null) {
                        if (isChecked && videoView.isPlaying()) {
                            buttonView.setBackgroundResource(R.drawable.play_button);
                            videoView.pause();
                        } else {
                            buttonView.setBackgroundResource(R.drawable.pause_button);
                            videoView.start();
                        }
                    }
                });
                pauseBtn.setVisibility(View.VISIBLE);
            } else {
                pauseBtn.setVisibility(View.GONE);
            }
            if (Common.isTV())
                pauseBtn.setVisibility(View.GONE);
        }

        if (isMessagesAd) {
            ((AspectFrameLayout)root.findViewById(R.id.rlAdvertiseBody)).setAspectRatio(getArguments().getFloat("aspect"));
        }

        // Clears any VAST left from an earlier ad, so click and quartile tracking only fire for a
        // VAST that this fragment loads.
        ContentManager.getInstance().setCurrentVAST(null);

        if (type.equalsIgnoreCase("static")) {
            if (clickUrl != null && clickUrl.startsWith("show://") && !isMessagesAd) {
                btnLearnMore.setVisibility(View.VISIBLE);
                btnLearnMore.setText(R.string.watch_now);
            } else if (clickUrl != null && clickUrl.startsWith("game://") && !isMessagesAd) {
                btnLearnMore.setVisibility(View.VISIBLE);
                btnLearnMore.setText(R.string.play_now);
            } else if (clickUrl != null && !clickUrl.equalsIgnoreCase("") && !isMessagesAd) {
                btnLearnMore.setVisibility(View.VISIBLE);
                btnLearnMore.setText(R.string.learn_more);
            } else {
                btnLearnMore.setVisibility(View.GONE);
            }
            mainImageView.setVisibility(View.VISIBLE);

            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Fits the ad inside the screen minus 120 px, keeping its aspect ratio. Example: a
            // 1080x1920 screen allows 960x1800. A 1200x600 ad has ratio 2, so width clamps to 960
            // and height becomes 480, which passes the height check.
            float maxWidth = metrics.widthPixels - 120;
            float maxHeight = metrics.heightPixels - 120;
            float width = this.width;
            float height = this.height;

            // This is float division, so a zero height gives an infinite or NaN ratio instead of
            // throwing.
            float aspectRatio = width / height;
            if (width > maxWidth) {
                width = maxWidth;
                height = width / aspectRatio;
            }

            if (height > maxHeight) {
                height = maxHeight;
                width = height * aspectRatio;
            }

            this.width = (int)width;
            this.height = (int)height;
            // Messages ads keep the image size set by their layout; only the full-screen layout
            // takes the fitted size.
            if (!isMessagesAd) {
                ViewGroup.LayoutParams lp = mainImageView.getLayoutParams();
                lp.width = this.width;
                lp.height = this.height;
                mainImageView.setLayoutParams(lp);
            }
            // The countdown for a static ad starts in onLoadingComplete; if the image fails to
            // load, onLoadingFailed ends the ad.
            imageManager.displayImage(url,  mainImageView, 1, this);
        } else if (type.equalsIgnoreCase("vast")) {
            // A new VAST carrying the zone's seek is stored before loading starts. The loader,
            // vastShowAd and countDown all read this same object through getCurrentVAST.
            ContentManager.getInstance().setCurrentVAST(new VAST());
            ContentManager.getInstance().getCurrentVAST().mSeek = currentAdZone.getSeek();
            ContentManager.getInstance().loadVASTAdForPackage(currentAdZone.getPackage(), this);
        }  else if (type.equalsIgnoreCase("vid")) {
            startChoiceVideo();
        } else if (type.equalsIgnoreCase("op_vid")) {
            // op_vid needs at least two Ads in the package, because entries 0 and 1 are read
            // below.
            isOptionScreen = true;
            root.findViewById(R.id.ui_choice_layout).setVisibility(View.VISIBLE);
            root.findViewById(R.id.btnLearnMore).setVisibility(View.GONE);
            root.findViewById(R.id.btnWhyAds).setVisibility(View.GONE);
            setUpTopView((TextView)root.findViewById(R.id.choise_top_text));

            TextView tvLeft = (TextView)root.findViewById(R.id.choise_left_text);
            setUpTopView(tvLeft);
            String textLeft = ((Ad)currentAdZone.getPackage().get(0)).getTeaserTitle();
            if (!TextUtils.isEmpty(textLeft)) {
                tvLeft.setText(textLeft);
            } else {
                tvLeft.setText("");
            }
            TextView tvRight = (TextView)root.findViewById(R.id.choise_right_text);
            setUpTopView(tvRight);
            String textRight = ((Ad)currentAdZone.getPackage().get(1)).getTeaserTitle();
            if (!TextUtils.isEmpty(textRight)) {
                tvRight.setText(textRight);
            } else {
                tvRight.setText("");
            }

            ImageView btChoice1 = (ImageView) root.findViewById(R.id.button_choise1);
            String url1 = ((Ad)currentAdZone.getPackage().get(0)).getTeaserUrl();
            if (!TextUtils.isEmpty(url1)) {
                imageManager.displayImage(url1, btChoice1, 2);
            }
            // Picking a side cancels the choice countdown, so its onFinish never plays the default
            // entry. It then loads that entry and plays it.
            btChoice1.setOnClickListener(v -> {
                stopTimer();
                root.findViewById(R.id.ui_choice_layout).setVisibility(View.GONE);
                setCurrentAd(0);
                startChoiceVideo();
            });
            ImageView btChoice2 = (ImageView) root.findViewById(R.id.button_choise2);
            String url2 = ((Ad)currentAdZone.getPackage().get(1)).getTeaserUrl();
            if (!TextUtils.isEmpty(url2)) {
                imageManager.displayImage(url2, btChoice2, 2);
            }
            btChoice2.setOnClickListener(v -> {
                stopTimer();
                root.findViewById(R.id.ui_choice_layout).setVisibility(View.GONE);
                setCurrentAd(1);
                startChoiceVideo();
            });

            // If neither side is picked in time, onFinish runs with isOptionScreen set and plays
            // entry 0.
            startTimer(TIME_OPTIONSCREEN);
        }

        // On TV the cancel, learn-more and why-ads buttons are hidden, whatever the ad type.
        if (Common.isTV()) {
            btnCancel.setVisibility(View.GONE);
            btnLearnMore.setVisibility(View.GONE);
            btnWhyAds.setVisibility(View.GONE);
        }

        // Why-ads stays visible only when premium and video subscription are both enabled.
        // getConstants must be non-null here, because it is used without the check done in
        // onCreate.
        if (!ConfigurationManager.getConstants().getPremiumEnabled() || !App.getInstance().getVideoSubscriptionEnabled()) {
            btnWhyAds.setVisibility(View.GONE);
        }

        return root;
    }

    /**
     * Applies the primary font face and its size in dip only when both the view and the font
     * exist. The shadow layer is applied in every case.
     */
    private void setUpTopView(TextView textView) {
        if (textView != null && primaryFont != null) {
            textView.setTypeface(primaryFont.getTypeFace());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, primaryFont.getSize());
        }
        CODESViewUtils.setDefaultShadowLayer(textView);
    }

    /**
     * Looks up views in the inflated root, so it works only after onCreateView has set root.
     */
    private View findViewById(int id) {
        return root.findViewById(id);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart and onStop open and close the analytics session for the hosting activity.
        AnalyticsManager.onStartSession(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers again on every resume so that ContentManager's VAST callbacks reach this
        // instance.
        ContentManager.getInstance().setVASTListener(this);
        if (videoView != null) {
            videoView.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoView != null) {
            // onResume resumes the video view after this suspend, so playback can continue when
            // the fragment returns.
            videoView.suspend();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        AnalyticsManager.onEndSession(getActivity());
    }

    private void setCurrentAd(int position) {
        // position must be a valid index, and the package entry must be an Ad, or the cast fails.
        Ad ad = (Ad) currentAdZone.getPackage().get(position);

        url = ad.getUrl();
        width = ad.getWidth();
        height = ad.getHeight();
        duration = ad.getDuration();
        clickUrl = ad.getClickUrl();
        service = ad.getService();
        pingbackKey = ad.getPingBackKey();
    }

    /**
     * Prepares the current ad for video playback. It sets a black background and shows the loading
     * ring until the player is prepared, then starts the countDown thread. Any playback error ends
     * the ad. When url is null the activity is finished instead, and the listener is not told.
     */
    private void startChoiceVideo() {
        // The button is made visible first, then relabelled or hidden by the clickUrl checks
        // below.
        CODESViewUtils.setVisibility(findViewById(R.id.btnLearnMore), View.VISIBLE);
        if (!isMessagesAd) {
            findViewById(R.id.btnWhyAds).setVisibility(View.VISIBLE);
        }

        if (clickUrl != null && clickUrl.startsWith("show://") && !isMessagesAd) {
            btnLearnMore.setVisibility(View.VISIBLE);
            btnLearnMore.setText(R.string.watch_now);
        } else if (clickUrl != null && clickUrl.startsWith("game://") && !isMessagesAd) {
            btnLearnMore.setVisibility(View.VISIBLE);
            btnLearnMore.setText(R.string.play_now);
        } else if (clickUrl != null && !clickUrl.equalsIgnoreCase("") && !isMessagesAd) {
            btnLearnMore.setVisibility(View.VISIBLE);
            btnLearnMore.setText(R.string.learn_more);
        } else {
            btnLearnMore.setVisibility(View.GONE);
        }

        findViewById(R.id.rlAdvertiseBody).setBackgroundColor(Color.BLACK);

        loadingLayout.setVisibility(View.VISIBLE);
        mainImageView.setVisibility(View.GONE);
        ImageView mLoadingRing = (ImageView) findViewById(R.id.loading_ring);
        if (getActivity() != null && isAdded()) {
            Animation rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.loading_anim);
            mLoadingRing.startAnimation(rotation);
        }

        if (videoView == null)
            videoView = (AdsVideoView) findViewById(R.id.adsVideoView);

        videoView.setVisibility(View.VISIBLE);
        videoView.setOnPreparedListener(mp -> {
            loadingLayout.setVisibility(View.GONE);
            // A prepare event starts a polling thread running countDown unless one is already running.
            if (!isCount) {
                isCount = true;
                new Thread(countDown).start();
            }
        });

        videoView.setOnErrorListener((mp, what, extra) -> {
            listener.adFinished();
            return true;
        });

        if (isMessagesAd) {
            // In messages ads a touch-down toggles between pause and play. Returning false leaves
            // the event to other handlers.
            videoView.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (videoView.isPlaying()) {
                        videoView.pause();
                    } else {
                        videoView.start();
                    }
                }
                return false;
            });
        } else {
            videoView.setMediaController(null);
        }

        if (Common.isTV()) {
            btnWhyAds.setVisibility(View.GONE);
            btnLearnMore.setVisibility(View.GONE);
        }

        if (!ConfigurationManager.getConstants().getPremiumEnabled() || !App.getInstance().getVideoSubscriptionEnabled()) {
            btnWhyAds.setVisibility(View.GONE);
        }

        // requestFocus and setVideoURI come before start, so playback begins on the new source.
        if (url != null) {
            videoView.requestFocus();
            videoView.setVideoURI(Uri.parse(url));

            videoView.start();
        } else if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Converts seconds to milliseconds with a 250 ms tick, and seeds mCurrentTime so that a pause
     * before the first tick still has a value to resume from. Example: 11 gives an 11000 ms
     * countdown.
     */
    private void startTimer(double duration) {
        mCurrentTime = duration;
        mCountDownTimer = new TimeCounter((int)(duration * 1000), 250);
        mCountDownTimer.start();
    }

    /**
     * Cancelling doesn't fire onFinish. Dropping the timer also makes a later resumeTimer do
     * nothing.
     */
    private void stopTimer() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCurrentTime = 0;
            mCountDownTimer = null;
        }
    }

    /**
     * Posts a 5-second delayed call on timerView. If the warning dialog is still unanswered by
     * then, the link is followed as if it had been confirmed. When timerView is null nothing is
     * posted, but shouldLeave still becomes true.
     */
    private void startLeavingTimer() {
        shouldLeave = true;
        if (timerView != null) {
            if (mLeavingRunnable == null) {
                mLeavingRunnable = () -> {
                    if (shouldLeave) {
                        shouldLeave = false;
                        returnClickResult();
                    }
                };
            }

            timerView.postDelayed(mLeavingRunnable, 5 * 1000);
        }
    }

    /**
     * Clearing shouldLeave makes an already posted runnable do nothing, and removeCallbacks drops
     * it if it has not run yet.
     */
    private void stopLeavingTimer() {
        shouldLeave = false;
        if (timerView != null) {
            timerView.removeCallbacks(mLeavingRunnable);
        }
    }

    /**
     * Keeps the timer object and the last mCurrentTime from the most recent tick, so resumeTimer
     * can restart from the time that remains.
     */
    private void pauseTimer() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
    }

    /**
     * Only static ads resume; op_vid and video types return early. Example: paused at 3.25 s
     * remaining, a new 3250 ms countdown starts.
     */
    private void resumeTimer() {
        if (mCountDownTimer == null || !type.equalsIgnoreCase("static")) {
            return;
        }
        mCountDownTimer.cancel();
        mCountDownTimer = new TimeCounter((int)(mCurrentTime * 1000), 250);
        mCountDownTimer.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnLearnMore:
                goLink();
                break;
            case R.id.btnWhyAds:
                // The video position in whole seconds, or 0 when there is no video or it has not
                // started. Example: 12750 ms gives 12.
                int currentPosition = 0;
                if (videoView != null && videoView.getCurrentPosition() > 0)
                    currentPosition = videoView.getCurrentPosition()/1000;
                RoutingManager.addRoute(new Uri.Builder().scheme("nav").authority("premium").build());
                App.graph().apiClient().registerAdEvent(content, eventType, Ad.Event.CLICK, pingbackKey, currentPosition);
                stopTimer();
                listener.adClicked(new Uri.Builder().scheme("nav").authority("premium").build().toString());
                break;
        }
    }

    private void goLink() {
        // Internal links are followed at once. For external links: a dialog explains they are
        // unavailable if disabled; with age restrictions on, the countdown pauses and a warning
        // dialog opens with a 5-second automatic leave; otherwise the link is followed directly.
        if (!RoutingManager.isExternalLink(clickUrl)) {
            returnClickResult();
        } else if(SharedPreffUtils.isDisabledExternalLink()) {
            DialogFactory.createDialogExternalLinkNotAvailable(getActivity());
        } else if (ConfigurationManager.getConstants().getAgeRestrictionsEnabled()) {
            pauseTimer();
            DialogFactory.createDialogExternalLinkWarning(getActivity(), this);
            startLeavingTimer();
        } else {
            returnClickResult();
        }
    }

    private void returnClickResult() {
        // clickUrl must be non-null, since it is dereferenced here. A non-web link is routed
        // first, and the activity is finished if routing fails. The click is recorded in both
        // cases.
        if (clickUrl.indexOf("http://") == -1 && clickUrl.indexOf("https://") == -1) {
            if (!RoutingManager.route(getActivity(), clickUrl)) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        }
        int currentPosition = 0;
        if (videoView != null && videoView.getCurrentPosition() > 0)
            currentPosition = videoView.getCurrentPosition()/1000;
        App.graph().apiClient().registerAdEvent(content, eventType, Ad.Event.CLICK, pingbackKey, currentPosition);
        stopTimer();
        // A web URL sends any VAST click-through tracking and opens the URL through IntentUtils,
        // without telling the listener. Any other link is also passed to the listener through
        // adClicked.
        if (clickUrl.indexOf("http://") != -1 || clickUrl.indexOf("https://") != -1) {
            VAST vast = ContentManager.getInstance().getCurrentVAST();
            if (vast != null && vast.mClickThroughURLs != null && vast.mClickThroughURLs.size() > 0) {
                ContentManager.getInstance().adsSendVASTTrackingEventsForURLs(vast.mClickThroughURLs, "Click");
            }
            IntentUtils.openUrl(getActivity(), clickUrl);
        }else if (listener != null){
            listener.adClicked(clickUrl);
        }
    }

    // Polls video progress, updates the timer and fires VAST quartile tracking events
    Runnable countDown = new Runnable() {
        @Override
        public void run() {
            // Set here too, so the loop runs even when the thread is started somewhere other than
            // the prepared listener.
            isCount = true;
            while (isCount) {
                try {
                    // While the video plays, duration is refreshed from the player's length in
                    // milliseconds (for example 30500 gives 30.5 s), and the remaining time is
                    // that minus the position. Polling stops once 0.749 s or less remains.
                    if(videoView != null && videoView.isPlaying()){
                        if(videoView.getDuration() > 0)
                            duration = videoView.getDuration() / 1000.0;
                        mCurrentTime = duration - videoView.getCurrentPosition() / 1000.0;
                        getActivity().runOnUiThread(() -> {
                            if (timerView != null) {
                                timerView.setText(String.valueOf((int)mCurrentTime));
                            }
                        });
                        if (mCurrentTime <= 0.749) {
                            isCount = false;
                        }
                    } else if (videoView != null && !videoView.isPlaying() && mCurrentTime < 1.499) {
                        mCurrentTime = 0;
                        isCount = false;
                    }
                    // Each quartile fires at most once. Its threshold string is parsed to seconds
                    // and compared with the position, and on crossing it the key is removed from
                    // mProgressEvents so later passes skip it. Example: with a threshold of 7.5, a
                    // pass at 7.75 s sends the First Quartile URLs.
                    VAST vast = ContentManager.getInstance().getCurrentVAST();
                    if (vast != null && vast.mProgressEvents != null) {
                        double progressTime = videoView.getCurrentPosition()/1000.0;
                        if (vast.mFirstQuartileURLs != null && vast.mFirstQuartileURLs.size() > 0 && vast.mProgressEvents.get("firstQuartile") != null) {
                            double firstQuartile = Double.parseDouble(vast.mProgressEvents.get("firstQuartile"));
                            if (progressTime > firstQuartile) {
                                vast.mProgressEvents.remove("firstQuartile");
                                ContentManager.getInstance().adsSendVASTTrackingEventsForURLs(vast.mFirstQuartileURLs, "First Quartile");
                            }
                        }
                        if (vast.mMidpointURLs != null && vast.mMidpointURLs.size() > 0 && vast.mProgressEvents.get("midpoint") != null) {
                            double midpoint = Double.parseDouble(vast.mProgressEvents.get("midpoint"));
                            if (progressTime > midpoint) {
                                vast.mProgressEvents.remove("midpoint");
                                ContentManager.getInstance().adsSendVASTTrackingEventsForURLs(vast.mMidpointURLs, "Midpoint");
                            }
                        }
                        if (vast.mThirdQuartileURLs != null && vast.mThirdQuartileURLs.size() > 0 && vast.mProgressEvents.get("thirdQuartile") != null) {
                            double thirdQuartile = Double.parseDouble(vast.mProgressEvents.get("thirdQuartile"));
                            if (progressTime > thirdQuartile) {
                                vast.mProgressEvents.remove("thirdQuartile");
                                ContentManager.getInstance().adsSendVASTTrackingEventsForURLs(vast.mThirdQuartileURLs, "Third Quartile");
                            }
                        }
                    }
                    // Polls every 250 ms, the same interval as the TimeCounter tick.
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
            // WATCHED_FULL is recorded only when the remaining time reached 0.749 s or less, not
            // when cancel() stopped the loop earlier. adFinished is called on every exit, from
            // this background thread.
            if (mCurrentTime <= 0.749) {
                App.graph().apiClient().registerAdEvent(content, eventType, Ad.Event.WATCHED_FULL, pingbackKey, (int) duration);
            }
            listener.adFinished();
        }
    };

    @Override
    public void onLoadingStarted(String imageUri, View view) {

    }

    @Override
    public void onLoadingFailed(String imageUri, View view, String failReason) {
        // Like a video ad's playback error, a static ad whose image can't be loaded ends.
        listener.adFinished();
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // Runs half a second past duration. Example: a 5-second ad counts down from 5500 ms, so
        // the int cast shows 5 on the first ticks.
        startTimer(duration + 0.5d);
    }

    /**
     * A cancelled image load neither starts the countdown nor ends the ad.
     */
    @Override
    public void onLoadingCancelled(String imageUri, View view) {

    }

    /**
     * Drives both the op_vid choice countdown and the static ad countdown. Each tick stores the
     * remaining seconds, so pauseTimer and resumeTimer can restart from that point.
     */
    private class TimeCounter extends CountDownTimer {

        TimeCounter(long millisInFuture, long countDownInterval) {
            super(millisInFuture,countDownInterval);
        }

        @Override
        public void onFinish() {
            if (timerView != null) {
                timerView.setText("0");
            }
            // On choice timeout the choices are hidden, entry 0 is loaded as setCurrentAd(0)
            // would, and its video starts. Clearing the flag afterwards means a later finish ends
            // the ad instead.
            if(isOptionScreen){
                findViewById(R.id.ui_choice_layout).setVisibility(View.GONE);
                Ad ad = (Ad) currentAdZone.getPackage().get(0);
                url = ad.getUrl();
                width = ad.getWidth();
                height = ad.getHeight();
                duration = ad.getDuration();
                clickUrl = ad.getClickUrl();
                service = ad.getService();
                pingbackKey = ad.getPingBackKey();

                startChoiceVideo();
                isOptionScreen = false;


            }else {
                // WATCHED_FULL is recorded only if the last tick left 0.749 s or less; the
                // listener is told in either case.
                if (mCurrentTime <= 0.749) {
                    App.graph().apiClient().registerAdEvent(content, eventType, Ad.Event.WATCHED_FULL, pingbackKey, (int) duration);
                }
                listener.adFinished();
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Example: 3250 ms gives 3.25 s, shown as 3.
            mCurrentTime = millisUntilFinished / 1000.0;
            if (timerView != null) {
                timerView.setText(String.valueOf((int)mCurrentTime));
            }
        }
    }

    @Override
    public void onDialogPositiveButtonClick(DialogInterface dialog, int id) {
        stopLeavingTimer();
        returnClickResult();
    }

    @Override
    public void onDialogNegativeButtonClick(DialogInterface dialog, int id) {
        // Declining disarms the automatic leave and restarts a paused static countdown from the
        // time that remained.
        stopLeavingTimer();
        resumeTimer();
    }

    /**
     * Lets the host stop the ad. It stops the countdown, records IMPRESSION with the position in
     * seconds, and clears isCount so the polling thread exits. That thread then calls adFinished,
     * and records a full watch if 0.749 s or less remained.
     */
    public void cancel() {
        stopTimer();
        int currentPosition = 0;
        if (videoView != null && videoView.getCurrentPosition() > 0)
            currentPosition = videoView.getCurrentPosition()/1000;
        App.graph().apiClient().registerAdEvent(content, eventType, Ad.Event.IMPRESSION, pingbackKey, currentPosition);
        isCount = false;
    }

    @Override
    public void vastShowAd(Ad ad) {
        if (ad != null) {
            url = ad.getUrl();
            width = ad.getWidth();
            height = ad.getHeight();
            duration = ad.getDuration();
            clickUrl = ad.getClickUrl();
            service = ad.getService();
            pingbackKey = ad.getPingBackKey();

            VAST vast = ContentManager.getInstance().getCurrentVAST();
            if (vast != null) {
                if (vast.mImpressionURLs != null && vast.mImpressionURLs.size() > 0) {
                    ContentManager.getInstance().adsSendVASTTrackingEventsForURLs(vast.mImpressionURLs, "Impression");
                }

                if (vast.mStartURLs != null && vast.mStartURLs.size() > 0) {
                    ContentManager.getInstance().adsSendVASTTrackingEventsForURLs(vast.mStartURLs, "Start");
                }
                
                if (vast.mCreativeViewURLs != null && vast.mCreativeViewURLs.size() > 0) {
                    ContentManager.getInstance().adsSendVASTTrackingEventsForURLs(vast.mCreativeViewURLs, "Creative View");
                }
            }

            zzip.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startChoiceVideo();
                }
            });
        } else {
            listener.adFinished();
        }
    }
}
