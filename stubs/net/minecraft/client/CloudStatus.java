// Stand-in for the host's CloudStatus: only the members this mod calls.
package net.minecraft.client;

public enum CloudStatus {
    OFF, FAST, FANCY
}
