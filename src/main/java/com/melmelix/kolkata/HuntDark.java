package com.melmelix.kolkata;

import com.melmelix.kolkata.maze.MazeGame;
import com.melmelix.kolkata.plan.FacilityPlan;
import com.melmelix.kolkata.plan.HuntRooms;
import com.melmelix.kolkata.plan.KolkataCodes;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Turns the lights out in the hunt rooms. A room's lamps are switched off or
 * replaced over a few stuttering beats, and what each one was is recorded so
 * the room can be re-lit. Room 0 also seals the open cells of the box's shell
 * and darkens the lamps outside the box whose light reaches into it.
 */
@EventBusSubscriber(modid = "melmelix")
public final class HuntDark {

    private HuntDark() {}

    /** One darkened room: what its lamps were and how the blackout is metered. */
    private static final class Dark {
        final ServerLevel level;
        final Map<BlockPos, BlockState> was = new LinkedHashMap<>();
        final List<BlockPos> pending = new ArrayList<>();
        /**
         * Compared against clock, so a new Dark with next = clock fires its first beat on the next
         * server tick.
         */
        int next;  // the tick of the next beat
        int per;   // lamps put out per beat

        Dark(ServerLevel l) { this.level = l; }
    }

    /** Beats over which a room goes dark. */
    private static final int STUTTERS = 3;

    /** Lamp positions of the box interior, without the room's z offset; cached. */
    private static List<BlockPos> lights;

    /** Cells this far from the box can still light its interior. */
    private static final int MARGIN = 15;

    /** Lamps outside the box whose light reaches its interior, read from the plan; cached. */
    private static List<BlockPos> room0;

    /**
     * Indexed by room number 0 to 7; a non-null entry means the room is dark.
     */
    private static final Dark[] ROOMS = new Dark[8];
    /** Server ticks between beats. */
    private static final int STUTTER_GAP = 5;
    /** Server ticks counted so far. */
    private static int clock;
    /** Shell cells of the box that the plan leaves empty; cached. */
    private static List<BlockPos> seals;

    /** Is {@code room} currently dark? */
    public static boolean dark(int room) {
        return room >= 0 && room < 8 && ROOMS[room] != null;
    }

    /** Was this block darkened, or does it lie in a dark room's box? */
    public static boolean isDark(BlockPos pos) {
        // Adds 0.5 to test the block centre's z, the same way player z is tested.
        int room = HuntRooms.roomOf(pos.getZ() + 0.5);
        if (dark(room)) {
            // Room 0's recorded lamps include ones outside the box, so a lookup in was catches
            // them before the box test runs.
            if (room == 0) {
                Dark dark = ROOMS[0];
                if (dark.was.containsKey(pos)) return true;
            }
            return inBox(room, pos.getX(), pos.getY(), pos.getZ());
        }
        return false;
    }

    /** Is {@code player} in a dark room's box, or in the maze's dark? */
    public static boolean darkAt(Player player) {
        if (player == null) return false;
        if (!Kolkata.isLevel(player.level())) return false;
        int room = HuntRooms.roomOf(player.getZ());
        if (dark(room) && inBox(room, Mth.floor(player.getX()), Mth.floor(player.getY() + 0.5), Mth.floor(player.getZ())))
            return true;
        return MazeGame.darkAt(player);
    }

    /** Is (x, y, z) inside the box of {@code room}? */
    static boolean inBox(int room, int x, int y, int z) {
        var b = HuntRooms.BOX;
        // Box coordinates are local: x is offset by 6144, and z by the room's dz.
        int localX = x - 6144;
        int localZ = z - HuntRooms.dz(room);
        return localX >= b[0] && localX <= b[3]
                && y >= b[1] && y <= b[4]
                && localZ >= b[2] && localZ <= b[5];
    }

    /** The box's interior cells holding a light-giving block that is not ours,
     *  read from room 1's plan. Cached on first use. */
    private static synchronized List<BlockPos> lights() {
        if (lights != null) return lights;
        List<BlockPos> list = new ArrayList<>();
        var b = HuntRooms.BOX;
        // Room 1's plan serves as the template for every room; the lamps are stored without z
        // offset and shifted by dz in out().
        int z = HuntRooms.dz(1); // room 1's offset
        for (int lx = b[0] + 1; lx < b[3]; lx++)     // shell cells excluded
            for (int lz = b[2] + 1; lz < b[5]; lz++)
                for (int y = b[1] + 1; y < b[4]; y++) { // emission sorts air out too
                    int code = HuntRooms.at(6144 + lx, y, z + lz);
                    if (code == KolkataCodes.NONE) continue;
                    BlockState s = KolkataPalette.state(code);
                    if (s != null && s.getLightEmission() > 0 && !ours(s))
                        list.add(new BlockPos(6144 + lx, y, lz));
                }
        lights = Collections.unmodifiableList(list);
        return lights;
    }

    /**
     * The lamps around the box, outside its interior, whose light can reach an
     * interior cell: a flood fill through the plan's open cells from each lamp,
     * as far as its emission carries. Cached on first use.
     */
    private static synchronized List<BlockPos> room0() {
        if (room0 != null) return room0;
        List<BlockPos> list = new ArrayList<>();
        var b = HuntRooms.BOX;
        // Covers the box plus MARGIN on every side, in room 0's own coordinates, so no dz is
        // applied here.
        for (int lx = b[0] - MARGIN; lx <= b[3] + MARGIN; lx++)
            for (int z = b[2] - MARGIN; z <= b[5] + MARGIN; z++)
                for (int y = b[1] - MARGIN; y <= b[4] + MARGIN; y++) {
                    if (lx > b[0] && lx < b[3] && y > b[1] && y < b[4]
                            && z > b[2] && z < b[5]) continue; // the interior is covered by lights()
                    int x = 6144 + lx;
                    BlockState s = KolkataPalette.state(FacilityPlan.at(x, y, z));
                    if (s == null || s.getLightEmission() <= 0 || ours(s)) continue;
                    if (reaches(x, y, z, s.getLightEmission()))
                        list.add(new BlockPos(x, y, z));
                }
        room0 = Collections.unmodifiableList(list);
        return room0;
    }

    /** Does light from a source at (x, y, z) with {@code light} emission reach a
     *  box interior cell before it dies? Breadth-first, every step costs 1. */
    private static boolean reaches(int x, int y, int z, int light) {
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        Map<Long, Integer> seen = new HashMap<>();
        queue.add(new int[] {x, y, z, light});
        // seen keeps the strongest light level reached at each cell, and a cell is only revisited
        // with brighter light. This bounds the search to roughly emission steps in each direction.
        seen.put(BlockPos.asLong(x, y, z), light);
        int[][] step = {{1,0,0}, {-1,0,0}, {0,1,0}, {0,-1,0}, {0,0,1}, {0,0,-1}};
        while (!queue.isEmpty()) {
            int[] c = queue.poll();
            // A cell at level 1 would pass on 0, so it stops spreading there.
            if (c[3] <= 1) continue; // too weak to spread further
            for (int[] d : step) {
                int nx = c[0] + d[0], ny = c[1] + d[1], nz = c[2] + d[2];
                int nl = c[3] - 1;
                long key = BlockPos.asLong(nx, ny, nz);
                Integer best = seen.get(key);
                if (best != null && best >= nl) continue;
                if (!open(FacilityPlan.at(nx, ny, nz))) continue;
                // Returns true as soon as light reaches an interior cell; a shell cell that blocks
                // light stops the fill before that point.
                if (interior(nx, ny, nz)) return true;
                seen.put(key, nl);
                queue.add(new int[] {nx, ny, nz, nl});
            }
        }
        return false;
    }

    private static boolean interior(int x, int y, int z) {
        var b = HuntRooms.BOX;
        int lx = x - 6144;
        return lx > b[0] && lx < b[3] && y > b[1] && y < b[4]
                && z > b[2] && z < b[5];
    }

    /** Does light pass through the plan block with this code? Anything not
     *  render-solid lets it through. */
    private static boolean open(int code) {
        BlockState s = KolkataPalette.state(code);
        // Null counts as open, so codes with no palette block let light through.
        return s == null || s.isAir() || !s.isSolidRender(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
    }

    /** The box's shell cells that the plan leaves empty. Cached on first use. */
    private static synchronized List<BlockPos> seals() {
        if (seals != null) return seals;
        List<BlockPos> list = new ArrayList<>();
        var b = HuntRooms.BOX;
        for (int lx = b[0]; lx <= b[3]; lx++)
            for (int z = b[2]; z <= b[5]; z++)
                for (int y = b[1]; y <= b[4]; y++) {
                    boolean shell = lx == b[0] || lx == b[3] || y == b[1] || y == b[4]
                            || z == b[2] || z == b[5];
                    if (!shell) continue;
                    int x = 6144 + lx;
                    // Only cells where the plan has NONE become seals; cells the plan fills are
                    // left for the plan's own block.
                    if (FacilityPlan.at(x, y, z) != KolkataCodes.NONE)
                        continue; // something already stands there
                    list.add(new BlockPos(x, y, z));
                }
        seals = Collections.unmodifiableList(list);
        return seals;
    }

    /** Fill the shell openings with deepslate wherever the world has air or a barrier. */
    private static void seal(ServerLevel level) {
        for (BlockPos pos : seals()) {
            // Loads the chunk if needed, so the seal and heal writes are never skipped for
            // unloaded cells.
            if (!level.isLoaded(pos)) level.getChunk(pos);
            BlockState now = level.getBlockState(pos);
            if (now.isAir() || now.is(Blocks.BARRIER))
                level.setBlock(pos, Blocks.DEEPSLATE.defaultBlockState(), 18);
        }
    }

    /** This mod's {@code hunt_} blocks -- never darkened. */
    private static boolean ours(BlockState state) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return "melmelix".equals(id.getNamespace()) && id.getPath().startsWith("hunt_");
    }

    /** The block to put in place of a lit one, or null if it gives no light or is ours. */
    private static BlockState unlit(ServerLevel level, BlockPos pos, BlockState state) {
        if (state.getLightEmission() <= 0 || ours(state)) return null;
        if (state.hasProperty(BlockStateProperties.LIT)) {
            BlockState off = state.setValue(BlockStateProperties.LIT, false);
            // Keeps the LIT=false state only if it truly gives no light; if not, falls through and
            // the block is replaced.
            if (off.getLightEmission() <= 0) return off; // switched off in place
        }
        if (state.getBlock() instanceof KolkataPropBlock) return Blocks.AIR.defaultBlockState();
        // Solid lamps become gray concrete, so walls and floors stay shut; anything else becomes
        // air.
        return state.isSolidRender(level, pos) ? Blocks.GRAY_CONCRETE.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }

    /**
     * Darken or re-light {@code room}. Does nothing when the room is already in
     * that state, or when the room or level is invalid.
     */
    static void set(ServerLevel level, int room, boolean on) {
        if (room < 0 || room >= 8 || level == null) return;
        if (on) {
            // Darkening an already dark room would overwrite its record of the original blocks, so
            // the call returns early.
            if (ROOMS[room] != null) return;
            out(level, room);
        } else {
            if (ROOMS[room] == null) return;
            back(room);
        }
    }

    /** Queue the room's lamps to be put out over the beats and warn the players inside. */
    private static void out(ServerLevel level, int room) {
        Dark dark = new Dark(level);
        ROOMS[room] = dark;
        int dz = HuntRooms.dz(room);
        // pending holds world positions: template lamps shifted by this room's dz.
        for (BlockPos lamp : lights()) dark.pending.add(lamp.offset(0, 0, dz));
        if (room == 0) {
            seal(level);
            dark.pending.addAll(room0());
        }
        // Shuffle so each beat is spread over the room.
        Collections.shuffle(dark.pending, new Random(level.getRandom().nextLong()));
        // A ceiling divide spreads the lamps over STUTTERS beats: 10 lamps with 3 beats gives 4
        // per beat, so beats of 4, 4 and 2. An empty list still gets per = 1.
        dark.per = Math.max(1, (dark.pending.size() + STUTTERS - 1) / STUTTERS);
        dark.next = clock;
        for (ServerPlayer p : playersIn(level, room)) {
            p.playNotifySound(SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 1.0f, 0.6f);
            p.playNotifySound(KolkataRegistry.LAMP_SPARK.get(), SoundSource.BLOCKS, 1f, 0.7f);
        }
    }

    /** Put back the room's recorded blocks, with a few sparks. */
    private static void back(int room) {
        Dark dark = ROOMS[room];
        // The slot is cleared before restoring, so the room reads as lit while blocks are
        // restored.
        ROOMS[room] = null;
        if (dark == null) return;
        int n = 0;
        for (var e : dark.was.entrySet()) {
            BlockPos pos = e.getKey();
            // Loads the chunk if needed, so no recorded block is skipped before the record is
            // dropped.
            if (!dark.level.isLoaded(pos)) dark.level.getChunk(pos);
            dark.level.setBlock(pos, e.getValue(), 18);
            // The first block and then every ninth after it.
            if (n++ % 9 == 0) // sparks on every ninth block
                dark.level.sendParticles(ParticleTypes.ELECTRIC_SPARK, pos.getX() + 0.5, pos.getY() + 0.6, pos.getZ() + 0.5,
                        3, 0.2, 0.05, 0.2, 0.2);
        }
        for (ServerPlayer p : playersIn(dark.level, room))
            p.playNotifySound(SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 0.8f, 0.8f);
    }

    /** Re-light every dark room right now. */
    static void restoreAll() {
        for (int r = 0; r < 8; r++) if (ROOMS[r] != null) back(r);
    }

    /** Put room 0's lamps back to the plan's blocks (instant, silent), unless
     *  room 0 is dark. Also re-seals the shell openings. */
    static void heal(ServerLevel level) {
        // Healing while room 0 is dark would relight lamps that the blackout recorded.
        if (ROOMS[0] != null) return;
        seal(level);
        List<BlockPos> all = new ArrayList<>(lights());
        all.addAll(room0());
        for (BlockPos lamp : all) {
            if (!level.isLoaded(lamp)) level.getChunk(lamp);
            BlockState want = KolkataPalette.state(
                    FacilityPlan.at(lamp.getX(), lamp.getY(), lamp.getZ()));
            BlockState now = level.getBlockState(lamp);
            // State identity compares the whole state, so a lamp already at the planned state is
            // left alone.
            if (want == null || want.getLightEmission() <= 0 || now == want) continue;
            // Only over air, the dark stand-in, or the same block in another state.
            if (now.isAir() || now.is(Blocks.GRAY_CONCRETE)
                    || now.getBlock() == want.getBlock())
                level.setBlock(lamp, want, 18);
        }
    }

    private static List<ServerPlayer> playersIn(ServerLevel level, int room) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : level.players())
            if (HuntRooms.roomOf(p.getZ()) == room
                    && inBox(room, Mth.floor(p.getX()), Mth.floor(p.getY() + 0.5), Mth.floor(p.getZ())))
                out.add(p);
        return out;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        clock++;
        for (int r = 0; r < 8; r++) {
            Dark dark = ROOMS[r];
            // A room stays dark after pending empties; only back() clears it.
            if (dark == null || dark.pending.isEmpty() || clock < dark.next) continue;
            dark.next = clock + STUTTER_GAP;
            int n = dark.per;
            var rnd = dark.level.getRandom();
            for (int i = 0; i < n && !dark.pending.isEmpty(); i++) {
                // Takes from the end, which is cheap on an ArrayList; the list is already
                // shuffled, so the order stays random.
                BlockPos pos = dark.pending.remove(dark.pending.size() - 1);
                // Unloaded positions are dropped from pending without being darkened or recorded.
                if (!dark.level.isLoaded(pos)) continue;
                BlockState state = dark.level.getBlockState(pos);
                BlockState off = unlit(dark.level, pos, state);
                if (off == null) continue;
                // The pre-change state is recorded before the write, so back() restores exactly
                // what stood there.
                dark.was.put(pos, state);
                dark.level.setBlock(pos, off, 18);
                if (rnd.nextInt(5) == 0)
                    dark.level.sendParticles(ParticleTypes.ELECTRIC_SPARK, pos.getX() + 0.5, pos.getY() + 0.5,
                            pos.getZ() + 0.5, 4 + rnd.nextInt(5), 0.2, 0.05, 0.2, 0.35);
                if (rnd.nextInt(12) == 0)
                    dark.level.playSound(null, pos, KolkataRegistry.LAMP_SPARK.get(),
                            SoundSource.BLOCKS, 0.5f, 0.7f + rnd.nextFloat() * 0.3f);
            }
        }
    }

    // Re-light every dark room before the server stops.
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Rooms are relit here because the dark state lives only in memory and would be lost when
        // the server stops.
        restoreAll();
    }
}
