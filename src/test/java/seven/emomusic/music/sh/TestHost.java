package seven.emomusic.music.sh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the app under Robolectric, which runs no services by itself: one
 * live instance per service class gets every startService intent of the app as onStartCommand,
 * and binds to the audio and cache services connect to those instances' binders.
 */
final class TestHost {
    /** Actions that only bind (the services take no start command for them) */
    private static final String[] BIND_ACTIONS = {
        "seven.emomusic.music.sh.audio.action.START", "seven.emomusic.music.sh.AudioCache.action.START"
    };

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    ActivityController<Audio44525> controller;
    Audio44525 activity;

    /**
     * Launches the launcher activity, with its services bound, and runs it until it is idle. The
     * playlist manager's static status starts at NONE, as in a new process.
     */
    static TestHost launch() {
        try {
            Field status = Audio44525_PlaylistManager.class.getDeclaredField("status");
            status.setAccessible(true);
            status.set(null, PlaylistStatus.NONE);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        TestHost host = new TestHost();
        host.bindable(AudioService.class, BIND_ACTIONS[0], "seven.emomusic.music.sh.audio.action.PLAY");
        host.bindable(AudioCacheService.class, BIND_ACTIONS[1]);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(host.app, Audio44525.class);
        host.controller = Robolectric.buildActivity(Audio44525.class, intent).setup();
        host.activity = host.controller.get();
        host.pump();
        return host;
    }

    /** Lets binds with these actions connect to the live instance of the service class. */
    private void bindable(Class<? extends Service> cls, String... actions) {
        Service service = service(cls);
        ComponentName name = new ComponentName(app, cls);
        for (String action : actions) {
            Intent intent = new Intent(action).setComponent(name);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name,
                    service.onBind(intent));
        }
    }

    /** Returns the live instance of the service class, creating it when it is not running. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> c = services.get(cls);
        if (c == null) {
            c = Robolectric.buildService(cls).create();
            services.put(cls, c);
        }
        return (T) c.get();
    }

    /** Idles the main looper and delivers the started services until nothing is pending. */
    void pump() {
        ShadowApplication shadowApp = shadowOf(app);
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowApp.getNextStartedService();
            if (intent == null) {
                return;
            }
            ComponentName name = intent.getComponent();
            if (name == null || isBindOnly(intent)) {
                continue;
            }
            try {
                Class<? extends Service> cls = Class.forName(name.getClassName()).asSubclass(Service.class);
                service(cls);
                ServiceController<? extends Service> c = services.get(cls);
                c.withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static boolean isBindOnly(Intent intent) {
        for (String action : BIND_ACTIONS) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** Pumps until the condition holds (for work on background threads) or the time is up. */
    boolean pumpUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Leaves the activity (onPause, onStop) and comes back (onRestart, onStart, onResume). */
    void stopAndRestart() {
        controller.pause().stop();
        pump();
        controller.restart().resume();
        pump();
    }

    /** A configuration change (rotation): the activity is recreated from its saved state. */
    void recreate() {
        controller.recreate();
        activity = controller.get();
        pump();
    }
}
