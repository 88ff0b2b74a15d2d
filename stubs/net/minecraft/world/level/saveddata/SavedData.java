// Stand-in for the host's SavedData: only the members this mod calls.
package net.minecraft.world.level.saveddata;

public class SavedData {
    public static class Factory<T> {
    }
}
