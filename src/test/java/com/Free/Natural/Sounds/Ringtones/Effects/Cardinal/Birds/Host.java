/*
 * Stands in for the Android system around the app under Robolectric. start() launches the
 * manifest's launcher activity and registers the Host as current, so that HostContextShadow routes
 * binds here. pump() then repeatedly idles the main looper, hands each started-service intent to
 * deliver(), and runs IntentService worker loopers through idleWorkers() until nothing is left to
 * do. Services are created on their first start or bind through obtain(). A service is destroyed
 * when it stops itself for its latest start and no connection binds it; the threads of destroyed
 * IntentServices are joined on the next idle.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Android system's part for the app under Robolectric, and no more: it launches the
 * manifest's launcher activity, creates and runs the app's services when the app starts or binds
 * them, and gives MediaPlayer the media info of what the app plays.
 */
public final class Host {
    // Length the "device" reports for every track the app opens.
    public static final int TRACK_MILLIS = 2000;

    // The Host of the running test, which the app's binds go to (HostContextShadow).
    static Host current;

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each connection maps to the service it bound; destroy() refuses to destroy any service that
     * still appears here.
     */
    private final Map<ServiceConnection, ComponentName> bindings = new HashMap<>();
    /**
     * Keyed by component in creation order, so idleWorkers visits the services in the order they
     * were created.
     */
    private final Map<ComponentName, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * The most recent start id handed to each service instance, compared with the id the service
     * passes to stopSelf.
     */
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    // Worker threads of destroyed IntentServices, which finish the intent they are on.
    private final List<Thread> endingWorkers = new ArrayList<>();
    private ActivityController<? extends Activity> controller;
    /**
     * One counter for every service, so each start id is unique across the whole Host.
     */
    private int startId;

    // A new Host is a new app process: no broadcast receiver, cache map or playlist of an earlier
    // one is left.
    public Host() {
        // Cleared through reflection so that no receivers, cache maps or playlist survive from an
        // earlier test.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        Audioplayer_1600124377_766916a3c2_PlaylistManager.setCurrentPlaylist(null);
    }

    public static Host launch() {
        return new Host().start(null);
    }

    // Launches the launcher activity with extra launch-intent extras (may be null).
    public Host start(Intent extras) {
        // Every data source reports a duration of TRACK_MILLIS and no preparation delay, so a
        // player can be prepared for any path.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // Set before the activity is built, so binds made during onCreate already reach this Host.
        current = this;
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Resolves the manifest's launcher activity for this package; its class name both
        // addresses the intent and picks the class to build.
        ResolveInfo info = app.getPackageManager().resolveActivity(launch, 0);
        launch.setClassName(app, info.activityInfo.name);
        if (extras != null) {
            launch.putExtras(extras);
        }
        // setup() runs the activity through create, start and resume, and the pump that follows
        // delivers whatever services those callbacks started.
        controller = Robolectric.buildActivity(activityClass(info.activityInfo.name), launch).setup();
        return pump();
    }

    public Activity activity() {
        return controller.get();
    }

    public ActivityController<? extends Activity> controller() {
        return controller;
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> service = services.get(new ComponentName(app, type));
        // Returns null for a service that was never created or has since been destroyed.
        return (service != null) ? (T) service.get() : null;
    }

    // Lets the main thread and the services' worker threads run until all is quiet, delivering
    // every service start the app makes on the way.
    public Host pump() {
        // The 500 rounds bound the loop; an app whose services keep starting services ends in the
        // exception below rather than hanging.
        for (int round = 0; round < 500; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null) {
                deliver(next);
                // Goes round again without checking for quiet, because onStartCommand may have
                // posted more work to the main looper.
                continue;
            }
            // Returns only when no worker had work and the main looper is still idle, since worker
            // work can post back to the main thread.
            if (!idleWorkers() && shadowOf(Looper.getMainLooper()).isIdle()) {
                return this;
            }
        }
        throw new IllegalStateException("the app's services keep starting services");
    }

    // Runs the queued work of each IntentService on its own thread; one that stopped itself after
    // its last start is destroyed, as Android does. True when any had work.
    private boolean idleWorkers() {
        boolean worked = false;
        // Iterates over a copy because entries are removed from the list while the loop runs.
        for (Thread worker : new ArrayList<>(endingWorkers)) {
            // Each ending worker is joined for up to 30 s and counts as work.
            join(worker);
            endingWorkers.remove(worker);
            worked = true;
        }
        // Copies the keys because destroy() removes entries from the map.
        for (ComponentName name : new ArrayList<>(services.keySet())) {
            Service service = services.get(name).get();
            if (service instanceof IntentService) {
                // The worker's looper is read from a private field of IntentService.
                Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                worked |= !shadowOf(looper).isIdle();
                shadowOf(looper).idle();
                Integer lastStart = lastStartIds.get(service);
                // For example, with starts 3 and then 5, a stopSelf(3) does not match 5 and the
                // service lives on, while a stopSelf(5) destroys it.
                if (lastStart != null && shadowOf(service).getStopSelfId() == lastStart) {
                    destroy(name);
                    worked = true;
                }
            }
        }
        return worked;
    }

    // Hands the service starts made so far to their services, without waiting for the services'
    // worker threads (a request can then arrive while one is busy, as on a device).
    public Host deliverStarts() {
        // Drains the queue one intent at a time; neither the main looper nor the workers are idled
        // in between.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            deliver(next);
        }
        return this;
    }

    // Lets time pass on the main thread, delivering service starts on the way.
    public Host idleFor(long millis) {
        // Advances the main looper's clock, running the messages that fall due, then pumps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return pump();
    }

    // Android destroys a stopped service that nothing binds; an IntentService's worker then
    // drops the intents still queued and ends after the one it is on.
    private void destroy(ComponentName name) {
        // A bound service stays alive even if it stopped itself.
        if (bindings.containsValue(name)) {
            return;
        }
        // destroy() runs onDestroy; the controller is removed first, so service() returns null
        // from then on.
        Service service = services.remove(name).destroy().get();
        if (service instanceof IntentService) {
            // The worker's thread is recorded so that the next idleWorkers waits for it to finish.
            endingWorkers.add(((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).getThread());
        }
    }

    private static void join(Thread worker) {
        try {
            worker.join(30000);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    // As Android does: creates the service on its first bind, hands the connection its binder
    // on the main thread.
    boolean bind(Intent intent, final ServiceConnection connection) {
        final ComponentName name = intent.getComponent();
        // obtain() creates the service and runs its onCreate on the first bind; onBind then runs
        // on every bind.
        final IBinder binder = obtain(name, intent).get().onBind(intent);
        bindings.put(connection, name);
        // The connection is posted rather than called, so onServiceConnected runs on a later
        // main-looper idle and not inside bindService.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                connection.onServiceConnected(name, binder);
            }
        });
        return true;
    }

    boolean unbind(ServiceConnection connection) {
        // False for a connection this Host never bound, which sends HostContextShadow to
        // Robolectric's own handling.
        return bindings.remove(connection) != null;
    }

    private ServiceController<? extends Service> obtain(ComponentName name, Intent intent) {
        ServiceController<? extends Service> service = services.get(name);
        if (service == null) {
            try {
                Class<? extends Service> type = Class.forName(name.getClassName()).asSubclass(Service.class);
                // create() runs the service's onCreate before the service is stored.
                service = Robolectric.buildService(type, intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, service);
        }
        return service;
    }

    // As Android does: creates the service on its first start, then hands it the intent on the
    // main thread (an IntentService passes it on to its worker thread).
    private void deliver(Intent intent) {
        ServiceController<? extends Service> service = obtain(intent.getComponent(), intent);
        // Records the new id before onStartCommand, so a worker that stops with it matches in
        // idleWorkers.
        lastStartIds.put(service.get(), ++startId);
        // Marks the start so that a stopSelf() during onStartCommand shows (it sets no id).
        ReflectionHelpers.setField(shadowOf(service.get()), "selfStopped", false);
        ReflectionHelpers.setField(shadowOf(service.get()), "stopSelfId", -1);
        service.get().onStartCommand(intent, 0, startId);
        if (shadowOf(service.get()).isStoppedBySelf()) {
            int stopId = shadowOf(service.get()).getStopSelfId();
            // An IntentService's worker may already have stopped it with this id: idleWorkers ends it.
            if (stopId == -1 || stopId == startId && !(service.get() instanceof IntentService)) {
                destroy(intent.getComponent());
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(String name) {
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    // What the player screen shows, a line each: title, rows, player bar.
    public String describeScreen() {
        // Laid out first so the list has its rows; the cast requires an AppCompatActivity with a
        // support action bar.
        Activity activity = activity();
        layOut();
        StringBuilder text = new StringBuilder();
        text.append("Toolbar: ").append(((AppCompatActivity) activity).getSupportActionBar().getTitle()).append('\n');
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows are numbered from 1 in child order, for example "Row 1: title [state]" when the
            // state is non-empty.
            text.append("Row ").append(i + 1).append(": ").append(textOf(row, R.id.item_title));
            String state = textOf(row, R.id.item_state);
            if (state.length() > 0) {
                text.append(" [").append(state).append(']');
            }
            text.append('\n');
        }
        text.append("Player: ").append(textOf(activity.getWindow().getDecorView(), R.id.track_title))
            .append("  ").append(textOf(activity.getWindow().getDecorView(), R.id.time_current))
            .append(" / ").append(textOf(activity.getWindow().getDecorView(), R.id.time_total))
            .append("  button: ").append(activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "pause" : "play")
            .append('\n');
        return text.toString();
    }

    private static String textOf(View parent, int id) {
        View view = parent.findViewById(id);
        // A view that is missing, is not a TextView, or is invisible or gone yields "".
        return (view instanceof TextView && view.getVisibility() == View.VISIBLE)
            ? String.valueOf(((TextView) view).getText()) : "";
    }

    // Measures and lays the window out at the screen's size, as the device would before drawing.
    public void layOut() {
        View root = activity().getWindow().getDecorView();
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        // Both measure specs are EXACTLY, so the decor view takes exactly the display's pixel
        // size.
        root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
    }

    // Draws the window into a PNG file (needs @GraphicsMode(NATIVE)).
    public File screenshot(String path) throws IOException {
        layOut();
        View root = activity().getWindow().getDecorView();
        // The bitmap is sized from the decor view after layOut, which sets that size to the
        // display's.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File file = new File(path);
        // Creates any missing parent directories before the file is opened.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            // The stream is closed even if compress throws.
            out.close();
        }
        return file;
    }
}
