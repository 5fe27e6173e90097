/*
 * Keeps registered objects in a list. post either delivers at once when it is already on the main
 * thread or queues delivery through a main-looper Handler. deliver then scans each subscriber's
 * public methods by reflection for matching handlers.
 */
package com.callelio.nativstore.bus;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's one event bus. Objects register and receive, through their {@link Subscribe} methods,
 * every posted event whose type their parameter accepts. Events may be posted from any thread;
 * they are delivered on the main thread, in the order they were posted.
 */
public final class EventBus {

    private static final EventBus INSTANCE = new EventBus();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Object> subscribers = new ArrayList<>();

    private EventBus() {
    }

    public static EventBus getInstance() {
        return INSTANCE;
    }

    public synchronized void register(Object subscriber) {
        // Registering an object that is already registered (by equals) is ignored, so it never
        // gets one event twice from the same handler.
        if (!subscribers.contains(subscriber)) {
            subscribers.add(subscriber);
        }
    }

    public synchronized void unregister(Object subscriber) {
        subscribers.remove(subscriber);
    }

    public void post(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(event);
        } else {
            mainHandler.post(() -> deliver(event));
        }
    }

    private void deliver(Object event) {
        List<Object> targets;
        synchronized (this) {
            // Delivery works on a copy, so a handler may register or unregister objects without
            // disturbing this loop.
            targets = new ArrayList<>(subscribers);
        }
        for (Object target : targets) {
            // getMethods lists only public methods, inherited ones included, so a handler must be
            // public. A subscriber with several matching handlers gets the event in each, and a
            // null event matches none.
            for (Method method : target.getClass().getMethods()) {
                if (method.isAnnotationPresent(Subscribe.class) && method.getParameterTypes().length == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(target, event);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    } catch (InvocationTargetException e) {
                        Throwable cause = e.getCause();
                        // An unchecked exception from a handler is rethrown as is and a checked
                        // one is wrapped; either way, delivery to the remaining subscribers stops.
                        if (cause instanceof RuntimeException) {
                            throw (RuntimeException) cause;
                        }
                        throw new IllegalStateException(cause);
                    }
                }
            }
        }
    }
}
