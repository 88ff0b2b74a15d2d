package com.melmelix.ironman.suitfx.weapons;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.ironman.design.Attachment;
import com.melmelix.ironman.design.Side;
import com.melmelix.ironman.fab.SuitRuntime;
import com.melmelix.ironman.suit.MarkBalance;
import com.melmelix.ironman.suitfx.AbilityBattery;
import com.melmelix.registry.ModSounds;
import com.melmelix.time.TimeScale;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The wrist lasers: while the key is held, one wrist emitter draws a beam along the aim
 * line, draining the battery each tick and cutting every entity on it.
 *
 * <p>After a short warm-up the beam deals tier damage, hitting the same entity at most
 * once every {@link #REHIT} ticks. Bursts alternate wrists unless only one side is fitted.
 */
public final class WristLasers {

    /**
     * Static state only; no instances.
     */
    private WristLasers() {
    }

    /**
     * Ticks before the same entity is cut again.
     */
    public static final int REHIT = 4;
    /**
     * Ticks after a burst ends before another can start.
     */
    public static final int GAP = 6;

    // Damage per cut, per tier.
    public static final float[] DAMAGE = {0.0F, 9.0F, 12.0F};
    // Range is determined by tier. Tier 1 -> 32 blocks. Tier 2 -> 48 blocks.
    public static final double[] RANGE = {0, 32, 48};
    // When each player's next burst may start.
    private static final Map<UUID, Integer> READY = new HashMap<>();
    /**
     * The beam's hit radius.
     */
    public static final double RADIUS = 0.15;
    /**
     * Used for the emitter animation; burst timing here uses WARMUP.
     */
    public static final int EMITTER_TICKS = 3;
    /**
     * Ticks from a burst's start before the beam deals damage.
     */
    public static final int WARMUP = 7;

    private static final class Burst {
        int start;
        int tier;
        int arm = 1; // 1 right, -1 left
        /**
         * Maps entity id to the TimeScale clock value of its last cut. It lives as long as the
         * burst does.
         */
        final Map<Integer, Integer> cut = new HashMap<>();
    }

    private static final Map<UUID, Burst> BURSTS = new HashMap<>();
    private static final Set<UUID> LEFT_NEXT = new HashSet<>();

    static void register() {
        ServerAbilities.register(GemAbility.SUIT_WRIST_LASERS, new AbilityHandler() {
            @Override
            public void hold(ServerPlayer player, boolean started) {
                WristLasers.fire(player, started);
            }

            @Override
            public void release(ServerPlayer player) {
                WristLasers.end(player);
            }

            @Override
            public int state(ServerPlayer player) {
                return BURSTS.containsKey(player.getUUID()) ? 1 : 0;
            }
        });
    }

    /**
     * Whether a burst is running.
     */
    public static boolean firing(Player player) {
        return BURSTS.containsKey(player.getUUID());
    }

    /**
     * The running burst's tier, 0 when none.
     */
    public static int tier(Player player) {
        Burst s = BURSTS.get(player.getUUID());
        return s == null ? 0 : s.tier;
    }

    /**
     * The wrist the running burst fires from; right when none.
     */
    public static Side firingSide(Player player) {
        Burst s = BURSTS.get(player.getUUID());
        // Any arm value of 0 or more counts as right.
        return s == null || s.arm >= 0 ? Side.RIGHT : Side.LEFT;
    }

    /**
     * The side the lasers are fitted on, {@link Side#BOTH} when unspecified.
     */
    public static Side fittedSide(Player player) {
        Side s = SuitRuntime.side(player, Attachment.WRIST_LASERS.id());
        return s == null ? Side.BOTH : s;
    }

    private static void fire(ServerPlayer player, boolean started) {
        int tier = SuitWeapons.armed(player, Attachment.WRIST_LASERS);
        if (tier <= 0) {
            // Losing the weapon mid-hold ends the burst and starts the GAP cooldown.
            end(player);
            if (started && WeaponGate.iced(player)) {
                SuitWeapons.tell(player, "message.melmelix.suit_weapons.iced", ChatFormatting.AQUA);
            }
            return;
        }
        int now = player.server.getTickCount();
        Burst s = BURSTS.get(player.getUUID());
        if (s == null) {
            // Blocks a new burst until GAP ticks after the last one ended. It only gates starting
            // a burst; a running burst continues.
            if (READY.getOrDefault(player.getUUID(), 0) > now) {
                return;
            }
            // Only checks the cost here. The per-tick charge is taken further down.
            if (!AbilityBattery.affordable(player, GemAbility.SUIT_WRIST_LASERS)) {
                if (started) {
                    AbilityBattery.low(player);
                }
                return;
            }
            s = new Burst();
            s.start = now;
            s.tier = tier;
            // Fitted on both wrists: alternate bursts; otherwise use the fitted side.
            Side fitted = fittedSide(player);
            if (fitted == Side.BOTH) {
                // A set entry means left is next; the entry is toggled on every burst.
                boolean left = LEFT_NEXT.contains(player.getUUID());
                s.arm = left ? -1 : 1;
                if (left) {
                    LEFT_NEXT.remove(player.getUUID());
                } else {
                    LEFT_NEXT.add(player.getUUID());
                }
            } else {
                s.arm = fitted == Side.LEFT ? -1 : 1;
            }
            BURSTS.put(player.getUUID(), s);
        }
        // Pushing start forward keeps now - start constant, so the warm-up pauses rather than
        // elapses while time is stopped.
        if (!TimeScale.ticks(player)) {
            s.start++; // frozen time does not count toward the warm-up
            SuitWeapons.holdFlight(player);
            return;
        }
        // Charged every ticking frame, including the warm-up. Running dry ends the burst and
        // starts the cooldown.
        if (!AbilityBattery.tryUse(player, AbilityBattery.scaled(player, 0.7f, s.tier))) {
            end(player);
            return;
        }
        // Keep flight from taking the key the burst reads.
        SuitWeapons.holdFlight(player);
        if (now - s.start < WARMUP) {
            return; // The emitters warming up.
        }
        ServerLevel level = player.serverLevel();
        DamageSource source = WeaponDamage.source(level, WeaponDamage.LASER, player);
        SuitWeapons.AimHit aim = SuitWeapons.aimHit(player, 1.0F, RANGE[s.tier], RADIUS);
        int side = s.arm;
        Vec3 from = SuitWeapons.wristEmitter(player, 1.0F, side);
        Vec3 to = SuitWeapons.clip(player, from, aim.point());
        // Counts as reached if the clipped end is within half a block of the aim point.
        boolean reached = to.distanceToSqr(aim.point()) < 0.25;
        LaserHeat.beam(player, from, aim.point(), aim.target());
        // The aimed target only counts if the beam was not blocked before reaching it.
        for (LivingEntity e : SuitWeapons.beamHits(player, from, to, RADIUS,
                reached ? aim.target() : null)) {
            Integer last = s.cut.get(e.getId());
            // Uses the time-scaled clock so REHIT stretches with slowed time, unlike the server
            // tick count used for READY.
            int clock = TimeScale.clock(player);
            if (last != null && clock - last < REHIT) {
                continue;
            }
            s.cut.put(e.getId(), clock);

            // Bypass the hurt cooldown so each cut lands.
            e.invulnerableTime = 0;
            e.hurt(source, DAMAGE[s.tier] * MarkBalance.weapon(player));
            Vec3 c = e.getBoundingBox().getCenter();
            level.sendParticles(new DustParticleOptions(new Vector3f(1.0F, 0.2F, 0.12F), 1.2F),
                    c.x, c.y, c.z, 4, 0.1, 0.1, 0.1, 0);
        }
        if (now % 3 == 0) {
            // Contact motes at the beam's end, every third tick.
            level.sendParticles(new DustParticleOptions(new Vector3f(1.0F, 0.25F, 0.15F), 0.8F), to.x, to.y, to.z, 1, 0.05, 0.05, 0.05, 0);
        }
    }

    private static void end(ServerPlayer player) {
        // Calling end() with no burst running neither sets a cooldown nor plays a sound.
        Burst s = BURSTS.remove(player.getUUID());
        if (s == null) {
            return;
        }
        READY.put(player.getUUID(), player.server.getTickCount() + GAP);
        player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.SUIT_LASER_STOP.get(), SoundSource.PLAYERS, 0.7f, 1.0f);
    }

    /**
     * Ends a burst whose key is no longer held, once it is past its first few ticks.
     */
    static void tick(ServerPlayer player) {
        Burst s = BURSTS.get(player.getUUID());
        if (s == null) {
            return;
        }
        // The five-tick grace lets a quick tap still show a short burst instead of ending at once.
        if (!ServerAbilities.isHeld(player, GemAbility.SUIT_WRIST_LASERS) && player.server.getTickCount() - s.start > 5) {
            end(player);
        }
    }

    static void forget(java.util.UUID id) {
        // Clears the burst, the cooldown and the wrist alternation together for the departing
        // player.
        BURSTS.remove(id);
        READY.remove(id);
        LEFT_NEXT.remove(id);
    }
}
