package com.melmelix.svartalfheim;

import com.melmelix.bossfight.BossFights;
import com.melmelix.bossfight.BossTest;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;

/**
 * While the convergence holds a fight, players bound to it cannot leave the
 * overworld.
 *
 * Enforced by cancelling the dimension travel, so it applies to every way
 * of travelling, not just to walking through a portal.
 */
@EventBusSubscriber(modid = "melmelix")
public final class ConvergenceHold {
    private ConvergenceHold() {
    }

    private static final String MESSAGE = "message.melmelix.convergence.held";

    /**
     * Does the convergence hold this player back?
     *
     * Held exactly when a fight is running, the player is not in creative or
     * spectator, alive, in the overworld, not passing, at stage four of the
     * quest, not part of a boss test, and no "malekith" fight exists yet.
     */
    public static boolean holds(ServerPlayer p) {
        if (!Convergence.holdsFight()) return false;
        if (p.isCreative() || p.isSpectator() || !p.isAlive()) return false;
        if (!p.level().dimension().equals(Level.OVERWORLD)) return false;
        if (Convergence.passing(p)) return false;
        // Only stage four of the quest is held; every other stage travels freely.
        if (AetherQuest.stage(p) != 4) return false;
        if (BossTest.involved(p)) return false;

        // Once a "malekith" fight exists the hold lets go.
        return BossFights.get("malekith") == null;
    }

    /**
     * Does the convergence keep this player from travelling to {@code to}?
     *
     * Never for a null destination, the overworld itself, or a boss test
     * level.
     */
    public static boolean blocks(ServerPlayer p, ResourceKey<Level> to) {
        // Staying in or returning to the overworld is never held back.
        if (to == null || to.equals(Level.OVERWORLD)) return false;
        if (!holds(p)) return false;

        // Boss test levels stay reachable even for a held player.
        return !BossTest.isTestLevel(to);
    }

    /**
     * Tells the player and returns true if they are held. With a null
     * {@code to} only {@link #holds} is asked.
     */
    public static boolean deny(ServerPlayer p, ResourceKey<Level> to) {
        // With a null destination only holds is asked, so a held player is told even when no
        // travel target is known.
        if (to == null ? !holds(p) : !blocks(p, to)) return false;

        tell(p);
        return true;
    }

    /** Shown over the hotbar rather than in the chat window. */
    private static void tell(ServerPlayer p) {
        p.displayClientMessage(
                Component.translatable(MESSAGE).withStyle(ChatFormatting.DARK_RED),
                true
        );
    }

    @SubscribeEvent
    public static void onTravel(EntityTravelToDimensionEvent event) {
        Entity e = event.getEntity();

        // Clients never cancel travel; the decision and the message come only from the server.
        if (e.level().isClientSide()) return;
        // Cheap checks run first so most travel events end before any per-player work.
        if (!Convergence.holdsFight()) return;
        // Only travel out of the overworld can be held back.
        if (!e.level().dimension().equals(Level.OVERWORLD)) return;

        ResourceKey<Level> to = event.getDimension();
        // A player travelling alone is judged directly; any other entity is judged by who rides
        // it.
        if (e instanceof ServerPlayer p) {
            if (!blocks(p, to)) return;

            event.setCanceled(true);
            tell(p);
            return;
        }

        // A held player riding something keeps the whole vehicle from
        // travelling.
        for (Entity rider : e.getIndirectPassengers()) {
            if (rider instanceof ServerPlayer r && blocks(r, to)) {
                event.setCanceled(true);
                tell(r);
                return;
            }
        }
    }
}
