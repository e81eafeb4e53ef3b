package com.brivono.fs.trframework;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The flash progress of one firmware image in a FirmwareUpdateStatus. Its fields are kept as the
 * JSON object they were read from, so a status read back writes the same entries again.
 */
final class ImageProgress {
    private final JSONObject json;

    private ImageProgress(JSONObject json) {
        this.json = json;
    }

    /**
     * One entry per object in the JSON array under key; never null.
     */
    static ArrayList<ImageProgress> fromJson(JSONObject owner, Object key) {
        ArrayList<ImageProgress> list = new ArrayList<>();
        JSONArray array = JsonUtils.getJsonArray(owner, key.toString());
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    list.add(new ImageProgress(item));
                }
            }
        }
        return list;
    }

    JSONObject toJson() {
        return json;
    }
}
