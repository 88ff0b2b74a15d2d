package com.melmelix.flashback;

import com.melmelix.bossfight.Cutscenes;
import com.melmelix.flashback.sets.FlashbackSet;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Keeps players inside the playable part of a flashback area. A player who leaves it is put back
 * where they last stood inside it, or, without such a place, at the session's respawn point.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Barriers {
    private Barriers() {
    }

    /** Where each player last stood inside the playable part, for the way back. */
    private static final Map<UUID, double[]> GOOD = new HashMap<>();
    /** Last tick each player was told about the barrier. */
    private static final Map<UUID, Integer> TOLD = new HashMap<>();

    /**
     * Takes block coordinates. Outside every area nothing is in play; an area with play 0 or below
     * has no limit.
     */
    public static boolean inPlay(int x, int z) {
        final FlashbackLayout.Area a = FlashbackLayout.areaAt(x, z);
        if (a == null) {
            return false;
        }
        if (a.play <= 0) {
            return true; // no limit set for this area
        }
        final int lx = FlashbackLayout.localX(x);
        final int lz = FlashbackLayout.localZ(z);
        // The area's set decides; without one, a square of half-width play.
        final FlashbackSet set = FlashbackRealm.set(a);
        // With no set, a square of half-width play: play 20 allows local x and z from -20 to 20.
        try {
            return set == null ? Math.abs(lx) <= a.play && Math.abs(lz) <= a.play : set.inPlay(lx, lz, a.play);
        } catch (RuntimeException e) {
            // A set that cannot answer does not wall players in.
            return true;
        }
    }

    static void forget(ServerPlayer p) {
        GOOD.remove(p.getUUID());
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !Flashback.isLevel(p.level())) {
            return;
        }
        if (p.isSpectator() || (p.isCreative() && p.hasPermissions(2)) || !p.isAlive()) {
            return;
        }
        // Passengers, held players and players being moved are skipped, so their position is never
        // saved as a way back.
        if (p.isPassenger() || Cutscenes.held(p) || Sessions.moving(p)) {
            // Something else decides where the player is.
            return;
        }
        final int x = (int) Math.floor(p.getX());
        final int z = (int) Math.floor(p.getZ());
        final UUID id = p.getUUID();

        if (inPlay(x, z)) {
            final double[] good = GOOD.get(id);
            if (good == null) {
                GOOD.put(id, new double[]{p.getX(), p.getY(), p.getZ()});
            } else {
                good[0] = p.getX();
                good[1] = p.getY();
                good[2] = p.getZ();
            }
            return;
        }

        final double[] good = GOOD.get(id);
        // The saved spot is checked again, since the play region can shrink after it was saved.
        if (good != null && inPlay((int) Math.floor(good[0]), (int) Math.floor(good[2]))) {
            final Vec3 back = new Vec3(good[0], good[1], good[2]);
            p.teleportTo(back.x, back.y, back.z);
            p.setDeltaMovement(Vec3.ZERO);
            p.hurtMarked = true;
            p.resetFallDistance();
            // The message is shown at most once every 60 ticks.
            final int now = p.server.getTickCount();
            final Integer told = TOLD.get(id);
            // Put back players are shown the message at most once every 60 ticks, so repeats do
            // not spam the bar.
            if (told == null || now - told > 60) {
                TOLD.put(id, now);
                p.displayClientMessage(Component.translatable("message.melmelix.flashback.barrier")
                        .withStyle(ChatFormatting.GRAY), true);
            }
            return;
        }

        final StorySession s = Sessions.of(p);
        if (s == null) {
            return;
        }
        // No place inside to go back to: carry the player to the session's respawn point.
        final Vec3 at = s.respawnPoint();
        Sessions.carry(p, p.serverLevel(), at, s.respawnYaw(), 0);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        GOOD.remove(event.getEntity().getUUID());
        TOLD.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        GOOD.clear();
        TOLD.clear();
    }
}
