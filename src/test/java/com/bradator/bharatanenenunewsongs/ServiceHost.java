package com.bradator.bharatanenenunewsongs;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The part of Android that Robolectric leaves out: it hands the intents the app starts with
 * startService to their services, one instance each, and answers bindService with the service's
 * own binder.
 */
final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    /** Every intent handed to a service, in order. */
    final List<Intent> delivered = new ArrayList<>();

    @SuppressWarnings("unchecked")
    <T extends Service> T get(Class<T> serviceClass) {
        return (T) controller(serviceClass.getName()).get();
    }

    private ServiceController<? extends Service> controller(String className) {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(className, e);
            }
            services.put(className, controller);
        }
        return controller;
    }

    /** bindService for the class reaches this instance's binder. */
    ServiceHost bindable(Class<? extends Service> serviceClass) {
        Intent intent = new Intent(app, serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass),
                get(serviceClass).onBind(intent));
        return this;
    }

    /** Hands every intent started so far to its service. */
    void deliver() {
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            delivered.add(intent);
            controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Runs the main looper and the started services until the condition holds, or fails after ten seconds. */
    void runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            deliver();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Broadcasts.sleep(10);
        }
        fail("timed out");
    }

    void destroyAll() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
    }
}
