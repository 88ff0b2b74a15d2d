// Stand-in for the host's SynchedEntityData: only the members this mod calls.
package net.minecraft.network.syncher;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

// An entity's data values by accessor; setting a changed value tells the owner.
public class SynchedEntityData {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final Object owner;
    private final Map<EntityDataAccessor<?>, Object> values;
    private boolean dirty;

    private SynchedEntityData(Object owner, Map<EntityDataAccessor<?>, Object> values) {
        this.owner = owner;
        this.values = values;
    }

    public static <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        // Ids here come from one counter shared by every class, and the owner class is ignored.
        // The real class numbers ids per entity class, after its superclass's ids, and rejects ids
        // above 254.
        return serializer.createAccessor(NEXT_ID.getAndIncrement());
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        if (!values.containsKey(accessor)) throw new IllegalArgumentException("Unknown data id " + accessor.id() + " for " + owner);
        return (T) values.get(accessor);
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        set(accessor, value, false);
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        if (!values.containsKey(accessor)) throw new IllegalArgumentException("Unknown data id " + accessor.id() + " for " + owner);
        if (force || !Objects.equals(values.get(accessor), value)) {
            values.put(accessor, value);
            dirty = true;
            if (owner instanceof SyncedDataHolder h) h.onSyncedDataUpdated(accessor);
        }
    }

    /** Takes the other's values of the ids this one has, as a client's copy does from the server's. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void assignFrom(SynchedEntityData other) {
        for (Map.Entry<EntityDataAccessor<?>, Object> e : other.values.entrySet()) {
            if (values.containsKey(e.getKey())) set((EntityDataAccessor) e.getKey(), e.getValue());
        }
    }

    /**
     * Each change sets the flag, and nothing in this stub clears it; the real class clears it when
     * dirty values are packed.
     */
    public boolean isDirty() {
        return dirty;
    }

    public static class Builder {
        private final Object owner;
        private final Map<EntityDataAccessor<?>, Object> values = new LinkedHashMap<>();

        public Builder(Object owner) {
            this.owner = owner;
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (values.containsKey(accessor)) throw new IllegalArgumentException("Duplicate id value for " + accessor.id());
            values.put(accessor, value);
            return this;
        }

        public SynchedEntityData build() {
            return new SynchedEntityData(owner, values);
        }
    }
}
