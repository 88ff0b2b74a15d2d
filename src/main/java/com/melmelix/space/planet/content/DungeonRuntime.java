/*
 * Keeps the runtime state of each planet place and drives it from the server tick. Every other
 * tick, each living non-spectator player on a planet visits the place near them. A visit admits or
 * refuses dungeon runs, discovers places, shows lore, hands out items and fires trap plates. Every
 * 10 ticks, places visited in the last 40 ticks run their puzzles, levers, warden, packs,
 * champions, waves and sparks, and collapsed floors mend. Every 100 ticks, towns near players get
 * their settlers back and long-empty places reset. Broken blocks go into each State's log for
 * reset to put back, and delayed effects wait in PENDING, timed by the static tick counter.
 */
package com.melmelix.space.planet.content;

import com.melmelix.cinema.ScreenFx;
import com.melmelix.cinema.TitleCard;
import com.melmelix.space.planet.Planets;
import com.melmelix.space.planet.content.astral.AstralRuntime;
import com.melmelix.space.planet.content.gen.Plan;
import com.melmelix.space.planet.content.gen.Plans;
import com.melmelix.space.planet.content.gen.Poi;
import com.melmelix.space.planet.content.gen.PoiCatalog;
import com.melmelix.story.ChapterProgress;
import com.melmelix.worthy.Worthiness;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Runtime state of planet dungeons: traps, puzzles, guardians, waves and town settlers.
 * Every block a trap or seal breaks is logged and put back when the dungeon resets.
 * Everything here is driven off the {@link Plan} markers of each place.
 */
@EventBusSubscriber(modid = "melmelix")
public final class DungeonRuntime {

    /** An empty dungeon resets after this many ticks without anyone near. */
    static final int RESET_AFTER = 6000; // 5 minutes
    /** How long a collapsed floor stays open before it mends itself. */
    static final int FALL_BACK = 200;    // 10 seconds

    private DungeonRuntime() {}

    /**
     * Mutable state of one place, created lazily per place id by state(). Seal numbers index
     * sealOpen: 0 for the lever puzzle, 1 for the warden, 8 and up for shortcut levers, and 16 + n
     * for champion n. Trap group numbers index lastFired, so only groups 0 to 7 can fire.
     */
    static final class State {
        final Poi poi;
        final Plan plan;
        final ServerLevel level;

        // trigger plates as a position lookup
        final Map<Long, List<Plan.Marker>> triggers = new HashMap<>();
        // pre-state log keyed by position, restored on reset
        final Map<BlockPos, BlockState> log = new LinkedHashMap<>();
        /**
         * Maps each collapsed floor block to the tick from which restoreFalls may put it back. The
         * deadline moves 40 ticks later each time something is standing in the way.
         */
        final Map<BlockPos, Integer> fallBack = new HashMap<>();
        /**
         * Holds the last tick each trap group fired; fire() uses it for a 60-tick cooldown per
         * group.
         */
        final int[] lastFired = new int[8];
        /**
         * One flag per seal number 0 to 31; openSeal ignores any number outside that range, so a
         * champion number above 15 has no seal.
         */
        final boolean[] sealOpen = new boolean[32];
        // one champion per miniboss marker
        final Map<Integer, UUID> champions = new HashMap<>();
        /**
         * Miniboss marker numbers whose champion was beaten. champions() never spawns these again
         * until reset clears the set.
         */
        final Set<Integer> championsDown = new HashSet<>();
        /**
         * Tick of the latest visit. The tick loop runs live mechanics only within 40 ticks of it,
         * and resets the place once more than RESET_AFTER ticks have passed.
         */
        int lastNear;
        /**
         * Last lever mask that puzzle() acted on. A real mask is never negative, so -1 makes the
         * first reading after construction or reset always count as a change.
         */
        int levers = -1;
        /**
         * Bit mask of the right lever combination, built from the glyph markers in the
         * constructor.
         */
        int key;
        // the arena's vault warden, while one is up
        UUID warden;
        /**
         * Tick the current warden spawned; a warden younger than 200 ticks is never removed for
         * lack of players.
         */
        int wardenSince;
        /**
         * Tick at or after which the warden theme plays again.
         */
        int themeAt;
        // the sentries raised per wave or pack
        final Map<Integer, List<UUID>> waves = new HashMap<>();
        /**
         * Set once every wave is down, so the clearing reward fires only once per reset.
         */
        boolean cleared;
        int sparkAt;

        State(Poi poi, ServerLevel level) {
            this.poi = poi;
            this.plan = Plans.of(poi);
            this.level = level;
            for (Plan.Marker m : plan.markers()) {
                if (m.type() == Plan.Type.TRIGGER) {
                    // Plates are keyed by BlockPos.asLong, so visit() finds the plate under a
                    // player with a single map lookup. Several markers can share one position.
                    triggers.computeIfAbsent(BlockPos.asLong(m.x(), m.y(), m.z()), k -> new ArrayList<>()).add(m);
                } else if (m.type() == Plan.Type.FALL) {
                    // A collapsing floor triggers when stepped on, one block above its marker
                    triggers.computeIfAbsent(BlockPos.asLong(m.x(), m.y() + 1, m.z()), k -> new ArrayList<>()).add(m);
                } else if (m.type() == Plan.Type.GLYPH && (m.data() & 1) != 0) {
                    // A glyph with bit 0 set marks a key lever, and the remaining bits give the
                    // lever number. Glyph data 5 gives 5 >> 1 = 2, which sets bit 2 of key.
                    key |= 1 << (m.data() >> 1);
                }
            }
            // Starts every group far in the past, well beyond the 60-tick cooldown, so any group
            // can fire on its first trigger.
            Arrays.fill(lastFired, -1000);
        }
    }

    /**
     * Places by id. Entries stay until the server stops; reset only empties their contents.
     */
    private static final Map<String, State> STATES = new HashMap<>();
    /**
     * Delayed effects. onTick runs each one once the tick counter reaches its due tick.
     */
    private static final List<Pending> PENDING = new ArrayList<>();
    /**
     * Ticks counted by onTick; this is the clock for every cooldown, deadline and cadence in this
     * class.
     */
    private static int tick;

    /**
     * A due tick and the effect to run at that tick.
     */
    private record Pending(int at, Runnable run) {}

    /**
     * With tick at 100, later(6, r) is due at 106. It runs in the onTick call that raises the
     * counter to 106.
     */
    static void later(int ticks, Runnable r) { PENDING.add(new Pending(tick + ticks, r)); }

    /**
     * The level given on the first call is kept in the State. Later calls return that same State
     * whatever level they pass.
     */
    static State state(Poi poi, ServerLevel level) {
        return STATES.computeIfAbsent(poi.id(), k -> new State(poi, level));
    }

    /**
     * Runs once per server tick, after the tick. Each block below keys its cadence off the shared
     * counter: 2, 10, 20 or 100 ticks.
     */
    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        tick++;

        // Run scheduled effects that are due.
        if (!PENDING.isEmpty()) {
            // Due effects are moved out before any of them runs, so an effect that calls later()
            // adds to PENDING without disturbing this iteration. A newly added effect runs on the
            // next tick at the earliest, even with a delay of 0.
            List<Pending> due = new ArrayList<>();
            Iterator<Pending> it = PENDING.iterator();
            while (it.hasNext()) {
                Pending p = it.next();
                if (p.at() <= tick) { due.add(p); it.remove(); }
            }
            for (Pending p : due) {
                // A failing effect is logged and skipped, so the rest of the due effects still run
                // in this tick.
                try { p.run().run(); } catch (RuntimeException ex) {
                    LogUtils.getLogger().warn("planet content: a scheduled effect failed", ex);
                }
            }
        }

        // Every player on a planet visits the place they are near.
        if (tick % 2 == 0) for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (!p.isAlive() || p.isSpectator() || !Planets.isPlanet(p.level())) continue;
            // Looks for a place near the player, using 30 as the range. When no place is returned,
            // the player visits nothing this tick.
            Poi poi = PlanetContent.near(p.level(), p.getX(), p.getZ(), 30);
            if (poi != null) visit(p, state(poi, p.serverLevel()));
        }

        // Puzzles, guardians, waves and sparks run only while someone is near; floors mend regardless.
        if (tick % 10 == 0) for (State s : STATES.values()) {
            // Visits happen every 2 ticks, so a place stays active while anyone is near it and for
            // up to 40 ticks after the last one leaves.
            if (tick - s.lastNear < 40) {
                // Vaults run the puzzle, shortcut levers and warden every 10 ticks. Packs,
                // champions and gate glitter run every 20 ticks.
                if (s.poi.kind() == Poi.Kind.VAULT) { puzzle(s); shortcuts(s); warden(s); if (tick % 20 == 0) { packs(s); champions(s); for (Plan.Marker g : s.plan.markers(Plan.Type.GATE)) com.melmelix.space.planet.content.astral.AstralRuntime.glitter(s.level, g); } }
                // waves() does nothing inside vaults, so this call only drives the other kinds;
                // sparks run for every kind.
                if (tick % 20 == 0) { waves(s); sparks(s); }
            }
            // Runs even when nobody is near, so a collapsed floor still mends after everyone
            // leaves.
            restoreFalls(s);
        }

        // Keep the settlers of towns near players in place.
        if (tick % 100 == 0) {
            towns(server);
        }

        // An empty dungeon resets itself.
        if (tick % 100 == 0) for (State s : STATES.values()) {
            // Only places unvisited for more than RESET_AFTER ticks that also hold something to
            // undo are reset. An untouched place is not reset every 100 ticks.
            if (tick - s.lastNear > RESET_AFTER && (!s.log.isEmpty() || s.warden != null || !s.waves.isEmpty() || s.cleared || !s.champions.isEmpty() || !s.championsDown.isEmpty())) reset(s);
        }
    }

    // Everything is reset when the server stops.
    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // Each reset puts back the logged blocks and discards the raised mobs before the states
        // and pending effects are dropped.
        for (State s : STATES.values()) reset(s);
        STATES.clear();
        PENDING.clear();
    }

    /** One player near one place: runs, discovery, lore, finds and trigger plates. */
    static void visit(ServerPlayer p, State s) {
        // Refreshes lastNear, which keeps the place active and postpones its reset.
        s.lastNear = tick;

        // Inside a dungeon run a player must be admitted; outside, remember where they stood.
        if (s.poi.kind().dungeon()) {
            // Outside the run area, the player's spot is remembered for keepOut and DungeonRuns is
            // told they were seen. Inside, DungeonRuns.admit decides whether they may stay; it
            // gets the place's name and a callback that resets this place.
            if (!insideRun(s, p)) {
                OUTSIDE.put(p.getUUID(), new Outside(s.level.dimension(), p.position()));
                DungeonRuns.seen(p, s.poi.id());
            } else if (!DungeonRuns.admit(p, s.poi.id(),
                net.minecraft.network.chat.Component.translatable("poi.melmelix." + s.poi.id()),
                () -> reset(s))) {
                // Not admitted: send them back out.
                keepOut(p, s);
                // A refused player reaches no markers or trap plates on this visit.
                return;
            }
        }

        Vec3 at = p.position();

        for (Plan.Marker m : s.plan.markers()) {
            // dx and dz are measured to the centre of the marker block, and dy to its base. d2 is
            // horizontal only, so each case below bounds the height through dy.
            double dx = m.x() + 0.5 - at.x, dy = m.y() - at.y, dz = m.z() + 0.5 - at.z;
            double d2 = dx * dx + dz * dz;
            switch (m.type()) {
                case ENTRY -> {
                    // Entry data is a radius. With data 10, a player within 10 blocks horizontally
                    // (d2 < 100) and 40 blocks vertically discovers the place.
                    if (d2 < m.data() * m.data() && Math.abs(dy) < 40) discover(p, s);
                }
                case LORE -> {
                    // Lore data 0 uses the place's base key. Data 2 adds ".2" to both the mark and
                    // the message key, so one place can hold several lore pieces.
                    String suffix = m.data() > 0 ? "." + m.data() : "";
                    // The message depends on setMark returning true, which is also how discover()
                    // tells a first find. So each lore piece is shown once per player.
                    if (d2 < 16 && Math.abs(dy) < 3 && ChapterProgress.setMark(p, "pl.lore." + s.poi.id() + suffix)) {
                        p.sendSystemMessage(net.minecraft.network.chat.Component.translatable("lore.melmelix." + s.poi.id() + suffix)
                            .withStyle(net.minecraft.ChatFormatting.DARK_AQUA, net.minecraft.ChatFormatting.ITALIC));
                        p.playNotifySound(SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.AMBIENT, 1f, 0.7f);
                    }
                }
                case GATE -> {
                    // A gate enters within about 1.14 blocks horizontally (the square root of
                    // 1.3), from 2.5 below to 1.5 above the marker.
                    if (d2 < 1.3 && dy > -2.5 && dy < 1.5) AstralRuntime.enter(p, s.poi);
                }
                case RELIC -> {
                    // relic() returns null for places without a relic, and take() then returns at
                    // once; the same holds for salvage below.
                    if (d2 < 7 && Math.abs(dy) < 2.5) take(p, s, relic(s.poi.id()), "pl.relic.");
                }
                case SALVAGE -> {
                    if (d2 < 7 && Math.abs(dy) < 2.5) take(p, s, salvage(s.poi.id()), "pl.salv.");
                }
                default -> {}
            }
        }

        // Plates fire only for a player on the ground, so jumping over a plate does not trigger
        // it.
        if (s.triggers.isEmpty() || !p.onGround()) return;
        BlockPos feet = p.blockPosition();
        List<Plan.Marker> hit = s.triggers.get(feet.asLong());
        // Fall back to the block just above the feet
        if (hit == null) hit = s.triggers.get(BlockPos.containing(at.x, at.y + 0.2, at.z).asLong());
        if (hit == null) return;
        // Each marker's data is its trap group, so one plate can fire several groups. fire()'s
        // cooldown keeps a player who stands still from refiring them every visit.
        for (Plan.Marker m : hit) fire(s, m.data(), m);
    }

    // Last spot a player stood outside a dungeon, used to send a refused player back.
    private record Outside(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dim, Vec3 at) {}
    /**
     * Last outside spot per player, overwritten on each visit made outside a run and read only by
     * keepOut.
     */
    private static final java.util.Map<java.util.UUID, Outside> OUTSIDE = new java.util.HashMap<>();

    /** Whether the player is inside the dungeon part of the place. */
    static boolean insideRun(State s, ServerPlayer p) {
        // The plan box covers the whole maxX and maxZ blocks and extends 2 blocks above and below
        // the plan. Only inside that box does the place kind decide.
        Plan plan = s.plan;
        double x = p.getX(), y = p.getY(), z = p.getZ();
        boolean box = !(x < plan.minX || x >= plan.maxX + 1 || z < plan.minZ || z >= plan.maxZ + 1
            || y < plan.minY - 2 || y > plan.maxY + 2);
        if (!box) return false;
        int f = s.poi.floor();
        return switch (s.poi.kind()) {
            // A vault run is below the floor: with floor 64, a player below y 62.5 is inside.
            case VAULT -> y < f - 1.5;
            case RUIN -> y < f - 1.5 || y > f + 3.5; // below the floor, or above it
            // A wreck run only counts near one of its entry markers
            case WRECK -> {
                boolean in = false;
                for (Plan.Marker m : plan.markers(Plan.Type.ENTRY)) {
                    double dx = m.x() + 0.5 - x, dz = m.z() + 0.5 - z;
                    in |= dx * dx + dz * dz < m.data() * m.data() && Math.abs(m.y() - y) < 14;
                }
                yield in;
            }
            // Any other kind of place never counts as inside a run.
            default -> false;
        };
    }

    /** Sends the player back to where they last stood outside, or to a spot outside the place. */
    static void keepOut(ServerPlayer p, State s) {
        Outside o = OUTSIDE.get(p.getUUID());
        // The remembered spot is used only when it is in this place's dimension and within 48
        // blocks of the player. Otherwise the player goes to outsideSpot.
        Vec3 back = o != null && o.dim().equals(s.level.dimension()) && o.at().distanceToSqr(p.position()) < 48 * 48
            ? o.at() : outsideSpot(s);
        // The player is dismounted before the teleport. Motion and fall distance are then cleared,
        // so they arrive without carried speed or built-up fall.
        p.stopRiding();
        p.teleportTo(s.level, back.x, back.y, back.z, p.getYRot(), p.getXRot());
        p.setDeltaMovement(Vec3.ZERO);
        p.resetFallDistance();
    }

    private static Vec3 outsideSpot(State s) {
        // For a wreck, a surface spot past its entry; otherwise the place's standing point
        double x = s.poi.x() + 0.5, z = s.poi.z() + 0.5;
        if (s.poi.kind() == Poi.Kind.WRECK) {
            // The last entry marker sets the spot, 4 blocks past the east edge of its radius: an
            // entry at x 100 with radius 6 gives x 110.5. The height comes from the heightmap, so
            // the spot is on the surface.
            for (Plan.Marker m : s.plan.markers(Plan.Type.ENTRY)) { x = m.x() + m.data() + 4.5; z = m.z() + 0.5; }
            int y = s.level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) Math.floor(x), (int) Math.floor(z));
            return new Vec3(x, y, z);
        }
        // Any other kind uses the place's own centre and stand height.
        return new Vec3(x, s.poi.standY(), z);
    }

    /** Marks a place as found and announces it the first time. */
    static void discover(ServerPlayer p, State s) {
        // setMark returns false once the place is already marked, so the title, sound and nav
        // refresh happen only on a first find.
        if (!ChapterProgress.setMark(p, "pl.found." + s.poi.id())) return;
        TitleCard.show(p,
            net.minecraft.network.chat.Component.translatable("poi.melmelix." + s.poi.id()),
            net.minecraft.network.chat.Component.translatable("poi.melmelix." + s.poi.id() + ".sub"), 100);
        p.playNotifySound(ContentRegistry.DISCOVER.get(), SoundSource.AMBIENT, 1f, 1f);
        PlanetNav.refresh(p);
    }

    /**
     * Maps a place id to its relic item; any other id gives null.
     */
    static Supplier<? extends net.minecraft.world.item.Item> relic(String poi) {
        return switch (poi) {
            case "venus_vault" -> ContentRegistry.CINDER_IDOL;
            case "mars_vault" -> ContentRegistry.THARSIS_SUNSTONE;
            case "europa_vault" -> ContentRegistry.ABYSSAL_PEARL;
            case "callisto_vault" -> ContentRegistry.STAR_DISK;
            case "triton_vault" -> ContentRegistry.FROST_CROWN;
            case "neptune_spire" -> ContentRegistry.TIDE_COMPASS;
            default -> null;
        };
    }

    /**
     * Maps a place id to its salvage item; any other id gives null.
     */
    static Supplier<? extends net.minecraft.world.item.Item> salvage(String poi) {
        return switch (poi) {
            case "venus_wreck" -> ContentRegistry.FLIGHT_RECORDER;
            case "mars_wreck" -> ContentRegistry.FREIGHTER_MANIFEST;
            case "ganymede_wreck" -> ContentRegistry.BLACK_BOX;
            default -> null;
        };
    }

    /**
     * Gives a relic or salvage item once. It is given again only while an active quest
     * still needs it and the player carries none.
     */
    static void take(ServerPlayer p, State s, Supplier<? extends net.minecraft.world.item.Item> what, String mark) {
        if (what == null) return;
        net.minecraft.world.item.Item item = what.get();
        // The mark is the prefix plus the place id, e.g. "pl.relic." plus the vault's id.
        boolean had = ChapterProgress.hasMark(p, mark + s.poi.id());
        if (had) {
            boolean wanted = false;
            for (PlanetQuests.Quest q : PlanetQuests.activeAll(p)) if (q.item() != null && q.item().get() == item) wanted = true;
            // With the mark already held, the item is given again only if an active quest asks for
            // this exact item and the inventory holds none. Otherwise the player gets no copy.
            if (!wanted || p.getInventory().countItem(item) > 0) return;
        }
        ChapterProgress.setMark(p, mark + s.poi.id());
        net.neoforged.neoforge.items.ItemHandlerHelper.giveItemToPlayer(p, new net.minecraft.world.item.ItemStack(item));
        // The prefix also picks the title: "pl.relic." gives the relic message, and any other
        // prefix gives the salvage one.
        TitleCard.show(p, net.minecraft.network.chat.Component.translatable(mark.equals("pl.relic.") ? "message.melmelix.planet.relic" : "message.melmelix.planet.salvage"),
            new net.minecraft.world.item.ItemStack(item).getHoverName(), 80);
        s.level.playSound(null, p.getX(), p.getY(), p.getZ(),
            ContentRegistry.RELIC.get(), SoundSource.PLAYERS, 1f, 1f);
        s.level.sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD,
            p.getX(), p.getY() + 1.2, p.getZ(), 40, 0.6, 0.8, 0.6, 0.05);
        PlanetNav.refresh(p);
    }

    // ── trap fire ─────────────────────────────────────────────────────────

    /** Fires one linked trap group: darts, flame vents and collapsing floor. */
    static void fire(State s, int g, Plan.Marker from) {
        // Groups outside 0 to 7 are ignored. A group fired at tick 100 stays silent through tick
        // 159 and can fire again at 160.
        if (g < 0 || g >= s.lastFired.length || tick - s.lastFired[g] < 60) return;
        s.lastFired[g] = tick;
        ServerLevel level = s.level;
        BlockPos fp = new BlockPos(from.x(), from.y(), from.z());
        level.playSound(null, fp, ContentRegistry.TRAP_CLICK.get(), SoundSource.BLOCKS, 1f, 1f);

        // The group is gathered by marker data: every dart source, flame vent and falling block
        // that carries g.
        List<Plan.Marker> srcs = new ArrayList<>(), vents = new ArrayList<>(), falls = new ArrayList<>();
        for (Plan.Marker m : s.plan.markers()) {
            if (m.data() != g) continue;
            switch (m.type()) {
                case DART_SRC -> srcs.add(m);
                case FLAME -> vents.add(m);
                case FALL -> falls.add(m);
                default -> {}
            }
        }

        // Darts fly 6 ticks after the click. The marker list is captured by the delayed effect, so
        // it must not be changed afterwards.
        if (!srcs.isEmpty()) later(6, () -> darts(level, srcs));
        // Vents first smoke, then burn after a 14-tick warning; see flames().
        if (!vents.isEmpty()) flames(level, vents, 14);
        if (!falls.isEmpty()) {
            for (Plan.Marker m : falls) {
                BlockPos b = new BlockPos(m.x(), m.y(), m.z());
                // The floor crumbles visibly first, using dust of its own block state, as a
                // warning before it drops.
                level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(net.minecraft.core.particles.ParticleTypes.BLOCK, level.getBlockState(b)),
                    m.x() + 0.5, m.y() + 1, m.z() + 0.5, 6, 0.3, 0.05, 0.3, 0.05);
            }
            level.playSound(null, fp, SoundEvents.POINTED_DRIPSTONE_BREAK, SoundSource.BLOCKS, 1.2f, 0.6f);
            // Ten ticks after the click the floor goes. Block states are read at that moment, so
            // air is skipped and never logged.
            later(10, () -> {
                for (Plan.Marker m : falls) {
                    BlockPos b = new BlockPos(m.x(), m.y(), m.z());
                    BlockState was = level.getBlockState(b);
                    if (was.isAir()) continue;
                    // Log the pre-state so it can be put back, then break it
                    s.log.putIfAbsent(b, was);
                    level.levelEvent(2001, b, net.minecraft.world.level.block.Block.getId(was));
                    level.setBlock(b, Blocks.AIR.defaultBlockState(), 3);
                    // The mend deadline counts from the break: a block broken at tick 500 may come
                    // back from tick 700.
                    s.fallBack.put(b, tick + FALL_BACK);
                }
            });
        }
    }

    /**
     * Only blocks with a FACING property shoot. The arrow starts 0.7 blocks in front of the face
     * and flies along it, slightly upward, at speed 1.5 with spread 3.
     */
    static void darts(ServerLevel level, List<Plan.Marker> srcs) {
        for (Plan.Marker m : srcs) {
            BlockPos b = new BlockPos(m.x(), m.y(), m.z());
            BlockState st = level.getBlockState(b);
            if (!st.hasProperty(DispenserBlock.FACING)) continue;
            Direction d = st.getValue(DispenserBlock.FACING);
            var a = new net.minecraft.world.entity.projectile.Arrow(level,
                m.x() + 0.5 + d.getStepX() * 0.7, m.y() + 0.5, m.z() + 0.5 + d.getStepZ() * 0.7,
                new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.ARROW), null);
            // Trap arrows cannot be picked up.
            a.pickup = net.minecraft.world.entity.projectile.AbstractArrow.Pickup.DISALLOWED;
            a.shoot(d.getStepX(), 0.02, d.getStepZ(), 1.5f, 3f);
            level.addFreshEntity(a);
            level.playSound(null, b, SoundEvents.DISPENSER_LAUNCH, SoundSource.BLOCKS, 0.8f, 1.2f);
        }
    }

    /**
     * Smoke comes at once, then ten bursts every 3 ticks starting after warn ticks. With warn 14,
     * the bursts land at ticks 14, 17 and so on up to 41. Every vent in the list burns together.
     */
    static void flames(ServerLevel level, List<Plan.Marker> vents, int warn) {
        // Smoke first as a warning
        for (Plan.Marker m : vents) {
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.SMOKE,
                m.x() + 0.5, m.y() + 0.1, m.z() + 0.5, 8, 0.2, 0.05, 0.2, 0.01);
        }
        Plan.Marker first = vents.get(0);
        level.playSound(null, new BlockPos(first.x(), first.y(), first.z()),
            SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 1f, 0.7f);

        for (int t = 0; t < 30; t += 3) {
            // Copies the loop variable so each delayed burst knows its own offset.
            int k = t;
            later(warn + t, () -> {
                for (Plan.Marker m : vents) {
                    level.sendParticles(net.minecraft.core.particles.ParticleTypes.FLAME,
                        m.x() + 0.5, m.y() + 0.8, m.z() + 0.5, 10, 0.18, 0.7, 0.18, 0.02);
                    // Large smoke appears on every other burst, at offsets 0, 6, 12 and so on.
                    if (k % 6 == 0) level.sendParticles(
                        net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE,
                        m.x() + 0.5, m.y() + 2.2, m.z() + 0.5, 1, 0.1, 0.1, 0.1, 0.01);
                    // Each burst hurts everything in the vent block and up to 2.5 blocks above it.
                    AABB box = new AABB(m.x(), m.y(), m.z(), m.x() + 1, m.y() + 2.5, m.z() + 1);
                    for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box)) {
                        if (e instanceof GuardianEntity) continue; // guardians are not hurt by traps
                        // Each burst sets the entity on fire for 3 seconds and deals 3 fire
                        // damage, so standing in the whole blast takes up to 10 hits.
                        e.igniteForSeconds(3);
                        e.hurt(level.damageSources().inFire(), 3f);
                    }
                }
                // The blaze sound plays only on the first burst, at the first vent.
                if (k == 0) {
                    Plan.Marker f = vents.get(0);
                    level.playSound(null, new BlockPos(f.x(), f.y(), f.z()),
                        SoundEvents.BLAZE_SHOOT, SoundSource.BLOCKS, 1f, 0.6f);
                }
            });
        }
    }

    /** Puts collapsed floor blocks back once their time is up and nothing stands in the way. */
    static void restoreFalls(State s) {
        // Entries due at or before now are restored. If a living entity touches the block (its box
        // widened 0.1 horizontally), that block waits another 40 ticks instead.
        if (s.fallBack.isEmpty()) return;
        Iterator<Map.Entry<BlockPos, Integer>> it = s.fallBack.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<BlockPos, Integer> e = it.next();
            if (e.getValue() > tick) continue;
            BlockPos b = e.getKey();
            if (!s.level.getEntitiesOfClass(LivingEntity.class, new AABB(b).inflate(0.1, 0, 0.1)).isEmpty()) {
                e.setValue(tick + 40);
                continue;
            }
            // The logged state is removed as the block goes back, so reset does not set it a
            // second time. A block with no logged state is simply dropped from the schedule.
            BlockState was = s.log.remove(b);
            if (was != null) s.level.setBlock(b, was, 3);
            it.remove();
        }
    }

    // ── puzzle ────────────────────────────────────────────────────────────

    /** The right lever combination opens the first seal; a wrong full combination vents flames. */
    static void puzzle(State s) {
        // Levers numbered 0 to 3 form the combination. Numbers 4 and up are skipped here, and 8
        // and up are driven by shortcuts().
        List<Plan.Marker> levers = s.plan.markers(Plan.Type.LEVER);
        Plan.Marker l0 = null;
        // l0 is the first combination lever. It anchors the 24-block player search and the
        // wrong-answer sound, and with no such lever the vault has no puzzle.
        for (Plan.Marker m : levers) if (m.data() < 4) { l0 = m; break; }
        if (l0 == null) return;
        Plan.Marker sample = l0;
        List<ServerPlayer> near = s.level.getPlayers(p -> p.distanceToSqr(sample.x(), sample.y(), sample.z()) < 24 * 24);
        if (near.isEmpty()) return;

        // Anyone who solved it before opens it again without solving
        if (!s.sealOpen[0]) for (ServerPlayer p : near) {
            if (ChapterProgress.hasMark(p, "pl.p." + s.poi.id())) { openSeal(s, 0, near, false); return; }
        }

        // mask has bit n set for each powered lever n: levers 0 and 2 up give 0b0101, which is 5.
        int mask = 0;
        for (Plan.Marker m : levers) {
            if (m.data() >= 4) continue;
            BlockState st = s.level.getBlockState(new BlockPos(m.x(), m.y(), m.z()));
            if (st.hasProperty(LeverBlock.POWERED) && st.getValue(LeverBlock.POWERED)) mask |= 1 << m.data();
        }
        // Only a change is judged, so a wrong combination left standing vents once rather than
        // every 10 ticks.
        if (mask == s.levers) return;
        s.levers = mask;
        // After the seal is open, the mask is still tracked but no longer judged.
        if (s.sealOpen[0]) return;

        // The key's levers must be up and no others: with key 5, levers 0, 2 and 3 up give mask
        // 13, which does not match.
        if (mask == s.key) {
            openSeal(s, 0, near, true);
            for (ServerPlayer p : near) {
                ChapterProgress.setMark(p, "pl.p." + s.poi.id());
                p.displayClientMessage(net.minecraft.network.chat.Component.translatable("message.melmelix.planet.seal_open").withStyle(net.minecraft.ChatFormatting.GREEN), true);
            }
        } else if (Integer.bitCount(mask) == Integer.bitCount(s.key)) {
            // As many levers as the key, but the wrong ones: the vents of group 3 fire.
            List<Plan.Marker> vents = new ArrayList<>();
            for (Plan.Marker m : s.plan.markers(Plan.Type.FLAME)) if (m.data() == 3) vents.add(m);
            s.level.playSound(null, l0.x(), l0.y(), l0.z(), ContentRegistry.WRONG.get(), SoundSource.BLOCKS, 1.2f, 1f);
            if (!vents.isEmpty()) flames(s.level, vents, 6);
            for (ServerPlayer p : near) p.displayClientMessage(
                net.minecraft.network.chat.Component.translatable("message.melmelix.planet.seal_wrong").withStyle(net.minecraft.ChatFormatting.RED), true);
            // The levers flip back afterwards.
            later(30, () -> {
                for (Plan.Marker m : levers) {
                    if (m.data() >= 4) continue;
                    BlockPos b = new BlockPos(m.x(), m.y(), m.z());
                    BlockState st = s.level.getBlockState(b);
                    if (st.hasProperty(LeverBlock.POWERED) && st.getValue(LeverBlock.POWERED))
                        s.level.setBlock(b, st.setValue(LeverBlock.POWERED, false), 3);
                }
                s.levers = 0;
            });
        }
    }

    /** Opens one seal by clearing its blocks; also used for shortcut and champion seals. */
    static void openSeal(State s, int n, List<ServerPlayer> who, boolean loud) {
        // Each seal opens once per reset. Its blocks are the SEAL markers carrying its number, and
        // air is skipped, so only real blocks are logged for reset.
        if (n < 0 || n >= s.sealOpen.length || s.sealOpen[n]) return;
        s.sealOpen[n] = true;
        BlockPos mid = null;
        for (Plan.Marker m : s.plan.markers(Plan.Type.SEAL)) {
            if (m.data() != n) continue;
            BlockPos b = new BlockPos(m.x(), m.y(), m.z());
            BlockState was = s.level.getBlockState(b);
            if (was.isAir()) continue;
            // Log the pre-state so reset can close it again
            s.log.putIfAbsent(b, was);
            s.level.levelEvent(2001, b, net.minecraft.world.level.block.Block.getId(was));
            s.level.setBlock(b, Blocks.AIR.defaultBlockState(), 3);
            // mid ends as the last block broken and is where the sound and cloud play. With no
            // block broken there is no effect, but the seal still counts as open.
            mid = b;
        }
        if (mid != null) {
            s.level.playSound(null, mid, ContentRegistry.VAULT_OPEN.get(), SoundSource.BLOCKS, loud ? 2f : 1f, 1f);
            s.level.sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD,
                mid.getX() + 0.5, mid.getY(), mid.getZ() + 0.5, 30, 1.2, 1, 0.4, 0.02);
        }
        // Only loud openings shake the screens of the given players.
        if (loud) for (ServerPlayer p : who) ScreenFx.shake(p, 30, 0.5f);
    }

    /** Shortcut seals (8 and up) open with their own lever, not by the combination. */
    static void shortcuts(State s) {
        for (Plan.Marker m : s.plan.markers(Plan.Type.LEVER)) {
            // Lever data from 8 to 31 names the seal it opens. A seal already open is skipped
            // before its lever is read.
            if (m.data() < 8 || m.data() >= s.sealOpen.length || s.sealOpen[m.data()]) continue;
            BlockState st = s.level.getBlockState(new BlockPos(m.x(), m.y(), m.z()));
            if (!st.hasProperty(LeverBlock.POWERED) || !st.getValue(LeverBlock.POWERED)) continue;
            // Players within 20 blocks (400 is 20 squared) of the lever are told and shaken.
            List<ServerPlayer> near = s.level.getPlayers(p -> p.distanceToSqr(m.x(), m.y(), m.z()) < 400);
            openSeal(s, m.data(), near, true);
            for (ServerPlayer p : near) p.displayClientMessage(
                net.minecraft.network.chat.Component.translatable("message.melmelix.planet.secret_open").withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE), true);
        }
    }

    // ── combat & boss ─────────────────────────────────────────────────────

    /** Raises each sentry pack once a player comes within 12 blocks of one of its markers. */
    static void packs(State s) {
        // Packs are sentry markers grouped by data, and they share s.waves with waves(). A raised
        // pack stays recorded until reset, so it does not rise again after its sentries die.
        List<Plan.Marker> all = s.plan.markers(Plan.Type.SENTRY);
        if (all.isEmpty()) return;
        // A TreeSet visits pack numbers in ascending order, each once.
        Set<Integer> ids = new TreeSet<>();
        for (Plan.Marker m : all) ids.add(m.data());
        for (int id : ids) {
            if (s.waves.containsKey(id)) continue;
            List<Plan.Marker> ms = all.stream().filter(m -> m.data() == id).toList();
            boolean go = false;
            for (Plan.Marker m : ms) go |= !s.level.getPlayers(p -> p.isAlive() && !p.isSpectator()
                && p.distanceToSqr(m.x() + 0.5, m.y(), m.z() + 0.5) < 12 * 12).isEmpty();
            // A pack rises when any one of its markers has a living non-spectator player within 12
            // blocks. The sentries are set up with range 14.
            if (go) s.waves.put(id, rise(s, ms, 14));
        }
    }

    /** Raises the given sentries and returns their ids. */
    static List<UUID> rise(State s, List<Plan.Marker> ms, int r) {
        List<UUID> ids = new ArrayList<>();
        for (Plan.Marker m : ms) {
            // create may return null, and that marker is then skipped. Each guardian is placed,
            // set up with the place, its marker position and r, and finalized before it joins the
            // level.
            GuardianEntity g = ContentRegistry.SENTRY.get().create(s.level);
            if (g == null) continue;
            g.moveTo(m.x() + 0.5, m.y(), m.z() + 0.5, s.level.random.nextFloat() * 360f, 0);
            g.setup(s.poi, new BlockPos(m.x(), m.y(), m.z()), r);
            g.finalizeSpawn(s.level, s.level.getCurrentDifficultyAt(g.blockPosition()), MobSpawnType.EVENT, null);
            g.rise();
            s.level.addFreshEntity(g);
            ids.add(g.getUUID());
        }
        // The rise sound plays at the first marker whenever markers were given, even if no
        // guardian was made.
        if (!ms.isEmpty()) {
            Plan.Marker f = ms.get(0);
            s.level.playSound(null, f.x(), f.y(), f.z(), ContentRegistry.SENTRY_RISE.get(), SoundSource.HOSTILE, 1.5f, 1f);
        }
        return ids;
    }

    /**
     * Spawns a champion at each miniboss marker once a player comes near, unless it was
     * already beaten; a live one is not spawned twice.
     */
    static void champions(State s) {
        for (Plan.Marker m : s.plan.markers(Plan.Type.MINIBOSS)) {
            int n = m.data();
            // Beaten champions are skipped. A tracked champion that is found and alive is left as
            // it is; otherwise its entry is dropped, and a new one may spawn.
            if (s.championsDown.contains(n)) continue;
            UUID id = s.champions.get(n);
            Entity e = id == null ? null : s.level.getEntity(id);
            if (e != null && e.isAlive()) continue;
            s.champions.remove(n);

            // A champion spawns when a living non-spectator player is within 14 blocks of the
            // marker and under 8 blocks of height difference.
            boolean near = !s.level.getPlayers(p -> p.isAlive() && !p.isSpectator()
                && p.distanceToSqr(m.x() + 0.5, m.y(), m.z() + 0.5) < 14 * 14 && Math.abs(p.getY() - m.y()) < 8).isEmpty();
            if (!near) continue;

            GuardianEntity g = ContentRegistry.SENTRY.get().create(s.level);
            if (g == null) continue;
            g.moveTo(m.x() + 0.5, m.y(), m.z() + 0.5, s.level.random.nextFloat() * 360f, 0);
            // Champions are set up with range 16 and then made champions of the place before
            // rising.
            g.setup(s.poi, new BlockPos(m.x(), m.y(), m.z()), 16);
            g.finalizeSpawn(s.level, s.level.getCurrentDifficultyAt(g.blockPosition()), MobSpawnType.EVENT, null);
            g.champion(s.poi);
            g.rise();
            s.level.addFreshEntity(g);
            s.champions.put(n, g.getUUID());
            s.level.playSound(null, m.x(), m.y(), m.z(), ContentRegistry.WARDEN_WAKE.get(), SoundSource.HOSTILE, 1.5f, 1.4f);
            // Players within 24 blocks of the marker get the champion's name as a title and a
            // short shake.
            for (ServerPlayer p : s.level.getPlayers(p -> p.distanceToSqr(m.x(), m.y(), m.z()) < 24 * 24)) {
                TitleCard.show(p, g.getDisplayName(),
                    net.minecraft.network.chat.Component.translatable("message.melmelix.planet.champion_sub"), 70);
                ScreenFx.shake(p, 20, 0.3f);
            }
        }
    }

    /** A champion fell: opens its seal (16 + n) and rewards the fighters and those nearby. */
    static void championDown(GuardianEntity g, List<ServerPlayer> fighters) {
        // The place is found through the guardian's place id. If the guardian is not a tracked
        // champion, for example after a reset, nothing happens.
        Poi poi = PoiCatalog.byId(g.poiId());
        if (!(g.level() instanceof ServerLevel level) || poi == null) return;
        State s = state(poi, level);
        int n = -1;
        for (var e : s.champions.entrySet()) {
            if (e.getValue().equals(g.getUUID())) n = e.getKey();
        }
        if (n < 0) return;
        s.champions.remove(n);
        s.championsDown.add(n);
        // Champion n opens seal 16 + n: champion 2 opens seal 18, 20 ticks after its fall.
        int seal = 16 + n;
        List<ServerPlayer> who = new ArrayList<>(fighters);
        // Players within 30 blocks of the body are added to the fighters, each only once.
        for (ServerPlayer p : level.getPlayers(p -> p.distanceToSqr(g.getX(), g.getY(), g.getZ()) < 30 * 30)) {
            if (!who.contains(p)) who.add(p);
        }
        later(20, () -> openSeal(s, seal, who, true));
        for (ServerPlayer p : who) {
            p.playNotifySound(ContentRegistry.WARDEN_FALL.get(), SoundSource.HOSTILE, 0.7f, 1.3f);
            TitleCard.show(p, net.minecraft.network.chat.Component.translatable("message.melmelix.planet.champion_down"), g.getDisplayName(), 80);
            p.displayClientMessage(net.minecraft.network.chat.Component.translatable("message.melmelix.planet.shortcut_open").withStyle(net.minecraft.ChatFormatting.GREEN), false);
            // Each champion number has its own worth id, so beating several champions in one place
            // rewards each of them.
            Worthiness.quest(p, "pl.ch." + poi.id() + "." + n, 75, g.getDisplayName());
        }
    }

    /** The first arena marker, or null. */
    static Plan.Marker arena(State s) {
        List<Plan.Marker> a = s.plan.markers(Plan.Type.ARENA);
        return a.isEmpty() ? null : a.get(0);
    }

    static List<ServerPlayer> inArena(State s, double pad) {
        Plan.Marker a = arena(s);
        if (a == null) return List.of();
        // Players count by their horizontal distance to the arena centre, which must be under its
        // radius (marker data) plus pad, and within 12 blocks of its height. With radius 12, pad
        // -1 gives 11, and pad 6 gives 18.
        double r = a.data() + pad;
        return s.level.getPlayers(p -> p.isAlive() && !p.isSpectator()
            && p.distanceToSqr(a.x() + 0.5, p.getY(), a.z() + 0.5) < r * r && Math.abs(p.getY() - a.y()) < 12);
    }

    /**
     * Keeps at most one warden per vault arena. The stored id is dropped once its entity is not
     * found or not alive.
     */
    static void warden(State s) {
        Plan.Marker a = arena(s);
        if (a == null || s.plan.markers(Plan.Type.WARDEN).isEmpty()) return;
        List<ServerPlayer> in = inArena(s, -1);
        Entity w = s.warden == null ? null : s.level.getEntity(s.warden);
        if (w != null && !w.isAlive()) w = null;

        if (w == null) {
            s.warden = null;
            if (in.isEmpty()) return;
            // If everyone in the arena has already beaten the warden, just open the way on.
            boolean all = true;
            // If every player in the arena already beat the warden, seal 1 opens quietly and no
            // warden spawns. The empty arena returned earlier, since an empty list would pass this
            // check.
            for (ServerPlayer p : in) all &= ChapterProgress.hasMark(p, "pl.w." + s.poi.id());
            if (all) { openSeal(s, 1, in, false); return; }
            Plan.Marker wm = s.plan.markers(Plan.Type.WARDEN).get(0);
            GuardianEntity g = ContentRegistry.WARDEN.get().create(s.level);
            if (g == null) return;
            // The warden spawns at the first warden marker, facing 180. It is set up around the
            // arena centre with the arena radius and scaled to the number of players inside.
            g.moveTo(wm.x() + 0.5, wm.y(), wm.z() + 0.5, 180, 0);
            g.setup(s.poi, new BlockPos(a.x(), a.y(), a.z()), a.data());
            g.finalizeSpawn(s.level, s.level.getCurrentDifficultyAt(g.blockPosition()), MobSpawnType.EVENT, null);
            g.scaleFor(in.size());
            s.level.addFreshEntity(g);
            g.awaken(in);
            s.warden = g.getUUID();
            s.wardenSince = tick;
            // The theme first plays 80 ticks after the spawn.
            s.themeAt = tick + 80;
            return;
        }

        // Replay the theme while the warden is awake.
        if (tick >= s.themeAt && w instanceof GuardianEntity g && !g.dormant()) {
            // The theme replays every 320 ticks, for players within the arena radius plus 6, while
            // the warden is not dormant.
            s.themeAt = tick + 320;
            for (ServerPlayer p : inArena(s, 6))
                p.playNotifySound(ContentRegistry.WARDEN_THEME.get(), SoundSource.RECORDS, 0.8f, 1f);
        }

        // With nobody near the arena, the warden is removed after 200 ticks
        if (in.isEmpty() && inArena(s, 10).isEmpty() && tick - s.lastNear > 0 && tick - s.wardenSince > 200) {
            if (w instanceof GuardianEntity g) g.stopFight();
            w.discard();
            s.warden = null;
        }
    }

    /** The warden fell: opens seal 1 and rewards the fighters and those in the arena. */
    static void wardenDown(GuardianEntity g, List<ServerPlayer> fighters) {
        String id = g.poiId();
        Poi poi = PoiCatalog.byId(id);
        if (!(g.level() instanceof ServerLevel level) || poi == null) return;
        State s = state(poi, level);
        // Clears the tracked warden, so warden() neither removes it nor keeps the theme going.
        s.warden = null;

        List<ServerPlayer> who = new ArrayList<>(fighters);
        for (ServerPlayer p : inArena(s, 6)) if (!who.contains(p)) who.add(p);

        // Seal 1 opens 30 ticks after the fall, for the fighters plus players within the arena
        // radius plus 6.
        later(30, () -> openSeal(s, 1, who, true));
        for (ServerPlayer p : who) {
            // setMark's result decides the worth reward, so only a player's first win pays. The
            // stop packet ends the theme for every player here.
            boolean first = ChapterProgress.setMark(p, "pl.w." + id);
            p.connection.send(new net.minecraft.network.protocol.game.ClientboundStopSoundPacket(ContentRegistry.WARDEN_THEME.getId(), SoundSource.RECORDS));
            p.playNotifySound(ContentRegistry.WARDEN_FALL.get(), SoundSource.RECORDS, 1f, 1f);
            TitleCard.show(p, net.minecraft.network.chat.Component.translatable("message.melmelix.planet.warden_down"),
                net.minecraft.network.chat.Component.translatable("entity.melmelix.vault_warden." + poi.theme().name().toLowerCase(java.util.Locale.ROOT)), 100);
            if (first) Worthiness.quest(p, "pl.w." + id, 200,
                net.minecraft.network.chat.Component.translatable("entity.melmelix.vault_warden." + poi.theme().name().toLowerCase(java.util.Locale.ROOT)));
            PlanetNav.refresh(p);
        }
    }

    /** Raises sentry waves in order outside vaults, and rewards the clearing once all are down. */
    static void waves(State s) {
        List<Plan.Marker> all = s.plan.markers(Plan.Type.SENTRY);
        // Outside vaults, sentry data is a wave number from 0 to top. Vaults raise their sentries
        // as packs instead.
        if (all.isEmpty() || s.poi.kind() == Poi.Kind.VAULT) return;

        int top = 0;
        for (Plan.Marker m : all) top = Math.max(top, m.data());

        // The next wave rises only after the previous one has.
        if (!s.cleared) for (int w = 0; w <= top; w++) {
            if (s.waves.containsKey(w)) continue;
            // Wave w waits until wave w - 1 has risen. A wave number with no markers is given an
            // empty entry so the chain goes on.
            if (w > 0 && !s.waves.containsKey(w - 1)) break;

            int wave = w;
            List<Plan.Marker> ms = all.stream().filter(m -> m.data() == wave).toList();
            if (ms.isEmpty()) { s.waves.put(w, List.of()); continue; }

            boolean go;
            if (w == 0) {
                // Wave 0 rises when a non-spectator player is within the first entry marker's
                // radius horizontally and 30 blocks vertically. With no entry marker, it uses 12
                // blocks around the wave's own first marker.
                Plan.Marker e = s.plan.markers(Plan.Type.ENTRY).isEmpty() ? ms.get(0) : s.plan.markers(Plan.Type.ENTRY).get(0);
                double r = e.type() == Plan.Type.ENTRY ? e.data() : 12;
                go = !s.level.getPlayers(p -> !p.isSpectator() && p.distanceToSqr(e.x() + 0.5, p.getY(), e.z() + 0.5) < r * r
                    && Math.abs(p.getY() - e.y()) < 30).isEmpty();
            } else {
                // Later waves rise when a player comes within 9 blocks of one of their markers
                go = false;
                for (Plan.Marker m : ms) go |= !s.level.getPlayers(p -> !p.isSpectator()
                    && p.distanceToSqr(m.x() + 0.5, m.y(), m.z() + 0.5) < 9 * 9).isEmpty();
            }
            if (!go) break;

            List<UUID> ids = new ArrayList<>();
            for (Plan.Marker m : ms) {
                GuardianEntity g = ContentRegistry.SENTRY.get().create(s.level);
                if (g == null) continue;
                g.moveTo(m.x() + 0.5, m.y(), m.z() + 0.5, s.level.random.nextFloat() * 360f, 0);
                // Wave sentries are set up with range 20.
                g.setup(s.poi, new BlockPos(m.x(), m.y(), m.z()), 20);
                g.finalizeSpawn(s.level, s.level.getCurrentDifficultyAt(g.blockPosition()), MobSpawnType.EVENT, null);
                g.rise();
                s.level.addFreshEntity(g);
                ids.add(g.getUUID());
            }
            s.waves.put(w, ids);
            Plan.Marker f = ms.get(0);
            s.level.playSound(null, f.x(), f.y(), f.z(), ContentRegistry.SENTRY_RISE.get(), SoundSource.HOSTILE, 1.5f, 1f);
            // At most one wave rises per call, so waves rise at least 20 ticks apart.
            break;
        }

        // Cleared once every wave has risen and every sentry is down.
        if (s.cleared || s.waves.size() != top + 1) return;
        boolean alive = false;
        for (List<UUID> ids : s.waves.values()) for (UUID u : ids) {
            Entity e = s.level.getEntity(u);
            // A sentry that is not found counts as down.
            alive |= e != null && e.isAlive();
        }
        if (alive) return;
        s.cleared = true;

        Plan.Marker at = s.plan.markers(Plan.Type.ENTRY).isEmpty() ? all.get(0) : s.plan.markers(Plan.Type.ENTRY).get(0);
        // Everyone within 90 blocks of the first entry marker, or of the first sentry when there
        // is none, gains on every clearing.
        for (ServerPlayer p : s.level.getPlayers(p -> p.distanceToSqr(at.x(), at.y(), at.z()) < 90 * 90))
            com.melmelix.worthy.Gains.dungeon(p, net.minecraft.network.chat.Component.translatable("poi.melmelix." + s.poi.id()));

        // The first clearing per player is announced and rewarded.
        Plan.Marker e = s.plan.markers(Plan.Type.ENTRY).isEmpty() ? all.get(0) : s.plan.markers(Plan.Type.ENTRY).get(0);
        for (ServerPlayer p : s.level.getPlayers(p -> p.distanceToSqr(e.x(), e.y(), e.z()) < 90 * 90)) {
            // The title and quest worth come only on a player's first clearing of this place.
            if (ChapterProgress.setMark(p, "pl.clear." + s.poi.id())) {
                TitleCard.show(p, net.minecraft.network.chat.Component.translatable("message.melmelix.planet.cleared"),
                    net.minecraft.network.chat.Component.translatable("poi.melmelix." + s.poi.id()), 80);
                Worthiness.quest(p, "pl.clear." + s.poi.id(), clearWorth(s.poi),
                    net.minecraft.network.chat.Component.translatable("poi.melmelix." + s.poi.id()));
                p.playNotifySound(ContentRegistry.QUEST_DONE.get(), SoundSource.AMBIENT, 0.8f, 1.2f);
                PlanetNav.refresh(p);
            }
        }
    }

    /** Worth awarded for clearing a place: more for ruins. */
    public static int clearWorth(Poi poi) {
        // Ruins are worth 100; any other kind, or null, is worth 50.
        return poi != null && poi.kind() == Poi.Kind.RUIN
            ? 100 : 50;
    }

    /** Live sparks flash now and then and hurt anything but guardians standing in them. */
    static void sparks(State s) {
        for (Plan.Marker m : s.plan.markers(Plan.Type.SPARK)) {
            // Each spark has a one-in-three chance to flash per 20-tick run.
            if (s.level.random.nextInt(3) != 0) continue; // the coil stutters, it doesn't hum
            s.level.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
                m.x() + 0.5, m.y() + 0.5, m.z() + 0.5, 14, 0.3, 0.4, 0.3, 0.2);
            s.level.playSound(null, m.x(), m.y(), m.z(), SoundEvents.COPPER_BULB_TURN_ON,
                SoundSource.BLOCKS, 0.6f, 1.6f + s.level.random.nextFloat() * 0.3f);

            // Sparks hurt everything within 0.7 blocks around the marker block horizontally, from
            // 1 below to 2 above it, for 2 lightning damage.
            for (var e : s.level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(m.x() - 0.7, m.y() - 1, m.z() - 0.7, m.x() + 1.7, m.y() + 2, m.z() + 1.7))) {
                if (e instanceof GuardianEntity) continue;
                e.hurt(s.level.damageSources().lightningBolt(), 2f);
            }
        }
    }

    // ── towns ─────────────────────────────────────────────────────────────

    static void towns(MinecraftServer server) {
        // Only planet levels with players are checked. A settlement is kept filled only while a
        // player is within 96 blocks horizontally of its centre.
        for (ServerLevel level : server.getAllLevels()) {
            if (!Planets.isPlanet(level) || level.players().isEmpty()) continue;
            for (Poi poi : PlanetContent.pois(level)) {
                if (!poi.kind().settlement()) continue;
                // Only towns with a player within 96 blocks are populated
                if (level.getPlayers(p -> p.distanceToSqr(poi.x(), p.getY(), poi.z()) < 96 * 96).isEmpty()) continue;

                Plan plan = Plans.of(poi);
                List<Plan.Marker> npcs = plan.markers(Plan.Type.NPC);
                if (npcs.isEmpty()) continue;
                // The town is skipped while its floor position is not loaded.
                if (!level.isLoaded(new BlockPos(poi.x(), poi.floor(), poi.z()))) continue;

                AABB box = new AABB(plan.minX - 8, plan.minY - 8, plan.minZ - 8,
                    plan.maxX + 8, plan.maxY + 8, plan.maxZ + 8);
                // Settlers are counted within the plan box grown by 8 blocks, matched by town id.
                // One that walks out of that box is not counted.
                List<SettlerEntity> here = level.getEntitiesOfClass(SettlerEntity.class, box,
                    s -> poi.id().equals(s.town()));

                // has[i] marks NPC slot i as filled. Settlers with an out-of-range slot are left
                // alone, and a second settler on a slot is discarded.
                boolean[] has = new boolean[npcs.size()];
                for (SettlerEntity e : here) {
                    if (e.slot() < 0 || e.slot() >= has.length) continue;
                    if (has[e.slot()]) e.discard(); // drop duplicate settlers for the same slot
                    else has[e.slot()] = true;
                }

                for (int i = 0; i < npcs.size(); i++) {
                    Plan.Marker m = npcs.get(i);
                    BlockPos at = new BlockPos(m.x(), m.y(), m.z());
                    if (has[i]) continue;
                    if (!level.isLoaded(at)) continue;
                    // A missing settler spawns at its marker, with its role taken from the marker
                    // data and slot i, so the next pass counts it.
                    SettlerEntity e = ContentRegistry.SETTLER.get().create(level);
                    if (e == null) continue;
                    e.moveTo(m.x() + 0.5, m.y(), m.z() + 0.5, level.random.nextFloat() * 360f, 0);
                    e.setup(SettlerRole.of(m.data()), poi.theme(), poi.id(), i, at);
                    e.finalizeSpawn(level, level.getCurrentDifficultyAt(at), MobSpawnType.STRUCTURE, null);
                    level.addFreshEntity(e);
                }
            }
        }
    }

    // ── reset ─────────────────────────────────────────────────────────────

    static void reset(State s) {
        // DungeonRuns is told the run ended before the place is restored.
        DungeonRuns.ended(s.poi.id());
        // Restore every logged block
        for (Map.Entry<BlockPos, BlockState> e : s.log.entrySet()) s.level.setBlock(e.getKey(), e.getValue(), 3);
        s.log.clear();
        s.fallBack.clear();
        // Every seal counts as closed again; the blocks themselves came back from the log above.
        Arrays.fill(s.sealOpen, false);
        // The lever mask returns to -1 so the next reading counts as a change, and every powered
        // lever is turned off.
        s.levers = -1;
        for (Plan.Marker m : s.plan.markers(Plan.Type.LEVER)) {
            BlockPos b = new BlockPos(m.x(), m.y(), m.z());
            BlockState st = s.level.getBlockState(b);
            if (st.hasProperty(LeverBlock.POWERED) && st.getValue(LeverBlock.POWERED))
                s.level.setBlock(b, st.setValue(LeverBlock.POWERED, false), 3);
        }
        // Ids of champions, the warden and every wave or pack sentry are gathered before the maps
        // are cleared. Entities that are not found are left alone.
        List<UUID> gone = new ArrayList<>(s.champions.values());
        s.champions.clear();
        s.championsDown.clear();
        if (s.warden != null) gone.add(s.warden);
        for (List<UUID> ids : s.waves.values()) gone.addAll(ids);
        for (UUID u : gone) {
            Entity e = s.level.getEntity(u);
            if (e != null) e.discard();
        }
        s.warden = null;
        s.waves.clear();
        // Cleared, waves and championsDown are emptied, so the place can be cleared, raised and
        // rewarded again after the reset.
        s.cleared = false;
    }
}
