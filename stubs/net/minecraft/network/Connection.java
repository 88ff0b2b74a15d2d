// Stand-in for the host's Connection: only the members this mod calls.
package net.minecraft.network;

// The link to the other side; in process here, so it carries nothing.
public class Connection {
}
