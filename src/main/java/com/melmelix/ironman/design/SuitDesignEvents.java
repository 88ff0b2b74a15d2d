package com.melmelix.ironman.design;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Refresh a signing-in player's view of their own armour. */
@EventBusSubscriber(modid = "melmelix")
public final class SuitDesignEvents {

    private SuitDesignEvents() {
    }

    /** Send the signing-in player their research and designs. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server players get the sync; the event also fires for other player entities.
        if (event.getEntity() instanceof ServerPlayer player) SuitDesignNetwork.sendAll(player);
    }
}
