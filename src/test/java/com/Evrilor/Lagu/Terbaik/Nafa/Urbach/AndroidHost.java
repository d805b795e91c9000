package com.Evrilor.Lagu.Terbaik.Nafa.Urbach;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The Android system's part under Robolectric: binds the app's real services, delivers started
 * intents to real service instances, gives MediaPlayer the media info of a device, and idles the
 * loopers. Robolectric alone only records started intents and binds to nothing.
 */
public final class AndroidHost {
    public static final int TRACK_DURATION_MS = 95000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new LinkedHashMap<>();
    private final Intent startBind = new Intent("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.audio.action.START", null, app, AudioService.class);
    private final Intent cacheBind = new Intent(app, AudioCacheService.class);
    private Intent lastStarted;
    private int startId;

    public AndroidHost() {
        // A new device: the local broadcast manager, a static singleton, keeps no earlier receivers.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_DURATION_MS, 0));
        bind(startBind);
        bind(new Intent("com.Evrilor.Lagu.Terbaik.Nafa.Urbach.audio.action.PLAY", null, app, AudioService.class));
        bind(cacheBind);
    }

    /** The one running instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return (T) service;
    }

    private void bind(Intent intent) {
        @SuppressWarnings("unchecked")
        Class<? extends Service> serviceClass = (Class<? extends Service>) classOf(intent);
        IBinder binder = service(serviceClass).onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the system until it is quiet: started intents go to their services, intent services
     * finish their queues, and the main looper runs what was posted to it.
     */
    public void run() {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                drainWorkers();
                shadowOf(Looper.getMainLooper()).idle();
                if (shadowOf(app).peekNextStartedService() == null) {
                    return;
                }
                continue;
            }
            // Robolectric records a bind as a start too; the system would not start the service.
            boolean bound = next == lastStarted || next.filterEquals(startBind) || next.filterEquals(cacheBind);
            lastStarted = next;
            ComponentName component = next.getComponent();
            if (!bound && component != null && component.getPackageName().equals(app.getPackageName())) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> serviceClass = (Class<? extends Service>) classOf(next);
                service(serviceClass).onStartCommand(next, 0, ++startId);
            }
        }
    }

    /** Waits until every intent service has handled what was queued to its worker thread. */
    private void drainWorkers() {
        for (Service service : services.values()) {
            if (!(service instanceof IntentService)) {
                continue;
            }
            try {
                Field field = IntentService.class.getDeclaredField("mServiceLooper");
                field.setAccessible(true);
                Looper looper = (Looper) field.get(service);
                final CountDownLatch done = new CountDownLatch(1);
                new Handler(looper).post(done::countDown);
                if (!done.await(30, TimeUnit.SECONDS)) {
                    throw new IllegalStateException(service.getClass().getSimpleName() + " did not finish");
                }
            } catch (ReflectiveOperationException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
