// Stand-in for the host's DeferredHolder: only the members this mod calls.
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/**
 * One entry of a DeferredRegister: made once from its supplier, when the RegisterEvent of its
 * registry fires or at the first get(), whichever comes first; the same object is put in the
 * registry.
 */
public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    private final ResourceKey<R> key;
    private Supplier<? extends T> factory;
    private volatile T value;
    private volatile Holder<R> registered;
    private boolean making;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    void factory(Supplier<? extends T> factory) {
        this.factory = factory;
    }

    @Override
    public T get() {
        T v = value;
        if (v != null) return v;
        synchronized (this) {
            if (value == null) {
                if (factory == null) throw new IllegalStateException("Registry entry not present: " + getId());
                if (making) throw new IllegalStateException("Registry entry made from itself: " + getId());
                making = true;
                try {
                    T made = factory.get();
                    if (made == null) throw new IllegalStateException("Supplier gave null for " + getId());
                    value = made;
                } finally {
                    making = false;
                }
            }
            return value;
        }
    }

    @Override
    public R value() {
        return get();
    }

    public boolean isBound() {
        return value != null;
    }

    public ResourceLocation getId() {
        return key.location();
    }

    public ResourceKey<R> getKey() {
        return key;
    }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() {
        return Optional.of(key);
    }

    /** The tags of the registry entry once it is registered (none before). */
    @Override
    public Stream<TagKey<R>> tags() {
        Holder<R> h = registered;
        return h == null ? Stream.empty() : h.tags();
    }

    /** Makes the entry (if not yet) and puts it in the registry (when the stand-in has one for its key). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    void bind(Registry<?> registry) {
        T v = get();
        if (registry != null) registered = ((Registry) registry).register(key, v);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof DeferredHolder<?, ?> h && h.key.equals(key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + key + "}";
    }
}
