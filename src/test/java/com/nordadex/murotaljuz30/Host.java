/*
 * Drives Android's side of the app inside a Robolectric test. Services the app starts are kept in
 * a per-Host map with one instance per class, and run() alternates between idling the main looper
 * and handing the next started-service intent to deliver(). deliver() sends CANCEL actions and
 * intents for services that are not IntentServices through onStartCommand. For other IntentService
 * intents it calls onHandleIntent directly on the calling thread, then destroys and forgets an
 * instance that stopped itself so the next intent builds a fresh one. record() and names() capture
 * local broadcasts and reduce them to their last action word after a run, await() repeats run()
 * until a condition holds, and the static serve() methods start a loopback HTTP server for the
 * app's downloads.
 */
package com.nordadex.murotaljuz30;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Callable;

/**
 * Android's host part for tests and runs under Robolectric: it delivers the services that the app
 * starts (an IntentService handles its intent at once on this thread, another service keeps one
 * instance), runs
 * the main looper, and serves files over HTTP on this machine.
 */
final class Host {
    /**
     * One live instance per service class, created on first use by service() and removed by
     * deliver() once an IntentService stops itself; until then every intent for that class reaches
     * this same instance.
     */
    private final Map<Class<?>, Service> services = new ConcurrentHashMap<>();
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Every Host made after another gets a fresh LocalBroadcastManager, so receivers registered
     * through an earlier Host's record() are left behind with the old one.
     */
    Host() {
        // LocalBroadcastManager is a static singleton that Robolectric does not reset: a new
        // application starts with a new one, as a new process would.
        try {
            // If the private field cannot be found or set, the constructor fails with an
            // AssertionError instead of going on with the old manager.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The bound AudioCacheService, which the started intents for it reach too. */
    AudioCacheService cacheService() {
        AudioCacheService service = (AudioCacheService) service(AudioCacheService.class);
        // Registers the binder from the service's own onBind under its component name, so a
        // bindService from the app connects to this instance instead of another one.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), service.onBind(null));
        return service;
    }

    /**
     * Returns the cached instance or builds one through Robolectric's service controller, which
     * runs onCreate but not onStartCommand; synchronized so two callers cannot both see null and
     * create two instances.
     */
    synchronized Service service(Class<? extends Service> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return service;
    }

    /** The MediaPlayer of the AudioService, once it plays. */
    MediaPlayer player() throws ReflectiveOperationException {
        // Reads the private field by reflection; it stays null until AudioService sets it, which
        // is what await(() -> player() != null) waits for, and the call creates the AudioService
        // if none exists yet.
        Field player = AudioService.class.getDeclaredField("player");
        player.setAccessible(true);
        return (MediaPlayer) player.get(service(AudioService.class));
    }

    /** Runs the main looper and every started service until nothing is left to do. */
    void run() {
        // Idling first lets posted main-thread work start services, and each delivered intent may
        // post more work or start more services, so the loop ends only when the looper has just
        // gone idle and the started-service queue is empty.
        for (Intent intent; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedService takes the intent off Robolectric's queue, so each start is
            // delivered once.
            intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            deliver(intent);
        }
    }

    /**
     * A CANCEL reaches the running instance's onStartCommand; an IntentService's other intents are
     * handled on the calling thread, and an instance that stopped itself is destroyed.
     */
    @SuppressWarnings("unchecked")
    void deliver(Intent intent) {
        try {
            // Only explicit intents work here: the service class comes from the intent's component
            // name.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            if (type == AudioCacheService.class && intent.getAction() == null) {
                return; // Robolectric lists a bind among the started services; binds carry no action
            }
            Service service = service(type);
            // String.valueOf turns a null action into the text "null", so an action-less intent to
            // an IntentService still goes to onHandleIntent; flags 0 and start id 1 are passed for
            // every onStartCommand call.
            if (!(service instanceof IntentService) || String.valueOf(intent.getAction()).endsWith(".CANCEL")) {
                service.onStartCommand(intent, 0, 1);
                return;
            }
            // getDeclaredMethod looks only at the intent's class itself, so the service class must
            // declare onHandleIntent directly; the call runs to its end before deliver returns.
            type.getDeclaredMethod("onHandleIntent", Intent.class).invoke(service, intent);
            // Set when the handled intent made the service call stopSelf; removing it from the map
            // before onDestroy makes the next intent for this class build a new instance.
            if (shadowOf(service).isStoppedBySelf()) {
                services.remove(type);
                service.onDestroy();
            }
        } catch (ReflectiveOperationException e) {
            // Reflection failures, including an exception thrown inside onHandleIntent and wrapped
            // as InvocationTargetException, fail the test as an AssertionError.
            throw new AssertionError(e);
        }
    }

    /** Records the local broadcasts of these actions. */
    List<Intent> record(String... actions) {
        // A synchronized list, which names() iterates while holding its lock.
        final List<Intent> intents = Collections.synchronizedList(new ArrayList<Intent>());
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent's categories must all be in the filter for it to match, so adding the default
        // category also admits broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is never unregistered, so each record() call adds another one to this
        // application's manager.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intents.add(intent);
            }
        }, filter);
        return intents;
    }

    /** The last word of each action, after running the host. */
    List<String> names(List<Intent> intents) {
        // LocalBroadcastManager delivers on the main looper, so run() idles it first; otherwise
        // broadcasts sent by delivered services would still be pending and missing from the list.
        run();
        List<String> names = new ArrayList<>();
        synchronized (intents) {
            for (Intent intent : intents) {
                // Keeps the text after the last dot, so an action ending in
                // broadcast.PLAYLIST_LOADED gives PLAYLIST_LOADED; an action with no dot stays
                // whole because lastIndexOf returns -1 and substring starts at 0.
                names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }
        return names;
    }

    /** Runs the host until the condition holds, for at most ten seconds. */
    void await(Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time 10000 ms from now, and the condition is checked before
        // each run, so a condition that already holds returns without running the host.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            run();
            // The short sleep gives work on other threads, such as the HTTP server's handler, time
            // to progress between runs.
            Thread.sleep(5);
        }
    }

    /** Serves files by path (status 200, audio/mpeg), else 404. */
    static HttpServer serve(int port, final Map<String, byte[]> files) throws IOException {
        // Looks up the request path exactly, without the query; a known path gets 200 with its
        // bytes as a fixed-length body, and an unknown one gets 404 with length -1, which tells
        // the server no body follows.
        return serve(port, exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            // Closing ends the exchange in both cases, including the 404 where no body stream was
            // opened.
            exchange.close();
        });
    }

    static HttpServer serve(int port, HttpHandler handler) throws IOException {
        // Binds only the loopback address; a port of 0 lets the system choose one, which url()
        // reads back, and a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", handler);
        // With no executor set, handlers run on the thread the server starts here.
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
