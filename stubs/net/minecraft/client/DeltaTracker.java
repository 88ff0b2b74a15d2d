// Stand-in for the host's DeltaTracker: only the members this mod calls.
package net.minecraft.client;

public class DeltaTracker {
}
