/*
 * Keeps at most one open black hole per player in OPEN, plus each player's chosen size in SCALE,
 * and drives those holes from the server side. A press collapses a live hole, or else opens a new
 * one at the aim point with the remembered size. Actions 1 and 2 rescale that size and push it
 * onto any open hole. Each server tick, every tracked hole is kept alive and steered toward its
 * owner's aim. A hole is collapsed and dropped when its owner is gone, is in another level or no
 * longer holds the ability. Logging out also collapses the player's hole.
 */
package com.melmelix.power;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.HeldAbilities;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.registry.ModEntities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The black hole: press the button to open it at your aim (or collapse the
 * open one), scroll to set its size. It grows in over a moment, steers and
 * anchors where you look, crushes what it touches, and collapses back and
 * rebounds if you stop feeding it. Server-authoritative; the size rides on the
 * entity so every client draws the same hole.
 */
@EventBusSubscriber(modid = "melmelix")
public final class BlackHole {
    // Aim distance, so the hole never opens on top of you.
    private static final double MIN = 4.0;
    /**
     * Length of the aim ray; a miss places the hole this far along the look direction.
     */
    private static final double MAX = 14.0;
    /**
     * Player UUID to that player's current hole; entries are removed once a hole is removed or
     * collapsing, so a live entry means a hole still growing or open.
     */
    private static final Map<UUID, BlackHoleEntity> OPEN = new HashMap<>();

    // Size you chose this session, carried into the next hole you open.
    public static final float MIN_SCALE = 0.05f;
    public static final float MAX_SCALE = 2f;
    /**
     * Player UUID to chosen size multiplier, already clamped to MIN_SCALE..MAX_SCALE; a player
     * with no entry uses 1.
     */
    private static final Map<UUID, Float> SCALE = new HashMap<>();

    private BlackHole() {
    }

    public static void register() {
        ServerAbilities.register(GemAbility.BLACK_HOLE, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) {
                // Removing first leaves the map right on both paths: a collapsed hole is no longer
                // tracked, and a new hole replaces the entry. A stale hole (removed or already
                // collapsing) falls through and a new one opens.
                BlackHoleEntity hole = OPEN.remove(player.getUUID());
                if (hole != null && !hole.isRemoved() && !hole.collapsing()) {
                    hole.collapse();
                    return true;
                }
                hole = open(player);
                // The entity starts at scale 1, so the remembered size is applied right after
                // spawning.
                hole.setScale(SCALE.getOrDefault(player.getUUID(), 1f));
                OPEN.put(player.getUUID(), hole);
                return true;
            }

            @Override
            public void action(ServerPlayer player, int action) {
                // 1 grows the hole, 2 shrinks it.
                if (action != 1 && action != 2) return;
                // Each step is a factor of 1.2, then clamped: from 1.0, growing gives 1.2, 1.44,
                // 1.728, then 2.0736, which is cut to MAX_SCALE 2; shrinking from 1.0 gives about
                // 0.833.
                float scale = SCALE.getOrDefault(player.getUUID(), 1f)
                        * (action == 1 ? 1.20f : 1f / 1.20f);
                scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
                SCALE.put(player.getUUID(), scale);
                BlackHoleEntity hole = OPEN.get(player.getUUID());
                if (hole != null && !hole.isRemoved()) hole.setScale(scale);
                // Shows the size as a whole percent, so 1.44 reads as 144.
                player.displayClientMessage(Component.translatable(
                        "message.melmelix.black_hole.size", Math.round(scale * 100f)), true);
            }

            @Override
            public int state(ServerPlayer player) {
                BlackHoleEntity hole = OPEN.get(player.getUUID());
                // Reports 0 when there is no open, non-collapsing hole, and otherwise the size in
                // percent, at least 1 so an open hole never reads as 0.
                return hole != null && !hole.isRemoved() && !hole.collapsing()
                        ? Math.max(1, Math.round(SCALE.getOrDefault(player.getUUID(), 1f) * 100f)) : 0;
            }
        });
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (OPEN.isEmpty()) return;
        // Iterates over a copy because entries are removed inside the loop.
        for (Map.Entry<UUID, BlackHoleEntity> e : new ArrayList<>(OPEN.entrySet())) {
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(e.getKey());
            BlackHoleEntity hole = e.getValue();
            if (hole.isRemoved() || hole.collapsing()) {
                OPEN.remove(e.getKey());
                continue;
            }
            if (player == null || player.level() != hole.level() || !HeldAbilities.grants(player, GemAbility.BLACK_HOLE)) {
                hole.collapse();
                OPEN.remove(e.getKey());
                continue;
            }
            // Refreshing every tick stops the entity's own timeout, which collapses a hole that
            // has not been kept alive for more than 3 ticks.
            hole.keepAlive();
            hole.steer(aimPoint(player));
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        BlackHoleEntity hole = OPEN.remove(event.getEntity().getUUID());
        if (hole != null && !hole.isRemoved()) hole.collapse();
    }

    private static Vec3 aimPoint(ServerPlayer player) {
        Vec3 eye = player.getEyePosition();
        BlockHitResult block = Aim.block(player, MAX);
        // A miss puts the point MAX blocks out along the look vector; a hit uses the block hit
        // location.
        Vec3 at = block.getType() == HitResult.Type.MISS
                ? eye.add(player.getLookAngle().scale(MAX)) : block.getLocation();
        // A point closer than MIN is pushed out to MIN along the look vector, so a wall 2 blocks
        // away still gives a point 4 blocks from the eye.
        if (at.distanceTo(eye) < MIN) at = eye.add(player.getLookAngle().scale(MIN));
        return at;
    }

    /**
     * Spawns the hole at the aim point with a damage multiplier from the player's offense stones;
     * the caller applies the size afterwards.
     */
    private static BlackHoleEntity open(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 at = aimPoint(player);
        BlackHoleEntity hole = new BlackHoleEntity(ModEntities.BLACK_HOLE.get(), level);
        hole.setPos(at);
        hole.setup(player, Stones.offenseScale(player));
        level.addFreshEntity(hole);

        // Charge, then the dark opens with a low exhale.
        level.playSound(null, at.x, at.y, at.z, SoundEvents.WARDEN_SONIC_CHARGE,
                SoundSource.PLAYERS, 1.5f, 0.5f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.END_PORTAL_SPAWN,
                SoundSource.PLAYERS, 0.6f, 1.6f);
        return hole;
    }
}
