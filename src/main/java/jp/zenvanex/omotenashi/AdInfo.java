/*
 * Holds one ad entry parsed from an Ad API response. buildFromJsonString turns a JSON array of
 * objects into AdInfo instances tagged with the requested ad type, and getDescription turns such
 * an array back into indented JSON for logging. Each instance is immutable, and its hash is
 * derived from the URL once, at construction.
 */
package jp.zenvanex.omotenashi;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdInfo {
    private final int mId;
    @NonNull
    private final String mUrl;
    @NonNull
    private final String mHash;
    @NonNull
    private final String mType;
    private final int mPriority;

    public AdInfo(int id, @NonNull String url, @NonNull String type, int priority) {
        mId = id;
        mUrl = url;
        // The hash is computed from the image URL here, so two entries with the same URL share a
        // hash whatever their id or type.
        mHash = Hash.string2MD5(url);
        mType = type;
        mPriority = priority;
    }

    /**
     * Returns null rather than a partial array when the text is not a JSON array or any element
     * lacks "id" or "image_url", because the JSONException is caught outside the loop.
     */
    @Nullable
    public static AdInfo[] buildFromJsonString(String jsonString, String type) {
        try {
            final JSONArray root = new JSONArray(jsonString);
            final AdInfo[] infos = new AdInfo[root.length()];
            for (int i = 0; i < root.length(); i++) {
                final JSONObject json = (JSONObject) root.get(i);

                final int id = json.getInt("id");
                final String url = json.getString("image_url");
                // isNull is true both for a missing key and for an explicit JSON null, so either
                // gives priority 1; e.g. {"id":5,"image_url":"..."} yields priority 1.
                final int priority = json.isNull("priority") ?
                        1 : json.getInt("priority");
                infos[i] = new AdInfo(id, url, type, priority);
            }
            return infos;
        } catch (JSONException e) {
            OmoteLog.printStackTrace(e);
        }
        return null;
    }

    public int getId() {
        return mId;
    }

    @NonNull
    public String getUrl() {
        return mUrl;
    }

    @NonNull
    public String getHash() {
        return mHash;
    }

    @NonNull
    public String getType() {
        return mType;
    }

    public int getPriority() {
        return mPriority;
    }

    @NonNull
    public static String getDescription(@NonNull AdInfo[] infoArray) {
        String s = "Invalid AdInfo";
        try {
            final JSONArray jsonArray = new JSONArray();
            for (AdInfo info : infoArray) {
                final JSONObject jsonInfo = new JSONObject();
                jsonInfo.put("id", info.getId());
                jsonInfo.put("url", info.getUrl());
                jsonInfo.put("hash", info.getHash());
                jsonInfo.put("type", info.getType());
                jsonInfo.put("priority", info.getPriority());
                jsonArray.put(jsonInfo);
            }
            // Output keys differ from the input: the URL is written as "url", not "image_url", and
            // the hash is added. If any put fails, s keeps "Invalid AdInfo".
            s = jsonArray.toString(4);
        } catch (JSONException ignored) {
            // ignored.
        }
        return s;
    }
}
