/*
 * Builds and drives the Kolkata cast. On server start each role is bound to a dialogue handler.
 * city() scans the plan once for vendors and strollers, adds a fixed shopkeeper and caches the
 * list; facility() turns the body table into posts the same way. populate spawns each post whose
 * block lies in the given chunk, once per list index, recorded in the trip's spawned set. Citizens
 * who hold the rumour scene tell rumours in a fixed order through progress flags, and the
 * shopkeeper's haggling is a per-player state machine in HAGGLE that ends in give, which hands
 * over the blacklight.
 */
package com.melmelix.kolkata;

import com.melmelix.cast.CastDialogues;
import com.melmelix.cast.CastEntity;
import com.melmelix.cast.CastRole;
import com.melmelix.cast.CastTalk;
import com.melmelix.kolkata.plan.CityPlan;
import com.melmelix.kolkata.plan.FacilityPlan;
import com.melmelix.kolkata.plan.KolkataCodes;
import com.melmelix.story.ChapterProgress;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

/**
 * The people of Kolkata: street posts derived from the city plan, the bodies
 * in the facility, the citizens with their rumours, and the shopkeeper who
 * sells the blacklight.
 *
 * The rumours are recorded as bits in {@link ChapterProgress}. When the last
 * one is heard, the lead is marked and the trail begins.
 */
@EventBusSubscriber(modid = "melmelix")
public final class KolkataCast {

    private KolkataCast() {}

    /** Scene of a citizen who still holds a rumour. */
    static final String KNOWS = "kolkata_knows";

    /** Translation key prefix for the cast's lines. */
    private static final String R = "cast.melmelix.kolkata.";

    /**
     * Men, women and vendors all share CITIZEN, so any of them can carry a rumour. The ambient
     * registrations give those three roles small talk from two pools, with a different last
     * argument per pool.
     */
    @SubscribeEvent
    public static void onAboutToStart(ServerAboutToStartEvent event) {
        CastDialogues.register(CastRole.KOLKATA_MAN, CITIZEN);
        CastDialogues.register(CastRole.KOLKATA_WOMAN, CITIZEN);
        CastDialogues.register(CastRole.KOLKATA_VENDOR, CITIZEN);
        CastDialogues.register(CastRole.KOLKATA_SHOPKEEPER, SHOP);
        CastDialogues.register(CastRole.KOLKATA_SCIENTIST, BODY);
        CastDialogues.registerAmbient(CastRole.KOLKATA_MAN, "kolkata", 20);
        CastDialogues.registerAmbient(CastRole.KOLKATA_WOMAN, "kolkata", 20);
        CastDialogues.registerAmbient(CastRole.KOLKATA_VENDOR, "kolkata_vendor", 8);
    }

    /* --------------------------------------------------------------------- */
    /*  Posts                                                                */
    /* --------------------------------------------------------------------- */

    record Post(double x, double y, double z, float yaw, CastRole role,
                int variant, float wander, boolean knows) {}

    /**
     * Filled on first call and then reused. List indices serve as the post ids kept in
     * KolkataTrip.spawnedPosts, so the build order must not change.
     */
    private static List<Post> city;
    private static List<Post> facility;

    /** Everyone out on the street, in order. Built once; the order keeps ids stable. */
    static synchronized List<Post> city() {
        if (city != null) return city;
        List<Post> out = new ArrayList<>();
        // Every street post stands at this y; the plan is read only at this height and the blocks
        // just above and below it.
        int ground = 64;
        int play = 78; // half-width of the scanned area
        int walkers = 0;

        // Scans a 157 by 157 square (-78..78 on each axis), x outer and z inner, which fixes the
        // post order.
        for (int x = -play; x <= play; x++) {
            for (int z = -play; z <= play; z++) {

                int here = CityPlan.at(x, ground, z);
                // base reduces the cell code to its category; value and facing read the rest of
                // the same code.
                int base = KolkataCodes.base(here);

                // A prop cell always ends this iteration, whether or not a vendor is placed, so
                // strollers are never put on a prop cell.
                if (base == KolkataCodes.PROP) {
                    int kind = KolkataCodes.value(here);
                    int facing = KolkataCodes.facing(here);
                    // A vendor stands on the side of the stall opposite its facing.
                    boolean stall = kind == 6 || kind == 7 || kind == 8 || kind == 9;
                    // Counters get a keeper too.
                    boolean counter = kind == 32 || kind == 33;

                    // Each hash uses its own salt, so the roll is repeatable per cell and
                    // independent of the other rolls; vendors come at about 30% of stalls and 25%
                    // of counters.
                    if ((stall && CityPlan.hash(x, z, 909) < 0.30)
                            || (counter && CityPlan.hash(x, z, 901) < 0.25)) {
                        // Steps one block against the facing; if dx(facing) is 1 and dz(facing) is
                        // 0, a prop at (10, 5) puts the vendor at (9, 5).
                        int bx = x - KolkataCodes.dx(facing);
                        int bz = z - KolkataCodes.dz(facing);
                        // Only where there is room to stand.
                        if (!open(bx, ground, bz)) continue;
                        // Keep clear of the shopkeeper's spot.
                        if (Math.hypot(bx - 13.5, bz - -11.5) <= 3) continue;

                        float yaw = yawOf(facing);
                        // The hash scaled by 4 picks variant 0..3. Wander 0 keeps vendors in
                        // place, and about half of them hold a rumour.
                        out.add(new Post(bx + 0.5, ground, bz + 0.5, yaw,
                                CastRole.KOLKATA_VENDOR, (int) (CityPlan.hash(bx, bz, 902) * 4), 0f,
                                CityPlan.hash(bx, bz, 903) < 0.5));
                    }
                    continue;
                }

                // Strollers on a 3-block grid over open outdoor ground.
                if (Math.floorMod(x, 3) != 0 || Math.floorMod(z, 3) != 0) continue;
                // The grid test above uses floorMod so that -3, 0 and 3 all qualify on negative
                // coordinates too; a grid point must then be outdoors and pass open.
                if (!CityPlan.outdoors(x, z)) continue;
                if (!open(x, ground, z)) continue;
                if (CityPlan.hash(x, z, 904) < 0.07) { // about 7% of grid points
                    // About 42% of strollers are women. Each roll below uses its own salt, so
                    // role, facing, variant and rumour are independent per point.
                    boolean woman = CityPlan.hash(x, z, 905) < 0.42;
                    CastRole role = woman ? CastRole.KOLKATA_WOMAN : CastRole.KOLKATA_MAN;
                    // Yaw spans 0..360 from the hash, the variant is scaled by the chosen role's
                    // variant count, and strollers get a wander of 7.
                    out.add(new Post(x + 0.5, ground, z + 0.5,
                            (float) (CityPlan.hash(x, z, 906) * 360.0), role,
                            (int) (CityPlan.hash(x, z, 907) * role.variants()),
                            7f, CityPlan.hash(x, z, 908) < 0.5));
                    walkers++;
                }
            }
        }

        // The shopkeeper, at a fixed spot.
        out.add(new Post(13.5, ground, -11.5, 0f,
                CastRole.KOLKATA_SHOPKEEPER, 0, 0f, false));

        MelmeLixModLog.info("Kolkata: " + out.size() + " posts (" + walkers + " strollers)");
        // Assigned only after the list is complete; with synchronized, concurrent callers never
        // see a partial list or build it twice.
        city = out;
        return out;
    }

    /** The facility's bodies, one post each. */
    static synchronized List<Post> facility() {
        if (facility != null) return facility;
        List<Post> out = new ArrayList<>();
        int i = 0;
        // Each row is read as x offset, y, z, yaw. x gets a fixed offset of 6144 while y and z are
        // used as given, and variants cycle 0, 1, 2, 3, 0 by row order.
        for (double[] body : FacilityPlan.BODIES) {
            out.add(new Post(6144.0 + body[0], body[1], body[2], (float) body[3],
                    CastRole.KOLKATA_SCIENTIST, i++ % 4, 0f, false));
        }
        facility = out;
        return out;
    }

    /** Standing room: solid ground below, air at the feet, air or a prop at head height. */
    private static boolean open(int x, int y, int z) {
        int under = KolkataCodes.base(CityPlan.at(x, y - 1, z));
        // Air or NONE underneath leaves nothing to stand on.
        if (under == KolkataCodes.AIR || under == KolkataCodes.NONE) return false;
        int feet = CityPlan.at(x, y, z);
        int head = CityPlan.at(x, y + 1, z);
        // Feet must be plain air, while the head cell may also be a prop, so a post can stand
        // under a prop overhang.
        return feet == KolkataCodes.AIR
                && (head == KolkataCodes.AIR || KolkataCodes.base(head) == KolkataCodes.PROP);
    }

    private static float yawOf(int facing) {
        // Only the low two bits count, so facing 5 reads as 1 (-90); 2 falls to the default, 0.
        return switch (facing & 3) {
            case 0 -> 180f;
            case 1 -> -90f;
            case 3 -> 90f;
            default -> 0f;
        };
    }

    /* --------------------------------------------------------------------- */
    /*  Filling a chunk                                                      */
    /* --------------------------------------------------------------------- */

    static void populate(ServerLevel level, int cx, int cz, boolean inCity) {
        // inCity picks the list; indices into it are what the done set holds.
        List<Post> posts = inCity ? city() : facility();
        Set<Integer> done = KolkataTrip.spawnedPosts();

        for (int i = 0; i < posts.size(); i++) {
            Post p = posts.get(i);
            // The floor comes before the shift so that x = -0.5 lands in block -1 and chunk -1,
            // not chunk 0.
            int gx = (int) Math.floor(p.x()) >> 4;
            int gz = (int) Math.floor(p.z()) >> 4;
            if (gx != cx || gz != cz) continue;
            if (done.contains(i)) continue;
            // Marked before spawning, so a later fill of the same chunk skips this post.
            done.add(i);

            CastEntity e = CastEntity.spawn(level, p.role(), p.variant(),
                    p.x(), p.y(), p.z(), p.yaw());
            // The trip tag marks this entity as part of the trip.
            e.addTag(KolkataTrip.tag());

            // rumour() checks for this scene to decide whether the citizen has a rumour to tell.
            if (p.knows()) e.setScene(KNOWS);

            // Scientists lie still as unnamed bodies.
            if (p.role() == CastRole.KOLKATA_SCIENTIST) {
                // Scientists become actors in the lie pose with no custom name; they are never
                // given a wander.
                e.setActor(true);
                e.setPoseKey("lie");
                e.setCustomName(null);
            } else if (p.wander() > 0) {
                e.setWander(p.wander());
            }

            level.addFreshEntity(e);
            // Tracked only after being added to the level.
            KolkataTrip.track(e);
        }
    }

    /* --------------------------------------------------------------------- */
    /*  The citizens: small talk, and the rumours                            */
    /* --------------------------------------------------------------------- */

    /** The rumour bits, in the order they are told. */
    private static final long[] RUMOURS = {
            144115188075855872L,
            288230376151711744L,
            576460752303423488L,
    };

    static final CastDialogues.Handler CITIZEN = new CastDialogues.Handler() {
        @Override public void open(ServerPlayer p, CastEntity who) {
            // Ambient small talk plays only when rumour() said nothing.
            if (rumour(p, who)) return;
            CastDialogues.ambient(p, who);
        }
    };

    /** Plays a rumour or a brush-off for trip members; returns whether anything was said. */
    static boolean rumour(ServerPlayer p, CastEntity who) {
        // Only trip members are answered. Once the flag set by the last rumour is present,
        // citizens fall back to ambient talk.
        if (!KolkataTrip.member(p) || ChapterProgress.has(p, 9007199254740992L)) return false;

        // Covers citizens who never held a rumour and those whose scene was cleared after telling
        // one.
        if (!KNOWS.equals(who.scene())) {
            // One time in three, someone without a rumour says they know nothing.
            if (p.getRandom().nextInt(3) == 0) {
                // Picks one of four brush-off lines, none.1 to none.4.
                int n = 1 + p.getRandom().nextInt(4);
                CastTalk.play(p, who, List.of(CastTalk.Line.key("cast.melmelix.kolkata.none." + n)), null);
                return true;
            }
            return false;
        }

        long f = ChapterProgress.flags(p);
        int next = -1;
        // Takes the first bit not yet set, so rumours come in array order whoever tells them. With
        // only the first bit set, next is 1 and the keys are rumour.2.1 and rumour.2.2.
        for (int i = 0; i < RUMOURS.length; i++) {
            if ((f & RUMOURS[i]) == 0) { next = i; break; }
        }
        // All rumour bits are set but the lead flag is not, so nothing is said.
        if (next < 0) return false; // every rumour already heard

        int heard = next + 1;
        String k = "cast.melmelix.kolkata.rumour." + heard + ".";
        List<CastTalk.Line> lines = new ArrayList<>(List.of(CastTalk.Line.key(k + "1"), CastTalk.Line.key(k + "2")));
        // True only for the third rumour.
        boolean last = heard == RUMOURS.length;

        // The last rumour adds the lead and starts the trail.
        if (last) {
            lines.add(CastTalk.Line.key("cast.melmelix.kolkata.lead.1"));
            lines.add(CastTalk.Line.key("cast.melmelix.kolkata.lead.2"));
        }

        // Each citizen tells their rumour only once.
        who.setScene("");
        long bit = RUMOURS[next];
        CastTalk.play(p, who, lines, () -> {
            // markAll sets the bit trip-wide, adding the lead flag on the last rumour; the trail
            // begins in the teller's level.
            KolkataTrip.markAll(bit | (last ? 9007199254740992L : 0L));
            if (last) MonsoonTrail.begin(p.serverLevel());
            for (ServerPlayer q : KolkataTrip.present()) {
                q.sendSystemMessage(Component.translatable(last
                        ? "message.melmelix.kolkata.lead"
                        : "message.melmelix.kolkata.clue." + heard).withStyle(ChatFormatting.AQUA));
                // The action bar shows progress as heard of three, e.g. 2 of 3 after the second
                // rumour.
                q.displayClientMessage(Component.translatable(
                        "message.melmelix.kolkata.clues", heard, RUMOURS.length)
                        .withStyle(ChatFormatting.AQUA), true);
            }
        });
        return true;
    }

    /* --------------------------------------------------------------------- */
    /*  The shopkeeper and the blacklight                                    */
    /* --------------------------------------------------------------------- */

    /** Per player: the current question and how often a lower price was asked for. */
    private static final Map<UUID, int[]> HAGGLE = new ConcurrentHashMap<>();
    /**
     * Slot 0 of a HAGGLE entry holds one of these question ids, and slot 1 counts requests for a
     * lower price.
     */
    private static final int Q_GREET = 0, Q_PRICE = 1, Q_LOWER = 2, Q_MISSION = 3;

    static final CastDialogues.Handler SHOP = new CastDialogues.Handler() {
        @Override public void open(ServerPlayer p, CastEntity who) {
            if (KolkataTrip.hasBlacklight(p)) {
                CastTalk.play(p, who, List.of(CastTalk.Line.key("cast.melmelix.kolkata.shop.after")), null);
                return;
            }
            ask(p, who, Q_GREET, List.of(CastTalk.Line.key("cast.melmelix.kolkata.shop.greet")));
        }

        @Override public void choose(ServerPlayer p, CastEntity who, int option) {
            int[] h = HAGGLE.get(p.getUUID());
            // No entry means no open question (after give or a browse), so a late choice does
            // nothing; owning the blacklight also ends the haggle.
            if (h == null || KolkataTrip.hasBlacklight(p)) return;
            switch (h[0]) {
                case Q_GREET -> {
                    // Option 0 asks about the blacklight price; any other choice drops the haggle
                    // and plays the browse line.
                    if (option == 0) ask(p, who, Q_PRICE, lines("shop.price", 2));
                    else {
                        HAGGLE.remove(p.getUUID());
                        CastTalk.play(p, who, List.of(CastTalk.Line.key("cast.melmelix.kolkata.shop.browse")), null);
                    }
                }
                // Options match ask's order for these questions: 0 too much, 1 the mission, 2 pay
                // in emeralds.
                case Q_PRICE, Q_LOWER -> {
                    if (option == 0) {
                        // After three requests for a lower price, he asks why.
                        h[1]++;
                        if (h[1] >= 3) ask(p, who, Q_MISSION, lines("shop.why", 2));
                        else ask(p, who, Q_LOWER, lines("shop.lower." + h[1], 1));
                    } else if (option == 1) {
                        ask(p, who, Q_MISSION, lines("shop.mission", 2));
                    } else {
                        pay(p, who, h[0]);
                    }
                }
                case Q_MISSION -> {
                    // Same test as in ask, so the answer matches the wording the player was shown.
                    boolean heard = (ChapterProgress.flags(p) & 0xe00000000000000L) != 0
                            || ChapterProgress.has(p, 9007199254740992L);
                    // Naming the doctor after hearing a rumour or the lead gets the lamp free;
                    // without it he asks which doctor and repeats the question. Government goes
                    // back to pricing, and option 2 also gives the lamp.
                    if (option == 0 && heard) give(p, who, lines("shop.doctor", 3));
                    else if (option == 0) ask(p, who, Q_MISSION, lines("shop.which_doctor", 1));
                    else if (option == 1) ask(p, who, Q_LOWER, lines("shop.government", 1));
                    else give(p, who, lines("shop.lives", 2));
                }
                // An unknown question id clears the entry.
                default -> HAGGLE.remove(p.getUUID());
            }
        }
    };

    /** {@code n} lines keyed {@code cast.melmelix.kolkata.<part>.1 .. n}. */
    private static List<CastTalk.Line> lines(String part, int n) {
        // lines("shop.price", 2) gives keys cast.melmelix.kolkata.shop.price.1 and .2.
        List<CastTalk.Line> out = new ArrayList<>(n);
        for (int i = 1; i <= n; i++) out.add(CastTalk.Line.key("cast.melmelix.kolkata." + part + "." + i));
        return out;
    }

    /** Ask him a question: say this, then let the player answer one of these. */
    private static void ask(ServerPlayer p, CastEntity who, int q, List<CastTalk.Line> before) {
        // computeIfAbsent keeps an existing array, so only the question slot changes and the
        // lower-price count carries over.
        HAGGLE.computeIfAbsent(p.getUUID(), k -> new int[2])[0] = q;
        Component question;
        List<Component> options = new ArrayList<>();
        // The order options are added in is the option index that choose receives.
        switch (q) {
            case Q_GREET -> {
                question = Component.translatable("cast.melmelix.kolkata.shop.q.greet");
                options.add(Component.translatable("cast.melmelix.kolkata.shop.a.blacklight"));
                options.add(Component.translatable("cast.melmelix.kolkata.shop.a.looking"));
            }
            case Q_MISSION -> {
                question = Component.translatable("cast.melmelix.kolkata.shop.q.mission");
                boolean heard = (ChapterProgress.flags(p) & 0xe00000000000000L) != 0
                        || ChapterProgress.has(p, 9007199254740992L);
                // Wording depends on the same rumour-or-lead test that choose applies to option 0.
                options.add(Component.translatable("cast.melmelix.kolkata."
                        + (heard ? "shop.a.the_doctor" : "shop.a.a_doctor")));
                options.add(Component.translatable("cast.melmelix.kolkata.shop.a.government"));
                options.add(Component.translatable("cast.melmelix.kolkata.shop.a.lives"));
            }
            default -> { // Q_PRICE and Q_LOWER
                question = Component.translatable("cast.melmelix.kolkata.shop.q.price");
                options.add(Component.translatable("cast.melmelix.kolkata.shop.a.too_much"));
                options.add(Component.translatable("cast.melmelix.kolkata.shop.a.mission"));
                options.add(Component.translatable("cast.melmelix.kolkata.shop.a.emeralds"));
            }
        }
        CastTalk.ask(p, who, before, question, options);
    }

    private static void pay(ServerPlayer p, CastEntity who, int q) {
        // Counts emeralds across every inventory slot before taking any, so a short player loses
        // nothing.
        int have = 0;
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            ItemStack s = p.getInventory().getItem(i);
            if (s.is(Items.EMERALD)) have += s.getCount();
        }
        if (have < 2) {
            // Re-asks the same question q, so the haggle stays open and the count is kept.
            ask(p, who, q, lines("shop.no_emeralds", 1));
            return;
        }
        int left = 2;
        // Takes two from stacks in slot order; with one emerald in slot 1 and five in slot 5, it
        // takes one from each.
        for (int i = 0; i < p.getInventory().getContainerSize() && left > 0; i++) {
            ItemStack s = p.getInventory().getItem(i);
            if (s.is(Items.EMERALD)) {
                int take = Math.min(left, s.getCount());
                s.shrink(take);
                left -= take;
            }
        }
        // Flags the inventory as changed after the direct stack edits.
        p.getInventory().setChanged();
        give(p, who, lines("shop.paid", 1));
    }

    private static void give(ServerPlayer p, CastEntity who, List<CastTalk.Line> before) {
        // Removed before the talk, so any further choice is ignored by choose.
        HAGGLE.remove(p.getUUID());
        CastTalk.play(p, who, before, () -> {
            ItemStack lamp = new ItemStack(KolkataRegistry.BLACKLIGHT.get());
            // A full inventory drops the lamp at the player instead.
            if (!p.getInventory().add(lamp)) p.drop(lamp, false);
            p.displayClientMessage(Component.translatable("message.melmelix.kolkata.blacklight")
                    .withStyle(ChatFormatting.LIGHT_PURPLE), true);
        });
    }

    /* --------------------------------------------------------------------- */
    /*  The bodies in the lab                                                */
    /* --------------------------------------------------------------------- */

    /** Examining a body shows one of four messages, picked by entity id. */
    static final CastDialogues.Handler BODY = new CastDialogues.Handler() {
        @Override public void open(ServerPlayer p, CastEntity who) {
            // floorMod keeps n in 1..4 even for a negative id.
            int n = 1 + Math.floorMod(who.getId(), 4);
            p.displayClientMessage(Component.translatable("message.melmelix.kolkata.body." + n)
                    .withStyle(ChatFormatting.GRAY), true);
        }
    };

    /** Logs through the trip's logger. */
    private static final class MelmeLixModLog {
        /**
         * Sends the post-count log line through KolkataTrip.LOG.
         */
        static void info(String s) { KolkataTrip.LOG.info(s); }
    }
}
