package com.melmelix.kolkata;

import com.melmelix.kolkata.plan.FacilityPlan;
import com.melmelix.kolkata.plan.HuntPlan;
import com.melmelix.kolkata.plan.HuntRooms;
import com.melmelix.kolkata.plan.KolkataCodes;
import com.melmelix.world.realm.Realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** The facility's erratic strip lamps (modes 4 and 5): near players they
 *  flicker in short bursts, sometimes with sparks, also in the hunt
 *  room copies someone is standing in. While the city's lights are out
 *  the lamps above y 30 stay dark. */
public final class FacilityMood {
    private FacilityMood() {}

    private static final double NEAR = 40; // blocks, around any player

    private static List<BlockPos> erratic; // the lamps that put on the show

    /**
     * Scans x 6141 to 6360, z from -47 to 47 and y 4 to 72 once; the result is cached for the JVM.
     */
    private static synchronized List<BlockPos> erratic() {
        if (erratic == null) {
            List<BlockPos> out = new ArrayList<>();
            int reach = Math.max(38, 47);
            for (int x = 6141; x <= 6360; x++)
                for (int z = -reach; z <= reach; z++)
                    for (int y = 4; y <= 72; y++) {
                        int c = FacilityPlan.at(x, y, z);
                        if (KolkataCodes.base(c) != KolkataCodes.LAMP) continue;
                        if (KolkataCodes.value(c) == 4 || KolkataCodes.value(c) == 5)
                            out.add(new BlockPos(x, y, z));
                    }
            erratic = out;
        }
        return erratic;
    }

    /** Whether the upper lamps were already put out for the current blackout. */
    private static boolean darkened;

    /** Lamps currently flickering, with the ticks they have left. */
    private static final Map<BlockPos, Integer> BURSTS = new HashMap<>();

    static void tick(ServerLevel level, List<ServerPlayer> here) {
        List<BlockPos> ls = erratic();
        if (ls.isEmpty() || here.isEmpty()) return;
        RandomSource rnd = level.getRandom();
        boolean dark = BannerLab.lightsOut();
        // Upper lamps are put out once when a blackout begins; darkened resets when it ends so the
        // next blackout darkens them again.
        if (dark && !darkened) {
            darkened = true;
            for (BlockPos p : ls)
                if (p.getY() > 30)
                    setLit(level, p, false);
        } else if (!dark) darkened = false;
        // Now and then start a burst at a random lamp near a player.
        if (BURSTS.size() < 6 && rnd.nextInt(6) == 0) {
            BlockPos p = ls.get(rnd.nextInt(ls.size()));
            if (!((dark && p.getY() > 30))
                    && near(p, here) && level.hasChunkAt(p)
                    && !HuntDark.isDark(p)
                    && !FacilityDread.holdsDark(p))
                BURSTS.put(p, 6 + rnd.nextInt(34));
        }
        // The same in the hunt room copies that someone is in.
        int rooms = copyRooms(here);
        // Room 0 is skipped; bits 1 to 7 of the mask select the copies, with bursts there capped
        // at 12 in total.
        for (int r = 1; rooms != 0 && r < 8; r++) {
            if ((rooms & (1 << r)) == 0 || BURSTS.size() >= 12 || rnd.nextInt(6) != 0) continue;
            BlockPos p = ls.get(rnd.nextInt(ls.size()));
            int dz = HuntRooms.dz(r);
            // A lamp picked from the facility list is shifted by the copy's z offset and must land
            // inside that copy.
            if (!HuntRooms.inCopy(p.getX(), p.getY(), p.getZ() + dz)) continue;
            p = p.offset(0, 0, dz);
            if (near(p, here) && level.hasChunkAt(p)
                    && !HuntDark.isDark(p))
                BURSTS.put(p, 6 + rnd.nextInt(34));
        }
        Iterator<Map.Entry<BlockPos, Integer>> it = BURSTS.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            BlockPos p = e.getKey();
            // Unloaded lamps lose their burst instead of being kept for later.
            if (!level.hasChunkAt(p)) { it.remove(); continue; }
            BlockState s = level.getBlockState(p);
            if (!(s.getBlock() instanceof StripLampBlock)
                    || HuntDark.isDark(p)
                    || FacilityDread.holdsDark(p)) { it.remove(); continue; }
            // A blackout ends the burst of an upper lamp at once, dark.
            if (dark && p.getY() > 30) {
                setLit(level, p, false);
                it.remove();
                continue;
            }
            // Bursts last 6 to 39 ticks; each tick toggles the lamp with chance one half, and a
            // toggle sparks with chance one quarter.
            int left = e.getValue() - 1;
            if (left <= 0) {
                // The burst ends lit on a weighted coin flip; hanging lamps at even odds.
                boolean hanging = s.getValue(StripLampBlock.MODE) == 5;
                setLit(level, p, rnd.nextFloat() < (hanging ? 0.5f : 0.7f));
                it.remove();
            } else {
                e.setValue(left);
                if (rnd.nextFloat() < 0.5f) {
                    setLit(level, p, !s.getValue(StripLampBlock.LIT));
                    if (rnd.nextInt(4) == 0) spark(level, p, s, rnd);
                }
            }
        }
    }

    /** Bit mask of the hunt room copies that players are in. */
    static int copyRooms(List<ServerPlayer> here) {
        int rooms = 0;
        for (ServerPlayer pl : here) {
            int z = Mth.floor(pl.getZ());
            if (HuntRooms.copyBand(z))
                rooms |= 1 << HuntRooms.roomOf(z);
        }
        return rooms;
    }

    private static boolean near(BlockPos p, List<ServerPlayer> here) {
        for (ServerPlayer pl : here)
            if (pl.distanceToSqr(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5) < NEAR * NEAR) return true;
        return false;
    }

    /** A few electric sparks and a spark sound at the fitting; lower for a
     *  hanging lamp. */
    private static void spark(ServerLevel level, BlockPos p, BlockState s, RandomSource rnd) {
        boolean hanging = s.getValue(StripLampBlock.MODE) == 5;
        double y = p.getY() + (hanging ? 0.3 : 0.75);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, p.getX() + 0.5, y, p.getZ() + 0.5,
                5 + rnd.nextInt(6), 0.2, 0.05, 0.2, 0.35);
        level.playSound(null, p.getX() + 0.5, y, p.getZ() + 0.5, KolkataRegistry.LAMP_SPARK.get(), SoundSource.BLOCKS,
                0.45f + rnd.nextFloat() * 0.25f, 0.85f + rnd.nextFloat() * 0.3f);
    }

    private static void setLit(ServerLevel level, BlockPos pos, boolean on) {
        // Keeps lamp changes from loading chunks.
        if (!level.hasChunkAt(pos)) return; // chunk not loaded
        BlockState s = level.getBlockState(pos);
        // Writes only when the lit value actually changes, with client updates only.
        if (s.getBlock() instanceof StripLampBlock && s.getValue(StripLampBlock.LIT) != on)
            level.setBlock(pos, s.setValue(StripLampBlock.LIT, on), Block.UPDATE_CLIENTS);
    }

    /** Rebuilds the facility when its marker block differs from the plan,
     *  then restores the plan's lamps in the lower hunt region. */
    static void ensure(ServerLevel level) {
        // Drops bursts and blackout state first so positions from before a rebuild are not
        // touched.
        clear();
        int ox = 6144;
        BlockPos marker = new BlockPos(ox + 102, 39, 0);
        BlockState want = KolkataPalette.state(FacilityPlan.at(marker.getX(), marker.getY(), marker.getZ()));
        // Loads the marker's chunk so the comparison sees the real block.
        level.getChunk(marker);
        if (want == null || level.getBlockState(marker) == want) return;
        Realm realm = Realm.of(Kolkata.KEY);
        if (realm == null) return;
        KolkataTrip.LOG.info("Infinity Bound: Kolkata's facility predates its new mood and gamma machine; rebuilding it");
        // The rebuild covers x 6141 to 6278, y 25 to 72 and z -38 to 38.
        realm.rebuild(level, ox - 3, 25, -38, ox + 131 + 3, 72, 38, false);
        int[] r = HuntPlan.REGION;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = ox + r[0]; x <= ox + r[3]; x++)
            for (int z = r[2]; z <= r[5]; z++) {
                level.getChunk(x >> 4, z >> 4);
                // Lamps are restored only up to y 24, below the rebuilt box; flag 18 is client
                // update plus no neighbour updates.
                for (int y = r[1]; y <= Math.min(r[4], 24); y++) {
                    int c = FacilityPlan.at(x, y, z);
                    if (KolkataCodes.base(c) != KolkataCodes.LAMP) continue;
                    BlockState s = KolkataPalette.state(c);
                    pos.set(x, y, z);
                    if (s != null && level.getBlockState(pos) != s)
                        level.setBlock(pos, s, 18);
                }
            }
        BURSTS.clear();
    }

    static void clear() {
        BURSTS.clear();
        darkened = false;
    }
}
