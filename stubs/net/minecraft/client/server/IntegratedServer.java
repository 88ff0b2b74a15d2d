// Stand-in for the host's IntegratedServer: only the members this mod calls.
package net.minecraft.client.server;

public class IntegratedServer {
}
