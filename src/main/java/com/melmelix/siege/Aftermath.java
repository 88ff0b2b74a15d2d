package com.melmelix.siege;

import com.melmelix.siege.plan.HallPlan;
import com.melmelix.siege.plan.SB;
import com.melmelix.world.wakanda.WakandaPlace;
import com.melmelix.world.wakanda.people.CitizenEntity;
import com.melmelix.world.wakanda.people.CitizenKind;
import com.melmelix.world.wakanda.people.PeopleRegistry;
import com.melmelix.world.wakanda.people.RoyalGuardEntity;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.slf4j.Logger;

/**
 * Dresses the Wakandan surface with the siege's aftermath while some player's quest asks for it.
 * Every block a site replaces is remembered, so the site can be put back exactly as it was once
 * no player wants it any more.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Aftermath {
    private Aftermath() {
    }

    private static final Logger LOG = LogUtils.getLogger();
    private static final String NAME = "melmelix_siege_world";
    private static final String TAG = "ib_siege_c_";

    static final int T_PAD = 0; // the landing pad: the jet, two guards, an actor and a panel
    static final int T_SCAR = 1; // a blast mark on the road with wrecks around it
    static final int T_BARRICADE = 2; // a guarded barricade across the road
    static final int T_REPAIR = 3; // a scaffold against a damaged wall, actors beside it
    static final int T_AID = 4; // an aid station: canopy, carpets, an actor and citizens
    static final int T_PYLON = 5; // a pylon pad with a line of plating
    static final int T_CORDON = 6; // the wide cordon with guards, props and wrecks
    static final int T_HALL = 7; // guards at the hall, and actors inside once it is built
    static final int T_PLUME = 8; // a smoke column off the road

    /** Filter values handed to actors and props. */
    public static final int F_ALL = 0;
    public static final int F_LAB = 1;
    public static final int F_JET = 2;
    public static final int F_AFTER_OFFICER = 3;
    public static final int F_BEFORE_OFFICER = 4;
    public static final int F_PARKED = 5;

    /** one dressed site: its id, type, centre, facing and seed. */
    private record Cluster(String id, int type, double x, double z, double dirX, double dirZ, long seed) {
        /** how near a player must be for the site to be built; plumes reach farther. */
        int reach() {
            // Plumes are built from 300 blocks away so the smoke can be seen from far off; other
            // sites are built from 120.
            return type == T_PLUME ? 300 : 120;
        }
    }

    private static List<Cluster> clusters;
    /** entities counted at a site right after it was last spawned. */
    private static final Map<String, Integer> EXPECT = new HashMap<>();
    /** how many spawns a site asked for when it was last spawned. */
    private static final Map<String, Integer> ASKED = new HashMap<>();
    private static long clustersSeed;
    private static BlockPos clustersPad;

    /**
     * All sites: the pad, the dressing along both legs of the road, the cordon, the hall and the
     * smoke plumes. Cached until the seed or the pad changes.
     */
    private static List<Cluster> clusters(ServerLevel level) {
        Data d = data(level);
        // The cache is static and shared across levels; it is rebuilt whenever the seed or the
        // saved pad differs, which also happens once the pad is decided and stops being a guess.
        if (clusters != null && clustersSeed == level.getSeed() && Objects.equals(clustersPad, d.pad)) {
            return clusters;
        }
        SiegeSites.Sites s = SiegeSites.of(level);
        Vec3 pad = pad(level);
        List<Cluster> out = new ArrayList<>();
        // Every site seed is derived from the world seed, so sites come out the same on each
        // rebuild of the list.
        long seed = level.getSeed() ^ 0x51e6eL;
        out.add(new Cluster("pad", T_PAD, pad.x, pad.z, 1, 0, seed));
        // dressing along both legs of the road
        double[] c = s.cordonXZ();
        int n = 0;
        // Leg b continues numbering from where leg a stopped, so site ids stay unique and the site
        // type rhythm carries on across both legs.
        n = road(out, "a", pad.x, pad.z, c[0], c[1], seed, n);
        // Leg b ends 28 blocks past the hall's z, beyond the two guards placed 17.5 blocks in
        // front of it.
        road(out, "b", s.plazaX(), s.plazaZ(), s.hallX(), s.hallZ() + 14 + 14, seed + 99, n);
        out.add(new Cluster("cordon", T_CORDON, c[0], c[1], c[2], c[3], seed + 7));
        out.add(new Cluster("hall", T_HALL, s.hallX(), s.hallZ(), 0, 1, seed + 8));
        // the smoke plumes, as offsets from the plaza
        double[][] plumes = {{-90, -60}, {70, -120}, {150, 40}, {-40, 150}, {-170, 90}, {40, 60},
            {-120, -170}};
        for (int i = 0; i < plumes.length; i++) {
            out.add(new Cluster("plume" + i, T_PLUME, s.plazaX() + plumes[i][0], s.plazaZ() + plumes[i][1],
                1, 0, seed + 20 + i));
        }
        clusters = out;
        clustersSeed = level.getSeed();
        clustersPad = d.pad;
        return out;
    }

    /** places sites every 44 blocks along one leg of the road, shifted sideways a little; returns
     *  the next site number. */
    private static int road(List<Cluster> out, String name, double x0, double z0, double x1, double z1,
        long seed, int n) {
        // If both ends coincide, len is 0 and dx, dz become NaN; the loop then places nothing,
        // since 34 < -26 is false.
        double len = Math.hypot(x1 - x0, z1 - z0);
        double dx = (x1 - x0) / len, dz = (z1 - z0) / len;
        // site types repeat in a fixed rhythm
        int[] kinds = {T_SCAR, T_BARRICADE, T_REPAIR, T_SCAR, T_AID, T_PYLON, T_SCAR, T_REPAIR, T_BARRICADE};
        // Sites start 34 blocks in and stop 26 short of the end. For example, a 150-block leg
        // gives sites at 34, 78 and 122.
        for (double at = 34; at < len - 26; at += 44, n++) {
            // The sideways shift is within ±8 blocks, decided by the site number and the seed.
            double side = (SB.hash(n, 3, seed) - 0.5) * 16;
            out.add(new Cluster(name + n, kinds[n % kinds.length], x0 + dx * at - dz * side,
                z0 + dz * at + dx * side, dx, dz, seed + n * 31L));
        }
        return n;
    }

    /**
     * Where the pad is, decided once the ground around the memorial is loaded: the flat, dry spot
     * nearest to it within a ring of 9 to 26 blocks. Until then a fixed guess is returned.
     */
    static Vec3 pad(ServerLevel level) {
        Data d = data(level);
        if (d.pad != null) return Vec3.atBottomCenterOf(d.pad);
        SiegeSites.Sites s = SiegeSites.of(level);
        // The pad is only decided when the ground within 40 blocks of the memorial is loaded;
        // until then a guess is returned and nothing is saved, so a later call can still choose a
        // better spot.
        if (level.hasChunksAt(s.memX() - 40, s.memZ() - 40, s.memX() + 40, s.memZ() + 40)) {
            BlockPos best = null;
            double bestScore = Double.MAX_VALUE;
            // Candidates lie on a 3-block grid; those outside the 9 to 26 block ring are skipped.
            for (int ox = -24; ox <= 24; ox += 3) {
                for (int oz = -24; oz <= 24; oz += 3) {
                    double r = Math.hypot(ox, oz);
                    if (r > 26 || r < 9) continue;
                    int x = s.memX() + ox, z = s.memZ() + oz;
                    int y = (int) SiegeSites.surface(level, x, z);
                    // level with the memorial, and flat and dry across the whole pad
                    boolean flat = Math.abs(y - s.memG() - 1) <= 1;
                    for (int a = -8; a <= 8 && flat; a += 2) {
                        for (int b = -8; b <= 8 && flat; b += 2) {
                            // Every 2-block sample across a 17 by 17 square must have exactly the
                            // candidate's surface height and no fluid just below it.
                            flat &= Math.abs((int) SiegeSites.surface(level, x + a, z + b) - y) <= 0;
                            flat &= level.getFluidState(new BlockPos(x + a, y - 1, z + b)).isEmpty();
                        }
                    }
                    if (flat && r < bestScore) {
                        bestScore = r;
                        best = new BlockPos(x, y, z);
                    }
                }
            }
            // If no spot qualifies, the pad falls back to 14 blocks east of the memorial at the
            // surface there, and that choice is still saved.
            if (best == null) best = new BlockPos(s.memX() + 14,
                (int) SiegeSites.surface(level, s.memX() + 14, s.memZ()), s.memZ());
            d.pad = best;
            d.setDirty();
            return Vec3.atBottomCenterOf(best);
        }
        return new Vec3(s.memX() + 14.5, s.memG() + 1, s.memZ() + 0.5);
    }

    /** places blocks for a site and remembers what each replaced; a dry sink places nothing. */
    private static final class Sink {
        final ServerLevel level;
        final Map<Long, BlockState> was;
        /**
         * The level is read directly by barricade() through sink.level.
         */
        final boolean dry;

        Sink(ServerLevel level, Map<Long, BlockState> was, boolean dry) {
            this.level = level;
            this.was = was;
            this.dry = dry;
        }

        void set(int x, int y, int z, int code) {
            // A dry sink lets build() run only to learn which entities a site wants, without
            // touching the world or the record.
            if (dry) return;
            BlockPos p = new BlockPos(x, y, z);
            BlockState now = level.getBlockState(p);
            BlockState want = SiegeBlocks.state(code);
            // never over a block entity
            if (want == null || now == want || now.hasBlockEntity()) return;
            // Only the first state seen at a position is kept, so building a site twice, or two
            // sites overlapping, still restores the block from before any dressing.
            was.putIfAbsent(p.asLong(), now);
            // Flag 18 is 2 (send to clients) plus 16 (skip neighbour shape updates), so placing a
            // block does not make adjacent blocks react or break.
            level.setBlock(p, want, 18);
        }
    }

    /** one thing to put at a site: what it is, where, its facing, two parameters and a filter. */
    private record Spawn(int what, double x, double y, double z, float yaw, int kind, int variant, int filter) {
    }

    private static final int S_GUARD = 0;
    private static final int S_CITIZEN = 1;
    private static final int S_ACTOR = 2;
    private static final int S_PROP = 3;
    private static final int S_WRECK = 4;

    /** Builds a site's blocks through the sink and returns the entities it should hold. */
    private static List<Spawn> build(ServerLevel level, Cluster c, int g, Sink sink) {
        List<Spawn> sp = new ArrayList<>();
        int cx = (int) Math.floor(c.x), cz = (int) Math.floor(c.z);
        long seed = c.seed;
        // perpendicular to the site's facing
        double px = -c.dirZ, pz = c.dirX;
        // This yaw faces along the site's direction. For example, dir (1, 0) gives atan2 of 0,
        // minus 90, which is -90 degrees.
        float along = (float) (Math.toDegrees(Math.atan2(c.dirZ, c.dirX)) - 90);
        switch (c.type) {
            case T_PAD -> {
                sp.add(new Spawn(S_PROP, c.x, g + 0.02, c.z, SiegeSites.jetYaw(level), 6, 90, 0));
                sp.add(new Spawn(S_GUARD, c.x + 9, g, c.z + 7, along, 0, 0, 0));
                sp.add(new Spawn(S_GUARD, c.x + 9, g, c.z - 7, along, 0, 0, 0));
                sp.add(new Spawn(S_ACTOR, c.x - 9, g, c.z + 5, along + 90, 3, 2, 0));
                sp.add(new Spawn(S_PROP, c.x - 10, g + 2.4, c.z + 6.5, 0, 3, 10, 0));
            }
            case T_SCAR -> {
                scar(level, sink, cx, g, cz, 4.4, seed);
                sp.add(new Spawn(S_PROP, cx + 0.5, g - 0.9, cz + 0.5, 0, 1, 50, 0));
                sp.add(new Spawn(S_PROP, cx + 0.5, g, cz + 0.5, 0, 0, 8, 0));
                sp.add(new Spawn(S_WRECK, cx + 2.5, g, cz - 1.5,
                    (float) (SB.hash(1, 1, seed) * 360), 0, 0, 0));
                if (SB.hash(2, 1, seed) < 0.6) sp.add(new Spawn(S_WRECK, cx - 3.5, g, cz + 2.5,
                    (float) (SB.hash(3, 1, seed) * 360), 1, 0, 0));
                bite(level, sink, cx, g, cz, seed);
            }
            case T_BARRICADE -> {
                barricade(sink, c, g, 4, 1);
                sp.add(new Spawn(S_GUARD, c.x + px * 2.5 - c.dirX * 2, g, c.z + pz * 2.5 - c.dirZ * 2,
                    along + 180, 0, 0, 0));
                sp.add(new Spawn(S_GUARD, c.x - px * 2.5 - c.dirX * 2, g, c.z - pz * 2.5 - c.dirZ * 2,
                    along + 180, 0, 0, 0));
            }
            case T_REPAIR -> {
                int[] w = bite(level, sink, cx, g, cz, seed);
                // the scaffold stands in front of the bitten wall, or beside the site if there is none
                int sx = w == null ? cx + 3 : w[0] - w[3] * 2, sz = w == null ? cz : w[2] - w[4] * 2;
                for (int k = 0; k < 5; k++) {
                    for (int a = -1; a <= 1; a++) {
                        // The three columns run across the found direction, so the scaffold lies
                        // flat against the wall.
                        int bx = sx + (w == null ? 0 : -w[4] * a), bz = sz + (w == null ? a : w[3] * a);
                        // only into air
                        if (level.getBlockState(new BlockPos(bx, g + k, bz)).isAir()) {
                            sink.set(bx, g + k, bz, SB.SCAFFOLD);
                        }
                    }
                }
                sp.add(new Spawn(S_ACTOR, cx + 0.5, g, cz + 0.5, along + 90, 3, 2, 0));
                sp.add(new Spawn(S_ACTOR, cx - 1.5, g, cz + 1.5, along, 3, 6, 0));
                sp.add(new Spawn(S_PROP, sx + 0.5, g + 6.2, sz + 0.5, 0, 3, 10, 0));
                sp.add(new Spawn(S_PROP, sx + 1.5, g + 4, sz - 2.5, 0, 3, 10, 1));
            }
            case T_AID -> {
                // four posts and a canopy over a floor of carpets, a barrel, a cauldron and a lantern
                for (int a = -2; a <= 2; a++) {
                    for (int b = -2; b <= 2; b++) {
                        boolean post = Math.abs(a) == 2 && Math.abs(b) == 2;
                        if (post) for (int k = 0; k < 3; k++) {
                            sink.set(cx + a, g + k, cz + b, SB.DARK_LOG);
                        }
                        sink.set(cx + a, g + 3, cz + b, (a + b & 1) == 0 ? SB.WOOL_WHITE
                            : SB.WOOL_PURPLE);
                    }
                }
                sink.set(cx - 1, g, cz - 1, SB.CARPET_WHITE);
                sink.set(cx - 1, g, cz, SB.CARPET_WHITE);
                sink.set(cx + 1, g, cz - 1, SB.CARPET_WHITE);
                sink.set(cx + 1, g, cz, SB.CARPET_WHITE);
                sink.set(cx, g, cz + 1, SB.BARREL);
                sink.set(cx + 1, g, cz + 1, SB.CAULDRON);
                sink.set(cx, g + 2, cz, SB.LANTERN_HANG);
                sp.add(new Spawn(S_ACTOR, cx + 0.5, g, cz - 0.5, along, 4, 7, 0));
                // two seated citizens under the canopy, one standing beside it
                sp.add(new Spawn(S_CITIZEN, cx - 0.5, g, cz - 0.5, along + 90, 1, 0, 0));
                sp.add(new Spawn(S_CITIZEN, cx + 1.5, g, cz + 0.2, along - 90, 1, 3, 0));
                sp.add(new Spawn(S_CITIZEN, cx + 3.5, g, cz + 2.5, along, 0, 5, 0));
            }
            case T_PYLON -> {
                for (int a = -1; a <= 1; a++) {
                    for (int b = -1; b <= 1; b++) {
                        sink.set(cx + a, g, cz + b, a == 0 && b == 0 ? SB.TRIM
                            : SB.PANEL_DARK);
                    }
                }
                sink.set(cx, g + 1, cz, SB.TRIM);
                sink.set(cx, g + 2, cz, SB.TRIM);
                sink.set(cx, g + 3, cz, SB.CRACKED_BLACK);
                // a line of plating running out sideways from the pylon
                for (int k = 2; k <= 6; k++) {
                    int lx = cx + (int) Math.round(px * k), lz = cz + (int) Math.round(pz * k);
                    if (level.getBlockState(new BlockPos(lx, g, lz)).isAir()) {
                        sink.set(lx, g, lz, k == 6 ? SB.STRIP
                            : k % 2 == 0 ? SB.TRIM : SB.PANEL_DARK);
                    }
                }
                scar(level, sink, cx + (int) Math.round(px * 4), g, cz + (int) Math.round(pz * 4), 2.6, seed);
                sp.add(new Spawn(S_PROP, cx + 0.5, g + 3.6, cz + 0.5, 0, 2, 10, 0));
                sp.add(new Spawn(S_WRECK, cx - px * 4 + 0.5, g, cz - pz * 4 + 0.5, along, 2, 0, 0));
                sp.add(new Spawn(S_PROP, cx - px * 4 + 0.5, g, cz - pz * 4 + 0.5, 0, 0, 6, 0));
            }
            case T_HALL -> {
                SiegeSites.Sites s = SiegeSites.of(level);
                // two guards before the hall's entrance
                sp.add(new Spawn(S_GUARD, s.hallX() + 4.5, s.hallG() + 1, s.hallZ() + 14 + 3.5, 0, 0, 0, 0));
                sp.add(new Spawn(S_GUARD, s.hallX() - 3.5, s.hallG() + 1, s.hallZ() + 14 + 3.5, 0, 0, 0, 0));
                // inside only once the hall stands
                if (HallBuilder.built(level)) {
                    Vec3 e = SiegeSites.hallSpot(level, HallPlan.ELDER);
                    Vec3 o = SiegeSites.hallSpot(level, HallPlan.OFFICER);
                    sp.add(new Spawn(S_ACTOR, e.x, e.y, e.z, 0, 1, 0, 0));
                    sp.add(new Spawn(S_ACTOR, o.x, o.y, o.z, 0, 0, 0, 3));
                    BlockPos a = SiegeSites.altar(level);
                    sp.add(new Spawn(S_PROP, a.getX() + 0.5, a.getY() - 1.0, a.getZ() + 0.5, 0,
                        4, 260, 0));
                }
            }
            case T_PLUME -> sp.add(new Spawn(S_PROP, c.x, g, c.z, 0, 0, 22
                + (int) (SB.hash(5, 5, seed) * 14), 0));
            case T_CORDON -> {
                barricade(sink, c, g, 7, 2);
                sp.add(new Spawn(S_PROP, c.x, g, c.z, along, 8, 50, 4));
                // four guards behind the barricade, two on each side of the gap
                for (int k = 0; k < 4; k++) {
                    double o = (k < 2 ? -1 : 1) * (3.5 + k % 2 * 3);
                    sp.add(new Spawn(S_GUARD, c.x + px * o - c.dirX * 2.5, g, c.z + pz * o - c.dirZ * 2.5,
                        along + 180, 0, 0, 0));
                }
                sp.add(new Spawn(S_ACTOR, c.x + c.dirX * -6, g, c.z + c.dirZ * -6, along + 180, 0, 3, 4));
                sp.add(new Spawn(S_PROP, c.x + px * 14, g, c.z + pz * 14, 0, 0, 10, 0));
                sp.add(new Spawn(S_WRECK, c.x + px * 5 + c.dirX * 5, g, c.z + pz * 5 + c.dirZ * 5,
                    along + 40, 0, 0, 0));
                sp.add(new Spawn(S_WRECK, c.x - px * 6 + c.dirX * 7, g, c.z - pz * 6 + c.dirZ * 7,
                    along - 70, 2, 0, 0));
            }
            default -> sp.add(new Spawn(S_PROP, c.x, g, c.z, 0, 0, 22
                + (int) (SB.hash(5, 5, seed) * 14), 0));
        }
        return sp;
    }

    // ---- the world you walk -------------------------------------------------------

    /** an impact mark: a scorched, ragged disc with a burned-through centre. */
    private static void scar(ServerLevel level, Sink sink, int cx, int g, int cz, double r, long seed) {
        for (int a = (int) -r - 1; a <= r + 1; a++) {
            for (int b = (int) -r - 1; b <= r + 1; b++) {
                // Hash noise of ±0.8 on the distance ragged the disc's edge.
                double d = Math.hypot(a, b) + (SB.hash(cx + a, cz + b, seed) - 0.5) * 1.6;
                if (d > r) continue;
                int y = (int) SiegeSites.surface(level, cx + a, cz + b) - 1;
                // Ground more than a block off the site's level is left untouched, so slopes and
                // roofs nearby stay as they are.
                if (Math.abs(y - (g - 1)) > 1) continue; // ground off the site's level goes untouched
                if (!level.getBlockState(new BlockPos(cx + a, y, cz + b))
                    .isSolidRender(level, new BlockPos(cx + a, y, cz + b))) {
                    continue;
                }
                if (level.getBlockState(new BlockPos(cx + a, y + 1, cz + b)).canBeReplaced()) {
                    sink.set(cx + a, y + 1, cz + b, SB.AIR); // clear what grows on top
                }
                double h = SB.hash(cx + a, cz + b, seed + 1);
                // Only the core within 1.3 is opened and has magma or basalt set beneath it.
                if (d < 1.3) {
                    sink.set(cx + a, y, cz + b, SB.AIR); // the centre, burned through
                    sink.set(cx + a, y - 1, cz + b, h < 0.5 ? SB.MAGMA : SB.BASALT);
                } else {
                    sink.set(cx + a, y, cz + b, h < 0.12 && d < 3.0 ? SB.MAGMA
                        : h < 0.5 ? SB.BASALT
                        : h < 0.8 ? SB.BLACKSTONE_RAW : SB.COAL);
                }
            }
        }
    }

    /** Looks outward from the site for a solid wall and blasts a ragged hole in it, with rubble
     *  heaped at its foot.
     * @return the hole's centre and the direction it was found in, or null if no wall was found. */
    private static int[] bite(ServerLevel level, Sink sink, int cx, int g, int cz, long seed) {
        int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        int first = (int) (SB.hash(9, 9, seed) * 4);
        for (int i = 0; i < 4; i++) {
            int[] d = dirs[(first + i) % 4];
            for (int k = 3; k <= 14; k++) {
                BlockPos p = new BlockPos(cx + d[0] * k, g + 3, cz + d[1] * k);
                // The search along a direction stops at unloaded ground, so it never forces a
                // chunk to load.
                if (!level.isLoaded(p)) break;
                // A wall counts only when it is solid both at head height and four blocks above,
                // so low fences and single blocks are passed over.
                if (seen(sink, p).isSolidRender(level, p)
                    && seen(sink, p.above(4)).isSolidRender(level, p.above(4))) {
                    int wx = p.getX(), wy = g + 5, wz = p.getZ();
                    // carve a cavity with a noisy edge
                    double r = 2.6 + SB.hash(4, 4, seed) * 1.4;
                    for (int a = -5; a <= 5; a++) {
                        for (int b = -5; b <= 5; b++) {
                            for (int e = -5; e <= 5; e++) {
                                double dist = Math.sqrt(a * a + b * b + e * e)
                                    + (SB.hash3(wx + a, wy + b, wz + e, seed) - 0.5) * 1.5;
                                if (dist > r + 1.3) continue;
                                BlockPos q = new BlockPos(wx + a, wy + b, wz + e);
                                BlockState st = level.getBlockState(q);
                                // Air is skipped so it is never recorded, and nothing below the
                                // site's ground is carved.
                                if (st.isAir() || wy + b < g) continue; // never below the site's ground
                                if (dist <= r) sink.set(q.getX(), q.getY(), q.getZ(), SB.AIR);
                                else if (st.isSolidRender(level, q) && SB.hash3(q.getX(), q.getY(), q.getZ(), seed + 2) < 0.6) {
                                    // a scorched shell around the hole
                                    double h = SB.hash3(q.getX(), q.getY(), q.getZ(), seed + 3);
                                    sink.set(q.getX(), q.getY(), q.getZ(), h < 0.4 ? SB.BLACKSTONE_RAW
                                        : h < 0.7 ? SB.BASALT : SB.CRACKED_BLACK);
                                }
                            }
                        }
                    }
                    // a rubble heap in front of the wall, lower the farther out
                    for (int a = -3; a <= 3; a++) {
                        for (int b = 1; b <= 3; b++) {
                            int rx = wx - d[0] * b + (d[0] == 0 ? a : 0);
                            int rz = wz - d[1] * b + (d[1] == 0 ? a : 0);
                            // The heap is at most 3 blocks high: higher near the wall and the
                            // middle, lower to the sides and farther out, with hash noise added.
                            int top = (int) (2.6 - b * 0.7 - Math.abs(a) * 0.5
                                + SB.hash(rx, rz, seed + 4) * 1.4);
                            for (int y = 0; y < top; y++) {
                                // Rubble fills only replaceable blocks such as air or grass, so it
                                // never overwrites solid ground.
                                if (level.getBlockState(new BlockPos(rx, g + y, rz)).canBeReplaced()) {
                                    sink.set(rx, g + y, rz, SB.hash3(rx, y, rz, seed + 5) < 0.5
                                        ? SB.COBBLED_DEEP : SB.GRAVEL);
                                }
                            }
                        }
                    }
                    return new int[] {wx, wy, wz, d[0], d[1]};
                }
                // The search along a direction stops at the first non-air block that is not a
                // wall, so a hole is never blasted through something behind an obstacle.
                if (!seen(sink, p).isAir()) break;
            }
        }
        return null;
    }

    /** the block at a position as the site first found it: a dry sink reads its record first. */
    private static BlockState seen(Sink sink, BlockPos p) {
        BlockState was = sink.dry ? sink.was.get(p.asLong()) : null;
        return was != null ? was : sink.level.getBlockState(p);
    }

    /** a barricade across the site's facing, open in the middle, with lanterns at its ends and
     *  beside the opening. */
    private static void barricade(Sink sink, Cluster c, int g, int half, int gap) {
        double px = -c.dirZ, pz = c.dirX;
        for (int k = -half; k <= half; k++) {
            // Positions closer to the centre than gap are left open, forming the passage.
            if (Math.abs(k) < gap) continue; // the opening
            int x = (int) Math.floor(c.x + px * k), z = (int) Math.floor(c.z + pz * k);
            int y = (int) SiegeSites.surface(sink.level, x, z);
            // Ground more than a block above or below the site's level is skipped, so the
            // barricade never floats or is buried.
            if (Math.abs(y - g) > 1) continue;
            sink.set(x, y, z, Math.abs(k) % 3 == 0 ? SB.TRIM : SB.PANEL_DARK);
            if (Math.abs(k) % 3 != 1) {
                sink.set(x, y + 1, z, Math.abs(k) % 3 == 0 ? SB.STRIP : SB.PANEL_DARK);
            }
            if (Math.abs(k) == half || Math.abs(k) == gap) {
                sink.set(x, y + 2, z, SB.SOUL_LANTERN);
            }
        }
    }

    private static AABB box(Cluster c, int g) {
        // The box reaches 40 blocks around the centre and from 30 below to 60 above the base
        // height; the count and the clearing only see tagged entities inside it.
        return new AABB(c.x - 40, g - 30, c.z - 40, c.x + 40, g + 60, c.z + 40);
    }

    private static void spawn(ServerLevel level, Cluster c, List<Spawn> spawns) {
        String tag = TAG + c.id;
        for (Spawn s : spawns) {
            Entity entity = null;
            Vec3 at = new Vec3(s.x, s.y, s.z);
            switch (s.what) {
                case S_GUARD -> {
                    RoyalGuardEntity gd = PeopleRegistry.ROYAL_GUARD.get().create(level);
                    if (gd != null) {
                        gd.setHome(BlockPos.containing(at));
                        gd.setPersistenceRequired();
                    }
                    entity = gd;
                }
                case S_CITIZEN -> {
                    CitizenEntity ct = PeopleRegistry.CITIZEN.get().create(level);
                    if (ct != null) {
                        // The variant is reduced modulo 8 before it is used as the citizen's look.
                        ct.setLook(CitizenKind.CITIZEN, s.variant % 8);
                        ct.setHome(BlockPos.containing(at));
                        ct.setSitting(s.kind == 1 ? CitizenEntity.SIT_GROUND : CitizenEntity.SIT_NONE);
                        ct.setPersistenceRequired();
                    }
                    entity = ct;
                }
                case S_ACTOR -> {
                    SiegeActorEntity actor = SiegeRegistry.ACTOR.get().create(level);
                    if (actor != null) {
                        actor.kind(s.kind);
                        actor.pose(s.variant);
                        if (s.kind == 0) {
                            actor.setItemInHand(InteractionHand.MAIN_HAND,
                                new ItemStack(PeopleRegistry.SPEAR_ITEM.get()));
                        }
                        actor.filter = s.filter;
                    }
                    entity = actor;
                }
                case S_PROP -> {
                    SiegePropEntity prop = SiegeRegistry.PROP.get().create(level);
                    if (prop != null) {
                        // The prop's second parameter is the variant divided by ten. For example,
                        // 50 becomes 5.0 and 260 becomes 26.0.
                        prop.set(s.kind, s.variant / 10f, 0);
                        prop.filter = s.filter;
                    }
                    entity = prop;
                }
                default -> {
                    // wrecks are made and tracked by Links
                    Mob wreck = Links.wreck(level, at, s.yaw, s.kind, "siege.after." + c.id);
                    if (wreck != null) wreck.addTag(tag);
                }
            }
            if (entity == null) continue;
            entity.moveTo(at.x, at.y, at.z, s.yaw, 0);
            entity.setYHeadRot(s.yaw);
            entity.setYBodyRot(s.yaw);
            entity.addTag(tag);
            level.addFreshEntity(entity);
        }
    }

    private static void clearEntities(ServerLevel level, Cluster c, int g) {
        String tag = TAG + c.id;
        for (Entity e : level.getEntities((Entity) null, box(c, g),
            x -> x.getTags().contains(tag))) {
            e.discard();
        }
        // Tag removal only reaches entities within the box; wrecks are also cleared through Links
        // by their key.
        Links.clear(level, "siege.after." + c.id);
    }

    // ---- the loop -----------------------------------------------------------------

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // once a second, at tick 7 of it
        if (!(event.getLevel() instanceof ServerLevel level) || level.getGameTime() % 20 != 7
            || !WakandaPlace.isSurface(level)) return;
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerPlayer q : level.players()) if (WakandaPlace.near(q.getX(), q.getZ())) players.add(q);
        if (players.isEmpty()) return;
        try {
            step(level, players);
        } catch (RuntimeException e) {
            LOG.error("Infinity Bound: Wakanda's aftermath failed a step", e);
        }
    }

    private static void step(ServerLevel level, List<ServerPlayer> players) {
        SiegeSites.Sites s = SiegeSites.of(level);
        boolean wanted = wanted(level.getServer());
        Data d = data(level);

        // raise the hall while any player is within 150 blocks of it
        if (!HallBuilder.built(level)) {
            for (ServerPlayer p : players) {
                // Only horizontal distance counts, because the player's own height is used for y.
                if (p.distanceToSqr(s.hallX(), p.getY(), s.hallZ()) < 150 * 150) {
                    HallBuilder.step(level);
                    break;
                }
            }
        }

        // When no one wants the aftermath and nothing is built, there is nothing to build or
        // revert.
        if (!wanted && d.edits.isEmpty()) return;
        int budget = 2; // sites built per step
        for (Cluster c : clusters(level)) {
            boolean near = false;
            for (ServerPlayer p : players) {
                double dx = p.getX() - c.x, dz = p.getZ() - c.z;
                near |= dx * dx + dz * dz < (double) c.reach() * c.reach();
            }
            int cx = (int) Math.floor(c.x), cz = (int) Math.floor(c.z);
            // A site is built, checked or reverted only with every chunk within 20 blocks loaded,
            // so reads of surface and block state never stand for unloaded ground.
            if (!near || !level.hasChunksAt(cx - 20, cz - 20, cx + 20, cz + 20)) continue;
            boolean applied = d.edits.containsKey(c.id);
            if (wanted && !applied) {
                // At most two sites are built per step; the rest wait for a later second. Sites
                // already built still take part in the entity checks and reverts below.
                if (budget-- <= 0) continue;
                int g = c.type == T_HALL ? s.hallG() + 1
                    : (int) SiegeSites.surface(level, c.x, c.z);
                // The pad site uses the decided pad height rather than the surface at its centre,
                // which could be the top of the jet or a nearby block.
                if (c.type == T_PAD) g = (int) Math.round(pad(level).y);
                Map<Long, BlockState> was = new HashMap<>();
                build(level, c, g, new Sink(level, was, false));
                d.edits.put(c.id, was);
                // The base height is stored so that later entity checks and the revert use the
                // same box as the build, even if the ground changes.
                d.base.put(c.id, g);
                d.setDirty();
                applied = true;
            }
            if (!applied) continue;
            // The fallback only applies when the base is missing for a site whose edits exist.
            int g = d.base.getOrDefault(c.id, s.plazaG() + 1);
            if (!wanted) {
                // Reverting restores blocks and removes entities, then moves on, so no entity
                // check runs on a site that is being taken down.
                revert(level, c, d, g);
                continue;
            }
            // each site checks its entities every third second, staggered by its id
            if (Math.floorMod(level.getGameTime() / 20 + c.id.hashCode(), 3) != 0) continue;
            List<Spawn> want = build(level, c, g, new Sink(level, d.edits.get(c.id), true));
            String tag = TAG + c.id;
            int have = level.getEntities((Entity) null, box(c, g),
                x -> x.getTags().contains(tag)).size();
            // respawn only when entities went missing or the site now asks for a different list
            if (have >= EXPECT.getOrDefault(c.id, want.size())
                && want.size() == ASKED.getOrDefault(c.id, want.size())) continue;
            clearEntities(level, c, g);
            spawn(level, c, want);
            EXPECT.put(c.id, level.getEntities((Entity) null, box(c, g),
                x -> x.getTags().contains(tag)).size());
            ASKED.put(c.id, want.size());
        }
    }

    private static void revert(ServerLevel level, Cluster c, Data d, int g) {
        // Blocks are put back in map order using the same update flags as placement; a site that
        // has no record still has its entities cleared.
        Map<Long, BlockState> was = d.edits.remove(c.id);
        d.base.remove(c.id);
        if (was != null) for (Map.Entry<Long, BlockState> e : was.entrySet()) {
            level.setBlock(BlockPos.of(e.getKey()), e.getValue(), 18);
        }
        clearEntities(level, c, g);
        d.setDirty();
    }

    /** whether any online player's quest, per {@link SiegeQuest#aftermath}, asks for the aftermath. */
    static boolean wanted(MinecraftServer server) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (SiegeQuest.aftermath(p)) return true;
        }
        return false;
    }

    /** puts every built site back; returns how many were reverted. */
    static int revertAll(ServerLevel level) {
        Data d = data(level);
        int n = 0;
        for (Cluster c : clusters(level)) {
            if (d.edits.containsKey(c.id)) {
                // load the site's chunk before restoring it
                int cx = (int) Math.floor(c.x), cz = (int) Math.floor(c.z);
                // The chunk at the centre is loaded first so the restore reaches it; edits in
                // neighbouring chunks rely on setBlock loading them.
                level.getChunk(cx >> 4, cz >> 4);
                // Without a stored base, 64 is used as the height for the entity box.
                revert(level, c, d, d.base.getOrDefault(c.id, 64));
                n++;
            }
        }
        return n;
    }

    /** the nearest actor of a kind within reach that has no owner yet. */
    static SiegeActorEntity actor(ServerLevel level, Vec3 near, int kind, double reach) {
        SiegeActorEntity best = null;
        double bestD = reach * reach;
        for (SiegeActorEntity a : level.getEntitiesOfClass(SiegeActorEntity.class,
            new AABB(near, near).inflate(reach), x -> x.kind() == kind && x.owner == null)) {
            double dd = a.distanceToSqr(near);
            if (dd < bestD) {
                bestD = dd;
                best = a;
            }
        }
        return best;
    }

    /** drops site entities loaded from disk whose site is no longer built. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide() || !event.loadedFromDisk()
            || !(event.getLevel() instanceof ServerLevel level) || !WakandaPlace.isSurface(level)) {
            return;
        }
        for (String t : event.getEntity().getTags()) {
            if (t.startsWith(TAG)) {
                // A tagged entity loaded from disk is refused when its site has no saved edits, so
                // entities left behind by a reverted site do not come back. Checking stops at the
                // first tag with the prefix.
                if (!data(level).edits.containsKey(t.substring(TAG.length()))) event.setCanceled(true);
                return;
            }
        }
    }

    // ---- save data ----------------------------------------------------------------

    /** The replaced blocks and base height of every built site, and the pad's position. */
    public static final class Data extends SavedData {
        final Map<String, Map<Long, BlockState>> edits = new HashMap<>();
        final Map<String, Integer> base = new HashMap<>();
        /** the pad's position, once decided. */
        BlockPos pad;

        int hall;

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            tag.putInt("hall", hall);
            if (pad != null) tag.putLong("pad", pad.asLong());
            CompoundTag all = new CompoundTag();
            for (Map.Entry<String, Map<Long, BlockState>> c : edits.entrySet()) {
                ListTag list = new ListTag();
                for (Map.Entry<Long, BlockState> e : c.getValue().entrySet()) {
                    CompoundTag one = new CompoundTag();
                    one.putLong("p", e.getKey());
                    one.put("s", NbtUtils.writeBlockState(e.getValue()));
                    list.add(one);
                }
                CompoundTag ct = new CompoundTag();
                ct.put("blocks", list);
                // A site with no stored base is written with base 0.
                ct.putInt("base", base.getOrDefault(c.getKey(), 0));
                all.put(c.getKey(), ct);
            }
            tag.put("clusters", all);
            return tag;
        }

        static Data load(CompoundTag tag, HolderLookup.Provider registries) {
            Data d = new Data();
            d.hall = tag.getInt("hall");
            if (tag.contains("pad")) d.pad = BlockPos.of(tag.getLong("pad"));
            CompoundTag all = tag.getCompound("clusters");
            for (String key : all.getAllKeys()) {
                CompoundTag ct = all.getCompound(key);
                Map<Long, BlockState> m = new HashMap<>();
                ListTag list = ct.getList("blocks", Tag.TAG_COMPOUND);
                for (int i = 0; i < list.size(); i++) {
                    CompoundTag one = list.getCompound(i);
                    // Block states are read through the block registry, so a state saved from a
                    // block that no longer exists does not come back as itself.
                    m.put(one.getLong("p"), NbtUtils.readBlockState(
                        registries.lookupOrThrow(Registries.BLOCK), one.getCompound("s")));
                }
                d.edits.put(key, m);
                d.base.put(key, ct.getInt("base"));
            }
            return d;
        }
    }

    static Data data(ServerLevel level) {
        // One record per level, stored under NAME and created empty on first use.
        return level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(Data::new, Data::load, null), NAME);
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // Static caches outlive a world, so they are cleared on server stop; otherwise the next
        // world opened in the same process would see the old sites and counts.
        clusters = null;
        EXPECT.clear();
        ASKED.clear();
        HallBuilder.reset();
    }
}
