// Stand-in for the host's ServerBossEvent: only the members this mod calls.
package net.minecraft.server.level;

public class ServerBossEvent {
}
