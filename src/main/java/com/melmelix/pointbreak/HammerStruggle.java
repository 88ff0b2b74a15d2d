package com.melmelix.pointbreak;

import com.melmelix.cinema.ScreenFx;
import com.melmelix.story.ChapterProgress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * A timed struggle to pull the crater hammer.
 *
 * <p>The player is held in place facing the hammer. Presses and a held grip build strain,
 * which decays every tick and is knocked back every 50 ticks. At full strain, or when
 * {@link #MAX} ticks have passed, the hammer recoils and throws the player back; after
 * {@link #AFTER} more ticks the hammer vision starts. Players in a struggle take no damage.
 */
@EventBusSubscriber(modid = "melmelix")
public final class HammerStruggle {

    /**
     * Holds static state only.
     */
    private HammerStruggle() {}

    /** Length of the struggle in ticks. */
    static final int MAX = 260;

    /** Ticks after the recoil before the vision starts. */
    static final int AFTER = 30;

    // =====================================================================
    //  State
    // =====================================================================

    private static final class Try {
        /**
         * The position the player stood in when the struggle began; tick() pulls the player back
         * here.
         */
        final Vec3 at;          // where the player is held
        final float yaw;
        final BlockPos rest;
        int t;
        float strain;
        /**
         * Reset to zero every tick after being turned into strain.
         */
        int presses;              // presses received since the last tick
        boolean holding;
        /**
         * Tick count at which the hammer recoiled; -1 while still pulling.
         */
        int recoilAt = -1;
        /** Blocks showing crack progress, to clear again. */
        final List<BlockPos> cracked = new ArrayList<>();

        Try(Vec3 at, float yaw, BlockPos rest) { this.at = at; this.yaw = yaw; this.rest = rest; }
    }

    /**
     * One attempt per player, keyed by UUID. Touched only from server-thread events.
     */
    private static final Map<UUID, Try> TRIES = new HashMap<>();

    public static boolean struggling(ServerPlayer p) {
        return p != null && TRIES.containsKey(p.getUUID());
    }

    // =====================================================================
    //  Starting
    // =====================================================================

    static void start(ServerPlayer p) {
        // An attempt never restarts mid-struggle or mid-vision.
        if (struggling(p) || HammerVision.watching(p)) return;

        BlockPos rest = CraterHammer.rest(p.server);
        if (rest == null) {
            // no crater: go straight to the vision
            HammerVision.start(p);
            return;
        }
        Perimeter.infiltrated(p, !Perimeter.alarmed(p));
        CraterGuard.clear(p.server, p.getUUID());

        Vec3 h = Vec3.atBottomCenterOf(rest);
        float yaw = PbScene.yaw(p.position(), h);
        Try t = new Try(p.position(), yaw, rest);
        TRIES.put(p.getUUID(), t);

        // Teleporting to the current spot syncs the position to the client before the yaw is set.
        p.teleportTo(p.getX(), p.getY(), p.getZ());
        p.setYRot(yaw);
        p.setYHeadRot(yaw);

        PointbreakNetwork.send(p, new PointbreakNetwork.Struggle(MAX, 0f));

        p.serverLevel().playSound(null, h.x, h.y, h.z, PointbreakSounds.STRAIN.get(),
                SoundSource.PLAYERS, 1f, 0.8f);
        p.displayClientMessage(Component.translatable("message.melmelix.pointbreak.struggle.hint")
                .withStyle(ChatFormatting.GOLD), true);
    }

    // =====================================================================
    //  Pulling
    // =====================================================================

    /** Adds reported presses (at most six per call) unless the hammer has already recoiled. */
    static void pull(ServerPlayer p, int presses, boolean holding) {
        Try t = TRIES.get(p.getUUID());
        if (t == null || t.recoilAt >= 0) return;
        // Each report is clamped to 0..6, so a negative count cannot lower strain and a flood of
        // presses is capped.
        t.presses += Math.max(0, Math.min(6, presses));
        t.holding = holding;
    }

    // =====================================================================
    //  Tick
    // =====================================================================

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (TRIES.isEmpty()) return;
        MinecraftServer server = event.getServer();

        // Iterates a copy, because entries are removed inside the loop here and in tick().
        for (UUID id : java.util.List.copyOf(TRIES.keySet())) {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            Try t = TRIES.get(id);
            // Logged-out or dead players drop their attempt; cracks are cleared only if the player
            // is still online.
            if (p == null || !p.isAlive()) {
                if (p != null) uncrack(p.serverLevel(), t, id);
                TRIES.remove(id);
                continue;
            }
            tick(p, t);
        }
    }

    private static void tick(ServerPlayer p, Try t) {
        t.t++;
        ServerLevel level = p.serverLevel();
        Vec3 h = Vec3.atBottomCenterOf(t.rest);

        // ---- after the recoil ----
        if (t.recoilAt >= 0) {
            int s = t.t - t.recoilAt;
            // Exactly AFTER ticks after the recoil the attempt ends and the vision starts; the
            // ticks between do nothing.
            if (s == AFTER) {
                uncrack(level, t, p.getUUID());
                TRIES.remove(p.getUUID());
                PointbreakNetwork.send(p, new PointbreakNetwork.Struggle(0, 0f));
                HammerVision.start(p);
            }
            return;
        }

        // ---- hold the player in place ----
        if (p.position().distanceToSqr(t.at) > 0.09) {
            p.teleportTo(t.at.x, t.at.y, t.at.z);
        }

        // ---- strain: presses add, holding adds a little, and it decays every tick ----
        float gain = t.presses * 0.03F
                + (t.holding ? 0.004F : 0f);
        t.presses = 0;
        // Net change per tick: e.g. two presses while holding gives 0.06 + 0.004 - 0.0035 =
        // 0.0605. Idle, strain falls 0.0035 per tick, clamped to 0..1.
        t.strain = Math.max(0f, Math.min(1f, t.strain + gain - 0.0035F));

        // ---- every 50 ticks the hammer kicks back and sheds some strain ----
        if (t.t % 50 == 25 && t.strain > 0.25f) {
            t.strain = Math.max(0f, t.strain - 0.12F);
            ScreenFx.shake(p, 8, 0.6f);
            level.playSound(null, h.x, h.y, h.z, SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.5f, 0.5f);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, h.x, h.y + 0.4, h.z, 24, 0.3, 0.2, 0.3, 0.3);
        }

        float s = t.strain;

        // ---- the HUD ----
        if (t.t % 3 == 0) {
            PointbreakNetwork.send(p, new PointbreakNetwork.Struggle(MAX - t.t, s));
        }

        // ---- camera shake grows with strain ----
        if (t.t % 4 == 0) ScreenFx.shake(p, 6, 0.08f + s * 0.75f);

        // ---- strain sound ----
        if (t.t % 75 == 0) {
            level.playSound(null, h.x, h.y, h.z, PointbreakSounds.STRAIN.get(),
                    SoundSource.PLAYERS, 0.8f + s * 0.6f, 0.8f + s * 0.4f);
        }

        // ---- sparks spiralling around the hammer ----
        if (t.t % 2 == 0) {
            // One to six sparks per burst, e.g. strain 0.5 gives 1 + 2 = 3.
            int n = 1 + (int) (s * 5);
            for (int i = 0; i < n; i++) {
                double a = t.t * 0.4 + i * 2.1;
                // Height cycles in 0..1, rising about 0.07 per tick, offset per spark.
                double y = ((t.t * 0.07) + i * 0.23) % 1.0;
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                        h.x + Math.cos(a) * 0.25, h.y + 0.1 + y * 0.9, h.z + Math.sin(a) * 0.25,
                        1, 0, 0, 0, 0);
            }
            // arcs to the player's hand as the strain climbs
            if (s > 0.4f) {
                Vec3 hand = p.position().add(0, 1.1, 0);
                PbFx.line(level, h.add(0, 0.9, 0), hand, ParticleTypes.ELECTRIC_SPARK, 3 + (int) (s * 5));
            }
        }

        // ---- lightning nearby at high strain ----
        if (s > 0.75f && t.t % 25 == 0) {
            PbFx.bolt(level, h.add(level.random.nextGaussian() * 6, 0, level.random.nextGaussian() * 6));
        }

        // ---- the ground cracks under the hammer ----
        crack(level, t, p.getUUID(), s);

        // ---- dust from the fault line, faster as it yields ----
        if (t.t % 3 == 0 && s > 0.15f) {
            double r = 0.5 + s * 3.0;
            double a = level.random.nextDouble() * Math.PI * 2;
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                            level.getBlockState(t.rest.below())),
                    h.x + Math.cos(a) * r, h.y + 0.1, h.z + Math.sin(a) * r,
                    3 + (int) (s * 6), 0.2, 0.05, 0.2, 0.15);
        }

        // ---- full strain or time up: the hammer recoils ----
        if (s >= 0.97f || t.t >= MAX) recoil(p, t, level, h);
    }

    // =====================================================================
    //  Cracks
    // =====================================================================

    private static void crack(ServerLevel level, Try t, UUID who, float s) {
        if (t.t % 5 != 0) return;
        // Radius runs 1 to 4, e.g. strain 0.6 gives 1 + 2 = 3.
        int r = 1 + (int) (s * 3.5f);             // the fault line spreads as it yields
        int stage = Math.min(9, (int) (s * 10));
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                // The +1 keeps the diagonal corners at distance sqrt(r*r + 1), giving a rounder
                // shape.
                if (dx * dx + dz * dz > r * r + 1) continue;
                BlockPos b = t.rest.offset(dx, -1, dz);
                if (level.getBlockState(b).isAir()) continue;
                // the crack stage fades with distance from the hammer
                int st = Math.max(0, stage - (int) Math.sqrt(dx * dx + dz * dz) * 2);
                level.destroyBlockProgress(crackId(who, b), b, st);
                // Recorded so uncrack can clear every block touched.
                if (!t.cracked.contains(b)) t.cracked.add(b);
            }
        }
    }

    /** A stable negative id so {@code destroyBlockProgress} can update and erase the same crack. */
    private static int crackId(UUID who, BlockPos b) {
        // Ids fall in -1,000,000 down to -1,899,999, away from real entity ids. Different blocks
        // can hash to the same id, in which case they share a crack overlay.
        return -1_000_000 - Math.floorMod(who.hashCode() * 31 + b.hashCode(), 900_000);
    }

    /** Clears every crack this attempt opened. */
    private static void uncrack(ServerLevel level, Try t, UUID who) {
        for (BlockPos b : t.cracked) level.destroyBlockProgress(crackId(who, b), b, -1);
        t.cracked.clear();
    }

    // =====================================================================
    //  Release
    // =====================================================================

    private static void recoil(ServerPlayer p, Try t, ServerLevel level, Vec3 h) {
        t.recoilAt = t.t;
        // Remaining time 1 and full strain tell the HUD the struggle has ended.
        PointbreakNetwork.send(p, new PointbreakNetwork.Struggle(1, 1f));

        level.playSound(null, h.x, h.y, h.z, PointbreakSounds.RECOIL.get(), SoundSource.PLAYERS, 1.8f, 1.0f);
        PbFx.bolt(level, h);
        level.sendParticles(ParticleTypes.FLASH, h.x, h.y + 1, h.z, 1, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, h.x, h.y + 0.8, h.z, 80, 0.8, 0.8, 0.8, 0.6);
        PbFx.ring(level, h, 2.5, ParticleTypes.CLOUD, 24, 0.1);

        ScreenFx.flash(p, 0xEAF4FF, 16);
        ScreenFx.shake(p, 24, 1.4f);

        // thrown back, horizontally away from the hammer
        Vec3 away = p.position().subtract(h).multiply(1, 0, 1);
        // Standing right on the hammer gives no direction, so the throw defaults to +Z.
        away = away.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : away.normalize();
        p.setDeltaMovement(away.x * 1.5, 0.75, away.z * 1.5);
        // Marks the velocity for sending so the client applies the throw.
        p.hurtMarked = true;

        // Story bit 4 records that the hammer recoiled.
        ChapterProgress.mark2(p, 4L);
    }

    // =====================================================================
    //  Protection and cleanup
    // =====================================================================

    @SubscribeEvent
    public static void onIncoming(LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && struggling(p)) {
            // All damage is cancelled for the whole attempt, including the AFTER ticks after the
            // recoil.
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        Try t = TRIES.remove(event.getEntity().getUUID());
        if (t != null && event.getEntity() instanceof ServerPlayer p) uncrack(p.serverLevel(), t, p.getUUID());
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // Cracks aren't cleared here: the levels are already gone once the server stops.
        TRIES.clear();
    }
}
