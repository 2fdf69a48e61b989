package seven.emomusic.music.sh;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.NavUtils;

import com.actionbarsherlock.app.ActionBar;

/**
 * Helpers for the action bar and its "up" navigation.
 */
public final class ActionBarUtils {

    /** The dashboard activity that "up" may lead to */
    private static final String DASHBOARD_CLASS = "seven.emomusic.music.sh.Dashboard_000";

    private ActionBarUtils() {
    }

    /**
     * Gets the theme of the activity (or the application's theme when the activity has none).
     *
     * @param activity The activity
     * @return The theme resource id, or 0 if it is not known
     */
    public static int getThemeId(Activity activity) {
        try {
            return activity.getPackageManager()
                    .getActivityInfo(activity.getComponentName(), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Gets the title shown for the activity.
     *
     * @param activity The activity
     * @param themeId The activity's theme id
     * @return The activity title, or the application name when it has none
     */
    public static String getTitle(Activity activity, int themeId) {
        CharSequence title = activity.getTitle();
        if (title == null || title.length() == 0) {
            return activity.getString(R.string.app_name);
        }
        return title.toString();
    }

    /**
     * Shows or hides the home button as "up".
     *
     * @param actionBar The action bar
     * @param homeAsUp true to show the home button as "up"
     */
    public static void setHomeAsUp(ActionBar actionBar, boolean homeAsUp) {
        actionBar.setHomeButtonEnabled(homeAsUp);
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    /**
     * Gets the class of the parent activity named in the manifest.
     *
     * @param activity The activity
     * @return The parent activity class, or null if there is none or it is not in the application
     */
    public static Class<?> getUpClass(Activity activity) {
        String parentName = NavUtils.getParentActivityName(activity);
        if (parentName == null || needsUpClass(parentName)) {
            return null;
        }
        try {
            return Class.forName(parentName);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Checks whether the named parent class must be replaced by another up class.
     *
     * @param className The class name of the parent activity
     * @return true if the class is not in the application
     */
    public static boolean needsUpClass(String className) {
        try {
            Class.forName(className);
            return false;
        } catch (ClassNotFoundException e) {
            return true;
        }
    }

    /**
     * Checks whether "up" may lead to the dashboard.
     *
     * @return true if the application has a dashboard activity
     */
    public static boolean canNavigateToDashboard() {
        return !needsUpClass(DASHBOARD_CLASS);
    }
}
