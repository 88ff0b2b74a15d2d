package com.melmelix.knowhere.casino;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.stone.reality.mirage.Mirage;
import com.melmelix.cast.CastDialogues;
import com.melmelix.cast.CastEntity;
import com.melmelix.cast.CastRole;
import com.melmelix.knowhere.SlotMachine;
import com.melmelix.registry.ModSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * The casino's background crowd: patrons posted at the slots, the card tables,
 * the bar, the lounge and the watch spots, plus a few strolling the floor, each
 * cycling through short poses so the hall reads as alive.
 */
@EventBusSubscriber(modid = "melmelix")
public final class CasinoPatrons {

    /** Scene-name prefix; the patron's post index follows it. */
    public static final String SCENE = "casino_patron_";

    /** Number of ambient dialogue lines registered for patrons. */
    public static final int LINES = 16;

    /** Distance from the hall's centre within which a player keeps the crowd running. */
    static final double ACTIVE = 72.0; // block

    /** Where a patron can stand, sit, or take a stroll. */
    enum Kind { SLOT, CARDS, BAR, LOUNGE, WATCH, ROAM }

    /**
     * Where one patron is posted. spot is {x, y, z, heading}; variant picks the look, from 0 to 7;
     * route indexes WALK_ROUTES for ROAM posts and is -1 for every other kind.
     */
    record Post(Kind kind, double[] spot, int variant, int route) {}

    /**
     * The position in this array is the patron's identity, since scene names end in it. Reordering
     * or inserting entries reassigns every existing patron to a different post.
     */
    static final Post[] POSTS;
    static {
        List<Post> p = new ArrayList<>();
        // Running post counter. v * 3 % 8 steps through all eight variants before repeating,
        // because 3 is coprime with 8: 0, 3, 6, 1, 4, 7, 2, 5.
        int v = 0;
        // pulling slots
        for (int[] c : new int[][] {{-44, 1}, {-39, 1}, {-33, 1}, {-48, 5}, {-48, 10},
                {-42, 6}, {-35, 7}, {-43, 11}, {-34, 12}})
            p.add(new Post(Kind.SLOT, slotSeat(c[0], c[1]), v++ * 3 % 8, -1));
        // at the card tables
        p.add(new Post(Kind.CARDS, CasinoSpots.BLACKJACK_SEATS[0][0], v++ * 3 % 8, -1));
        p.add(new Post(Kind.CARDS, CasinoSpots.BLACKJACK_SEATS[1][4], v++ * 3 % 8, -1));
        p.add(new Post(Kind.CARDS, CasinoSpots.BLACKJACK_SEATS[2][0], v++ * 3 % 8, -1));
        // the bar
        p.add(new Post(Kind.BAR, CasinoSpots.BAR_STOOLS[4], v++ * 3 % 8, -1));
        p.add(new Post(Kind.BAR, CasinoSpots.BAR_STOOLS[CasinoSpots.BAR_STOOLS.length - 1], v++ * 3 % 8, -1));
        p.add(new Post(Kind.BAR, CasinoSpots.BAR_STOOLS[7], v++ * 3 % 8, -1));
        // the lounge — idling in the booths
        for (int s : new int[] {0, 4, 6, 10, 13, 16, 20, 25, 28, 31, 34, 36})
            p.add(new Post(Kind.LOUNGE, CasinoSpots.LOUNGE_SEATS[s], v++ * 3 % 8, -1));
        // standing watchers
        for (int s : new int[] {0, 2, 4, 5, 6, 8, 10, 11, 12})
            p.add(new Post(Kind.WATCH, CasinoSpots.WATCH_SPOTS[s], v++ * 3 % 8, -1));
        // strolling — one patron per walk route, starting at its first point
        for (int r = 0; r < CasinoSpots.WALK_ROUTES.length; r++) {
            double[] w = CasinoSpots.WALK_ROUTES[r][0];
            // Route points may carry only x, y and z, so a heading of 0 is appended to give the
            // four values that spawn and setPost read.
            p.add(new Post(Kind.ROAM, new double[] {w[0], w[1], w[2], 0.0}, v++ * 3 % 8, r));
        }
        POSTS = p.toArray(new Post[0]);
    }

    private CasinoPatrons() {}

    /**
     * Finds the seat belonging to the cabinet at block (x, z). This depends on CABINETS and
     * SLOT_SEATS sharing indices.
     */
    private static double[] slotSeat(int x, int z) {
        for (int i = 0; i < CasinoSpots.CABINETS.length; i++)
            if (CasinoSpots.CABINETS[i].x() == x && CasinoSpots.CABINETS[i].z() == z)
                return CasinoSpots.SLOT_SEATS[i];
        // Failing inside the static initialiser makes the whole class unusable, so a moved cabinet
        // shows up at load time and never leaves a patron misplaced.
        throw new IllegalStateException("no slot cabinet at " + x + ", " + z);
    }

    /**
     * Seated patrons have gravity turned off so they hold the seat height. Watchers and strollers
     * stand and walk under normal physics.
     */
    private static boolean seated(Kind k) { return k != Kind.WATCH && k != Kind.ROAM; }

    private static String rest(Post p) {
        return switch (p.kind) {
            case SLOT -> "sit_slots";
            case CARDS -> "sit_cards";
            case BAR, LOUNGE -> "sit_idle";
            // An empty key means no special pose. Only even-variant watchers stand with arms
            // crossed.
            case WATCH -> p.variant % 2 == 0 ? "crossed" : "";
            case ROAM -> "";
        };
    }

    @SubscribeEvent
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        CastDialogues.registerAmbient(CastRole.PATRON, "casino_patron", LINES);
        // In-flight moves and wander state are keyed by entity UUID in static maps. Clearing them
        // here keeps one server run from leaking into the next.
        MOVES.clear();
        ROUTE_AT.clear();
    }

    /** The casino hall's bounds. */
    static AABB box() {
        return new AABB(-53, 122, -4, -21, 146, 48);
    }

    private static boolean ours(CastEntity c) {
        // Mirage copies can carry a patron scene name. They are excluded so they are never
        // discarded as duplicates or driven as patrons.
        return c.isAlive() && c.scene().startsWith(SCENE) && !Mirage.isMirage(c);
    }

    /**
     * Drop duplicate patrons, spawn any missing ones whose post is loaded and
     * entity-ticking, and put existing ones back on their post.
     */
    public static void ensure(ServerLevel level) {
        Map<String, CastEntity> found = new HashMap<>();
        for (CastEntity e : level.getEntitiesOfClass(CastEntity.class, box(), CasinoPatrons::ours)) {
            // Keeps the first entity per scene name and discards any later ones, so each post has
            // at most one patron.
            CastEntity prev = found.putIfAbsent(e.scene(), e);
            if (prev != null) e.discard();
        }
        for (int i = 0; i < POSTS.length; i++) {
            Post p = POSTS[i];
            BlockPos at = BlockPos.containing(p.spot[0], p.spot[1], p.spot[2]);
            // Spawns or corrects a post only where its chunk is loaded and ticking. Otherwise the
            // patron would be added into an unloaded area, or a missing one would be recreated
            // before the real one loads.
            if (!level.areEntitiesLoaded(ChunkPos.asLong(at)) || !level.isPositionEntityTicking(at)) continue;
            CastEntity e = found.get(SCENE + i);
            if (e == null) {
                e = CastEntity.spawn(level, CastRole.PATRON, p.variant, p.spot[0], p.spot[1], p.spot[2], (float) p.spot[3]);
                e.setScene(SCENE + i);
                e.setActor(true);
                e.setNoGravity(seated(p.kind)); // seated patrons stay put on their seat
                e.setPoseKey(rest(p));
                e.setItemSlot(EquipmentSlot.MAINHAND, switch (p.kind) {
                    case CARDS -> new ItemStack(Items.PAPER);
                    // Only even post indices get a bottle, so roughly half the bar and lounge
                    // crowd holds a drink.
                    case BAR, LOUNGE -> i % 2 == 0 ? new ItemStack(Items.HONEY_BOTTLE) : ItemStack.EMPTY;
                    default -> ItemStack.EMPTY;
                });
                e.setDropChance(EquipmentSlot.MAINHAND, 0f); // the paper / bottle is set dressing, not loot
                level.addFreshEntity(e);
            } else {
                // Outside a move, keep them in their rest pose.
                if (!MOVES.containsKey(e.getUUID()) && !rest(p).equals(e.poseKey()))
                    e.setPoseKey(rest(p));
                if (p.kind == Kind.ROAM) {
                    // Strollers walk themselves; only rescue the stranded.
                    if (e.distanceToSqr(p.spot[0], p.spot[1], p.spot[2]) > 48 * 48)
                        e.teleportTo(p.spot[0], p.spot[1], p.spot[2]);
                } else if (e.distanceToSqr(p.spot[0], p.spot[1], p.spot[2]) > 1) {
                    // nudged off the post — move back and face the post's heading
                    e.setPost(p.spot[0], p.spot[1], p.spot[2], (float) p.spot[3]);
                    // Clears leftover velocity so a nudge does not carry the patron off the post
                    // again.
                    e.setDeltaMovement(Vec3.ZERO);
                }
            }
        }
    }

    /** An in-flight pose: back to 'back' at tick 'until', then maybe chain to 'then'. */
    private record Move(long until, String back, int then) {}
    /**
     * Only non-ROAM patrons get entries here. ROUTE_AT covers the strollers.
     */
    private static final Map<UUID, Move> MOVES =
            new ConcurrentHashMap<>();
    /** Wander state per roaming patron: {current route point, tick the walk started, pause deadline}. */
    private static final Map<UUID, long[]> ROUTE_AT =
            new ConcurrentHashMap<>();

    /**
     * Runs the crowd while a player is near the hall: keeps the patrons posted,
     * ticks the ambience, and plays the patrons' poses every fifth tick.
     */
    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!level.dimension().location().equals(MelmeLixMod.id("knowhere"))) return;
        long now = level.getGameTime();
        // Only run while some player is within ACTIVE of the hall's centre.
        boolean active = false;
        // Hall centre.
        double mx = -38, mz = 22;
        for (ServerPlayer p : level.players())
            if (p.distanceToSqr(mx, 125, mz) < ACTIVE * ACTIVE) { active = true; break; }
        if (!active) return;
        // Full re-posting runs once every 100 ticks, about every 5 seconds. The offset of 37 keeps
        // it off the multiples of 5 used for posing.
        if (now % 100 == 37) ensure(level);
        // Shared venue atmosphere that follows the whole hall, not individual CastEntity AIs.
        CasinoAmbience.tick(level, now);
        if (now % 5 != 0) return;
        RandomSource rnd = level.getRandom();
        for (CastEntity e : level.getEntitiesOfClass(CastEntity.class, box(), CasinoPatrons::ours)) {
            int i;
            try {
                // Posts are recovered from the scene suffix. A suffix that is not a number is
                // skipped, and an index past POSTS is discarded as stale.
                i = Integer.parseInt(e.scene().substring(SCENE.length()));
            } catch (NumberFormatException ex) {
                continue;
            }
            if (i < 0 || i >= POSTS.length) { e.discard(); continue; }
            act(level, e, POSTS[i], now, rnd);
        }
    }

    private static void act(ServerLevel level, CastEntity e, Post p, long now, RandomSource rnd) {
        if (p.kind == Kind.ROAM) { stroll(e, p, now, rnd); return; }
        Move m = MOVES.get(e.getUUID());
        if (m != null) {
            if (now < m.until) return;
            MOVES.remove(e.getUUID());
            e.setPoseKey(m.back);
            // A then value of 2 marks a lever pull. It chains into an 18-tick settle, and the
            // settle, marked by then 1, has a 1-in-5 chance of a win cheer with a chime.
            if (m.then == 2)
                MOVES.put(e.getUUID(), new Move(now + 18, m.back, 1)); // lever → reel settling
            else if (m.then == 1 && rnd.nextInt(5) == 0) {
                sound(level, e, ModSounds.CASINO_SLOT_CHIME.get(), 0.7f, 0.95f + rnd.nextFloat() * 0.15f);
                start(e, "sit_cheer", 30, m.back, 0, now); // a hit — they hoot and holler
            }
            return;
        }
        switch (p.kind) {
            case SLOT -> {
                // act runs every 5 ticks, so a 1-in-16 chance means a pull about every 80 ticks,
                // or 4 seconds, per slot patron.
                if (rnd.nextInt(16) != 0) return;
                sound(level, e, ModSounds.CASINO_SLOT_SPIN.get(), 0.45f, 0.9f + rnd.nextFloat() * 0.2f);
                start(e, "sit_lever", 14, "sit_slots", 2, now);
                SlotMachine.ambientSpin(level, p.spot()); // the reels actually turn at THEIR cabinet
            }
            case CARDS -> {
                // Out of 90 rolls, values 0 to 4 give chips and 5 gives a cheer. The remaining 84
                // do nothing.
                int r = rnd.nextInt(90);
                if (r < 5) {
                    sound(level, e, ModSounds.CASINO_CHIPS.get(), 0.45f, 0.9f + rnd.nextFloat() * 0.25f);
                    start(e, "sit_chips", 20, "sit_cards", 0, now);
                } else if (r == 5) {
                    sound(level, e, ModSounds.CASINO_CHEER.get(), 0.5f, 0.95f + rnd.nextFloat() * 0.15f);
                    start(e, "sit_cheer", 30, "sit_cards", 0, now);
                }
            }
            case BAR, LOUNGE -> {
                if (rnd.nextInt(18) == 0) start(e, "sit_drink", 40, "sit_idle", 0, now);
            }
            case WATCH -> {
                if (rnd.nextInt(60) == 0) start(e, "wave", 30, rest(p), 0, now);
            }
            default -> {}
        }
    }

    private static void start(CastEntity e, String pose, int ticks, String back, int then, long now) {
        e.setPoseKey(pose);
        MOVES.put(e.getUUID(), new Move(now + ticks, back, then));
    }

    /**
     * One roaming tick: keep walking while they're walking; on arrival hold a
     * pause, then walk on to the route's next point, looping back to the start.
     */
    private static void stroll(CastEntity e, Post p, long now, RandomSource rnd) {
        double[][] route = CasinoSpots.WALK_ROUTES[p.route];
        // The array holds {route point index, tick the walk started, pause deadline}. A pause
        // deadline of 0 means the patron has arrived and has no pause scheduled yet.
        long[] st = ROUTE_AT.computeIfAbsent(e.getUUID(), u -> new long[]{0, now, 0});
        if (e.walking()) {
            // At 400 ticks, roughly 20 seconds, the patron is treated as stuck.
            if (now - st[1] > 400) { // stuck for ~20s — teleport to the point they were heading for
                double[] w = route[(int) st[0]];
                e.teleportTo(w[0], w[1], w[2]);
                e.getNavigation().stop();
            }
            return;
        }
        if (st[2] > now) return; // holding at a point
        if (st[2] == 0) { // just arrived
            // Pauses for 40 to 199 ticks.
            st[2] = now + 40 + rnd.nextInt(160); // 2–10s of looking, then on
            return;
        }
        // Moves on to the next point and wraps to 0 after the last point of the route.
        st[0] = (st[0] + 1) % route.length;
        double[] w = route[(int) st[0]];
        st[1] = now;
        st[2] = 0;
        e.walkTo(w[0], w[1], w[2], 0.55);
    }

    private static void sound(ServerLevel level, CastEntity e, SoundEvent s, float vol, float pitch) {
        // A null player means the sound reaches every nearby player. The 0.8 lifts it to about
        // chest height.
        level.playSound(null, e.getX(), e.getY() + 0.8, e.getZ(), s, SoundSource.NEUTRAL, vol, pitch);
    }
}
