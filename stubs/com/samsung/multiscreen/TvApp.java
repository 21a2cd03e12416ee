/*
 * Each command passes through handle, which splits it at the first "://" into a scheme and a
 * value, sends the media schemes to play and the "state" values to state, and builds the state
 * reply last, after the command has taken effect. Playback time is kept as positionMs plus the
 * time since resumedAt while playing, so seek, play and playpause each set both.
 */
package com.samsung.multiscreen;

import android.os.SystemClock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app running on the TV. It takes the app's "kind://value" commands and keeps
 * what it plays (video or radio, by id), whether it plays, the position and the like, and the show
 * and sign-in token it was last sent. It answers {"result":"success"}, adding the state for
 * "state://retrieve". It knows ids only: names and pictures are empty and the duration is "false"
 * (unknown), as the app's readers allow.
 */
final class TvApp {

    final String id;
    private String kind;
    private String mediaId;
    private String show;
    private String token;
    private boolean playing;
    private boolean liked;
    private long positionMs;
    private long resumedAt;

    TvApp(String id) {
        this.id = id;
    }

    String handle(String command) {
        int sep = command.indexOf("://");
        String scheme = sep < 0 ? command : command.substring(0, sep);
        String value = sep < 0 ? "" : command.substring(sep + 3);
        switch (scheme) {
            case "video":
            case "station":
                play(scheme.equals("video") ? "video" : "radio", value);
                break;
            case "show":
                show = value;
                break;
            case "token":
                token = value;
                break;
            case "state":
                if (!state(value)) {
                    return "{\"result\":\"error\",\"error\":\"unknown command\"}";
                }
                break;
            default:
                return "{\"result\":\"error\",\"error\":\"unknown command\"}";
        }
        if (!command.equals("state://retrieve")) {
            return "{\"result\":\"success\"}";
        }
        try {
            return new JSONObject().put("result", "success").put("state", stateJson()).toString();
        } catch (JSONException e) {
            return "{\"result\":\"error\"}";
        }
    }

    private boolean state(String value) {
        if (value.startsWith("seek/")) {
            seek(Long.parseLong(value.substring(5)) * 1000);
            return true;
        }
        switch (value) {
            case "initialize":
            case "close":
                kind = null;
                playing = false;
                return true;
            case "retrieve":
                return true;
            case "playpause":
                positionMs = position();
                playing = kind != null && !playing;
                resumedAt = SystemClock.elapsedRealtime();
                return true;
            case "rewind":
            case "next":
            case "previous":
                seek(0);
                return true;
            case "like":
                liked = !liked;
                return true;
            default:
                return false;
        }
    }

    private void play(String kind, String mediaId) {
        this.kind = kind;
        this.mediaId = mediaId;
        liked = false;
        playing = true;
        seek(0);
    }

    private void seek(long ms) {
        positionMs = ms;
        resumedAt = SystemClock.elapsedRealtime();
    }

    private long position() {
        return playing ? positionMs + SystemClock.elapsedRealtime() - resumedAt : positionMs;
    }

    private JSONObject stateJson() throws JSONException {
        JSONObject state = new JSONObject().putOpt("show", show).putOpt("token", token);
        if (kind != null) {
            JSONObject media = new JSONObject()
                    .put("state", "active").put("id", mediaId).put("thumbnail_url", "")
                    .put("duration", "false").put("progress", position() / 1000)
                    .put("is_playing", playing);
            if (kind.equals("radio")) {
                media.put("track_name", "").put("artist_name", "").put("album_name", "").put("is_liked", liked);
            } else {
                media.put("name", "").put("parent_name", "");
            }
            state.put(kind, media);
        }
        return state;
    }
}
