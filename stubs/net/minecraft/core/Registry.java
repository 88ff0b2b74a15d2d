// Stand-in for the host's Registry: only the members this mod calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

// A plain registry: entries by key in registration order, with ids, holders, aliases and tags.
public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<T> byId = new ArrayList<>();
    private final Map<T, Integer> ids = new IdentityHashMap<>();
    private final Map<ResourceLocation, ResourceLocation> aliases = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultKey) {
        this.key = key;
        this.defaultKey = defaultKey;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    // Writable side: DeferredRegister, the data pack loader and the launcher fill registries with this.
    public synchronized Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        // A key that already exists is rebound to the new value and keeps its old numeric id, and
        // a value already present under another key just gets a second id. The host registry
        // throws on a duplicate key or a duplicate value, and accepts no writes once frozen.
        Holder.Reference<T> ref = byLocation.get(entryKey.location());
        if (ref == null) {
            ref = new Holder.Reference<>(entryKey, value);
            byLocation.put(entryKey.location(), ref);
            ids.put(value, byId.size());
            byId.add(value);
        } else {
            T old = ref.isBound() ? ref.value() : null;
            Integer id = old == null ? null : ids.remove(old);
            byValue.remove(old);
            ref.bindValue(value);
            if (id == null) {
                ids.put(value, byId.size());
                byId.add(value);
            } else {
                ids.put(value, id);
                byId.set(id, value);
            }
        }
        byValue.put(value, ref);
        return ref;
    }

    public Holder.Reference<T> register(ResourceLocation id, T value) {
        return register(ResourceKey.create(key, id), value);
    }

    @SuppressWarnings("unchecked")
    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        registry.register(id, value);
        return value;
    }

    /**
     * Adds one tag to one entry and keeps those bound before; the host binds an entry's whole tag
     * set at once, replacing the previous set.
     */
    public void bindTag(TagKey<T> tag, ResourceLocation id) {
        Holder.Reference<T> ref = byLocation.get(resolve(id));
        if (ref != null) ref.bindTag(tag);
    }

    public void addAlias(ResourceLocation from, ResourceLocation to) {
        aliases.put(from, to);
    }

    public ResourceLocation resolve(ResourceLocation id) {
        ResourceLocation r = id;
        for (int i = 0; i < 16 && aliases.containsKey(r) && !byLocation.containsKey(r); i++) r = aliases.get(r);
        return r;
    }

    private Holder.Reference<T> ref(ResourceLocation id) {
        return id == null ? null : byLocation.get(resolve(id));
    }

    private T orDefault(Holder.Reference<T> ref) {
        if (ref != null && ref.isBound()) return ref.value();
        if (defaultKey != null) {
            Holder.Reference<T> d = byLocation.get(defaultKey);
            if (d != null && d.isBound()) return d.value();
        }
        return null;
    }

    public T get(ResourceLocation id) {
        return orDefault(ref(id));
    }

    public T get(ResourceKey<T> k) {
        return k == null ? null : orDefault(ref(k.location()));
    }

    public Optional<T> getOptional(ResourceLocation id) {
        Holder.Reference<T> r = ref(id);
        return r != null && r.isBound() ? Optional.of(r.value()) : Optional.empty();
    }

    public Optional<T> getOptional(ResourceKey<T> k) {
        return getOptional(k.location());
    }

    public ResourceLocation getKey(T value) {
        Holder.Reference<T> r = byValue.get(value);
        return r != null ? r.key().location() : defaultKey;
    }

    public Optional<ResourceKey<T>> getResourceKey(T value) {
        Holder.Reference<T> r = byValue.get(value);
        return r == null ? Optional.empty() : Optional.of(r.key());
    }

    public int getId(T value) {
        Integer id = ids.get(value);
        return id == null ? -1 : id;
    }

    public T byId(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id) : orDefault(null);
    }

    public boolean containsKey(ResourceLocation id) {
        return byLocation.containsKey(id);
    }

    public boolean containsKey(ResourceKey<T> k) {
        return byLocation.containsKey(k.location());
    }

    public Set<ResourceLocation> keySet() {
        return Collections.unmodifiableSet(byLocation.keySet());
    }

    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Map<ResourceKey<T>, T> m = new LinkedHashMap<>();
        for (Holder.Reference<T> r : byLocation.values()) if (r.isBound()) m.put(r.key(), r.value());
        return m.entrySet();
    }

    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> k) {
        return Optional.ofNullable(ref(k.location()));
    }

    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
        return Optional.ofNullable(ref(id));
    }

    public Holder.Reference<T> getHolderOrThrow(ResourceKey<T> k) {
        return getHolder(k).orElseThrow(() -> new IllegalStateException("Missing key in " + key + ": " + k));
    }

    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> r = byValue.get(value);
        return r != null ? r : Holder.direct(value);
    }

    public HolderLookup.RegistryLookup<T> asLookup() {
        return this::getHolder;
    }

    public Stream<T> stream() {
        return new ArrayList<>(byId).stream();
    }

    public Stream<Holder.Reference<T>> holders() {
        return new ArrayList<>(byLocation.values()).stream();
    }

    public int size() {
        return byId.size();
    }

    @Override
    public Iterator<T> iterator() {
        return new ArrayList<>(byId).iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.location() + "]";
    }
}
