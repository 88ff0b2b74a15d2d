// Stand-in for the host's IntegratedServer: only the members this mod calls.
package net.minecraft.client.server;

import java.nio.file.Path;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.MinecraftServer;

/** The server the client runs in its own process. */
public class IntegratedServer extends MinecraftServer {
    private final GameProfile owner;

    /** A server for the world in worldDir, played by owner, the client's own player. */
    public IntegratedServer(Path worldDir, GameProfile owner) {
        super(worldDir);
        this.owner = owner;
    }

    /** Not dedicated: it runs in the client's process. */
    @Override
    public boolean isDedicatedServer() {
        return false;
    }

    /** The client's own player, who plays the world, is its single-player owner. */
    @Override
    public boolean isSingleplayerOwner(GameProfile profile) {
        return owner.equals(profile);
    }
}
