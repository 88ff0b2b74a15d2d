package com.melmelix.ironman.suitfx.deploy;

import com.melmelix.ironman.design.Passive;
import com.melmelix.ironman.design.SuitDesignData;
import com.melmelix.ironman.pod.PodBond;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Pod-bond bookkeeping triggered when a suit is built: building a {@code POD_DEPLOY} design
 *  the player isn't bound to yet binds the band to it. */
public final class DeployHooks {

    private DeployHooks() {}

    /** No-op unless the design carries the pod passive and the player isn't already bound to it. */
    public static void onSuitBuilt(ServerPlayer player, SuitDesignData design) {
        // A null design or a design without the pod passive leaves the bond untouched.
        if (design == null || design.passive(Passive.POD_DEPLOY) <= 0) return;
        // Re-building the same design does nothing, so the message does not repeat.
        if (PodBond.get(player).linkedTo(design.id())) return; // band already knows this pod
        // The message is shown only when bind reports success. A failed bind stays silent.
        if (PodBond.bind(player, design.id(), design.name()))
            player.displayClientMessage(Component
                    .translatable("message.melmelix.pod.band_given")
                    .withStyle(ChatFormatting.AQUA), false);
    }
}
