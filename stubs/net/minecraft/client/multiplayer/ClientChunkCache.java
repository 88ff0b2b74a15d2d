// Stand-in for the host's ClientChunkCache: only the members this mod calls.
package net.minecraft.client.multiplayer;

public class ClientChunkCache {
}
