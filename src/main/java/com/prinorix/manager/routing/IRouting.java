/*
 * Declares the navigation actions the app can request, from opening screens, links and content
 * objects to logging out or closing the app, so callers depend on this contract rather than on any
 * one implementation.
 */
package com.prinorix.manager.routing;

import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.CODESObject;
import com.prinorix.entity.RadioStation;
import com.prinorix.entity.Video;

public interface IRouting
{
    void easterEgg();

    void openApp(String url);

    void closeApp();

    void openWebSite();

    void openWebLink(String url);

    void openRegister();

    void openForgotPassword();

    void openNowPlaying();

    void openUpgradeToPremium(String source);

    void openPremium();

    void openParentalControls();

    /**
     * Takes a tab number, not a section object.
     */
    void goToSection(int tab);

    void openObject(CODESObject item);

    /**
     * displayName may be null, so implementations need their own fallback for what to show with
     * the criteria.
     */
    void openSearch(String criteria, @Nullable String displayName);

    void openDrawer();

    /**
     * Implementations must accept a null fragment.
     */
    void openFragment(@Nullable Fragment fragment, boolean clearBackStack, String sourceId);

    void openProfile();

    void openContactUs();

    void openForm(String webformId);

    void openOfflineMode();

    void openDownloads();

    void logout();

    void openWebViewByRoute(String route);

    void openLogin();

    void jump(String to);

    void rate();

    void openUrl(String url);

    void openShareWithFriendsDialog();

    void openAssetFragment(CODESContentObject content);

    void openEpisodeAssetFragment(Video item);

    void openStation(RadioStation station);

    void openRecordingActivity();

    void openAddToPlayListScreen(CODESObject item);

    void openEpisode(Video episode);

    void openRadio();
}
