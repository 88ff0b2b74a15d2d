package com.melmelix.ironman.suitfx.weapons;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.ironman.design.Attachment;
import com.melmelix.ironman.design.Side;
import com.melmelix.ironman.fab.SuitRuntime;
import com.melmelix.ironman.suit.MarkBalance;
import com.melmelix.ironman.suitfx.AbilityBattery;
import com.melmelix.ironman.suitfx.hud.HaloTargeting;
import com.melmelix.power.BeamCut;
import com.melmelix.power.BeamDuels;
import com.melmelix.registry.ModSounds;
import com.melmelix.time.TimeScale;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Repulsor fire for the SUIT_REPULSORS ability. Releasing a short hold fires an arc blast from
 * the next hand; holding for {@link #BEAM_AFTER} ticks at tier {@link #BEAM_TIER} or higher turns
 * the charge into a continuous beam that drains the battery while it lasts.
 */
public final class Repulsors {
    /** Per-tier blast damage (index = tier). */
    public static final float[] BLAST_DAMAGE = { 0f, 9f, 13.5f, 19.5f };
    /** Per-tier blast knockback. */
    public static final double[] BLAST_KNOCK = { 0, 0.9, 1.1, 1.35 };
    /** Per-tier blast reach. */
    public static final double[] BLAST_RANGE = { 0, 32, 48, 64 };
    /** Minimum ticks between blasts, per tier. */
    public static final int[] BLAST_GAP = { 0, 6, 5, 4 };
    /** Beam damage per hit, per tier. */
    public static final float[] BEAM_DAMAGE = { 0f, 4.5f, 7.5f, 12f };
    /** Beam reach per tier. */
    public static final double[] BEAM_RANGE = { 0, 24, 36, 48 };
    /** Ticks of holding before the charge becomes a beam. */
    public static final int BEAM_AFTER = 6;
    /** Lowest tier that can beam. */
    public static final int BEAM_TIER = 2;
    /** Beam hit cadence, in ticks. */
    public static final int HIT_EVERY = 4;

    /** Beam body radius, before the battery boost. */
    public static final double BEAM_RADIUS = 0.3;

    /** A live charge: when it began, its tier, and whether it has become a beam. */
    private static final class Hold {
        /**
         * Server tick count when the charge began; a frozen clock pushes it forward each held tick
         * so that the hold time stops growing.
         */
        int start;
        /**
         * Refreshed on every held tick from the armed tier, so a tier change mid-charge takes
         * effect at once and the release blast uses the latest value.
         */
        int tier;
        boolean beam;
        /** Battery boost, refreshed on every beam tick. */
        float boost = 1;
    }

    /**
     * Player id to live charge. An entry exists only between the first armed held tick and stop or
     * forget.
     */
    private static final Map<UUID, Hold> HOLDING = new HashMap<>();
    /**
     * Game time before which no new blast or exo blast may fire. Both share it, so either one's
     * cooldown blocks the other.
     */
    private static final Map<UUID, Long> READY = new HashMap<>();
    /** Players whose next blast comes from the left hand. */
    private static final Set<UUID> LEFT_NEXT = new HashSet<>();
    /** Tick until which the aim pose lingers after a blast. */
    private static final Map<UUID, Integer> AIM_UNTIL = new HashMap<>();
    private static final int AIM_TICKS = 10;

    private Repulsors() {}

    static void register() {
        ServerAbilities.register(GemAbility.SUIT_REPULSORS, new AbilityHandler() {
            @Override public void hold(ServerPlayer player, boolean started) {
                Repulsors.hold(player, started);
            }

            @Override public void release(ServerPlayer player) {
                Repulsors.stop(player);
            }

            @Override public int state(ServerPlayer player) {
                Hold h = HOLDING.get(player.getUUID());
                // 0 = idle, 1 = charging, 2 = beaming.
                return h == null ? 0 : (h.beam ? 2 : 1);
            }
        });
    }
    
    /** Whether this player's repulsor beam is firing. */
    public static boolean beaming(Player player) {
        Hold h = HOLDING.get(player.getUUID());
        return h != null && h.beam;
    }

    /** Charging, or still in the aim pose after a blast. */
    public static boolean firing(Player player) {
        return HOLDING.containsKey(player.getUUID()) || aiming(player);
    }

    /** Charging, or inside the aim window after a blast (server players only). */
    public static boolean aiming(Player player) {
        if (HOLDING.containsKey(player.getUUID())) return true;
        Integer until = AIM_UNTIL.get(player.getUUID());
        // AIM_UNTIL holds server tick counts, so only a ServerPlayer can be checked against it. On
        // a client player the aim window always reads as over.
        return until != null && player instanceof net.minecraft.server.level.ServerPlayer sp
                && sp.server.getTickCount() < until;
    }

    /** The hand raised for the repulsor pose this tick. */
    public static Side handsUp(Player player) {
        Side fitted = fittedSide(player);
        if (fitted != Side.BOTH) return fitted;
        if (beaming(player)) return Side.BOTH;
        // While charging: the hand that will fire next; otherwise the hand that fired last.
        boolean leftNext = LEFT_NEXT.contains(player.getUUID());
        // blast flips LEFT_NEXT after firing, so outside a charge the hand that fired last is the
        // opposite of the stored next hand.
        return (HOLDING.containsKey(player.getUUID()) ? leftNext : !leftNext) ? Side.LEFT : Side.RIGHT;
    }

    /** The fitted repulsor side; BOTH when none is recorded. */
    public static Side fittedSide(Player player) {
        Side s = SuitRuntime.side(player, Attachment.REPULSORS.id());
        return s == null ? Side.BOTH : s;
    }

    /** This player's live repulsor tier while charging (0 = not charging). */
    public static int tier(Player player) {
        Hold h = HOLDING.get(player.getUUID());
        return h == null ? 0 : h.tier;
    }

    // HELD: starts the charge, then turns it into a beam once it has been held long enough.
    private static void hold(ServerPlayer player, boolean started) {
        int tier = SuitWeapons.armed(player, Attachment.REPULSORS);
        // Disarming mid-hold drops the charge silently. No blast, click or stop sound is played,
        // because stop is never reached.
        if (tier <= 0) {
            // Tell the player why only on the first press, never once per held tick.
            if (started && WeaponGate.iced(player)) SuitWeapons.tell(player, "message.melmelix.suit_weapons.iced", ChatFormatting.AQUA);
            HOLDING.remove(player.getUUID());
            return;
        }
        int now = player.server.getTickCount();
        Hold h = HOLDING.get(player.getUUID());
        if (h == null) {
            h = new Hold();
            h.start = now;
            HOLDING.put(player.getUUID(), h);
            player.serverLevel().playSound(null, player.getX(), player.getY() + 1.2, player.getZ(),
                    ModSounds.SUIT_REPULSOR_CHARGE.get(), SoundSource.PLAYERS, 0.9f, 0.97f + player.getRandom().nextFloat() * 0.06f);
        }
        // SuitWeapons.holdFlight runs on every armed held tick, including the ticks when the clock
        // is frozen.
        h.tier = tier;
        SuitWeapons.holdFlight(player);
        // A frozen clock pushes the start forward so the charge does not advance.
        if (!TimeScale.ticks(player)) { h.start++; return; }
        // Blast-only tiers keep charging without ever beaming. At tier 1 the release always tries
        // a blast, however long the hold lasted.
        if (now - h.start < BEAM_AFTER || tier < BEAM_TIER) return;

        net.minecraft.server.level.ServerLevel level = player.serverLevel();
        h.boost = AbilityBattery.boost(player);
        // The beam costs 0.9 scaled by tier and boost per held tick. The last argument is true
        // only on the first beam tick (now - start == BEAM_AFTER) or while a beam is already live.
        if (!AbilityBattery.tryUse(player, AbilityBattery.scaled(player, 0.9f, tier) * h.boost,
                h.beam || now - h.start == BEAM_AFTER)) {
            // The battery can't pay this tick: the beam cools off.
            if (h.beam) {
                // The early return is kept when BeamDuels.drained is true and no charge is held.
                // Otherwise the beam falls back to charging, and the charge stays in HOLDING until
                // release.
                if (BeamDuels.drained(player) && !HOLDING.containsKey(player.getUUID())) return;
                h.beam = false;
                level.playSound(null, player.getX(), player.getY(), player.getZ(),
                        ModSounds.SUIT_BEAM_STOP.get(), SoundSource.PLAYERS, 0.8f, 1f);
            }
            return;
        }
        if (!h.beam) {
            h.beam = true;
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    ModSounds.SUIT_BEAM_START.get(), SoundSource.PLAYERS, 0.9f, 1f);
        }
        beam(player, h, level);
    }

    /** RELEASED. A short hold fires one blast; a beam clicks off. */
    public static void released(ServerPlayer player) { stop(player); }

    private static void stop(ServerPlayer player) {
        // The entry is removed first, so a second release or a tick() call after it finds nothing
        // and returns.
        Hold h = HOLDING.remove(player.getUUID());
        if (h == null) return;
        Repulsors.cutCharge(player, ModSounds.SUIT_REPULSOR_CHARGE.get()); // the charge hum stops
        if (h.beam) {
            player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                    ModSounds.SUIT_BEAM_STOP.get(), SoundSource.PLAYERS, 0.8f, 1f);
        } else if (SuitWeapons.armed(player, Attachment.REPULSORS) > 0
                && (h.tier >= BEAM_TIER && player.server.getTickCount() - h.start >= BEAM_AFTER
                        || !blast(player, h.tier))) {
            // No blast went out (beam window passed, cooldown or battery): the repulsor clicks off.
            player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                    ModSounds.SUIT_REPULSOR_OFF.get(), SoundSource.PLAYERS, 0.7f, 0.97f + player.getRandom().nextFloat() * 0.06f);
        }
    }

    /** Stops a player sound for everyone within 32 blocks of the player. */
    public static void cutCharge(ServerPlayer player, net.minecraft.sounds.SoundEvent sound) {
        player.server.getPlayerList().broadcast(null, player.getX(), player.getY(), player.getZ(), 32,
                player.level().dimension(), new net.minecraft.network.protocol.game.ClientboundStopSoundPacket(
                        sound.getLocation(), net.minecraft.sounds.SoundSource.PLAYERS));
    }

    /** Fire one arc-blast if off cooldown and the battery pays. @return fired */
    private static boolean blast(ServerPlayer player, int tier) {
        net.minecraft.server.level.ServerLevel level = player.serverLevel();
        long time = level.getGameTime();
        // A missing entry counts as 0, so the first blast is never blocked.
        if (READY.getOrDefault(player.getUUID(), 0L) > time) return false;
        // The same boost scales both the cost and the blast. For example, at tier 2 with boost 1.5
        // the battery is charged scaled(8, 2) × 1.5.
        float boost = AbilityBattery.boost(player); // read once: paid here and handed to the blast
        if (!AbilityBattery.tryUse(player, AbilityBattery.scaled(player, 8f, tier) * boost)) return false;

        // Two fitted repulsors alternate hands; a one-sided fit always fires that hand.
        Side fitted = fittedSide(player);
        boolean left;
        if (fitted == Side.BOTH) {
            left = LEFT_NEXT.contains(player.getUUID());
            if (left) LEFT_NEXT.remove(player.getUUID());
            else LEFT_NEXT.add(player.getUUID());
        } else {
            left = fitted == Side.LEFT;
        }

        net.minecraft.world.phys.Vec3 from = SuitWeapons.palm(player, 1f, left ? -1 : 1);
        // A valid lock aims at the target's intercept point; otherwise the shot goes where the player aims.
        net.minecraft.world.entity.LivingEntity locked = SuitWeapons.lockedTarget(player);
        if (locked != null && !SuitWeapons.target(player, locked)) locked = null;
        net.minecraft.world.phys.Vec3 at = locked != null
                ? HaloTargeting.intercept(from, 4.0, locked)
                : SuitWeapons.aim(player, BLAST_RANGE[tier]);
        net.minecraft.world.phys.Vec3 dir = at.subtract(from);
        // The hand-to-target vector can be shorter than 1 block when the aim point is right at the
        // palm. In that case the shot fires along the look direction instead.
        if (dir.lengthSqr() < 1) dir = player.getLookAngle(); // looking AT your hand — fire forward

        // A locked shot reaches at least 192 blocks.
        double reach = locked != null ? Math.max(BLAST_RANGE[tier], 192.0) : BLAST_RANGE[tier];
        ArcBlastEntity blast = ArcBlastEntity.create(level, player, from, dir, tier, reach);
        blast.boost(boost);
        if (locked != null) blast.lockOn(locked);
        level.addFreshEntity(blast);

        level.playSound(null, from.x, from.y, from.z,
                ModSounds.SUIT_REPULSOR_BLAST.get(), SoundSource.PLAYERS, 1f, 0.96f + player.getRandom().nextFloat() * 0.08f);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, from.x, from.y, from.z,
                4, 0.08, 0.08, 0.08, 0.15); // sparks at the palm
        // Cooldown is measured in game time: at tier 3 the next blast is ready 4 ticks later.
        // AIM_UNTIL uses the server tick count instead.
        READY.put(player.getUUID(), time + BLAST_GAP[tier]);
        AIM_UNTIL.put(player.getUUID(), player.server.getTickCount() + AIM_TICKS);
        return true;
    }

    /** The exosuit's palm blast: short reach, fixed light damage, alternating hands, longer
     *  cooldown. @return fired */
    public static boolean exoBlast(ServerPlayer player) {
        net.minecraft.server.level.ServerLevel level = player.serverLevel();
        long time = level.getGameTime();
        // This shares READY and LEFT_NEXT with blast. It does not use the fitted side or the
        // battery.
        if (READY.getOrDefault(player.getUUID(), 0L) > time) return false;
        boolean left = LEFT_NEXT.contains(player.getUUID());
        if (left) LEFT_NEXT.remove(player.getUUID()); else LEFT_NEXT.add(player.getUUID());
        net.minecraft.world.phys.Vec3 from = SuitWeapons.palm(player, 1f, left ? -1 : 1);
        double range = 24.0;
        net.minecraft.world.phys.Vec3 dir = SuitWeapons.aim(player, range).subtract(from);
        if (dir.lengthSqr() < 1) dir = player.getLookAngle(); // looking AT the hand — fire forward
        ArcBlastEntity blast = ArcBlastEntity.create(level, player, from, dir, 1, range);
        blast.fixed(6f, 0.7);
        level.addFreshEntity(blast);
        level.playSound(null, from.x, from.y, from.z,
                ModSounds.SUIT_REPULSOR_BLAST.get(), SoundSource.PLAYERS, 0.8f, 1.1f + player.getRandom().nextFloat() * 0.08f);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, from.x, from.y, from.z,
                3, 0.06, 0.06, 0.06, 0.12);
        // The cooldown works out to 12 ticks.
        READY.put(player.getUUID(), time + 14L - 2L);
        AIM_UNTIL.put(player.getUUID(), player.server.getTickCount() + 10);
        return true;
    }

    /** One beam tick from the fitted hand along the aim line. Skipped during a beam duel; every
     *  HIT_EVERY clock ticks the ray is clipped, checked for beam cuts, and damages and nudges
     *  what it touches. */
    private static void beam(ServerPlayer player, Hold h, net.minecraft.server.level.ServerLevel level) {
        // While BeamDuels.beam reports the player, this tick does no clipping, cutting, damage or
        // particles. The battery has already been charged for it.
        if (BeamDuels.beam(player)) return;
        
        // floorMod keeps the cadence correct if the clock is negative. With HIT_EVERY 4, only
        // clocks 0, 4, 8 and so on hit.
        if (Math.floorMod(TimeScale.clock(player), HIT_EVERY) != 0) return;

        double range = BEAM_RANGE[h.tier];
        // The beam comes from the left palm only on a left-only fit. Both-hand and right fits use
        // the right palm.
        net.minecraft.world.phys.Vec3 from = SuitWeapons.palm(player, 1f, fittedSide(player) == Side.LEFT ? -1 : 1);
        double radius = BEAM_RADIUS * h.boost; // a boosted beam is wider, not longer
        SuitWeapons.AimHit aim = SuitWeapons.aimHit(player, 1f, range, radius);
        net.minecraft.world.phys.Vec3 end = SuitWeapons.clip(player, from, aim.point());
        // 0.36 is a 0.6-block tolerance. When the line is clipped short, the aimed target is not
        // passed to beamHits.
        boolean reached = end.distanceToSqr(aim.point()) < 0.36; // false when something cut the line short
        BeamCut.Cut cut = BeamCut.intercept(level, from, end, player);
        // A beam cut stops the tick at the cut point, so nothing past it is damaged.
        if (cut != null) {
            net.minecraft.world.phys.Vec3 at = cut.point();
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z,
                    cut.kind() == BeamCut.Kind.HALT ? 2 : 8, 0.2, 0.2, 0.2, 0.25);
            return;
        }
        
        DamageSource source = WeaponDamage.source(level, WeaponDamage.ARC, player);
        for (LivingEntity target : SuitWeapons.beamHits(player, from, end, radius, reached ? aim.target() : null)) {
            // Resetting invulnerability lets every 4-tick hit land, instead of being absorbed by
            // the hurt cooldown.
            target.invulnerableTime = 0;
            target.hurt(source, BEAM_DAMAGE[h.tier] * h.boost * MarkBalance.weapon(player));
            double resist = Mth.clamp(target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0, 1);
            // The horizontal push grows with tier and shrinks with clamped knockback resistance.
            // At tier 3 and resistance 0.5 it is 0.18, plus a fixed 0.02 lift.
            Vec3 push = end.subtract(from).normalize().scale(0.12 * h.tier * (1 - resist)); // gentle
            target.setDeltaMovement(target.getDeltaMovement().add(push.x, 0.02, push.z));
            target.hurtMarked = true;
        }

        // Sparks and blue dust where the beam ends.
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, end.x, end.y, end.z, 3 + h.tier, 0.15, 0.15, 0.15, 0.25);
        level.sendParticles(new DustParticleOptions(new Vector3f(0.55f, 0.85f, 1.0f), 1.2f),
                end.x, end.y, end.z, 3, 0.25, 0.25, 0.25, 0.0);
    }

    /** Stops a charge once its input is no longer held and more than 5 ticks have passed since it began. */
    static void tick(ServerPlayer player) {
        Hold h = HOLDING.get(player.getUUID());
        if (h != null && !ServerAbilities.isHeld(player, GemAbility.SUIT_REPULSORS)
                && player.server.getTickCount() - h.start > 5) stop(player);
    }

    /**
     * Drops all per-player state, so a returning player starts with no charge, cooldown, hand or
     * aim window.
     */
    static void forget(UUID id) {
        HOLDING.remove(id);
        READY.remove(id);
        LEFT_NEXT.remove(id);
        AIM_UNTIL.remove(id);
    }
}
