package com.cyritix.besthdcarsounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the Android system's part that Robolectric leaves out, for the tests and the start runner:
 * it builds the app's own services that the screens start or bind, hands them the recorded
 * intents, connects the soundboard binder, and tells the MediaPlayer that every data source plays
 * for one second (the device's decoder).
 */
final class AndroidHost {
    private final Application app;
    /**
     * Insertion order is kept, so close destroys the services in the order they were built.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Each delivered start gets a new, rising id, as the system gives them.
     */
    private int startId;

    AndroidHost(Application app) {
        this.app = app;
        // The support library keeps one LocalBroadcastManager for the process; each test's
        // application gets its own.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Every data source lasts 1000 ms with no preparation delay, so playback completes after
        // one second of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Built now, so that binding the soundboard always returns this instance's binder.
        AudioService soundboard = service(SoundboardService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SoundboardService.class), soundboard.onBind(null));
    }

    /** The running instance of a service, created on first use as the system would. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return (T) controller.get();
    }

    /** Runs the main looper and hands every started-service intent to its service until none is left. */
    void deliver() {
        while (true) {
            // Idling first lets posted work start more services before the queue is read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // The instance is created on first use, then receives the start as the system
                // would deliver it.
                service(type).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Delivers intents and lets worker threads run until the condition holds (ten seconds at most). */
    boolean await(BooleanSupplier condition) {
        // Wall-clock time is used, since worker threads run in real time and not on the paused
        // looper.
        long realEnd = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < realEnd) {
            deliver();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                // The short sleep lets background threads make progress between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so that the caller can see it.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** Destroys every service built here, as the system does when the process ends. */
    void close() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        // Cleared so that a later service() call builds a fresh instance.
        services.clear();
    }
}
