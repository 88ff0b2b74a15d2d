// Stand-in for the host's DefaultPlayerSkin: only the members this mod calls.
package net.minecraft.client.resources;

import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.minecraft.resources.ResourceLocation;

public class DefaultPlayerSkin {
    private static final ResourceLocation DEFAULT = ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png");
    private static final PlayerSkin WIDE = new PlayerSkin(DEFAULT, null, null, null, PlayerSkin.Model.WIDE, true);
    private static final PlayerSkin SLIM = new PlayerSkin(
            ResourceLocation.withDefaultNamespace("textures/entity/player/slim/alex.png"), null, null, null,
            PlayerSkin.Model.SLIM, true);

    public static ResourceLocation getDefaultTexture() {
        return DEFAULT;
    }

    /** Half of all ids get the slim skin, by the id's hash. */
    public static PlayerSkin get(UUID id) {
        return (id.hashCode() & 1) == 0 ? WIDE : SLIM;
    }

    public static PlayerSkin get(GameProfile profile) {
        return get(profile.getId());
    }
}
