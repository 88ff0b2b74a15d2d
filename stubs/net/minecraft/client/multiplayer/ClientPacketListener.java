// Stand-in for the host's ClientPacketListener: only the members this mod calls.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** The client's side of the connection: the players listed and the levels the server named. */
public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> playerInfo = new HashMap<>();
    private final Set<ResourceKey<Level>> levels = new LinkedHashSet<>();

    public PlayerInfo getPlayerInfo(UUID id) {
        return playerInfo.get(id);
    }

    public void addPlayerInfo(PlayerInfo info) {
        playerInfo.put(info.getProfile().getId(), info);
    }

    public Set<ResourceKey<Level>> levels() {
        return levels;
    }
}
