// Stand-in for the host's EventBus: only the members this mod calls.
package net.neoforged.bus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;

/**
 * Keeps every listener with its priority and, when known, its event type. A lambda or method
 * reference given without its event type is learned on the first post it cannot take: its own
 * cast (in the generated frame, directly under {@link #deliver}) throws a ClassCastException
 * naming the parameter type; from then on it only gets events of that type.
 */
public class EventBus implements IEventBus {
    private static final Pattern CAST_TARGET = Pattern.compile("cannot be cast to class (\\S+)");

    private static final class Listener {
        final EventPriority priority;
        final boolean receiveCanceled;
        final Consumer<Object> call;
        final Object owner;
        final long order;
        volatile Class<?> type;
        final Set<Class<?>> rejected = ConcurrentHashMap.newKeySet();

        Listener(EventPriority priority, boolean receiveCanceled, Class<?> type, Consumer<Object> call,
                Object owner, long order) {
            this.priority = priority;
            this.receiveCanceled = receiveCanceled;
            this.type = type;
            this.call = call;
            this.owner = owner;
            this.order = order;
        }
    }

    private final String name;
    private final List<Listener> listeners = new ArrayList<>();
    private volatile Listener[] sorted = new Listener[0];
    private long counter;

    public EventBus() {
        this("bus");
    }

    public EventBus(String name) {
        this.name = name;
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> listener) {
        addListener(EventPriority.NORMAL, listener);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> listener) {
        add(priority, false, typeOf(listener), listener, listener);
    }

    @Override
    public <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener) {
        add(EventPriority.NORMAL, false, eventType, listener, listener);
    }

    /** A class or object without @SubscribeEvent methods adds no listener. */
    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> cls = statics ? (Class<?>) target : target.getClass();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
                if (sub == null || Modifier.isStatic(m.getModifiers()) != statics) continue;
                if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                    throw new IllegalArgumentException("@SubscribeEvent method " + m
                            + " must take exactly one event argument");
                }
                m.setAccessible(true);
                Object receiver = statics ? null : target;
                add(sub.priority(), sub.receiveCanceled(), m.getParameterTypes()[0], e -> invoke(m, receiver, e),
                        target);
            }
            if (statics) break;
        }
    }

    /** Drops every listener registered from this object or class (what register or addListener got). */
    public synchronized void unregister(Object target) {
        listeners.removeIf(l -> l.owner == target);
        resort();
    }

    @Override
    public <T extends Event> T post(T event) {
        for (Listener l : sorted) {
            if (!l.receiveCanceled && event instanceof ICancellableEvent c && c.isCanceled()) continue;
            Class<?> type = l.type;
            if (type != null ? !type.isInstance(event) : l.rejected.contains(event.getClass())) continue;
            try {
                deliver(l, event);
            } catch (ClassCastException e) {
                if (type != null || !fromOwnCast(e)) throw e;
                learn(l, event, e);
            }
        }
        return event;
    }

    /** The number of listeners, for the launcher's report. */
    public synchronized int listenerCount() {
        return listeners.size();
    }

    @Override
    public String toString() {
        return "EventBus[" + name + ", " + listeners.size() + " listeners]";
    }

    private void deliver(Listener l, Event event) {
        l.call.accept(event);
    }

    @SuppressWarnings("unchecked")
    private synchronized void add(EventPriority priority, boolean receiveCanceled, Class<?> type, Consumer<?> call,
            Object owner) {
        listeners.add(new Listener(priority, receiveCanceled, type, (Consumer<Object>) call, owner, counter++));
        resort();
    }

    private void resort() {
        Listener[] a = listeners.toArray(new Listener[0]);
        java.util.Arrays.sort(a, Comparator.comparingInt((Listener l) -> l.priority.ordinal())
                .thenComparingLong(l -> l.order));
        sorted = a;
    }

    private static void invoke(Method m, Object receiver, Object event) {
        try {
            m.invoke(receiver, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException r) throw r;
            if (cause instanceof Error err) throw err;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The event type of a plain Consumer class (not a lambda): its accept(X) or Consumer<X>. */
    private static Class<?> typeOf(Consumer<?> listener) {
        Class<?> c = listener.getClass();
        if (c.isHidden() || c.isSynthetic()) return null;
        for (Type t : c.getGenericInterfaces()) {
            if (t instanceof ParameterizedType p && p.getRawType() == Consumer.class
                    && p.getActualTypeArguments()[0] instanceof Class<?> arg) {
                return arg;
            }
        }
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals("accept") && m.getParameterCount() == 1 && !m.isBridge()
                    && m.getParameterTypes()[0] != Object.class) {
                return m.getParameterTypes()[0];
            }
        }
        return null;
    }

    /**
     * True when the exception was raised by the listener's own argument cast: nothing but the
     * generated lambda frame (hidden, or shown with -XX:+ShowHiddenFrames) lies between it and
     * {@link #deliver}.
     */
    private static boolean fromOwnCast(ClassCastException e) {
        for (StackTraceElement f : e.getStackTrace()) {
            if (f.getClassName().contains("$$Lambda")) continue;
            return f.getClassName().equals(EventBus.class.getName()) && f.getMethodName().equals("deliver");
        }
        return false;
    }

    private static void learn(Listener l, Event event, ClassCastException e) {
        String msg = e.getMessage();
        Matcher m = msg == null ? null : CAST_TARGET.matcher(msg);
        if (m != null && m.find()) {
            try {
                Class<?> t = Class.forName(m.group(1), false, l.call.getClass().getClassLoader());
                if (!t.isInstance(event)) {
                    l.type = t;
                    return;
                }
            } catch (ClassNotFoundException | LinkageError ignored) {
                // fall back to remembering the refused event class
            }
        }
        l.rejected.add(event.getClass());
    }
}
