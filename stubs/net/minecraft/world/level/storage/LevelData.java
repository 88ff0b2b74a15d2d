// Stand-in for the host's LevelData: only the members this mod calls.
package net.minecraft.world.level.storage;

public interface LevelData {
    default boolean isHardcore() {
        return false;
    }
}
