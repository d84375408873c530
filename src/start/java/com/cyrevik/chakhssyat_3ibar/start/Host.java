/*
 * Plays the Android system's part around the app under Robolectric. The constructor creates both
 * services and registers their binders. start() builds the screen. idle() repeats rounds of three
 * steps: it delivers recorded service starts, drains every busy live looper and runs queued
 * AsyncTasks, and it stops once a full round finds nothing to do. Services are created lazily, one
 * instance per requested class name, and the same instance serves both binds and starts. finish()
 * tears down the screen before the services and idles after each step so that pending callbacks
 * still run.
 */
package com.cyrevik.chakhssyat_3ibar.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrevik.chakhssyat_3ibar.Audio24943;
import com.cyrevik.chakhssyat_3ibar.AudioCacheService;
import com.cyrevik.chakhssyat_3ibar.SoundboardService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Android system's part for the app under Robolectric, which records service starts and binds
 * but does not carry them out: this creates the services that the screen binds or starts, hands
 * their binders and started intents on, and runs the loopers and background tasks until the app
 * is idle. It does no more than the system would.
 */
public class Host {

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by start(). finish() dereferences it, so start() must have run first.
     */
    public ActivityController<? extends Audio24943> screen;

    /**
     * Keyed by the requested class name, not the substitute's, so a lookup under the app's class
     * finds the substitute's instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final Map<String, Class<? extends Service>> substitutes = new LinkedHashMap<>();
    /**
     * The intents registered for binding. idle() compares started intents against them so that
     * binds are not delivered as starts.
     */
    private final List<Intent> bindIntents = new ArrayList<>();
    /**
     * Holds AsyncTask work until idle() calls runAll(), so background tasks run only when the host
     * idles.
     */
    private final PausedExecutorService tasks = new PausedExecutorService();
    /**
     * Incremented before each delivery, so start ids run 1, 2, 3 across the host's life.
     */
    private int startId;

    public Host() {
        // Comes first so that any AsyncTask executed from here on goes to the paused executor.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // The cache service first: the audio service binds it when it is created.
        bindable(new Intent(app, AudioCacheService.class));
        // isBindIntent later matches started intents with filterEquals, which takes this action
        // into account.
        bindable(new Intent("com.cyrevik.chakhssyat_3ibar.soundboard.action.START", null, app, SoundboardService.class));
    }

    private void bindable(Intent intent) {
        bindIntents.add(intent);
        // Creating the service here means its binder exists before any bind, and the same instance
        // later receives started intents too.
        Service service = service(intent.getComponent().getClassName());
        // onBind is called once, so every bind matching this intent gets this same binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /**
     * The running instance of a service, created on first use as the system would on a bind or a
     * start.
     */
    public <T extends Service> T service(Class<T> serviceClass) {
        // Looks the service up by the requested class's name. With a substitute registered, it
        // returns the subclass instance, typed as the requested class.
        return serviceClass.cast(service(serviceClass.getName()));
    }

    /**
     * Runs a test's subclass wherever the app starts or binds serviceClass; call it before the
     * service is first used.
     */
    public <T extends Service> void substitute(Class<T> serviceClass, Class<? extends T> subclass) {
        // A later call for the same class replaces the earlier subclass. An instance that already
        // exists is not replaced.
        substitutes.put(serviceClass.getName(), subclass);
    }

    private Service service(String className) {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                // A registered subclass takes precedence. Otherwise the name is loaded, and
                // asSubclass throws ClassCastException if it does not name a Service.
                Class<? extends Service> serviceClass = substitutes.get(className);
                if (serviceClass == null)
                    serviceClass = Class.forName(className).asSubclass(Service.class);
                // create() runs onCreate at once, which is why the constructor makes the cache
                // service before the audio service that binds it.
                controller = Robolectric.buildService(serviceClass).create();
            } catch (ClassNotFoundException e) {
                // A class that cannot be found is rethrown unchecked, so callers need not declare
                // ClassNotFoundException.
                throw new IllegalStateException(e);
            }
            services.put(className, controller);
        }
        return controller.get();
    }

    /**
     * Opens the screen as the launcher would and lets it settle.
     */
    public Audio24943 start() {
        return start(Audio24943.class);
    }

    /**
     * Opens the screen as a test's subclass of it.
     */
    public <A extends Audio24943> A start(Class<A> screenClass) {
        ActivityController<A> controller = Robolectric.buildActivity(screenClass).setup();
        // Stored before idling so that finish() and tests can reach the controller.
        screen = controller;
        idle();
        return controller.get();
    }

    /**
     * Leaves the screen and ends the services, as the system does once nothing binds or runs them.
     */
    public void finish() {
        // The screen goes down first, so its unbinds and stop-time work run while the services
        // still exist. The following idle() flushes whatever they posted.
        screen.pause().stop().destroy();
        idle();
        for (ServiceController<? extends Service> controller : services.values())
            controller.destroy();
        // Cleared so that a later service() call builds fresh instances instead of returning
        // destroyed ones.
        services.clear();
        idle();
    }

    /**
     * Delivers started intents to their services and runs every looper and background task until
     * nothing is left to do.
     */
    public void idle() {
        // Capped at 200 rounds so that work which keeps scheduling more work cannot hang the run.
        // Past the cap it returns quietly, even if work remains.
        for (int round = 0; round < 200; round++) {
            // Set by any delivery, looper drain or task run. Each kind of work can produce the
            // others, so only a round with none of them ends the loop.
            boolean busy = false;
            Intent intent;
            // getNextStartedService removes each intent it returns, so every start is handled
            // once.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                // Robolectric records binds among the started services: a bind is no start.
                if (!isBindIntent(intent))
                    service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
            }
            // Only loopers of live threads with pending messages are idled, and each one idled
            // counts as work for this round.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                ShadowLooper shadow = shadowOf(looper);
                if (looper.getThread().isAlive() && !shadow.isIdle()) {
                    shadow.idle();
                    busy = true;
                }
            }
            // runAll returns how many tasks ran. Their onPostExecute calls are posted to the main
            // looper, which the next round drains.
            if (tasks.runAll() > 0)
                busy = true;
            if (!busy)
                return;
        }
    }

    /**
     * filterEquals ignores extras, so a started intent that carries extras still matches its bind
     * intent.
     */
    private boolean isBindIntent(Intent intent) {
        for (Intent bindIntent : bindIntents)
            if (bindIntent.filterEquals(intent))
                return true;
        return false;
    }

    /**
     * The texts that a view shows, its text views' in order, joined by " | ".
     */
    public static String text(View view) {
        // A TextView's text is returned whole, so subclasses such as Button are never descended
        // into.
        if (view instanceof TextView)
            return ((TextView) view).getText().toString();
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String child = text(group.getChildAt(i));
                // Empty texts are skipped so that separators never double. For example, children
                // "A", "" and "B" give "A | B".
                if (child.length() > 0)
                    text.append(text.length() > 0 ? " | " : "").append(child);
            }
        }
        // A view that is neither a TextView nor a ViewGroup gives an empty string.
        return text.toString();
    }
}
