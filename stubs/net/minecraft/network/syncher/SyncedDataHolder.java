// Stand-in for the host's SyncedDataHolder: only the members this mod calls.
package net.minecraft.network.syncher;

// Told when one of its entity data values changes.
public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> key);
}
