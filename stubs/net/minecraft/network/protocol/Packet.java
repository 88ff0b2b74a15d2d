// Stand-in for the host's Packet: only the members this mod calls.
package net.minecraft.network.protocol;

// A message to one side; handed over in process, never serialised here.
public interface Packet<T> {
}
