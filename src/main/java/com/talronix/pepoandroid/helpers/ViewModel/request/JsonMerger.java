/*
 * Combines JSON objects key by key, with later keys overwriting earlier ones. merge builds a new
 * object, for example {a:1,b:2} with {b:3} gives {a:1,b:3}, and leaves the top level of both
 * inputs unmodified.
 */
package com.talronix.pepoandroid.helpers.ViewModel.request;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonMerger {
    public static JSONObject merge(JSONObject dest, JSONObject src) {
        dest = mergeInto(new JSONObject(), dest);
        dest = mergeInto(dest, src);
        return dest;
    }

    public static JSONObject mergeInto(JSONObject dest, JSONObject src) {
        // A null destination yields null, and a null source returns the destination unchanged.
        if (dest == null) {
            return null;
        } else if (src == null) {
            return dest;
        }

        for (Iterator it = src.keys(); it.hasNext(); ) {
            String key = (String) it.next();
            try {
                dest.put(key, src.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return dest;
    }
}
