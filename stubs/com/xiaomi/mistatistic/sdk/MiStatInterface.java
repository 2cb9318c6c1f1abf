/* Stand-in for the Xiaomi MiStat analytics service: page start and page end are only logged. */
package com.xiaomi.mistatistic.sdk;

import android.content.Context;
import android.util.Log;

public class MiStatInterface {
    private static final String TAG = "MiStat";

    public static void recordPageStart(Context context, String pageName) {
        Log.i(TAG, "page start: " + pageName);
    }

    public static void recordPageEnd() {
        Log.i(TAG, "page end");
    }
}
