package com.melmelix.kolkata;

import com.melmelix.cinema.ScreenFx;
import com.melmelix.cinema.TitleCard;
import com.melmelix.kolkata.plan.FacilityPlan;
import com.melmelix.kolkata.plan.KolkataCodes;
import com.melmelix.story.ChapterProgress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/** Facility dread: decals, notes, spares, scripted scares and the escape. */
@EventBusSubscriber(modid = "melmelix")
public final class FacilityDread {

    private static final String M = "message.melmelix.og.";

    private FacilityDread() {}

    /** Plan coordinates to world; the plan's x origin sits at 6144. */
    static BlockPos planPos(int px, int y, int z) {
        return new BlockPos(6144 + px, y, z);
    }

    /** Lead x at which the duct and the cascade fire. */
    static final int X_DUCT = 33;
    static final int X_CASCADE = 68;

    /** The wall vent, plan {x, y, z}, and how near or in view it triggers. */
    static final int[] VENT = {53, 42, -2};
    static final double VENT_NEAR = 3.2;
    static final double VENT_LOOK = 5.5;

    /** Cascade beats, in ticks after it begins. */
    static final int CASCADE_STEP = 2;   // ticks between fixtures going dark
    static final int CASCADE_HOLD = 70;  // after the last fixture, the return begins
    static final int CASCADE_BACK = 40;  // spread of the staggered return

    /** Escape: klaxon sting cadence and floor-heave pacing. */
    static final int KLAXON_EVERY = 80;
    static final int HEAVE_MIN = 45;
    static final int HEAVE_SPREAD = 30;
    static final int MAX_CRACKS = 14;

    private static final int FLOOR_Y = 41;
    private static final int UPPER_Y = 36;
    private static final int UP = 0, NORTH = 2, SOUTH = 3, WEST = 4, EAST = 5;

    /** Decals, plan {kind, x, y, z, facing}. */
    static final int[][] DECALS = {{0, 14, 41, 2, 0}, {2, 17, 41, 1, 0}, {2, 19, 41, 0, 0}, {1, 22, 41, 0, 0},
            {1, 24, 41, -1, 0}, {1, 27, 41, -1, 0}, {1, 29, 41, -2, 0}, {2, 30, 41, -4, 0}, {0, 32, 41, -7, 0},
            {4, 26, 42, -2, 3}, {4, 35, 42, 2, 2}, {13, 39, 42, -2, 3}, {11, 45, 43, 2, 2}, {13, 58, 43, 2, 2},
            {11, 63, 42, -2, 3}, {4, 71, 42, 2, 2}, {11, 77, 43, -2, 3}, {0, 48, 41, 0, 0}, {0, 66, 41, -8, 0},
            {0, 29, 41, -6, 0}, {0, 33, 41, 10, 0}, {1, 51, 41, 1, 0}, {3, 60, 41, 1, 0}, {3, 64, 41, -1, 0},
            {3, 68, 41, 1, 0}, {3, 72, 41, -1, 0}, {3, 76, 41, 1, 0}, {5, 78, 41, 0, 0}, {5, 74, 41, -2, 0},
            {3, 98, 36, 4, 0}, {3, 94, 36, 2, 0}, {3, 90, 36, 1, 0}, {0, 96, 36, 7, 0}, {11, 100, 38, -14, 3}};

    /** True while a fixture at pos is held dark. */
    static boolean holdsDark(BlockPos pos) {
        return HELD.containsKey(pos);
    }
/** Notes, plan {id, x, y, z, facing}. */
    static final int[][] NOTES = {{1, 12, 41, -2, 0}, {2, 34, 41, -9, 0},
            {3, 30, 42, 13, 2}, {4, 50, 41, -12, 0},
            {5, 46, 42, 15, 2}, {6, 70, 41, -6, 0}};

    /** Spare flashlight batteries, plan {x, y, z}. */
    static final int[][] CELLS = {{27, 41, -12}, {52, 41, 13}, {45, 41, -6},
            {73, 41, -11}, {104, 36, -9}, {27, 41, 8}};

    /** Every decal placed for the current trip, with what it replaced. */
    private static final Map<BlockPos, BlockState> PLACED = new LinkedHashMap<>();
    /** Note id per paper, keyed by where it went up. */
    private static final Map<BlockPos, Integer> NOTE_AT = new HashMap<>();

    /** Spare cells and the vent hatch -- swept up when the trip ends. */
    private static final List<Entity> SPARES = new ArrayList<>();

    /** Lamps held dark, with their lit state to restore. */
    private static final Map<BlockPos, BlockState> HELD = new HashMap<>();
    private static ServerLevel lvl;
    private static int clock;
    private static int leadX;             // furthest plan x anyone on the deck has reached
    private static int ductAt = -1;
    private static int cascadeAt = -1;
    private static int escapeAt = -1;
    private static int nextKlaxon, nextHeave;
    private static int cracks;
    private static boolean ductDone, ventDone, cascadeDone, escaping;
    private static List<BlockPos> cascadeOrder = List.of();

    /** Clears session state only -- placed decals still need removing, if any. */
    private static void clearState() {
        PLACED.clear();
        NOTE_AT.clear();
        SPARES.clear();
        HELD.clear();
        cracks = 0;
        leadX = 0;
        clock = 0;
        escapeAt = ductAt = cascadeAt = -1;
        escaping = ductDone = ventDone = cascadeDone = false;
        cascadeOrder = List.of();
        KITTED.clear();
    }

    /** Dresses the facility for a new level and kits each player. Safe to run more than once per visit. */
    static void enter(ServerLevel level, List<ServerPlayer> group) {
        /* Dress only for a new level or once everything has been cleared. */
        if (lvl != level || (PLACED.isEmpty() && SPARES.isEmpty())) {
            lvl = level;
            Flashlight.sweep(level);
            dress(level);
        }
        for (ServerPlayer p : group) kit(p);
    }

    /** Players kitted this visit. */
    private static final Set<UUID> KITTED = new HashSet<>();
    /** Gear for one player: the flashlight only before the hunt; the first time per visit also
        a fresh flashlight, the kit line and the mood. */
    static void kit(ServerPlayer p) {
        // add returns false for a repeat UUID, so the once-per-visit extras run only the first
        // time.
        boolean first = KITTED.add(p.getUUID());
        boolean hunt = Flashlight.pastHunt(p);
        if (!hunt) TrailGearItem.give(p, 0);
        TrailGearItem.give(p, 2);
        if (first) {
            if (!hunt) {
                Flashlight.fresh(p);
            }
            p.sendSystemMessage(Component.translatable(M + "kit").withStyle(ChatFormatting.DARK_AQUA));
            /* Below the deck or once the lab has fallen, the calm mood. */
            boolean low = BannerLab.fallen() || p.getY() < 28;
            TrailNetwork.mood(p, escaping, low ? 0 : 2);
        }
    }

    private static void dress(ServerLevel level) {
        RandomSource rnd = level.getRandom();
        for (int[][] list : new int[][][]{DECALS, FacilityHeights.DECALS}) {
        for (int[] d : list) put(level, d[0], d[1], d[2], d[3], d[4], -1, rnd);
        }
        for (int[][] list : new int[][][]{NOTES, FacilityHeights.NOTES}) {
        // A floor note (facing 0) uses kind 12, a wall note kind 17; the note id goes in the last
        // argument so NOTE_AT can find it.
        for (int[] n : list) put(level, n[4] == 0 ? 12 : 17, n[1], n[2], n[3], n[4], n[0], rnd);
        }
        /* The vent grille. */
        put(level, 15, VENT[0], VENT[1], VENT[2], 3, -1, rnd);
        for (int[][] list : new int[][][]{CELLS, FacilityHeights.CELLS}) {
        for (int[] c : list) spare(level, c);
        }
    }

    /** Drop one spare battery on the deck near a plan spot. Swept when the trip ends. */
    private static void spare(ServerLevel level, int[] c) {
        BlockPos at = floorSpot(level, planPos(c[0], c[1], c[2]), 2);
        if (at == null) return;
        ItemEntity e = new ItemEntity(level, at.getX() + 0.5, at.getY() + 0.05, at.getZ() + 0.5,
                new ItemStack(KolkataRegistry.FLASH_BATTERY.get()), 0, 0, 0);
        e.setUnlimitedLifetime();
        e.setNoPickUpDelay();
        e.addTag(KolkataTrip.tag());
        /* Marks trip spares so strays from an earlier trip are dropped when they load. */
        e.addTag("melmelix_og_spare");
        level.addFreshEntity(e);
        SPARES.add(e);
    }

    private static void put(ServerLevel level, int kind, int px, int y, int z, int facing, int noteId, RandomSource rnd) {
        BlockPos want = planPos(px, y, z);
        BlockPos at = facing == 0 ? floorSpot(level, want, 2) : wallSpot(level, want, dir(facing), 1);
        // A spot already holding a decal is skipped, so two entries landing on the same square
        // place only one, and its original block is not overwritten in PLACED.
        if (at == null || PLACED.containsKey(at)) return;
        // The block is recorded before it is replaced so end can put it back.
        PLACED.put(at, level.getBlockState(at));
        level.setBlock(at, KolkataRegistry.DECAL.get().defaultBlockState()
                .setValue(DecalBlock.FACING, dir(facing))
                .setValue(DecalBlock.KIND, kind), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        if (noteId >= 0) NOTE_AT.put(at, noteId);
    }

    private static Direction dir(int facing) {
        return switch (facing) {
            case NORTH -> Direction.NORTH;
            case SOUTH -> Direction.SOUTH;
            case WEST -> Direction.WEST;
            case EAST -> Direction.EAST;
            default -> Direction.UP;
        };
    }

    /** An empty spot on the deck near 'want': air over a sturdy block, nearest to center. */
    static BlockPos floorSpot(ServerLevel level, BlockPos want, int r) {
        BlockPos best = null;
        double bd = Double.MAX_VALUE;
        for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
            BlockPos c = want.offset(dx, 0, dz);
            // Loads the chunk so the block checks below read real blocks rather than a default
            // state.
            if (!level.isLoaded(c)) level.getChunk(c);
            if (!level.getBlockState(c).isAir()) continue;
            if (!level.getBlockState(c.below()).isFaceSturdy(level, c.below(), Direction.UP)) continue;
            // Squared distance is enough for comparing; ties keep the first square found, the most
            // westerly then northerly.
            double d = dx * dx + dz * dz;
            if (d < bd) { bd = d; best = c; }
        }
        // Null when no square in the (2r+1) by (2r+1) area is free.
        return best;
    }

    /** An air spot near 'want' with a sturdy wall behind it, searched outward along the wall. */
    static BlockPos wallSpot(ServerLevel level, BlockPos want, Direction facing, int r) {
        // The search runs along the wall's own line: a north or south facing wall runs east-west,
        // any other facing north-south.
        Direction along = facing.getAxis() == Direction.Axis.Z ? Direction.EAST : Direction.SOUTH;
        for (int i = 0; i <= r * 2; i++) {
            // Offsets visit 0, -1, +1, -2, +2 and so on, so the nearest spot on either side wins;
            // for r = 1 the order is 0, -1, +1.
            int k = ((i + 1) / 2) * (i % 2 == 0 ? 1 : -1);
            BlockPos c = want.relative(along, k);
            if (!level.isLoaded(c)) level.getChunk(c);
            BlockPos wall = c.relative(facing.getOpposite());
            if (level.getBlockState(c).isAir() && level.getBlockState(wall).isFaceSturdy(level, wall, facing))
                return c;
        }
        return null;
    }

    /** Reading the note placed at pos. */
    static void readNote(ServerPlayer p, BlockPos pos) {
        Integer id = NOTE_AT.get(pos);
        if (id == null) return;
        p.level().playSound(null, pos, KolkataRegistry.NOTE_PICK.get(), SoundSource.PLAYERS, 0.7f, 1.0f);
        TrailNetwork.note(p, id);
        ChapterProgress.setMark(p, "tog.note." + id);
    }

    /** Server tick on the Kolkata dimension. */
    static void tick(ServerLevel level, List<ServerPlayer> here) {
        clock++;
        if (here.isEmpty()) return;
        lvl = level;
        /* only players above y 28 advance the lead */
        int lead = Integer.MIN_VALUE;
        for (ServerPlayer p : here) {
            // Players at y 28 or below do not count, so lower decks never push the beats forward.
            if (p.getY() > 28) lead = Math.max(lead, Mth.floor(p.getX()) - 6144);
            if (!KITTED.contains(p.getUUID())) kit(p); // late arrivals are kitted on the fly
        }
        // The lead only grows, so falling back never re-arms a beat.
        if (lead != Integer.MIN_VALUE) leadX = Math.max(leadX, lead);

        boolean upper = !BannerLab.fallen() && !escaping;
        if (upper) {
            if (!ductDone && leadX >= X_DUCT) duct(level, here);
            if (!ventDone) vent(level, here);
            // The cascade waits on the vent, so the two can never overlap or come in the other
            // order.
            if (!cascadeDone && cascadeAt < 0 && leadX >= X_CASCADE && ventDone) cascadeAt = clock;
            FacilityHeights.tick(level, here, clock);
        }

        // The stalker only moves when no other scripted beat, heights scene or vent crawl is
        // running.
        FacilityStalker.tick(level, here, upper && !busy() && !FacilityHeights.busy() && !VentCrawl.anyone());
        FacilityHeights.tend(level, here, clock);
        VentCrawl.tick(level, here, upper);
        if (ductAt >= 0) ductTick(level, clock - ductAt);
        if (cascadeAt >= 0 && !cascadeDone) cascade(level, here, clock - cascadeAt);
        if (escaping) {
            escapeTick(level, here);
            WallArm.escapeTick(level, here, clock - escapeAt);
        }
        tendSpares();
    }

    /** Drops gone entries and breaks the vent hatch once it has flown a while. */
    private static void tendSpares() {
        SPARES.removeIf(e -> e == null || e.isRemoved());
        for (Entity e : SPARES) {
            // After 30 ticks the hatch is broken with the block-break effect rather than left to
            // land.
            if (e instanceof FallingBlockEntity f && f.tickCount > 30) {
                lvl.levelEvent(2001, f.blockPosition(), Block.getId(f.getBlockState()));
                f.discard();
            }
        }
    }

    /* ---- duct: something crawls back along the duct overhead ---- */

    static final int DUCT_LEN = 110;
    private static int leadDuctFrom; // plan x the duct run starts from

    private static Vec3 ductPos(int t) {
        // The phantom drifts west at 0.22 blocks a tick, about 24 blocks over the 110-tick run,
        // weaving 0.6 blocks across z.
        double x = 6144 + leadDuctFrom - t * 0.22;
        return new Vec3(x, 45.6, 0.5 + Math.sin(t * 0.07) * 0.6);
    }

    private static void duct(ServerLevel level, List<ServerPlayer> here) {
        ductDone = true;
        ductAt = clock;
        leadDuctFrom = leadX + 14; // start 14 blocks past the lead
        MotionTracker.phantom(t -> t < DUCT_LEN ? ductPos(t) : null, 2, DUCT_LEN);
    }

    private static void ductTick(ServerLevel level, int t) {
        // At DUCT_LEN the run is finished and the beat stops counting as busy.
        if (t > DUCT_LEN) { ductAt = -1; return; }
        Vec3 at = ductPos(t);
        if (t % 9 == 0) {
            level.playSound(null, at.x, at.y, at.z, KolkataRegistry.DUCT_THUD.get(),
                    SoundSource.HOSTILE, 1.1f, 0.8f + level.getRandom().nextFloat() * 0.25f);
        }
        if (t % 3 == 0) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.FALLING_DUST,
                    Blocks.GRAY_CONCRETE.defaultBlockState()), at.x, 44.9, at.z, 3, 0.5, 0, 0.5, 0);
        }
    }

    /* ---- wall vent: bursts open when someone comes near it or looks at it ---- */

    private static void vent(ServerLevel level, List<ServerPlayer> here) {
        Vec3 v = Vec3.atCenterOf(planPos(VENT[0], VENT[1], VENT[2]));
        ServerPlayer who = null;
        for (ServerPlayer p : here) {
            double d = p.getEyePosition().distanceTo(v);
            // A player inside 3.2 blocks triggers it whatever way they face.
            if (d < VENT_NEAR) { who = p; break; }
            if (d < VENT_LOOK) {
                Vec3 to = v.subtract(p.getEyePosition()).normalize();
                // Inside 5.5 blocks, a dot product above 0.82 means looking within about 35
                // degrees of the vent.
                if (to.dot(p.getViewVector(1)) > 0.82) { who = p; break; }
            }
        }
        if (who == null) return;
        ventDone = true;
        BlockPos at = planPos(VENT[0], VENT[1], VENT[2]);
        /* the plate comes from wherever the grille was placed */
        BlockPos grille = null;
        for (BlockPos pos : PLACED.keySet()) {
            BlockState s = level.getBlockState(pos);
            if (s.is(KolkataRegistry.DECAL.get()) && s.getValue(DecalBlock.KIND) == 15) { grille = pos; break; }
        }
        // If no grille was placed the plan position is used and cleared to air instead.
        if (grille != null) at = grille;
        /* the hatch flies off the wall as a falling trapdoor */
        FallingBlockEntity f = FallingBlockEntity.fall(level, at, Blocks.IRON_TRAPDOOR.defaultBlockState());
        f.disableDrop();
        f.setDeltaMovement(0.05, 0.25, 0.55);
        f.hurtMarked = true;
        /* swept when the trip ends -- same as the spare cells */
        SPARES.add(f);
        /* the frame stays, showing the open vent */
        if (grille != null) {
            level.setBlock(grille, KolkataRegistry.DECAL.get().defaultBlockState()
                    .setValue(DecalBlock.FACING, Direction.SOUTH)
                    .setValue(DecalBlock.KIND, 16), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        } else {
            level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
        /* steam and smoke out of the opening */
        Vec3 c = Vec3.atCenterOf(at);
        level.sendParticles(ParticleTypes.CLOUD,
                c.x, c.y, c.z + 0.6, 30, 0.3, 0.3, 0.6, 0.08);
        level.sendParticles(ParticleTypes.LARGE_SMOKE,
                c.x, c.y, c.z + 0.6, 12, 0.3, 0.2, 0.4, 0.02);
        level.playSound(null, c.x, c.y, c.z, KolkataRegistry.VENT_BURST.get(),
                SoundSource.HOSTILE, 2.2f, 1.0f);
        for (ServerPlayer p : here) {
            if (p.distanceToSqr(c) < 24 * 24) {
                ScreenFx.shake(p, 14, 0.55f);
                ScreenFx.flash(p, 0xFFFFFF, 3);
            }
        }
        /* the burst leaves a phantom drifting off along the pipe run */
        double x0 = c.x;
        MotionTracker.phantom(t -> t < 40 ? new Vec3(x0 + t * 0.55, 44.0, -3.2) : null, 2, 40);
    }

    /* ---- lamp cascade: corridor lights go out in a run, then come back a few at a time ---- */

    /** Strip lamps along the main corridor, east to west. */
    private static List<BlockPos> corridorLamps(ServerLevel level) {
        List<BlockPos> out = new ArrayList<>();
        for (BlockPos p : upperLamps()) {
            int px = p.getX() - 6144;
            // Keeps lamps between plan x 20 and 80, within two blocks of the corridor's centre
            // line and no higher than y 45.
            if (px >= 20 && px <= 80 && Math.abs(p.getZ()) <= 2 && p.getY() <= 45) out.add(p);
        }
        out.sort((a, b) -> Integer.compare(b.getX(), a.getX())); // east to west
        return out;
    }

    private static void cascade(ServerLevel level, List<ServerPlayer> here, int t) {
        if (t == 0) {
            cascadeOrder = corridorLamps(level);
            /* flashlights stutter for the whole run plus the wait for the growl */
            Flashlight.stutterAll(cascadeOrder.size() * 2 + 35);
        }
        // With a step of 2, fixture n goes dark at tick 2n; twenty lamps are all dark by tick 40.
        int n = t / CASCADE_STEP;
        if (t % CASCADE_STEP == 0 && n < cascadeOrder.size()) {
            BlockPos pos = cascadeOrder.get(n);
            hold(level, pos);
            /* only every other fixture clunks */
            if (n % 2 == 0) level.playSound(null, pos, KolkataRegistry.RELAY_CLUNK.get(),
                    SoundSource.BLOCKS, 1.2f, 0.85f + level.getRandom().nextFloat() * 0.2f);
        }
        // Tick at which the last fixture has had its turn; the growl, hold and return all count
        // from here.
        int dark = cascadeOrder.size() * CASCADE_STEP;
        /* Once the corridor is dark, a growl from up the corridor and below, not on you. */
        if (t == dark + 35) {
            Vec3 c = Vec3.atCenterOf(planPos(78, 37, 0));
            for (ServerPlayer p : here) {
                Vec3 d = c.subtract(p.position()).normalize().scale(16);
                p.connection.send(new ClientboundSoundPacket(
                        KolkataRegistry.GROWL,
                        SoundSource.HOSTILE, p.getX() + d.x, p.getY() - 3, p.getZ() + d.z,
                        1.4f, 0.7f, p.getRandom().nextLong()));
                ScreenFx.shake(p, 20, 0.2f);
            }
        }
        /* after the hold, lamps come back a few at a time */
        if (t > dark + CASCADE_HOLD && t <= dark + CASCADE_HOLD + CASCADE_BACK) {
            RandomSource rnd = level.getRandom();
            for (int i = 0; i < 3 && !cascadeOrder.isEmpty(); i++) {
                // Picks are random and may repeat, and a lamp already released is skipped, so some
                // held lamps can still be dark when the return window closes.
                BlockPos pos = cascadeOrder.get(rnd.nextInt(cascadeOrder.size()));
                BlockState was = HELD.get(pos);
                if (was == null) continue;
                /* some lamps in mode 0 or 3 stay dark */
                int mode = was.getValue(StripLampBlock.MODE);
                // The hash of the position is fixed, so the same lamps stay dark on every trip;
                // about five in nine of the mode 0 or 3 lamps stay out.
                boolean stays = (mode == 0 || mode == 3) && Math.floorMod(pos.getX() * 31 + pos.getZ() * 7, 9) < 5;
                if (!stays) release(level, pos);
            }
        }
        // Also runs for an empty corridor, where dark is 0, ending the beat at tick 110.
        if (t == dark + CASCADE_HOLD + CASCADE_BACK) {
            cascadeDone = true;
            cascadeAt = -1;
            for (ServerPlayer p : here) {
                p.displayClientMessage(Component.translatable(M + "power").withStyle(ChatFormatting.GRAY), true);
            }
        }
    }

    /** Darken a loaded strip lamp, remembering it lit so it can come back. */
    static void hold(ServerLevel level, BlockPos pos) {
        if (!level.isLoaded(pos)) return;
        BlockState s = level.getBlockState(pos);
        if (!(s.getBlock() instanceof StripLampBlock)) return;
        // The state kept is forced lit, so a lamp that was already dark when held comes back lit
        // on release. putIfAbsent keeps the first state if the lamp is held twice.
        HELD.putIfAbsent(pos, s.setValue(StripLampBlock.LIT, true));
        if (s.getValue(StripLampBlock.LIT)) {
            level.setBlock(pos, s.setValue(StripLampBlock.LIT, false), Block.UPDATE_CLIENTS);
            if (level.getRandom().nextInt(3) == 0) {
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, pos.getX() + 0.5, pos.getY() + 0.6, pos.getZ() + 0.5,
                        4, 0.2, 0.05, 0.2, 0.3);
            }
        }
    }

    /** True while a scripted beat (duct, cascade, escape) is running. */
    static boolean busy() {
        return ductAt >= 0 || (cascadeAt >= 0 && !cascadeDone) || escaping;
    }

    /** Let a held lamp come back on, unless the escape keeps everything dark. */
    static void letGo(ServerLevel level, BlockPos pos) {
        if (!escaping) release(level, pos);
    }

    private static void release(ServerLevel level, BlockPos pos) {
        BlockState was = HELD.remove(pos);
        // A lamp that has unloaded or been replaced is dropped from HELD without being relit.
        if (was != null && level.isLoaded(pos) && level.getBlockState(pos).getBlock() instanceof StripLampBlock) {
            level.setBlock(pos, level.getBlockState(pos).setValue(StripLampBlock.LIT, true), Block.UPDATE_CLIENTS);
        }
    }

    /** Lamp positions in the upper plan, found once. */
    private static List<BlockPos> upper;

    static synchronized List<BlockPos> upperLamps() {
        // The scan covers 138 by 77 by 48 plan cells, so it runs once and is cached; synchronized
        // keeps two callers from scanning twice.
        if (upper == null) {
            List<BlockPos> out = new ArrayList<>();
            for (int x = 6141; x <= 6278; x++) {
                for (int z = -38; z <= 38; z++) {
                    for (int y = 25; y <= 72; y++) {
                        if (KolkataCodes.base(FacilityPlan.at(x, y, z)) == KolkataCodes.LAMP) {
                            out.add(new BlockPos(x, y, z));
                        }
                    }
                }
            }
            upper = out;
        }
        return upper;
    }

    /** Start the escape: all upper lamps dark, klaxons, floor heaves and a phantom closing in. */
    static void escape(ServerLevel level, List<ServerPlayer> here) {
        // A second call during the escape does nothing, so timers and titles are not restarted.
        if (escaping) return;
        escaping = true;
        escapeAt = clock;
        lvl = level;
        cracks = 0;
        FacilityHeights.escape(level, clock);
        // Every upper lamp is held, and letGo keeps them dark until the escape ends.
        for (BlockPos pos : upperLamps()) hold(level, pos);
        nextKlaxon = clock + 20;
        nextHeave = clock + 50;
        for (ServerPlayer p : here) {
            TrailNetwork.mood(p, true, 2);
            TitleCard.show(p, Component.translatable("title.melmelix.og.get_out"),
                    Component.translatable("title.melmelix.og.get_out.sub"), 60);
        }
        Vec3 from = Vec3.atCenterOf(planPos(112, 27, -4));
        Vec3 to = Vec3.atCenterOf(planPos(84, 27, 0));
        // The phantom closes in over 600 ticks, stops once a wall arm is live, and lasts 900 ticks
        // at most.
        MotionTracker.phantom(t -> WallArm.anyLive() ? null : from.lerp(to, Math.min(1.0, t / 600.0)), 0, 900);
    }

    private static void escapeTick(ServerLevel level, List<ServerPlayer> here) {
        if (clock >= nextKlaxon) {
            nextKlaxon = clock + KLAXON_EVERY;
            Vec3 hall = Vec3.atCenterOf(planPos(101, 40, 0));
            level.playSound(null, hall.x, hall.y, hall.z, KolkataRegistry.KLAXON.get(),
                    SoundSource.AMBIENT, 3.0f, 1.0f);
            Vec3 office = Vec3.atCenterOf(planPos(124, 39, 0));
            level.playSound(null, office.x, office.y, office.z, KolkataRegistry.KLAXON.get(),
                    SoundSource.AMBIENT, 1.6f, 0.98f);
        }
        if (clock >= nextHeave) {
            RandomSource rnd = level.getRandom();
            // The next heave comes 45 to 74 ticks later.
            nextHeave = clock + HEAVE_MIN + rnd.nextInt(HEAVE_SPREAD);
            for (ServerPlayer p : here) {
                if (p.getY() < 28) continue;
                ScreenFx.shake(p, 22, 0.35f + rnd.nextFloat() * 0.2f);
                p.connection.send(new ClientboundSoundPacket(KolkataRegistry.FLOOR_HEAVE, SoundSource.HOSTILE,
                        p.getX(), p.getY() - 3, p.getZ(), 1.6f, 0.85f + rnd.nextFloat() * 0.2f, rnd.nextLong()));
                level.sendParticles(new BlockParticleOption(ParticleTypes.FALLING_DUST,
                        Blocks.GRAY_CONCRETE.defaultBlockState()), p.getX(), p.getY() + 4, p.getZ(), 14, 3.0, 0.1,
                        3.0, 0);
                /* cracks open in the floor near whoever is heaved */
                if (cracks < MAX_CRACKS) {
                    BlockPos c = floorSpot(level,
                            BlockPos.containing(p.getX() + rnd.nextInt(5) - 2.0, p.getY(),
                                    p.getZ() + rnd.nextInt(5) - 2.0), 1);
                    if (c != null && !PLACED.containsKey(c)) {
                        PLACED.put(c, level.getBlockState(c));
                        level.setBlock(c, KolkataRegistry.DECAL.get().defaultBlockState()
                                .setValue(DecalBlock.KIND, 5), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                        cracks++;
                    }
                }
            }
        }
    }

    /** The escape is over: arms, stalker and phantoms stop and the mood calms. */
    static void escapeOver(List<ServerPlayer> group) {
        // Does nothing unless an escape is running, so it is safe to call more than once.
        if (!escaping) return;
        escaping = false;
        WallArm.stopAll();
        FacilityStalker.end(group.isEmpty() ? null : group.get(0).serverLevel());
        MotionTracker.clearPhantoms();
        for (ServerPlayer p : group) TrailNetwork.mood(p, false, 0);
    }

    /** Force a dread beat for whoever is on the trip right now. True if it could run. */
    static boolean force(ServerLevel level, String what) {
        List<ServerPlayer> here = KolkataTrip.present();
        if (here.isEmpty()) return false;
        switch (what) {
            case "duct" -> { leadX = Math.max(leadX, X_DUCT); duct(level, here); }
            case "vent" -> {
                // Re-arms the vent; the player is moved 2.5 blocks west of it facing east so the
                // next tick's check fires.
                ventDone = false;

                /* stand the tester by the grille, facing it, so the vent has someone to trigger */
                ServerPlayer p = here.get(0);
                Vec3 v = Vec3.atCenterOf(planPos(VENT[0], VENT[1], VENT[2]));
                KolkataTrip.put(p, level, new Vec3(v.x - 2.5, 41.0, 0.5), -90f);
            }
            // Marks the vent done so the cascade can run even if the vent never burst.
            case "cascade" -> { ventDone = true; cascadeDone = false; cascadeAt = clock + 1; }
            case "escape" -> escape(level, here);
            case "crawl" -> { return VentCrawl.force(level, here.get(0)); }
            case "arm" -> { return WallArm.strikeAt(level, here.get(0), level.getRandom()); }
            case "wallarm" -> { return WallArm.explore(level, here.get(0), level.getRandom(), false) > 0; }
            case "ventarm" -> { return WallArm.explore(level, here.get(0), level.getRandom(), true) > 0; }
            default -> { return FacilityHeights.force(level, here, what, clock + 1); }
        }
        return true;
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        ServerLevel level = event.getServer().getLevel(Kolkata.KEY);
        /* restore if anything is still placed or held */
        if (level != null && (!PLACED.isEmpty() || !HELD.isEmpty() || FacilityHeights.dirty())) end(level);
        lvl = null;
    }

    /** Restore the world: decals back, fixtures free, spares swept, trip effects cleared. */
    static void end(ServerLevel level) {
        if (level != null) {
            for (Map.Entry<BlockPos, BlockState> e : PLACED.entrySet()) {
                BlockPos pos = e.getKey();
                // Only squares still holding a decal get their old block back, so anything placed
                // over a decal since is left alone.
                if (level.isLoaded(pos) && level.getBlockState(pos).is(KolkataRegistry.DECAL.get()))
                    level.setBlock(pos, e.getValue(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
            // Copied first because release removes from HELD while the loop walks it.
            for (BlockPos pos : new ArrayList<>(HELD.keySet())) release(level, pos);
            for (ServerPlayer p : level.players()) {
                if (KolkataTrip.member(p) || KITTED.contains(p.getUUID())) TrailNetwork.mood(p, false, 0);
            }
            Flashlight.clearAll(level);
        }
        // Runs even with a null level so stray entities are still discarded.
        for (Entity e : SPARES) if (e != null && !e.isRemoved()) e.discard();
        FacilityHeights.end(level);
        VentCrawl.end(level);
        WallArm.stopAll();
        MotionTracker.clearPhantoms();
        // Must come last: the restores above read PLACED, HELD and SPARES before they are emptied.
        clearState();
    }

    /** Test hook: current dread status line. */
    static String status() {
        return FacilityHeights.status() + "; " + WallArm.status() + "; " + VentCrawl.status()
                + "; lead x " + leadX
                + ", duct " + ductDone + ", vent " + ventDone + ", cascade " + cascadeDone
                + ", escaping " + escaping + ", placed " + PLACED.size() + ", held " + HELD.size()
                + ", spares " + SPARES.size();
    }

    /** Cancel spare batteries that are not part of the current trip when they load. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        Entity e = event.getEntity();
        if (event.getLevel().isClientSide()) return;
        // Only tagged spares that are neither tracked now nor carry the current trip tag are
        // refused.
        if (e instanceof ItemEntity && e.getTags().contains("melmelix_og_spare")
                && !SPARES.contains(e) && !e.getTags().contains(KolkataTrip.tag())) {
            event.setCanceled(true);
        }
    }
}
