/*
 * Acts as a service locator that hands out app-wide manager and network objects. Five of them
 * (image, cast-device, font, configuration and content managers) are built the first time their
 * getter is called and then reused. The other five (request executor, API client, downloads
 * manager, local content manager and connectivity monitor) only ever come from their setters, so
 * their getters return null until the matching setter has run. Global listeners are registered
 * with the default EventBus and also kept in a list.
 */
package com.prinorix.app.di;

import com.prinorix.app.App;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.ContentManager;
import com.prinorix.network.ApiClient;
import com.prinorix.network.RequestExecutor;
import com.prinorix.network.connection.ConnectivityMonitor;
import com.prinorix.storage.DownloadsManager;
import com.prinorix.storage.LocalContentManager;
import com.prinorix.tv.ConnectSDKManager;
import com.prinorix.ui.manager.ImageManager;
import com.prinorix.ui.manager.UILImageManagerImpl;
import com.prinorix.utils.FontManager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class GraphImpl implements Graph {

	/**
	 * Keeps a strong reference to every listener passed to addGlobalListener; nothing here removes
	 * entries or unregisters them from the bus.
	 */
	private final List<Object> globalListeners = new ArrayList<>();
	private ImageManager mImageManager;
	private ConnectSDKManager mConnectSDKManager;
	private FontManager mFontManager;
	private ConfigurationManager mConfigManager;
	private ContentManager mContentManager;
	private RequestExecutor requestExecutor;
	private ApiClient apiClient;
	private DownloadsManager downloadsManager;
	private LocalContentManager contentManager;
	private ConnectivityMonitor connMonitor;

	/**
	 * Each call adds the listener to the list and registers it with the default EventBus, so
	 * registering the same object twice adds a second list entry and leaves the outcome of the
	 * second register call to EventBus.
	 */
	public void addGlobalListener(Object listener) {
		globalListeners.add(listener);
		EventBus.getDefault().register(listener);
	}

	@Override
	public ImageManager imageManager() {
		// Double-checked creation that locks on ImageManager.class, so threads racing on the first
		// call end up sharing one UILImageManagerImpl.
		if (mImageManager == null) {
			synchronized (ImageManager.class) {
				if (mImageManager == null) {
					mImageManager = new UILImageManagerImpl();
				}
			}
		}

		return mImageManager;
	}

	@Override
	public ConnectSDKManager connectSDKManager() {
		if (mConnectSDKManager == null) {
			mConnectSDKManager = new ConnectSDKManager();
		}
		return mConnectSDKManager;
	}

	@Override
	public FontManager fontManager() {
		// Takes the application object from App.getInstance() at first use, so that must already
		// be available when fontManager() is first called.
		if (mFontManager == null) {
			mFontManager = new FontManager(App.getInstance());
		}
		return mFontManager;
	}

	@Override
	public ConfigurationManager configurationManager() {
		if (mConfigManager == null) {
			mConfigManager = new ConfigurationManager();
		}

		return mConfigManager;
	}

	@Override
	public ContentManager contentManager() {
		if (mContentManager == null) {
			mContentManager = new ContentManager();
		}

		return mContentManager;
	}

	@Override
	public RequestExecutor requestExecutor() {
		return requestExecutor;
	}

	public void setRequestExecutor(RequestExecutor requestExecutor) {
		this.requestExecutor = requestExecutor;
	}

	@Override
	public ApiClient apiClient() {
		return apiClient;
	}

	public void setApiClient(ApiClient client) {
		this.apiClient = client;
	}

	@Override
	public DownloadsManager downloadsManager() {
		return downloadsManager;
	}

	public void setDownloadsManager(DownloadsManager downloadsManager) {
		this.downloadsManager = downloadsManager;
	}

	@Override
	public LocalContentManager localContentManager() {
		// Returns the LocalContentManager field, which is separate from mContentManager returned
		// by contentManager().
		return contentManager;
	}

	@Override
	public ConnectivityMonitor connectivityMonitor() {
		return connMonitor;
	}

	public void setConnectivityMonitor(ConnectivityMonitor monitor) {
		this.connMonitor = monitor;
	}

	/**
	 * Despite the name, this sets the LocalContentManager returned by localContentManager(), not
	 * the lazily built ContentManager.
	 */
	public void setContentManager(LocalContentManager contentManager) {
		this.contentManager = contentManager;

	}
}
