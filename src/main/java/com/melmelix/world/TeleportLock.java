/*
 * Blocks server players from teleporting or changing dimension while any registered lock source
 * reports them locked, except Creative players holding permission level 2 or higher. Other code
 * registers sources through add; locked checks the exemption first, then tests sources in
 * registration order. The two event handlers cancel quietly, while deny does the same check but
 * also shows a red action-bar message and returns whether the caller should cancel.
 */
package com.melmelix.world;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;

/** Creative-operator exemption + single deny message for travel locks. */
@EventBusSubscriber(modid = "melmelix")
public final class TeleportLock {
    /**
     * Copy-on-write lets add run while locked is iterating without a
     * ConcurrentModificationException; adding the same predicate twice keeps both copies.
     */
    private static final List<Predicate<ServerPlayer>> SOURCES = new CopyOnWriteArrayList<>();

    private TeleportLock() {}

    public static void add(Predicate<ServerPlayer> source) {
        SOURCES.add(source);
    }

    /** Operators in Creative are exempt from every lock. */
    public static boolean exempt(Entity entity) {
        return entity instanceof ServerPlayer serverPlayer
                && serverPlayer.isCreative() && serverPlayer.hasPermissions(2);
    }

    public static boolean locked(ServerPlayer player) {
        if (exempt(player)) {
            return false;
        }
        // Stops at the first source that returns true; with no sources registered, nobody is
        // locked.
        for (Predicate<ServerPlayer> source : SOURCES) {
            if (source.test(player)) {
                return true;
            }
        }
        return false;
    }

    /** Notifies a locked player; returns true to cancel. */
    public static boolean deny(ServerPlayer player) {
        if (locked(player)) {
            // The true argument sends the text to the action bar rather than to chat.
            player.displayClientMessage(net.minecraft.network.chat.Component
                    .translatable("message.melmelix.teleport_locked")
                    .withStyle(net.minecraft.ChatFormatting.RED), true);
            return true;
        }
        return false;
    }

    @SubscribeEvent
    public static void onTeleport(EntityTeleportEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && locked(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onTravel(EntityTravelToDimensionEvent event) {
        // A player who is not alive is never blocked here, even when a source would lock them.
        if (event.getEntity() instanceof ServerPlayer player && player.isAlive() && locked(player)) {
            event.setCanceled(true);
        }
    }
}
