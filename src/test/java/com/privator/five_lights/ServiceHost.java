/*
 * Runs real Service instances under Robolectric so tests can see what the system would do with
 * bind and start requests. A map keyed by class name holds one created instance per service class.
 * bindable registers each instance's onBind binder with the shadow application, and deliver drains
 * the recorded start requests, handing each to its service's onStartCommand. Both go through the
 * same map, so state a service keeps carries over from binding to later deliveries.
 */
package com.privator.five_lights;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands for the Android system's part of running the app, which Robolectric leaves out:
 * bindService connects to the real services, and the intents that startService only records are
 * delivered to them. Each service class runs as one instance, created on first use.
 */
final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Source of the startId passed to onStartCommand, shared by all services; it is
     * pre-incremented, so the first delivery gets 1, the second 2, and so on.
     */
    private int startId;

    /** Lets bindService connect to each of these services. */
    @SafeVarargs
    final ServiceHost bindable(Class<? extends Service>... classes) {
        for (Class<? extends Service> type : classes) {
            Service service = service(type.getName());
            // onBind runs here, once per call of bindable, and bindService then gets the binder it
            // returned.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                    service.onBind(new Intent(app, type)));
        }
        return this;
    }

    /**
     * Lets bindService with an intent like this one (equal as Intent.filterEquals compares them)
     * connect to the service the intent names; other intents reach the services given above.
     */
    ServiceHost bindable(Intent intent) {
        // The intent must name a component; one with no component makes getComponent return null
        // and this line throw a NullPointerException.
        Service service = service(intent.getComponent().getClassName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        return this;
    }

    /** The running instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) service(type.getName());
    }

    private Service service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                // asSubclass throws ClassCastException when the named class is not a Service.
                Class<? extends Service> type = Class.forName(className).asSubclass(Service.class);
                // create() runs onCreate, so an IntentService already has its worker looper when
                // deliver starts intents on it.
                service = Robolectric.buildService(type).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, service);
        }
        return service;
    }

    /**
     * Delivers every recorded started intent, in order, until none is left; an IntentService's
     * worker finishes each intent before the next is delivered. Main-looper tasks (local
     * broadcasts) run in between.
     * @return the number of intents delivered.
     */
    int deliver() {
        int count = 0;
        // Runs pending main-looper work first, so services it starts are recorded before the loop
        // reads the queue.
        ShadowLooper.idleMainLooper();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Service service = service(intent.getComponent().getClassName());
            // Flags 0 marks a first start rather than a redelivery.
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                // An IntentService queues the intent on its own worker looper, kept in a field the
                // Service API doesn't expose; idling that looper runs onHandleIntent now, before
                // the next intent is delivered.
                Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                shadowOf(worker).idle();
            }
            // Broadcasts the work posted are handled here, and any service they start joins the
            // queue the loop condition reads, so the loop ends only when nothing is left.
            ShadowLooper.idleMainLooper();
            count++;
        }
        return count;
    }
}
