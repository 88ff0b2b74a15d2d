package com.melmelix.mixin.client;

import com.melmelix.ability.stone.reality.client.DisguiseClient;
import com.melmelix.flashback.hellfire.client.SuitSkin;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.PlayerSkin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces a player's skin on the client with a disguise skin, or failing that a suit
 * skin. The model stays the player's own.
 */
@Mixin(PlayerInfo.class)
public abstract class PlayerInfoDisguiseMixin {

    @Inject(method = "getSkin", at = @At("HEAD"), cancellable = true)
    private void melmelix$disguise(CallbackInfoReturnable<PlayerSkin> cir) {
        // The mixin class is not a PlayerInfo at compile time, so the cast goes through Object.
        PlayerInfo self = (PlayerInfo) (Object) this;
        // A null profile skips the lookup and leaves the vanilla skin.
        PlayerSkin skin = self.getProfile() == null
                ? null : DisguiseClient.skin(self.getProfile().getId());
        // A disguise takes priority over the suit skin.
        if (skin != null) {
            cir.setReturnValue(skin);
            return;
        }
        // no disguise: fall back to the suit skin, if any
        PlayerSkin suit = self.getProfile() == null
                ? null : SuitSkin.skin(self.getProfile().getId());
        // With neither disguise nor suit the vanilla skin is returned untouched.
        if (suit != null) cir.setReturnValue(suit);
    }
}
