/*
 * The constructor turns the waiverInfos array into Waiver objects, in array order. getWaiverList
 * then hands out that same list each time. A null array gives an empty list, and a missing
 * waiverType or waiverLocale becomes null.
 */
package com.pelvivio.passport.server;

import com.pelvivio.passport.data.Waiver;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the "waiverInfos" of the client configuration:
 * [{"waiverType":"...","waiverId":1,"waiverLocale":"en_US"}, ...].
 */
public class WaiverInfosParser {

    private final ArrayList<Waiver> waiverList = new ArrayList<>();

    public WaiverInfosParser(JSONArray waiverInfos) throws JSONException {
        for (int i = 0; waiverInfos != null && i < waiverInfos.length(); i++) {
            JSONObject info = waiverInfos.getJSONObject(i);
            // A missing or JSON-null waiverId gives a null Long, not 0.
            Long waiverId = info.has("waiverId") && !info.isNull("waiverId") ? info.getLong("waiverId") : null;
            waiverList.add(new Waiver(info.optString("waiverType", null), waiverId,
                    info.optString("waiverLocale", null)));
        }
    }

    public ArrayList<Waiver> getWaiverList() {
        return waiverList;
    }
}
