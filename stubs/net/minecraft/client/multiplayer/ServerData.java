// Stand-in for the host's ServerData: only the members this mod calls.
package net.minecraft.client.multiplayer;

public class ServerData {
}
