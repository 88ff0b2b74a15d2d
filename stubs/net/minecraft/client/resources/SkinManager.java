// Stand-in for the host's SkinManager: only the members this mod calls.
package net.minecraft.client.resources;

import java.util.concurrent.CompletableFuture;

import com.mojang.authlib.GameProfile;

/** Nothing is downloaded: every profile gets its default skin at once. */
public class SkinManager {
    public CompletableFuture<PlayerSkin> getOrLoad(GameProfile profile) {
        return CompletableFuture.completedFuture(DefaultPlayerSkin.get(profile));
    }
}
