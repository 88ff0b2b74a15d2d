// Stand-in for the host's PlayerInfo: only the members this mod calls.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.level.GameType;

public class PlayerInfo {
    private final GameProfile profile;
    private GameType gameMode = GameType.SURVIVAL;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile getProfile() {
        return profile;
    }

    public GameType getGameMode() {
        return gameMode;
    }

    /** The player's game mode, as the server's player-info update tells it. */
    public void setGameMode(GameType gameMode) {
        this.gameMode = gameMode;
    }

    public PlayerSkin getSkin() {
        return DefaultPlayerSkin.get(profile);
    }
}
