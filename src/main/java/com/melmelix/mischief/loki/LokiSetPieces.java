/*
 * Runs the server side of the Loki boss fight's staged effects: music cues for the party, portal
 * pulses with lightning, pod drops that spawn mind-controlled squads, a phase-two flyby that
 * strafes a lane of ground, storm waves, crack overlays on the ground, the tower's glass
 * shattering and being put back, camera paths and the finale's slow motion. Each fight keeps its
 * own effect state in a State reached through f.fx. The per-fight tick reads that state, and
 * flyby, shatter and stormWave each queue work there for the tick-driven helpers to play out.
 * Tick-rate state is static and shared across fights, and a server tick hook undoes the slow
 * motion and restores glass in levels where no fight is running.
 */
package com.melmelix.mischief.loki;

import com.melmelix.cinema.SceneCam;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.mischief.MischiefHooks;
import com.melmelix.mischief.chitauri.ChitauriEntity;
import com.melmelix.mischief.chitauri.ChitauriInvasion;
import com.melmelix.mischief.nyc.NycCity;
import com.melmelix.mischief.nyc.plan.NycTower;
import com.melmelix.ultron.UltronScaling;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

/**
 * Static holder for the set pieces; the subscriber annotation lets the server tick and stopping
 * handlers at the bottom receive events without registration elsewhere.
 */
@EventBusSubscriber(modid = "melmelix")
public final class LokiSetPieces {
    private LokiSetPieces() {}

    /**
     * RGB components in the 0–1 range for dust particles: VIOLET for the portal and strafe beams,
     * MIND for thrall markers, RED for strafe warnings.
     */
    static final Vector3f VIOLET = new Vector3f(0.62f, 0.32f, 1.0f),
        MIND = new Vector3f(0.35f, 0.7f, 1.0f),
        RED = new Vector3f(1.0f, 0.25f, 0.35f);

    /**
     * FLYBY_TICKS is the length of one pass. STRAFE_WARN is how many ticks before impact a spot is
     * telegraphed, and also the minimum lead time: spots the pass reaches sooner are dropped.
     */
    public static final int FLYBY_TICKS = 150, STRAFE_WARN = 34;
    /**
     * Base damage values; every use multiplies them by the fight's damageScale.
     */
    public static final float STRAFE_DAMAGE = 8f, STORM_DAMAGE = 7f;
    /**
     * Horizontal blast radius of a strafe hit, and also the radius of its warning ring.
     */
    public static final double STRAFE_R = 1.7;
    /**
     * Tick rate used for the finale slow motion; unslow only resets the rate if it still equals
     * this.
     */
    public static final float SLOW_RATE = 7f;

    /** Per-fight effect state. */
    static final class State {
        /**
         * The stored cue that late arrivals receive, where 0 means nothing to send. heard holds
         * the players already sent the current cue, so a join or leave sends at most one message.
         */
        int music;
        final Set<UUID> heard = new HashSet<>();

        // thralls: mind-controlled chitauri fighting for Loki
        final Set<UUID> thralls = new HashSet<>();

        // cracks: blocks already damaged, so stomps stack instead of restarting
        final Map<BlockPos, Integer> cracks = new HashMap<>();
        /**
         * Ticks left until the next portal pulse, counting down only while the boss is alive; the
         * first pulse comes 400 ticks in.
         */
        int nextPulse = 400;

        // pods: delayed drop, counted down each tick
        int nextPods = -1;

        // flyby: precomputed path + the ground it will strafe as it passes
        int nextFlyby = -1, flybyAt = -1;
        /**
         * The curve points shared with clients, sampled on the server through LokiNetwork.Flyby.at
         * so strafe timing matches the picture.
         */
        Vec3 start, control, end;
        /**
         * Parallel lists: strafe.get(i) is a ground spot and strafeAt.get(i) is the pass tick when
         * it is hit.
         */
        final List<Vec3> strafe = new ArrayList<>();
        final List<Integer> strafeAt = new ArrayList<>();

        // storms: [centre, reach, seed, pattern, tick] queued to fall
        final List<Object[]> storms = new ArrayList<>();

        // glass: tower panes queued to shatter
        final List<BlockPos> glass = new ArrayList<>();
        /**
         * glassAt is -1 until a shatter starts, then counts its ticks. glassDone is the index of
         * the next pane in glass to break.
         */
        int glassAt = -1, glassDone;
    }

    // ---- music -----------------------------------------------------------------

    /** Start a cue for the whole party. Arrivals pick it up in {@link #hear}. */
    static void music(ServerLevel sl, LokiBattle.Fight f, int cue) {
        // Cues 10, 11, 12 and 13 are stored as 1, 2, 0 and 3, and any other cue is stored
        // unchanged. The raw cue goes to the current party, and the stored value goes to later
        // arrivals; for example, cue 11 sends Music(11) now and Music(2) to anyone who joins
        // afterwards.
        f.fx.music = switch (cue) {
            case 10 -> 1;
            case 11 -> 2;
            case 12 -> 0;
            case 13 -> 3;
            default -> cue;
        };
        // Cleared first so that only players sent this cue count as having heard it.
        f.fx.heard.clear();
        for (var p : f.everyone(sl)) {
            LokiNetwork.send(p, new LokiNetwork.Music(cue));
            f.fx.heard.add(p.getUUID());
        }
    }

    /** A player joined or left the fight's audience. */
    static void hear(ServerPlayer p, LokiBattle.Fight f, boolean in) {
        if (in) {
            // add returns false for a player already sent the cue, so a repeated join sends
            // nothing, and nothing is sent while the stored cue is 0.
            if (f.fx.music != 0 && f.fx.heard.add(p.getUUID())) {
                LokiNetwork.send(p, new LokiNetwork.Music(f.fx.music));
            }
        } else if (f.fx.heard.remove(p.getUUID())) {
            LokiNetwork.send(p, new LokiNetwork.Music(0));
        }
    }

    // ---- per-tick --------------------------------------------------------------

    static void tick(ServerLevel sl, LokiBattle.Fight f) {
        var fx = f.fx;
        var boss = f.boss;
        // Pulses, pods and flybys need a live boss past its intro. The flyby, storm, glass and
        // thrall steps below run regardless, so anything already queued finishes after a defeat.
        boolean alive = boss != null && !f.defeated && boss.act() != LokiBossEntity.A_INTRO;

        if (alive) {
            // Pulse: the portal flashes and lightning strikes around it
            if (--fx.nextPulse <= 0) {
                // nextInt(120) adds 0–119, giving an interval of 220–339 ticks in frenzy and
                // 300–419 otherwise.
                fx.nextPulse = (boss.frenzy() ? 220 : 300) + sl.random.nextInt(120);
                portalPulse(sl, f);
            }
            // Pods: drop when the countdown runs out
            if (fx.nextPods > 0 && --fx.nextPods == 0) {
                dropPods(sl, f, Math.max(1, Math.min(2, f.fighters(sl).size())));
            }
            // Flyby: phase 2 only
            if (boss.phase2() && boss.act() != LokiBossEntity.A_RISE) {
                // The first pass comes 160 ticks after phase 2 starts (outside the rise act).
                // While a pass runs, flybyAt >= 0 short-circuits the decrement, so the countdown
                // waits for it to finish.
                if (fx.nextFlyby < 0) fx.nextFlyby = 160;
                if (fx.flybyAt < 0 && --fx.nextFlyby <= 0) {
                    fx.nextFlyby = boss.frenzy() ? 600 : 900;
                    flyby(sl, f);
                }
            }
        }

        // Continues until flybyTick sets flybyAt back to -1.
        if (fx.flybyAt >= 0) flybyTick(sl, f);
        stormTick(sl, f);
        glassTick(sl, f);

        // Thralls: upkeep only
        if (f.ticks % 20 == 0 && !fx.thralls.isEmpty()) {
            var fighters = f.fighters(sl);
            var it = fx.thralls.iterator();
            while (it.hasNext()) {
                var e = sl.getEntity(it.next());
                if (!(e instanceof Mob m) || !m.isAlive()) {
                    it.remove();
                    continue;
                }
                sl.sendParticles(new DustParticleOptions(MIND, 1.1f), m.getX(),
                    m.getY() + m.getBbHeight() + 0.35, m.getZ(), 4, 0.15, 0.1, 0.15, 0);
                // Aim idle thralls at the nearest fighter
                if (!fighters.isEmpty()
                    && (m.getTarget() == null || !m.getTarget().isAlive())) {
                    // Chooses the fighter at the smallest squared distance from this thrall.
                    m.setTarget(fighters.stream().min(Comparator.comparingDouble(m::distanceToSqr)).orElse(null));
                }
            }
        }
    }

    /**
     * In story mode the portal position comes from MischiefHooks, and a null or a RuntimeException
     * there falls back to the arena's centre. The fallback sits 24 above the arena top, capped 4
     * below build height; for example, an arena maxY of 100 with build height 320 gives y = 124.
     */
    static Vec3 portal(ServerLevel sl, LokiBattle.Fight f) {
        Vec3 p = null;
        if (f.story) {
            try {
                p = MischiefHooks.portal(sl);
            } catch (RuntimeException ignored) {
                p = null;
            }
        }
        if (p == null) {
            var c = f.arena.getCenter();
            p = new Vec3(c.x, Math.min(f.arena.maxY + 24, sl.getMaxBuildHeight() - 4), c.z);
        }
        return p;
    }

    /** A flash of light at the portal and lightning around the ring. */
    static void portalPulse(ServerLevel sl, LokiBattle.Fight f) {
        var p = portal(sl, f);
        for (var pl : f.everyone(sl)) {
            // Sent to each party member with force set, so they see the flash even from far away.
            sl.sendParticles(pl, ParticleTypes.FLASH, true, p.x, p.y, p.z, 1, 0, 0, 0, 0);
            sl.sendParticles(pl, ParticleTypes.REVERSE_PORTAL, true, p.x, p.y, p.z, 60, 4, 1, 4, 0.4);
            sl.sendParticles(pl, new DustParticleOptions(VIOLET, 3f), true, p.x, p.y, p.z, 40, 5, 0.6, 5, 0);
        }
        sl.playSound(null, p.x, p.y, p.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 8f, 0.5f);
        var r = sl.random;
        // One or two bolts, each at a random angle 4–14 blocks from the portal, at the higher of
        // arena maxY − 6 and portal y − 26. With the fallback portal that is maxY − 2.
        int n = 1 + r.nextInt(2);
        for (int i = 0; i < n; i++) {
            double a = r.nextDouble() * Math.PI * 2.0, d = 4 + r.nextDouble() * 10;
            thunder(sl, new Vec3(p.x + Math.cos(a) * d, Math.max(f.arena.maxY - 6, p.y - 26), p.z + Math.sin(a) * d));
        }
    }

    /** Visual-only bolt at an exact spot, only where the block below is air. */
    static void thunder(ServerLevel sl, Vec3 at) {
        // The tiny offset picks the block under the point when the point lies exactly on a block
        // top. The bolt only appears where that block is air, and setVisualOnly makes it a visual
        // bolt only.
        var b = BlockPos.containing(at.x, at.y - 1.0e-6, at.z);
        if (!sl.getBlockState(b).isAir()) return;
        var bolt = EntityType.LIGHTNING_BOLT.create(sl);
        if (bolt == null) return;
        bolt.moveTo(at.x, at.y, at.z);
        bolt.setVisualOnly(true);
        sl.addFreshEntity(bolt);
    }

    // ---- pods ------------------------------------------------------------------

    /** Is there room for these pods under our thrall budget: (2 + 2·fighters)? */
    static boolean roomForThralls(ServerLevel sl, LokiBattle.Fight f) {
        // Prunes thralls that are unloaded or dead before counting.
        f.fx.thralls.removeIf(id -> {
            var e = sl.getEntity(id);
            return e == null || !e.isAlive();
        });
        int fighters = Math.max(1, Math.min(6, f.fighters(sl).size()));
        // The +2 on both sides cancels, so the test is live thralls <= 2 × fighters, with fighters
        // clamped to 1–6; three fighters allow up to 6 live thralls. The units about to be dropped
        // are not counted.
        return f.fx.thralls.size() + 2 <= 2 + 2 * fighters;
    }

    /**
     * Returns the number of pods launched. Pods rotate over the fighters (i % n), carry 3 units
     * each when there are at least 3 fighters and 2 otherwise, and pass 6 × damageScale to
     * LokiPodEntity.launch.
     */
    static int dropPods(ServerLevel sl, LokiBattle.Fight f, int pods) {
        if (!roomForThralls(sl, f)) return 0;
        var fighters = f.fighters(sl);
        if (fighters.isEmpty()) return 0;
        portalPulse(sl, f);
        var from0 = portal(sl, f);
        var r = sl.random;
        int n = fighters.size(), each = n >= 3 ? 3 : 2, sent = 0;
        float dmg = 6f * f.damageScale;
        for (int i = 0; i < pods; i++) {
            var p = fighters.get(i % n);
            // A spot near the player that actually has sky above it
            Vec3 mark = null;
            // Up to 10 random spots 5–8 blocks from the player. A spot counts only if
            // LokiBattle.ground finds ground in the arena and the sky is visible half a block
            // above it. A pod with no such spot is skipped and not counted.
            for (int tries = 0; tries < 10 && mark == null; tries++) {
                double a = r.nextDouble() * Math.PI * 2.0, d = 5 + r.nextDouble() * 3;
                var g = LokiBattle.ground(sl, p.position().add(Math.cos(a) * d, 0, Math.sin(a) * d), f.arena);
                if (g != null && sl.canSeeSky(BlockPos.containing(g.x, g.y + 0.5, g.z))) mark = g;
            }
            if (mark == null) continue;
            // Launches within ±8 blocks of the portal on x and z, and at least 40 blocks above the
            // landing mark.
            var from = new Vec3(from0.x + (r.nextDouble() - 0.5) * 16, Math.max(from0.y, mark.y + 40),
                from0.z + (r.nextDouble() - 0.5) * 16);
            LokiPodEntity.launch(sl, f, from, mark, each, dmg);
            sent++;
        }
        return sent;
    }

    /** A landed pod: spawn its squad as thralls aimed at the fighters. */
    static void unload(ServerLevel sl, LokiBattle.Fight f, Vec3 at, int n) {
        // A pod that lands after the fight ends or the boss is gone spawns nothing, and a failed
        // spawn is dropped quietly.
        if (f.defeated || f.boss == null || f.boss.isRemoved()) return;
        List<Entity> squad;
        try {
            squad = ChitauriInvasion.spawnSquad(sl, at, n);
        } catch (RuntimeException ex) {
            return; // spawn failed; nothing to unload
        }
        var fighters = f.fighters(sl);
        int group = Math.max(1, fighters.size());
        for (var e : squad) {
            // Every spawned entity is recorded as a thrall, living or not; pruning in tick and
            // roomForThralls removes the ones that are not.
            f.fx.thralls.add(e.getUUID());
            if (e instanceof LivingEntity le) {
                // Scale each unit with the party size
                if (group > 1) {
                    // Scaling applies only for parties of 2 or more; attack damage is then
                    // multiplied by unitPower(group) on top of UltronScaling.unit.
                    UltronScaling.unit(le, group);
                    var atk = le.getAttribute(Attributes.ATTACK_DAMAGE);
                    if (atk != null) atk.setBaseValue(atk.getBaseValue() * UltronScaling.unitPower(group));
                }
            }
            sl.sendParticles(new DustParticleOptions(MIND, 1.4f), e.getX(), e.getY() + 1, e.getZ(), 14, 0.3, 0.6, 0.3, 0.02);
            if (e instanceof Mob m && !fighters.isEmpty()) {
                m.setTarget(fighters.stream().min(Comparator.comparingDouble(m::distanceToSqr)).orElse(null));
            }
        }
    }

    /** Power down every living thrall and forget them. */
    static void releaseThralls(ServerLevel sl, LokiBattle.Fight f) {
        // Only ChitauriEntity thralls are powered down, and each is wrapped separately so one
        // failure does not stop the rest. Other entities are simply forgotten and stay in the
        // world.
        for (var id : f.fx.thralls) {
            var e = sl.getEntity(id);
            if (e instanceof ChitauriEntity c && c.isAlive()) {
                try { c.powerDown(); } catch (RuntimeException ignored) {}
            }
        }
        f.fx.thralls.clear();
    }

    /** Remove every thrall outright. */
    static void discardThralls(ServerLevel sl, LokiBattle.Fight f) {
        // Discards every thrall that is still loaded, whatever its type; thralls that are not
        // loaded are only forgotten.
        for (var id : f.fx.thralls) {
            var e = sl.getEntity(id);
            if (e != null) e.discard();
        }
        f.fx.thralls.clear();
    }

    // ---- flyby -----------------------------------------------------------------

    /**
     * Fly a pass along the arena edge nearest the party, and mark the ground
     * the strafe will hit as it goes by.
     */
    static void flyby(ServerLevel sl, LokiBattle.Fight f) {
        // Averages the fighters' positions and picks the nearest arena side (0 minX, 1 maxX, 2
        // minZ, 3 maxZ, with ties going to the lower index). along runs parallel to that side and
        // out points away from the arena, and a coin flip reverses the direction of flight.
        var fighters = f.fighters(sl);
        if (fighters.isEmpty()) return;
        var box = f.arena;
        var c = Vec3.ZERO;
        for (var p : fighters) c = c.add(p.position());
        c = c.scale(1.0 / fighters.size());
        // To the nearest edge; the lane runs clear across
        double[] gaps = {c.x - box.minX, box.maxX - c.x, c.z - box.minZ, box.maxZ - c.z};
        int side = 0;
        for (int i = 1; i < 4; i++) if (gaps[i] < gaps[side]) side = i;
        var along = side < 2 ? new Vec3(0, 0, 1) : new Vec3(1, 0, 0);
        var out = switch (side) { case 0 -> new Vec3(-1, 0, 0); case 1 -> new Vec3(1, 0, 0);
            case 2 -> new Vec3(0, 0, -1); default -> new Vec3(0, 0, 1); };
        if (sl.random.nextBoolean()) along = along.scale(-1);

        var mid = box.getCenter();
        double edge = side == 0 ? box.minX : side == 1 ? box.maxX : side == 2 ? box.minZ : box.maxZ;
        double y0 = f.home.y;
        var onEdge = side < 2 ? new Vec3(edge, y0, mid.z) : new Vec3(mid.x, y0, edge);

        // The pass runs 100 blocks either way along the edge, 9 blocks outside it, rising from 22
        // to 30 above home. The peak is 7.5 blocks outside and 6 above home.
        var start = onEdge.add(out.scale(9)).add(along.scale(-100)).add(0, 22, 0);
        var end = onEdge.add(out.scale(9)).add(along.scale(100)).add(0, 30, 0);
        var peak = onEdge.add(out.scale(7.5)).add(0, 6, 0);
        // For a quadratic Bézier from start to end, this control point (2·peak minus the midpoint
        // of start and end) puts t = 0.5 exactly on peak.
        var control = peak.scale(2).subtract(start.add(end).scale(0.5));

        var fx = f.fx;
        fx.start = start;
        fx.control = control;
        fx.end = end;
        // 0 marks a pass as running. flybyTick increments before sampling, so the first sample is
        // at t = 1.
        fx.flybyAt = 0;
        fx.strafe.clear();
        fx.strafeAt.clear();

        // Strafe lane: runs across the arena through the fighter nearest the edge
        var near = fighters.stream().min(Comparator.comparingDouble(p -> {
            var d = p.position().subtract(onEdge);
            return Math.abs(d.x * out.x + d.z * out.z);
        })).orElse(fighters.get(0));
        // The lane runs parallel to the flight at that fighter's distance from the edge. Spots are
        // 2.2 blocks apart between the arena bounds minus 1; for example, z from 0 to 40 gives u =
        // 1, 3.2 … 38.2, which is 18 spots.
        double across = side < 2 ? near.getX() : near.getZ();
        double lo = side < 2 ? box.minZ : box.minX, hi = side < 2 ? box.maxZ : box.maxX;
        for (double u = lo + 1; u <= hi - 1; u += 2.2) {
            Vec3 at = side < 2 ? new Vec3(across, near.getY(), u) : new Vec3(u, near.getY(), across);
            var g = LokiBattle.ground(sl, at, box);
            if (g == null) continue;
            // Find when the pass will be over this spot
            double want = g.dot(along);
            int when = -1;
            for (int k = 0; k <= FLYBY_TICKS; k++) {
                var h = LokiNetwork.Flyby.at(start, control, end, k / (double) FLYBY_TICKS);
                if (h.dot(along) >= want) { when = k; break; }
            }
            // Keeps only spots hit after STRAFE_WARN, so every kept spot gets its full warning.
            if (when > STRAFE_WARN) {
                fx.strafe.add(g);
                fx.strafeAt.add(when);
            }
        }

        var msg = new LokiNetwork.Flyby(start, control, end, FLYBY_TICKS);
        var center = box.getCenter();
        for (var p : sl.players()) {
            // Sent to every player within 220 blocks of the arena centre, not only the party, so
            // spectators nearby see the flyer.
            if (p.position().distanceToSqr(center) < 220.0 * 220.0) LokiNetwork.send(p, msg);
        }
    }

    private static void flybyTick(ServerLevel sl, LokiBattle.Fight f) {
        var fx = f.fx;
        // t runs from 1 to 150, and tick 151 ends the pass.
        int t = ++fx.flybyAt;
        if (t > FLYBY_TICKS) {
            fx.flybyAt = -1;
            return;
        }
        var head = LokiNetwork.Flyby.at(fx.start, fx.control, fx.end, t / (double) FLYBY_TICKS);
        // A wing flap every 12 ticks and a growl at 61. Tick 75 is t = 0.5, the curve's peak.
        if (t % 12 == 0) sl.playSound(null, head.x, head.y, head.z, SoundEvents.ENDER_DRAGON_FLAP,
            SoundSource.HOSTILE, 6f, 0.45f);
        if (t == 61) sl.playSound(null, head.x, head.y, head.z, SoundEvents.ENDER_DRAGON_GROWL,
            SoundSource.HOSTILE, 7f, 0.55f);
        if (t == 75) { // halfway through the pass: shake the party
            for (var p : f.everyone(sl)) ScreenFx.shake(p, 30, 0.45f);
            sl.playSound(null, head.x, head.y, head.z, SoundEvents.PHANTOM_SWOOP, SoundSource.HOSTILE, 6f, 0.4f);
        }

        // Strafe: every marked spot lights up STRAFE_WARN ticks before it hits
        var mark = new DustParticleOptions(RED, 1.3f);
        for (int i = 0; i < fx.strafe.size(); i++) {
            var g = fx.strafe.get(i);
            int when = fx.strafeAt.get(i);
            // t − when lies in −34…−1, and Java's % is 0 only at multiples of 4, so a spot hit at
            // 100 shows rings at 68, 72 … 96. The warning sound at 66 comes just before the first
            // ring.
            if (t >= when - STRAFE_WARN && t < when && (t - when) % 4 == 0) {
                LokiBossEntity.ring(sl, g.add(0, 0.1, 0), STRAFE_R, RED, 1.2f, 16);
                sl.sendParticles(mark, g.x, g.y + 0.1, g.z, 2, 0.1, 0, 0.1, 0);
            }
            if (t == when - STRAFE_WARN)
                sl.playSound(null, g.x, g.y, g.z, SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 0.7f, 1.8f);
            // The beam starts from the head's position on the tick of impact.
            if (t == when) strafeHit(sl, f, head, g);
        }
    }

    /** One strafe bolt: a beam from the flyer to the ground, then blast damage around it. */
    private static void strafeHit(ServerLevel sl, LokiBattle.Fight f, Vec3 from, Vec3 g) {
        // Each party member sees an 18-step beam and an explosion forced to render from far away;
        // the ground then cracks at radius 1.5 to stage 4.
        var d = g.subtract(from);
        var bolt = new DustParticleOptions(VIOLET, 1.6f);
        for (var p : f.everyone(sl)) {
            for (int k = 0; k < 18; k++) {
                var q = from.add(d.scale(k / 18.0));
                sl.sendParticles(p, bolt, true, q.x, q.y, q.z, 1, 0, 0, 0, 0);
            }
            sl.sendParticles(p, ParticleTypes.EXPLOSION, true, g.x, g.y + 0.4, g.z, 1, 0, 0, 0, 0);
        }
        sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, g.x, g.y + 0.2, g.z, 12, 0.4, 0.2, 0.4, 0.2);
        sl.playSound(null, g.x, g.y, g.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.1f, 1.4f);
        crack(sl, f, g, 1.5, 4);

        var boss = f.boss;
        // Candidates come from a box of STRAFE_R by 2.2 blocks, excluding the boss's allies.
        // Creative and spectator players are skipped, and the circle test on horizontal distance
        // trims the box's corners.
        var victims = sl.getEntitiesOfClass(LivingEntity.class,
            new AABB(g, g).inflate(STRAFE_R, 2.2, STRAFE_R),
            p -> p.isAlive() && !LokiBossEntity.allied(p));
        for (var e : victims) {
            if (e instanceof Player pl && (pl.isSpectator() || pl.isCreative())) continue;
            var v = e.position().subtract(g).multiply(1, 0, 1);
            if (v.length() > STRAFE_R) continue;
            var src = boss != null ? boss : (Entity) null;
            // The damage is explosion damage credited to the boss when there is one. Knockback
            // follows only if the hurt succeeded.
            if (!e.hurt(sl.damageSources().explosion(src, src), STRAFE_DAMAGE * f.damageScale)) continue;
            // Pushes away from the impact point. An entity dead centre has no direction, so it
            // uses +z.
            var push = v.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : v.normalize();
            e.knockback(0.6, -push.x, -push.z);
            // Flags the velocity change so it reaches the client.
            e.hurtMarked = true;
        }
    }

    // ---- storms ----------------------------------------------------------------

    /** The point {@code out} blocks past the arena edge nearest {@code c}. */
    static Vec3 beyond(AABB box, Vec3 c, double out) {
        // Picks the nearest side the same way flyby does and keeps c's y and its other horizontal
        // coordinate; for example, an arena from x 0 to 40 with c.x = 5 returns x = −out.
        double[] gaps = {c.x - box.minX, box.maxX - c.x, c.z - box.minZ, box.maxZ - c.z};
        int side = 0;
        for (int i = 1; i < 4; i++) if (gaps[i] < gaps[side]) side = i;
        return switch (side) {
            case 0 -> new Vec3(box.minX - out, c.y, c.z);
            case 1 -> new Vec3(box.maxX + out, c.y, c.z);
            case 2 -> new Vec3(c.x, c.y, box.minZ - out);
            default -> new Vec3(c.x, c.y, box.maxZ + out);
        };
    }

    /** Queue a storm wave: telegraph now, the blades fall a beat later. */
    static void stormWave(ServerLevel sl, LokiBattle.Fight f, Vec3 centre, double reach, int seed, int pattern) {
        var msg = new LokiNetwork.Storm(centre, pattern, seed, (float) reach);
        // The telegraph goes to players within 96 blocks of the centre, with the same seed and
        // pattern the server uses to test hits, so what clients draw matches the damage.
        for (var p : sl.players()) if (p.position().distanceToSqr(centre) < 96.0 * 96.0) LokiNetwork.send(p, msg);
        sl.playSound(null, centre.x, centre.y + 6, centre.z, SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.HOSTILE, 2f, 1.4f);
        // The wave resolves 33 ticks after queuing; stormTick plays its whoosh 5 ticks before
        // that.
        f.fx.storms.add(new Object[]{centre, reach, seed, pattern,
            f.ticks + 28 + 5});
    }

    private static void stormTick(ServerLevel sl, LokiBattle.Fight f) {
        var it = f.fx.storms.iterator();
        while (it.hasNext()) {
            var w = it.next();
            int when = (int) w[4];
            var centre = (Vec3) w[0];
            // The whoosh fires only when f.ticks equals this value exactly. The wave then resolves
            // on the first tick at or after `when` and is removed.
            if (f.ticks == when - 5)
                sl.playSound(null, centre.x, centre.y + 3, centre.z, SoundEvents.TRIDENT_THROW.value(), SoundSource.HOSTILE, 2f, 1.6f);
            if (f.ticks < when) continue;
            it.remove();
            double reach = (double) w[1];
            int seed = (int) w[2], pattern = (int) w[3];
            sl.playSound(null, centre.x, centre.y, centre.z, SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 2f, 1.3f);
            var boss = f.boss;
            // The box extends reach + 1 blocks horizontally, and the narrower 2.5-block vertical
            // check below it applies.
            var victims = sl.getEntitiesOfClass(LivingEntity.class,
                new AABB(centre, centre).inflate(reach + 1, 3, reach + 1),
                p -> p.isAlive() && !LokiBossEntity.allied(p));
            for (var e : victims) {
                if (e instanceof Player pl && (pl.isSpectator() || pl.isCreative())) continue;
                double dy = Math.abs(e.getY() - centre.y);
                if (dy > 2.5) continue;
                // Check the blades in the 3x3 cells around the entity
                double rx = e.getX() - centre.x, rz = e.getZ() - centre.z;
                // Blades sit on a grid of 1.5-block cells; rounding finds the entity's cell, and
                // the 3×3 search catches blades offset from their cell. For example, rx = 3.1
                // gives ci = round(2.07) = 2, so cells 1–3 are checked.
                int ci = (int) Math.round(rx / 1.5), cj = (int) Math.round(rz / 1.5);
                boolean hit = false;
                for (int i = ci - 1; i <= ci + 1 && !hit; i++)
                    for (int j = cj - 1; j <= cj + 1 && !hit; j++) {
                        if (!LokiStorm.blade(pattern, seed, reach, i, j)) continue;
                        var o = LokiStorm.offset(seed, i, j);
                        double dx = rx - o.x, dz = rz - o.z;
                        // A blade hits if its offset point lies within 0.8 blocks horizontally and
                        // LokiStorm.floored confirms it lands. The search stops at the first hit,
                        // so one wave damages each entity at most once.
                        if (dx * dx + dz * dz < 0.8 * 0.8
                            && LokiStorm.floored(sl, centre, centre.add(o))) hit = true;
                    }
                if (!hit) continue;
                // Indirect magic damage credited to the boss, or plain magic damage without one;
                // the glass shards show only when the hurt succeeded.
                if (e.hurt(boss != null ? sl.damageSources().indirectMagic(boss, boss) : sl.damageSources().magic(),
                    STORM_DAMAGE * f.damageScale)) {
                    sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState()),
                        e.getX(), e.getY() + 0.3, e.getZ(), 10, 0.3, 0.1, 0.3, 0.1);
                }
            }
        }
    }

    // ---- block damage ----------------------------------------------------------

    /**
     * Damage the ring around {@code at}: the ground shows cracks where hits land.
     * Per-block crack levels live here, not in the world.
     */
    static void crack(ServerLevel sl, LokiBattle.Fight f, Vec3 at, double r, int stage) {
        // Cracks the block layer under at; for example, at.y = 64.0 gives floor(63.5) = 63.
        int y = Mth.floor(at.y - 0.5);
        int ri = (int) Math.ceil(r);
        var cracks = f.fx.cracks;
        var rnd = sl.random;
        for (int dx = -ri; dx <= ri; dx++)
            for (int dz = -ri; dz <= ri; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                if (d > r) continue;
                // The rim is skipped more often than the core
                if (rnd.nextFloat() < d / (r * 2.2)) continue;
                var p = BlockPos.containing(at.x + dx, y, at.z + dz);
                if (sl.getBlockState(p).isAir()) continue;
                // Only blocks inside the arena grown by one block are cracked.
                if (f.arena != null && !f.arena.inflate(1).contains(p.getCenter())) continue;
                int now = cracks.getOrDefault(p, -1);
                // now is −1 for an unseen block, so any first hit records it. The stage falls
                // about 1.4 per block of distance, plus 0 or 1 at random, and can only rise, up to
                // 9. With stage 4, a block at distance 1 gets 3 or 4.
                int want = Mth.clamp(Math.max(now, stage - (int) (d * 1.4) + rnd.nextInt(2)), 0, 9);
                if (want <= now) continue;
                cracks.put(p.immutable(), want);
                // Each block gets a fixed fake breaker id, so a later stage replaces the earlier
                // overlay instead of adding another.
                sl.destroyBlockProgress(crackId(p), p, want);
            }
        // A puff of what the ground is made of, so it reads as ground
        var under = sl.getBlockState(BlockPos.containing(at.x, y, at.z));
        if (!under.isAir()) sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, under),
            at.x, at.y + 0.1, at.z, (int) (8 + r * 6), r * 0.4, 0.05, r * 0.4, 0.1);
    }

    static void clearCracks(ServerLevel sl, LokiBattle.Fight f) {
        // Progress −1 removes each overlay on the clients before the map is emptied.
        for (var p : f.fx.cracks.keySet()) sl.destroyBlockProgress(crackId(p), p, -1);
        f.fx.cracks.clear();
    }

    /** Fake entity id for a block's crack overlay — negative, stable, and clear of real entity ids. */
    static int crackId(BlockPos p) {
        // Mixes the packed position with a fixed multiplier, folds it to an int and keeps 30 bits.
        // The result lies in −1 … −2^30 and is the same each time for the same position.
        int h = Long.hashCode(p.asLong() * 0x9E3779B97F4A7C15L);
        return -1 - (h & 0x3fffffff);
    }

    // ---- lurch -----------------------------------------------------------------

    /** A heavy hit: the whole party's view tilts and shakes. */
    static void lurch(ServerLevel sl, LokiBattle.Fight f, int ticks, float degrees) {
        // Every party member gets both a view tilt and a screen shake of the same duration.
        for (var p : f.everyone(sl)) {
            LokiNetwork.send(p, new LokiNetwork.Tilt(ticks, degrees));
            ScreenFx.shake(p, ticks, 0.35f);
        }
    }

    // ---- glass -----------------------------------------------------------------

    /** Is this fight in the tower arena of a city in this level? */
    static boolean atTower(ServerLevel sl, LokiBattle.Fight f) {
        // True only when the arena equals the city's tower arena and NycCity.here places a city at
        // that arena's centre in this level.
        var t = NycCity.towerArena();
        return f.arena.equals(t) && NycCity.here(sl, t.getCenter().x, t.getCenter().z);
    }

    /**
     * The tower's outer glass walls shatter, starting from one corner and
     * spreading outward. The logged originals come back on {@link #restore}.
     */
    static void shatter(ServerLevel sl, LokiBattle.Fight f) {
        var fx = f.fx;
        // Does nothing once a shatter has started in this fight, or away from the tower.
        if (fx.glassAt >= 0 || !atTower(sl, f)) return;
        List<BlockPos> out = new ArrayList<>();
        // Scans tower-plan coordinates and keeps head cells with at least one of four neighbours
        // outside the head: the outer wall.
        for (int x = 16; x <= 46; x++) for (int z = 11; z <= 49; z++) {
            if (!NycTower.inHead(x, z)) continue;
            // Outer ring only: some neighbour lies outside the head
            if (NycTower.inHead(x + 1, z) && NycTower.inHead(x - 1, z) && NycTower.inHead(x, z + 1) && NycTower.inHead(x, z - 1)) continue;
            for (int y = 259; y < 276; y++) {
                // Covers layers 259–275, skipping 267; from 268 up, only cells with z <= 30 are
                // taken.
                if (y == 267) continue;
                if (y >= 267 && z > 30) continue; // upper floors only on the near half
                var p = NycCity.worldPos(x, y, z);
                // Only loaded positions whose current block sounds like glass are collected.
                if (!sl.isLoaded(p)) continue;
                if (sl.getBlockState(p).getSoundType(sl, p, null) == SoundType.GLASS) out.add(p);
            }
        }
        // Shatter outward from this corner
        var root = NycCity.worldPos(31, 259, 11);
        // Sorted by squared distance from the plan point (31, 259, 11), so breaking spreads
        // outward from there.
        out.sort(Comparator.comparingDouble(q -> q.distSqr(root)));
        fx.glass.clear();
        fx.glass.addAll(out);
        fx.glassAt = 0;
        fx.glassDone = 0;
    }

    /** Spread the shatter over 30 ticks. */
    private static void glassTick(ServerLevel sl, LokiBattle.Fight f) {
        var fx = f.fx;
        if (fx.glassAt < 0 || fx.glassDone >= fx.glass.size()) return;
        fx.glassAt++;
        // The count broken so far grows linearly over 30 ticks; for example, with 300 panes tick 1
        // reaches 10 and tick 30 reaches all 300.
        int want = Math.min(fx.glass.size(),
            (int) Math.ceil(fx.glass.size() * Math.min(1.0, fx.glassAt / 30.0)));
        var log = Log.get(sl);
        var c = NycCity.world(31.5, 0, 30.5);
        while (fx.glassDone < want) {
            var p = fx.glass.get(fx.glassDone);
            var was = sl.getBlockState(p);
            // The state is checked again because a block may have changed since shatter collected
            // it; a pane that is no longer glass is skipped but still counted.
            if (was.getSoundType(sl, p, null) == SoundType.GLASS) {
                // The original is logged before it is cleared, so restore can put it back even
                // after a restart.
                log.put(p, was);
                // No neighbour-update flag is passed, so adjacent blocks do not react to the
                // removal.
                sl.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                var o = new Vec3(p.getX() + 0.5 - c.x, 0, p.getZ() + 0.5 - c.z).normalize();
                var shard = new BlockParticleOption(ParticleTypes.BLOCK, was);
                // With a count of 0 the offset acts as a direction, so each shard flies outward
                // from c at speed 0.9.
                sl.sendParticles(shard, p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5, 0, o.x, 0.25, o.z, 0.9);
                // Extra debris every third pane and a sound every ninth, so large walls stay
                // cheap.
                if (fx.glassDone % 3 == 0) sl.sendParticles(shard, p.getX() + 0.5 + o.x * 0.6, p.getY() + 0.5,
                    p.getZ() + 0.5 + o.z * 0.6, 4, 0.3, 0.3, 0.3, 0.25);
                if (fx.glassDone % 9 == 0) sl.playSound(null, p, SoundEvents.GLASS_BREAK, SoundSource.BLOCKS,
                    1.6f, 0.6f + sl.random.nextFloat() * 0.4f);
            }
            fx.glassDone++;
        }
        // Marks the log for saving with the level.
        log.setDirty();
    }

    /** Put the walls back. Panes in unloaded chunks stay logged for a later pass. */
    static void restore(ServerLevel sl, boolean shimmer) {
        // peek avoids creating an empty log in levels that never shattered.
        var log = Log.peek(sl);
        if (log == null || log.panes.isEmpty()) return;
        int n = 0;
        var it = log.panes.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            var p = e.getKey();
            if (!sl.isLoaded(p)) continue; // chunk not loaded; retry later
            // Only air is filled back in. A non-air position keeps its block and its entry is
            // still dropped.
            if (sl.getBlockState(p).isAir()) { // never replace something that is not ours to put back
                sl.setBlock(p, e.getValue(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                // With shimmer, every fourth pane put back gives off green dust.
                if (shimmer && n++ % 4 == 0) sl.sendParticles(new DustParticleOptions(LokiBossEntity.GREEN, 0.8f),
                    p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5, 1, 0.3, 0.3, 0.3, 0);
            }
            it.remove();
        }
        log.setDirty();
    }

    /** Original states of shattered panes, saved with the level until restored. */
    static final class Log extends SavedData {
        static final String NAME = "melmelix_loki_glass";
        /**
         * Insertion order is kept, so a restore follows the order of the shatter.
         */
        final Map<BlockPos, BlockState> panes = new LinkedHashMap<>();

        /**
         * get creates and registers an empty log if none exists; peek returns null instead.
         */
        static Log get(ServerLevel sl) {
            return sl.getDataStorage().computeIfAbsent(new SavedData.Factory<>(Log::new, Log::load, null), NAME);
        }

        @Nullable
        static Log peek(ServerLevel sl) {
            return sl.getDataStorage().get(new SavedData.Factory<>(Log::new, Log::load, null), NAME);
        }

        void put(BlockPos p, BlockState s) {
            // A position shattered twice keeps its first logged state, the real original.
            panes.putIfAbsent(p.immutable(), s);
        }

        /**
         * Reads the "panes" list of compounds, each holding a packed "pos" and a "state" resolved
         * against the block registry; save writes the same shape.
         */
        static Log load(CompoundTag tag, HolderLookup.Provider lookup) {
            var l = new Log();
            var list = tag.getList("panes", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                var t = list.getCompound(i);
                l.panes.put(BlockPos.of(t.getLong("pos")),
                    NbtUtils.readBlockState(lookup.lookupOrThrow(Registries.BLOCK), t.getCompound("state")));
            }
            return l;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
            var list = new ListTag();
            for (var e : panes.entrySet()) {
                var t = new CompoundTag();
                t.putLong("pos", e.getKey().asLong());
                t.put("state", NbtUtils.writeBlockState(e.getValue()));
                list.add(t);
            }
            tag.put("panes", list);
            return tag;
        }
    }

    // ---- cameras ---------------------------------------------------------------

    /** Direction from the boss toward the party, flattened and normalised. */
    static Vec3 toward(List<ServerPlayer> party, Vec3 at) {
        // The result is the horizontal unit vector from at to the party's centroid. An empty
        // party, or a centroid within 0.5 blocks (length² < 0.25), falls back to +z.
        var c = Vec3.ZERO;
        for (var p : party) c = c.add(p.position());
        var d = party.isEmpty() ? Vec3.ZERO : c.scale(1.0 / party.size()).subtract(at).multiply(1, 0, 1);
        return d.lengthSqr() < 0.25 ? new Vec3(0, 0, 1) : d.normalize();
    }

    private static Vec3 rot(Vec3 v, double deg) {
        // Rotates about the vertical axis; for example, (1, 0, 0) by 90 gives (0, 0, 1).
        double a = Math.toRadians(deg), c = Math.cos(a), s = Math.sin(a);
        return new Vec3(v.x * c - v.z * s, v.y, v.x * s + v.z * c);
    }

    private static SceneCam.Key key(Vec3 u, double out, double side, double up, int ticks) {
        // s is u turned 90° horizontally, so a key's offset is out along u, side across it and up
        // vertically.
        var s = new Vec3(-u.z, 0, u.x);
        return new SceneCam.Key(u.scale(out).add(s.scale(side)).add(0, up, 0), 0, 0, ticks);
    }

    /** Intro camera: sweeps in from far below to close on the boss. */
    static SceneCam.Path introPath(LokiBossEntity boss, Vec3 u) {
        // u points toward the party, so positive out puts the camera on the party's side. It
        // starts 15 out and 5 below and closes to 3.3 out and 1.3 above.
        return new SceneCam.Path(List.of(
            key(u, 15.0, 4.0, -5.0, 0),
            key(u, 11.0, -5.0, -2.5, 40),
            key(u, 6.0, 2.0, 0.6, 35),
            key(u, 3.3, 0.7, 1.3, 30)
        ), boss.getId(), true, true);
    }

    /** Rising camera: orbits around the boss while pulling up and back. */
    static SceneCam.Path risePath(LokiBossEntity boss, Vec3 u) {
        // Each key swings u further, by 60° and then 125°, while moving the camera out and up.
        return new SceneCam.Path(List.of(
            key(u, 4.5, 0.0, 1.0, 0),
            key(rot(u, 60), 7.0, 0.0, 2.6, 34),
            key(rot(u, 125), 9.5, 0.0, 4.5, 36)
        ), boss.getId(), true, true);
    }

    /** Finale camera: starts close on the boss and slowly pulls back. */
    static SceneCam.Path beatPath(LokiBossEntity boss, Vec3 u) {
        // All keys share u, so the camera backs straight away while drifting to one side and up.
        return new SceneCam.Path(List.of(
            key(u, 3.0, 1.0, 0.6, 0),
            key(u, 4.2, 1.8, 1.0, 50),
            key(u, 6.5, 2.8, 1.8, 50)
        ), boss.getId(), true, true);
    }

    // ---- the finale ------------------------------------------------------------

    /**
     * The defeat beat: slow motion when solo, a flash and shake, a music cue,
     * a camera cut, the thralls released and the ground cracked.
     */
    static void finale(ServerLevel sl, LokiBattle.Fight f, LokiBossEntity boss) {
        // Slow-mo: only for a lone player at normal speed, undone on the clock
        var server = sl.getServer();
        // solo counts every player on the server, not just the party.
        var tr = server.tickRateManager();
        boolean solo = server.getPlayerCount() <= 1;
        // Slows the server only if it is not already slowed, runs normally at 20 tps and is not
        // sprinting.
        if (solo && !slowed && Math.abs(tr.tickrate() - 20f) < 0.01f && tr.runsNormally() && !tr.isSprinting()) {
            slowed = true;
            // The end time is wall-clock, 1.6 s, so it does not stretch with the slowed ticks; at
            // 7 tps that is about 11 ticks.
            slowUntil = System.nanoTime() + 1_600_000_000L;
            tr.setTickRate(SLOW_RATE);
        }
        for (var p : f.everyone(sl)) {
            // The flash lasts 8 when solo, paired with the slow motion, and 24 otherwise.
            ScreenFx.flash(p, 0xFFFFFF, solo ? 8 : 24);
            ScreenFx.shake(p, 16, 0.8f);
        }
        sl.playSound(null, boss.getX(), boss.getY(), boss.getZ(), LokiRegistry.SLOWMO.get(), SoundSource.HOSTILE, 2f, 1f);
        // Cue 12 is stored as 0, so players who arrive after the finale get no cue.
        music(sl, f, 12);
        var watch = f.fighters(sl);
        // Points the camera path toward the fighters and plays it for them alone.
        if (!watch.isEmpty()) SceneCam.play(watch, beatPath(boss, toward(watch, boss.position())));
        releaseThralls(sl, f);
        // A wide, deep crack under the boss: radius 3, stage 6.
        crack(sl, f, boss.position(), 3.0, 6);
    }

    /** Restore the normal tick rate, unless someone else changed it meanwhile. */
    static void unslow(MinecraftServer server) {
        // The flag is cleared even if the rate was changed elsewhere. The rate returns to 20 only
        // while it still equals SLOW_RATE.
        if (!slowed) return;
        slowed = false;
        var tr = server.tickRateManager();
        if (Math.abs(tr.tickrate() - SLOW_RATE) < 0.01f) tr.setTickRate(20f);
    }

    /**
     * Shared by every level and fight on the server. lazy counts server ticks for the periodic
     * glass restore.
     */
    private static long slowUntil;
    private static boolean slowed;
    private static int lazy;

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        var server = event.getServer();
        // Checked on each server tick against the wall clock.
        if (slowed && System.nanoTime() >= slowUntil) unslow(server);
        // Every 200 ticks, levels with a log and no fight in progress get their glass back without
        // shimmer.
        if ((++lazy) % 200 == 0) { // every 200 ticks: restore glass in levels without a fight
            for (var sl : server.getAllLevels()) {
                if (LokiBattle.fighting(sl)) continue;
                var log = Log.peek(sl); // peek, so no empty log is created for every level
                if (log != null && !log.panes.isEmpty()) restore(sl, false);
            }
        }
    }

    /**
     * Runs unslow on shutdown so the server does not stop while slowed.
     */
    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // Don't leave the server slowed
        unslow(event.getServer());
    }
}
