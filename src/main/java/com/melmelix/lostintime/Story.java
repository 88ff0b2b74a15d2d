package com.melmelix.lostintime;

import com.melmelix.cast.CastEntity;
import com.melmelix.cast.CastRole;
import com.melmelix.flashback.Sessions;
import com.melmelix.flashback.SetGuard;
import com.melmelix.flashback.StorySession;
import com.melmelix.flashback.sets.SetBox;
import com.melmelix.npc.Dialogue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The toolkit every scripted story is written against: session-scoped role
 * entities, cast spawning, facing helpers, dialogue beats and the scene clocks.
 */
final class Story {

    static final String TAG = "ib_lit";
    private static final String NAME = "ib_lit_";
    private static final String SESSION = "ib_s_";

    private Story() {}

    // Transient cache of role entities per session id; a miss falls back to a
    // world scan around the stage.
    private static final Map<String, Map<String, Entity>> BY_SESSION = new HashMap<>();

    /** Last scan tick per "<sessionId>|<role>", to throttle lookup scans. */
    private static final Map<String, Integer> LOOKED = new HashMap<>();

    /** Entity by role name within a session; re-scans the world on a cache miss. */
    static Entity get(StorySession s, String name) {
        // Served from the cache when the held entity is still live; a removed one is evicted
        // before any rescan, so a stale handle is never returned twice.
        Map<String, Entity> byId = BY_SESSION.get(s.id);
        Entity cached = byId == null ? null : byId.get(name);
        if (cached != null && !cached.isRemoved()) return cached;
        if (byId != null) {
            byId.remove(name);
        }
        // An entity removed for good stays gone; no rescan for it.
        if (cached != null && cached.getRemovalReason() != null
                && cached.getRemovalReason().shouldDestroy()) {
            return null;
        }
        ServerLevel level = s.level();
        if (level == null) return null;
        // Throttle the fallback scan to once per 2 s per role.
        String key = s.id + "|" + name;
        int now = s.server().getTickCount();
        Integer last = LOOKED.get(key);
        // The `now >= last` test lets a tick counter that went backwards (for example after a
        // restart) rescan at once instead of being blocked until it catches up.
        if (last != null && now - last < 40 && now >= last) return null;
        LOOKED.put(key, now);
        // The scan box is centred on the stage origin and spans world heights 0 to 320 on the Y
        // axis. Only x and z are taken from the origin.
        Vec3 origin = s.at(0, 64, 0);
        // Cap the scan radius at 200 blocks.
        int radius = Math.min(s.area().radius, 200);
        String want = NAME + name;
        String mine = SESSION + s.id;
        // Both tags must match, so a puppet with the same role name from another session is never
        // picked up.
        for (Entity e : level.getEntities((Entity) null, new AABB(
                origin.x - radius, 0, origin.z - radius,
                origin.x + radius, 320, origin.z + radius),
                e -> e.getTags().contains(want) && e.getTags().contains(mine))) {
            if (!e.isRemoved()) {
                // The first live hit is cached. If several match, which one wins depends on the
                // order the level reports them in.
                BY_SESSION.computeIfAbsent(s.id, id -> new HashMap<>()).put(name, e);
                return e;
            }
        }
        return null;
    }

    static CastEntity cast(StorySession s, String name) {
        return get(s, name) instanceof CastEntity c ? c : null;
    }

    /** Track + plant a prop/actor under a role name, scoped to the session. */
    static <T extends Entity> T put(StorySession s, String name, T e) {
        e.addTag(TAG);
        e.addTag(NAME + name);
        e.addTag(SESSION + s.id);
        // An entity not yet known to its level is spawned through the session. One already in the
        // world is only tracked, so it is never added twice.
        if (e.level() instanceof ServerLevel level && level.getEntity(e.getUUID()) == null) {
            s.spawn(e);
        } else {
            s.track(e);
        }
        BY_SESSION.computeIfAbsent(s.id, id -> new HashMap<>()).put(name, e);
        // Without this, a role that missed a scan in the last 40 ticks would keep returning null
        // after being re-planted elsewhere.
        LOOKED.remove(s.id + "|" + name); // a fresh role clears its own miss-throttle
        return e;
    }

    /** Drop a role from the session cache so it can be re-found later. */
    static void forget(StorySession s, String name) {
        Map<String, Entity> byId = BY_SESSION.get(s.id);
        if (byId != null) byId.remove(name);
    }

    /** Every cached live entity whose role starts with {@code prefix}; removed entries are dropped. */
    static List<Entity> all(StorySession s, String prefix) {
        List<Entity> out = new ArrayList<>();
        Map<String, Entity> byId = BY_SESSION.get(s.id);
        if (byId == null) return out;
        Iterator<Map.Entry<String, Entity>> it = byId.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Entity> entry = it.next();
            // Removed entries are pruned as a side effect of listing, so callers never see dead
            // roles.
            if (entry.getValue().isRemoved()) { it.remove(); continue; }
            if (entry.getKey().startsWith(prefix)) out.add(entry.getValue());
        }
        return out;
    }

    /** The session id carried by an entity's session tag, or {@code ""} if it has none. */
    static String sessionOf(Entity e) {
        for (String t : e.getTags()) {
            // The first session tag found wins. The substring drops the prefix, for example
            // "ib_s_abc" gives "abc".
            if (t.startsWith(SESSION)) return t.substring(SESSION.length());
        }
        return "";
    }

    /** Drop cache entries for sessions that are no longer live. */
    static void sweep() {
        if (BY_SESSION.isEmpty() && LOOKED.isEmpty() && DEDUPED.isEmpty()) return; // nothing cached
        java.util.Set<String> live = new java.util.HashSet<>();
        for (StorySession s : Sessions.all()) live.add(s.id);
        // BY_SESSION is keyed by session id directly.
        BY_SESSION.keySet().retainAll(live);
        // LOOKED/DEDUPED are keyed "<sessionId>|<role>" — test the id part.
        LOOKED.keySet().removeIf(k -> !live.contains(k.substring(0, Math.max(0, k.indexOf('|')))));
        DEDUPED.keySet().removeIf(k -> !live.contains(k.substring(0, Math.max(0, k.indexOf('|')))));
    }

    /** Clears every cache. */
    static void clearAll() {
        BY_SESSION.clear();
        LOOKED.clear();
        DEDUPED.clear();
    }

    /**
     * Cast puppet for a role at a stage-local offset, placed on standable ground
     * near it. An existing live puppet for the role is deduped and returned.
     */
    static CastEntity spawnCast(StorySession s, String name, CastRole role, int variant, Vec3 local, float yaw,
                                boolean actor) {
        CastEntity have = cast(s, name);
        if (have != null) {
            // Even on a cache hit, stray duplicates near the kept puppet are cleaned up, throttled
            // inside dedupe.
            dedupe(s, name, have);
            return have;
        }
        ServerLevel level = s.level();
        Vec3 want = s.at(local.x, local.y, local.z);
        // The area around the target is prepared before the ground is probed, so standable reads
        // the intended blocks.
        SetGuard.ensure(level, want, 1);
        Vec3 at = standable(level, want, 3);
        CastEntity c = CastEntity.spawn(level, role, variant, at.x, at.y, at.z, yaw);
        c.setScene(s.id);
        c.setActor(actor);
        return put(s, name, c);
    }

    /**
     * Heal a role that has more than one live puppet: keeps {@code keep} and
     * discards every other cast entity with the same role and session tags
     * within 48 blocks of it.
     */
    static void dedupe(StorySession s, String name, CastEntity keep) {
        ServerLevel level = s.level();
        if (level == null || keep == null) return;
        // Once per 2 s per role.
        String key = s.id + "|" + name;
        int now = s.server().getTickCount();
        Integer last = DEDUPED.get(key);
        // Same throttle rule as the lookup scan in get: 40 ticks per key, and a clock that went
        // backwards resets it.
        if (last != null && now - last < 40 && now >= last) return;
        DEDUPED.put(key, now);
        String want = NAME + name;
        String mine = SESSION + s.id;
        // Passing keep as the excluded entity leaves it out of the results. The e != keep check
        // guards the same thing again.
        for (Entity e : level.getEntities(keep, keep.getBoundingBox().inflate(48),
                e -> e instanceof CastEntity && e.getTags().contains(want) && e.getTags().contains(mine))) {
            if (!e.isRemoved() && e != keep) e.discard();
        }
    }

    /** Throttles per-role scans in {@link #dedupe}. */
    private static final Map<String, Integer> DEDUPED = new HashMap<>();

    /**
     * Standable point near {@code want}: the exact spot if it has a free 2-high
     * space over a solid floor, else the nearest such spot in rings out to
     * {@code reach}, else {@code want} itself.
     */
    static Vec3 standable(ServerLevel level, Vec3 want, int reach) {
        net.minecraft.core.BlockPos base = net.minecraft.core.BlockPos.containing(want);
        if (ok(level, base)) return want;
        for (int r = 1; r <= reach; r++) {
            // At each ring, the same height is tried first, then one up, one down, two up, two
            // down.
            for (int dy : new int[]{0, 1, -1, 2, -2}) {
                for (int dx = -r; dx <= r; dx++) {
                    for (int dz = -r; dz <= r; dz++) {
                        // Only cells on the ring's edge (Chebyshev distance r) are tested; inner
                        // cells were already tried at smaller r. For example, r=1 tests 8 cells
                        // per height.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                        net.minecraft.core.BlockPos p = base.offset(dx, dy, dz);
                        // A ring hit snaps to the block's bottom centre. An exact hit at the start
                        // keeps the caller's fractional position instead.
                        if (ok(level, p)) return net.minecraft.world.phys.Vec3.atBottomCenterOf(p);
                    }
                }
            }
        }
        return want;
    }

    private static boolean ok(ServerLevel level, net.minecraft.core.BlockPos p) {
        // A spot is usable when its block and the one above it have no collision and the block
        // below has some.
        return level.getBlockState(p).getCollisionShape(level, p).isEmpty()
                && level.getBlockState(p.above()).getCollisionShape(level, p.above()).isEmpty()
                && !level.getBlockState(p.below()).getCollisionShape(level, p.below()).isEmpty();
    }

    /** Facing yaw from {@code from} toward {@code to} (Minecraft degrees, south = 0). */
    static float yawTo(Vec3 from, Vec3 to) {
        // 57.2957763671875 is 180/π as a float. Subtracting 90 turns atan2's east-based angle into
        // yaw: a target due south (+z) gives 90−90 = 0.
        return (float) (net.minecraft.util.Mth.atan2(to.z - from.z, to.x - from.x)
                * 57.2957763671875) - 90.0f;
    }

    /** Pitch (Minecraft degrees; + = looking DOWN) from {@code from} toward {@code to}. */
    static float pitchTo(Vec3 from, Vec3 to) {
        double dx = to.x - from.x;
        double dz = to.z - from.z;
        // Negated because Minecraft pitch is positive when looking down. A target 1 up and 1
        // across gives −45.
        return (float) -(net.minecraft.util.Mth.atan2(to.y - from.y,
                Math.sqrt(dx * dx + dz * dz)) * 57.2957763671875);
    }

    /** Snap an entity's look (body + head) toward a point — gazes and gestures */
    static void face(Entity e, Vec3 at) {
        if (e == null) return;
        float yaw = yawTo(e.position(), at);
        e.setYRot(yaw);
        e.setYHeadRot(yaw);
        if (e instanceof net.minecraft.world.entity.LivingEntity l) l.yBodyRot = yaw;
    }

    /** Is {@code p} inside {@code box} (in stage-local coordinates)? */
    static boolean in(StorySession s, ServerPlayer p, SetBox box) {
        return box.contains(s.local(p.position()));
    }

    /** Pacing gate for a box and the beat's speaker, if any. See {@link Pacing}. */
    static boolean inFor(StorySession s, ServerPlayer p, SetBox box, String speaker) {
        return Pacing.ready(s, p, box, speaker == null ? null : get(s, speaker));
    }

    /**
     * Seat an actor in their chair: a live puppet in the role is snapped back to
     * the seat; otherwise a sitting, gravity-free actor is spawned there.
     */
    static CastEntity seatCast(StorySession s, String name, CastRole role, int variant,
                               Vec3 seat, float yaw) {
        CastEntity have = cast(s, name);
        Vec3 at = s.at(seat.x, seat.y, seat.z);
        if (have != null) {
            // Snap a drifted puppet back to its seat.
            if (have.position().distanceToSqr(at) > 0.01) {
                have.moveTo(at.x, at.y, at.z, yaw, 0);
            }
            return have;
        }
        ServerLevel level = s.level();
        SetGuard.ensure(level, at, 1);
        CastEntity c = CastEntity.spawn(level, role, variant, at.x, at.y, at.z, yaw);
        c.setScene(s.id);
        c.setActor(true);
        c.setNoGravity(true);
        c.setPoseKey("sit");
        c.setYHeadRot(yaw);
        c.yBodyRot = yaw;
        return put(s, name, c);
    }

    /** Localized bark key for a dialogue line */
    static Component line(String key) {
        return Component.translatable("dialogue.melmelix.lostintime." + key);
    }

    /** Bark from a cast head to every participant */
    static void say(StorySession s, CastEntity who, String key, int ticks) {
        say(s, who, key, ticks, ticks);
    }

    /** Bark a line: the bubble shows for {@code ticks}, each player is held for {@code hold}. */
    static void say(StorySession s, CastEntity who, String key, int ticks, int hold) {
        if (who == null) return;
        Component line = line(key);
        for (ServerPlayer p : s.present()) {
            Dialogue.say(p, who, line, ticks);
            StoryHold.line(p, hold);
        }
    }

    /** Quiet actionbar sting — a door noise, a step, landing weight */
    static void hint(StorySession s, String key) {
        Component c = Component.translatable(
                "message.melmelix.lostintime." + key)
                .withStyle(net.minecraft.ChatFormatting.AQUA);
        for (ServerPlayer p : s.present()) p.displayClientMessage(c, true);
    }

    /** The same quiet cue for ONE player. */
    static void hint(ServerPlayer p, String key) {
        p.displayClientMessage(Component.translatable("message.melmelix.lostintime."
                + key).withStyle(net.minecraft.ChatFormatting.AQUA), true);
    }

    /**
     * True once every present player is ready ({@link StorySession#allPresent}).
     * While nobody is ready, shows {@code hintKey} periodically.
     */
    static boolean allIn(StorySession s, Predicate<ServerPlayer> ready, String hintKey) {
        boolean any = false;
        for (ServerPlayer p : s.present()) if (ready.test(p)) { any = true; break; }
        if (!any) {
            // The hint fires once every 100 scene-step ticks, at offset 20, and only while no
            // present player is ready.
            if (hintKey != null && s.stepTicks() % 100 == 20) hint(s, hintKey);
            return false;
        }
        // Once at least one player is ready, the answer is left to the session's own all-present
        // check.
        return s.allPresent(ready, null);
    }

    /** A timed cue inside a beat */
    record Beat(int at, String who, String key, int show) {}

    /** A beat with no fixed bubble duration. */
    static Beat b(int at, String who, String key) {
        return new Beat(at, who, key, 0);
    }

    /** Timelines per beat array (by identity), built lazily. */
    private static final Map<Beat[], Pacing.Timeline> TIMELINES = new java.util.IdentityHashMap<>();

    /** The pacing timeline for a beat script, built once from its cue times and line keys
     *  and shared by {@link #beats} (bubbles) and {@link #clock} (scene time). */
    static synchronized Pacing.Timeline timeline(Beat[] beats, int end) {
        // Cue times and keys are read only once, the first time. Changing the array afterwards
        // does not change its cached timeline.
        return TIMELINES.computeIfAbsent(beats, bs -> {
            int[] at = new int[bs.length];
            String[] keys = new String[bs.length];
            for (int i = 0; i < bs.length; i++) {
                at[i] = bs[i].at();
                keys[i] = "dialogue.melmelix.lostintime." + bs[i].key();
            }
            return new Pacing.Timeline(end, at, keys);
        });
    }

    /**
     * Run whatever beats start at scene time {@code t}. A beat's {@code show} is a
     * minimum bubble duration; 0 uses the timeline's or a gap-derived one.
     */
    static void beats(StorySession s, Beat[] beats, int t) {
        if (t < 0) return;
        // No timeline is built here; if timeline() was never called for this array, the gap rule
        // below is used.
        Pacing.Timeline tl = TIMELINES.get(beats);
        for (int i = 0; i < beats.length; i++) {
            Beat b = beats[i];
            if (b.at() != t) continue;
            int show = tl != null ? tl.showAt(t) : 0;
            if (show <= 0) {
                // The gap to the next beat (at least 30), or 80 for the last line.
                show = (i + 1 < beats.length) ? Math.max(30, beats[i + 1].at() - b.at()) : 80;
            }
            if (b.show() > 0) show = Math.max(show, b.show());
            // The last line alone may shrink to its read time.
            int hold = show;
            if (i == beats.length - 1) {
                // The last line's bubble and hold are capped at its read time. They never grow
                // past the show computed above.
                hold = Math.min(show, Pacing.readTicks("dialogue.melmelix.lostintime."
                    + b.key()));
                show = hold; // bubble and hold agree
            }
            say(s, cast(s, b.who()), b.key(), show, hold);
        }
    }

    /** Advances the session's tick counter {@code t} and returns its previous value. */
    static int clock(StorySession s) {
        int t = s.data().getInt("t");
        s.data().putInt("t", t + 1);
        return t;
    }

    /** Timeline variant — advances the real clock, returns the scene time and stashes it in {@code st} when non-negative. */
    static int clock(StorySession s, Beat[] beats, int end) {
        // Real ticks keep counting under "t". The timeline maps them to scene time, and a negative
        // result is treated as not a scene tick and is not stashed.
        int real = s.data().getInt("t");
        s.data().putInt("t", real + 1);
        int t = timeline(beats, end).scene(real);
        // A negative scene time leaves the previous "st" in place, so now() keeps the last valid
        // value.
        if (t >= 0) s.data().putInt("st", t);
        return t;
    }

    /** Scene time last stashed by {@link #clock}. */
    static int now(StorySession s) {
        return s.data().getInt("st");
    }

    /** Last real tick the timeline needs. */
    static int realEnd(Beat[] beats, int end) {
        return timeline(beats, end).realEnd();
    }

    /** Server access for cosmetic world reads */
    static MinecraftServer server(StorySession s) {
        return s.server();
    }
}
