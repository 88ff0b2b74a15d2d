package com.melmelix.options;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * One setting with a value (see {@link OptionScope} for where a value lives).
 *
 * @param <T> the stored Java type
 */
public abstract class Opt<T> extends OptionEntry {
    public final T defaultValue;

    /** Cached client value; backend-less ones live purely here, backend ones are cache + write-through. */
    private volatile T clientValue;
    /**
     * Stays false while a backend returns null, so loading is retried on each get().
     */
    private volatile boolean clientLoaded;

    private volatile Predicate<T> confirmWhen;
    /** Values at which the option is locked. */
    private volatile Predicate<T> lockedWhen;
    private volatile ClientBackend<T> clientBackend;
    private volatile WorldBackend<T> worldBackend;
    /**
     * Every option starts resettable; nothing here sets it false.
     */
    private volatile boolean resettable = true;

    private final List<Consumer<T>> clientListeners = new CopyOnWriteArrayList<>();
    private final List<BiConsumer<MinecraftServer, T>> serverListeners = new CopyOnWriteArrayList<>();

    protected Opt(String id, OptionScope scope, OptionSection section, T defaultValue) {
        super(id, scope, section);
        // A non-null default is required because setClientView calls equals on the old value.
        if (defaultValue == null) throw new IllegalArgumentException("Option " + id + " needs a default");
        this.defaultValue = defaultValue;
        // Before loading, get() already returns the default rather than null.
        this.clientValue = defaultValue;
    }

    /** The string form used for storage and the network. */
    public abstract String toText(T value);

    /** Parse a stored/sent string. {@code null} rejects it (a bad value must never become state). */
    public abstract T fromText(String text);

    /** Range or shape checks (an int's bounds, a colour's form). */
    public boolean valid(T value) { return value != null; }

    /** Ask before applying a change to a value matching {@code when} (the flow lives in the UI). */
    public Opt<T> requiresConfirmation(Predicate<T> when) { this.confirmWhen = when; return this; }

    /** Refuse changes while the current value matches {@code when}. */
    public Opt<T> lockedWhen(Predicate<T> when) { this.lockedWhen = when; return this; }

    public Opt<T> clientBackend(ClientBackend<T> backend) {
        // Scope is fixed in the constructor, so a backend of the wrong kind fails immediately at
        // registration.
        if (scope != OptionScope.CLIENT) throw new IllegalStateException("clientBackend on WORLD option " + id);
        this.clientBackend = backend; return this;
    }

    public Opt<T> worldBackend(WorldBackend<T> backend) {
        if (scope != OptionScope.WORLD) throw new IllegalStateException("worldBackend on CLIENT option " + id);
        this.worldBackend = backend; return this;
    }

    /** May {@code current} be reset to the default (not already default, not locked, no confirmation needed). */
    public boolean resets(T current) {
        // Blocks reset when the default itself would need confirmation, e.g. STORY_MODE whose
        // default true doesn't, but a locked off value does block it.
        return resettable && current != null && !current.equals(defaultValue)
                && !locked(current) && !needsConfirmation(defaultValue);
    }

    /** Clear this client option to its default if that is allowed. */
    void resetClient() {
        if (scope == OptionScope.CLIENT && resets(get())) setClientLocal(defaultValue);
    }

    /** Clear this world option to its default if that is allowed. @return whether the write succeeded. */
    boolean resetWorld(MinecraftServer server, ServerPlayer by) {
        if (scope == OptionScope.WORLD && resets(get(server))) return writeWorld(server, defaultValue, by);
        return false;
    }

    /** Runs on the client when this value changes. */
    public Opt<T> onClientChange(Consumer<T> listener) { clientListeners.add(listener); return this; }

    /** Runs on the server when this value changes. */
    public Opt<T> onServerChange(BiConsumer<MinecraftServer, T> listener) { serverListeners.add(listener); return this; }

    // ----- reading -----

    /** The value as the client sees it: the local one, or the server-sent one for world options. */
    public T get() {
        // World options are never loaded here; they keep the default until receiveWorld delivers
        // the server value.
        if (scope == OptionScope.CLIENT && !clientLoaded) loadClient();
        return clientValue;
    }

    /** The world value on {@code server}, or the default if unset, invalid or unreadable. */
    public T get(MinecraftServer server) {
        // A client option or a missing server yields the default, never null.
        if (scope != OptionScope.WORLD || server == null) return defaultValue;
        try {
            WorldBackend<T> b = worldBackend;
            // Both paths go through the same validity check, so a backend value out of range also
            // yields the default.
            T v = b != null ? b.read(server) : fromStored(OptionsData.text(server, id));
            return v != null && valid(v) ? v : defaultValue;
        } catch (RuntimeException unreadable) {
            return defaultValue;
        }
    }

    public boolean needsConfirmation(T next) {
        Predicate<T> w = confirmWhen; return w != null && next != null && w.test(next);
    }

    /** Is this value currently one that forbids changes? */
    public boolean locked(T current) {
        Predicate<T> l = lockedWhen; return l != null && current != null && l.test(current);
    }

    /** Lang keys for the confirmation pop-up and the locked notice. */
    public String confirmTitleKey() { return langKey() + ".confirm.title"; }
    public String confirmMessageKey() { return langKey() + ".confirm.message"; }
    public String lockedKey() { return langKey() + ".locked"; }

    private T fromStored(String text) {
        // Unset text is treated as the default, not as an error.
        if (text == null) return defaultValue;
        T v = fromText(text);
        return v != null && valid(v) ? v : defaultValue;
    }

    // ----- internal updates, driven by Options -----

    private synchronized void loadClient() {
        // Checked again under the lock, since get() tested the flag without holding it.
        if (clientLoaded) return;
        ClientBackend<T> b = clientBackend;
        if (b != null) {
            T v;
            try {
                v = b.read();
            } catch (RuntimeException unreadable) { v = null; }
            if (v == null) return;   // nothing loadable yet: re-ask next time, the default stands
            // An invalid backend value is replaced by the default but still marks the option
            // loaded.
            clientValue = valid(v) ? v : defaultValue;
        } else if (ClientStore.available()) {
            clientValue = fromStored(ClientStore.get(id));
        }
        clientLoaded = true;
    }

    /** A local change: persisted through the backend (or the client store) and applied at once. */
    void setClientLocal(T value) {
        // Invalid or null values are ignored without any message.
        if (scope != OptionScope.CLIENT || value == null || !valid(value)) return;
        get();   // make sure the store is loaded before writing one value over it
        ClientBackend<T> b = clientBackend;
        if (b != null) {
            // A backend failure is only logged; the in-memory value is still changed below.
            try { b.write(value); }
            catch (RuntimeException refused) {
                Options.LOGGER.warn("Infinity Bound: couldn't store option {}", id, refused);
            }
        } else {
            ClientStore.put(id, toText(value));
        }
        clientLoaded = true;   // a value set this session must not be overwritten by a later load
        setClientView(value);
    }

    /** Re-read a client backend and take over any valid value it now holds. */
    void pollClientBackend() {
        ClientBackend<T> b = clientBackend;
        if (b == null || scope != OptionScope.CLIENT) return;
        // The first poll performs the initial load instead of a re-read.
        if (!clientLoaded) { loadClient(); return; }
        T v;
        try {
            v = b.read();
        } catch (RuntimeException unreadable) { return; }
        if (v != null && valid(v)) setClientView(v);
    }

    /** The server's value arrived over the network. */
    void receiveWorld(String text) {
        if (scope != OptionScope.WORLD) return;
        // Bad or missing text from the network becomes the default instead of client state.
        setClientView(fromStored(text));
    }

    void setClientView(T value) {
        T old = clientValue;
        clientValue = value;
        // Listeners run only on a real change; old is never null because the default is non-null.
        if (!old.equals(value)) {
            for (Consumer<T> l : clientListeners) {
                // One failing listener is logged and does not stop the others.
                try { l.accept(value); }
                catch (RuntimeException listenerThrew) {
                    Options.LOGGER.warn("Infinity Bound: option {} client listener failed", id, listenerThrew);
                }
            }
        }
    }

    /** Store a world value through the backend, or in the world's option data. */
    boolean writeWorld(MinecraftServer server, T value, ServerPlayer by) {
        WorldBackend<T> b = worldBackend;
        return b != null ? b.write(server, value, by)
                         : OptionsData.put(server, id, toText(value));
    }

    void fireServer(MinecraftServer server, String text) {
        // Parsed once for all listeners
        T value = fromStored(text);
        for (BiConsumer<MinecraftServer, T> l : serverListeners) {
            try { l.accept(server, value); }
            catch (RuntimeException listenerThrew) {
                Options.LOGGER.warn("Infinity Bound: option {} server listener failed", id, listenerThrew);
            }
        }
    }

    /** The text form of {@code server}'s value, whatever the backend. */
    String worldText(MinecraftServer server) {
        // Always yields text for a valid value, as get(server) falls back to the default.
        return toText(get(server));
    }
}
