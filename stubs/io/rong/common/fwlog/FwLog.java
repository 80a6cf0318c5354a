// Stand-in for the IM client SDK's structured log (io.rong.common.fwlog), written from this project's callers.
package io.rong.common.fwlog;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes one record per call to android.util.Log under the record's tag: a JSON object pairing
 * the "|"-separated keys with the values in order, plus the level and type.
 */
public class FwLog {

    public static void write(int level, int type, String tag, String keys, Object... values) {
        JSONObject record = new JSONObject();
        try {
            record.put("level", level);
            record.put("type", type);
            String[] names = keys == null || keys.isEmpty() ? new String[0] : keys.split("\\|");
            int count = values == null ? 0 : values.length;
            for (int i = 0; i < names.length; i++) {
                record.put(names[i], i < count && values[i] != null ? values[i] : JSONObject.NULL);
            }
        } catch (JSONException e) {
            Log.e("FwLog", "write " + tag + " " + e.getMessage());
        }
        Log.i(tag == null ? "FwLog" : tag, record.toString());
    }
}
