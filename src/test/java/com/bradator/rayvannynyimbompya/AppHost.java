/*
 * Stands in for the Android host in Robolectric tests. The constructor clears static state,
 * installs a MediaPlayer answer and registers binders. service() creates each service at most
 * once. The pump methods run the main looper and deliver started-service intents in turns until
 * work stops or a condition holds.
 */
package com.bradator.rayvannynyimbompya;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The host part of a run under Robolectric: what Android itself would do for the app. It creates each
 * service once, hands the bound ones to bindService, delivers every started intent to its service, and
 * gives the host's MediaPlayer a decoder answer (2 s of audio) for every source.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication shadowApp = shadowOf(app);
    /**
     * Keyed by class name: one instance per host, used for both binds and started intents.
     */
    final Map<String, Service> services = new HashMap<>();
    /**
     * Goes up by one for each delivered intent, so the first intent gets 1.
     */
    private int startId;

    AppHost() {
        // A new host is a new process: no local receivers and no cache maps from an earlier one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // A duration of 2000 ms with no preparation delay, for any data source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Every bind goes to the player, but the cache's own START intent.
        Intent player = new Intent(app, AudioService.class);
        // onBind runs here, so AudioService is created and bound before any test code runs.
        shadowApp.setComponentNameAndServiceForBindService(player.getComponent(),
                service(AudioService.class.getName()).onBind(player));
        Intent cache = new Intent("com.example.rayvannynyimbompya.AudioCache.action.START", null, app,
                AudioCacheService.class);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                service(AudioCacheService.class.getName()).onBind(cache));
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                ServiceController<? extends Service> controller =
                        Robolectric.buildService((Class<? extends Service>) Class.forName(className));
                service = controller.create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(className, service);
        }
        return (S) service;
    }

    /** Runs the main looper and the started services until nothing has happened for a while, then draws a frame. */
    void pump() {
        // The condition never holds, so this returns after 400 ms without work or at the 10 s
        // deadline; the 20 ms idle then runs the main-looper posts due within that time.
        pumpUntil(() -> false, 400);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Runs the main looper and the started services until the condition holds; fails after 10 s. */
    void pumpUntil(Callable<Boolean> condition) {
        // The quiet limit equals the deadline, so only the 10 s deadline ends a wait that never
        // reaches the condition.
        if (!pumpUntil(condition, 10000)) {
            throw new AssertionError("condition not reached");
        }
    }

    private boolean pumpUntil(Callable<Boolean> condition, long quietMillis) {
        long deadline = System.currentTimeMillis() + 10000;
        long quietSince = System.currentTimeMillis();
        try {
            while (!condition.call()) {
                // Work pending before idle counts as activity, and so does any intent delivered
                // below.
                boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
                shadowOf(Looper.getMainLooper()).idle();
                Intent intent;
                while ((intent = shadowApp.getNextStartedService()) != null) {
                    busy = true;
                    Service service = service(intent.getComponent().getClassName());
                    service.onStartCommand(intent, 0, ++startId);
                }
                long now = System.currentTimeMillis();
                if (busy) {
                    quietSince = now;
                } else if (now - quietSince > quietMillis || now > deadline) {
                    return false;
                }
                // The sleep gives other threads time to post work or start services before the
                // next round.
                Thread.sleep(10);
            }
            return true;
        } catch (Exception e) {
            // An exception from the condition, a service or the sleep becomes a test failure.
            throw new AssertionError(e);
        }
    }
}
