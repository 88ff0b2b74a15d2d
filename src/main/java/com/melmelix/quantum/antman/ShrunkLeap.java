package com.melmelix.quantum.antman;

import com.melmelix.gamma.GammaForm;
import com.melmelix.quantum.belt.QuantumBelt;
import com.melmelix.quantum.resize.QuantumSize;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;

/** The shrunk charged leap: while suited at small scale, hold to charge and release to leap.
 *  The server tracks the leap state, plays the cues, and cancels the fall of a recent leap. */
public final class ShrunkLeap {
    public static final int START = 0;    // charge begins
    public static final int RELEASE = 1;  // the launch, with the charge fraction (0..1)
    public static final int CANCEL = 2;   // the charge is dropped

    /** A press shorter than this many ticks counts as a tap. */
    public static final int TAP_TICKS = 4;
    /** Charge saturates here. */
    public static final int CHARGE_TICKS = 24;
    /** Largest scale the leap can start from. */
    public static final float MAX_SCALE = 0.8f;

    // Base launch vector in blocks per tick, plus the gain at full charge.
    public static final double UP = 0.55;
    public static final double UP_GAIN = 0.85;   // up += UP_GAIN * charge
    public static final double FWD = 0.35;
    public static final double FWD_GAIN = 1.25;  // fwd += FWD_GAIN * charge
    public static final double AIR_KEEP = 0.985; // mid-air momentum kept per tick

    /** Game time each leap was released at. */
    private static final Map<UUID, Long> AIRBORNE = new HashMap<>();

    private ShrunkLeap() {}

    static void register() {
        NeoForge.EVENT_BUS.addListener(ShrunkLeap::onFall);
    }

    /** Server gate for starting a charge: suited, small enough, and not riding, flying, swimming or grabbing. */
    public static boolean able(Player player) {
        return player != null && player.isAlive() && !player.isSpectator()
                && QuantumBelt.suited(player)
                && QuantumSize.scale(player) <= MAX_SCALE
                && !player.isPassenger() && !player.getAbilities().flying
                && !player.isFallFlying()
                && !player.isInWater() && !player.isInLava()
                && !GammaForm.active(player)
                && !com.melmelix.quantum.antman.GiantGrab.holding(
                        com.melmelix.quantum.antman.GiantGrab.kind(player));
    }

    /** Size factor for the launch: from 0.68 at the smallest up to 1 at MAX_SCALE. */
    public static double sizeK(float scale) {
        // Example: scale 0.4 gives 0.68 + 0.32 * 0.5 = 0.84.
        return 0.68 + 0.32 * Mth.clamp(scale / MAX_SCALE, 0f, 1f);
    }

    /** Charge fraction from held ticks. */
    public static float chargeAt(int ticks) {
        return Mth.clamp(ticks / (float) CHARGE_TICKS, 0f, 1f);
    }

    /** The launch vector (blocks/tick) from facing, charge fraction and scale.
     *  Looking up trades forward range for height. */
    public static double[] launch(float charge, float scale, float yaw, float pitch) {
        double k = sizeK(scale);
        double c = Mth.clamp(charge, 0f, 1f);
        // Minecraft pitch is negative when looking up, so only an upward look counts; looking down
        // gives 0.
        double lookUp = Mth.clamp(-pitch / 90f, 0f, 1f);
        double up = (UP + UP_GAIN * c) * k * (1.0 + 0.40 * lookUp);
        double fwd = (FWD + FWD_GAIN * c) * k * (1.0 - 0.45 * lookUp);
        double rad = yaw * Mth.DEG_TO_RAD;
        // Minecraft yaw: the forward vector is (-sin, cos), with z forward at yaw 0.
        return new double[]{-Math.sin(rad) * fwd, up, Math.cos(rad) * fwd};
    }

    static void receive(ServerPlayer player, int state, float charge) {
        int mode = GiantGrab.kind(player);
        switch (state) {
            case START -> {
                // A start is ignored unless the grab mode is idle (0), so a charge never replaces
                // a grab in progress.
                if (mode != 0 || !able(player)) return;
                GiantGrab.set(player, 5, null);
                player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.ARMOR_EQUIP_IRON.value(), SoundSource.PLAYERS, 0.25f, 1.9f); // charge cue
            }
            case RELEASE -> {
                // This allows up to 0.85, above MAX_SCALE, so a release still counts if the wearer
                // grew a little while charging.
                if (!QuantumBelt.suited(player) || QuantumSize.scale(player) > 0.85f) return;
                if (mode == 5 || mode == 0) {
                    GiantGrab.set(player, 6, null);
                }
                // The release time is recorded even when the mode was not 5 or 0, so any suited
                // small release is protected from fall damage.
                AIRBORNE.put(player.getUUID(), player.level().getGameTime());
                float c = Mth.clamp(charge, 0f, 1f);
                float s = QuantumSize.scale(player);
                ServerLevel level = player.serverLevel();
                level.playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.GOAT_LONG_JUMP, SoundSource.PLAYERS,
                        0.5f + 0.4f * c, Mth.clamp(1.3f + (1f - s) * 0.5f, 1f, 2.0f));
                level.sendParticles(ParticleTypes.POOF, player.getX(), player.getY() + 0.05, player.getZ(),
                        3 + (int) (5 * c), 0.15 * s, 0.02, 0.15 * s, 0.01);
            }
            case CANCEL -> {
                if (mode == 5) GiantGrab.set(player, 0, null);
            }
            default -> {
            }
        }
    }

    /** Landing within this many ticks of a leap takes no fall damage. */
    private static final long AIR_TTL = 120; // ticks (6s)

    private static void onFall(LivingFallEvent event) {
        if (AIRBORNE.isEmpty() || !(event.getEntity() instanceof ServerPlayer player)) return;
        // Removed on the first fall event either way, so each leap protects only one landing.
        Long sent = AIRBORNE.remove(player.getUUID());
        if (sent != null && player.level().getGameTime() - sent < AIR_TTL) {
            event.setCanceled(true);
        }
    }

    static void forget(UUID id) {
        AIRBORNE.remove(id);
    }
}
