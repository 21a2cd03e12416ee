/*
 * Calls MediaPlayer methods by name through reflection on the player's runtime class, so methods
 * outside the compiled API (a two-flag getMetadata, suspend, resume) can still be tried. Every
 * helper swallows a missing method, an access failure or an exception thrown by the target, and
 * reports it through its return value: null from getMetadata and false from the others. pause and
 * start count any result other than Boolean.FALSE as success, while suspend and resume read the
 * returned value itself as a boolean.
 */
package com.prinorix.ui.view.adsvideo;

import android.media.MediaPlayer;
import android.media.Metadata;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MediaPlayerInternals {
    public static android.media.Metadata getMetadata(MediaPlayer mp, boolean update_only, boolean apply_filter) {
        Metadata metadata = null;
        try {
            // getMethod finds only public methods, declared or inherited, so a getMetadata that is
            // not public ends in the NoSuchMethodException branch and null is returned.
            Method method  = mp.getClass().getMethod("getMetadata", boolean.class, boolean.class);
            metadata = (Metadata)method.invoke(mp, update_only, apply_filter);
        }catch (NoSuchMethodException ignored) {
        } catch (IllegalAccessException ignored) {
        } catch (InvocationTargetException ignored) {
        }

        return metadata;
    }

    public static boolean suspend(MediaPlayer mp) {
        boolean isInvoked = false;
        try {
            Method method  = mp.getClass().getMethod("suspend");
            isInvoked = (boolean)method.invoke(mp);
        }catch (NoSuchMethodException ignored) {
        } catch (IllegalAccessException ignored) {
        } catch (InvocationTargetException ignored) {
        }

        return isInvoked;
    }

    public static boolean pause(MediaPlayer mp) {
        boolean isInvoked = false;
        try {
            Method method  = mp.getClass().getMethod("pause");
            // A void pause makes invoke return null, and null is not Boolean.FALSE, so any call
            // that completes without throwing counts as invoked.
            isInvoked = !Boolean.FALSE.equals(method.invoke(mp));
        }catch (NoSuchMethodException ignored) {
        } catch (IllegalAccessException ignored) {
        } catch (InvocationTargetException ignored) {
        }

        return isInvoked;
    }

    public static boolean start(MediaPlayer mp) {
        boolean isInvoked = false;
        try {
            Method method  = mp.getClass().getMethod("start");
            isInvoked = !Boolean.FALSE.equals(method.invoke(mp));
        }catch (NoSuchMethodException ignored) {
        } catch (IllegalAccessException ignored) {
        } catch (InvocationTargetException ignored) {
        }

        return isInvoked;
    }

    public static boolean resume(MediaPlayer mp) {
        boolean isInvoked = false;
        try {
            Method method  = mp.getClass().getMethod("resume");
            isInvoked = (boolean)method.invoke(mp);
        }catch (NoSuchMethodException ignored) {
        } catch (IllegalAccessException ignored) {
        } catch (InvocationTargetException ignored) {
        }

        return isInvoked;
    }
}
