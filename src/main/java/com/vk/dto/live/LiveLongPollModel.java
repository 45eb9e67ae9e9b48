package com.vk.dto.live;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A live video's long-poll answer: the events since the last one and the next ts, or failed. */
public class LiveLongPollModel {

    public final boolean failed;
    public final int ts;
    public final List<LiveEventModel> events = new ArrayList<>();

    public LiveLongPollModel(JSONObject json, int ownerId, int videoId) {
        failed = json.optInt("failed") != 0;
        ts = json.optInt("ts");
        JSONArray items = json.optJSONArray("events");
        for (int i = 0; items != null && i < items.length(); i++) {
            events.add(new LiveEventModel(items.optJSONObject(i), ownerId, videoId));
        }
    }
}
