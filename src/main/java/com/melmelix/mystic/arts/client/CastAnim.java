package com.melmelix.mystic.arts.client;

import com.melmelix.mystic.Mystic;
import com.melmelix.mystic.MysticConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Arm and body cast animation state per player, driven by the art events.
 * Targets are eased in tick() and sampled per render frame with partial
 * ticks, so motion does not step at 20Hz.
 */
public final class CastAnim {
    /** {xRot, yRot, zRot} stances — shared with the rig module. */
    static final float[] STANCE = CastRig.STANCE;
    static final float[] GUARD = CastRig.GUARD;
    /** The whip's gripping hold. */
    static final float[] WHIP_HOLD = {-0.50f, 0.08f, 0.14f};
    /** Shield arm stances. */
    static final float[] SHIELD_R = CastRig.SHIELD_R, SHIELD_L = CastRig.SHIELD_L;
    static final float[] TOGETHER = CastRig.TOGETHER;

    /** Release kinds for release(). */
    public static final int REL_SWORD = 1, REL_WHIP = 2, REL_SHIELD = 3,
            REL_BOLT = 4, REL_BIND = 5, REL_BALTHAKK = 6, REL_BANDS = 7;

    public static final int REL_IKONN = 20;

    /** Ids of special body poses. */
    public static final int POSE_WHIP_REEL = 1, POSE_BANDS_TUG = 2,
            POSE_SWORD_STANCE = 3;

    static final class Anim extends CastRig.State {}

    private static final Map<Integer, Anim> ANIMS = new HashMap<>();

    private CastAnim() {}

    /**
     * Starts above zero so the stale markers set to -100 lie well in the past.
     */
    private static long clock = 1000;

    static final float SWING_TICKS = 9f;

    /** Own tick clock + partial-tick fraction: smooth motion independent of refresh rate. */
    static float now(float partial) {
        // Uses its own counter instead of game time, so animation keeps running whatever the level
        // time does.
        return clock + partial;
    }

    /** The own tick clock, advanced once per tick(). */
    static long clock() {
        return clock;
    }

    static float now() {
        return now(Minecraft.getInstance()
                .getTimer().getGameTimeDeltaPartialTick(false));
    }

    static Anim of(Player p) {
        // Any lookup through this method marks the player as seen, which keeps the state from
        // being pruned.
        Anim a = ANIMS.computeIfAbsent(p.getId(), id -> new Anim());
        a.seen = clock;
        return a;
    }

    static Anim peek(Player p) {
        return ANIMS.get(p.getId());
    }

    /** The guard lerps both arms in/out (eased in tick()). */
    static void stance(Player p, boolean on) {
        of(p).stanceOn = on;
    }

    /** Record a gesture without a chain index. */
    static void gesture(Player p, int slot) {
        gesture(p, slot, -1);
    }

    /** Record a gesture. Index 0, or the first gesture when no index is given,
     *  resets the form counters; at most 4 gestures are kept. */
    public static void gesture(Player p, int slot, int chainIndex) {
        Anim a = of(p);
        float now = now();
        // A negative index starts a new chain only when no gestures are held.
        boolean reset = chainIndex == 0 || a.gestures.isEmpty() && chainIndex < 0;
        if (reset) Arrays.fill(a.forms, 0);
        // Slots beyond 1 share channel 2; the stored entry is {channel, time, form count}, and the
        // count goes up afterward.
        int ch = slot == 0 ? 0 : slot == 1 ? 1 : 2;
        a.gestures.add(new float[] {ch, now, a.forms[ch]++});
        // Keeps only the four most recent gestures.
        if (a.gestures.size() > 4) a.gestures.remove(0);
        a.stanceOn |= Mystic.stance(p);
    }

    /** The art resolved: reset the form counters. */
    static void complete(Player p) {
        Anim a = of(p);
        a.completeAt = now();
        Arrays.fill(a.forms, 0);
    }

    /** Start a release motion. kind = REL_*. */
    public static void release(Player p, int kind) {
        Anim a = of(p);
        a.release = kind;
        a.releaseAt = now();
    }

    /** The cast fizzled: clears the completion and the form counters. */
    static void fizzle(Player p) {
        Anim a = of(p);
        a.fizzleAt = now();
        // Moves the completion far into the past so no completion motion plays.
        a.completeAt = -100;
        Arrays.fill(a.forms, 0);
    }

    static void swing(Player p, int move) {
        Anim a = of(p);
        a.swingAt = now();
        a.swingIndex = move;
    }

    /** Start a whip swing motion. */
    static void whipSwing(Player p, int move) {
        Anim a = of(p);
        a.whipAt = now();
        a.whipIndex = move;
    }

    /** Start a trace motion lasting at least one tick. */
    static void trace(Player p, int ticks) {
        Anim a = of(p);
        a.traceAt = now();
        a.traceTicks = Math.max(1, ticks);
    }

    /** Bands cast toward a target: travel (at least 3 ticks), hold (at least 1)
     *  and strength (0..1) drive the pose until the bands end. */
    public static void bands(Player p, int target, int travel, int hold, float strength) {
        Anim a = of(p);
        a.release = REL_BANDS;
        a.releaseAt = now();
        a.bandsAt = a.releaseAt;
        // Travel has a minimum of 3 ticks and hold a minimum of 1.
        a.bandsTravel = Math.max(3, travel);
        a.bandsHold = Math.max(1, hold);
        a.bandsStrength = Mth.clamp(strength, 0, 1);
        a.bandsTarget = target;
        a.bandsOn = true;
        // -1 means no distance reading yet, so the first reading yields no pull.
        a.bandsDist = -1;
        a.bandsPullO = 0;
        a.bandsPull = 0;
    }

    /** True once held bands have travelled and are drawing — the tug pose holds. */
    public static boolean tugging(Player p) {
        Anim a = peek(p);
        return a != null && a.bandsOn && now() >= a.bandsAt + a.bandsTravel;
    }

    /** True while the whip is reeling in. */
    public static boolean reeling(Player p) {
        float[] r = EXT.at(p).reel(now());
        return r != null && r[0] > 0.001f;
    }

    static boolean swinging(Player p, float partial) {
        Anim a = peek(p);
        return a != null && now(partial) - a.swingAt < SwordMoves.ticks(a.swingIndex);
    }

    /** 0..1 through the current swing; 1 when there is no anim state. */
    static float swingProgress(Player p, float partial) {
        Anim a = peek(p);
        if (a == null) return 1;
        return Mth.clamp((now(partial) - a.swingAt) / SwordMoves.ticks(a.swingIndex), 0, 1);
    }

    static int swingIndex(Player p) {
        Anim a = peek(p);
        return a == null ? 0 : a.swingIndex;
    }

    static void tick() {
        // The clock advances even with no level, so now() never runs backward.
        clock++;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            // Leaving the world drops all state, as the entity ids no longer apply.
            ANIMS.clear();
            return;
        }
        long t = clock;
        if (t % 20 == 0) tunables();

        // Pruned after 200 unseen ticks, but only once the stance has eased fully out.
        ANIMS.entrySet().removeIf(e -> t - e.getValue().seen > 200 && e.getValue().stanceK <= 0);
        for (var e : ANIMS.entrySet()) {
            Anim a = e.getValue();
            var ent = mc.level.getEntity(e.getKey());
            // Entities that are missing or not players keep their state but are not marked seen,
            // so they age out.
            if (!(ent instanceof Player p)) continue;
            a.seen = t;
            boolean on = Mystic.stance(p);
            a.stanceOn = on;
            // Each eased weight saves its previous value first so render can lerp between ticks.
            a.stanceKO = a.stanceK;
            a.stanceK = approach(a.stanceK, on ? 1 : 0, 0.2f);
            a.swordKO = a.swordK;
            a.swordK = approach(a.swordK, ArtsFx.swordOut(p) ? 1 : 0, 0.25f);
            a.whipKO = a.whipK;
            a.whipK = approach(a.whipK, ArtsFx.whipOut(p) ? 1 : 0, 0.25f);
            a.shieldKO = a.shieldK;
            a.shieldK = approach(a.shieldK, ArtsFx.shieldUp(p) ? 1 : 0, 0.3f);
            a.gestures.removeIf(g -> t - g[1] > 30);   // drop gestures older than 30 ticks

            // Ground and movement signals, eased so render can lerp them.
            boolean planted = p.onGround() && !p.isPassenger() && !p.isSwimming()
                    && !p.isFallFlying() && !p.isCrouching() && !p.isSleeping()
                    && !p.getAbilities().flying;
            a.groundKO = a.groundK;
            a.groundK = approach(a.groundK, planted ? 1 : 0, 0.2f);
            double dx = p.getX() - p.xo, dz = p.getZ() - p.zo;
            a.moveKO = a.moveK;
            // Horizontal speed is scaled so 0.2 blocks per tick or more counts as full movement.
            a.moveK = approach(a.moveK, Mth.clamp((float) Math.sqrt(dx * dx + dz * dz) / 0.2f, 0, 1), 0.25f);
            bandsTick(mc, a, p);
        }
    }

    /** Ends the bands when their effect is gone or the time cap lapses, eases
     *  the bands weight and tracks how fast the target pulls away. */
    private static void bandsTick(Minecraft mc, Anim a, Player p) {
        if (a.bandsOn) {
            boolean live = false;
            for (ArtsFx.Effect e : ArtsFx.EFFECTS)
                if (e instanceof CrimsonFx b && b.caster == p.getId() && b.endAt < 0 && !b.dead) {
                    live = true;
                    break;
                }
            // Partial 0 gives a whole-tick elapsed time.
            float since = now(0) - a.bandsAt;
            // Keep the bands while this caster's CrimsonFx still flies; otherwise
            // end them, or at the cap of travel + hold + 60 ticks.
            if (!live && since > 1.5f || since > a.bandsTravel + a.bandsHold + 60)
                a.bandsOn = false;
        }
        a.bandsKO = a.bandsK;
        // Eases in at 0.25 per tick and out more slowly at 0.16.
        a.bandsK = approach(a.bandsK, a.bandsOn ? 1 : 0, a.bandsOn ? 0.25f : 0.16f);
        // Signed, smoothed change of the distance to the target.
        a.bandsPullO = a.bandsPull;
        float pull = 0;
        if (a.bandsOn && a.bandsTarget >= 0 && mc.level != null) {
            var tgt = mc.level.getEntity(a.bandsTarget);
            if (tgt != null) {
                float d = p.distanceTo(tgt);
                // Positive when the target moves away; a change of 0.12 blocks per tick or more
                // saturates at ±1.
                if (a.bandsDist >= 0) pull = Mth.clamp((d - a.bandsDist) / 0.12f, -1, 1);
                a.bandsDist = d;
            }
        }
        // Exponential smoothing at 30% per tick; with the bands off it decays to 0.
        a.bandsPull += (pull - a.bandsPull) * 0.3f;
    }

    /** Read the cast amplitude settings; falls back to 1 when the config fails. */
    private static void tunables() {
        try {
            CastRig.gestureAmp = (float) MysticConfig.get(MysticConfig.CAST_GESTURE_AMP);
            CastRig.bodyAmp = (float) MysticConfig.get(MysticConfig.CAST_BODY);
        } catch (RuntimeException | LinkageError e) {
            CastRig.gestureAmp = 1;
            CastRig.bodyAmp = 1;
        }
    }

    /** Keep an anim alive for a player without recording a gesture. */
    static void watch(Player p) {
        of(p);
    }

    private static float approach(float v, float to, float step) {
        // Moves at most one step per call and never passes the target.
        return v < to ? Math.min(to, v + step) : Math.max(to, v - step);
    }

    /** Game-backed {@link CastRig.Ext}, pointed at one player at a time. */
    private static final class GameExt implements CastRig.Ext {
        private Player p;

        GameExt at(Player player) {
            p = player;
            return this;
        }

        @Override
        public float[] shield(boolean right) {
            return ShieldFx.armPose(p, right);
        }

        @Override
        public float[] whip(boolean right, float now, float since, int move) {
            return WhipSwingFx.arm(right, WhipHeldFx.two(p.getId(), now), since, move, now);
        }

        @Override
        public float[] swing(int index, float u, float[] guard) {
            return SwordMoves.pose(index, u, guard);
        }

        @Override
        public float swingTicks(int index) {
            return SwordMoves.ticks(index);
        }

        @Override
        public float[] reel(float now) {
            return WhipGripFx.reel(p, now);
        }
    }

    /**
     * A single shared instance re-pointed per call; its results are only valid for the player last
     * passed to at().
     */
    private static final GameExt EXT = new GameExt();

    /** Arm pose {@code {xRot, yRot, zRot, weight}}, or null when the player
     *  has no anim state. */
    public static float[] pose(Player p, boolean right, float partial) {
        Anim a = peek(p);
        if (a == null) return null;
        return CastRig.arm(a, right, now(partial), partial, EXT.at(p));
    }

    /** Body pose, or null when the player has no anim state. */
    public static float[] body(Player p, float partial) {
        Anim a = peek(p);
        if (a == null) return null;
        return CastRig.body(a, now(partial), partial, EXT.at(p));
    }

    /** Arm angles scaled by the pose's weight. Null when there is no anim
     *  state or the weight is below 0.05. */
    static float[] armAngles(Player p, boolean right, float partial) {
        float[] r = pose(p, right, partial);
        if (r == null || r[3] < 0.05f) return null;
        return new float[] {r[0] * r[3], r[1] * r[3], r[2] * r[3]};
    }

    /** Duration of the release motion for a kind. */
    static float releaseTicks(int kind) {
        return CastRig.releaseTicks(kind);
    }

    /** Slash angles from the mirrored guard, u clamped to 0..1. */
    static float[] slashAngles(int index, float u) {
        return SwordMoves.pose(index, Mth.clamp(u, 0, 1), CastRig.mirror(true, GUARD[0], GUARD[1], GUARD[2]));
    }
}
