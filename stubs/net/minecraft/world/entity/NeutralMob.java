// Stand-in for the host's NeutralMob: only the members this mod calls.
package net.minecraft.world.entity;

import java.util.UUID;

public interface NeutralMob {
    default boolean isAngry() {
        return getRemainingPersistentAngerTime() > 0;
    }

    default int getRemainingPersistentAngerTime() {
        return 0;
    }

    default UUID getPersistentAngerTarget() {
        return null;
    }

    default void stopBeingAngry() {
    }
}
