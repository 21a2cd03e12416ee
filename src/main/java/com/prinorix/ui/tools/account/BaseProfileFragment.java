/*
 * Lets the user compose a three-part screen name from server-supplied name lists and pick an
 * avatar from a paged list, then either opens a registration form (new profile) or saves the
 * change (existing profile). Each resume requests the name lists and restarts the avatar list from
 * zero; the name callback fills the pickers and, in edit mode, positions them on the stored name.
 * The chosen name parts, the joined name, the avatar id and the isNew flag are shared by the click
 * handlers, the callbacks and the subclass hooks. Subclasses supply the layout, the name pickers,
 * the avatar adapter and its layout manager.
 */
package com.prinorix.ui.tools.account;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.Avatar;
import com.prinorix.entity.UserInfo;
import com.prinorix.entity.UserNames;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.network.ContentResponseContainer;
import com.prinorix.network.DataContainer;
import com.prinorix.network.ResponseContainer;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.ui.base.rows.BaseToolsFragment;
import com.prinorix.ui.manager.ImageManager;
import com.prinorix.ui.view.custom.CodesButton;
import com.prinorix.ui.view.custom.RoundRectLayout;
import com.prinorix.utils.DialogUtils;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.SharedPreffUtils;
import com.prinorix.utils.Utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import java8.util.stream.RefStreams;

import timber.log.Timber;

public abstract class BaseProfileFragment extends BaseToolsFragment implements
        DialogInterface.OnCancelListener,
        View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener,
        ProfileAvatarsAdapter.OnLoadMoreListener,
        ProfileAvatarsAdapter.OnAvatarItemClickListener {

    /**
     * Argument key for the new-or-edit flag, written by newInstance and read in onCreate.
     */
    private static final String PARAM_IS_NEW = "param_is_new";

    /**
     * Slot numbers into currentNameParts, also passed to the subclass picker hooks; their order is
     * the word order of the displayed name.
     */
    protected static final int FIRST_NAME_INDEX = 0;
    protected static final int MIDDLE_NAME_INDEX = 1;
    protected static final int LAST_NAME_INDEX = 2;


    protected ImageView ivCurrentAvatar;
    protected RoundRectLayout currentAvatarRectLayout;
    protected RelativeLayout loadScreenLayout;

    protected ProfileAvatarsAdapter avatarAdapter;
    protected RecyclerView avatarsRecyclerView;
    protected CodesButton continueButton;
    protected CodesButton randomButton;

    /**
     * One entry per name slot, starting blank; checkData rejects any blank slot when creating a
     * new profile.
     */
    protected String[] currentNameParts = {"","",""};
    /**
     * Joined display name, built only by refreshAvatarName or restored from preferences; it is
     * lowercased before being sent.
     */
    private String currentAvatarName = "";
    /**
     * Empty means no avatar chosen yet; set from preferences on resume and replaced by
     * onAvatarClick.
     */
    private String currentAvatarId = "";
    /**
     * Sorted name lists with a blank entry at index 0; they stay null until the names response
     * arrives, so the random button checks for null.
     */
    private String[] firstNames;
    private String[] middleNames;
    private String[] lastNames;
    private TextView avatarTextView;
    private FontManager.Font primaryFont;
    private FontManager.Font secondaryFont;
    private SwipeRefreshLayout swipeLayout;
    private ProgressDialog progressDialog;

    private ImageManager imageManager = App.graph().imageManager();

    /**
     * True ends the flow in the registration form, false ends it in a profile save; it also picks
     * the title, button text and initial image.
     */
    private boolean isNew = true;


    /**
     * Joins with single spaces, so a blank slot leaves a double space, e.g. {"Ann", "", "Bo"}
     * gives "Ann  Bo"; refreshUi's split with limit -1 turns that back into three slots.
     */
    protected void refreshAvatarName() {
        currentAvatarName = TextUtils.join(" ", currentNameParts);
        avatarTextView.setText(currentAvatarName);
    }


    /**
     * Picks the TV subclass when running on TV and the phone subclass otherwise; the flag goes
     * into the arguments bundle, so it is restored when the fragment is recreated.
     */
    public static BaseProfileFragment newInstance(boolean isNew) {
        BaseProfileFragment fragment;
        if (Common.isTV()) {
            fragment = new TvProfileFragment();
        } else {
            fragment = new ProfileFragment();
        }

        Bundle bundle = new Bundle();
        bundle.putBoolean(PARAM_IS_NEW, isNew);
        fragment.setArguments(bundle);

        return fragment;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, isNew keeps its default of true.
        if (getArguments() != null) {
            isNew = getArguments().getBoolean(PARAM_IS_NEW);
        }

        // Fonts are fetched here because onViewCreated styles the label and buttons with them.
        primaryFont = App.graph().fontManager().getPrimaryFont();
        secondaryFont = App.graph().fontManager().getSecondaryFont();
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = createView(inflater, container, savedInstanceState);

        // The title must be set before updateToolBar, which receives the freshly created view.
        this.title = isNew ? getString(R.string.choose_profile) : getString(R.string.my_profile);
        updateToolBar(view);

        return view;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views are looked up in the layout returned by the subclass's createView, so that layout
        // must contain every id used here.
        loadScreenLayout = (RelativeLayout) view.findViewById(R.id.load_progres_layout);

        avatarTextView = (TextView) view.findViewById(R.id.textAvatar);
        avatarTextView.setTypeface(secondaryFont.getTypeFace());
        avatarTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, secondaryFont.getSize());
        avatarTextView.setTextColor(Utils.parseColor(theme.getTextColor()));

        ivCurrentAvatar = (ImageView) view.findViewById(R.id.iv_current_avatar);
        currentAvatarRectLayout = (RoundRectLayout) view.findViewById(R.id.layout_current_avatar);
        setUpCurrentAvatarLayout(currentAvatarRectLayout);

        randomButton = (CodesButton) view.findViewById(R.id.btnRandom);
        setUpButton(randomButton);

        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_layout);
        swipeLayout.setOnRefreshListener(this);

        avatarsRecyclerView = (RecyclerView) view.findViewById(R.id.rvAvatars);
        // Calls the subclass factories for the layout manager and adapter, so avatarAdapter exists
        // before onResume calls onRefresh.
        setUpRecyclerView(avatarsRecyclerView);

        continueButton = (CodesButton) view.findViewById(R.id.btnBottom);
        setUpButton(continueButton);

        // The subclass hook runs last, after every base field has been set up.
        viewCreated(view, savedInstanceState);
    }


    void setUpCurrentAvatarLayout(RoundRectLayout layout) {
        // Margin is half the theme edge margin in dp, with integer division, e.g. 16 gives 8 dp
        // and 15 gives 7 dp on every side.
        int padding = Utils.convertDpToPixels(theme.getEdgeMargin().intValue() / 2);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        params.setMargins(padding, padding, padding, padding);
        // An aspect ratio of 1 keeps the current-avatar frame square.
        layout.setAspectRatio(1f);
        layout.setCornerRadius(theme.getContentThumbRadius().intValue());
        if (theme.getContentBorderEnabled()) {
            layout.setBorder(Utils.parseColor(theme.getContentBorderColor()), Utils.convertDpToPixels(theme.getContentBorderThickness().intValue()));
        }
    }


    private void setUpRecyclerView(RecyclerView recyclerView) {
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = getAvatarLayoutManager();
        recyclerView.setLayoutManager(layoutManager);
        avatarAdapter = createAvatarsAdapter();
        recyclerView.setAdapter(avatarAdapter);
    }


    private void setUpButton(CodesButton button) {
        // In portrait the button stretches to full width; in landscape it keeps its layout width.
        if (!Common.isLandscapeOrientation()) {
            button.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        button.setTypeface(primaryFont.getTypeFace());
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, primaryFont.getSize());
        button.setTextColor(Utils.parseColor(theme.getTextColor()));
        button.setBackgroundGradient(
                Utils.parseColor(theme.getButtonEnabledUpperGradient()),
                Utils.parseColor(theme.getButtonEnabledLowerGradient()),
                Utils.parseColor(theme.getButtonDisabledUpperGradient()),
                Utils.parseColor(theme.getButtonDisabledLowerGradient()),
                Utils.convertDpToPixels(40.0F));

        ConfigurationManager.setShadowLayer(button);
        // Both buttons share this fragment as listener; onClick tells them apart by view id.
        button.setOnClickListener(this);
    }


    @Override
    public void onResume() {
        super.onResume();
        // The dialog is hidden only by onProfileNamesLoaded or onProfileUpdated, so it stays up
        // until the names response arrives.
        showProgressDialog(R.string.getting_profile_names);
        App.graph().apiClient().getProfileNames(this::onProfileNamesLoaded);
        if (!isNew) {
            continueButton.setText(R.string.save);
            // Edit mode shows the stored avatar; a new profile starts with the plain placeholder.
            imageManager.displayImageWithPlaceholder(SharedPreffUtils.getAvatarUrl(), ivCurrentAvatar, R.drawable.avatar_list_placeholder);
        } else {
            continueButton.setText(R.string._continue);
            imageManager.displayImage(R.drawable.profile_placeholder, ivCurrentAvatar, 0);
        }
        // Read from preferences in both modes, so saving without picking an avatar resends the
        // stored id.
        currentAvatarId = SharedPreffUtils.getAvatarId();
        // Restarts the avatar list from the first item on each resume.
        onRefresh();
    }


    /**
     * Each list is processed and handed to the subclass picker before refreshUi runs, because
     * refreshUi looks names up in these arrays. A failed response is caught as
     * DataRequestException, logged and reported in an alert, leaving the lists unchanged.
     */
    protected void onProfileNamesLoaded(ResponseContainer<UserNames> container) {
        hideProgressDialog();
        try {
            UserNames userNames = container.getData();
            firstNames = processNames(userNames.getFirstNames());
            setNamePickerData(FIRST_NAME_INDEX, firstNames);

            middleNames = processNames(userNames.getMiddleNames());
            setNamePickerData(MIDDLE_NAME_INDEX, middleNames);

            lastNames = processNames(userNames.getLastNames());
            setNamePickerData(LAST_NAME_INDEX, lastNames);

            refreshUi();
        } catch (DataRequestException e) {
            Timber.e(e);
            DialogUtils.showAlert(getActivity(), R.string.data_error_title, R.string.network_problems);
        }
    }


    /**
     * Does nothing for a new profile; in edit mode it restores the stored name into the pickers
     * and refreshes the host activity.
     */
    private void refreshUi() {
        Timber.d("refreshUi");
        if (!isNew) {
            if (!TextUtils.isEmpty(SharedPreffUtils.getScreenName())) {
                currentAvatarName = SharedPreffUtils.getScreenName();
                // Each stored word is capitalised again because the name is sent lowercased, and
                // three words are kept, one per name slot, blank where the name has none. For
                // example, "ann lee bo" becomes {"Ann", "Lee", "Bo"} and "ann  bo" {"Ann", "", "Bo"}.
                currentNameParts = RefStreams.concat(RefStreams.of(currentAvatarName.split(" ", -1))
                        .map(String::trim)
                        .map(s -> s.isEmpty() ? s : String.valueOf(s.charAt(0)).toUpperCase() + s.substring(1)), RefStreams.of("", "", ""))
                        .limit(3)
                        .toArray(String[]::new);

                // Each stored part is looked up in its sorted list by the subclass; this needs the
                // lists, so it only works after the names have loaded.
                setNamePickerPosition(FIRST_NAME_INDEX, currentNameParts[FIRST_NAME_INDEX], firstNames);
                setNamePickerPosition(MIDDLE_NAME_INDEX, currentNameParts[MIDDLE_NAME_INDEX], middleNames);
                setNamePickerPosition(LAST_NAME_INDEX, currentNameParts[LAST_NAME_INDEX], lastNames);

                refreshAvatarName();
            }

            // The host activity's menu and section toolbar are refreshed so they reflect the
            // profile.
            getRootActivity().ifPresent(activity -> {
                activity.refreshMenu();
                activity.updateSectionToolbar();
            });
        }
    }


    /**
     * Stores the returned screen name, avatar URL and avatar id before calling refreshUi, which
     * reads the screen name back from preferences. The back stack is popped only while the
     * fragment is still attached.
     */
    final void onProfileUpdated(ResponseContainer<UserInfo> container) {
        Timber.d("onProfileUpdated");
        hideProgressDialog();
        try {
            UserInfo userInfo = container.getData();
            SharedPreffUtils.setScreenName(userInfo.getScreenName());
            SharedPreffUtils.setAvatarUrl(userInfo.getAvatar());
            SharedPreffUtils.setAvatarId(userInfo.getAvatarId());
            refreshUi();

            if (isAdded()) {
                getFragmentManager().popBackStack();
            }
        } catch (DataRequestException e) {
            Timber.e(e);
            DialogUtils.showAlert(getActivity(), R.string.data_error_title, R.string.network_problems);
        }
    }


    private void updateProfile() {
        showProgressDialog(R.string.updating_profile_names);
        Timber.d("updateProfile");
        // The name is sent lowercased in the default locale; refreshUi capitalises it again when
        // reading it back.
        App.graph().apiClient().updateProfile(currentAvatarName.toLowerCase(Locale.getDefault()), currentAvatarId, this::onProfileUpdated);
        AnalyticsManager.logEvent("User registration attempt...");
        AnalyticsManager.logEvent("Login/Registration successful. User logged in");
        AnalyticsManager.logEvent("Update Requested");
    }


    /**
     * A new profile needs a non-empty avatar id and all three name parts non-blank, e.g. {"Ann",
     * "", "Bo"} fails; an existing profile only needs a non-null id.
     */
    private boolean checkData() {
        return currentAvatarId != null &&
                (isNew ? ((!currentAvatarId.equals("") &&
                             (!RefStreams.of(currentNameParts).anyMatch(s -> s.equals("")))))
                        : true);
    }


    /**
     * Returns an array one longer than the input, with a blank at index 0 and each name trimmed
     * and its first letter uppercased. Each name must keep at least one character after trimming,
     * since charAt(0) is read. Sorting keeps the blank first because the empty string sorts before
     * any other, e.g. {" bo", "ann"} gives {"", "Ann", "Bo"}.
     */
    private String[] processNames(String[] sourceArray) {
        String[] dest = new String[sourceArray.length + 1];
        dest[0] = "";
        String sourceName;
        for (int i = 1; i <= sourceArray.length; i++) {
            sourceName = sourceArray[i - 1].trim();
            dest[i] = String.valueOf(sourceName.charAt(0)).toUpperCase(Locale.getDefault()) + sourceName.substring(1);
        }

        Arrays.sort(dest);
        return dest;
    }


    @Override
    public void onCancel(DialogInterface dialog) {

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnRandom:
                onRandomButtonClick();
                break;
            case R.id.btnBottom:
                onBottomButtonClick();
                break;
        }
    }


    private void onRandomButtonClick() {
        int randomFirst, randomMiddle, randomLast;
        Random randomGenerator = new Random();
        // index 0 holds the empty entry, so at least one real name is needed
        if (firstNames != null && firstNames.length > 1) {
            // nextInt(length - 1) + 1 skips the blank entry, e.g. length 4 gives nextInt(3), so 0
            // to 2, plus 1, so 1 to 3.
            randomFirst = randomGenerator.nextInt(firstNames.length - 1) + 1;
            currentNameParts[FIRST_NAME_INDEX] = firstNames[randomFirst];
            // The subclass moves its picker to the chosen index so the picker matches
            // currentNameParts.
            setNamePosition(FIRST_NAME_INDEX, randomFirst);
        }
        if (middleNames != null && middleNames.length > 1) {
            randomMiddle = randomGenerator.nextInt(middleNames.length - 1) + 1;
            currentNameParts[MIDDLE_NAME_INDEX] = middleNames[randomMiddle];
            setNamePosition(MIDDLE_NAME_INDEX, randomMiddle);
        }
        if (lastNames != null && lastNames.length > 1) {
            randomLast = randomGenerator.nextInt(lastNames.length - 1) + 1;
            currentNameParts[LAST_NAME_INDEX] = lastNames[randomLast];
            setNamePosition(LAST_NAME_INDEX, randomLast);
        }

        refreshAvatarName();
    }

    protected abstract void setNamePosition(int index, int position);


    /**
     * A new profile opens the registration form with the lowercased screen name and avatar id,
     * added to the back stack so Back returns here; an existing profile is saved directly.
     */
    private void onBottomButtonClick() {
        if (checkData()) {
            if (isNew) {
                // A detached fragment has no fragment manager, so the transaction is skipped then.
                if (getFragmentManager() != null && isAdded()) {
                    HashMap<String, String> submissions = new HashMap<>();
                    submissions.put("screenname", currentAvatarName.toLowerCase(Locale.getDefault()));
                    submissions.put("avatar", currentAvatarId);

                    getFragmentManager().beginTransaction()
                            .replace(R.id.rootLayout, AbstractFormFragment.newInstance("register", submissions, false))
                            .addToBackStack(null)
                            .commit();
                }
            } else {
                updateProfile();
            }
        } else {
            DialogUtils.showAlert(getActivity(), R.string.data_error_title, R.string.profile_select_error);
        }
    }


    @Override
    public void onRefresh() {
        // Clearing the adapter brings its size to 0, so onLoadMore requests from start 0. The
        // spinner is cleared right away rather than when the response arrives.
        avatarAdapter.clear();
        onLoadMore();
        swipeLayout.setRefreshing(false);
    }


    final void onAvatarsLoaded(ContentResponseContainer<Avatar> container) {
        try {
            DataContainer<Avatar> data = container.getData();
            // A page starting below the items already held has already been added, e.g. 20 items
            // held and a response starting at 0 is dropped.
            if (data.getStartIndex() < avatarAdapter.size()) { // duplicate
                Timber.i("ignoring duplicate data response");
            } else {
                List<Avatar> avatars = data.getObjects();
                avatarAdapter.addAllItems(avatars);
                // More loading is enabled while fewer items are held than the server total, e.g.
                // 40 of 45 gives true; the adapter then calls onLoadMore on this fragment.
                avatarAdapter.setLoadMoreNeeded(avatarAdapter.size() < data.getTotalResults(), this);
                avatarAdapter.notifyDataSetChanged();
            }
        } catch (DataRequestException e) {
            Timber.e(e);
            DialogUtils.showAlert(getActivity(), R.string.data_error_title, R.string.network_problems);
        }
    }


    @Override
    public void onLoadMore() {
        Timber.w("requesting avatars, start " + avatarAdapter.size());
        // The start index is the number of items already held, so each request continues where the
        // list ends.
        App.graph().apiClient().getProfileAvatars(avatarAdapter.size(), this::onAvatarsLoaded);
    }


    @Override
    public void onAvatarClick(Avatar avatar) {
        // Only the avatar id and preview change; the name parts are untouched.
        currentAvatarId = avatar.getId();
        imageManager.displayImageWithPlaceholder(avatar.getThumbnailUrl(), ivCurrentAvatar, R.drawable.profile_placeholder);
    }


    /**
     * Entry point for subclass pickers: stores the chosen value in the given slot and rebuilds the
     * displayed name.
     */
    protected void changeName(int nameIndex, String value) {
        currentNameParts[nameIndex] = value;
        refreshAvatarName();
    }


    /**
     * Runs only while the fragment is attached, since the dialog needs the activity; an existing
     * dialog is retitled and shown again instead of being recreated.
     */
    private void showProgressDialog(@StringRes int resIdTitle) {
        if (isAdded()) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(getActivity());
            }
            progressDialog.setTitle(resIdTitle);
            progressDialog.setMessage(getString(R.string.account_request_description));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }
    }


    private void hideProgressDialog() {
        // Clearing the field makes the next showProgressDialog build a new dialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }


    /**
     * The index is one of the slot constants; the data is a processed list with a blank at
     * position 0.
     */
    protected abstract void setNamePickerData(int index, String[] data);

    /**
     * The subclass should place the picker for the slot on the given name within the names list.
     */
    protected abstract void setNamePickerPosition(int index, String name, String[] names);

    protected abstract View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState);

    protected abstract void viewCreated(View view, @Nullable Bundle savedInstanceState);

    protected abstract ProfileAvatarsAdapter createAvatarsAdapter();

    protected abstract RecyclerView.LayoutManager getAvatarLayoutManager();

}
