/*
 * Declares the app's shared services as accessor methods, covering UI helpers, configuration and
 * content, networking, local storage and connectivity. Callers get each service through this
 * interface instead of constructing it, so only the implementation decides how each one is built.
 */
package com.prinorix.app.di;

import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.ContentManager;
import com.prinorix.network.ApiClient;
import com.prinorix.network.RequestExecutor;
import com.prinorix.network.connection.ConnectivityMonitor;
import com.prinorix.storage.DownloadsManager;
import com.prinorix.storage.LocalContentManager;
import com.prinorix.tv.ConnectSDKManager;
import com.prinorix.ui.manager.ImageManager;
import com.prinorix.utils.FontManager;

/**
 * The app's shared dependencies, reached through App.graph().
 */
public interface Graph {

	ImageManager imageManager();

	ConnectSDKManager connectSDKManager();

	FontManager fontManager();

	ConfigurationManager configurationManager();

	ContentManager contentManager();

	RequestExecutor requestExecutor();

	ApiClient apiClient();

	DownloadsManager downloadsManager();

	LocalContentManager localContentManager();

	ConnectivityMonitor connectivityMonitor();
}
