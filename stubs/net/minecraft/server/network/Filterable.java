// Stand-in for the host's Filterable: only the members this mod calls.
package net.minecraft.server.network;

public class Filterable<T> {
}
