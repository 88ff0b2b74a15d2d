package com.melmelix.bureau.interior;

import com.melmelix.bureau.Bureau;
import com.melmelix.bureau.BureauLayout;
import com.melmelix.cast.CastEntity;
import com.melmelix.cast.CastRole;
import com.melmelix.cast.CastTalk;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/** Headquarters crew. Zones near a player are spawned and kept alive; zones
 *  nobody has been near for a while are cleared again. */
@EventBusSubscriber(modid = "melmelix")
public final class HqPeople {

    /**
     * Prefix shared by every crew scene tag; key() builds the same prefix inline, so the two must
     * stay in step.
     */
    static final String SCENE = "hq:";

    /** How close a player must be to a zone's box: laterally and vertically. */
    private static final int NEAR_H = 24;
    /**
     * The zone box is widened by NEAR_H on x and z and by NEAR_V on y; the far edges also add 1 so
     * the whole last block counts.
     */
    private static final int NEAR_V = 10;
    /** Grace period before a zone is cleared. */
    private static final long LINGER = 20L * 60L;

    /**
     * Static holder only; never instantiated.
     */
    private HqPeople() {}

    /** Zone key -> game time a player was last near it. */
    private static final Map<String, Long> active = new ConcurrentHashMap<>();

    /**
     * Scene prefix for a zone, from its box's low corner, e.g. a box at (10,64,-3) gives
     * "hq:10,64,-3:". The trailing colon keeps "hq:1,2,3:" from matching a zone at "hq:1,2,30".
     */
    static String key(BureauLayout.Zone z) {
        BureauLayout.Box b = z.box();
        return "hq:" + b.x0() + "," + b.y0() + "," + b.z0() + ":";
    }

    /**
     * Linear scan over all zones; returns null when no zone has this key.
     */
    private static BureauLayout.Zone byKey(String key) {
        for (BureauLayout.Zone z : BureauLayout.zones())
            if (key(z).equals(key)) return z;
        return null;
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent ev) {
        // Both maps are static, so without clearing them a later server start in the same process
        // would inherit stale zones and entity state.
        active.clear();
        state.clear();
    }
    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post ev) {
        // Only server levels that Bureau accepts; client ticks and other dimensions return at
        // once.
        if (!(ev.getLevel() instanceof ServerLevel level) || !Bureau.isLevel(level)) return;
        long now = level.getGameTime();

        // Every 40 ticks each player marks nearby zones active and tops up their crew, so a zone
        // is refreshed while anyone stays close.
        if (now % 40 == 0) {
            for (ServerPlayer p : level.players()) {
                for (BureauLayout.Zone z : BureauLayout.zones()) {
                    BureauLayout.Box b = z.box();
                    if (p.getX() >= b.x0() - NEAR_H && p.getX() <= b.x1() + 1 + NEAR_H
                            && p.getZ() >= b.z0() - NEAR_H && p.getZ() <= b.z1() + 1 + NEAR_H
                            && p.getY() >= b.y0() - NEAR_V && p.getY() <= b.y1() + 1 + NEAR_V) {
                        active.put(key(z), now);
                        ensure(level, z);
                    }
                }
            }
        }
        // Offset 100 keeps the sweep off the ticks that the 40-tick pass uses. A zone is cleared
        // once 1200 ticks (LINGER) pass with no player near it.
        if (now % 200 == 100) {
            for (var e : active.entrySet()) {
                if (now - e.getValue() > LINGER) {
                    BureauLayout.Zone z = byKey(e.getKey());
                    if (z != null) clear(level, z);
                    // Removing during iteration is allowed because the map is a ConcurrentHashMap.
                    active.remove(e.getKey());
                }
            }
        }
        // Life runs every 10 ticks, offset by 5 so it never shares a tick with the other two
        // passes.
        if (now % 10 == 5) {
            for (String k : active.keySet()) {
                BureauLayout.Zone z = byKey(k);
                if (z != null) life(level, z, now);
            }
        }
    }

    /**
     * Search box is the zone box grown by 2 laterally, 1 below and 2 above, plus 1 on the far
     * edges, so members standing just outside still count.
     */
    private static AABB box(BureauLayout.Zone z) {
        BureauLayout.Box b = z.box();
        return new AABB(b.x0() - 2, b.y0() - 1, b.z0() - 2,
                b.x1() + 3, b.y1() + 2, b.z1() + 3);
    }

    /**
     * Post index -> entity for a zone, parsed from the scene suffix after the key. A suffix that
     * does not parse, or a second entity on the same index, is discarded, so at most one entity
     * holds each post.
     */
    private static Map<Integer, CastEntity> present(ServerLevel level, BureauLayout.Zone z) {
        String k = key(z);
        Map<Integer, CastEntity> out = new HashMap<>();
        for (CastEntity e : level.getEntitiesOfClass(CastEntity.class, box(z),
                c -> c.scene().startsWith(k))) {
            int i;
            try { i = Integer.parseInt(e.scene().substring(k.length())); }
            catch (NumberFormatException ex) { e.discard(); continue; }
            if (out.putIfAbsent(i, e) != null) e.discard();
        }
        return out;
    }

    /** Spawn every post the grid has that nobody is at yet. */
    static void ensure(ServerLevel level, BureauLayout.Zone z) {
        HqGrid g = HqPlan.grid(z);
        // Gathered before the loop, so an index is only skipped when it was already held at that
        // moment.
        Map<Integer, CastEntity> have = present(level, z);
        List<HqGrid.Post> posts = g.posts;
        for (int i = 0; i < posts.size(); i++) {
            if (have.containsKey(i)) continue;
            HqGrid.Post p = posts.get(i);

            // Only spawn where entities are already ticking.
            BlockPos at = BlockPos.containing(p.x(), p.y(), p.z());
            // Skipping here is not final; the 40-tick pass retries once the chunk ticks.
            if (!level.isPositionEntityTicking(at)) continue;

            CastRole role = CastRole.byId(p.role());
            // Spawns only when byId returns a role whose id equals the post's role; any other
            // result is skipped.
            if (role.id().equals(p.role())) {
                CastEntity e = CastEntity.spawn(level, role, p.variant(),
                        p.x(), p.y(), p.z(), p.yaw());
                // The scene suffix is the post index, which present() later parses back.
                e.setScene(key(z) + i);
                e.setPoseKey(p.pose());
                switch (p.mode()) {
                    case 1 -> e.setActor(true);   // pinned; life() walks her
                    case 2 -> e.setWander(p.value());
                    default -> {
                        if (p.seated()) { e.setActor(true); e.setNoGravity(true); }
                    }
                }
                // One held prop, chosen by role and pose.
                ItemStack held = held(role, p.pose());
                if (!held.isEmpty()) {
                    e.setItemSlot(EquipmentSlot.MAINHAND, held);
                    // Zero drop chance means the prop never falls as an item.
                    e.setDropChance(EquipmentSlot.MAINHAND, 0f);
                }
                // Settings above are applied before the entity joins the level.
                level.addFreshEntity(e);
            }
        }
    }

    /** Something for the hands: one obvious prop. */
    private static ItemStack held(CastRole role, String pose) {
        // Outside the "hold" pose only tinkerers get a prop, a clock; everyone else has empty
        // hands.
        if (!"hold".equals(pose))
            return role == CastRole.HQ_TINKERER ? new ItemStack(Items.CLOCK) : ItemStack.EMPTY;
        return switch (role) {
            case HQ_CLERK -> new ItemStack(Items.PAPER);
            case HQ_ARCHIVIST -> new ItemStack(Items.BOOK);
            default -> new ItemStack(Items.WRITABLE_BOOK);
        };
    }

    /** Remove everyone in the zone along with their life state. */
    static void clear(ServerLevel level, BureauLayout.Zone z) {
        // The life state is dropped along with the entity, so a later spawn starts fresh.
        for (CastEntity e : present(level, z).values()) { state.remove(e.getUUID()); e.discard(); }
    }

    /**
     * A small life. Walkers loop their route; sitters shift between desk, eating
     * and talking poses, and analysts at desks sometimes walk off and come back;
     * standers switch between a few gestures.
     */
    private static final String[] DESK  = {"sit_type", "sit_type", "sit_type",
            "sit_cards", "sit_drink", "sit_chat", "sit_idle"};
    /**
     * Repeats in DESK and TABLE weight the random pick toward those poses.
     */
    private static final String[] TABLE = {"sit_eat", "sit_chat", "sit_drink", "sit_idle", "sit_eat"};

    /** Per-entity life state, indexed by UUID: {phase, nextEvent, lastOk}. */
    private static final Map<UUID, long[]> state = new ConcurrentHashMap<>();

    private static void life(ServerLevel level, BureauLayout.Zone z, long now) {
        HqGrid g = HqPlan.grid(z);
        var r = level.getRandom();
        for (var entry : present(level, z).entrySet()) {
            int i = entry.getKey();
            CastEntity e = entry.getValue();
            // Posts are matched by index, so an entity whose index is past the current post list
            // is left alone.
            if (i >= g.posts.size() || !e.isAlive()) continue;
            HqGrid.Post p = g.posts.get(i);
            // A new entity first acts 40–439 ticks from now; lastOk starts at now.
            long[] st = state.computeIfAbsent(e.getUUID(),
                    u -> new long[]{0, now + 40 + r.nextInt(400), now});

            // Mode 1 walkers use st[0] as a route index; value() selects the route.
            if (p.mode() == 1) { walk(e, g.routes.get(p.value()), st, now, r); continue; }
            if (!p.seated()) {
                // Standers now and then swap hands behind the back for crossed arms.
                if (p.mode() == 0 && now >= st[1]) {
                    String k = e.poseKey();
                    if ("behind".equals(k) || "crossed".equals(k))
                        e.setPoseKey(r.nextInt(3) == 0 ? ("behind".equals(k) ? "crossed" : "behind") : k);
                    st[1] = now + 400 + r.nextInt(800);
                }
                continue;
            }
            seated(e, p, g, st, now, r);
        }
    }

    private static void walk(CastEntity e, double[][] route, long[] st, long now, RandomSource r) {
        if (route.length == 0) return;
        // floorMod keeps the index in range even if the stored phase is larger than the route.
        int at = Math.floorMod(st[0], route.length);
        double[] w = route[at];
        if (e.walking()) {                       // mid-flight: wait, with a limit
            // After 900 ticks stuck mid-walk the walker jumps to the current waypoint.
            if (now - st[2] > 60 * 15) { e.teleportTo(w[0], w[1], w[2]); st[2] = now; }
            return;
        }
        // st[1] is the earliest tick the walker may leave.
        if (now < st[1]) return;                // hold a beat at the waypoint
        // Snap to the waypoint if the walker ended up far from it.
        if (e.distanceToSqr(w[0], w[1], w[2]) > 3.0 * 3.0 && (now - st[2]) > 60 && st[2] != 0
                && (now - st[2]) < 60 * 15 && e.distanceToSqr(w[0], w[1], w[2]) > 8.0 * 8.0)
            e.teleportTo(w[0], w[1], w[2]);
        // The next waypoint wraps back to the first after the last.
        st[0] = (at + 1) % route.length;
        double[] n = route[(int) st[0]];
        e.walkTo(n[0], n[1], n[2], 0.6);
        // 60 to 259 ticks of pause before moving on.
        st[1] = now + 60 + r.nextInt(200);      // a beat at each corner
        st[2] = now;
    }

    private static void seated(CastEntity e, HqGrid.Post p, HqGrid g, long[] st, long now, RandomSource r) {
        // st = {phase, nextEvent, lastOk}.
        // Phase: 0 idle at home, 1 crossing to someone, 2 chatting, 3 heading home.
        int phase = (int) st[0];
        // Only typing or card posts count as desks; others use the TABLE poses.
        boolean desk = p.pose().equals("sit_type") || p.pose().equals("sit_cards");

        switch (phase) {
            case 0 -> {
                // Phase 0 wakes only when st[1] has come.
                if (now < st[1]) return;
                // Occasionally an analyst at a desk gets up and goes to a route
                // waypoint, unless a nearby player is talking to them.
                if ((e.role() == CastRole.HQ_ANALYST || e.role() == CastRole.HQ_ANALYST_F)
                        && desk && r.nextInt(6) == 0 && !g.routes.isEmpty()
                        && !nearPlayerTalk(e)) {
                    double[][] route = g.routes.get(r.nextInt(g.routes.size()));
                    double[] w = route[r.nextInt(route.length)];
                    // Only nearby waypoints on the same floor.
                    Vec3 to = new Vec3(w[0], w[1], w[2]);
                    // Within 30 blocks, and less than 2 blocks of height from the post so the
                    // waypoint is on the same floor.
                    if (to.distanceToSqr(e.position()) < 30 * 30 && Math.abs(w[1] - p.y()) < 2) {
                        e.setNoGravity(false);   // let them come down off the stool
                        e.setPoseKey("");
                        e.walkTo(w[0], w[1], w[2], 0.55);
                        st[0] = 1;
                        st[2] = now;
                        return;
                    }
                }
                String[] set = desk ? DESK : TABLE;
                e.setPoseKey(r.nextInt(3) == 0 ? p.pose() : set[r.nextInt(set.length)]);
                // Next pose change 300 to 1199 ticks later.
                st[1] = now + 60 * 5 + r.nextInt(60 * 15);
            }
            case 1 -> {                                     // reached them
                // Phases 1 and 3 wait for the walk to end, but no more than 600 ticks.
                if (e.walking() && now - st[2] <= 600) return;
                st[0] = 2;
                // Chats last 100 to 339 ticks.
                st[1] = now + 5 * 20 + r.nextInt(12 * 20);
                e.setPoseKey(r.nextBoolean() ? "crossed" : "");
            }
            case 2 -> {                                     // done talking
                if (now < st[1]) return;
                e.setPoseKey("");
                // Floored y sends them to the floor under the post; the snap at home restores the
                // exact height.
                e.walkTo(p.x(), Math.floor(p.y()), p.z(), 0.55);
                st[0] = 3;
                st[2] = now;
            }
            default -> {                                    // home
                if (e.walking() && now - st[2] <= 600) return;
                e.setPost(p.x(), p.y(), p.z(), p.yaw());    // snap onto the post
                e.setDeltaMovement(Vec3.ZERO);
                // Gravity is off again so a seated pose stays on the stool.
                e.setNoGravity(true);
                e.setPoseKey(p.pose());
                st[0] = 0;
                // Next event 600 to 1799 ticks later.
                st[1] = now + 30 * 20 + r.nextInt(1200);
            }
        }
    }

    /** A player within six blocks is talking to this entity right now. */
    private static boolean nearPlayerTalk(CastEntity e) {
        // Assumes the entity is in a server level; only players within 6 blocks are checked.
        for (ServerPlayer p : ((ServerLevel) e.level()).players())
            if (p.distanceToSqr(e) < 6 * 6
                    && CastTalk.talkingTo(p, e)) return true;
        return false;
    }

}
