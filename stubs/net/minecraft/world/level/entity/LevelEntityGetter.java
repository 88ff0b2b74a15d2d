// Stand-in for the host's LevelEntityGetter: only the members this mod calls.
package net.minecraft.world.level.entity;

import java.util.UUID;

public interface LevelEntityGetter<T> {
    T get(int id);

    T get(UUID id);

    Iterable<T> getAll();
}
