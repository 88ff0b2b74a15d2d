// Stand-in for the host's MinecraftServer: only the members this mod calls.
package net.minecraft.server;

public class MinecraftServer {
}
