// Stand-in for the host's SynchedEntityData: only the members this mod calls.
package net.minecraft.network.syncher;

public class SynchedEntityData {
    public static class Builder<T, U> {
    }
}
