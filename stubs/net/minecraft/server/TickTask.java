// Stand-in for the host's TickTask: only the members this mod calls.
package net.minecraft.server;

public class TickTask {
}
