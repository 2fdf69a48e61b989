package seven.emomusic.music.sh;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Information about the installed application.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /**
     * Gets the version name from the package manager.
     *
     * @param context The context
     * @return The version name (i.e. '4.0.11'), or "" if it is not available
     */
    public static String getVersionName(Context context) {
        try {
            String versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName != null ? versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
