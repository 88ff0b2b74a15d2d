/*
 * Runs a per-player chest beam as a small state machine keyed by player UUID. hold starts a shot
 * in the charging phase after paying a battery cost, and tick advances that shot each server tick.
 * A release or a key that stops arriving closes it. The ability handler forwards hold and release
 * here, and tick must run for each player every server tick so the charge completes, the beam
 * fires and a stalled key is noticed. While firing, each tick drains the battery, and every second
 * tick fire traces the beam, breaks weak blocks and hurts entities in it. Closing a shot arms a
 * short cooldown in READY.
 */
package com.melmelix.ironman.suitfx.weapons;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.ironman.design.Attachment;
import com.melmelix.ironman.suit.MarkBalance;
import com.melmelix.ironman.suitfx.AbilityBattery;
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
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The suit's chest beam: a held charge, then a sustained beam that drains
 * the battery each tick, damages entities along its path and breaks weak
 * blocks. Releasing during the charge cancels it; releasing while firing
 * ends the beam.
 */
public final class Unibeam {
    private Unibeam() {}

    /**
     * Phase codes returned by phase and by the handler's state; IDLE means no Shot exists for the
     * player.
     */
    public static final int IDLE = 0, CHARGING = 1, FIRING = 2;

    /**
     * Charging ticks counted by Shot.age before the beam opens; ticks skipped by a time bend do
     * not count.
     */
    public static final int CHARGE_TICKS = 20;
    /**
     * fire acts only when age is a multiple of this, so with 2, a tier 1 beam firing ages 1 to 60
     * lands on the 30 even ages.
     */
    public static final int HIT_EVERY = 2;
    /** Firing ticks before the beam closes. Index = tier. */
    public static final int[] MAX_FIRE = { 0, 60, 90 };
    /**
     * Per-hit damage by tier, before the boost and MarkBalance multipliers; entry 0 is never read
     * because a shot only starts with a tier above zero.
     */
    public static final float[] DAMAGE = { 0, 7f, 11f };
    /**
     * Beam reach in blocks by tier, passed to aimHit as the aiming range.
     */
    public static final double[] RANGE = { 0, 48, 64 };
    /** Usable again this long after the column closes (hold-to-fire cycle). */
    public static final int GAP = 10;

    /**
     * Per player, the server tick count before which hold refuses to start a new shot.
     */
    private static final Map<UUID, Integer> READY = new HashMap<>();

    /**
     * Beam diameter by tier; fire halves it for the entity hit radius, scaled by boost, and for
     * the block-breaking spread, unscaled.
     */
    public static final double[] WIDTH = { 0.0, 1.2, 1.6 };
    public static final float SOFT = 1.0f;
    private static final int BREAK_BUDGET = 48;

    /**
     * Live state of one player's shot: phase, ticks counted in the current phase, the tier fixed
     * at start, the server tick of the last hold event, and the battery boost read on the latest
     * firing tick.
     */
    private static final class Shot {
        int phase = CHARGING;
        int age;
        int tier;
        int lastHeld;
        float boost = 1f;
    }

    /**
     * At most one Shot per player; an entry here makes hold only refresh lastHeld instead of
     * starting a new shot.
     */
    private static final Map<UUID, Shot> SHOTS = new HashMap<>();

    static void register() {
        // Every hold event, whether it starts the hold or repeats it, goes to hold, and the
        // reported state is the phase code.
        ServerAbilities.register(GemAbility.SUIT_UNIBEAM, new AbilityHandler() {
            @Override
            public void hold(ServerPlayer player, boolean started) {
                Unibeam.hold(player);
            }

            @Override
            public void release(ServerPlayer player) {
                Unibeam.released(player);
            }

            @Override
            public int state(ServerPlayer player) {
                return phase(player);
            }
        });
    }

    public static int phase(Player player) {
        Shot shot = SHOTS.get(player.getUUID());
        return shot == null ? IDLE : shot.phase;
    }

    public static int age(Player player) {
        Shot shot = SHOTS.get(player.getUUID());
        return shot == null ? 0 : shot.age;
    }

    public static int tier(Player player) {
        Shot shot = SHOTS.get(player.getUUID());
        return shot == null ? 0 : shot.tier;
    }

    /**
     * Handles each held-key event. An existing shot only has lastHeld refreshed, which tick needs
     * to keep the shot alive. Otherwise a new shot starts if the cooldown has passed, the
     * attachment is armed and the battery pays a charge cost of 20 scaled by tier and boost.
     */
    private static void hold(ServerPlayer player) {
        Shot shot = SHOTS.get(player.getUUID());
        if (shot != null) {
            shot.lastHeld = player.server.getTickCount();
            return;
        }
        if (READY.getOrDefault(player.getUUID(), 0) > player.server.getTickCount()) {
            // still in the cooldown after the last shot
            return;
        }
        int tier = SuitWeapons.armed(player, Attachment.UNIBEAM);
        if (tier <= 0) {
            // Not usable: tell the player only when the suit is iced.
            if (WeaponGate.iced(player)) {
                SuitWeapons.tell(player, "message.melmelix.suit_weapons.iced", ChatFormatting.AQUA);
            }
            return;
        }
        if (!AbilityBattery.tryUse(player, AbilityBattery.scaled(player, 20f, tier) * AbilityBattery.boost(player))) {
            // A failed payment also sets the cooldown, so a key still held retries only GAP ticks
            // later instead of on every event.
            READY.put(player.getUUID(), player.server.getTickCount() + GAP);
            return;
        }
        // The new shot starts in CHARGING at age 0; tick moves it on from there.
        shot = new Shot();
        shot.tier = tier;
        shot.lastHeld = player.server.getTickCount();
        SHOTS.put(player.getUUID(), shot);
        ServerLevel level = player.serverLevel();
        Vec3 core = SuitWeapons.core(player, 1f);
        level.playSound(null, core.x, core.y, core.z, ModSounds.SUIT_BEAM_CHARGE.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
    }

    /** Trigger released: cancel the charge or end the beam. */
    public static void released(ServerPlayer player) {
        Shot shot = SHOTS.get(player.getUUID());
        if (shot == null) {
            return;
        }
        // Release during the charge: no beam has fired, so the shot is dropped, the charge sound
        // is cut, a stop sound and sparks play, and the same GAP cooldown as end starts.
        if (shot.phase == CHARGING) {
            SHOTS.remove(player.getUUID());
            Repulsors.cutCharge(player, ModSounds.SUIT_BEAM_CHARGE.get());
            ServerLevel level = player.serverLevel();
            Vec3 core = SuitWeapons.core(player, 1f);
            level.playSound(null, core.x, core.y, core.z, ModSounds.SUIT_BEAM_STOP.get(), SoundSource.PLAYERS, 0.5f, 1.4f);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, core.x, core.y, core.z, 6, 0.15, 0.15, 0.15, 0.1);
            READY.put(player.getUUID(), player.server.getTickCount() + GAP);
        } else {
            end(player, shot, false);
        }
    }

    /**
     * Advances one shot by a server tick. The lost-key check and the armed check run before the
     * time-bend skip, so either can close a shot on a skipped tick. The battery is paid before the
     * duel gets its turn, so the drain continues while clashing.
     */
    static void tick(ServerPlayer player) {
        Shot shot = SHOTS.get(player.getUUID());
        if (shot == null) {
            return;
        }
        int now = player.server.getTickCount();
        // Hold events refresh lastHeld; a gap of more than 4 ticks, for example a last hold at 100
        // and now at 105, is treated as a release.
        if (now - shot.lastHeld > 4) {
            released(player); // safety net for a held key that stopped arriving
            return;
        }
        // Only checks that the attachment is still armed; damage, range and width keep using
        // shot.tier from the start.
        int tier = SuitWeapons.armed(player, Attachment.UNIBEAM);
        if (tier <= 0) {
            fizzle(player, shot);
            return;
        }
        // Skipped tick under a time bend: keep flight held, nothing else.
        if (!TimeScale.ticks(player)) {
            SuitWeapons.holdFlight(player);
            return;
        }
        ServerLevel level = player.serverLevel();
        // While locked in a beam duel the firing clock does not advance.
        boolean clashing = shot.phase == FIRING && BeamDuels.locked(player);
        if (!clashing) {
            shot.age++;
        }
        // Slowness for 5 ticks at amplifier 2 is reapplied on every counted tick, so it lapses
        // shortly after the shot ends.
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 5, 2, false, false, false));
        SuitWeapons.holdFlight(player);

        Vec3 core = SuitWeapons.unibeamCore(player, 1f);
        if (shot.phase == CHARGING) {
            if (shot.age % 4 == 0) {
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, core.x, core.y, core.z, 2, 0.12, 0.12, 0.12, 0.08);
            }
            // After 20 counted charging ticks the phase flips and age restarts at 0, so firing
            // ages count from 1 on the next tick.
            if (shot.age >= CHARGE_TICKS) {
                shot.phase = FIRING;
                shot.age = 0;
                level.playSound(null, core.x, core.y, core.z, ModSounds.SUIT_UNIBEAM_FIRE.get(), SoundSource.PLAYERS, 1.3f, 1.0f);
            }
            return;
        }

        // The boost scales both the per-tick cost and the hit below.
        shot.boost = AbilityBattery.boost(player);
        // Drains 0.8 per tick, scaled by tier and boost; running dry closes the beam without the
        // lost message.
        if (!AbilityBattery.tryUse(player, AbilityBattery.scaled(player, 0.8f, shot.tier) * shot.boost)) {
            if (!BeamDuels.drained(player) || SHOTS.get(player.getUUID()) == shot) {
                // (drained may have closed the beam; don't close twice)
                end(player, shot, false);
            }
            return;
        }
        // The duel handles the beam this tick.
        if (BeamDuels.beam(player)) {
            return;
        }
        fire(player, shot, level, core);
        // With tier 1, age reaches MAX_FIRE 60 after 60 counted firing ticks and the beam closes
        // through end; duel ticks return earlier and never reach this check.
        if (shot.age >= MAX_FIRE[shot.tier]) {
            end(player, shot, false);
        }
    }

    /**
     * Traces and applies one beam hit. aimHit picks the aimed point and target within range and
     * radius, and clip shortens the segment where something stops it. BeamCut may cut it shorter
     * still at another beam. Blocks break only when no beam cuts the segment, and entities along
     * the final segment are hurt and pushed along it.
     */
    private static void fire(ServerPlayer player, Shot shot, ServerLevel level, Vec3 from) {
        if (shot.age % HIT_EVERY != 0) {
            return;
        }
        double range = RANGE[shot.tier];
        double radius = WIDTH[shot.tier] * 0.5 * shot.boost;
        SuitWeapons.AimHit aim = SuitWeapons.aimHit(player, 1f, range, radius);
        Vec3 end = SuitWeapons.clip(player, from, aim.point());
        // Whether the beam reached the aimed point unclipped.
        boolean reached = end.distanceToSqr(aim.point()) < 0.36;
        // Another beam in the way cuts this one short.
        com.melmelix.power.BeamCut.Cut cut =
                com.melmelix.power.BeamCut.intercept(level, from, end, player);
        if (cut != null) {
            end = cut.point();
            reached = false;
            level.sendParticles(ParticleTypes.END_ROD, end.x, end.y, end.z, 6, 0.2, 0.2, 0.2, 0.2);
        } else {
            vaporise(player, level, from, end, WIDTH[shot.tier] * 0.5);
        }

        Vec3 dir = end.subtract(from);
        double len = dir.length();
        // Below 0.001 the segment has no usable direction to normalise, so the hits and end
        // effects are skipped.
        if (len < 0.001) {
            return;
        }
        dir = dir.scale(1.0 / len);
        DamageSource source = WeaponDamage.source(level, WeaponDamage.UNIBEAM, player);
        for (LivingEntity entity : SuitWeapons.beamHits(player, from, end, radius, reached ? aim.target() : null)) {
            Vec3 center = entity.getBoundingBox().getCenter();
            // Clearing invulnerableTime lets each hit land even though hits come every 2 ticks,
            // inside the usual post-hurt immunity window.
            entity.invulnerableTime = 0;
            entity.hurt(source, DAMAGE[shot.tier] * shot.boost * MarkBalance.weapon(player));
            // Knockback scales by one minus a resistance clamped to 0..1. With resistance 0.5 the
            // horizontal push is 0.11 along the beam and the lift is 0.03; with 1 there is none.
            // The vertical part is a fixed lift, not the beam's pitch.
            double resist = Mth.clamp(entity.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0.0, 1.0);
            Vec3 push = dir.scale(0.22 * (1.0 - resist));
            entity.setDeltaMovement(entity.getDeltaMovement().add(push.x, 0.06 * (1.0 - resist), push.z));
            // hurtMarked makes the server send the changed velocity to clients.
            entity.hurtMarked = true;
            if (shot.age % 8 == 0) {
                level.sendParticles(ParticleTypes.FLAME, center.x, center.y, center.z, 4, 0.3, 0.3, 0.3, 0.04);
            }
        }

        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, end.x, end.y, end.z, 4 + 2 * shot.tier, 0.3, 0.3, 0.3, 0.3);
        level.sendParticles(new DustParticleOptions(new Vector3f(0.6f, 0.9f, 1.0f), 1.8f), end.x, end.y, end.z, 4, 0.4, 0.4, 0.4, 0.0);
        if (shot.age % 6 == 0) {
            level.sendParticles(ParticleTypes.EXPLOSION, end.x, end.y, end.z, 1, 0.2, 0.2, 0.2, 0.0);
        }
    }

    /**
     * Breaks weak blocks along the beam column, up to a fixed number per
     * sweep; air, fluids, blast-resistant and unbreakable blocks are skipped.
     */
    private static void vaporise(ServerPlayer player, ServerLevel level, Vec3 from, Vec3 end, double radius) {
        // The whole sweep is skipped when breaking at the beam's end point is not allowed.
        if (!SuitWeapons.mayBreak(level, player, end)) {
            return;
        }
        Vec3 dir = end.subtract(from);
        double len = dir.length();
        if (len < 0.5) {
            return;
        }
        dir = dir.scale(1.0 / len);
        // At most 48 blocks per sweep, and sweeps happen only on hit ticks that no other beam
        // cuts.
        int budget = 48;
        Set<BlockPos> seen = new HashSet<>();
        // Samples the beam every half block from 1 block out to 0.6 past the end, and at each
        // sample checks a 3 by 3 by 3 grid of offsets spaced radius apart. With tier 2's radius of
        // 0.8 that reaches 0.8 blocks each way. seen stops overlapping samples from checking a
        // position twice.
        for (double t = 1.0; t <= len + 0.6 && budget > 0; t += 0.5) {
            Vec3 p = from.add(dir.scale(t));
            for (int dx = -1; dx <= 1 && budget > 0; dx++) {
                for (int dy = -1; dy <= 1 && budget > 0; dy++) {
                    for (int dz = -1; dz <= 1 && budget > 0; dz++) {
                        BlockPos pos = BlockPos.containing(p.x + dx * radius, p.y + dy * radius, p.z + dz * radius);
                        if (!seen.add(pos) || !level.isLoaded(pos)) {
                            continue;
                        }
                        BlockState state = level.getBlockState(pos);
                        // Explosion resistance above 1.0 excludes sturdy blocks, and a negative
                        // destroy speed marks unbreakable ones.
                        if (state.isAir() || !state.getFluidState().isEmpty() || state.getBlock().getExplosionResistance() > 1.0f
                                || state.getDestroySpeed(level, pos) < 0) {
                            continue;
                        }
                        if (!SuitWeapons.mayBreakBlock(level, player, pos)) {
                            continue;
                        }
                        // false means the broken block drops nothing.
                        level.destroyBlock(pos, false, player);
                        budget--;
                    }
                }
            }
        }
    }

    /**
     * Closes a shot from either phase: removes it, plays the end effects and starts the GAP
     * cooldown; broken adds the lost message and is passed only by fizzle.
     */
    private static void end(ServerPlayer player, Shot shot, boolean broken) {
        SHOTS.remove(player.getUUID());
        ServerLevel level = player.serverLevel();
        Vec3 core = SuitWeapons.core(player, 1f);
        level.playSound(null, core.x, core.y, core.z, ModSounds.SUIT_UNIBEAM_END.get(), SoundSource.PLAYERS, 1.2f, 1.0f);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, core.x, core.y, core.z, 10, 0.2, 0.2, 0.2, 0.2);
        READY.put(player.getUUID(), player.server.getTickCount() + GAP);
        if (broken) {
            SuitWeapons.tell(player, "message.melmelix.suit_weapons.unibeam_lost", ChatFormatting.RED);
        }
    }

    /** The unibeam is no longer usable: the beam closes with a message. */
    private static void fizzle(ServerPlayer player, Shot shot) {
        end(player, shot, true);
    }

    /**
     * Drops both the live shot and the cooldown for the player, with no sound or message.
     */
    static void forget(UUID id) {
        SHOTS.remove(id);
        READY.remove(id);
    }
}
