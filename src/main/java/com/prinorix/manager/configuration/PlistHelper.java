/*
 * Loads a property-list settings asset and fills an AppConfiguration from it. Both public entry
 * points run the same path with a different asset name: the asset is parsed into an NSDictionary,
 * then handed to a PListLoader. That loader gets a string resolver and a resolver backed by the
 * same root's "constants" and "theme" dictionaries, so values in the file can point at those
 * entries. The target asset name is fixed once, at class initialisation, from Common.isTV(). An
 * asset that can't be opened or parsed ends in IllegalStateException rather than a partly filled
 * configuration.
 */
package com.prinorix.manager.configuration;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.prinorix.app.Common;
import com.prinorix.device.DeviceInfo;
import com.prinorix.manager.configuration.plist.DictReferenceResolver;
import com.prinorix.manager.configuration.plist.PListLoader;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import timber.log.Timber;

public class PlistHelper
{
    // path to default asset plist
    private static final String PATH_DEFAULT_PLIST = "default_settings.plist";

    // path to target asset plist
    private static final String PATH_TARGET_DEFAULT = "settings.plist";
    private static final String PATH_TARGET_PLIST_TV = "tv" + File.separator + "settings.plist";
    /**
     * Evaluated once when the class is initialised: on TV this is the settings.plist inside the tv
     * asset folder, otherwise the top-level settings.plist.
     */
    private static final String PATH_TARGET_PLIST = Common.isTV() ? PATH_TARGET_PLIST_TV : PATH_TARGET_DEFAULT;

    public void loadDefaultPlist(@NonNull Context context, @NonNull AppConfiguration configuration)
    {
        // just loading different configuration module here
        loadPlist(context, configuration, PATH_DEFAULT_PLIST);
    }

    public void loadTargetPlist(@NonNull Context context, @NonNull AppConfiguration configuration)
    {
        // just loading different configuration module here
        loadPlist(context, configuration, PATH_TARGET_PLIST);
    }

    /**
     * Parses the named asset and applies it to configuration, throwing IllegalStateException if no
     * dictionary is obtained.
     */
    private void loadPlist(@NonNull Context context, @NonNull AppConfiguration configuration, String filename)
    {
        NSDictionary rootDict = null;

        if (rootDict == null)
        {
            Timber.i("loading configuration from assets");

            rootDict = loadDictFromAssets(context, filename);
        }

        if (rootDict == null)
        {
            throw new IllegalStateException("dict " + filename + " could not be loaded");
        }

        loadDictionary(context, rootDict, configuration);
    }

    @NonNull
    private NSDictionary loadDictFromAssets(Context context, String assetName)
    {
        AssetManager am = context.getAssets();

        // try-with-resources closes the asset stream whether parsing succeeds or fails. Any
        // exception is rethrown as IllegalStateException with the cause attached, so this method
        // never returns null. That includes a ClassCastException when the plist root is not a
        // dictionary.
        try (InputStream inputStream = am.open(assetName))
        {
            return ((NSDictionary) PropertyListParser.parse(inputStream));
        }
        catch (Exception e)
        {
            throw new IllegalStateException("config file " + assetName + " is missing", e);
        }
    }

    @Nullable
    private NSDictionary loadDictFromFile(String filename)
    {
        // reads a plist with the given name from the public Documents directory
        File externalConfig = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), filename);
        // A missing file, an I/O error or a parse failure is only logged, and each falls through
        // to return null instead of throwing.
        if (externalConfig.exists())
        {
            try
            {
                return ((NSDictionary) PropertyListParser.parse(externalConfig));
            }
            catch (IOException e)
            {
                Timber.w("couldn't read external config file %1$s", filename);
                Timber.e(e);
            }
            catch (Exception e)
            {
                Timber.w("external config file %1$s is damaged", filename);
                Timber.e(e);
            }
        }
        else
        {
            Timber.i("couldn't find external config file at %1$s", externalConfig.getAbsolutePath());
        }

        return null;
    }

    /**
     * Both resolvers are registered on the loader before loadObjectFromDict fills the
     * configuration's fields.
     */
    private void loadDictionary(@NonNull Context context, @NonNull NSDictionary rootDict, @NonNull AppConfiguration configuration)
    {
        PListLoader loader = new PListLoader();

        loader.addReferenceResolver(PListLoader.newStringReferenceResolver(context));

        // some parts are using references here. make sure references live somewhere
        loader.addReferenceResolver(prepareConstantsReferenceResolver(rootDict, context));

        loader.loadObjectFromDict(configuration, rootDict);
    }

    /**
     * Missing "constants" or "theme" keys make get return null, which the casts pass through. A
     * value that is not a dictionary fails the cast. The content_thumb_width override replaces
     * whatever the plist holds with this device's thumbnail size from DeviceInfo.
     */
    @NonNull
    private DictReferenceResolver prepareConstantsReferenceResolver(@NonNull NSDictionary rootDict, Context context)
    {
        // references are resolved against the "constants" and "theme" dictionaries
        DictReferenceResolver constantResolver = PListLoader.newDictReferenceResolver(((NSDictionary) rootDict.get("constants")), ((NSDictionary) rootDict.get("theme")));

        // override content_thumb_width with the value calculated on device
        constantResolver.registerOverride("content_thumb_width", NSObject.wrap(new DeviceInfo(context).getThumbnailSize()));

        return constantResolver;
    }
}
