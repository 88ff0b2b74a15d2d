/*
 * Runs a one-at-a-time sequence of scripted scares for trip members on the facility's upper
 * floors, driven by one call to tick per server tick. Each tick records player yaws into a ring
 * buffer. If an act is running (kind ≥ 0), tick advances it through step. Otherwise it plays
 * ambience, tries a WallArm strike, or picks a new act through start and begin. All state is
 * static and shared: begin or pass fills from, to, len and body before step reads them, finish
 * clears per-act state and stamps lastEnd for the REST pause, and end resets the whole run.
 */
package com.melmelix.kolkata;

import com.melmelix.cinema.ScreenFx;
import com.melmelix.gamma.beast.GammaBeastEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Scripted scares for players on the facility's upper floors.
 *
 * <ul>
 *   <li>{@link #K_STEPS} — heavy footsteps pacing sideways at leash distance.
 *   <li>{@link #K_VENT} — something crawling through the ceiling over the player.
 *   <li>{@link #K_WINDOW} — the beast walks past behind a nearby window.
 *   <li>{@link #K_ROAR} — a roar from below, with screen shake and flashlight stutter.
 *   <li>{@link #K_KNOCK} — something knocked over out of sight.
 *   <li>{@link #K_LIGHTS} — nearby lamps flicker.
 *   <li>{@link #K_GLIMPSE} — after a sharp turn, the beast is briefly seen at a corner.
 * </ul>
 *
 * <p>{@link #K_WALL} and {@link #K_CEIL} are strikes run by {@link WallArm}.
 */
public final class FacilityStalker {

    /* ─── timing ─────────────────────────────────────────────────────────── */

    static final int FIRST = 260;
    /**
     * The gap between acts is GAP_MIN plus nextInt(GAP_SPREAD), so 230 to 489 ticks.
     */
    static final int GAP_MIN = 230;
    static final int GAP_SPREAD = 260;
    /**
     * Ambience repeats every 90 to 209 ticks, independent of the acts.
     */
    static final int AMB_MIN = 90;
    static final int AMB_SPREAD = 120;

    /**
     * leash draws a radius uniformly in [11, 24), though clamping can land the point closer.
     */
    static final double LEASH_MIN = 11;
    static final double LEASH_MAX = 24;

    /**
     * Act ids stored in kind and lastKind, where -1 means idle; start only shuffles the seven
     * non-strike ids.
     */
    static final int K_STEPS = 0;
    static final int K_VENT = 1;
    static final int K_WINDOW = 2;
    static final int K_ROAR = 3;
    static final int K_KNOCK = 4;
    static final int K_LIGHTS = 5;
    static final int K_WALL = 6;
    static final int K_CEIL = 7;
    static final int K_GLIMPSE = 8;

    /* ─── wall and ceiling strikes ─────────────────────────────────────────── */
    static final int STRIKES = 5;   /* strikes per run */
    /**
     * The first strike waits 700 ticks after strike scheduling first runs; later strikes are 1200
     * to 2099 ticks apart.
     */
    static final int STRIKE_FIRST = 700;
    static final int STRIKE_GAP = 1200;
    static final int STRIKE_SPREAD = 900;
    static final int STRIKE_RETRY = 40;     /* nothing found: wait before looking again */
    static final int REST = 80;             /* quiet after any act ends */

    static final double GLIMPSE_MIN = 20;
    static final double GLIMPSE_MAX = 35;
    /**
     * EDGE_MIN and EDGE_MAX are yaw offsets in degrees to either side of the new facing in corner.
     * TURN is the yaw change over the ring buffer that counts as sharp.
     */
    static final double EDGE_MIN = 22;
    static final double EDGE_MAX = 36;
    static final double TURN = 50;
    /**
     * A glimpse waits up to GLIMPSE_WAIT ticks for a turn, then stays shown at most GLIMPSE_LIFE
     * ticks.
     */
    static final int GLIMPSE_WAIT = 240;
    static final int GLIMPSE_LIFE = 70;

    /**
     * The key "first" is appended for the one-time message shown when the first act starts.
     */
    private static final String MESSAGE_PREFIX = "message.melmelix.og.stalk.";

    private FacilityStalker() {
    }

    /* ─── state ──────────────────────────────────────────────────────────── */

    private static int clock;
    /**
     * -1 means unscheduled, and the first live tick with upper-floor players then sets it to clock
     * + FIRST.
     */
    private static int nextAt = -1;
    private static int nextAmb;

    /**
     * kind is -1 while idle, and at is the start tick, so step receives t = clock - at.
     */
    private static int kind = -1;
    private static int at = -1;
    private static int len;
    /**
     * Shows the first-act message once per run; end clears it.
     */
    private static boolean told;
    /**
     * Endpoints of the current act's path, which step interpolates as t runs from 0 to len.
     */
    private static Vec3 from, to;
    private static ServerPlayer target;
    /**
     * The beast spawned by the window or glimpse act; finish and end discard it.
     */
    private static Entity body;
    private static final List<Entity> CLUTTER = new ArrayList<>();
    /**
     * Clock tick after which tendClutter removes the scattered items.
     */
    private static int clutterUntil;

    /**
     * Lamps picked by the lights act; finish or end must release them so none stays dark.
     */
    private static final List<BlockPos> FLICKER = new ArrayList<>();

    /* the previous kind, never repeated back to back */
    private static int lastKind = -1;

    /**
     * Strike bookkeeping: a strikeAt of -1 means not yet scheduled, and strikeId is positive only
     * while a WallArm strike is current.
     */
    private static int strikes;
    private static int strikeAt = -1;
    private static int retryAt;
    private static int strikeId = -1;
    /**
     * Starts at -1000 so clock - lastEnd is at least 1000 and the REST check passes from the first
     * tick.
     */
    private static int lastEnd = -1000;
    private static int walls, ceils;    /* the two strike kinds kept level */

    private static int glimpseAt = -1;  /* tick the glimpse appeared, -1 while waiting */
    /**
     * Consecutive ticks in which no player sees the glimpsed body.
     */
    private static int unseen;

    /** player yaws over the last ten ticks, to catch a sharp turn */
    private static final Map<UUID, float[]> YAWS = new HashMap<>();
    /**
     * Ring buffer length: after writing slot clock % 10, slot (clock + 1) % 10 holds the yaw from
     * nine ticks ago.
     */
    static final int YAW_SPAN = 10;

    /* ═══════════════════════════════════════════════════════════════════════
       the beat
       ═══════════════════════════════════════════════════════════════════════ */

    static void tick(ServerLevel level, List<ServerPlayer> here, boolean live) {
        // The clock advances first, so the yaw slot and act time t below both use this tick's
        // value.
        clock++;
        // Clutter expiry runs every tick, even while paused or mid-act.
        tendClutter();
        for (ServerPlayer p : here) {
            float[] y = YAWS.computeIfAbsent(p.getUUID(), u -> new float[YAW_SPAN]);
            // Example: at clock 23 this writes slot 3, and slot 4 still holds the yaw from clock
            // 14.
            y[clock % YAW_SPAN] = p.getYRot();
        }
        if (kind >= 0) {
            // A running act ends at once when live turns false rather than pausing.
            if (live) step(level, here, clock - at); else finish(level);
            return;
        }
        if (!live) {
            // While paused, the next act is pushed at least 120 ticks out.
            nextAt = Math.max(nextAt, clock + 120);
            return;
        }
        List<ServerPlayer> up = upper(here);
        // Nothing is scheduled unless someone qualifies, so strike and act timers do not start
        // early.
        if (up.isEmpty()) return;
        RandomSource rnd = level.getRandom();
        if (nextAt < 0) {
            nextAt = clock + FIRST;
            nextAmb = clock + AMB_MIN;
        }
        // Ambience is checked before the REST gate, so it also plays during the pause after an
        // act.
        if (clock >= nextAmb) {
            nextAmb = clock + AMB_MIN + rnd.nextInt(AMB_SPREAD);
            ambience(level, up.get(rnd.nextInt(up.size())), rnd);
        }
        // For 80 ticks after any act ends, neither strikes nor new acts begin.
        if (clock - lastEnd < REST) return;
        if (strikeAt < 0) strikeAt = clock + STRIKE_FIRST;
        if (strikes < STRIKES && clock >= strikeAt && clock >= retryAt) {
            ServerPlayer p = up.get(rnd.nextInt(up.size()));
            /* try the rarer kind first, a coin flip when level */
            boolean ventFirst = ceils < walls || (ceils == walls && rnd.nextBoolean());
            for (boolean vent : new boolean[]{ventFirst, !ventFirst}) {
                // A positive id means WallArm found a spot and began a strike; otherwise the other
                // kind is tried.
                int id = WallArm.explore(level, p, rnd, vent);
                if (id > 0) {
                    strikeId = id;
                    kind = vent ? K_CEIL : K_WALL;
                    lastKind = kind;
                    at = clock;
                    // len is only a timeout here; step ends the strike earlier when WallArm
                    // reports it gone.
                    len = 400;
                    target = p;
                    strikes++;
                    if (vent) ceils++; else walls++;
                    strikeAt = clock + STRIKE_GAP + rnd.nextInt(STRIKE_SPREAD);
                    // Keeps a scripted act from following right after a strike.
                    nextAt = Math.max(nextAt, clock + GAP_MIN);
                    return;
                }
            }
            // Both kinds failed: look again 40 ticks later instead of every tick.
            retryAt = clock + STRIKE_RETRY;
        }
        if (clock < nextAt) return;
        // nextAt is advanced before start, so if every kind fails the next try still waits a full
        // gap.
        nextAt = clock + GAP_MIN + rnd.nextInt(GAP_SPREAD);
        start(level, up.get(rnd.nextInt(up.size())), rnd);
    }

    /** living trip members on the facility's upper floors, not in a vent */
    private static List<ServerPlayer> upper(List<ServerPlayer> here) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : here) {
            if (p.isSpectator() || !p.isAlive()) continue;
            // Players at or below y 28, and non-members, are skipped.
            if (p.getY() <= 28 || !KolkataTrip.member(p)) continue;
            if (!Kolkata.facility(p.getX()) || VentCrawl.crawling(p)) continue;
            out.add(p);
        }
        return out;
    }

    /* ═══════════════════════════════════════════════ choose + stage ═══════ */

    private static void start(ServerLevel level, ServerPlayer p, RandomSource rnd) {
        target = p;
        int[] order = {K_STEPS, K_VENT, K_WINDOW, K_ROAR, K_KNOCK, K_LIGHTS, K_GLIMPSE};
        // Fisher–Yates shuffle so each order of the seven acts is equally likely before the window
        // bias.
        for (int i = order.length - 1; i > 0; i--) {
            int j = rnd.nextInt(i + 1);
            int s = order[i]; order[i] = order[j]; order[j] = s;
        }
        // nextInt(3) is 1 or 2 two times in three; the window id is then swapped into slot 0.
        if (rnd.nextInt(3) > 0) {
            /* two times in three, the window is tried first */
            for (int i = 0; i < order.length; i++) {
                if (order[i] == K_WINDOW) {
                    order[i] = order[0];
                    order[0] = K_WINDOW;
                }
            }
        }
        for (int k : order) {
            // The first kind that differs from the previous one and whose begin succeeds wins; if
            // none succeeds, kind stays -1 and no act runs.
            if (k == lastKind || !begin(level, p, k, rnd)) continue;
            lastKind = k;
            kind = k;
            at = clock;
            if (!told) {
                told = true;
                p.displayClientMessage(Component.translatable(MESSAGE_PREFIX + "first")
                        .withStyle(ChatFormatting.DARK_RED), true);
            }
            return;
        }
    }

    /** a random point at leash distance off the player, clamped to the facility */
    private static Vec3 leash(ServerPlayer p, RandomSource rnd, double dy) {
        // The angle is uniform around the player, and the radius is uniform across the leash band.
        double a = rnd.nextDouble() * Math.PI * 2;
        double r = LEASH_MIN + rnd.nextDouble() * (LEASH_MAX - LEASH_MIN);
        // Example: a player at x 6270 with cos a = 1 and r = 20 gives 6290, clamped to 6275, only
        // 5 blocks away.
        double x = Mth.clamp(p.getX() + Math.cos(a) * r, 6144.0, 6275.0);
        double z = Mth.clamp(p.getZ() + Math.sin(a) * r, -38.0, 38.0);
        return new Vec3(x, p.getY() + dy, z);
    }

    private static void track(Vec3 a, Vec3 b, int n, int after, int kind) {
        // The phantom position is a until tick `after`, then moves linearly to b by tick n, and is
        // null from n on. Example: n 70 and after 20 give halfway at t 45, since 25 / 50 = 0.5.
        // The kind parameter shadows the field.
        MotionTracker.phantom(t -> t < n
                ? a.lerp(b, Mth.clamp((t - after) / (double) Math.max(1, n - after), 0, 1)) : null, kind, n);
    }

    private static boolean begin(ServerLevel level, ServerPlayer p, int k, RandomSource rnd) {
        switch (k) {
            case K_STEPS -> {
                from = leash(p, rnd, 0);
                // Crossing the player-to-point offset with up gives a horizontal sideways unit, so
                // the steps pace 10 to 17 blocks across the player's view rather than toward them.
                Vec3 side = from.subtract(p.position()).cross(new Vec3(0, 1, 0)).normalize();
                to = from.add(side.scale((rnd.nextBoolean() ? 1 : -1) * (10 + rnd.nextInt(8))));
                len = 90;
                track(from, to, len, 0, 0);
            }
            case K_VENT -> {
                Vec3 look = p.getLookAngle().multiply(1, 0, 1);
                // Looking straight up or down leaves almost no horizontal look, so east is used
                // instead.
                look = look.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : look.normalize();
                double ceil = ceiling(level, p);
                // With no full-block ceiling 2 to 7 blocks up, the vent act cannot run here.
                if (ceil < 0) return false;
                // The path runs from 12 blocks ahead to 9 behind, at the ceiling block's y plus
                // 0.6, inside that block.
                from = p.position().add(look.scale(12)).add(0, ceil - p.getY() + 0.6, 0);
                to = p.position().add(look.scale(-9)).add(0, ceil - p.getY() + 0.6, 0);
                len = 70;
                track(from, to, len, 0, 2);
            }
            case K_WINDOW -> {
                /* a real beast nearby takes precedence over the apparition */
                if (beastAbout(level, p)) return false;
                // On success, pass has already spawned the body and set from, to and len.
                if (!window(level, p)) return false;
            }
            case K_ROAR -> {
                // The -6 from leash and the extra -6 put the point 12 blocks below the player.
                from = leash(p, rnd, -6).add(0, -6, 0);     /* below the player */
                to = from.add(new Vec3(rnd.nextDouble() - 0.5, 0, rnd.nextDouble() - 0.5)
                        .normalize().scale(14));
                len = 100;
                track(from, to, len, 0, 0);
            }
            case K_KNOCK -> {
                /* only a place out of sight and fairly near */
                boolean placed = false;
                // Up to ten tries. A spot needs a floor within 3 blocks, must not be visible at
                // 0.6 above that floor, and the raw point must be under 18 blocks away.
                for (int i = 0; i < 10; i++) {
                    Vec3 c = leash(p, rnd, 0);
                    BlockPos f = floorNear(level, BlockPos.containing(c), 3);
                    if (f == null || seen(level, p, Vec3.atBottomCenterOf(f).add(0, 0.6, 0))
                            || c.distanceTo(p.position()) >= 18) continue;
                    from = Vec3.atBottomCenterOf(f);
                    // The retreat heads 9 blocks further from the player horizontally, and after
                    // 20 keeps the phantom at the crash for 20 ticks first.
                    to = from.add(from.subtract(p.position()).multiply(1, 0, 1).normalize().scale(9));
                    len = 70;
                    track(from, to, len, 20, 0);
                    placed = true;
                    break;
                }
                if (!placed) return false;
            }
            case K_LIGHTS -> {
                /* lit strip lamps within 15 blocks, at most seven of them */
                FLICKER.clear();
                for (BlockPos l : FacilityDread.upperLamps()) {
                    // 225 is 15 squared. Lamps already held dark, unloaded, not strip lamps or
                    // unlit are skipped.
                    if (l.distToCenterSqr(p.position()) < 225
                            && !FacilityDread.holdsDark(l) && level.isLoaded(l)
                            && level.getBlockState(l).getBlock() instanceof StripLampBlock
                            && level.getBlockState(l).getValue(StripLampBlock.LIT)) FLICKER.add(l);
                }
                // At least two lamps are needed; above seven, random ones are dropped until seven
                // remain.
                if (FLICKER.size() < 2) { FLICKER.clear(); return false; }
                while (FLICKER.size() > 7) {
                    FLICKER.remove(rnd.nextInt(FLICKER.size()));
                }
                from = leash(p, rnd, -4);
                // This mirrors `from` through the player horizontally, 4 blocks down, so the
                // phantom passes beneath the player.
                to = p.position().add(p.position().subtract(from).multiply(1, 0, 1)).add(0, -4, 0);
                len = 60;
                track(from, to, len, 0, 0);
            }
            case K_GLIMPSE -> {
                /* no body yet: a turn spawns it */
                if (beastAbout(level, p)) return false;
                // glimpse keeps its own timing; len only sets the outer bound of 310 ticks.
                glimpseAt = -1;
                len = GLIMPSE_WAIT + GLIMPSE_LIFE;
            }
            default -> { return false; }
        }
        return true;
    }

    /* ═══════════════════════════════════════════════ the act ══════════════ */

    private static void step(ServerLevel level, List<ServerPlayer> here, int t) {
        RandomSource rnd = level.getRandom();
        if (kind == K_WALL || kind == K_CEIL) {
            // Strikes are run by WallArm; here the act only waits for it to stop, or for the
            // 400-tick timeout.
            if (!WallArm.live(strikeId) || t > len) finish(level);
            return;
        }
        if (kind == K_GLIMPSE) {
            glimpse(level, here, t);
            return;
        }
        // `from` is null only if no act has set it yet; the glimpse act returns above before
        // reaching this line.
        Vec3 now = from == null ? Vec3.ZERO
                : from.lerp(to, Mth.clamp(t / (double) Math.max(1, len), 0, 1));
        switch (kind) {
            case K_STEPS -> {
                // Every 15 ticks the steps sound and shake players within 12 blocks. Example: at t
                // 45 of 90, now is halfway along the path.
                if (t % 15 == 0) {
                    sound(level, now, SoundEvents.WARDEN_STEP, 1.6f, 0.55f + rnd.nextFloat() * 0.1f);
                    sound(level, now, SoundEvents.RAVAGER_STEP, 1.2f, 0.50f);
                    shakeNear(here, now, 12, 6, 0.18f);
                }
                if (t == len / 2) sound(level, now, KolkataRegistry.GROWL.get(), 0.9f, 0.75f);
            }
            case K_VENT -> {
                // Duct thuds every 7 ticks, and a metal clank whenever t % 11 is 3, at ticks 3,
                // 14, 25 and so on.
                if (t % 7 == 0) sound(level, now, KolkataRegistry.DUCT_THUD.get(),
                        1.3f, 0.7f + rnd.nextFloat() * 0.3f);
                if (t % 11 == 3) sound(level, now,
                        rnd.nextBoolean() ? SoundEvents.IRON_TRAPDOOR_CLOSE : SoundEvents.METAL_HIT,
                        1.4f, 0.5f + rnd.nextFloat() * 0.2f);
                /* one bang halfway through */
                if (t == len / 2) {
                    sound(level, now, SoundEvents.ZOMBIE_ATTACK_IRON_DOOR, 1.2f, 0.5f);
                    shakeNear(here, now, 8, 10, 0.25f);
                }
                /* dust falling from the ceiling as it goes */
                if (t % 3 == 0) {
                    // now.y is the ceiling y plus 0.6, so the dust appears 0.3 below the ceiling
                    // block.
                    level.sendParticles(new BlockParticleOption(ParticleTypes.FALLING_DUST,
                            Blocks.GRAY_CONCRETE.defaultBlockState()),
                            now.x, now.y - 0.9, now.z, 2, 0.5, 0.0, 0.5, 0.0);
                }
            }
            case K_WINDOW -> {
                if (t == 0) sound(level, from, KolkataRegistry.GROWL.get(), 0.8f, 0.7f);
                // The footstep follows the body rather than the path, offset by 5 ticks inside
                // each 15-tick cycle.
                if (t % 15 == 5 && body != null) sound(level, body.position(),
                        SoundEvents.WARDEN_STEP, 1.2f, 0.55f);
                /* ends when the body arrives or is gone, or on timeout */
                boolean done = body == null || body.isRemoved()
                        || (body instanceof GammaBeastEntity g && g.cineArrived());
                // Returns early, so the window act ends only here, after t passes 110 rather than
                // at the shared t >= len check.
                if (done || t > len) finish(level);
                return;
            }
            case K_ROAR -> {
                if (t == 0) {
                    for (ServerPlayer p : upper(here)) {
                        // Each player hears the roar 16 blocks toward `from` and 3 down, so it
                        // sounds from the right direction however far the real point is.
                        Vec3 d = from.subtract(p.position()).normalize().scale(16);
                        send(p, LabSounds.ROAR, p.position().add(d).add(0, -3, 0), 1.3f, 0.7f);
                        ScreenFx.shake(p, 26, 0.25f);
                    }
                    Flashlight.stutterAll(10);
                }
                // At tick 40 a growl comes from the direction of `to`, 18 blocks out, as if the
                // thing has moved on.
                if (t == 40) for (ServerPlayer p : upper(here)) {
                    Vec3 d = to.subtract(p.position()).normalize().scale(18);
                    send(p, KolkataRegistry.GROWL, p.position().add(d).add(0, -3, 0), 0.9f, 0.6f);
                }
            }
            case K_KNOCK -> {
                if (t == 0) {
                    sound(level, from, SoundEvents.METAL_FALL, 1.5f, 0.6f);
                    sound(level, from, SoundEvents.ANVIL_LAND, 0.6f, 1.7f);
                    sound(level, from, SoundEvents.GLASS_BREAK, 1.2f, 0.9f);
                    // The items are scattered only at tick 0; tendClutter removes them 400 ticks
                    // later.
                    clutter(level, from, rnd);
                }
                /* a second clatter a moment later */
                if (t == 6) {
                    sound(level, from, SoundEvents.LANTERN_FALL, 1.0f, 0.8f);
                    sound(level, from, SoundEvents.CHAIN_BREAK, 1.0f, 0.6f);
                }
                // now ignores the phantom's 20-tick hold: at t 26 it is 26 / 70, about 0.37, along
                // the retreat.
                if (t == 26) sound(level, now, SoundEvents.WARDEN_STEP, 1.3f, 0.55f);
            }
            case K_LIGHTS -> {
                if (t == 0) {
                    Flashlight.stutterAll(14);
                    sound(level, now, KolkataRegistry.GROWL.get(), 0.7f, 0.6f);
                }
                /* toggle random lamps, then release them all near the end */
                if (t < len - 8 && t % 2 == 0) {
                    for (BlockPos l : FLICKER) {
                        if (rnd.nextInt(3) != 0) continue;
                        if (FacilityDread.holdsDark(l)) {
                            FacilityDread.letGo(level, l);
                        } else {
                            FacilityDread.hold(level, l);
                            if (rnd.nextInt(4) == 0) sound(level, Vec3.atCenterOf(l),
                                    KolkataRegistry.LAMP_SPARK.get(), 0.6f, 1.0f);
                        }
                    }
                }
                // At t 52 every lamp is released, so the last eight ticks stay lit before finish.
                if (t == len - 8) for (BlockPos l : FLICKER) FacilityDread.letGo(level, l);
            }
            default -> {}
        }
        // Shared end for the steps, vent, roar, knock and lights acts.
        if (t >= len) finish(level);
    }

    private static void finish(ServerLevel level) {
        // kind is still set during cleanup so the strike and lamp branches can test it before it
        // is reset below.
        if (body != null && !body.isRemoved()) body.discard();
        body = null;
        // Stops the WallArm strike only if it is still running, for example when live turned false
        // mid-strike.
        if ((kind == K_WALL || kind == K_CEIL) && strikeId > 0 && WallArm.live(strikeId)) {
            WallArm.stop(strikeId);
        }
        strikeId = -1;
        glimpseAt = -1;
        // Starts the REST pause that tick checks before any new strike or act.
        lastEnd = clock;
        /* no lamp stays dark after the act */
        if (kind == K_LIGHTS) {
            for (BlockPos l : FLICKER) FacilityDread.letGo(level, l);
            FLICKER.clear();
        }
        kind = -1;
        at = -1;
        target = null;
    }

    /* ═══════════════════════════════════════════════ K_GLIMPSE ════════════ */

    /** whether a beast other than the apparition is near the player */
    private static boolean beastAbout(ServerLevel level, ServerPlayer p) {
        // Searches 96 blocks horizontally and 40 vertically around the player, leaving out this
        // class's own body.
        return !level.getEntitiesOfClass(GammaBeastEntity.class, p.getBoundingBox()
                .inflate(96, 40, 96), e -> e != body && !e.isRemoved()).isEmpty();
    }

    private static void glimpse(ServerLevel level, List<ServerPlayer> here, int t) {
        ServerPlayer p = target;
        // The glimpse ends if its target is gone, dead or has dropped to y 28 or below.
        if (p == null || p.isRemoved() || !p.isAlive() || p.getY() <= 28) {
            finish(level);
            return;
        }
        if (glimpseAt < 0) {
            // No qualifying turn within 240 ticks ends the act without the beast appearing.
            if (t > GLIMPSE_WAIT) {
                finish(level);
                return;
            }
            /* waiting for a sharp turn */
            float[] y = YAWS.get(p.getUUID());
            // Waits at least ten ticks into the act so the oldest slot holds a yaw from after the
            // act began.
            if (y == null || t < YAW_SPAN) return;
            float before = y[(clock + 1) % YAW_SPAN];
            // wrapDegrees keeps the shorter way round: 350° to 10° is 20°. Example: a change from
            // 10° to 75° is 65°, which is at least 50 and counts.
            if (Math.abs(Mth.wrapDegrees(p.getYRot() - before)) < TURN) return;
            if (beastAbout(level, p)) return;
            // If corner finds no place, the next tick checks again and can use the same turn.
            if (corner(level, p, before)) {
                glimpseAt = clock;
                unseen = 0;
                // corner has set `from` to the spawn spot, so the footstep comes from where the
                // beast stands.
                sound(level, from, SoundEvents.WARDEN_STEP, 0.7f, 0.55f);
            }
            return;
        }
        /* shown: it goes once nobody has seen it for a while */
        int age = clock - glimpseAt;
        boolean any = false;
        if (body != null && !body.isRemoved()) {
            // Any non-spectator player counts as a viewer, not just the target.
            for (ServerPlayer q : here) {
                if (q.isSpectator()) continue;
                if (seen(level, q, body.position().add(0, 1.6, 0))) any = true;
            }
        }
        // unseen counts only unbroken ticks out of view and resets whenever anyone sees the head
        // height.
        unseen = any ? 0 : unseen + 1;
        if (age % 14 == 6 && body != null) {
            sound(level, body.position(), SoundEvents.WARDEN_STEP, 0.8f, 0.55f);
        }
        boolean arrived = body instanceof GammaBeastEntity g && g.cineArrived();
        // The glimpse ends when the body is gone, after 6 unseen ticks, after 2 once it has
        // arrived, or after 70 ticks of age.
        if (body == null || body.isRemoved()
                || unseen >= 6 || (arrived && unseen >= 2) || age > GLIMPSE_LIFE) finish(level);
    }

    /** spawns the beast at a visible spot off to the side of the player's new
     *  view, walking out of sight. Returns false if none found. */
    private static boolean corner(ServerLevel level, ServerPlayer p, float oldYaw) {
        RandomSource rnd = level.getRandom();
        Vec3 eye = null;
        float yaw = p.getYRot();
        for (int tries = 0; tries < 48; tries++) {
            // The offset is 22° to 36° to a random side of the current yaw.
            double off = (rnd.nextBoolean() ? 1 : -1) * (EDGE_MIN + rnd.nextDouble() * (EDGE_MAX - EDGE_MIN));
            float dirYaw = (float) (yaw + off);
            // Example: old yaw 0° and new yaw 70°. An offset of -30° gives 40°, which is rejected,
            // while +30° gives 100°, which is kept.
            if (Math.abs(Mth.wrapDegrees(dirYaw - oldYaw)) < 45f) continue;     /* not where they were looking */
            double a = Math.toRadians(dirYaw);
            // Minecraft yaw maps to the horizontal direction (-sin, 0, cos).
            Vec3 dir = new Vec3(-Math.sin(a), 0, Math.cos(a));
            // The distance is 20 to 35 blocks, and points outside the x and z bounds below are
            // rejected.
            double dist = 20 + rnd.nextDouble() * 15;
            Vec3 c = p.position().add(dir.scale(dist));
            if (c.x < 6144.0 || c.x > 6275.0
                    || Math.abs(c.z) > 38.0) continue;
            BlockPos f = floorNear(level, BlockPos.containing(c.x, p.getY() + 0.2, c.z), 3);
            // The floor must be within 3 blocks of the player's height and above y 28.
            if (f == null || Math.abs(f.getY() - p.getY()) > 3 || f.getY() <= 28) continue;
            if (!roomy(level, f)) continue;
            eye = Vec3.atBottomCenterOf(f);
            /* visible spot, and a hidden one a few blocks sideways to walk to */
            if (seen(level, p, eye.add(0, 1.6, 0)) && seen(level, p, eye.add(0, 0.6, 0))) {
                Vec3 perp = new Vec3(-dir.z, 0, dir.x);
                int first = rnd.nextBoolean() ? 1 : -1;
                for (int sgn : new int[]{first, -first}) {
                    // Steps 2 to 6 blocks sideways, starting on a random side. A blocked block
                    // ends that side. Visible spots are skipped, and the first hidden one is the
                    // goal.
                    for (int k = 2; k <= 6; k++) {
                        Vec3 q = eye.add(perp.scale(sgn * k));
                        BlockPos qb = BlockPos.containing(q.x, eye.y + 0.2, q.z);
                        if (!roomy(level, qb)) break;
                        if (seen(level, p, q.add(0, 1.6, 0)) || seen(level, p, q.add(0, 2.6, 0))) continue;
                        Vec3 past = eye.add(perp.scale(sgn * (k + 1.5)));
                        // Goes 1.5 blocks past the hidden spot when there is room, so the beast
                        // walks fully out of sight.
                        Vec3 end = roomy(level, BlockPos.containing(past.x, eye.y + 0.2, past.z)) ? past : q;
                        Entity e = HuntLinks.spawnBeast(level, eye, KolkataTrip.yaw(eye, end));
                        // A failed spawn ends the whole search instead of trying another
                        // direction.
                        if (e == null) return false;
                        e.addTag(KolkataTrip.tag());
                        e.addTag("melmelix_og_stalker");
                        KolkataTrip.track(e);
                        HuntLinks.cineMove(e, end, 0.17);
                        body = e;
                        from = eye; to = end;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** loaded, solid floor under, 3 blocks of open space up, no fluid */
    private static boolean roomy(ServerLevel level, BlockPos b) {
        // Only b is checked for loading. The block below must be a full collision block, and b and
        // the two blocks above need empty collision and no fluid.
        if (!level.isLoaded(b) || !level.getBlockState(b.below())
                .isCollisionShapeFullBlock(level, b.below())) return false;
        for (int y = 0; y < 3; y++) {
            BlockState st = level.getBlockState(b.above(y));
            if (!st.getCollisionShape(level, b.above(y)).isEmpty() || !st.getFluidState().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /* ═══════════════════════════════════════════════ K_WINDOW ═════════════ */

    /** looks for a visible glass block 4 to 14 blocks out with a clear lane behind it */
    private static boolean window(ServerLevel level, ServerPlayer p) {
        Vec3 eye = p.getEyePosition();
        BlockPos c = p.blockPosition();
        // Scans square rings at Chebyshev distance 4 to 14 from the player's block, nearest first,
        // each at heights 0 to 2. Example: ring 4 has 32 columns, so 96 positions.
        for (int r = 4; r <= 14; r++) {
            for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
                if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                for (int dy = 0; dy <= 2; dy++) {
                    BlockPos g = c.offset(dx, dy, dz);
                    if (!glass(level, g)) continue;
                    // d points away from the player along the axis where the glass is farther off;
                    // ties go east or west.
                    Direction d = Math.abs(dx) >= Math.abs(dz)
                            ? (dx > 0 ? Direction.EAST : Direction.WEST)
                            : (dz > 0 ? Direction.SOUTH : Direction.NORTH);
                    // Stops at the first glass block that is visible and has a usable lane,
                    // because pass has then spawned the beast.
                    if (seesBlock(level, eye, g) && pass(level, g, d)) return true;
                }
            }
        }
        return false;
    }

    private static boolean glass(ServerLevel level, BlockPos g) {
        if (!level.isLoaded(g)) return false;
        String id = BuiltInRegistries.BLOCK.getKey(level.getBlockState(g).getBlock()).getPath();
        // Matches any block id whose path contains "glass", so panes and tinted or stained
        // variants also count.
        return id.contains("glass");
    }

    /** finds an open lane behind the glass and spawns the beast walking along it */
    private static boolean pass(ServerLevel level, BlockPos g, Direction d) {
        // The lane runs across d along l, parallel to the wall the glass sits in.
        Direction l = d.getClockWise();
        for (int depth = 2; depth <= 4; depth++) {
            BlockPos mid = g.relative(d, depth);
            BlockPos floor = floorNear(level, mid, 3);
            // The lane floor, 2 to 4 blocks beyond the glass, may sit level with the glass or up
            // to 3 blocks below it, never above.
            if (floor == null || floor.getY() > g.getY() || g.getY() - floor.getY() > 3) continue;
            boolean clear = true;
            // Checks an 11-long, 2-deep strip, each block with a full-block floor and 5 blocks of
            // headroom free of collision and fluid.
            for (int s = -5; s <= 5 && clear; s++) for (int w = 0; w <= 1 && clear; w++) {
                BlockPos b = floor.relative(d, w).relative(l, s);
                if (!level.getBlockState(b.below()).isCollisionShapeFullBlock(level, b.below())) { clear = false; break; }
                for (int y = 0; y < 5 && clear; y++) {
                    BlockState st = level.getBlockState(b.above(y));
                    if (!st.getCollisionShape(level, b.above(y)).isEmpty() || !st.getFluidState().isEmpty()) clear = false;
                }
            }
            if (!clear) continue;
            /* the lane's ends at the wall must be solid, not glass or air */
            if (glass(level, g.relative(l, 5)) || glass(level, g.relative(l, -5))) continue;
            if (level.getBlockState(g.relative(l, 5)).isAir() || level.getBlockState(g.relative(l, -5)).isAir()) continue;
            // The lane center is shifted half a block deeper, away from the glass.
            Vec3 base = Vec3.atBottomCenterOf(floor).add(d.getStepX() * 0.5, 0, d.getStepZ() * 0.5);
            /* random crossing direction */
            boolean flip = level.getRandom().nextBoolean();
            Vec3 lv = new Vec3(l.getStepX(), 0, l.getStepZ()).scale(flip ? -1 : 1);
            // The walk spans 5.2 blocks either side of the center, just past the solid wall ends
            // checked above.
            from = base.subtract(lv.scale(5.2));
            to = base.add(lv.scale(5.2));
            Entity e = HuntLinks.spawnBeast(level, from, KolkataTrip.yaw(from, to));
            // A failed spawn ends the search instead of trying a deeper lane.
            if (e == null) return false;
            e.addTag(KolkataTrip.tag());
            e.addTag("melmelix_og_stalker");
            KolkataTrip.track(e);
            HuntLinks.cineMove(e, to, 0.15);
            body = e;
            // Overrides the act length so the window act times out after 110 ticks.
            len = 110;
            return true;
        }
        return false;
    }

    /** true if nothing solid lies between the eye and the block, other than the block itself */
    private static boolean seesBlock(ServerLevel level, Vec3 eye, BlockPos g) {
        BlockHitResult h = level.clip(new net.minecraft.world.level
                .ClipContext(eye, Vec3.atCenterOf(g),
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE,
                net.minecraft.world.phys.shapes.CollisionContext.empty()));
        // Uses collision shapes, and a hit on the glass itself still counts as seen.
        return h.getType() == HitResult.Type.MISS || h.getBlockPos().equals(g);
    }

    private static boolean seen(ServerLevel level, ServerPlayer p, Vec3 at) {
        BlockHitResult h = level.clip(new net.minecraft.world.level
                .ClipContext(p.getEyePosition(), at,
                net.minecraft.world.level.ClipContext.Block.VISUAL,
                net.minecraft.world.level.ClipContext.Fluid.NONE, p));
        // Uses visual shapes from the player's eyes, and only a ray that hits nothing counts as
        // seen.
        return h.getType() == HitResult.Type.MISS;
    }

    /** height of the first full-block ceiling 2 to 7 blocks up, else -1 */
    private static double ceiling(ServerLevel level, ServerPlayer p) {
        BlockPos b = p.blockPosition();
        for (int y = 2; y <= 7; y++) {
            BlockPos q = b.above(y);
            // Returns the ceiling block's own y, not its underside.
            if (level.getBlockState(q).isCollisionShapeFullBlock(level, q)) return q.getY();
        }
        return -1;
    }

    private static BlockPos floorNear(ServerLevel level, BlockPos pos, int dy) {
        // Checks offsets 0, -1, +1, -2, +2 and so on out to ±dy, with 0 checked twice. It returns
        // the first loaded block with no collision whose block below is a full block.
        for (int k = 0; k <= dy; k++) {
            for (int s : new int[]{-k, k}) {
                BlockPos b = pos.above(s);
                if (level.isLoaded(b) && level.getBlockState(b).getCollisionShape(level, b).isEmpty()
                        && level.getBlockState(b.below()).isCollisionShapeFullBlock(level, b.below())) return b;
            }
        }
        return null;
    }

    /* ═══════════════════════════════════════════════ clutter ══════════════ */

    /** scatters a few unpickable items, removed again later */
    private static void clutter(ServerLevel level, Vec3 at, RandomSource rnd) {
        // Paper appears twice in the pool, so it is picked two times in five.
        Item[] what = {Items.GLASS_BOTTLE, Items.PAPER, Items.PAPER, Items.BOWL,
                Items.IRON_NUGGET};
        // Four items pop up with a small random horizontal push and an upward push of 0.15 to 0.3.
        for (int i = 0; i < 4; i++) {
            ItemEntity it = new ItemEntity(level, at.x, at.y + 0.9, at.z,
                    new ItemStack(what[rnd.nextInt(what.length)]),
                    (rnd.nextDouble() - 0.5) * 0.35, 0.15 + rnd.nextDouble() * 0.15,
                    (rnd.nextDouble() - 0.5) * 0.35);
            it.setNeverPickUp();
            it.addTag(KolkataTrip.tag());
            it.addTag("melmelix_og_stalker");
            level.addFreshEntity(it);
            CLUTTER.add(it);
        }
        // A second knock before expiry pushes the removal of every item listed to 400 ticks after
        // that knock.
        clutterUntil = clock + 400;
    }

    private static void tendClutter() {
        // Runs only after the time set by clutter has passed.
        if (CLUTTER.isEmpty() || clock < clutterUntil) return;
        for (Entity e : CLUTTER) if (!e.isRemoved()) e.discard();
        CLUTTER.clear();
    }

    /* ═══════════════════════════════════════════════ helpers ══════════════ */

    /** a faint background sound near the player */
    private static void ambience(ServerLevel level, ServerPlayer p, RandomSource rnd) {
        // The point is at leash distance, 1 below to 1 above the player, and each of the four
        // sounds has equal chance.
        Vec3 at = leash(p, rnd, rnd.nextInt(3) - 1.0);
        switch (rnd.nextInt(4)) {
            // Cases 0 and 3 are sent only to this player; cases 1 and 2 play in the level for all
            // nearby.
            case 0 -> send(p, SoundEvents.AMBIENT_CAVE, at, 0.6f, 0.7f + rnd.nextFloat() * 0.3f);
            case 1 -> sound(level, at, SoundEvents.METAL_HIT, 0.5f, 0.4f + rnd.nextFloat() * 0.2f);
            case 2 -> sound(level, at, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.8f, 0.8f);
            // The growl is placed 8 blocks below the leash point.
            default -> send(p, KolkataRegistry.GROWL, at.add(0, -8, 0), 0.35f, 0.5f);
        }
    }

    private static void sound(ServerLevel level, Vec3 at, SoundEvent s, float vol, float pitch) {
        // Passing null as the player means the sound goes to every nearby client.
        level.playSound(null, at.x, at.y, at.z, s, SoundSource.HOSTILE, vol, pitch);
    }

    private static void send(ServerPlayer p, net.minecraft.core.Holder<SoundEvent> s,
                             Vec3 at, float vol, float pitch) {
        // A single packet to this player only, seeded from the player's random source.
        p.connection.send(new net.minecraft.network.protocol.game
                .ClientboundSoundPacket(s, SoundSource.HOSTILE, at.x, at.y, at.z,
                vol, pitch, p.getRandom().nextLong()));
    }

    private static void shakeNear(List<ServerPlayer> here, Vec3 at, double r, int ticks, float s) {
        for (ServerPlayer p : here) {
            double d = p.position().distanceTo(at);
            // Strength falls linearly to 0.05 at the edge. Example: r 12, s 0.18 and d 6 give 0.18
            // × 0.5 + 0.05 = 0.14.
            if (d < r) ScreenFx.shake(p, ticks, (float) (s * (1 - d / r) + 0.05));
        }
    }

    /** releases held lamps, removes spawned entities and resets all state */
    static void end(ServerLevel level) {
        // With a null level the lamps cannot be released, but the list is still cleared.
        if (level != null) {
            for (BlockPos l : FLICKER) FacilityDread.letGo(level, l);
        }
        FLICKER.clear();
        if (body != null && !body.isRemoved()) body.discard();
        body = null;
        for (Entity e : CLUTTER) if (!e.isRemoved()) e.discard();
        CLUTTER.clear();
        if (strikeId > 0 && WallArm.live(strikeId)) WallArm.stop(strikeId);
        // -1 makes the next live tick schedule the first act FIRST ticks out again.
        nextAt = -1;
        at = -1;
        lastKind = -1;
        kind = -1; clock = 0; told = false; target = null;
        ceils = 0; walls = 0; strikes = 0; glimpseAt = -1; strikeId = -1;
        strikeAt = -1; retryAt = 0;
        // With clock back at 0, this gives clock - lastEnd = 1000, so the REST pause does not
        // block the new run.
        lastEnd = -1000;
        YAWS.clear();
    }

}
