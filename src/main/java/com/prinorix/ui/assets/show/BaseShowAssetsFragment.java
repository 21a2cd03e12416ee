/*
 * Shows the detail screen for one content object: onCreate reads the object and flags from the
 * arguments, then onViewCreated sets the title, header image and close handlers, configures
 * TV-only rows and footer, fills the header text through a visitor and adds the child list
 * fragments. On TV the fragment is on EventBus only between onResume and onPause, so footer text
 * and row selection change only while it is visible. Subclasses supply the layout and
 * setUpShowImage, and getSubtitle feeds the landscape description.
 */
package com.prinorix.ui.assets.show;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.CODESPlaylist;
import com.prinorix.entity.Collection;
import com.prinorix.entity.Show;
import com.prinorix.entity.Video;
import com.prinorix.event.tv.RowsDataUpdatedEvent;
import com.prinorix.event.tv.UpdateAssetsFooterEvent;
import com.prinorix.helpers.json.JSONArray;
import com.prinorix.helpers.json.JSONObject;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.ui.assets.BaseAssetsFragment;
import com.prinorix.ui.assets.OnUpdateInfoListener;
import com.prinorix.ui.assets.lists.AssetsListFragment;
import com.prinorix.ui.assets.lists.AssetsWithSuggestedListFragment;
import com.prinorix.ui.manager.ImageManager;
import com.prinorix.ui.view.custom.tv.TVFooter;
import com.prinorix.ui.view.custom.tv.TVSectionLinearLayout;
import com.prinorix.utils.CodesObjectVisitor;
import com.prinorix.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import java8.util.Optional;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public abstract class BaseShowAssetsFragment extends BaseAssetsFragment implements OnUpdateInfoListener,
        TVSectionLinearLayout.NavigationListener {
    protected ImageView showImageView;

    protected TVFooter tvFooter;

    protected ImageManager imageManager = App.graph().imageManager();
    /**
     * The object being shown; onViewCreated reads its name straight away, so it must arrive
     * through the arguments before the view is built.
     */
    CODESContentObject object;
    /**
     * Argument keys shared with subclass factories such as ShowAssetsFragment.newInstance;
     * loadArguments reads the same keys back.
     */
    final static String PARAM_OBJECT = "param_object";
    final static String PARAM_IS_FOR_USER = "param_is_for_user";
    boolean isForUser;
    final static String PARAM_FROM_ROUTE = "param_form_route";
    boolean isComeFromRoute;

    private TVSectionLinearLayout rowsLayout;

    /**
     * With no arguments bundle every field keeps its default (object null, both flags false), and
     * a missing boolean key also reads as false.
     */
    private void loadArguments() {
        if (getArguments() != null) {
            object = (CODESContentObject) getArguments().getSerializable(PARAM_OBJECT);
            isComeFromRoute = getArguments().getBoolean(PARAM_FROM_ROUTE);
            isForUser = getArguments().getBoolean(PARAM_IS_FOR_USER);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs in onCreate so the fields are set before a subclass's onCreate checks object and
        // before onViewCreated uses it.
        loadArguments();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setUpTitle(view, object.getName());
        initShowImage(view);
        setUpShowImage(view);

        // Tapping the backdrop, the close button or the root view all dismiss the screen by
        // popping the back stack; only the root handler catches IllegalStateException and logs it
        // instead.
        view.findViewById(R.id.assetsView).setOnClickListener(v -> {
            getFragmentManager().popBackStack();
        });
        view.findViewById(R.id.close_button).setOnClickListener(v -> {
            getFragmentManager().popBackStack();
        });
        view.setOnClickListener(v -> {
            try {
                getFragmentManager().popBackStack();
            } catch (IllegalStateException e) {
                Timber.d("BaseShowAssetsFragment", "Can't pop assets fragment");
            }
        });

        if (Common.isTV()) {
            view.findViewById(R.id.close_button).setVisibility(View.GONE);
            // On TV there is no close button, and the root takes focus so remote input reaches
            // this screen.
            view.requestFocus();

            // The footer and rows layout exist only in the TV layout, so they stay null on other
            // devices and the event handlers check for that.
            tvFooter = view.findViewById(R.id.footerView);
            rowsLayout = view.findViewById(R.id.listGroups);
            rowsLayout.setNavigationListener(this);
            rowsLayout.setHeaderItemHeight(getResources().getDimensionPixelSize(R.dimen.assets_tv_suggested_header_height));
            rowsLayout.setHeaderEnabled();
            rowsLayout.setSelectedItem(1);

            // When the theme enables general show details, the TV footer is hidden.
            if (ConfigurationManager.getTheme().getGeneralShowDetails()) {
                tvFooter.setVisibility(View.GONE);
            }
        } else if (Common.isLandscapeOrientation()) {
            // The phone layout may lack a footer, so the lookup is null-checked before hiding it
            // in landscape.
            if (view.findViewById(R.id.footerView) != null) {
                view.findViewById(R.id.footerView).setVisibility(View.GONE);
            }
        }

        // The header is refilled on every view creation, but list fragments are added only when
        // the child manager holds none in listGroups, so restored child fragments are not added a
        // second time.
        updateHeaderData(object);
        if (getChildFragmentManager().findFragmentById(R.id.listGroups) == null) {
            setUpList(object);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration is paired with the same TV check in onPause, so register and unregister
        // always match.
        if (Common.isTV()) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (Common.isTV()) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void openHeaderChild() {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFooterUpdate(UpdateAssetsFooterEvent event) {
        if (tvFooter != null) {
            tvFooter.updateTexts(event.getTitle(), event.getDescription());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateRowsLayout(RowsDataUpdatedEvent event) {
        // rowsLayout is set only on TV, so the Optional skips the update elsewhere.
        Optional.ofNullable(rowsLayout).ifPresent(layout -> rowsLayout.updateSelectedItemPosition());
    }

    private void initShowImage(View view) {
        showImageView = view.findViewById(R.id.imViewShow);
    }

    /**
     * Takes the groups from a Show, Collection or playlist; any other type leaves groups null and
     * gets a single list. With more than one group, one child fragment is added per group in
     * order; with zero, one or null groups a single fragment gets a null group. Example: three
     * groups with suggestions enabled give two AssetsListFragment rows, then one
     * AssetsWithSuggestedListFragment.
     */
    public void setUpList(CODESContentObject object) {
        ArrayList<HashMap<String, String>> groups = null;
        if (object instanceof Show) {
            groups = ((Show) object).groups;
        } else if (object instanceof Collection) {
            groups = ((Collection) object).groups;
        } else if (object instanceof CODESPlaylist) {
            groups = ((CODESPlaylist) object).groups;
        }

        // A Boolean that may be null; both branches below treat null as disabled.
        Boolean isSuggestedEnabled = ConfigurationManager.getConstants().getAssetsSuggestionsEnabled();

        if (groups != null && groups.size() > 1) {
            for (int i =0; i < groups.size(); i++){

                HashMap<String, String> group = groups.get(i);
                Fragment listFragment;

                // Only the last group gets the suggested variant, so suggestions appear once, at
                // the bottom.
                if (isSuggestedEnabled != null
                        && isSuggestedEnabled
                        && i == groups.size() - 1){
                    listFragment = AssetsWithSuggestedListFragment.newInstance(object, group);
                }else{
                    listFragment = AssetsListFragment.newInstance(object, group);
                }

                if (Common.isTV()) {
                    // On TV rowsLayout was found by R.id.listGroups, so both branches target the
                    // same container; commitAllowingStateLoss keeps the commit from throwing if
                    // state has already been saved.
                    getChildFragmentManager().beginTransaction().add(rowsLayout.getId(), listFragment).commitAllowingStateLoss();
                } else {
                    getChildFragmentManager().beginTransaction().add(R.id.listGroups, listFragment).commitAllowingStateLoss();
                }
            }
        } else {
            Fragment listFragment;

            if (isSuggestedEnabled != null && isSuggestedEnabled){
                listFragment = AssetsWithSuggestedListFragment.newInstance(object, null);
            }else{
                listFragment = AssetsListFragment.newInstance(object, null);
            }
            if (Common.isTV()) {
                getChildFragmentManager().beginTransaction().add(rowsLayout.getId(), listFragment).commitAllowingStateLoss();
            } else {
                getChildFragmentManager().beginTransaction().add(R.id.listGroups, listFragment).commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void updateHeaderData(CODESContentObject object) {
        // The widescreen thumbnail replaces the normal one only when it is non-empty. The visitor
        // then builds the count line as count, suffix, origin country and year, and sets the
        // description.
        if (object != null) {
            String thumbnailUrl = object.getThumbnailUrl();

            if (!TextUtils.isEmpty(object.getWidescreenThumbnailUrl())) {
                thumbnailUrl = object.getWidescreenThumbnailUrl();
            }
            imageManager.displayImageWithPlaceholder(thumbnailUrl, showImageView, R.drawable.featured_placeholder);

            object.accept(new CodesObjectVisitor() {
                // Shared by the visit methods below; country and year stay empty unless set, so
                // they add nothing to the count line.
                int totalResults = 0;
                String suffix = "";
                String originCountry = "";
                String year = "";

                @Override
                public void visit(Video episode) {
                    // For a video the suffix is its duration string and totalResults keeps its
                    // starting value.
                    suffix = Utils.stringForTime((int) episode.getDuration());

                    ArrayList<HashMap<String, Object>> originCountryObject = episode.getOriginCountry();

                    if (originCountryObject != null) {
                        JSONArray originCountries = new JSONArray(originCountryObject);

                        if (originCountries != null && originCountries.length() > 0) {
                            // The country list is joined with commas and cut to 30 characters,
                            // with a " / " separator in front so it follows the suffix directly.
                            originCountry = " / " + Common.truncateString(Common.nameArrayToCommaString(originCountries), 30);
                        }
                    }

                    if (episode.getYear() != null) {
                        year = " / " + Common.truncateString(episode.getYear(), 30);
                    }

                    updateTextCount();
                    setDescription(episode.getDescription());
                }

                @Override
                public void visit(Show show) {
                    ArrayList<HashMap<String, Object>> originCountryObject = show.getOriginCountry();

                    if (originCountryObject != null) {
                        JSONArray originCountries = new JSONArray(originCountryObject);

                        if (originCountries != null && originCountries.length() > 0) {
                            originCountry = " / " + Common.truncateString(Common.nameArrayToCommaString(originCountries), 30);
                        }
                    }

                    if (show.getYear() != null) {
                        year = " / " + Common.truncateString(show.getYear(), 30);
                    }

                    // Example: one child, country France, year 2001 gives "1 " plus the singular
                    // episode string plus " / France / 2001".
                    updateTextCountDetails(show.getChildren(), R.string.episode, R.string.episodes);
                    setDescription(show.getDescription());
                }

                @Override
                public void visit(Collection collection) {
                    updateTextCountDetails(collection.getChildren(), R.string.item, R.string.items);
                    setDescription(collection.getDescription());
                }

                @Override
                public void visit(CODESPlaylist codesPlaylist) {
                    updateTextCountDetails(codesPlaylist.getChildren(), R.string.item, R.string.items);
                    // A playlist shows its total duration as its description.
                    setDescription(Utils.stringForTime((int) codesPlaylist.getTotalDuration()));
                }

                private void updateTextCountDetails(final int totalResults, @StringRes final int singleItem, @StringRes final int multipleItem) {
                    this.totalResults = totalResults;

                    // getString needs an attached fragment; when detached the suffix keeps its
                    // previous value.
                    if (getActivity() != null && isAdded()) {
                        suffix = totalResults == 1 ? getString(singleItem) : getString(multipleItem);
                    }

                    updateTextCount();
                }

                private void updateTextCount() {
                    tvTotalResult.setText(String.format(Locale.getDefault(), "%s %s%s%s", totalResults, suffix, originCountry, year));
                }

                // The description is cut to 255 characters; in landscape the subtitle follows
                // after a blank line, or stands alone when the description is empty.
                private void setDescription(String description) {
                    final String s = Common.truncateString(description, 255);

                    if (Common.isLandscapeOrientation()) {
                        if (s.length() > 0) {
                            tvDescription.setText(s + "\n\n" + getSubtitle());
                        } else {
                            tvDescription.setText(getSubtitle());
                        }
                    } else {
                        tvDescription.setText(s);
                    }
                }
            });
        }
    }

    /**
     * Gives non-empty text only for a Show with meta: up to three lines for directors, actors and
     * categories. Each list is comma-joined and cut to 50 characters, and a plural label is used
     * when the list has more than one entry.
     */
    protected String getSubtitle() {
        String s = "";

        if (object instanceof Show) {
            HashMap<String, Object> metaObject = ((Show) object).getMeta();

            if (metaObject != null) {
                JSONObject meta = new JSONObject(metaObject);

                if (meta.has("directors") && meta.getJSONArray("directors").length() > 0) {
                    String directorString = "Director: ";

                    if (meta.getJSONArray("directors").length() > 1) {
                        directorString = "Directors: ";
                    }
                    s += directorString + Common.truncateString(Common.nameArrayToCommaString(meta.getJSONArray("directors")), 50);
                }

                if (meta.has("actors") && meta.getJSONArray("actors").length() > 0) {
                    // The newline is added only when an earlier section exists, so the text never
                    // starts with a blank line.
                    if (s.length() > 0) {
                        s += "\n";
                    }
                    s += "Starring: " + Common.truncateString(Common.nameArrayToCommaString(meta.getJSONArray("actors")), 50);
                }
                if (meta.has("categories") && meta.getJSONArray("categories").length() > 0) {
                    if (s.length() > 0) {
                        s += "\n";
                    }
                    String genresString = "Genre: ";

                    if (meta.getJSONArray("categories").length() > 1) {
                        genresString = "Genres: ";
                    }
                    s += genresString + Common.truncateString(Common.nameArrayToCommaString(meta.getJSONArray("categories")), 50);
                }
            }
        }
        return s;
    }
}
