package com.melmelix.forge;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@EventBusSubscriber(modid = "melmelix")
public final class ForgeEvents {

    private ForgeEvents() {}

    /** On login or respawn, drop a leftover hold so the player doesn't stay without gravity. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Clears any hold left over from a previous session; a player still in HELD at login would
        // otherwise keep gravity off.
        if (event.getEntity() instanceof ServerPlayer player) release(player);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) release(player);
    }

    private static void release(ServerPlayer player) {
        // BEAMING and gravity are only touched when a hold was actually removed, so a player with
        // no hold keeps whatever gravity state they have.
        if (ForgeEntity.HELD.remove(player.getUUID())) {
            ForgeEntity.BEAMING.remove(player.getUUID());
            player.setNoGravity(false);
        }
    }

    /**
     * While a player is being beamed, damage cannot kill them: clamp the hit so health can only reach 1.
     */
    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Pre event) {
        if (event.getEntity() instanceof ServerPlayer player
                && ForgeEntity.BEAMING.contains(player.getUUID())) {
            // Health already at or below 1 gives a room of 0, so the hit is reduced to no damage
            // instead of going negative.
            final float room = Math.max(0F, player.getHealth() - 1F);
            // Only lowers damage; a hit already within the room passes through unchanged.
            if (event.getNewDamage() > room) event.setNewDamage(room);
        }
    }
}
