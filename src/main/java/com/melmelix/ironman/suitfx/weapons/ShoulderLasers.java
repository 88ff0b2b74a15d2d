package com.melmelix.ironman.suitfx.weapons;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.ironman.design.Attachment;
import com.melmelix.ironman.design.Side;
import com.melmelix.ironman.suit.MarkBalance;
import com.melmelix.ironman.suitfx.hud.HaloTargeting;
import com.melmelix.registry.ModSounds;
import com.melmelix.time.TimeScale;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Shoulder lasers for the SUIT_LASERS ability. Pressing starts a burst; after
 * {@link #RISE_TICKS} the fitted shoulder(s) fire at the aim point every tick, dealing damage
 * every {@link #HIT_EVERY} ticks. The burst drains the battery while held and ends on release,
 * when the input lapses, when the battery runs dry, or when the lasers are no longer armed;
 * then a {@link #GAP}-tick cooldown starts.
 */
public final class ShoulderLasers {
    /** Ticks the shoulder needs to rise before firing. */
    public static final int RISE_TICKS = 5;
    /** Damage cadence, in ticks. */
    public static final int HIT_EVERY = 2;
    /** Dashes per shot. */
    public static final int BEAMS = 3;
    /** Aim radius for picking a target along the aim line. */
    public static final double AIM_RADIUS = 0.2;

    /** The fitted shoulder(s); RIGHT when none is recorded. */
    public static Side fittedSide(Player p) {
        Side s = com.melmelix.ironman.fab.SuitRuntime.side(p, com.melmelix.ironman.design.Attachment.SHOULDER_LASERS.id());
        return s == null ? Side.RIGHT : s;
    }

    /** Per-hit damage, tier 1..3. */
    public static final float[] DAMAGE = { 0f, 2.5f, 3.5f, 4.0f };
    /** Per-tier reach. */
    public static final double[] RANGE = { 0, 48, 72, 88 };
    /** Cooldown after a burst ends (ticks). */
    public static final int GAP = 10;
    /** Length of the burst sound loop, in ticks; it restarts every this many firing ticks. */
    private static final int BURST_SOUND_TICKS = 39;

    /**
     * age counts ticking ticks since the burst began. heard is the server tick when the input was
     * last seen.
     */
    private static final class Burst { int age; int tier; int heard; }

    // Player id → live burst. Absent outside a burst.
    private static final Map<UUID, Burst> BURSTS = new HashMap<>();
    // Server tick from which a new burst may start; an absent entry means ready now.
    private static final Map<UUID, Integer> READY = new HashMap<>();

    private ShoulderLasers() {}

    static void register() {
        ServerAbilities.register(GemAbility.SUIT_LASERS, new AbilityHandler() {
            @Override public void hold(ServerPlayer player, boolean started) {
                ShoulderLasers.held(player, started);
            }

            @Override public void release(ServerPlayer player) {
                ShoulderLasers.released(player);
            }

            @Override public int state(ServerPlayer player) {
                return BURSTS.containsKey(player.getUUID()) ? 1 : 0;
            }
        });
    }
    
    /** Whether this player has a live burst. */
    public static boolean bursting(Player player) {
        return BURSTS.containsKey(player.getUUID());
    }

    /** This player's live burst tier; 0 outside a burst. */
    public static int tier(Player player) {
        Burst b = BURSTS.get(player.getUUID());
        return b == null ? 0 : b.tier;
    }

    // HELD — starts a burst when none is live, then keeps it fed and paid for while held.
    private static void held(ServerPlayer player, boolean started) {
        int tier = SuitWeapons.armed(player, Attachment.SHOULDER_LASERS);
        Burst b = BURSTS.get(player.getUUID());

        if (tier <= 0) { // no longer armed — end any live burst
            if (b != null) endBurst(player, b);
            if (started && WeaponGate.iced(player)) {
                SuitWeapons.tell(player, "message.melmelix.suit_weapons.iced", ChatFormatting.AQUA);
            }
            return;
        }

        int now = player.server.getTickCount();

        if (b == null) {
            // An absent entry counts as 0, so a player is ready at once.
            if (READY.getOrDefault(player.getUUID(), 0) > now) return;
            // Only the start is gated on affordability. After that, each tick pays through tryUse.
            if (!com.melmelix.ironman.suitfx.AbilityBattery.affordable(player, GemAbility.SUIT_LASERS)) {
                // Only a fresh press reports the low battery, not every held tick.
                if (started) com.melmelix.ironman.suitfx.AbilityBattery.low(player);
                return;
            }
            b = new Burst();
            b.tier = tier;
            BURSTS.put(player.getUUID(), b);
            // The shoulder mount whirs open once per burst.
            Vec3 at = SuitWeapons.shoulder(player, 1f, fittedSide(player) == Side.LEFT ? -1 : 1);
            player.serverLevel().playSound(null, at.x, at.y, at.z,
                    ModSounds.SUIT_SERVO_WHIR.get(), SoundSource.PLAYERS, 0.5f, 1.4f);
        }

        // heard is updated even when the clock is frozen, so a held but frozen burst does not
        // lapse.
        b.heard = now; // last tick the input was seen
        // The burst pays per ticking tick; an empty battery ends it.
        if (TimeScale.ticks(player)
                && !com.melmelix.ironman.suitfx.AbilityBattery.tryUse(player,
                        com.melmelix.ironman.suitfx.AbilityBattery.scaled(player, 1f, b.tier))) {
            endBurst(player, b);
        }
    }

    /** RELEASE — ends the live burst. */
    static void released(ServerPlayer player) {
        Burst b = BURSTS.get(player.getUUID());
        if (b != null) endBurst(player, b);
    }

    /** Per-tick burst upkeep: ends bursts that are disarmed or whose input lapsed for more than
     *  5 ticks, otherwise ages the burst and fires once the shoulder has risen. */
    static void tick(ServerPlayer player) {
        Burst b = BURSTS.get(player.getUUID());
        if (b == null) return;
        if (SuitWeapons.armed(player, Attachment.SHOULDER_LASERS) <= 0) {
            endBurst(player, b);
        } else if (!ServerAbilities.isHeld(player, GemAbility.SUIT_LASERS) && player.server.getTickCount() - b.heard > 5) {
            endBurst(player, b);
        } else if (TimeScale.ticks(player)) {
            b.age++;
            // Firing starts on age RISE_TICKS + 1, the tick after the rise completes.
            if (b.age > RISE_TICKS) {
                fire(player, b);
            }
        }
    }

    // One firing tick: beams from each fitted shoulder to the aim point, damage on every HIT_EVERY tick.
    private static void fire(ServerPlayer player, Burst b) {
        ServerLevel level = player.serverLevel();
        // The burst sound loop starts on the first firing tick and restarts every BURST_SOUND_TICKS.
        if ((b.age - RISE_TICKS - 1) % BURST_SOUND_TICKS == 0) {
            Vec3 at = SuitWeapons.shoulder(player, 1f, fittedSide(player) == Side.LEFT ? -1 : 1);
            level.playSound(null, at.x, at.y, at.z,
                    ModSounds.SUIT_LASER_BURST.get(), SoundSource.PLAYERS, 0.8f, 1f);
        }

        double range = RANGE[b.tier];
        SuitWeapons.AimHit aim = SuitWeapons.aimHit(player, 1f, range, AIM_RADIUS);
        LivingEntity target = aim.target() != null
                ? aim.target()
                : lockedHit(player, aim.point());
        Vec3 end = aim.point();
        Side fitted = fittedSide(player);
        boolean reached = false;
        // side takes -1 (left) and then +1 (right). Each shoulder fitted on that side draws its
        // own beam toward the same end point.
        for (int side = -1; side <= 1; side += 2) {
            if (fitted.has(side < 0 ? Side.LEFT : Side.RIGHT)) {
                Vec3 from = SuitWeapons.shoulderNozzle(player, 1f, side, 0);
                LaserHeat.beam(player, from, end, target);
                // A beam counts as reaching when nothing clips it short of the aim point.
                reached |= SuitWeapons.clip(player, from, end).distanceToSqr(end) < 0.36;
            }
        }
        // Beams are drawn on every firing tick, but damage and particles only come on even ages.
        if (b.age % HIT_EVERY != 0) return;
        if (target != null && reached) {
            // The invulnerability reset lets every 2-tick hit land through the hurt cooldown.
            target.invulnerableTime = 0;
            DamageSource source = WeaponDamage.source(level, WeaponDamage.LASER, player);
            target.hurt(source, DAMAGE[b.tier] * MarkBalance.weapon(player));
            if (!target.fireImmune()) {
                target.igniteForSeconds(1.0f);
            }
        }
        level.sendParticles(new DustParticleOptions(new Vector3f(1.0f, 0.45f, 0.2f), 1.0f),
                end.x, end.y, end.z, 3, 0.1, 0.1, 0.1, 0.0);
        if (b.age % 4 == 0) {
            level.sendParticles(ParticleTypes.SMALL_FLAME, end.x, end.y, end.z, 2, 0.1, 0.1, 0.1, 0.02);
        }
    }

    private static LivingEntity lockedHit(ServerPlayer player, Vec3 point) {
        LivingEntity locked = SuitWeapons.lockedTarget(player);
        return locked != null && SuitWeapons.target(player, locked)
                && HaloTargeting.lockBox(locked, AIM_RADIUS).contains(point)
                ? locked : null;
    }

    /**
     * END — removes the burst, cuts a half-played burst sound, plays the closing whir and starts
     * the cooldown.
     */
    private static void endBurst(ServerPlayer player, Burst b) {
        BURSTS.remove(player.getUUID());
        // A burst loop that has just finished stays silent; a partial one is cut off.
        Vec3 at = SuitWeapons.shoulder(player, 1f, fittedSide(player) == Side.LEFT ? -1 : 1);
        // fired counts the firing ticks. When fired is a nonzero multiple of 39, the loop has just
        // ended, so neither the cut nor the stop sound plays. When fired ≤ 0, no loop was started.
        int fired = b.age - RISE_TICKS;
        if (fired > 0 && fired % BURST_SOUND_TICKS != 0) {
            Repulsors.cutCharge(player, ModSounds.SUIT_LASER_BURST.get());
            player.serverLevel().playSound(null, at.x, at.y, at.z,
                    ModSounds.SUIT_LASER_STOP.get(), SoundSource.PLAYERS, 0.8f, 1f);
        }
        // The mount whirs shut, once per burst like the open.
        player.serverLevel().playSound(null, at.x, at.y, at.z,
                ModSounds.SUIT_SERVO_WHIR.get(), SoundSource.PLAYERS, 0.4f, 1.25f);
        // The cooldown uses server ticks and is checked against the tick count in held. For
        // example, a burst ended on tick 100 may restart on tick 110.
        READY.put(player.getUUID(), player.server.getTickCount() + GAP);
    }

    /** Clears all state for a player. */
    static void forget(UUID id) {
        BURSTS.remove(id);
        READY.remove(id);
    }
}
