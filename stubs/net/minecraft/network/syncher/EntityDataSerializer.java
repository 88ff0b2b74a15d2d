// Stand-in for the host's EntityDataSerializer: only the members this mod calls.
package net.minecraft.network.syncher;

// The kind of value an entity data slot holds.
public interface EntityDataSerializer<T> {
    default T copy(T value) {
        return value;
    }

    default EntityDataAccessor<T> createAccessor(int id) {
        return new EntityDataAccessor<>(id, this);
    }
}
