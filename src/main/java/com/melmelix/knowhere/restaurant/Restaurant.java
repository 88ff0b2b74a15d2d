/*
 * Runs a restaurant scene in one dimension from static state that server events advance. On each
 * post-tick of that level, and only while a player is near the room, it refreshes the actors,
 * tracks seated players, cooks, and steps three waiters and the non-player diners. One shared
 * ticket list carries every order: a player's menu order enters at COOK (READY if it holds only
 * drinks), and a diner's enters at TAKE until a waiter notes it. The kitchen moves cooked tickets
 * through RUN to READY, and an idle waiter claims one, marks it OUT and serves it, which removes
 * it. Maps keyed by player UUID hold seats, pending greetings, greeting times, open menus and open
 * tickets.
 */
package com.melmelix.knowhere.restaurant;

import com.melmelix.MelmeLixMod;
import com.melmelix.cast.CastDialogues;
import com.melmelix.cast.CastEntity;
import com.melmelix.cast.CastRole;
import com.melmelix.cast.CastTalk;
import com.melmelix.knowhere.casino.bar.BarDrink;
import com.melmelix.knowhere.casino.bar.BarRegistry;
import com.melmelix.knowhere.casino.bar.BarSeatEntity;
import com.melmelix.knowhere.casino.bar.BartenderEntity;
import com.melmelix.knowhere.casino.props.CasinoPropBlock;
import com.melmelix.knowhere.life.KnowhereProtected;
import com.melmelix.npc.Dialogue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Jemiah's restaurant in the Knowhere: cooks in the kitchen, waiters who
 * greet, take orders and carry them out, and the restaurant's own diners.
 *
 * <p>A seated player calls for the menu by clicking their table (or the
 * counter from a stool), or a free waiter walks over, greets them and asks
 * whether they want to see it. Orders are paid in emeralds up front. Food
 * cooks, the expediter carries it to the pass and rings the bell, and a
 * waiter picks it up (and any drinks at the bar) and sets it all down at the
 * table; the player gets the items as well.
 *
 * <p>All state lives in memory and is cleared when the server starts.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Restaurant {

    private Restaurant() {}

    /** Places held by the restaurant's own diners. */
    static final int[] DINER_SEATS;

    static {
        // (table, seat within the table) pairs
        List<Integer> seats = new ArrayList<>();
        // Each pair is a table number and a seat offset; the loop below turns it into an index
        // into JemiahSpots.PLACES.
        int[][] picks = {{0, 0}, {0, 3}, {1, 1}, {3, 0}, {3, 1}, {3, 2}, {4, 3}, {5, 1}, {5, 2}, {6, 0}, {6, 1}, {7, 2},
                {8, 1}};
        for (int[] pick : picks) {
            // Takes the first place of the matching table and adds the offset, so this relies on a
            // table's places being consecutive in PLACES; if table 3's first place had index 12,
            // {3, 2} would give place 14. A pair whose table has no place is skipped, which leaves
            // DINER_SEATS shorter than picks.
            for (JemiahSpots.Place p : JemiahSpots.PLACES) {
                if (p.table() == pick[0]) {
                    int first = p.index();
                    seats.add(first + pick[1]);
                    break;
                }
            }
        }
        // Diner slot i sits at place DINER_SEATS[i]; DINERS is sized from this array, so the two
        // stay in step.
        DINER_SEATS = seats.stream().mapToInt(Integer::intValue).toArray();
    }

    /** One ticket through the kitchen. */
    static final class Ticket {
        /** Player-placed ticket, or null for one of Jemiah's diners. */
        final UUID player;
        /** Diner seat slot (>= 0) for Jemiah's own tables, else -1. */
        final int diner;
        /**
         * Index into JemiahSpots.PLACES where the order is served.
         */
        final int place;
        final List<ItemStack> food;
        final List<ItemStack> drinks;
        /**
         * Phases only move forward through the constants below, except that release() returns an
         * OUT ticket to READY when its waiter's entity is lost.
         */
        int phase; // TAKE · COOK · RUN · READY · OUT · DONE
        /**
         * Game tick when cooking ends, set by startTicket; the kitchen rings in the first COOK
         * ticket in list order whose time has come.
         */
        long cookDone;
        /**
         * Slot in WAITERS of the waiter holding this ticket, or -1; idle waiters only claim
         * tickets at -1.
         */
        int waiter = -1;
        /**
         * Plates laid on the pass by toPass; the delivering waiter discards them when she picks
         * the order up.
         */
        final List<UUID> passPlates = new ArrayList<>();

        Ticket(UUID player, int diner, int place,
               List<ItemStack> food, List<ItemStack> drinks) {
            this.player = player; this.diner = diner; this.place = place;
            this.food = food; this.drinks = drinks;
        }

        /** The whole order as the waiter carries it — food, then glasses. */
        List<ItemStack> all() {
            // A new list, so the ticket's own food list is not extended. Food comes first because
            // serve treats positions at or past food.size() as glasses.
            List<ItemStack> all = new ArrayList<>(food);
            all.addAll(drinks);
            return all;
        }
    }

    /** One waiter's whole job, stepped a beat or two a tick. */
    static final class Waiter {
        /**
         * UUID of this slot's entity, refreshed by ensure each time it runs.
         */
        UUID id;
        int job = J_NONE;
        /**
         * Position within the current job's state machine; in greet, any value other than 0, 1 and
         * 5 sends the waiter home.
         */
        int step;
        /**
         * Tick at which the current timed step began.
         */
        long t;
        Ticket ticket;
        /**
         * Player being greeted, used for J_GREET only.
         */
        UUID guest;
        int place = -1;
        /**
         * Current walk target, or null; arrived() reports true at once when it is null.
         */
        Vec3 goal;
        float goalYaw;
        /**
         * Tick the walk was issued; arrived() stops waiting 400 ticks after it.
         */
        long walkStart;
        /**
         * Whether arrived() has already re-issued this walk once.
         */
        boolean retried;
    }

    /** One of Jemiah's diners: seated, leaving, gone, or arriving. */
    static final class Diner {
        UUID id;
        int state = D_INIT;
        /**
         * While seated, the tick after which the diner leaves; while empty, the tick before which
         * no one arrives.
         */
        long until;
        /** Tick the diner sat down; ordering waits on it. */
        long since;
        /**
         * Whether a meal is on the table; drives the plates and the eating pose.
         */
        boolean served;
        /**
         * Set once a ticket is raised, or when the diner sat down already served, so each sitting
         * orders at most once.
         */
        boolean ordered;
        /**
         * UUIDs of the plate and glass entities on the table, or null.
         */
        UUID plate;
        UUID glass;
        /**
         * What those plates show; EMPTY means no plate or glass is set for it.
         */
        ItemStack dish = ItemStack.EMPTY;
        ItemStack drink = ItemStack.EMPTY;
        /**
         * Tick the current walk to or from the door began; leaving and arriving time out against
         * it.
         */
        long walkStart;
    }

    /** Whether entities at this spot are loaded and ticking. */
    private static boolean ticking(ServerLevel level, double x, double y, double z) {
        // Requires both loaded entities and entity ticking at the block, so ensure and arrive
        // never add actors to a chunk that is not running.
        BlockPos at = BlockPos.containing(x, y, z);
        return level.areEntitiesLoaded(ChunkPos.asLong(at))
                && level.isPositionEntityTicking(at);
    }

    /**
     * Prefix of every translation key built by t().
     */
    private static final String P = "dialogue.melmelix.jemiah.";
    /**
     * Each actor's scene is one of these prefixes plus its slot, which is how ensure finds,
     * matches and de-duplicates them.
     */
    public static final String SCENE_COOK = "jemiah_cook_";
    public static final String SCENE_WAITER = "jemiah_waiter_";
    public static final String SCENE_DINER = "jemiah_diner_";
    /**
     * Cap on dishes and drinks together in one player order.
     */
    public static final int MAX_PER_ORDER = 5;
    /** Players within this of the room's middle keep the restaurant ticking. */
    static final double ACTIVE = 56;
    private static final double PACE = 0.72;

    static final int TAKE = 0, COOK = 1, RUN = 2, READY = 3,
            OUT = 4, DONE = 5; // ticket phases

    /**
     * Insertion order is age: the kitchen and the idle waiters scan oldest first, and take() sends
     * a ticket to the back by removing and re-adding it.
     */
    private static final List<Ticket> TICKETS = new ArrayList<>();
    /**
     * At most one open ticket per player; callForMenu, order, seats and greet all check it, and
     * serve removes it.
     */
    private static final Map<UUID, Ticket> BY_PLAYER = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> SEATED = new ConcurrentHashMap<>(); // player → place
    /**
     * Players who just sat at a table and wait for a waiter; an idle waiter removes the entry when
     * she takes the greeting.
     */
    private static final Map<UUID, Integer> GREET = new ConcurrentHashMap<>(); // p → place
    /**
     * Tick of the last greeting or menu call; seats() queues no new greeting within 600 ticks of
     * it.
     */
    private static final Map<UUID, Long> GREETED = new ConcurrentHashMap<>();
    /**
     * order() removes the entry and requires its place to match, so one opening of the menu allows
     * one order.
     */
    private static final Map<UUID, Integer> MENUS = new ConcurrentHashMap<>(); // open menus → place

    /** Waiter jobs. */
    static final int J_NONE = 0, J_GREET = 1, J_TAKE = 2, J_DELIVER = 3;
    /**
     * The slot index also picks the waiter's home spot and her scene suffix.
     */
    private static final Waiter[] WAITERS =
            {new Waiter(), new Waiter(), new Waiter()};

    /** Jemiah's diner states. */
    static final int D_INIT = 0, D_SEATED = 1, D_LEAVING = 2, D_EMPTY = 3, D_ARRIVING = 4;
    private static final Diner[] DINERS = new Diner[DINER_SEATS.length];

    static {
        for (int i = 0; i < DINERS.length; i++) DINERS[i] = new Diner();
    }

    /**
     * Only one ticket is run to the pass at a time; runStep counts its stages and runT is the tick
     * the current stage began.
     */
    private static Ticket running; // the expediter run in progress
    private static int runStep;
    private static long runT;

    private static Component t(String key, Object... args) {
        return Component.translatable(P + key, args);
    }

    public static boolean isKnowhere(Level level) {
        return level.dimension().location().equals(
                com.melmelix.MelmeLixMod.id("knowhere"));
    }

    /** Clears all restaurant state. */
    private static void reset() {
        TICKETS.clear(); BY_PLAYER.clear(); SEATED.clear(); GREET.clear();
        GREETED.clear(); MENUS.clear();
        for (int i = 0; i < WAITERS.length; i++) WAITERS[i] = new Waiter();
        for (int i = 0; i < DINERS.length; i++) DINERS[i] = new Diner();
        running = null;
        Arrays.fill(COOK_IDS, null);
    }

    @SubscribeEvent
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        // Clears first so nothing from an earlier server in the same process survives, then hooks
        // the waiter role's dialogue opening and choice to talkToWaiter and waiterChoice.
        reset();
        CastDialogues.register(CastRole.JEMIAH_WAITER, new CastDialogues.Handler() {
            @Override public void open(ServerPlayer player, CastEntity who) {
                Restaurant.talkToWaiter(player, who);
            }
            @Override public void choose(ServerPlayer player, CastEntity who,
                                         int option) {
                Restaurant.waiterChoice(player, who, option);
            }
        });
        CastDialogues.registerAmbient(CastRole.JEMIAH_COOK, "jemiah_cook", 8);
        CastDialogues.registerAmbient(CastRole.JEMIAH_DINER, "jemiah_diner", 12);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only seat, pending greeting and menu are dropped; an open ticket stays, and serve then
        // drops the items at the table for the absent player.
        UUID u = event.getEntity().getUUID();
        SEATED.remove(u);
        GREET.remove(u);
        MENUS.remove(u);
    }

    static AABB box() {
        // Room bounds, used both for finding actors in ensure and for deciding who counts as
        // inside in seats().
        return new AABB(-39.0, 122.0, -48.0,
                -3.0, 138.0, 6.0);
    }

    /** The whole restaurant advances on post-tick. */
    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!isKnowhere(level)) return;
        boolean active = false;
        // The room's middle; the squared distance is compared with 56 squared, 3136.
        double mx = -21.5,
                mz = -21.5;
        for (ServerPlayer p : level.players()) {
            if (p.distanceToSqr(mx, 125.0, mz) < ACTIVE * ACTIVE) {
                active = true;
                break;
            }
        }
        // With no player that close nothing runs, while game time keeps advancing, so deadlines
        // such as cookDone may already have passed when someone returns.
        if (!active) return;

        long now = level.getGameTime();
        // ensure runs when now mod 100 is 61, which is 1 mod 10 and 1 mod 5, so it never shares a
        // tick with seats (3 mod 10) or the diners (2 mod 5); the kitchen and waiters step every
        // tick.
        if (now % 100 == 61) ensure(level, now);
        if (now % 10 == 3) seats(level, now);
        kitchen(level, now);
        for (int i = 0; i < WAITERS.length; i++) waiter(level, i, now);
        if (now % 5 == 2) {
            for (int i = 0; i < DINERS.length; i++) diner(level, i, now);
        }
    }

    /**
     * Every step resolves actors through this, so a dead, removed or unloaded one reads as null.
     */
    private static CastEntity entity(ServerLevel level, UUID id) {
        if (id == null) return null;
        Entity e = level.getEntity(id);
        return e instanceof CastEntity c && c.isAlive() ? c : null;
    }

    /**
     * The scene is set before the entity is added so ensure can recognise it; zero drop chances
     * keep actors from dropping their gear; at[3] is the yaw.
     */
    private static CastEntity spawn(ServerLevel level, CastRole role, int variant,
                                    double[] at, String scene, String pose) {
        CastEntity e = CastEntity.spawn(level, role, variant,
                at[0], at[1], at[2], (float) at[3]);
        e.setScene(scene);
        e.setActor(true);
        e.setPoseKey(pose);
        for (EquipmentSlot s : EquipmentSlot.values()) e.setDropChance(s, 0f);
        KnowhereProtected.protect(e);
        level.addFreshEntity(e);
        return e;
    }

    /** Spawns missing staff and diners in ticking chunks and drops duplicates. */
    static void ensure(ServerLevel level, long now) {
        // The first entity seen for each scene is kept and later ones discarded, so each actor
        // exists at most once in the room.
        Map<String, CastEntity> found = new HashMap<>();
        for (CastEntity e : level.getEntitiesOfClass(CastEntity.class, box(),
                c -> c.isAlive() && c.scene().startsWith("jemiah_"))) {
            CastEntity prev = found.putIfAbsent(e.scene(), e);
            if (prev != null) e.discard();
        }

        // Cook slot 2 is the expediter that run() moves; COOK_IDS records each cook's UUID for
        // kitchen().
        for (int i = 0; i < JemiahSpots.COOKS.length; i++) {
            double[] c = JemiahSpots.COOKS[i];
            if (!ticking(level, c[0], c[1], c[2])) continue;
            CastEntity e = found.get(SCENE_COOK + i);
            if (e == null) {
                e = spawn(level, CastRole.JEMIAH_COOK, i, c,
                        SCENE_COOK + i, JemiahSpots.COOK_WORK[i]);
            } else if (running == null || i != 2) {
                // Leave the expediter alone while she is on a run.
                if (!e.walking()) {
                    // Only a cook that has stopped and drifted more than one block is put back on
                    // its post.
                    if (e.distanceToSqr(c[0], c[1], c[2]) > 1.0) {
                        e.setPost(c[0], c[1], c[2], (float) c[3]);
                    }
                    e.setPoseKey(JemiahSpots.COOK_WORK[i]);
                    e.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
                }
            }
            COOK_IDS[i] = e.getUUID();
        }

        for (int i = 0; i < WAITERS.length; i++) {
            double[] h = JemiahSpots.WAITER_HOME[i];
            if (!ticking(level, h[0], h[1], h[2])) continue;
            CastEntity e = found.get(SCENE_WAITER + i);
            if (e == null) {
                e = spawn(level, CastRole.JEMIAH_WAITER, i, h,
                        SCENE_WAITER + i, "behind");
                // A respawned waiter starts with no job; any ticket the lost entity held is
                // handed back first so another waiter can pick it up.
                release(WAITERS[i], i);
                WAITERS[i] = new Waiter(); // fresh after a disappearance
            }
            WAITERS[i].id = e.getUUID();
            if (WAITERS[i].job == J_NONE) {
                e.setItemSlot(EquipmentSlot.BODY, ItemStack.EMPTY);
                // An idle waiter drops any carrying pose.
                String k = e.poseKey();
                if ("tray".equals(k) || "serve".equals(k)
                        || "notepad".equals(k))
                    e.setPoseKey("");
            }
            // An idle, stopped waiter more than about 1.41 blocks (squared 2) from home walks
            // back; otherwise any waiter, busy or not, more than 40 blocks (squared 1600) away is
            // teleported home.
            if (WAITERS[i].job == J_NONE && !e.walking()
                    && e.distanceToSqr(h[0], h[1], h[2]) > 2.0) {
                walk(WAITERS[i], e, new Vec3(h[0], h[1], h[2]), (float) h[3], now);
            } else if (e.distanceToSqr(h[0], h[1], h[2]) > 1600) {
                e.teleportTo(h[0], h[1], h[2]); // got lost — come back to work
            }
        }

        for (int i = 0; i < DINERS.length; i++) {
            Diner d = DINERS[i];
            JemiahSpots.Place p = JemiahSpots.PLACES[DINER_SEATS[i]];
            if (!ticking(level, p.x(), p.y(), p.z())) continue;
            CastEntity e = found.get(SCENE_DINER + i);
            // D_INIT is only seen on the first pass after a reset.
            if (d.state == D_INIT) {
                // A diner already on the seat stays; otherwise a new one is
                // spawned there, unless a player holds the place.
                if (e != null && e.distanceToSqr(p.x(), p.y(), p.z()) < 1.0) {
                    seat(level, d, e, p, now, true);
                } else {
                    if (e != null) e.discard(); // wandering elsewhere
                    if (playerAt(p.index()) == null) {
                        e = spawnDiner(level, i, p.x(), p.y(), p.z(), p.yaw(), now);
                        seat(level, d, e, p, now, true);
                    } else {
                        // The seat then stays empty for 600 ticks before a new diner may arrive.
                        d.state = D_EMPTY; d.until = now + 600L;
                    }
                }
            } else if (d.state == D_SEATED) {
                if (e == null) {
                    e = spawnDiner(level, i, p.x(), p.y(), p.z(), p.yaw(), now);
                    seat(level, d, e, p, now, false);
                    // Passing false clears served, so the old meal is not restored, while ordered
                    // is set from the open ticket so the diner does not order twice.
                    d.ordered = waitedOn(i); // an open ticket still stands
                } else if (e.distanceToSqr(p.x(), p.y(), p.z()) > 1.0) {
                    e.setPost(p.x(), p.y(), p.z(), p.yaw()); // moved off the seat
                }
                d.id = e.getUUID();
                // Re-creates any plate or glass that has vanished while the diner stays served.
                setPlates(level, i, d, p);
            } else if (d.state == D_EMPTY) {
                if (e != null) e.discard(); // empties hold no one
            }
            // D_LEAVING / D_ARRIVING manage their own entity
        }
    }

    /**
     * One roll in three picks a generic patron instead of a restaurant diner; the variant is drawn
     * within the chosen role.
     */
    private static CastEntity spawnDiner(ServerLevel level, int slot, double x,
                                         double y, double z, float yaw, long now) {
        RandomSource r = level.getRandom();
        boolean own = r.nextInt(3) != 0;
        CastRole role = own ? CastRole.JEMIAH_DINER : CastRole.PATRON;
        int variant = r.nextInt(role.variants());
        return spawn(level, role, variant, new double[] {x, y, z, yaw},
                SCENE_DINER + slot, "sit_idle");
    }

    /** Seats a diner; a fresh one may already have a meal in front of them. */
    private static void seat(ServerLevel level, Diner d, CastEntity e,
                             JemiahSpots.Place p, long now, boolean fresh) {
        d.id = e.getUUID();
        d.state = D_SEATED;
        d.since = now;
        // The diner stays between 3600 and 8399 ticks.
        d.until = now + 3600L + level.getRandom().nextInt(4800);
        if (fresh) {
            // A fresh diner starts served one time in three, with a random dish and, half of those
            // times, a random drink.
            d.served = level.getRandom().nextInt(3) == 0;
            if (d.served) {
                d.dish = randomDish(level.getRandom());
                d.drink = level.getRandom().nextBoolean()
                        ? BarRegistry.drinkStack(BarDrink.values()[
                        level.getRandom().nextInt(BarDrink.values().length)])
                        : ItemStack.EMPTY;
            }
        } else {
            d.served = false;
        }
        // A diner who starts served counts as having ordered, so they never raise a ticket that
        // sitting.
        d.ordered = d.served;
        e.setActor(true);
        e.setNoGravity(true); // a walker snapped into place must not slide off the seat
        e.setPost(p.x(), p.y(), p.z(), p.yaw());
        e.setDeltaMovement(Vec3.ZERO);
        e.setPoseKey(d.served ? "sit_eat" : "sit_idle");
    }

    private static ItemStack randomDish(RandomSource r) {
        Dish[] all = Dish.values();
        return all[r.nextInt(all.length)].stack();
    }

    /** Puts a served diner's plate and glass on the table if they are missing. */
    private static void setPlates(ServerLevel level, int slot, Diner d,
                                  JemiahSpots.Place p) {
        // Checked on each ensure pass; a plate is recreated when its UUID is unset or no longer
        // resolves to an entity.
        if (!d.served) return;
        if (!d.dish.isEmpty() && (d.plate == null || level.getEntity(d.plate) == null)) {
            PlateEntity pl = PlateEntity.of(level, d.dish, platePos(p, 0),
                    p.yaw(), false, -1, "diner_" + slot);
            level.addFreshEntity(pl);
            d.plate = pl.getUUID();
        }
        if (!d.drink.isEmpty() && (d.glass == null || level.getEntity(d.glass) == null)) {
            PlateEntity gl = PlateEntity.of(level, d.drink, platePos(p, 1),
                    p.yaw(), true, -1, "diner_" + slot);
            level.addFreshEntity(gl);
            d.glass = gl.getUUID();
        }
    }

    /**
     * Discards whatever plates still exist and forgets both UUIDs.
     */
    private static void clearPlates(ServerLevel level, Diner d) {
        for (UUID u : new UUID[] {d.plate, d.glass}) {
            if (u == null) continue;
            Entity e = level.getEntity(u);
            if (e != null) e.discard();
        }
        d.plate = null;
        d.glass = null;
    }

    /** Where the n-th plate of a place sits: fanned out sideways, later ones set back. */
    static Vec3 platePos(JemiahSpots.Place p, int n) {
        // Offsets alternate right and left in 0.24 steps: n = 0 gives 0, n = 1 gives 0.24, n = 2
        // gives -0.24, n = 3 gives 0.48 and n = 4 gives -0.48, since (n + 1) / 2 is integer
        // division.
        double side = n == 0 ? 0 : ((n % 2 == 1 ? 1 : -1) * 0.24) * ((n + 1) / 2);
        float yaw = p.yaw() * Mth.DEG_TO_RAD;
        // (cos, sin) of the yaw is the sideways axis; (-sin, cos) is the facing direction, along
        // which plates from n = 3 on move 0.12.
        double lx = Mth.cos(yaw), lz = Mth.sin(yaw);
        double back = n >= 3 ? 0.12 : 0.0;
        double fx = -Mth.sin(yaw), fz = Mth.cos(yaw);
        return new Vec3(p.px() + lx * side + fx * back, p.py(),
                p.pz() + lz * side + fz * back);
    }

    /** The place the player's seat stands at, or -1. */
    static int placeOf(Player player) {
        // Only a player riding a BarSeatEntity has a place; the seat sits 0.3 below the place
        // height.
        if (!(player.getVehicle() instanceof BarSeatEntity seat)) return -1;
        Vec3 at = seat.position();
        for (JemiahSpots.Place p : JemiahSpots.PLACES) {
            double dx = at.x - p.x(), dy = at.y - (p.y() - 0.3), dz = at.z - p.z();
            // Within 0.6 blocks horizontally (0.36 squared) and 0.6 vertically of a place; the
            // first match wins.
            if (dx * dx + dz * dz < 0.36 && Math.abs(dy) < 0.6) return p.index();
        }
        return -1;
    }

    /** The player seated at this place, or null. */
    static UUID playerAt(int place) {
        // A linear scan; if two entries share a place, whichever the map yields first is returned.
        for (Map.Entry<UUID, Integer> en : SEATED.entrySet()) {
            if (en.getValue() == place) return en.getKey();
        }
        return null;
    }

    // ---- seats and greeting --------------------------------------------

    private static void seats(ServerLevel level, long now) {
        AABB box = box();
        for (ServerPlayer p : level.players()) {
            // Leaving the room drops the player's seat.
            if (!box.contains(p.position())) {
                SEATED.remove(p.getUUID());
                continue;
            }
            int place = placeOf(p);
            // Holds the previous place: the entry is removed when not seated and replaced when
            // seated.
            Integer was = place < 0 ? SEATED.remove(p.getUUID())
                    : SEATED.put(p.getUUID(), place);
            // Only a new or changed seat triggers the greeting logic.
            if (place >= 0 && (was == null || was != place)) {
                JemiahSpots.Place pl = JemiahSpots.PLACES[place];
                // A player never greeted defaults to -10000, so the 600-tick gap always passes for
                // them.
                long last = GREETED.getOrDefault(p.getUUID(), -10_000L);
                // Just sat down at a table: queue a greeting. Stool seats get
                // a hint instead.
                if (!pl.stool() && !BY_PLAYER.containsKey(p.getUUID())
                        && now - last > 600)
                    GREET.put(p.getUUID(), place);
                if (pl.stool())
                    p.displayClientMessage(t("stool_hint"), true);
            } else if (place < 0) {
                GREET.remove(p.getUUID()); // left the seat before anyone came
            }
        }
        // Drops seats of players no longer online.
        SEATED.keySet().removeIf(u -> level.getServer().getPlayerList()
                .getPlayer(u) == null);
    }

    @SubscribeEvent
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        // Only the main hand, only without sneaking, only in this dimension and only near a
        // restaurant spot.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (player.isShiftKeyDown()) return;
        if (!isKnowhere(event.getLevel())) return;
        BlockPos pos = event.getPos();
        if (!JemiahSpots.near(pos.getX(), pos.getY(), pos.getZ(), 0)) return;

        BlockState st = event.getLevel().getBlockState(pos);
        // -1 for any block that is not a JemiahPropBlock; the counter is a CasinoPropBlock at x =
        // -15.
        int kind = st.getBlock() instanceof JemiahPropBlock
                ? st.getValue(JemiahPropBlock.KIND) : -1;
        boolean counter = st.getBlock() instanceof CasinoPropBlock
                && pos.getX() == -15;
        // Clicking a chair sits the player down.
        if (kind == 15 && !player.isPassenger()) {
            // Cancelling with a sided success keeps the block's own use from running on either
            // side.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.sidedSuccess(
                    event.getLevel().isClientSide));
            if (event.getLevel() instanceof ServerLevel level
                    && player instanceof ServerPlayer sp) sit(level, sp, pos);
            return;
        }
        // Beyond chairs, only kinds 14 and 25 and the counter answer a call for the menu.
        if (kind != 14 && kind != 25 && !counter) return;
        int place = placeOf(player);
        if (place < 0) {
            if (!counter) { // the counter keeps its usual use
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.sidedSuccess(
                        event.getLevel().isClientSide));
                if (!event.getLevel().isClientSide)
                    player.displayClientMessage(t("sit_first"), true);
            }
            return;
        }
        JemiahSpots.Place p = JemiahSpots.PLACES[place];
        // A stool counts the counter within one block in z of its own block; a table seat counts
        // any other prop within one block of its table's centre in x and z. A click elsewhere
        // passes through untouched.
        boolean mine = p.stool()
                ? (counter && Math.abs(pos.getZ() - p.bz()) <= 1)
                : (!counter && Math.abs(pos.getX() - JemiahSpots.TABLES[p.table()].x()) <= 1
                && Math.abs(pos.getZ() - JemiahSpots.TABLES[p.table()].z()) <= 1);
        if (!mine) return;

        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.sidedSuccess(
                event.getLevel().isClientSide));
        if (player instanceof ServerPlayer sp) callForMenu(sp, place, null);
    }

    /** Seats the player at the table place on this block. */
    private static void sit(ServerLevel level, ServerPlayer player, BlockPos pos) {
        // Only table places match, by their block's x and z.
        JemiahSpots.Place place = null;
        for (JemiahSpots.Place p : JemiahSpots.PLACES) {
            if (!p.stool() && p.bx() == pos.getX() && p.bz() == pos.getZ()) {
                place = p;
                break;
            }
        }
        if (place == null) return;
        Vec3 seatAt = new Vec3(place.x(), place.y() - 0.3, place.z());
        // The block's space grown 0.6 up and down, so a seat entity or someone sitting slightly
        // above or below still blocks it.
        AABB spot = new AABB(pos).inflate(0.05, 0.6, 0.05);
        // One seat, one occupant.
        if (!level.getEntitiesOfClass(BarSeatEntity.class, spot).isEmpty()
                || !level.getEntitiesOfClass(LivingEntity.class, spot,
                e -> e != player && e.isAlive()).isEmpty()) {
            player.displayClientMessage(t("taken"), true);
            return;
        }
        float yaw = place.yaw() * Mth.DEG_TO_RAD;
        // A point one block behind the place, opposite its facing, at height 125, handed to the
        // seat along with its position and yaw.
        Vec3 stand = new Vec3(place.x() + Mth.sin(yaw), 125.0,
                place.z() - Mth.cos(yaw));
        BarSeatEntity seat = BarSeatEntity.at(level, seatAt, place.yaw(), stand);
        level.addFreshEntity(seat);
        player.startRiding(seat, true);
        player.setYRot(place.yaw());
        player.setYHeadRot(place.yaw());
    }

    /** A call for the menu — from a spoken offer or the table itself. */
    static void callForMenu(ServerPlayer player, int place, CastEntity waiter) {
        // With a ticket open, the player gets its status instead of a second menu.
        Ticket mine = BY_PLAYER.get(player.getUUID());
        if (mine != null) {
            player.displayClientMessage(t(mine.phase >= OUT ? "on_its_way"
                    : "in_the_kitchen"), true);
            return;
        }
        // Recording the place lets order() accept exactly one order from this menu; stamping
        // GREETED holds off another greeting for 600 ticks.
        MENUS.put(player.getUUID(), place);
        GREET.remove(player.getUUID());
        GREETED.put(player.getUUID(), player.level().getGameTime());
        Component speaker = waiter != null ? waiter.speakerName()
                : Component.translatable("gui.melmelix.jemiah.title");
        // Passes the waiter's entity id, or -1 when the table itself was clicked.
        RestaurantNetwork.menu(player, place, speaker,
                waiter == null ? -1 : waiter.getId());
    }

    // ---- waiters --------------------------------------------------------

    static void talkToWaiter(ServerPlayer player, CastEntity who) {
        // Checks an open ticket first, then a missing seat, then offers the greeting with its two
        // choices.
        int place = placeOf(player);
        Ticket mine = BY_PLAYER.get(player.getUUID());
        // Keep her facing the player while she talks.
        who.attend(player, 60);
        if (mine != null) {
            Dialogue.say(player, who, t(mine.phase >= OUT ? "status_out"
                            : mine.phase == READY ? "status_ready" : "status_kitchen"),
                    60);
            return;
        }
        if (place < 0) {
            Dialogue.say(player, who, t("find_a_seat"), 70);
            return;
        }
        Dialogue.show(player, who,
                t("greet." + player.getRandom().nextInt(4)),
                List.of(t("see_menu"), t("not_yet")));
    }

    /**
     * Option 0 while still seated opens the menu; any other option, or no seat, is treated as a
     * refusal.
     */
    static void waiterChoice(ServerPlayer player, CastEntity who, int option) {
        int place = placeOf(player);
        if (option == 0 && place >= 0) {
            callForMenu(player, place, who);
        } else {
            Dialogue.say(player, who, t("take_your_time"), 50);
            // step away — do not greet them again for a while
            GREETED.put(player.getUUID(), player.level().getGameTime());
            for (Waiter w : WAITERS) {
                // Step 9 is not a handled greet step, so her next greet call sends her home.
                if (w.job == J_GREET && player.getUUID().equals(w.guest))
                    w.step = 9;
            }
        }
    }

    /** The menu's "fire my order" — validate, charge, and call it in. */
    static void order(ServerPlayer p, int place, List<Integer> food, List<Integer> drinks) {
        // Removing the entry first means any rejection below still uses up this menu, and a place
        // that does not match the one the menu was opened for is refused.
        Integer menu = MENUS.remove(p.getUUID());
        if (menu == null || menu != place || place < 0
                || place >= JemiahSpots.PLACES.length) return;
        JemiahSpots.Place pl = JemiahSpots.PLACES[place];
        // Still seated at the place, or at least close by.
        if (placeOf(p) != place && p.distanceToSqr(pl.x(), pl.y(), pl.z()) > 16) {
            p.displayClientMessage(t("sit_first"), true);
            return;
        }
        if (BY_PLAYER.containsKey(p.getUUID())) {
            p.displayClientMessage(t("in_the_kitchen"), true);
            return;
        }
        List<ItemStack> dishes = new ArrayList<>();
        List<ItemStack> glasses = new ArrayList<>();
        int cost = 0, n = 0;
        Dish[] all = Dish.values();
        // Counts are matched by position to Dish.values(); extra entries are ignored and negatives
        // read as zero.
        for (int i = 0; i < Math.min(food.size(), all.length); i++) {
            // n counts items across food and drinks and stops one past the cap: with four dishes
            // and three drinks, the dishes bring n to 4, two drinks bring it to 6, and the check
            // below refuses the order.
            for (int k = 0; k < Math.max(0, food.get(i)) && n <= MAX_PER_ORDER; k++, n++) {
                dishes.add(all[i].stack());
                cost += all[i].price();
            }
        }
        BarDrink[] dr = BarDrink.values();
        for (int i = 0; i < Math.min(drinks.size(), dr.length); i++) {
            for (int k = 0; k < Math.max(0, drinks.get(i)) && n <= MAX_PER_ORDER; k++, n++) {
                glasses.add(BarRegistry.drinkStack(dr[i]));
                cost += dr[i].price();
            }
        }
        // An empty order does nothing, but the menu is already used up.
        if (n == 0) return;
        if (n > MAX_PER_ORDER) {
            p.displayClientMessage(t("too_many", MAX_PER_ORDER), true);
            return;
        }
        // Players in creative mode are not charged.
        boolean free = p.getAbilities().instabuild;
        if (!free && p.getInventory().countItem(Items.EMERALD) < cost) {
            p.displayClientMessage(t("short", cost), true);
            return;
        }
        if (!free) {
            // Takes exactly cost emeralds, since the count was checked above.
            p.getInventory().clearOrCountMatchingItems(
                    s -> s.is(Items.EMERALD), cost, p.inventoryMenu.getCraftSlots());
            p.inventoryMenu.broadcastChanges();
        }

        ServerLevel level = p.serverLevel();
        Ticket tk = new Ticket(p.getUUID(), -1, place, dishes, glasses);
        // The ticket joins the queue before BY_PLAYER records it; no waiter claims it until it is
        // READY.
        startTicket(level, tk);
        BY_PLAYER.put(p.getUUID(), tk);
        GREET.remove(p.getUUID());
        level.playSound(null, p.getX(), p.getY(), p.getZ(),
                SoundEvents.VILLAGER_WORK_CARTOGRAPHER, SoundSource.NEUTRAL, 0.5f, 1.4f);
        // The waiter who handed the menu takes the slip, if she is still at hand.
        CastEntity said = null;
        // Every waiter greeting this player moves to the pause step; the last one found speaks.
        for (int i = 0; i < WAITERS.length; i++) {
            Waiter w = WAITERS[i];
            CastEntity e = entity(level, w.id);
            if (e == null || w.job != J_GREET || !p.getUUID().equals(w.guest)) continue;
            w.step = 5; // hand over the slip
            w.t = level.getGameTime();
            e.setPoseKey("notepad");
            said = e;
        }
        // Failing that, the first live waiter within 10 blocks (squared 100) speaks the line.
        if (said == null) {
            for (Waiter w : WAITERS) {
                CastEntity e = entity(level, w.id);
                if (e != null && e.distanceToSqr(p) < 100) { said = e; break; }
            }
        }
        Component line = t(dishes.isEmpty() ? "ordered_drinks"
                : "ordered." + level.getRandom().nextInt(3));
        if (said != null) {
            Dialogue.say(p, said, line, 60);
            said.attend(p, 40);
        } else {
            p.displayClientMessage(t("ordered_bar"), true);
        }
    }

    /** A ticket, paid or seated, enters the kitchen queue. */
    private static void startTicket(ServerLevel level, Ticket tk) {
        if (tk.food.isEmpty()) {
            tk.phase = READY; // drinks only: ready at once
        } else {
            tk.phase = COOK;
            // Cooking takes 80 ticks, 30 more per dish and 0 to 39 at random; two dishes take 140
            // to 179 ticks.
            tk.cookDone = level.getGameTime() + 80 + 30L * tk.food.size()
                    + level.getRandom().nextInt(40);
        }
        TICKETS.add(tk);
    }

    // ---- the kitchen ----------------------------------------------------

    private static final UUID[] COOK_IDS = new UUID[JemiahSpots.COOKS.length];

    /**
     * Each tick rings in at most one cooked ticket, the oldest in list order, and only while no
     * run is going; run() is called even when the expediter is missing.
     */
    private static void kitchen(ServerLevel level, long now) {
        // Ring in the next ticket if the expediter is free.
        if (running == null) {
            for (Ticket tk : TICKETS) {
                if (tk.phase == COOK && now >= tk.cookDone) {
                    running = tk;
                    tk.phase = RUN;
                    runStep = 0;
                    runT = now;
                    break;
                }
            }
        }
        // Cook slot 2 is the expediter.
        CastEntity runner = entity(level, COOK_IDS[2]);
        if (running != null) run(level, runner, now);

        // Kitchen atmosphere, busy when anything is on the burners.
        boolean cooking = false;
        for (Ticket tk : TICKETS) if (tk.phase == COOK) { cooking = true; break; }
        RandomSource r = level.getRandom();
        // Smoke every 4 ticks, heavier while cooking; a sizzle every 46 ticks while cooking or
        // every 140 when not.
        if (now % 4 == 0) {
            double[] h = JemiahSpots.HOTSPOTS[r.nextInt(JemiahSpots.HOTSPOTS.length)];
            level.sendParticles(cooking ? ParticleTypes.CAMPFIRE_COSY_SMOKE : ParticleTypes.SMOKE,
                    h[0], h[1], h[2], cooking ? 2 : 1, 0.15, 0.05, 0.15, 0.01);
        }
        if (now % (cooking ? 46 : 140) == 0) {
            double[] h = JemiahSpots.HOTSPOTS[r.nextInt(JemiahSpots.HOTSPOTS.length)];
            sound(level, h[0], h[1], h[2], JemiahRegistry.SIZZLE.get(),
                    cooking ? 0.7f : 0.35f, 0.9f + r.nextFloat() * 0.2f);
        }
        // Chopping sounds only while the cook is in the chop pose.
        if (cooking && now % 9 == 0 && runner != null
                && "chop".equals(runner.poseKey())) {
            sound(level, runner.getX(), runner.getY() + 1.0, runner.getZ(),
                    JemiahRegistry.CHOP.get(), 0.35f, 0.9f + r.nextFloat() * 0.25f);
        }
        if (now % 7 == 0 && cooking) {
            CastEntity flip = entity(level, COOK_IDS[1]);
            // Only while cook 1 exists, one time in three, every 7 ticks while cooking, at a fixed
            // spot in the kitchen.
            if (flip != null && r.nextInt(3) == 0)
                level.sendParticles(ParticleTypes.FLAME,
                        -31.5 + r.nextDouble() * 1.4 - 0.7, 126.1,
                        -43.5, 2, 0.1, 0.12, 0.05, 0.01);
        }
    }

    /** The expediter carries a finished ticket to the pass and walks back. */
    private static void run(ServerLevel level, CastEntity cook, long now) {
        // Steps 0 to 3 carry, lay plates and ring, pause, and walk back. Without an expediter,
        // plates are laid only if steps 0 and 1 had not yet done it. Every ticket run here came
        // from COOK, which startTicket sets only when food is not empty, so food.get(0) exists.
        final Ticket tk = running;
        // No expediter: the plates go straight to the pass.
        if (cook == null) { if (runStep < 2) toPass(level, tk); running = null; return; }
        double[] ex = JemiahSpots.EXPEDITER;
        double[] post = JemiahSpots.COOKS[2];
        switch (runStep) {
            case 0 -> {
                // She carries one copy of the first dish while walking.
                cook.setItemSlot(EquipmentSlot.MAINHAND, tk.food.get(0).copyWithCount(1));
                cook.setPoseKey("hold");
                cook.walkTo(ex[0], ex[1], ex[2], 0.6);
                runStep = 1; runT = now;
            }
            case 1 -> {
                // Waits while she walks, for at most 120 ticks, then puts her on the spot wherever
                // she got to.
                if (cook.walking() && now - runT <= 120) break;
                cook.getNavigation().stop();
                cook.setPost(ex[0], ex[1], ex[2], (float) ex[3]);
                toPass(level, tk);
                cook.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
                cook.setPoseKey("point");
                // A bell rings at the pass once the plates are down.
                sound(level, ex[0], ex[1] + 1, ex[2] + 1, JemiahRegistry.BELL.get(), 0.8f, 1.0f);
                runStep = 2; runT = now;
            }
            case 2 -> {
                // A pause of 17 ticks before she walks back.
                if (now - runT > 16) {
                    cook.setPoseKey("");
                    cook.walkTo(post[0], post[1], post[2], 0.6);
                    runStep = 3; runT = now;
                }
            }
            default -> {
                // Ending the run here lets the kitchen ring in the next ticket on the following
                // tick.
                if (cook.walking() && now - runT <= 120) break;
                cook.getNavigation().stop();
                cook.setPost(post[0], post[1], post[2], (float) post[3]);
                cook.setPoseKey(JemiahSpots.COOK_WORK[2]);
                running = null;
            }
        }
    }

    /** Lay a ticket's food across the pass and ring them up. */
    private static void toPass(ServerLevel level, Ticket tk) {
        int n = 0;
        // One plate per dish up to the pass's spots; dishes beyond them get no pass plate but stay
        // in the ticket and are still served.
        for (ItemStack s : tk.food) {
            if (n >= JemiahSpots.PASS_PLATES.length) break;
            double[] at = JemiahSpots.PASS_PLATES[n++];
            PlateEntity pl = PlateEntity.of(level, s, new Vec3(at[0], at[1], at[2]),
                    0, false, 2400, "pass");
            level.addFreshEntity(pl);
            tk.passPlates.add(pl.getUUID());
        }
        sound(level, JemiahSpots.PASS_PICKUP[0], 126.0,
                JemiahSpots.PASS_PICKUP[2] - 1, JemiahRegistry.PLATE_DOWN.get(), 0.6f, 1f);
        // READY makes the ticket claimable by an idle waiter.
        tk.phase = READY;
    }

    // ---- waiters: walking, seeking, carrying ----------------------------

    private static void walk(Waiter w, CastEntity e, Vec3 to, float yaw, long now) {
        // Resets retried so each new walk gets its own single retry.
        w.goal = to; w.goalYaw = yaw; w.walkStart = now; w.retried = false;
        e.walkTo(to.x, to.y, to.z, 0.72);
    }

    /** True once the waiter stands on their mark and holds it on post. */
    private static boolean arrived(Waiter w, CastEntity e, long now) {
        if (w.goal == null) return true;
        // Still walking and short of the mark: wait. Stopped well short: one
        // more try. Otherwise snap onto the mark.
        double d = e.position().distanceToSqr(w.goal.x, e.getY(), w.goal.z);
        // d is the horizontal squared distance, since the entity's own y is used.
        if (e.walking() && d > 0.35 * 0.35 && now - w.walkStart < 400) return false;
        // Stopped more than 1.6 blocks short within 400 ticks: walk once more. After 400 ticks, or
        // after the retry, she is placed on the mark wherever she is.
        if (d > 1.6 * 1.6 && now - w.walkStart < 400 && !w.retried) {
            w.retried = true;
            e.walkTo(w.goal.x, w.goal.y, w.goal.z, 0.72);
            return false;
        }
        e.getNavigation().stop();
        e.setPost(w.goal.x, w.goal.y, w.goal.z, w.goalYaw);
        w.goal = null;
        return true;
    }

    /** Hands a lost waiter's ticket back so another waiter can pick it up. */
    private static void release(Waiter w, int i) {
        // Only a ticket still claimed by this slot is touched; an OUT ticket goes back to READY,
        // and a TAKE ticket is simply freed.
        if (w.ticket != null && w.ticket.waiter == i) {
            if (w.ticket.phase == OUT) w.ticket.phase = READY;
            w.ticket.waiter = -1;
        }
        w.ticket = null;
    }

    private static void waiter(ServerLevel level, int i, long now) {
        Waiter w = WAITERS[i];
        CastEntity e = entity(level, w.id);
        // w.id is kept, so until ensure respawns the waiter this slot stays idle and unresolved.
        if (e == null) {
            // Lost mid-job: a carry goes back to the ready pool and an
            // order to take is freed for another waiter.
            release(w, i);
            w.job = J_NONE;
            return;
        }
        switch (w.job) {
            case J_NONE -> idleWaiter(level, i, w, e, now);
            case J_GREET -> greet(level, w, e, now);
            case J_TAKE -> take(level, w, e, now);
            case J_DELIVER -> deliver(level, i, w, e, now);
            default -> w.job = J_NONE;
        }
    }

    private static void idleWaiter(ServerLevel level, int i, Waiter w,
                                   CastEntity e, long now) {
        double[] h = JemiahSpots.WAITER_HOME[i];
        if (w.goal != null) {
            // A walk home ends with the waiter standing behind her spot.
            if (!arrived(w, e, now)) return;
            e.setPoseKey("behind");
        }
        // Waiter i only looks for work on ticks where now mod 5 equals i, so no two waiters search
        // on the same tick.
        if (now % 5 != i) return; // stagger the busy loops
        // Priority: a player's ready order, then greetings, then a diner's
        // ready order, then taking diners' orders.
        Ticket best = null;
        for (Ticket tk : TICKETS) {
            if (tk.phase == READY && tk.waiter < 0) {
                // best ends as the oldest unclaimed READY player ticket if any, else the oldest
                // READY diner ticket.
                if (best == null || (tk.diner < 0 && best.diner >= 0)) best = tk;
            }
        }
        if (best != null && best.diner < 0) {
            startDeliver(level, w, e, best, i, now);
            return;
        }
        // The first queued guest not already being greeted is claimed and removed from the queue.
        for (Map.Entry<UUID, Integer> g : GREET.entrySet()) {
            // one waiter per guest
            boolean taken = false;
            for (Waiter o : WAITERS)
                if (o != w && o.job == J_GREET && g.getKey().equals(o.guest))
                    taken = true;
            if (taken) continue;
            JemiahSpots.Place p = JemiahSpots.PLACES[g.getValue()];
            w.job = J_GREET; w.guest = g.getKey(); w.place = p.index(); w.step = 0;
            e.setPoseKey("");
            walk(w, e, new Vec3(p.wx(), 125.0, p.wz()), p.wyaw(), now);
            GREET.remove(g.getKey());
            return;
        }
        // A diner's ready order comes before taking new diner orders.
        if (best != null) {
            startDeliver(level, w, e, best, i, now);
            return;
        }
        for (Ticket tk : TICKETS) {
            if (tk.phase == TAKE && tk.waiter < 0) {
                JemiahSpots.Place p = JemiahSpots.PLACES[tk.place];
                tk.waiter = i;
                w.job = J_TAKE; w.ticket = tk; w.step = 0;
                e.setPoseKey("");
                walk(w, e, new Vec3(p.wx(), 125.0, p.wz()), p.wyaw(), now);
                return;
            }
        }
        // With nothing to do, a waiter more than about 1.22 blocks (squared 1.5) from home walks
        // back.
        if (e.distanceToSqr(h[0], h[1], h[2]) > 1.5 && w.goal == null) {
            e.setPoseKey("");
            walk(w, e, new Vec3(h[0], h[1], h[2]), (float) h[3], now);
        }
    }

    private static void home(Waiter w, CastEntity e, int i, long now) {
        double[] h = JemiahSpots.WAITER_HOME[i];
        // Clears every job field, so the next tick runs idleWaiter.
        w.job = J_NONE; w.ticket = null; w.guest = null; w.place = -1;
        e.setPoseKey("");
        e.setItemSlot(EquipmentSlot.BODY, ItemStack.EMPTY);
        walk(w, e, new Vec3(h[0], h[1], h[2]), (float) h[3], now);
    }

    /** Which waiter this is, by slot. */
    private static int index(Waiter w) {
        // Slots are compared by identity; 0 if the waiter is no longer in the array.
        for (int i = 0; i < WAITERS.length; i++) if (WAITERS[i] == w) return i;
        return 0;
    }

    private static void greet(ServerLevel level, Waiter w, CastEntity e, long now) {
        // The guest is resolved fresh each step and is null once they log out.
        ServerPlayer p = level.getServer().getPlayerList().getPlayer(w.guest);
        Integer at = p == null ? null : SEATED.get(p.getUUID());
        switch (w.step) {
            case 0 -> {
                // Gives up if the guest left, changed seat or already has a ticket.
                if (p == null || at == null || at != w.place
                        || BY_PLAYER.containsKey(p.getUUID())) {
                    w.step = 9;
                    return;
                }
                if (!arrived(w, e, now)) return;
                e.face(p.getX(), p.getEyeY(), p.getZ());
                e.setPoseKey("notepad");
                e.attend(p, 200);
                Dialogue.show(p, e, t("greet." + level.getRandom().nextInt(4)),
                        List.of(t("see_menu"), t("not_yet")));
                // Stamps the greeting so seats() will not queue another for 600 ticks.
                GREETED.put(p.getUUID(), now);
                w.step = 1; w.t = now;
            }
            // The answer arrives through waiterChoice or order, which change step; otherwise she
            // leaves after 400 ticks.
            case 1 -> {
                // Wait for an answer while the guest stays seated.
                if (p == null || at == null || at != w.place
                        || now - w.t > 400) w.step = 9;
            }
            case 5 -> { // short pause after taking the order
                if (now - w.t > 40) w.step = 9;
            }
            // Any other step, including 9, ends the greeting.
            default -> home(w, e, index(w), now);
        }
    }

    private static void take(ServerLevel level, Waiter w, CastEntity e, long now) {
        // Only tickets from seated diners start at TAKE, so tk.diner indexes DINERS.
        Ticket tk = w.ticket;
        // A ticket no longer at TAKE is let go and the waiter heads home.
        if (tk == null || tk.phase != TAKE) {
            home(w, e, index(w), now);
            return;
        }
        if (w.step == 0) {
            if (!arrived(w, e, now)) return;
            e.setPoseKey("notepad");
            JemiahSpots.Place p = JemiahSpots.PLACES[tk.place];
            // Faces a point one block above the place.
            e.face(p.x(), p.y() + 1, p.z());
            CastEntity d = entity(level, DINERS[tk.diner].id);
            if (d != null) d.setPoseKey("sit_chat");
            w.step = 1; w.t = now;
        } else if (now - w.t > 50) {
            // After more than 50 ticks at the table the claim is released and the ticket re-enters
            // at the back of the list through startTicket, which moves it to COOK.
            tk.waiter = -1;
            TICKETS.remove(tk);
            startTicket(level, tk); // the orders enter the kitchen queue
            home(w, e, index(w), now);
        }
    }

    // ---- delivery -------------------------------------------------------

    /**
     * Starts a delivery: food orders go by the pass first, drinks-only orders
     * straight to the bar pickup.
     */
    private static void startDeliver(ServerLevel level, Waiter w, CastEntity e,
                                     Ticket tk, int i, long now) {
        tk.waiter = i;
        // The waiter index marks the claim and OUT makes status queries answer that it is on its
        // way; release() undoes both if she is lost.
        tk.phase = OUT;
        w.job = J_DELIVER; w.ticket = tk;
        e.setPoseKey("");
        if (!tk.food.isEmpty()) {
            w.step = 0;
            walk(w, e, new Vec3(JemiahSpots.PASS_PICKUP[0], JemiahSpots.PASS_PICKUP[1],
                    JemiahSpots.PASS_PICKUP[2]), (float) JemiahSpots.PASS_PICKUP[3], now);
        } else {
            w.step = 2;
            barWalk(w, e, now);
        }
    }

    private static void barWalk(Waiter w, CastEntity e, long now) {
        double[] b = JemiahSpots.BAR_PICKUP;
        walk(w, e, new Vec3(b[0], b[1], b[2]), (float) b[3], now);
    }

    private static void deliver(ServerLevel level, int i, Waiter w,
                                CastEntity e, long now) {
        Ticket tk = w.ticket;
        if (tk == null) {
            home(w, e, i, now);
            return;
        }
        JemiahSpots.Place p = JemiahSpots.PLACES[tk.place];
        switch (w.step) {
            case 0 -> { // reach the pass
                if (!arrived(w, e, now)) return;
                // The dishes leave the pass as she picks them up; her tray shows one copy of the
                // first dish.
                for (UUID u : tk.passPlates) {
                    Entity pl = level.getEntity(u);
                    if (pl != null) pl.discard();
                }
                tk.passPlates.clear();
                e.setItemSlot(EquipmentSlot.BODY, tk.food.get(0).copyWithCount(1));
                e.setPoseKey("tray");
                sound(level, e.getX(), e.getY() + 1.2, e.getZ(),
                        JemiahRegistry.PLATE_DOWN.get(), 0.4f, 1.3f);
                w.t = now; w.step = 1;
            }
            case 1 -> { // food loaded; to the bar, or straight to the table
                // A 10-tick pause after loading the food.
                if (now - w.t < 10) return;
                if (tk.drinks.isEmpty()) {
                    w.step = 4;
                    walk(w, e, new Vec3(p.wx(), 125.0, p.wz()), p.wyaw(), now);
                } else {
                    w.step = 2;
                    barWalk(w, e, now);
                }
            }
            case 2 -> { // reach the bar pickup
                if (!arrived(w, e, now)) return;
                // Bartenders within 6 blocks turn to her for 40 ticks.
                for (BartenderEntity b : level.getEntitiesOfClass(
                        BartenderEntity.class, e.getBoundingBox().inflate(6)))
                    b.attend(e, 40);
                sound(level, e.getX(), e.getY() + 1.2, e.getZ(),
                        BarRegistry.POUR.get(), 0.6f, 1.1f);
                // Only an empty tray, which means a drinks-only order, shows the first drink.
                if (e.getItemBySlot(EquipmentSlot.BODY).isEmpty())
                    e.setItemSlot(EquipmentSlot.BODY, tk.drinks.get(0).copyWithCount(1));
                e.setPoseKey("tray");
                w.t = now; w.step = 3;
            }
            case 3 -> { // load a glass
                // Loading a glass takes more than 30 ticks.
                if (now - w.t > 30) {
                    sound(level, e.getX(), e.getY() + 1.2, e.getZ(),
                            BarRegistry.CLINK.get(), 0.4f, 1.2f);
                    w.step = 4;
                    walk(w, e, new Vec3(p.wx(), 125.0, p.wz()), p.wyaw(), now);
                }
            }
            case 4 -> { // reach the table
                if (!arrived(w, e, now)) return;
                // Turns toward the place's plate point.
                e.face(p.px(), p.py(), p.pz());
                e.setPoseKey("serve");
                w.t = now; w.step = 5;
            }
            case 5 -> { // set it all down, say the line
                // Items go down after more than 18 ticks in the serving pose.
                if (now - w.t > 18) {
                    serve(level, e, tk);
                    e.setItemSlot(EquipmentSlot.BODY, ItemStack.EMPTY);
                    w.t = now; w.step = 6;
                }
            }
            default -> {
                // After 12 more ticks she walks home.
                if (now - w.t > 12) home(w, e, i, now);
            }
        }
    }

    /** Set the whole order down at once. */
    private static void serve(ServerLevel level, CastEntity waiter, Ticket tk) {
        // Removing the ticket ends waitedOn for a diner and lets a player order again once
        // BY_PLAYER is cleared.
        tk.phase = DONE;
        TICKETS.remove(tk);
        JemiahSpots.Place p = JemiahSpots.PLACES[tk.place];
        sound(level, p.px(), p.py(), p.pz(), JemiahRegistry.PLATE_DOWN.get(), 0.8f, 1f);
        // A diner shows only the first dish and the first drink.
        if (tk.diner >= 0) {
            Diner d = DINERS[tk.diner];
            d.served = true;
            d.dish = tk.food.isEmpty() ? ItemStack.EMPTY : tk.food.get(0);
            d.drink = tk.drinks.isEmpty() ? ItemStack.EMPTY : tk.drinks.get(0);
            setPlates(level, tk.diner, d, p);
            CastEntity e = entity(level, d.id);
            if (e != null) e.setPoseKey("sit_eat");
        } else {
            // Every plate and glass goes down together.
            BY_PLAYER.remove(tk.player);
            // The item at position n goes to platePos(p, n), and n at or past food.size() is a
            // glass; two dishes and one drink give plates at offsets 0 and 0.24 and a glass at
            // -0.24.
            List<ItemStack> all = tk.all();
            for (int n = 0; n < all.size(); n++) {
                ItemStack s = all.get(n);
                boolean glass = n >= tk.food.size();
                level.addFreshEntity(PlateEntity.of(level, s, platePos(p, n), p.yaw(),
                        glass, 1800, "place_" + p.index()));
            }
            // The player gets the items too; if they are not here, the items
            // drop at the table.
            ServerPlayer player = level.getServer().getPlayerList()
                    .getPlayer(tk.player);
            for (ItemStack s : all) {
                ItemStack give = s.copy();
                // A player who is online, in this level and alive receives each copy, and what
                // does not fit drops at their feet; otherwise the items drop at the place's waiter
                // spot.
                if (player != null && player.level() == level && player.isAlive()) {
                    if (!player.getInventory().add(give))
                        drop(level, give, player.position());
                } else {
                    drop(level, give, new Vec3(p.wx(), 125.0, p.wz()));
                }
            }
            if (player != null && player.level() == level) {
                player.inventoryMenu.broadcastChanges();
                // Within 10 blocks (squared 100) the waiter speaks for as long as the line takes
                // to read; farther away an action-bar message says the order was served.
                if (player.distanceToSqr(waiter) < 100) {
                    Component line = t("served." + level.getRandom().nextInt(4));
                    Dialogue.say(player, waiter, line, CastTalk.readTicks(line));
                    waiter.attend(player, 40);
                } else {
                    player.displayClientMessage(t("served_away"), true);
                }
            }
        }
    }

    private static void drop(ServerLevel level, ItemStack s, Vec3 at) {
        // Placed 0.3 above the point, with no motion and no pickup delay, so it can be collected
        // at once.
        ItemEntity e = new ItemEntity(level, at.x, at.y + 0.3, at.z, s);
        e.setDeltaMovement(Vec3.ZERO);
        e.setPickUpDelay(0);
        level.addFreshEntity(e);
    }

    // ---- the diners -----------------------------------------------------

    private static void diner(ServerLevel level, int i, long now) {
        Diner d = DINERS[i];
        JemiahSpots.Place p = JemiahSpots.PLACES[DINER_SEATS[i]];
        RandomSource r = level.getRandom();
        switch (d.state) {
            case D_SEATED -> {
                CastEntity e = entity(level, d.id);
                // A missing entity is left to ensure, which respawns seated diners.
                if (e == null) return;
                // Time's up — but never while an order of theirs is still
                // open: the order comes first, then the exit.
                if (now > d.until && !waitedOn(i)) {
                    leave(level, d, e, p, now);
                    return;
                }
                // Order once they've settled in.
                if (!d.ordered && now - d.since > 200 + r.nextInt(400)
                        && dinerTickets() < 3) {
                    // Reached once the diner has sat more than 200 ticks plus a fresh random 0 to
                    // 399, rolled again on every call, and while fewer than three diner tickets
                    // are listed. Two times in three they also order a drink.
                    d.ordered = true;
                    List<ItemStack> food = List.of(randomDish(r));
                    List<ItemStack> drinks = r.nextInt(3) == 0 ? List.of()
                            : List.of(BarRegistry.drinkStack(BarDrink.values()[
                            r.nextInt(BarDrink.values().length)]));
                    // Copies into mutable lists; the ticket starts at TAKE and waits for a waiter.
                    Ticket tk = new Ticket(null, i, p.index(),
                            new ArrayList<>(food), new ArrayList<>(drinks));
                    tk.phase = TAKE;
                    TICKETS.add(tk);
                }
                // Idle behaviour: space it out, keep it believable.
                if (r.nextInt(30) == 0) {
                    // Runs on average once in 30 calls, which come every 5 ticks. A served diner
                    // eats on rolls 0 to 4; otherwise rolls below 8 chat when a companion sits at
                    // the table, roll 8 drinks if they have a drink, and the rest sit idle.
                    int roll = r.nextInt(10);
                    String pose = d.served && roll < 5 ? "sit_eat"
                            : roll < 8 && companion(i) >= 0
                            ? "sit_chat"
                            : roll == 8 && !d.drink.isEmpty()
                            ? "sit_drink" : "sit_idle";
                    e.setPoseKey(pose);
                }
                // Turn the head toward a chatting companion, within limits.
                int c = companion(i);
                if ("sit_chat".equals(e.poseKey()) && c >= 0) {
                    JemiahSpots.Place cp = JemiahSpots.PLACES[DINER_SEATS[c]];
                    float want = JemiahSpots.yawToward(p.x(), p.z(), cp.x(), cp.z());
                    // The head turns at most 55 degrees either side of the seat's facing.
                    float off = Mth.clamp(Mth.wrapDegrees(want - p.yaw()), -55f, 55f);
                    e.setYHeadRot(p.yaw() + off);
                }
            }
            case D_LEAVING -> {
                CastEntity e = entity(level, d.id);
                double[] out = JemiahSpots.DOOR_OUT;
                // Gone once at the door, or once the walk stalls or runs too long.
                if (e == null || e.distanceToSqr(out[0], out[1], out[2]) < 2.5 * 2.5
                        || now - d.walkStart > 600
                        || (!e.walking() && now - d.walkStart > 40)) {
                    if (e != null) e.discard();
                    d.state = D_EMPTY;
                    d.id = null;
                    // The seat then stays empty for 900 to 2699 ticks.
                    d.until = now + 900L + r.nextInt(1800);
                }
            }
            case D_EMPTY -> {
                // arrive() spawns nothing while the door's chunk is not ticking, so this simply
                // retries on later calls.
                if (now > d.until && playerAt(p.index()) == null && seatFree(level, p))
                    arrive(level, i, d, p, now);
            }
            case D_ARRIVING -> {
                CastEntity e = entity(level, d.id);
                if (e == null) {
                    // A lost arriving diner frees the seat for a retry 200 ticks later.
                    d.state = D_EMPTY; d.until = now + 200L;
                    return;
                }
                // Within 1.2 blocks (squared 1.44) of the place's waiter spot.
                boolean there = e.distanceToSqr(p.wx(), 125.0, p.wz()) < 1.44;
                // Sits once there, once stopped, or after 600 ticks, provided the place is still
                // free.
                if (there || (!e.walking() || now - d.walkStart > 600)) {
                    if (playerAt(p.index()) != null || !seatFree(level, p)) {
                        leave(level, d, e, p, now); // someone beat them to it
                        return;
                    }
                    e.getNavigation().stop();
                    // false: an arriving diner starts unserved.
                    seat(level, d, e, p, now, false);
                }
            }
        }
    }

    /** Another occupied diner slot at the same table, or -1. */
    private static int companion(int slot) {
        // Returns the first other seated diner at the same table, in slot order.
        int table = JemiahSpots.PLACES[DINER_SEATS[slot]].table();
        for (int k = 0; k < DINER_SEATS.length; k++) {
            if (k != slot && DINERS[k].state == D_SEATED
                    && JemiahSpots.PLACES[DINER_SEATS[k]].table() == table)
                return k;
        }
        return -1;
    }

    /** Whether this diner still has an open ticket. */
    private static boolean waitedOn(int slot) {
        // Tickets are removed when served, so any listed ticket for the slot counts.
        for (Ticket tk : TICKETS)
            if (tk.diner == slot && tk.phase != DONE) return true;
        return false;
    }

    private static int dinerTickets() {
        int n = 0;
        // Counts every diner ticket in the list, whatever its phase.
        for (Ticket tk : TICKETS) if (tk.diner >= 0) n++;
        return n;
    }

    /** No seat entity and no player on this place. */
    private static boolean seatFree(ServerLevel level, JemiahSpots.Place p) {
        // The place's block column from y 124 to 127.
        AABB spot = new AABB(p.bx(), 124.0, p.bz(),
                p.bx() + 1, 127.0, p.bz() + 1);
        return level.getEntitiesOfClass(BarSeatEntity.class, spot).isEmpty()
                && level.getEntitiesOfClass(Player.class, spot).isEmpty();
    }

    private static void leave(ServerLevel level, Diner d, CastEntity e,
                              JemiahSpots.Place p, long now) {
        // Plates and meal are cleared before leaving so nothing stays on the table.
        clearPlates(level, d);
        d.served = false;
        d.dish = ItemStack.EMPTY;
        d.drink = ItemStack.EMPTY;
        d.state = D_LEAVING;
        d.walkStart = now;
        e.setNoGravity(false);
        e.setPoseKey("");
        // A seated diner stands first; then walks out the door.
        e.teleportTo(p.wx(), 125.0, p.wz());
        double[] out = JemiahSpots.DOOR_OUT;
        // Walks to the door at 0.55, slower than the waiters' 0.72.
        e.walkTo(out[0], out[1], out[2], 0.55);
    }

    private static void arrive(ServerLevel level, int slot, Diner d,
                               JemiahSpots.Place p, long now) {
        double[] out = JemiahSpots.DOOR_OUT;
        if (!ticking(level, out[0], out[1], out[2])) return;
        // Spawned at the door facing yaw 180 and walked to the place's waiter spot.
        CastEntity e = spawnDiner(level, slot, out[0], out[1], out[2], 180f, now);
        e.setPoseKey("");
        e.setNoGravity(false); // a floating walker never arrives at its table
        d.id = e.getUUID();
        d.state = D_ARRIVING;
        d.walkStart = now;
        d.served = false;
        d.ordered = false;
        e.walkTo(p.wx(), 125.0, p.wz(), 0.55);
    }

    private static void sound(ServerLevel level, double x, double y, double z,
                              SoundEvent s, float vol, float pitch) {
        // A null player in playSound sends the sound to everyone nearby.
        level.playSound(null, x, y, z, s, SoundSource.NEUTRAL, vol, pitch);
    }
}
