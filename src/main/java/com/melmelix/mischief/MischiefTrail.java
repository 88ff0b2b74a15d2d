/*
 * Runs a per-player trail of five steps, where each player's step comes from which progress marks
 * they hold, and drives the world objects for each step from one server tick handler. Every tick
 * it advances the shared chase and checks live illusions for contact. Every fifth tick it scans
 * players: it sends a group into a scene when one of them reaches a landmark, keeps the library
 * card alive while someone needs it, and spawns ambient illusions on a random timer. State shared
 * across players lives in static fields: one card, one chase with its set of followers, the live
 * illusion list, and per-player timers and taunt counters. Server stop discards every spawned
 * entity and empties the maps, and logout forgets a player's illusion timer.
 */
package com.melmelix.mischief;

import com.melmelix.cast.CastEntity;
import com.melmelix.cast.CastRole;
import com.melmelix.cinema.SceneCam;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.mischief.accel.MischiefRegistry;
import com.melmelix.mischief.nyc.NycCity;
import com.melmelix.pointbreak.jotun.TricksterEntity;
import com.melmelix.story.ChapterProgress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The trail: Grand Central sighting, the access card in the library, the chase after the Scientist,
 * the lab, and the roof. Along the way ambient Loki illusions appear near the player and burst when
 * walked into.
 *
 * Everything on the trail only runs while the invasion stage is 0. Spawned entities carry the tag
 * "melmelix_gom_trail".
 */
@EventBusSubscriber(modid = "melmelix")
public final class MischiefTrail {
    // ---- marks ----
    static final String TRAIL  = "gom.trail";   // the trail has started
    static final String CLUE1  = "gom.clue1";
    static final String CLUE2  = "gom.clue2";   // card won
    static final String CHASE  = "gom.chase";   // the runner reached the end of his route
    static final String LAB    = "gom.lab";
    static final String TRACED = "gom.traced";  // the trail is closed

    // ---- sub-stages ----
    static final int S_GCT = 0, S_LIB = 1, S_CHASE = 2, S_LAB = 3, S_ROOF = 4;

    /**
     * Leftover cards and runners are found by scanning for this tag, and illusions carry it too.
     */
    private static final String TAG = "melmelix_gom_trail";

    private MischiefTrail() {}

    // =====================================================================
    //  state
    // =====================================================================
    static boolean trailing(ServerPlayer p) {
        // True from begin() until abort() or traced() sets TRACED; reset() clears both marks, so a
        // reset without a restart leaves it false.
        return ChapterProgress.hasMark(p, TRAIL) && !ChapterProgress.hasMark(p, TRACED);
    }

    /**
     * The step is the first missing mark, checked in a fixed order, so a later mark set without
     * the earlier ones is ignored. Example: with CLUE1 and CLUE2 set but not CHASE the result is
     * S_CHASE, even if LAB is also set.
     */
    static int sub(ServerPlayer p) {
        if (!ChapterProgress.hasMark(p, CLUE1)) return S_GCT;
        if (!ChapterProgress.hasMark(p, CLUE2)) return S_LIB;
        if (!ChapterProgress.hasMark(p, CHASE)) return S_CHASE;
        if (!ChapterProgress.hasMark(p, LAB))   return S_LAB;
        return S_ROOF;
    }

    static String hudStep(ServerPlayer p) {
        // Any value past S_LAB, which sub() only gives as S_ROOF, maps to the roof key.
        return switch (sub(p)) {
            case S_GCT -> "trail_gct";
            case S_LIB -> "trail_lib";
            case S_CHASE -> "trail_chase";
            case S_LAB -> "trail_lab";
            default -> "trail_roof";
        };
    }

    /** Where the trail aims: the concourse, the library, the chase's live runner or the tower, the lab, the roof. */
    static Object[] waypoint(ServerPlayer p) {
        // Each result is a two-element array: the target position first, then a short label.
        switch (sub(p)) {
            case S_GCT:
                return new Object[] { NycCity.landmark("grand_central_concourse"), "concourse" };
            case S_LIB:
                return new Object[] { NycCity.landmark("public_library"), "library" };
            case S_CHASE:
                // The chase is shared, so every player on the chase step is pointed at the same
                // runner; with no live runner the tower landmark is used instead.
                if (chase != null && chase.runner != null && !chase.runner.isRemoved()) {
                    Vec3 r = chase.runner.position();
                    // Snaps to the centre of the runner's block, 1.2 above its floored feet: a
                    // runner at (10.7, 64.3, -3.2) gives (10.5, 65.2, -3.5).
                    return new Object[] { new Vec3(Math.floor(r.x) + 0.5, Math.floor(r.y) + 1.2, Math.floor(r.z) + 0.5), "scientist" };
                }
                return new Object[] { NycCity.landmark("tower"), "tower" };
            case S_LAB:
                // Below y 80 the marker points at the lobby; at or above it, at the upper
                // penthouse.
                return new Object[] { p.getY() < 80.0 ? NycCity.landmark("tower_lobby")
                        : NycCity.landmark("tower_penthouse_upper"), "lab" };
            default:
                return new Object[] { NycCity.landmark("tower_roof_accelerator"), "roof" };
        }
    }

    // =====================================================================
    //  entry points
    // =====================================================================
    /** Starts the trail. */
    static void begin(ServerPlayer p) {
        // Only TRAIL is set here and the step marks are left alone, so sub() resumes wherever
        // earlier marks say.
        ChapterProgress.setMark(p, TRAIL);
        MischiefScenes.comms(p, "analyst", "trail.start", 200);
        // schedule the first illusion
        NEXT_ILLUSION.put(p.getUUID(), p.server.getTickCount() + 500);
    }

    /** The raid moved on: the trail closes and the rally takes over. */
    static void abort(ServerPlayer p) {
        // Sets TRACED only, so sub() still reports the step the player had reached.
        ChapterProgress.setMark(p, TRACED); // closes trailing()
        MischiefScenes.comms(p, "director", "rally_open", 160);
    }

    /** Marks every step of the trail as done. */
    static void traced(ServerPlayer p) {
        // Setting all four step marks plus TRACED makes sub() return S_ROOF and trailing() return
        // false at once.
        for (String m : new String[] { CLUE1, CLUE2, CHASE, LAB, TRACED }) ChapterProgress.setMark(p, m);
    }

    /** Clears the whole trail, optionally starting it again. */
    static void reset(ServerPlayer p, boolean again) {
        // TRAIL is cleared apart from the loop so that it alone can be set again below; with again
        // true the player ends with only TRAIL, and sub() gives S_GCT.
        ChapterProgress.clearMarks(p.server, p.getUUID(), TRAIL);
        for (String m : new String[] { CLUE1, CLUE2, CHASE, LAB, TRACED }) {
            ChapterProgress.clearMarks(p.server, p.getUUID(), m);
        }
        if (again) ChapterProgress.setMark(p, TRAIL);
    }

    // =====================================================================
    //  illusions
    // =====================================================================
    private static final Map<UUID, Integer> NEXT_ILLUSION = new HashMap<>();
    /**
     * Running taunt count per player, shared by ambient illusions and chase decoys; logout leaves
     * it in place, so numbering carries on until the server stops.
     */
    private static final Map<UUID, Integer> TAUNTS = new HashMap<>();
    /**
     * Every illusion spawned through illusion(), checked each tick for contact; entries leave once
     * the entity is gone or has burst.
     */
    private static final List<TricksterEntity> ILLUSIONS = new ArrayList<>();
    /**
     * A single card serves every player on the library step.
     */
    private static ItemEntity card;
    /**
     * At most one chase runs at a time; players who reach the chase step later join its who set
     * instead of starting another.
     */
    private static Chase chase;

    private static final int TAUNTS_N = 8;      // loki.taunt.1..8
    private static final int ILLUSION_LIFE = 170; // ~8.5s

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Chase movement and illusion contact run every tick so that shoves and bursts react at
        // once, while the per-player scans below run only when now % 5 == 1.
        int now = event.getServer().getTickCount();
        ServerLevel level = MischiefInvasion.level(event.getServer());
        // With no level from MischiefInvasion nothing on the trail runs, including the chase and
        // illusions.
        if (level == null) return;
        if (chase != null) chase.tick(level, now);
        if (!ILLUSIONS.isEmpty()) illusions(level);
        if (now % 5 != 1) return; // the cheap scans, 4x/sec
        // Set only by a scanned, free player on the library step; if the only such player is busy
        // or in a camera scene, the card is removed meanwhile.
        boolean libWanted = false;
        for (ServerPlayer p : level.players()) {
            // Players outside the set, with a personal value other than 1, or in spectator mode
            // take no trail step and get no illusions.
            if (!MischiefTrip.inSet(p)) continue;
            if (MischiefInvasion.personal(p) != 1) continue;
            if (p.isSpectator()) continue;
            // once the raid has moved past stage 0, the trail closes
            if (MischiefInvasion.stage(level) != 0) {
                // Abort waits until the player is free of scenes and camera playback, so a running
                // scene is not cut off by the rally message.
                if (!MischiefScenes.busy(p) && !SceneCam.playing(p)) abort(p);
                continue;
            }
            if (MischiefScenes.busy(p) || SceneCam.playing(p)) continue;
            // Arrow cases never fall through; a case that starts a scene ends with continue, which
            // also skips the ambient illusion below.
            int s = sub(p);
            switch (s) {
                case S_GCT -> {
                    Vec3 c = NycCity.landmark("grand_central_concourse");
                    // Needs a horizontal distance under 18 and a height within 7 of the concourse
                    // point; the group within 30 blocks on the same step joins the sighting.
                    if (c != null && near(p, c, 18, 7)) {
                        MischiefPrelude.sighting(level, group(level, p, S_GCT, 30));
                        continue;
                    }
                }
                case S_LIB -> {
                    libWanted = true;
                    // library() returns true only on the scan in which the card is taken.
                    if (library(level, p)) continue;
                }
                case S_CHASE -> {
                    // The first player scanned on this step creates the chase from their own
                    // position. This case never continues, so ambient illusions still appear
                    // during the chase below y 76.
                    if (chase == null) chase = new Chase(level, p);
                    else chase.who.add(p.getUUID());
                }
                case S_LAB -> {
                    Vec3 c = NycCity.landmark("tower_penthouse_upper");
                    // The lab scene needs y between 266.5 and 276, and a position within 13 blocks
                    // horizontally and 4 vertically of the upper penthouse point.
                    if (c != null && p.getY() >= 266.5 && p.getY() < 276 && near(p, c, 13, 4)) {
                        MischiefPrelude.lab(level, group(level, p, S_LAB, 20));
                        continue;
                    }
                }
                default -> {
                    Vec3 a = NycCity.landmark("tower_roof_accelerator");
                    // The roof scene needs y at least 276.5, above the lab band, and a position
                    // within 26 blocks horizontally and 12 vertically of the accelerator; its
                    // group reaches 40 blocks.
                    if (a != null && p.getY() >= 276.5 && near(p, a, 26, 12)) {
                        MischiefPrelude.spectacle(level, group(level, p, S_ROOF, 40));
                        continue;
                    }
                }
            }
            // Ambient illusions only come on the first three steps and below y 76.
            if (s != S_LAB && s != S_ROOF && p.getY() < 76) ambient(level, p, now);
        }
        // the card only exists while someone is on the library step
        if (!libWanted && card != null) dropCard();
    }

    /**
     * A cylinder test, strict on both bounds. Example: 12 blocks across and 6 up from c passes
     * near(p, c, 18, 7), but 8 up fails.
     */
    static boolean near(ServerPlayer p, Vec3 c, double r, double dy) {
        return Math.hypot(p.getX() - c.x, p.getZ() - c.z) < r && Math.abs(p.getY() - c.y) < dy;
    }

    /** The player plus every nearby player on the same step who is free for a scene. */
    static List<ServerPlayer> group(ServerLevel level, ServerPlayer p, int s, double r) {
        // p is always first even if busy; the o != p check keeps it from appearing twice, and the
        // others must share step s and be within r blocks.
        List<ServerPlayer> out = new ArrayList<>();
        out.add(p);
        for (ServerPlayer o : level.players()) {
            if (o != p && o.distanceTo(p) < r && MischiefInvasion.personal(o) == 1
                    && sub(o) == s && !MischiefScenes.busy(o) && !SceneCam.playing(o)) out.add(o);
        }
        return out;
    }

    private static void ambient(ServerLevel level, ServerPlayer p, int now) {
        Integer next = NEXT_ILLUSION.get(p.getUUID());
        // A player seen for the first time waits 300 ticks rather than getting an illusion at
        // once.
        if (next == null) { NEXT_ILLUSION.put(p.getUUID(), now + 300); return; }
        if (now < next) return;
        // The next time is set before any spawn attempt, so a failed placement still waits the
        // full 520 to 839 ticks.
        NEXT_ILLUSION.put(p.getUUID(), now + 520 + level.random.nextInt(320));
        // an illusion ahead of the player and a little to the side
        Vec3 look = p.getLookAngle().multiply(1, 0, 1);
        // Looking straight up or down leaves no horizontal direction, so this attempt is dropped.
        if (look.lengthSqr() < 0.0001) return;
        look = look.normalize();
        // The offset is perpendicular to the flattened look and scaled between -3 and 3 blocks;
        // the target lies 10 to 14 blocks ahead plus that offset.
        Vec3 side = new Vec3(-look.z, 0, look.x).scale((level.random.nextDouble() - 0.5) * 6.0);
        Vec3 want = p.position().add(look.scale(10.0 + level.random.nextDouble() * 4.0)).add(side);
        Vec3 at = MischiefScenes.spot(level, want, 3);
        if (at == want || Math.abs(at.y - p.getY()) > 3.0) return; // no usable floor there
        if (illusion(level, at, MischiefScenes.yaw(at, p.position()), ILLUSION_LIFE) != null) {
            // The count starts at 1 per player and the key cycles 1..8, so the ninth taunt plays
            // taunt.1 again: 1 + (9 - 1) % 8 = 1.
            int n = TAUNTS.merge(p.getUUID(), 1, Integer::sum);
            MischiefScenes.comms(p, "loki", "taunt." + (1 + (n - 1) % TAUNTS_N), 110);
        }
    }

    /** Spawns one tagged Loki illusion holding the staff; returns null if none could be spawned. */
    static TricksterEntity illusion(ServerLevel level, Vec3 at, float yaw, int life) {
        TricksterEntity c = TricksterEntity.illusion(level, at, yaw, -1, life);
        // When no entity comes back, nothing is equipped, tracked or sounded.
        if (c == null) return null;
        c.setItemSlot(EquipmentSlot.MAINHAND, MischiefScenes.staff());
        c.setCustomName(Component.translatable("entity.melmelix.mischief.loki"));
        c.addTag(TAG);
        ILLUSIONS.add(c);
        level.playSound(null, at.x, at.y + 1, at.z, MischiefRegistry.ILLUSION.get(), SoundSource.NEUTRAL, 1.0f, 1.0f);
        return c;
    }

    private static void illusions(ServerLevel level) {
        Iterator<TricksterEntity> it = ILLUSIONS.iterator();
        while (it.hasNext()) {
            TricksterEntity c = it.next();
            // Entities already gone from the world leave tracking without a burst.
            if (c.isRemoved()) { it.remove(); continue; }
            for (ServerPlayer p : level.players()) {
                if (p.isSpectator()) continue;
                // The first non-spectator in reach bursts it, and break stops the player loop
                // because the illusion is already out of the list.
                if (p.distanceToSqr(c) < 5.76) { // 2.4 blocks - walked into the illusion
                    burst(level, c);
                    it.remove();
                    break;
                }
            }
        }
    }

    /** Pops an illusion with a puff and a sound. */
    static void burst(ServerLevel level, TricksterEntity c) {
        MischiefScenes.puff(level, c.position());
        level.playSound(null, c.getX(), c.getY() + 1, c.getZ(), MischiefRegistry.ILLUSION.get(), SoundSource.NEUTRAL, 1.0f, 0.75f);
        // The entity is discarded but not taken out of ILLUSIONS here; illusions() removes it
        // through its iterator, and any other leftover entry falls to its isRemoved() check.
        c.discard();
    }

    // =====================================================================
    //  the card in the library
    // =====================================================================
    private static boolean library(ServerLevel level, ServerPlayer p) {
        Vec3 lib = NycCity.landmark("public_library");
        if (lib == null) return false;
        // Farther away nothing happens, but libWanted was already set for this player, so an
        // existing card stays.
        if (!near(p, lib, 48, 12)) return false;
        // A missing or discarded card is replaced before the pickup check, so the new card can be
        // taken on the same scan.
        if (card == null || card.isRemoved()) placeCard(level, lib);
        // The card is taken by standing within 2 blocks (distance squared 4), since normal pickup
        // is turned off for it.
        if (card != null && p.distanceToSqr(card) <= 4.0) {
            Vec3 c = card.position();
            dropCard();
            level.playSound(null, c.x, c.y, c.z, SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.8f, 1.2f);
            level.playSound(null, c.x, c.y, c.z, MischiefRegistry.REVEAL.get(), SoundSource.NEUTRAL, 1.0f, 1.0f);
            // Every free player on the library step within 40 blocks gets CLUE2 together with p,
            // which moves them all to S_CHASE.
            List<ServerPlayer> who = group(level, p, S_LIB, 40);
            for (ServerPlayer o : who) {
                ChapterProgress.setMark(o, CLUE2);
                o.sendSystemMessage(Component.translatable("message.melmelix.mischief.card").withStyle(ChatFormatting.AQUA));
                MischiefScenes.comms(o, "analyst", "trail.card", 170);
            }
            // the runner starts once the card is taken
            if (chase == null) chase = new Chase(level, p);
            // Group members join the who set even when a chase already runs; the set keeps it free
            // of duplicates.
            who.forEach(o -> chase.who.add(o.getUUID()));
            return true;
        }
        return false;
    }

    private static void placeCard(ServerLevel level, Vec3 lib) {
        // A tagged card left within 10 blocks of the library is adopted when the static reference
        // is empty, and every other tagged copy is discarded.
        for (ItemEntity old : level.getEntitiesOfClass(ItemEntity.class,
                new AABB(lib, lib).inflate(10), e -> e.getTags().contains(TAG))) {
            if (card == null) card = old; else old.discard();
        }
        // A live adopted card is kept; otherwise a new one goes near the library point offset by
        // (2, 0, -3).
        if (card != null && !card.isRemoved()) return;
        Vec3 at = MischiefScenes.spot(level, lib.add(2, 0, -3), 3);
        ItemStack stack = new ItemStack(Items.PAPER);
        stack.set(DataComponents.CUSTOM_NAME,
                Component.translatable("item.melmelix.mischief.access_card").withStyle(ChatFormatting.AQUA));
        card = new ItemEntity(level, at.x, at.y + 0.1, at.z, stack);
        // No normal pickup and an unlimited lifetime keep the card in place until dropCard()
        // discards it.
        card.setNeverPickUp();
        card.setUnlimitedLifetime();
        card.setGlowingTag(true);
        card.setDeltaMovement(Vec3.ZERO);
        card.addTag(TAG);
        level.addFreshEntity(card);
    }

    private static void dropCard() {
        // The reference is nulled even when the entity is already gone, so placeCard() starts
        // fresh next time.
        if (card != null && !card.isRemoved()) card.discard();
        card = null;
    }

    // =====================================================================
    //  the chase
    // =====================================================================
    /** The runner's route, in city coordinates (x, z). */
    private static final double[][] ROUTE = {
            { -175.5, 50.5 }, { -175.5, 27.5 }, { -175.5, 3.5 },
            { -145.5, 3.5 }, { -110.5, 3.5 }, { -75.5, 3.5 }, { -40.5, 3.5 },
            { -8.5, 3.5 }, { 16.5, 3.5 }, { 31.5, 4.5 }, { 31.5, 10.5 }, { 31.5, 18.5 }, { 31.5, 26.5 }, { 31.5, 35.5 }
    };
    private static final double RUN = 1.3;     // he RUNS
    /**
     * Compared with the distance from the runner to the nearest following player.
     */
    private static final double LOSE = 34.0;   // past this he stops and waits
    private static final double SHOVE = 2.8;   // reach
    /**
     * Values that idx reaches while advancing; decoyed makes each one shed decoys only once per
     * chase.
     */
    private static final Set<Integer> DECOYS = Set.of(2, 5, 8); // shed illusions at these route notches

    private static Vec3 route(int i) {
        // Out-of-range indices clamp to the ends: with 14 notches route(14) is ROUTE[13] and
        // route(-1) is ROUTE[0]. The height passed in is always 64.
        double[] r = ROUTE[Math.max(0, Math.min(ROUTE.length - 1, i))];
        return NycCity.world(r[0], 64, r[1]);
    }

    /** One chase at a time: the Scientist runs the route, sheds decoys and shoves whoever gets close. */
    static final class Chase {
        /**
         * Everyone who joined, in join order; entries are never removed, only filtered in tick().
         */
        final Set<UUID> who = new LinkedHashSet<>();
        CastEntity runner;
        /**
         * idx is the notch being run to, nobody counts ticks with no follower, shoveCd and lostCd
         * are cooldowns in ticks, stuckT counts ticks since the last stuck check, and decoyed is
         * the highest notch that shed decoys, -1 for none.
         */
        int idx, nobody, shoveCd, lostCd, stuckT, decoyed = -1;
        /**
         * Runner position at the last stuck check.
         */
        Vec3 last;

        Chase(ServerLevel level, ServerPlayer p) {
            who.add(p.getUUID());
            // start just past the notch nearest the player when close enough, otherwise at the start
            int start = 0;
            double best = Double.MAX_VALUE;
            for (int i = 0; i < ROUTE.length; i++) {
                double d = route(i).distanceToSqr(p.position());
                if (d < best) { best = d; start = i; }
            }
            // 900 is 30 squared: if the nearest notch is within 30 blocks and is not the first,
            // the runner starts one past it, capped at the second-to-last notch. Example: nearest
            // notch 13 gives min(12, 14) = 12, notch 4 gives 5, and anything farther starts at 0.
            idx = best < 900 && start > 0 ? Math.min(ROUTE.length - 2, start + 1) : 0;
        }

        private void spawn(ServerLevel level) {
            // Tagged cast entities within 64 blocks of the notch are discarded, so a respawn
            // leaves no second runner behind.
            for (CastEntity old : level.getEntitiesOfClass(CastEntity.class,
                    new AABB(route(idx), route(idx)).inflate(64), e -> e.getTags().contains(TAG))) {
                old.discard();
            }
            Vec3 at = MischiefScenes.spot(level, route(idx), 3);
            MischiefTrip.ensure(level, at, 1);
            runner = CastEntity.spawn(level, CastRole.HUB_SCIENTIST, 1, at.x, at.y, at.z,
                    MischiefScenes.yaw(at, route(idx + 1)));
            runner.setActor(true);
            runner.setCustomName(Component.translatable("entity.melmelix.mischief.scientist"));
            runner.addTag(TAG);
            level.addFreshEntity(runner);
            MischiefScenes.puff(level, at);
            last = at;
            // Resetting last and stuckT keeps a fresh spawn from being judged stuck against an old
            // position.
            stuckT = 0;
        }

        void end() {
            if (runner != null && !runner.isRemoved()) runner.discard();
            runner = null;
            // Clearing the shared field lets the next player scanned on the chase step start a new
            // chase.
            chase = null;
        }

        void tick(ServerLevel level, int now) {
            // with nobody on the chase step for 200 ticks, or once the stage moves on, the chase ends
            List<ServerPlayer> on = new ArrayList<>();
            // A member counts only while online, in this level, in the set, with personal value 1
            // and still on the chase step.
            for (UUID id : who) {
                ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
                if (p != null && p.level() == level && MischiefTrip.inSet(p)
                        && MischiefInvasion.personal(p) == 1 && sub(p) == S_CHASE) {
                    on.add(p);
                }
            }
            // A stage other than 0 ends the chase at once; with no followers it ends on the 201st
            // idle tick in a row, and any tick with a follower resets the count.
            if (on.isEmpty() || MischiefInvasion.stage(level) != 0) {
                if (++nobody > 200 || MischiefInvasion.stage(level) != 0) {
                    end();
                }
                return;
            }
            nobody = 0;
            // The runner spawns on the first tick that has a follower, and again whenever it has
            // been removed.
            if (runner == null || runner.isRemoved()) spawn(level);
            // nearest member decides the day
            ServerPlayer q = null;
            double d = Double.MAX_VALUE;
            for (ServerPlayer p : on) {
                // on is not empty here, so q is always set; d is in blocks, not squared.
                double pd = p.distanceTo(runner);
                if (pd < d) { d = pd; q = p; }
            }
            if (shoveCd > 0) shoveCd--;
            if (lostCd > 0) lostCd--;

            // ---- the shove ----
            if (d < SHOVE && shoveCd <= 0) {
                // The 30-tick cooldown only counts down on ticks with a follower present.
                shoveCd = 30;
                Vec3 away = q.position().subtract(runner.position()).multiply(1, 0, 1);
                // A player standing exactly on the runner is pushed along +x.
                away = away.lengthSqr() < 0.0001 ? new Vec3(1, 0, 0) : away.normalize();
                q.setDeltaMovement(away.scale(1.15).add(0, 0.35, 0));
                // hurtMarked has the server send the new velocity to the client, so the shove
                // actually moves the player.
                q.hurtMarked = true;
                ScreenFx.flash(q, 0x5CF27A, 5);
                Vec3 m = runner.position().add(away.scale(0.8));
                level.sendParticles(ParticleTypes.WITCH, m.x, m.y + 1, m.z, 14, 0.2, 0.6, 0.2, 0.05);
                level.playSound(null, m.x, m.y, m.z, MischiefRegistry.ILLUSION.get(), SoundSource.NEUTRAL, 0.8f, 1.4f);
                // Only on ticks divisible by 3, so roughly a third of shoves carry the line.
                if (now % 3 == 0) MischiefScenes.comms(q, "loki", "chase_shove", 80);
            }

            // ---- lost him ----
            if (d > LOSE) {
                // Past 34 blocks the runner halts and waits; the lost message repeats at most once
                // per 400 ticks.
                runner.getNavigation().stop();
                if (now % 10 == 0) runner.face(q.getX(), q.getEyeY(), q.getZ());
                if (lostCd <= 0) {
                    lostCd = 400;
                    on.forEach(p -> MischiefScenes.comms(p, "analyst", "trail.lost", 120));
                }
                last = runner.position();
                // The stuck timer restarts, so waiting is not mistaken for being wedged.
                stuckT = 0;
                return;
            }

            // ---- advance the route ----
            while (idx < ROUTE.length - 1 && horiz(runner.position(), route(idx)) < 2.5) {
                idx++;
                if (DECOYS.contains(idx) && decoyed < idx) {
                    decoyed = idx;
                    decoys(level, q);
                }
            }
            // Reaching the last notch finishes the chase for everyone arrive() counts.
            if (idx >= ROUTE.length - 1 && horiz(runner.position(), route(idx)) < 2.5) {
                arrive(level, on);
                return;
            }
            if (now % 8 == 0) { // re-path, don't spam the navigator every tick
                Vec3 t = route(idx);
                runner.walkTo(t.x, t.y, t.z, RUN);
            }
            // Every 50 ticks, a runner that moved less than 1.2 blocks since the previous check is
            // moved to a floor spot near its target notch.
            if (++stuckT >= 50) {
                if (runner.position().distanceToSqr(last) < 1.2 * 1.2) { // wedged - teleport him to the next notch
                    Vec3 to = MischiefScenes.spot(level, route(idx), 3);
                    MischiefScenes.puff(level, runner.position());
                    runner.getNavigation().stop();
                    runner.moveTo(to.x, to.y, to.z, runner.getYRot(), 0);
                    MischiefScenes.puff(level, to);
                }
                last = runner.position();
                stuckT = 0;
            }
        }

        /** Two illusions on either side, halfway between the runner and the nearest player, plus a taunt. */
        private void decoys(ServerLevel level, ServerPlayer q) {
            // A missing player or one standing on the runner gives no direction, so both cases
            // skip the decoys and the taunt.
            if (q == null) return;
            Vec3 mid = q.position().add(runner.position()).scale(0.5);
            Vec3 dir = runner.position().subtract(q.position()).multiply(1, 0, 1);
            if (dir.lengthSqr() < 0.0001) return;
            dir = dir.normalize();
            Vec3 side = new Vec3(-dir.z, 0, dir.x);
            for (int s = -1; s <= 1; s += 2) {
                // 2.2 blocks to each side of the midpoint, each facing the player and living 110
                // ticks, against 170 for ambient illusions.
                Vec3 at = MischiefScenes.spot(level, mid.add(side.scale(2.2 * s)), 2);
                illusion(level, at, MischiefScenes.yaw(at, q.position()), 110);
            }
            int n = TAUNTS.merge(q.getUUID(), 1, Integer::sum);
            MischiefScenes.comms(q, "loki", "taunt." + (1 + (n - 1) % TAUNTS_N), 100);
        }

        private void arrive(ServerLevel level, List<ServerPlayer> on) {
            Vec3 at = runner.position();
            level.playSound(null, at.x, at.y, at.z, SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.BLOCKS, 1.0f, 1.2f);
            MischiefScenes.puff(level, at);
            for (ServerPlayer p : level.players()) {
                // Credit goes to players on the chase step who followed this tick or are within 80
                // blocks of the runner, even if they never joined who.
                if (MischiefInvasion.personal(p) == 1 && sub(p) == S_CHASE
                        && (on.contains(p) || p.distanceTo(runner) < 80)) {
                    ChapterProgress.setMark(p, CHASE);
                    MischiefScenes.comms(p, "analyst", "trail.lift", 170);
                }
            }
            // Ending after the marks discards the runner and clears the shared field.
            end();
        }
    }

    static double horiz(Vec3 a, Vec3 b) {
        // Arrival ignores height because every notch shares the fixed height of 64.
        return Math.hypot(a.x - b.x, a.z - b.z);
    }

    // =====================================================================
    //  cleanup
    // =====================================================================
    static void clear() {
        // The per-player maps survive this, so it can run on stopping and again on stopped.
        for (TricksterEntity c : ILLUSIONS) if (!c.isRemoved()) c.discard();
        ILLUSIONS.clear();
        dropCard();
        if (chase != null) chase.end();
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        clear();
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // The second clear() only finds what spawned after stopping; the per-player maps are
        // emptied only here.
        clear();
        NEXT_ILLUSION.clear();
        TAUNTS.clear();
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only the illusion timer is forgotten, so a returning player waits 300 ticks for an
        // illusion while the taunt count carries on.
        NEXT_ILLUSION.remove(event.getEntity().getUUID());
    }
}
