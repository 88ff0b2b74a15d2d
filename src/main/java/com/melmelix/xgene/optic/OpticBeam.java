/*
 * Runs each player's beam as a small state machine stored in static maps keyed by player UUID. Key
 * input reaches hold and released through the handler that register installs. Each post-tick pass
 * first keeps up lent flight, then checks the shot, advances its age, and either ignites it after
 * the warm-up or fires, lifts and lays due scorch until a limit calls end. SHOTS holds live beams;
 * LENT, LIFT and LANDING track flight switched on by the beam, the tick it was last refreshed and
 * a landing hold. Client effects are kept in step through OpticBlast.sendFx, and logout, dimension
 * change and server stop clear the entries.
 */
package com.melmelix.xgene.optic;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.ability.stone.StoneLimits;
import com.melmelix.bossfight.Cutscenes;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.earth10005.DoomEntity;
import com.melmelix.flight.Flight;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.ironman.suit.Mark1Abilities;
import com.melmelix.ironman.suitfx.weapons.SuitWeapons;
import com.melmelix.power.BeamCut;
import com.melmelix.power.ModRules;
import com.melmelix.power.Shred;
import com.melmelix.registry.ModSounds;
import com.melmelix.time.TimeScale;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.joml.Vector3f;

/**
 * The optic beam, server side. A charged beam (visor worn) warms up while the key is held,
 * then fires: it damages entities along its path, bores a tube through blocks, leaves a
 * delayed scorch and lends the firer flight while it hits something in range. A wild beam
 * (no visor) skips the charge, fires at full power for a set time and sets no cooldown.
 * The cooldown of a charged beam grows with how long it ran, and an overheat raises it.
 */
@EventBusSubscriber(modid = "melmelix")
public final class OpticBeam {
    /**
     * Per-level beam strength: damage and pierce are two separate hurts, hitR widens each target's
     * hit box, carve is the tube radius, scorch and fire go to the delayed scorch, push is
     * knockback, shake is camera shake, and ignite is seconds of burning.
     */
    public record Power(float damage, float pierce, double hitR, double carve,
                        int scorch, float fire, float push, float shake, float ignite) {
        public static final Power AIMED = new Power(10.0f, 6.0f, 1.4, 2.1, 14, 0.60f, 0.28f, 0.30f, 6.0f);
    }

    /**
     * Starts from the level-10 output and keeps its damage, pierce, hitR and carve; scorch is
     * scaled by 1.3 and rounded, fire is fixed at 0.95, and push, shake and ignite are scaled up,
     * so a scorch of 14 would become 18.
     */
    static Power wildPower() {
        Power p = OpticOutput.power(10);
        return new Power(p.damage(), p.pierce(), p.hitR(), p.carve(),
            Math.round(p.scorch() * 1.30f), 0.95f, p.push() * 1.2f, p.shake() * 1.25f, p.ignite() * 1.3f);
    }

    /**
     * Counted in shot.age, which only advances on ticks where TimeScale lets the firer tick, so a
     * halted firer's charge waits.
     */
    public static final int CHARGE_TICKS = 12;
    public static final int MAX_FIRE = 140;
    /**
     * Added to a third of the firing age before OpticOutput.cooldown adjusts it for the level.
     */
    public static final int BASE_COOLDOWN = 10;
    public static final int FIZZLE_COOLDOWN = 10;
    public static final int OVERHEAT_COOLDOWN = 120;
    /**
     * spent tests against 79.5 blocks instead, so an end within half a block of this range counts
     * as a miss.
     */
    public static final double RANGE = 80.0;
    public static final double BITE = 5.0;
    /**
     * Entity hits, block cuts and the spent/blocked test run only on ages divisible by this, so
     * every other counted tick.
     */
    public static final int HIT_EVERY = 2;
    /** Widest gap between two consecutive cuts that still gets bridged. */
    private static final double SWEEP_MAX = 14.0;
    /** Ticks the lent flight lasts after the beam last hit something in range. */
    public static final int LIFT_GRACE = 40;
    /** A firer who overheats in midair is held aloft at most this long to find solid ground. */
    public static final int LANDING_CAP = 600;

    /**
     * Live state of one beam, owned by SHOTS; phase 1 is the warm-up and phase 2 is firing, and
     * age is reset to 0 on ignition so limits count firing time only.
     */
    private static final class Shot {
        int phase = 1;
        int age;
        int lastHeld;
        /**
         * Set far in the past so the first resync and first bite checks pass at once.
         */
        int sent = -100;
        int bitAt = -1000;
        int wildFor;
        final boolean wild;
        final int level;
        final Power power;
        /**
         * End point of the last carve, used to bridge fast sweeps; it is cleared when the beam is
         * spent or blocked, so no bridge spans a miss.
         */
        Vec3 lastCut;
        final ArrayDeque<Scorch> scorch = new ArrayDeque<>();

        /**
         * A wild shot ignores the given level and always uses level 10 with wildPower.
         */
        Shot(boolean wild, int level) {
            this.wild = wild;
            this.level = wild ? 10 : OpticOutput.clamp(level);
            this.power = wild ? wildPower() : OpticOutput.power(this.level);
        }

        Power power() { return power; }
        float progress() { return OpticOutput.t(level); }
        int flags() { return wild ? 1 : OpticBlast.levelFlags(level); }
    }

    /**
     * One delayed scorch segment, from just in front of the surface to the bite point, laid once
     * the server tick reaches due.
     */
    private record Scorch(Vec3 from, Vec3 to, int due) {}

    private static final Map<UUID, Shot> SHOTS = new HashMap<>();
    /**
     * Server tick at which the lift was last refreshed; the lent flight and fall protection last
     * LIFT_GRACE ticks past it.
     */
    private static final Map<UUID, Integer> LIFT = new HashMap<>();
    /** Firers who overheated in midair — held aloft until they land. */
    private static final Map<UUID, Integer> LANDING = new HashMap<>();
    /**
     * Players whose mayfly was switched on here, so returnFly only takes back flight this class
     * gave.
     */
    private static final Set<UUID> LENT = new HashSet<>();

    private OpticBeam() {}

    /**
     * The state callback reports 0 when there is no shot or the shot is wild, and the phase
     * otherwise.
     */
    static void register() {
        ServerAbilities.register(GemAbility.OPTIC_BEAM, new AbilityHandler() {
            @Override public void hold(ServerPlayer player, boolean firstPress) { OpticBeam.hold(player); }
            @Override public void release(ServerPlayer player) { OpticBeam.released(player); }
            @Override public int state(ServerPlayer player) {
                Shot shot = SHOTS.get(player.getUUID());
                return shot == null || shot.wild ? 0 : shot.phase;
            }
        });
    }

    /** Whether the player has a beam charging or firing. */
    public static boolean busy(Player player) {
        return SHOTS.containsKey(player.getUUID());
    }

    public static boolean wild(Player player) {
        Shot shot = SHOTS.get(player.getUUID());
        return shot != null && shot.wild;
    }

    /** Where the beam would end along the player's view, clipped to blocks within range. */
    public static Vec3 end(Player player, float partialTick) {
        Vec3 eye = player.getEyePosition(partialTick);
        Vec3 goal = eye.add(player.getViewVector(partialTick).scale(RANGE));
        BlockHitResult hit = player.level().clip(
            new ClipContext(eye, goal, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        return hit.getType() == HitResult.Type.MISS ? goal : hit.getLocation();
    }

    /** Whether the beam end lies at the edge of its range, i.e. the beam hit nothing. */
    public static boolean spent(Player firer, Vec3 end, float partialTick) {
        // Example: a miss ends exactly 80 blocks out, and 6400 ≥ 6320.25, so it is spent.
        return end.distanceToSqr(firer.getEyePosition(partialTick)) >= 79.5 * 79.5;
    }

    /**
     * Called repeatedly while the key is down; an existing charged shot only refreshes lastHeld,
     * which onPlayerTick uses to detect a release. A new shot is made only after the gift, visor
     * and cooldown checks pass, and only then is any running blast stopped.
     */
    private static void hold(ServerPlayer player) {
        Shot shot = SHOTS.get(player.getUUID());
        int now = player.server.getTickCount();
        if (shot != null) {
            if (!shot.wild) shot.lastHeld = now;
            return;
        }
        if (!OpticBlast.gifted(player)) return;
        if (!OpticBlast.controlled(player)) { OpticBlast.tellNeedsVisor(player); return; }
        if (!ServerAbilities.isReady(player, GemAbility.OPTIC_BEAM)) return;
        OpticBlast.released(player); // stop any blast in progress; the beam takes over
        shot = new Shot(false, OpticOutput.level(player));
        shot.lastHeld = now;
        SHOTS.put(player.getUUID(), shot);
        Vec3 eye = player.getEyePosition();
        player.serverLevel().playSound(null, eye.x, eye.y, eye.z, ModSounds.OPTIC_CHARGE.get(), SoundSource.PLAYERS, 1.0f, 1.2f);
        sync(player, shot);
    }

    /** Wild mode: fires at full power for {@code forTicks}, with no charge and no cooldown. */
    static void startWild(ServerPlayer player, int forTicks) {
        if (SHOTS.containsKey(player.getUUID())) return;
        Shot shot = new Shot(true, 10);
        shot.wildFor = forTicks;
        SHOTS.put(player.getUUID(), shot);
        ignite(player, shot, player.serverLevel()); // wild skips the charge
    }

    /**
     * Wild shots ignore key release. Once firing, the beam ends without overheat, so its cooldown
     * is BASE_COOLDOWN plus a third of the firing age.
     */
    public static void released(ServerPlayer player) {
        Shot shot = SHOTS.get(player.getUUID());
        if (shot == null || shot.wild) return;
        if (shot.phase == 1) {
            // Let go mid-warm-up and it never fires; only a short cooldown.
            SHOTS.remove(player.getUUID());
            ServerLevel level = player.serverLevel();
            Vec3 eye = OpticBlast.mouth(player, 1.0f);
            level.sendParticles(ParticleTypes.SMOKE, eye.x, eye.y, eye.z, 4, 0.12, 0.05, 0.12, 0.01);
            level.playSound(null, eye.x, eye.y, eye.z, ModSounds.OPTIC_END.get(), SoundSource.PLAYERS, 0.4f, 1.5f);
            ServerAbilities.startCooldown(player, GemAbility.OPTIC_BEAM, FIZZLE_COOLDOWN);
            OpticBlast.sendFx(player, 0, 0, 0);
            return;
        }
        end(player, shot, false);
    }

    /** Stops a live beam without overheating it. */
    static void cut(ServerPlayer player) {
        Shot shot = SHOTS.get(player.getUUID());
        if (shot != null) end(player, shot, false);
    }

    /**
     * liftUpkeep runs before the null check so lent flight still expires after the beam has ended.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Shot shot = SHOTS.get(player.getUUID());
        int now = player.server.getTickCount();

        liftUpkeep(player, shot, now);
        if (shot == null) return;

        // The shot is dropped without end, so no cooldown starts and pending scorch is not laid.
        if (!player.isAlive() || player.isSpectator() || !OpticBlast.gifted(player)) {
            SHOTS.remove(player.getUUID());
            OpticBlast.sendFx(player, 0, 0, 0);
            return;
        }

        // A charged beam needs the visor; a wild beam ends once a visor is worn.
        boolean visor = OpticVisorItem.worn(player);
        // Both mismatches end the beam: a charged shot whose visor came off, and a wild shot once
        // a visor is worn.
        if (shot.wild == visor) {
            end(player, shot, false);
            return;
        }

        // Charged mode needs the key held.
        if (!shot.wild && now - shot.lastHeld > 4) {
            released(player);
            return;
        }

        // While the firer's time is halted, the beam pauses.
        if (!TimeScale.ticks(player)) return;

        shot.age++;
        ServerLevel level = player.serverLevel();

        // With CHARGE_TICKS 12 the shot ignites on its twelfth counted tick, when age reaches 12.
        if (shot.phase == 1) {
            if (shot.age >= CHARGE_TICKS) {
                ignite(player, shot, level);
            } else if (now - shot.sent >= 10) {
                sync(player, shot); // periodic resync during the charge
            }
            return;
        }

        if (now - shot.sent >= 10) sync(player, shot);

        fire(player, shot, level);
        if (!shot.wild) lift(player, now);
        scorchDue(player, shot, level, now);

        // A wild shot ends quietly once age reaches wildFor. A charged shot at level 1 never times
        // out; at any other level it overheats at OpticOutput.maxFire(level).
        if (shot.wild ? shot.age >= shot.wildFor : shot.level != 1 && shot.age >= OpticOutput.maxFire(shot.level)) {
            end(player, shot, !shot.wild);
        }
    }

    /**
     * Volume, pitch and shake scale with charge progress. Example at progress 0.5: volume 2.5,
     * pitch 0.875, shake 10 + round(1.5) = 12 for strength 1.2; the explosion sound only plays
     * above 0.4.
     */
    private static void ignite(ServerPlayer player, Shot shot, ServerLevel level) {
        shot.phase = 2;
        shot.age = 0;
        Vec3 eye = OpticBlast.mouth(player, 1.0f);
        level.playSound(null, eye.x, eye.y, eye.z, ModSounds.OPTIC_IGNITE.get(), SoundSource.PLAYERS,
            shot.wild ? 3.0f : 2.0f + 1.0f * shot.progress(), shot.wild ? 0.8f : 1.0f - 0.25f * shot.progress());
        if (!shot.wild && shot.progress() > 0.4f) {
            level.playSound(null, eye.x, eye.y, eye.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS,
                0.50f + 0.60f * shot.progress(), 0.75f);
        }
        if (shot.wild) {
            level.playSound(null, eye.x, eye.y, eye.z, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 1.6f, 1.3f);
        }
        ScreenFx.shake(player, shot.wild ? 14 : 10 + Math.round(3 * shot.progress()), shot.wild ? 1.4f : 1.0f + 0.4f * shot.progress());
        OpticBlast.shakeNear(player, level, eye, shot.wild ? 48.0 : 32.0 + 12.0 * shot.progress(), 10, shot.wild ? 0.7f : 0.45f + 0.25f * shot.progress());
        sync(player, shot);
    }

    /**
     * Camera shake every fourth age grows by up to 0.15 over the first 60 ages. Entities are hit
     * even when the beam is spent or blocked; carving only happens on a real block hit within
     * range.
     */
    private static void fire(ServerPlayer player, Shot shot, ServerLevel level) {
        Power power = shot.power();
        if (shot.age % 4 == 0) {
            ScreenFx.shake(player, 8, power.shake() + 0.15f * Math.min(1.0f, shot.age / 60.0f));
        }
        if (shot.wild && shot.age % 3 == 0) {
            Vec3 m = OpticBlast.mouth(player, 1.0f);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, m.x, m.y, m.z, 6, 0.35, 0.35, 0.35, 0.25);
            level.sendParticles(ParticleTypes.LAVA, m.x, m.y, m.z, 1, 0.2, 0.2, 0.2, 0.0);
        }
        if (shot.age % HIT_EVERY != 0) return;

        Vec3 from = player.getEyePosition();
        Vec3 dir = player.getLookAngle();
        Vec3 end = end(player, 1.0f);
        // The view end is already clipped to blocks; a non-null intercept shortens it further and
        // marks the shot blocked, which turns off the spent test and the carving.
        BeamCut.Cut cut = BeamCut.intercept(level, from, end, player);
        boolean blocked = cut != null;
        if (blocked) end = cut.point();
        boolean spent = !blocked && spent(player, end, 1.0f);

        hitEntities(player, shot, level, from, end, dir);
        if (shot.age % 8 == 0) {
            OpticBlast.shakeNear(player, level, end, shot.wild ? 56.0 : 40.0 + 12.0 * shot.progress(), 8, shot.wild ? 0.35f : 0.22f + 0.12f * shot.progress());
        }

        if (spent || blocked) { shot.lastCut = null; return; }

        impactFx(level, shot, end, dir);
        if (power.carve() > 0.0 && ModRules.destructive(level)) {
            // Bites are rate-limited by age. Example with every 4: a bite at age 2 blocks ages 4
            // until age 6, since hits only run on even ages. That early return also skips updating
            // lastCut, so bridges start from the last real bite.
            int every = shot.wild ? 2 : OpticOutput.biteEvery(shot.level);
            if (shot.age - shot.bitAt < every) return;
            shot.bitAt = shot.age;

            double carve = power.carve();
            // The tube runs from 0.6 before the impact to a depth past it, 5 blocks for a wild
            // shot.
            Vec3 bite = end.add(dir.scale(shot.wild ? 5.0 : OpticOutput.biteDepth(shot.level)));
            Vec3 start = end.subtract(dir.scale(0.6));      // start a touch in front of the surface so the first blocks fall
            Vec3 hit = end;
            Vec3 prev = shot.lastCut;
            // Both tubes are cut inside Shred.as for the firing player.
            Shred.as(player, () -> {
                Shred.tube(level, start, bite, carve);
                // Bridge the gap to the last valid cut so a fast sweep never reads as Swiss cheese.
                if (prev != null) {
                    double gap = prev.distanceTo(hit);
                    // Example: a previous cut 5 blocks away is bridged at 0.85 of the radius; gaps
                    // of 1.2 or less are already covered by the tube, and gaps of 14 or more are
                    // left open.
                    if (gap > 1.2 && gap < SWEEP_MAX) Shred.tube(level, prev, hit, carve * 0.85);
                }
            });
            // The queue holds at most 64 marks, and further bites lay no scorch until some are
            // drained; each mark is due 4 ticks after its bite.
            if (shot.scorch.size() < 64) shot.scorch.addLast(new Scorch(start, bite, player.server.getTickCount() + 4));
        }
        // Also reached on every hit tick when carving is off or the world isn't destructive, so
        // lastCut then tracks each impact.
        shot.lastCut = end;
    }

    /** Who a wild beam may hit: living, pickable entities other than the firer, its mount or rider, armour stands and shielded ones; players only with PvP on. */
    private static boolean wildTarget(ServerPlayer owner, Entity e) {
        if (!(e instanceof LivingEntity living)) return false;
        if (!living.isAlive() || living.isSpectator() || !e.isPickable()) return false;
        if (e == owner || e.getVehicle() == owner || owner.getVehicle() == e) return false;
        if (e instanceof ArmorStand) return false;
        if (DoomEntity.absorbs(e) || Cutscenes.shielded(e, owner)) return false;
        if (e instanceof Player) return owner.server.isPvpAllowed();
        return true;
    }

    /**
     * A broad box around the whole segment, widened by hitR plus 2, gathers candidates; each is
     * then kept only if its own box widened by hitR holds the eye or is crossed by the segment.
     * Dragon parts pass the filter regardless and are mapped to their root, and the done set makes
     * a multi-part entity take one hit per call.
     */
    private static void hitEntities(ServerPlayer player, Shot shot, ServerLevel level, Vec3 from, Vec3 end, Vec3 dir) {
        Power power = shot.power();
        AABB sweep = new AABB(from, end).inflate(power.hitR() + 2.0);
        Set<Entity> done = new HashSet<>();
        boolean wild = shot.wild;
        for (Entity raw : level.getEntities(player, sweep,
                e -> (wild ? wildTarget(player, e) : SuitWeapons.target(player, e)) || e instanceof EnderDragonPart)) {
            Entity root = StoneLimits.root(raw);
            if (!(root instanceof LivingEntity target) || !done.add(root)) continue;
            if (!target.isAlive() || target == player) continue;
            if (!wild && SuitWeapons.spared(player, target)) continue;
            AABB box = raw.getBoundingBox().inflate(power.hitR());
            if (!box.contains(from) && box.clip(from, end).isEmpty()) continue;

            float scale = OpticBlast.bossScale(target);
            // invulnerableTime is zeroed before each hurt so both the damage and pierce hits land
            // in the same tick despite the hurt cooldown.
            target.invulnerableTime = 0;
            target.hurt(OpticBlast.source(level, player, false), power.damage() * scale);
            if (target.isAlive()) {
                target.invulnerableTime = 0;
                target.hurt(OpticBlast.source(level, player, true), power.pierce() * scale);
            }
            if (power.ignite() > 0.0f) target.igniteForSeconds(power.ignite());
            if (target.isAlive()) {
                // Example: resistance 0.5 and push 0.28 give 0.14 along the view, plus an upward
                // 0.02 and half of the push's vertical part; hurtMarked makes the new velocity
                // reach the client.
                double resist = Mth.clamp(target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0.0, 1.0);
                Vec3 push = dir.scale(power.push() * (1.0 - resist));
                target.setDeltaMovement(target.getDeltaMovement().add(push.x, 0.04 * (1.0 - resist) + push.y * 0.5, push.z));
                target.hurtMarked = true;
            }
            Vec3 c = target.getBoundingBox().getCenter();
            level.sendParticles(power.ignite() > 0.0f ? ParticleTypes.FLAME : ParticleTypes.CRIT,
                c.x, c.y, c.z, 3, 0.3, 0.4, 0.3, 0.03);
        }
    }

    /**
     * Effects sit 0.4 back from the impact toward the firer; more doubles most counts for wild
     * shots or progress above 0.6.
     */
    private static void impactFx(ServerLevel level, Shot shot, Vec3 at, Vec3 dir) {
        Vec3 back = at.subtract(dir.scale(0.4));
        int more = shot.wild || shot.progress() > 0.6f ? 2 : 1;
        if (shot.power().fire() > 0.0f) {
            level.sendParticles(ParticleTypes.LAVA, back.x, back.y, back.z, 3 * more, 0.6, 0.6, 0.6, 0.0);
            level.sendParticles(ParticleTypes.FLAME, back.x, back.y, back.z, 6 * more, 0.7, 0.7, 0.7, 0.06 * more);
        } else {
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, back.x, back.y, back.z, 4, 0.5, 0.5, 0.5, 0.2);
            level.sendParticles(ParticleTypes.POOF, back.x, back.y, back.z, 2, 0.6, 0.2, 0.6, 0.04);
        }
        level.sendParticles(new DustParticleOptions(new Vector3f(1.0f, 0.12f, 0.10f), 2.5f), back.x, back.y, back.z, 6 * more, 0.9, 0.9, 0.9, 0.0);
        // The block is sampled 0.3 past the impact point so the particles show the struck surface,
        // not the air in front of it.
        BlockPos struck = BlockPos.containing(at.add(dir.scale(0.3)));
        BlockState there = level.getBlockState(struck);
        if (!there.isAir()) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, there),
                back.x, back.y, back.z, 10 * more, 0.6, 0.6, 0.6, 0.25 + 0.15 * (more - 1));
        }
        if (shot.age % 6 == 0) {
            level.sendParticles(ParticleTypes.LARGE_SMOKE, back.x, back.y, back.z, 3 * more, 0.8, 0.8, 0.8, 0.04);
            level.sendParticles(ParticleTypes.EXPLOSION, back.x, back.y, back.z, more, 0.5, 0.5, 0.5, 0.0);
        }
        if (shot.age % 10 == 0) {
            level.playSound(null, at.x, at.y, at.z, ModSounds.OPTIC_IMPACT.get(), SoundSource.PLAYERS,
                shot.wild ? 2.4f : 1.6f + 0.8f * shot.progress(), 0.9f + level.random.nextFloat() * 0.2f - (shot.wild ? 0.15f : 0.2f * shot.progress()));
        }
    }

    /** Lends the firer flight while the beam burns, and refreshes the lift grace while it hits something in range. */
    private static void lift(ServerPlayer player, int now) {
        if (!player.getAbilities().mayfly && !player.isCreative() && !player.isSpectator()) {
            player.getAbilities().mayfly = true;
            player.onUpdateAbilities();
            LENT.add(player.getUUID());
        }
        if (!spent(player, end(player, 1.0f), 1.0f)) {
            LIFT.put(player.getUUID(), now);
            player.resetFallDistance();
        }
    }

    /** Keeps or takes back the lent flight: held until landing after a midair overheat, else for the lift grace. */
    private static void liftUpkeep(ServerPlayer player, Shot shot, int now) {
        UUID id = player.getUUID();
        if (!LENT.contains(id) && !LIFT.containsKey(id)) return;

        // A charged beam is still live: no landing hold needed.
        if (shot != null && !shot.wild) { LANDING.remove(id); return; }

        // After a midair overheat, keep the lift until the firer lands or the cap runs out.
        Integer down = LANDING.get(id);
        if (down != null) {
            boolean landed = player.onGround() || player.isInWater() || player.isPassenger()
                || !player.isAlive() || player.getAbilities().flying;
            if (landed || now - down > LANDING_CAP || now < down) { LANDING.remove(id); } else {
                LIFT.put(id, now);
                return;
            }
        }

        Integer at = LIFT.get(id);
        if (at == null || now - at > LIFT_GRACE || now < at || !player.isAlive()) {
            LIFT.remove(id);
            returnFly(player);
        }
    }

    /**
     * LENT is cleared first in every case, but the abilities of creative and spectator players are
     * left alone.
     */
    private static void returnFly(ServerPlayer player) {
        if (!LENT.remove(player.getUUID()) || player.isCreative() || player.isSpectator()) return;
        // Other flight sources keep control.
        if (Flight.isFlying(player) || Mark1Abilities.hovering(player)) return;
        player.getAbilities().mayfly = false;
        player.getAbilities().flying = false;
        player.onUpdateAbilities();
    }

    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // No fall damage within the lift grace or while landing after a midair overheat.
        Integer at = LIFT.get(player.getUUID());
        int now = player.server.getTickCount();
        boolean held = at != null && now - at <= LIFT_GRACE && now >= at;
        if (held || LANDING.containsKey(player.getUUID())) {
            event.setDistance(0.0f);
            event.setDamageMultiplier(0.0f);
        }
    }

    /**
     * Marks are added with rising due ticks, so stopping at the first mark not yet due is enough.
     * Carving and the rule are checked again when each mark is laid, so marks taken while either
     * is off are dropped.
     */
    private static void scorchDue(ServerPlayer player, Shot shot, ServerLevel level, int now) {
        while (!shot.scorch.isEmpty() && shot.scorch.peekFirst().due() <= now) {
            Scorch mark = shot.scorch.pollFirst();
            if (shot.power().carve() > 0.0 && ModRules.destructive(level)) {
                Power power = shot.power();
                OpticScorch.channel(player, level, mark.from(), mark.to(), power.carve(), power.scorch(), power.fire());
            }
        }
    }

    /** Ends the beam; a charged beam starts its cooldown, which an overheat raises. */
    private static void end(ServerPlayer player, Shot shot, boolean overheated) {
        SHOTS.remove(player.getUUID());
        ServerLevel level = player.serverLevel();
        // Lay any pending scorch now so it isn't lost.
        for (Scorch mark : shot.scorch) {
            if (shot.power().carve() > 0.0 && ModRules.destructive(level)) {
                OpticScorch.channel(player, level, mark.from(), mark.to(), shot.power().carve(), shot.power().scorch(), shot.power().fire());
            }
        }
        Vec3 eye = OpticBlast.mouth(player, 1.0f);
        level.sendParticles(ParticleTypes.CLOUD, eye.x, eye.y, eye.z,
            overheated || shot.wild ? 14 : 6, 0.15, 0.08, 0.15, 0.03);
        level.sendParticles(ParticleTypes.SMOKE, eye.x, eye.y, eye.z, 6, 0.12, 0.05, 0.12, 0.02);
        level.sendParticles(ParticleTypes.LAVA, eye.x, eye.y, eye.z, overheated ? 4 : 1, 0.1, 0.05, 0.1, 0.0);
        if (shot.lastCut != null) {
            Vec3 point = shot.lastCut;
            level.sendParticles(ParticleTypes.LARGE_SMOKE, point.x, point.y, point.z, 6, 0.8, 0.6, 0.8, 0.03);
            level.sendParticles(ParticleTypes.LAVA, point.x, point.y, point.z, 4, 0.6, 0.4, 0.6, 0.0);
        }
        if (shot.phase == 2) {
            level.playSound(null, eye.x, eye.y, eye.z, ModSounds.OPTIC_END.get(), SoundSource.PLAYERS, 1.3f, overheated ? 0.8f : 1.0f);
        }
        if (!shot.wild) {
            // Example: a charged beam released at firing age 30 asks for 10 + 10 = 20 ticks before
            // OpticOutput.cooldown adjusts it for the level; an overheat asks for 120 instead.
            int cooldown = overheated ? OVERHEAT_COOLDOWN : BASE_COOLDOWN + shot.age / 3;
            ServerAbilities.startCooldown(player, GemAbility.OPTIC_BEAM, OpticOutput.cooldown(cooldown, shot.level));
        }
        // Landing is only held for a charged overheat while airborne and while the firer still has
        // a lift timestamp.
        if (overheated && !shot.wild && !player.onGround() && LIFT.containsKey(player.getUUID())) {
            // Hold the firer aloft until they land.
            LANDING.put(player.getUUID(), player.server.getTickCount());
            player.resetFallDistance();
        }
        if (overheated) {
            player.displayClientMessage(Component.translatable("message.melmelix.optic_blast.overheat").withStyle(ChatFormatting.RED), true);
        }
        // Phase 0 tells the client the beam is off; the second value carries the overheat.
        OpticBlast.sendFx(player, 0, overheated ? 1 : 0, shot.flags());
    }

    /**
     * Stamps sent so that onPlayerTick resends at most every 10 ticks during both phases.
     */
    private static void sync(ServerPlayer player, Shot shot) {
        shot.sent = player.server.getTickCount();
        OpticBlast.sendFx(player, shot.phase, shot.age, shot.flags());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        SHOTS.remove(event.getEntity().getUUID());
        LIFT.remove(event.getEntity().getUUID());
        LANDING.remove(event.getEntity().getUUID());
        if (event.getEntity() instanceof ServerPlayer player) returnFly(player);
    }

    @SubscribeEvent
    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (SHOTS.remove(event.getEntity().getUUID()) != null && event.getEntity() instanceof ServerPlayer player) {
            OpticBlast.sendFx(player, 0, 0, 0);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // The maps are static and would otherwise outlive the server. Flight lent here is
        // returned to online players first.
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) returnFly(player);
        SHOTS.clear();
        LIFT.clear();
        LANDING.clear();
        LENT.clear();
    }

}
