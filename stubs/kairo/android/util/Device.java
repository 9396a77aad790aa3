/* Stand-in for the maker's in-house engine (kairo.*), which no registry serves: only the members the
 * project calls, written from those callers. */
package kairo.android.util;

import android.content.res.Configuration;

import kairo.android.ui.IApplication;

/** What the device is like. */
public class Device {

    /** True on a small screen (Android's small or normal size class). */
    public static boolean isCompact() {
        if (IApplication.getContext() == null) {
            return false;
        }
        int size = IApplication.getContext().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size <= Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }
}
