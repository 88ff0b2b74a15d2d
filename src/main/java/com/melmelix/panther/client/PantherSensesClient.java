/*
 * Tracks nearby hostile mobs on the client and draws dust particles for their movement trails and
 * for trails sent by the server. tick() drives everything from the level game time: every REFRESH
 * ticks it rebuilds THREATS, every SAMPLE ticks it appends mob positions to TRAILS and stamps
 * TOUCHED, and every RIPPLE ticks it rings unseen mobs. It also draws TRAILS and TRACKS on every
 * tick. THREATS, TRAILS and TOUCHED are wiped together whenever on() is false. trail() feeds
 * TRACKS, clear() empties all four collections, and threat() lets other code ask whether an entity
 * is currently marked.
 */
package com.melmelix.panther.client;

import com.melmelix.client.ClientAbilityState;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.panther.Panther;
import com.melmelix.panther.PantherNet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Client-side Panther senses. Every living, visible Enemy within 40 blocks is marked as a
 * threat (rescanned every 5 ticks, at most 48). Each threat's position is sampled every
 * 6 ticks into a bounded scent trail that fades from its old end once the mob stops moving.
 * Trails sent by the server are drawn as moving highlights until they expire.
 */
public final class PantherSensesClient {
    public static final int OUTLINE = 0xB070FF;

    /**
     * Periods are in game ticks. TRAIL_POINTS caps each trail deque, and MAX_THREATS caps each
     * rescan.
     */
    public static final int REFRESH = 5, SAMPLE = 6, TRAIL_POINTS = 36, RIPPLE = 14, MAX_THREATS = 48;

    private static final DustParticleOptions SCENT =
            new DustParticleOptions(new Vector3f(0.61f, 0.36f, 1f), 0.55f);
    private static final DustParticleOptions OLD =
            new DustParticleOptions(new Vector3f(0.36f, 0.24f, 0.62f), 0.45f);
    private static final DustParticleOptions TRACK =     // highlight along a received trail
            new DustParticleOptions(new Vector3f(0.86f, 0.72f, 1f), 0.8f);

    /**
     * Entity ids are rebuilt only on REFRESH ticks, so between rescans this can hold ids of
     * entities that are gone. The loops below skip those when getEntity returns null.
     */
    private static final Set<Integer> THREATS = new HashSet<>();
    private static final Map<Integer, ArrayDeque<Vec3>> TRAILS = new HashMap<>();
    /**
     * Game time at which each trail last gained a point, used below to age idle trails.
     */
    private static final Map<Integer, Long> TOUCHED = new HashMap<>();

    /** A trail received from the server – rendered until it expires. */
    private record Track(List<Vec3> points, long until) {}
    /**
     * Holds at most 6 tracks; trail() drops the oldest first.
     */
    private static final List<Track> TRACKS = new ArrayList<>();

    private PantherSensesClient() {}

    public static boolean on() {
        LocalPlayer p = Minecraft.getInstance().player;
        return p != null && Panther.worn(p)
                && ClientAbilityState.state(GemAbility.PANTHER_SENSES) != 0;
    }

    public static boolean threat(Entity entity) {
        // The isEmpty test returns early, before any id lookup, while nothing is marked.
        return !THREATS.isEmpty() && entity != null && THREATS.contains(entity.getId());
    }

    /** Accepts a trail from the server; one without lifetime or points clears all tracks. */
    static void trail(PantherNet.Trail t) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // Fewer than 3 floats cannot make even one point, so the message is read as a clear.
        if (t.ticks() <= 0 || t.points().size() < 3) { TRACKS.clear(); return; }
        List<Vec3> pts = new ArrayList<>();
        // Points arrive as flat x,y,z triples; a trailing 1 or 2 floats are ignored, so 7 floats
        // give 2 points.
        for (int i = 0; i + 2 < t.points().size(); i += 3)
            pts.add(new Vec3(t.points().get(i), t.points().get(i + 1), t.points().get(i + 2)));
        // tick() removes a track only once now > until, so it shows for ticks + 1 game ticks.
        TRACKS.add(new Track(pts, mc.level.getGameTime() + t.ticks()));
        while (TRACKS.size() > 6) TRACKS.remove(0);
    }

    static void clear() {
        THREATS.clear();
        TRAILS.clear();
        TOUCHED.clear();
        TRACKS.clear();
    }

    static void tick(Minecraft mc, LocalPlayer p) {
        // Tracks expire whether or not the senses are currently on.
        long now = mc.level.getGameTime();
        // This runs before the on() check, so received tracks keep drawing and expiring while the
        // senses are off.
        TRACKS.removeIf(t -> now > t.until());
        if (!on()) {
            if (!THREATS.isEmpty() || !TRAILS.isEmpty()) { THREATS.clear(); TRAILS.clear(); TOUCHED.clear(); }
            return;
        }
        RandomSource rnd = p.getRandom();
        if (now % REFRESH == 0) {
            THREATS.clear();
            double r = 40;
            // The query box is a cube 40 blocks out on each side; the distance test below trims it
            // to a sphere of radius 40 (squared distance ≤ 1600).
            for (Entity e : mc.level.getEntities(p, p.getBoundingBox().inflate(r),
                    x -> x instanceof Enemy && x instanceof LivingEntity le && le.isAlive() && !x.isInvisibleTo(p))) {
                if (e.distanceToSqr(p) <= r * r) {
                    THREATS.add(e.getId());
                    if (THREATS.size() >= MAX_THREATS) break;
                }
            }
        }
        if (now % SAMPLE == 0) {
            for (int id : THREATS) {
                Entity e = mc.level.getEntity(id);
                if (e == null) continue;
                ArrayDeque<Vec3> q = TRAILS.computeIfAbsent(id, k -> new ArrayDeque<>());
                Vec3 at = e.position().add(0, 0.15, 0);     // footprints, not centre-mass
                // 0.36 is 0.6 squared. A mob that has moved less than 0.6 blocks since its last
                // point adds nothing and leaves TOUCHED unchanged, which lets its trail start
                // shrinking.
                if (q.isEmpty() || q.peekLast().distanceToSqr(at) > 0.36) {
                    q.addLast(at);
                    TOUCHED.put(id, now);
                    while (q.size() > TRAIL_POINTS) q.removeFirst();
                }
            }
        }
        if (now % RIPPLE == 0) {
            for (int id : THREATS) {
                Entity e = mc.level.getEntity(id);
                // && binds tighter than ||. A mob is skipped if it is missing, off the ground,
                // both nearly still and unmoved since last tick, or in the player's line of sight.
                if (e == null || !e.onGround() || e.getDeltaMovement().horizontalDistanceSqr() < 1.0E-4
                        && e.xo == e.getX() && e.zo == e.getZ() || p.hasLineOfSight(e)) continue;
                for (int i = 0; i < 8; i++) {
                    // Eight evenly spaced angles give a ring of radius 0.55 at the mob's feet.
                    double a = Math.PI * 2 * i / 8;
                    mc.level.addParticle(SCENT,
                            e.getX() + Math.cos(a) * 0.55, e.getY() + 0.06, e.getZ() + Math.sin(a) * 0.55, 0, 0, 0);
                }
            }
        }
        // Trails: idle ones shrink from the old end and are dropped once empty.
        Iterator<Map.Entry<Integer, ArrayDeque<Vec3>>> it = TRAILS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, ArrayDeque<Vec3>> en = it.next();
            ArrayDeque<Vec3> q = en.getValue();
            // A trail with no TOUCHED entry counts as idle 0.
            long idle = now - TOUCHED.getOrDefault(en.getKey(), now);
            // After more than 6 idle ticks, one oldest point is removed per SAMPLE tick, so a full
            // 36-point trail empties in 36 × 6 = 216 ticks.
            if (idle > SAMPLE && now % SAMPLE == 0 && !q.isEmpty()) q.removeFirst();   // slide the tail
            if (q.isEmpty()) {
                // Empty trails are kept until idle exceeds 12 ticks, so a mob that moves again
                // soon reuses the same deque.
                if (idle > SAMPLE * 2) { it.remove(); TOUCHED.remove(en.getKey()); }
                continue;
            }
            int n = q.size(), i = 0;
            for (Vec3 v : q) {
                // For n = 4, the ages run 1, 0.75, 0.5 and 0.25 from the old end to the fresh end.
                float age = 1f - i++ / (float) n;                    // 1 old end, 0 fresh end
                // Spawn chance rises from 0.05 at the old end towards 0.27 at the fresh end.
                // Points older than 0.6 use the dimmer OLD colour.
                if (rnd.nextFloat() < 0.05f + 0.22f * (1f - age))
                    mc.level.addParticle(age > 0.6f ? OLD : SCENT,
                            v.x + (rnd.nextDouble() - 0.5) * 0.3, v.y + rnd.nextDouble() * 0.25,
                            v.z + (rnd.nextDouble() - 0.5) * 0.3, 0, 0.01, 0);
            }
        }
        // Received trails: three pulses run along each one, start to end, so the direction
        // of the trail reads at a glance.
        for (Track t : TRACKS) {
            List<Vec3> pts = t.points();
            int n = pts.size();
            if (n == 1) { Vec3 v = pts.get(0); mc.level.addParticle(TRACK, v.x, v.y + 0.2, v.z, 0, 0.02, 0); continue; }
            for (int k = 0; k < 3; k++) {
                // The position moves 0.12 points per tick along n − 1 segments, and the three
                // pulses are spaced a third of the way apart. For n = 4 and now = 10, s is 1.2,
                // 2.2 and 0.2 (3.2 wrapped).
                double s = (now * 0.12 + k * (n - 1) / 3.0) % (n - 1);
                int a = (int) Math.floor(s);
                // s is below n − 1, so a + 1 stays in range; Math.min only guards the upper index.
                Vec3 v = pts.get(a).lerp(pts.get(Math.min(n - 1, a + 1)), s - a);
                // Pulses more than 64 blocks from the player are not spawned.
                if (v.distanceToSqr(p.position()) < 64 * 64)
                    mc.level.addParticle(TRACK, v.x, v.y + 0.2, v.z, 0, 0.02, 0);
            }
            // Every 4 ticks, one random point of the track also gets a loose scent particle.
            if (now % 4 == 0) {
                Vec3 v = pts.get(rnd.nextInt(n));
                mc.level.addParticle(SCENT, v.x + (rnd.nextDouble() - 0.5) * 0.4, v.y + 0.1,
                        v.z + (rnd.nextDouble() - 0.5) * 0.4, 0, 0.01, 0);
            }
        }
    }
}
