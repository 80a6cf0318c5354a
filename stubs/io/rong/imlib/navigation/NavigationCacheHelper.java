// Stand-in for the IM client SDK's navigation cache (io.rong.imlib.navigation), written from this project's callers.
package io.rong.imlib.navigation;

import android.content.Context;

public class NavigationCacheHelper {

    /** The in-process IM server is never a private cloud. */
    public static boolean getPrivateCloudConfig(Context context) {
        return false;
    }
}
