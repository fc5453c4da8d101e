/*
 * Acts as the device around the app under Robolectric. The constructor starts local register and
 * FCM servers on free ports, points the ion.hosts property at them, enrolls this app's token, and
 * records exceptions from any thread. step() is one turn: it rethrows a recorded crash, idles the
 * main looper 10 ms, launches this app's activities, answers the capture consent, starts and stops
 * services, drops finishing activities and grants permission requests. until and run repeat step
 * with 10 ms sleeps in between; stop tears everything down and then rethrows the first crash.
 */
package com.koushikdutta.inkwire;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.compat.Compatibility;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.ion.Ion;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import standin.FcmServer;
import standin.RegisterServer;

/**
 * Plays the device's part that Robolectric does not: runs the stand-in servers that the app reaches,
 * creates the activities and services that the app starts, answers the screen-capture consent with
 * a media projection, and idles the main looper while the app's threads work.
 */
public class Device {
    /**
     * The one application that every activity, service and system lookup here goes through.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication shadowApp = shadowOf(app);
    RegisterServer register;
    FcmServer fcm;
    /**
     * Kept in launch order; activity() searches it from the newest end.
     */
    final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * One controller per service class, so a second start reaches the running instance, as on a
     * device.
     */
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** Intents the app started that no class of this app handles (share chooser, consent). */
    final List<Intent> outside = new ArrayList<>();
    /** Whether the user grants the screen-capture consent. */
    boolean grantCapture = true;
    /**
     * Filled by the projection from consentData, so tests can check that ending a share stopped
     * it.
     */
    public final List<String> projectionCalls = new ArrayList<>();
    /**
     * getLastRequestedPermission keeps returning the same request, so this set stops step from
     * answering it on every turn.
     */
    final Set<ShadowActivity.PermissionsRequest> answered = new HashSet<>();
    /** What the app's threads threw: on a device each would end the app. */
    final List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());

    public Device() throws Exception {
        // Port 0 lets each server pick a free port, read back with getPort.
        register = new RegisterServer(0);
        fcm = new FcmServer(0);
        // Comma-separated host=address:port entries, one per server; with the register server on
        // port 5000 the first entry ends in ":5000".
        System.setProperty("ion.hosts", "api.example=127.0.0.1:" + register.getPort()
                + ",fcm.googleapis.com=127.0.0.1:" + fcm.getPort());
        // Enrolls this device's token with the FCM server so that pushes sent to it reach this
        // app.
        fcm.addDevice(FirebaseInstanceId.getInstance().getToken(), app);
        // A device applies the media projection's callback rule only to apps that target SDK 34
        // or later; Robolectric applies every compat change whatever the target.
        Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.emptySet(), Collections.singleton(269849258L)));
        // An exception on any thread is recorded rather than lost; checkCrashes turns the first
        // one into a failure at the next step or at stop.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
    }

    void checkCrashes() {
        if (!crashes.isEmpty())
            throw new AssertionError("the app crashed", crashes.get(0));
    }

    public void stop() {
        // Loops over copies because finish removes entries from activities while it runs.
        for (ActivityController<? extends Activity> c : new ArrayList<>(activities))
            finish(c);
        for (ServiceController<? extends Service> c : new ArrayList<>(services.values()))
            c.destroy();
        services.clear();
        register.stop();
        fcm.stop();
        // Overrides and the handler are reset so the next test starts without them; crashes are
        // checked last, so one thrown during teardown still fails the test.
        Compatibility.clearOverrides();
        Thread.setDefaultUncaughtExceptionHandler(null);
        checkCrashes();
    }

    @SuppressWarnings("unchecked")
    <T extends Activity> T launch(Intent intent) {
        try {
            // The intent must name an explicit component, whose class is loaded by name; setup()
            // takes the activity through create, start and resume.
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
            activities.add(c);
            return c.get();
        }
        catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    <T extends Activity> T activity(Class<T> cls) {
        // Newest first: with two AccessingActivity instances open, the later one is returned.
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i).get();
            if (cls.isInstance(a))
                return cls.cast(a);
        }
        return null;
    }

    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> c = services.get(cls);
        return c == null ? null : cls.cast(c.get());
    }

    void finish(ActivityController<? extends Activity> c) {
        activities.remove(c);
        // The same order a finishing activity goes through: pause, stop, destroy.
        c.pause().stop().destroy();
    }

    /** The projection that the system hands out once the user grants the consent. */
    public Intent consentData() {
        // Reports itself valid, passes every virtual display flag through unchanged and records
        // each stop call.
        IMediaProjection projection = new IMediaProjection.Default() {
            @Override
            public void stop() {
                projectionCalls.add("stop");
            }

            @Override
            public boolean isValid() {
                return true;
            }

            @Override
            public int applyVirtualDisplayFlags(int flags) {
                return flags;
            }
        };
        // The binder carries the projection under the extra name that MediaProjectionManager reads
        // from a consent result.
        Binder binder = new Binder();
        binder.attachInterface(projection, "android.media.projection.IMediaProjection");
        Intent data = new Intent();
        data.putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return data;
    }

    @SuppressWarnings("unchecked")
    void startService(Intent intent) throws Exception {
        String name;
        // An implicit intent is resolved through the package manager to the service this app
        // declares for it.
        if (intent.getComponent() != null) {
            name = intent.getComponent().getClassName();
        }
        else {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            name = info.serviceInfo.name;
        }
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
        ServiceController<? extends Service> c = services.get(cls);
        // Only a service not yet running is created; later starts just deliver another start
        // command, as the system does.
        if (c == null) {
            c = Robolectric.buildService(cls, intent).create();
            services.put(cls, c);
        }
        // Every start command uses flags 0 and start id 1.
        c.withIntent(intent).startCommand(0, 1);
    }

    /** Sends a push through the FCM stand-in, as a sender would. */
    public Future<String> push(String to, Map<String, String> data) {
        // The body is {"to": token, "data": {...}}; the future completes with the server's reply
        // text.
        JsonObject push = new JsonObject();
        push.addProperty("to", to);
        JsonObject json = new JsonObject();
        data.forEach(json::addProperty);
        push.add("data", json);
        return Ion.with(app).load("https://fcm.googleapis.com/fcm/send")
                .setHeader("Authorization", "key=x")
                .setJsonObjectBody(push)
                .asString();
    }

    /** One turn of the device: runs the main looper and does what the system does for the app. */
    void step() throws Exception {
        checkCrashes();
        // Advances the looper by 10 ms, so work posted with a delay of up to 10 ms runs in this
        // step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Intent intent;
        while ((intent = shadowApp.getNextStartedActivity()) != null) {
            // Activities of this app are launched at once; any other intent, such as the share
            // chooser or the capture consent, is only recorded in outside.
            if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) {
                launch(intent);
                continue;
            }
            outside.add(intent);
            // The consent intent is recognized by comparing its component with that of a freshly
            // made screen capture intent.
            if (intent.getComponent() != null && intent.getComponent().equals(
                    ((MediaProjectionManager) app.getSystemService(MEDIA_PROJECTION)).createScreenCaptureIntent().getComponent())) {
                // The result goes to the newest activity, taken to be the one that asked.
                Activity asking = activities.get(activities.size() - 1).get();
                if (grantCapture)
                    shadowOf(asking).receiveResult(intent, Activity.RESULT_OK, consentData());
                else
                    shadowOf(asking).receiveResult(intent, Activity.RESULT_CANCELED, null);
            }
        }
        // Services run after activities, so a service started by an activity launched in this step
        // starts in the same step.
        while ((intent = shadowApp.getNextStartedService()) != null)
            startService(intent);
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> e : new ArrayList<>(services.entrySet())) {
            // A service that called stopSelf is destroyed and dropped, so service() returns null
            // for it afterwards.
            if (shadowOf(e.getValue().get()).isStoppedBySelf()) {
                services.remove(e.getKey());
                e.getValue().destroy();
            }
        }
        // Stopped services are matched to running ones by class name.
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            for (Class<?> cls : new ArrayList<>(services.keySet())) {
                if (cls.getName().equals(intent.getComponent().getClassName()))
                    services.remove(cls).destroy();
            }
        }
        for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
            // Finishing activities are destroyed in the same step, so activity() stops finding
            // them.
            if (c.get().isFinishing()) {
                finish(c);
                continue;
            }
            // The user grants the permissions that the app asks for.
            ShadowActivity.PermissionsRequest request = shadowOf(c.get()).getLastRequestedPermission();
            // The results array is all zeros, which is PERMISSION_GRANTED for every permission
            // asked.
            if (request != null && answered.add(request)) {
                shadowApp.grantPermissions(request.requestedPermissions);
                c.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
            }
        }
    }

    static final String MEDIA_PROJECTION = android.content.Context.MEDIA_PROJECTION_SERVICE;

    /** Runs the device until the condition holds, for at most 20 seconds. */
    public void until(String what, BooleanSupplier condition) throws Exception {
        // Wall-clock time, 20000 ms; the condition is checked after each step, so even one that
        // already holds costs one step.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            step();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(10);
        }
    }

    /** Runs the device for a while, for things that must not happen. */
    void run(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Unlike until, nothing ends the loop early; callers check afterwards that nothing
        // happened.
        while (System.currentTimeMillis() < end) {
            step();
            Thread.sleep(10);
        }
    }
}
