// Stand-in for the host's AbstractClientPlayer: only the members this mod calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractClientPlayer extends Player {
    public final ClientLevel clientLevel;
    private final GameProfile profile;
    private PlayerSkin skin;

    public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
        this.clientLevel = level;
        this.profile = profile;
    }

    public PlayerSkin getSkin() {
        if (skin == null) skin = DefaultPlayerSkin.get(profile);
        return skin;
    }

    public Vec3 getDeltaMovementLerped(float partialTick) {
        return getDeltaMovement();
    }
}
