/*
 * Keeps survival and adventure players in the quantum realm out of the zone where
 * ChronopolisSite.dist is below R + 0.6, but only while StoryMode reports off. On every server
 * tick each player found outside and within 400 blocks of that edge has their position stored in
 * SAFE. A player found inside is thrown back from that stored spot if it lies within CROSSING
 * blocks. Otherwise the player is moved to the ground OUT blocks beyond R, along the outward
 * direction from the fixed centre (5376.5, -5935.5). TOLD limits the action-bar message, and both
 * maps are cleared on logout, SAFE also on a dimension change.
 */
package com.melmelix.quantum.realm.chronopolis;

import com.melmelix.quantum.realm.QuantumRealm;
import com.melmelix.quest.StoryMode;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "melmelix")
public final class ChronoShield {

    /**
     * Shield radius in blocks, compared against dist and used with OUT to place relocated players.
     */
    public static final int R = 1096;

    /**
     * Extra blocks beyond R at which setOutside drops a player.
     */
    private static final int OUT = 8;

    /**
     * Upper bound on how far the stored safe spot may be from the player for the entry to count as
     * a fresh crossing. A teleport or respawn inside lands farther away and leads to relocation
     * instead.
     */
    private static final double CROSSING = 24.0;

    private ChronoShield() {}

    /**
     * Per-player last position outside the shield. Entries are written and removed from the tick
     * and lifecycle events, so a concurrent map is used.
     */
    private static final Map<UUID, Vec3> SAFE = new ConcurrentHashMap<>();

    /**
     * Game time at which each player last got the blocked message.
     */
    private static final Map<UUID, Long> TOLD = new ConcurrentHashMap<>();

    public static boolean up(ServerLevel level) {
        return level != null && level.getServer() != null && StoryMode.off(level.getServer());
    }

    public static double dist(double x, double z) {
        return ChronopolisSite.dist(x, z);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (!QuantumRealm.inRealm(p)) return;
        ServerLevel level = p.serverLevel();
        // Clearing the safe spot while the shield is down or the player is exempt stops an old
        // spot from being used after it comes back up.
        if (!up(level) || p.isSpectator() || p.isCreative()) {
            SAFE.remove(p.getUUID());
            return;
        }
        double d = dist(p.getX(), p.getZ());
        // Beyond R + 400 the spot is not refreshed, so an older entry may remain; the CROSSING
        // check below keeps a far-away entry from being used.
        if (d >= R + 0.6) {
            // Remember the last position outside the shield, while still near it
            if (d < R + 400.0) SAFE.put(p.getUUID(), p.position());
            return;
        }

        Vec3 safe = SAFE.get(p.getUUID());
        // Worked case: a player moves from dist 1097 to 1095 in one tick. The stored spot is about
        // 2 blocks away, which is under 24, and it still measures at least 1096.6, so the player
        // is thrown back.
        if (safe != null && safe.distanceTo(p.position()) < CROSSING
                && dist(safe.x, safe.z) >= R + 0.6) {
            throwBack(level, p, safe);
        } else {
            setOutside(level, p);
        }
    }

    private static void throwBack(ServerLevel level, ServerPlayer p, Vec3 safe) {
        // The landing point is 0.6 beyond the safe spot, outward. The player is launched at 0.9
        // outward and 0.35 upward. Setting hurtMarked makes the server push that velocity to the
        // client.
        Vec3 out = outward(safe.x, safe.z);
        Vec3 to = new Vec3(safe.x + out.x * 0.6, safe.y, safe.z + out.z * 0.6);
        if (p.isPassenger()) p.stopRiding();
        p.teleportTo(level, to.x, to.y, to.z, p.getYRot(), p.getXRot());

        p.setDeltaMovement(out.x * 0.9, 0.35, out.z * 0.9);
        p.hurtMarked = true;
        p.resetFallDistance();
        // The effects play 1.2 blocks inward of the landing point, on the shield side.
        playSparkEffects(level, p, to.subtract(out.scale(1.2)));
        tell(level, p);
    }

    private static void setOutside(ServerLevel level, ServerPlayer p) {
        Vec3 out = outward(p.getX(), p.getZ());
        // Worked case: a player 100 blocks due +z of the centre gets out (0,0,1) and r 1104, so
        // the target is x 5376.5, z -4831.5.
        double r = R + OUT;
        double x = 5376.5 + out.x * r;
        double z = -5935.5 + out.z * r;
        BlockPos col = BlockPos.containing(x, 0, z);
        // Loading the chunk first makes the heightmap read below reflect real terrain rather than
        // an unloaded column.
        level.getChunk(col);
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, col.getX(), col.getZ());
        double y;
        // A top at or just above the minimum build height means the column is empty.
        if (top <= level.getMinBuildHeight() + 1) {
            // No ground in this column: keep height and soften the fall
            y = Math.max(p.getY(), 70.0);
            // 400 ticks of hidden slow falling, which is 20 seconds.
            p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 400, 0,
                    false, false, true));
        } else {
            y = top;
        }
        if (p.isPassenger()) p.stopRiding();
        p.teleportTo(level, x, y, z, p.getYRot(), p.getXRot());
        p.setDeltaMovement(Vec3.ZERO);
        p.hurtMarked = true;
        p.resetFallDistance();
        // Storing the new spot means a later step back inside is handled by throwBack, not by
        // another relocation.
        SAFE.put(p.getUUID(), p.position());
        playSparkEffects(level, p, p.position().subtract(out.scale(OUT)));
        tell(level, p);
    }

    /**
     * Returns the horizontal unit vector from the centre to (x, z). Within 0.001 of the centre it
     * returns +z to avoid dividing by zero.
     */
    private static Vec3 outward(double x, double z) {
        double u = x - 5376.5;
        double v = z - -5935.5;
        double l = Math.sqrt(u * u + v * v);
        return l < 0.001 ? new Vec3(0, 0, 1) : new Vec3(u / l, 0, v / l);
    }

    private static void playSparkEffects(ServerLevel level, ServerPlayer p, Vec3 at) {
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y + 1.0, at.z,
                24, 0.4, 0.8, 0.4, 0.25);
        level.sendParticles(ParticleTypes.END_ROD, at.x, at.y + 1.0, at.z,
                8, 0.3, 0.6, 0.3, 0.05);
        level.playSound(null, at.x, at.y + 1.0, at.z,
                SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 0.9F, 1.6F);
        level.playSound(null, at.x, at.y + 1.0, at.z,
                SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), SoundSource.BLOCKS, 0.6F, 1.4F);
    }

    private static void tell(ServerLevel level, ServerPlayer p) {
        long now = level.getGameTime();
        Long last = TOLD.get(p.getUUID());
        // The message shows at most once every 61 ticks: with the last one at 1000, the next can
        // appear at 1061. A time earlier than the stored one also resets the limit.
        if (last == null || now - last > 60 || now < last) {
            TOLD.put(p.getUUID(), now);
            p.displayClientMessage(Component.translatable(
                            "message.melmelix.chrono_shield.blocked")
                    .withStyle(ChatFormatting.AQUA), true);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        SAFE.remove(event.getEntity().getUUID());
        TOLD.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Only SAFE is cleared here; TOLD keeps its timestamp across dimensions.
        SAFE.remove(event.getEntity().getUUID());
    }
}
