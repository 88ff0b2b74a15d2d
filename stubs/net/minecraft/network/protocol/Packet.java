// Stand-in for the host's Packet: only the members this mod calls.
package net.minecraft.network.protocol;

public class Packet<T> {
}
