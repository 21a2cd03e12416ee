/*
 * Wraps Flurry analytics behind static methods that each skip their Flurry call until init has set
 * the shared App flag analyticsInitialized, so init must run before event, user or session calls
 * take effect. The two helper loggers turn raw numbers into coarse range labels, add the user
 * state from App, and log through the map form of logEvent, so they too are dropped before init.
 */
package com.prinorix.manager;

import android.content.Context;

import com.prinorix.app.App;
import com.prinorix.entity.CODESContentObject;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public class AnalyticsManager {

    /**
     * Wraps the single key and value in a one-entry map so Flurry receives the same parameter form
     * as the map overload.
     */
    public static void logEvent(String eventStr, String key, String value){
        if (App.getInstance().analyticsInitialized) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(key, value);
            FlurryAgent.logEvent(eventStr, map);
        }
    }


    public static void logEvent(String eventStr, HashMap<String, String> dataMap){
        if (App.getInstance().analyticsInitialized) {
            FlurryAgent.logEvent(eventStr, dataMap);
        }
    }

    public static void logEvent(String eventStr){
        if (App.getInstance().analyticsInitialized) {
            FlurryAgent.logEvent(eventStr);
        }
    }

    public static void setUserId(String userId){
        if (App.getInstance().analyticsInitialized) {
            FlurryAgent.setUserId(userId);
        }
    }

    public static void setPulseEnabled(Boolean enabled){
        if (App.getInstance().analyticsInitialized) {
            FlurryAgent.setPulseEnabled(enabled);
        }
    }

    /**
     * The flag is set only after FlurryAgent.init returns, so if init throws the flag stays false
     * and every guarded method keeps skipping.
     */
    public static void init(final Context context, String key){
        FlurryAgent.init(context, key);
        App.getInstance().analyticsInitialized = true;
    }

    public static void onStartSession(final Context context){
        // Also needs ConfigurationManager constants, because the session key comes from
        // getFlurryApiKeyAndroid rather than the key given to init.
        if (ConfigurationManager.getConstants() != null && App.getInstance().analyticsInitialized )
        FlurryAgent.onStartSession(context, ConfigurationManager.getConstants().getFlurryApiKeyAndroid());
    }


    public static void onEndSession(final Context context){
        if (App.getInstance().analyticsInitialized )
            FlurryAgent.onEndSession(context);
    }

    public static void onPageView(){
        if (App.getInstance().analyticsInitialized )
            FlurryAgent.onPageView();
    }

    public static void onError(String arg1, String arg2, String arg3){
        if (App.getInstance().analyticsInitialized )
            FlurryAgent.onError(arg1, arg2, arg3);
    }



    /**
     * Maps the content index to a label: 0 gives N/A, 1 to 3 their own digit, then the ranges
     * 4-10, 11-20, 21-30 and 31-Max. A negative index matches no branch and keeps the initial N/A.
     * Example: index 15 logs Index as 11-20 together with the current user state.
     */
    public static void logSelectContentEvent(String flurryKey, CODESContentObject obj){
        String state = App.getInstance().getUserState();
        String index = "N/A";
        Integer contentIndex = obj.getContentIndex();

        if (contentIndex == 0){
            index = "N/A";

        }else if(contentIndex == 1){
            index = "1";

        }else if(contentIndex == 2){
            index = "2";

        }else if(contentIndex == 3){
            index = "3";

        }else if(contentIndex >= 4 && contentIndex <= 10){
            index = "4-10";

        }else if(contentIndex >= 11 && contentIndex <= 20){
            index = "11-20";

        }else if(contentIndex >= 21 && contentIndex <= 30){
            index = "21-30";

        }else if(contentIndex >= 31){
            index = "31-Max";
        }

        HashMap<String, String> metadata = new HashMap<String,String>();
        metadata.put("Index", index);
        metadata.put("User State", state);
        AnalyticsManager.logEvent(flurryKey, metadata);
    }

    /**
     * Labels position by range: 0 or below gives N/A, and 45 gives 31-60. Completed is Yes when
     * duration minus position is zero or less, so position 120 with duration 120 counts as
     * finished, while 119 does not.
     */
    public static void logVideoFinished(int position, int duration){
        String video_time = "N/A";
        if (position == 0){
            video_time = "N/A";

        }else if(position >= 1 && position <= 10){
            video_time = "1-10";

        }else if(position >= 11 && position <= 30){
            video_time = "11-30";

        }else if(position >= 31 && position <= 60){
            video_time = "31-60";

        }else if(position >= 61 && position <= 300){
            video_time = "61-300";

        }else if(position >= 301 && position <= 600){
            video_time = "301-600";

        } else if(position >= 601 && position <= 3000){
            video_time = "601-3000";

        } else if(position >= 3001){
            video_time = "> 3000";
        }
        String state = App.getInstance().getUserState();
        // A position past the duration also gives a negative remainder here, which is still
        // reported as completed.
        int left = duration-position;
        String finished = "No";
        if (left <= 0){
            finished = "Yes";
        }


        HashMap<String, String> metadata = new HashMap<String,String>();
        metadata.put("Time Watched in Seconds", video_time);
        metadata.put("Completed Video",finished);
        metadata.put("User State", state);
        AnalyticsManager.logEvent("Finished Watching Video", metadata);
    }

}
