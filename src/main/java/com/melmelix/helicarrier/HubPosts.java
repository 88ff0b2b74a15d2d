package com.melmelix.helicarrier;

import com.melmelix.cast.CastRole;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Where the hub crew stand, sit or walk. Each post either stays at fixed coordinates in a
 * band or walks one of the {@link #ROUTES}. */
public final class HubPosts {

    private HubPosts() {}

    /** Band sentinel: no band. */
    public static final int NONE = -1;
    // Section bands, indexed by the constants below.
    public static final int DECK = 0, HANGAR = 1, BRIDGE = 2, CORRIDOR = 3, LAB = 4,
            MED = 5, INTEL = 6, ENGINES = 7, MESS = 8, TRAINING = 9, OPS = 10,
            SECURITY = 11, DETENTION = 12, BERTHING = 13;
    // Per band: { preferred foot y, lowest foot y, highest foot y }.
    public static final int[][] BANDS = {
        /*DECK   */ { 160, 159, 166 },
        /*HANGAR */ { 147, 146, 153 },
        /*BRIDGE */ { 150, 139, 156 },
        /*CORRIDOR*/{ 139, 138, 143 },
        /*LAB    */{ 139, 138, 143 },
        /*MED    */{ 139, 138, 143 },
        /*INTEL  */{ 139, 138, 143 },
        /*ENGINES*/{ 113, 112, 130 },
        /*MESS   */{ 147, 146, 150 },
        /*TRAINING*/{ 147, 146, 151 },
        /*OPS    */{ 147, 146, 150 },
        /*SECURITY*/{ 125, 124, 129 },
        /*DETENTION*/{ 125, 124, 133 },
        /*BERTHING*/{ 113, 112, 118 },
    };

    /** Walk waypoints (x, z) per route; a walker's route index is also his band. */
    public static final int[][][] ROUTES = {
        /*DECK */ new int[][] { { -100, -14 }, { -92, 16 }, { -72, -22 }, { -38, -20 }, { -20, 10 },
                { -5, -8 }, { 10, -24 }, { 40, -12 }, { 62, 18 }, { 78, 0 }, { 92, -20 }, { 116, 10 },
                { 126, -8 } },
        /*HANGAR*/ new int[][] { { -100, -20 }, { -86, 15 }, { -66, -18 }, { -56, 0 }, { -46, 18 },
                { -26, -12 }, { -12, 10 } },
        /*BRIDGE*/ new int[][] { { 100, -8 }, { 100, 8 }, { 110, -18 }, { 110, 18 }, { 124, -6 },
                { 124, 6 } },
        /*CORRIDOR*/ new int[][] { { 14, 0 }, { 40, 0 }, { 68, 0 }, { 92, 0 } },
        /*LAB*/  new int[][] { { 55, -25 }, { 66, -10 }, { 78, -22 }, { 86, -12 }, { 60, -18 } },
        /*MED*/  new int[][] { { 16, -25 }, { 28, -10 }, { 40, -24 }, { 44, -10 } },
        /*INTEL*/new int[][] { { 16, 10 }, { 30, 26 }, { 44, 12 }, { 26, 16 } },
        /*ENGINES*/new int[][] { { -110, -20 }, { -82, 0 }, { -64, 10 }, { -46, 20 }, { -22, -10 } },
        /*MESS*/ new int[][] { { 16, -5 }, { 24, 2 }, { 36, 9 }, { 48, 2 }, { 56, -5 }, { 36, 16 },
                { 24, 16 }, { 50, 16 }, { 36, -4 } },
        /*TRAINING*/ new int[][] { { 30, -18 }, { 40, -25 }, { 36, -20 }, { 45, -17 }, { 26, -15 },
                { 20, -21 } },
        /*OPS*/  new int[][] { { 70, -4 }, { 86, -3 }, { 78, 5 }, { 75, 15 }, { 82, 20 }, { 90, 25 },
                { 66, 25 } },
        /*SECURITY*/ new int[][] { { 10, -18 }, { 40, -18 }, { 70, -18 }, { 30, -27 }, { 60, -12 },
                { 78, -18 } },
        /*DETENTION*/ new int[][] { { 92, -15 }, { 98, -5 }, { 110, 0 }, { 98, 6 }, { 112, -6 },
                { 100, 10 } },
        /*BERTHING*/ new int[][] { { 0, -9 }, { 25, -9 }, { 21, 0 }, { 21, 8 }, { 30, 7 }, { 42, 0 },
                { 28, -15 }, { 40, -15 } },
    };
    // Minecraft yaw: 0 south (+Z), 90 west (-X), 180 north, -90 east (+X).
    private static final float BOW = -90f, AFT = 90f, STARBOARD = 0f, PORT = 180f;

    /**
     * One post. A post with {@code route >= 0} walks that route; otherwise it stands at
     * (x, z) in {@code band}, facing {@code yaw} with {@code pose}.
     */
    public record Post(CastRole role, int variant, double x, double z, int band,
                       float yaw, String pose, int route) {}

    /** A walker starting at the given waypoint of his route. */
    private static Post roam(CastRole role, int variant, int route, int point) {
        // The walker's band is set to the route index, so the route order must match the band
        // constants (ROUTES[3] is CORRIDOR, and so on). The +0.5 puts him in the centre of the
        // waypoint's block.
        int[] w = ROUTES[route][point];
        // The yaw is 0 and the pose is empty because a walker faces where he walks.
        return new Post(role, variant, w[0] + 0.5, w[1] + 0.5, route, 0f, "", route);
    }

    private static Post stay(CastRole role, int variant, double x, double z,
                             int band, float yaw, String pose) {
        // A route of -1 marks a fixed post, and anything below 0 counts as not walking.
        return new Post(role, variant, x, z, band, yaw, pose, -1);
    }

    /**
     * A post's index in this list is the number ambient() takes, so inserting or reordering
     * entries shifts every later post's index. Roles and variants may repeat, so a post is
     * identified by its index, not its role.
     */
    public static final List<Post> CREW = List.of(
        // ---- Bridge command and the helipad pilots ----
        stay(CastRole.DIRECTOR,         0, Helicarrier.DIRECTOR_POST.x, Helicarrier.DIRECTOR_POST.z, 2, AFT, ""),
        stay(CastRole.DEPUTY_DIRECTOR,  0, Helicarrier.DIRECTOR_POST.x, Helicarrier.DIRECTOR_POST.z - 3, 2, AFT, "behind"),
        stay(CastRole.PILOT,            0, Helicarrier.HELI_PAD.x + 3, Helicarrier.HELI_PAD.z - 4, 0, PORT, "crossed"),
        stay(CastRole.PILOT,            1, Helicarrier.HELI_PAD.x - 5, Helicarrier.HELI_PAD.z - 5, 0, BOW,  "behind"),
        // ---- Deck ----
        roam(CastRole.AGENT,   0, 0, 0),
        roam(CastRole.AGENT,   1, 0, 4),
        roam(CastRole.AGENT_F, 0, 0, 7),
        roam(CastRole.AGENT,   2, 0, 9),
        stay(CastRole.AGENT,   3, -30.5, -26.5, 0, STARBOARD, "behind"),
        stay(CastRole.AGENT_F, 1, 30.5, -26.5, 0, STARBOARD, "crossed"),
        stay(CastRole.AGENT,   4, 75.5, 24.5, 0, PORT, "behind"),
        stay(CastRole.AGENT_F, 2, -104.5, 12.5, 0, AFT, "point"),
        // ---- Hangar ----
        roam(CastRole.AGENT,   5, 1, 0),
        roam(CastRole.AGENT_F, 3, 1, 3),
        roam(CastRole.AGENT,   0, 1, 5),
        stay(CastRole.AGENT,   1, -95.5, 0.5, 1, BOW, "crossed"),
        stay(CastRole.AGENT,   2, -30.5, 20.5, 1, PORT, "behind"),
        // ---- Bridge stations ----
        stay(CastRole.AGENT,   3, 109.5, -6.5, 2, BOW, "typing"),
        stay(CastRole.AGENT_F, 0, 113.5, -10.5, 2, BOW, "typing"),
        stay(CastRole.AGENT,   4, 117.5, -14.5, 2, BOW, "typing"),
        stay(CastRole.AGENT_F, 1, 109.5, 9.5, 2, BOW, "typing"),
        stay(CastRole.AGENT,   5, 113.5, 13.5, 2, BOW, "typing"),
        stay(CastRole.AGENT,   0, 117.5, 17.5, 2, BOW, "typing"),
        roam(CastRole.AGENT,   1, 2, 0),
        roam(CastRole.AGENT_F, 2, 2, 3),
        // ---- Corridor ----
        roam(CastRole.AGENT_F, 3, 3, 1),
        // ---- Labs, medbay, intel and engines ----
        roam(CastRole.HUB_SCIENTIST, 0, 4, 0),
        roam(CastRole.HUB_SCIENTIST, 1, 4, 2),
        roam(CastRole.HUB_SCIENTIST, 2, 4, 4),
        roam(CastRole.MEDIC,   0, 5, 0),
        roam(CastRole.MEDIC,   1, 5, 2),
        stay(CastRole.AGENT,   2, 22.5, 12.5, 6, STARBOARD, "crossed"),
        stay(CastRole.AGENT,   3, 36.5, 22.5, 6, PORT, "point"),
        roam(CastRole.AGENT_F, 0, 6, 1),
        roam(CastRole.HUB_SCIENTIST, 1, 7, 0),
        roam(CastRole.AGENT,   4, 7, 2),
        // ---- Mess ----
        stay(CastRole.COOK, 0, 20.5, 22.5, 8, PORT, ""),
        stay(CastRole.COOK, 1, 30.5, 22.5, 8, PORT, "hold"),
        stay(CastRole.COOK, 2, 46.5, 22.5, 8, PORT, ""),
        stay(CastRole.COOK, 0, 43.5, 28.5, 8, STARBOARD, "typing"),
        stay(CastRole.AGENT,   0, 16.5, -2.5, 8, STARBOARD, "sit"),
        stay(CastRole.AGENT_F, 1, 29.5, 0.5, 8, PORT, "sit"),
        stay(CastRole.AGENT,   2, 41.5, 4.5, 8, STARBOARD, "sit"),
        stay(CastRole.AGENT_F, 2, 54.5, 7.5, 8, PORT, "sit"),
        roam(CastRole.AGENT,   4, 8, 5),
        // ---- Training ----
        stay(CastRole.AGENT,   5, 18.5, -21.5, 9, BOW, ""),
        stay(CastRole.AGENT_F, 3, 22.5, -21.5, 9, AFT, ""),
        stay(CastRole.AGENT,   1, 34.5, -25.5, 9, PORT, "point"),
        roam(CastRole.AGENT,   0, 9, 0),
        stay(CastRole.AGENT_F, 0, 62.5, -27.5, 9, BOW, "point"),
        stay(CastRole.AGENT,   3, 62.5, -19.5, 9, BOW, "point"),
        // ---- Ops ----
        stay(CastRole.AGENT,   2, 91.5, 3.5, 10, AFT, "point"),
        stay(CastRole.AGENT_F, 1, 72.5, -2.5, 10, BOW, "sit"),
        stay(CastRole.AGENT,   5, 75.5, 17.5, 10, STARBOARD, "typing"),
        stay(CastRole.AGENT_F, 3, 84.5, 22.5, 10, STARBOARD, "typing"),
        // ---- Security ----
        stay(CastRole.AGENT,   0, 34.5, -24.5, 11, 0f, "crossed"),
        stay(CastRole.AGENT,   1, 57.5, -6.5, 11, STARBOARD, "crossed"),
        stay(CastRole.DETAINEE, 0, 56.5, -1.5, 11, PORT, "sit"),
        stay(CastRole.AGENT_F, 2, 49.5, -3.5, 11, BOW, "crossed"),
        // ---- Detention ----
        stay(CastRole.AGENT,   2, 102.5, 0.5, 12, AFT, "behind"),
        stay(CastRole.DETAINEE, 1, 97.5, 15.5, 12, PORT, "crossed"),
        stay(CastRole.DETAINEE, 2, 106.5, -18.5, 12, STARBOARD, "sit"),
        // ---- Berthing ----
        stay(CastRole.AGENT,   3, 15.5, 10.0, 13, PORT, "lie"),
        roam(CastRole.AGENT_F, 1, 13, 1)
    );

    /** Band → ambient pool key (null = silent band). */
    private static final String[] BAND_POOLS = {
        null, null, null, null, null, null, null, null,
        "mess", "training", "ops", "security", "detention", "berthing",
    };
    // Line count handed out with each ambient pool.
    public static final int DECK_POOL_LINES = 8;

    /** Ambient contract for a post: {@code {pool, lineCount}}, or null for a silent band,
     * an unknown post or a role other than the agents. */
    public static Object[] ambient(int post, CastRole role) {
        // An out-of-range post index gives null rather than an exception.
        if (post < 0 || post >= CREW.size()) return null;
        if (role != CastRole.AGENT && role != CastRole.AGENT_F) return null;
        // Walkers carry their route index as their band, so a walker on routes 8 to 13 also gets a
        // pool.
        int band = CREW.get(post).band;
        // BAND_POOLS lists only the fourteen bands, so NONE (-1) or any unknown band counts as
        // silent.
        String pool = (band < 0 || band >= BAND_POOLS.length) ? null : BAND_POOLS[band];
        // Every pool gets the same line count. For example, an agent in MESS gets {"mess", 8}.
        return pool == null ? null : new Object[]{ pool, DECK_POOL_LINES };
    }

    /** The standable foot position in column (hubX, hubZ) nearest the band's preferred
     * height, scanning up before down and staying inside the band; null when the chunk is
     * not loaded or no row in the band fits. */
    public static BlockPos stand(ServerLevel level, int hubX, int hubZ, int band) {
        // An out-of-range band is clamped to the nearest band rather than rejected, so NONE (-1)
        // scans the DECK band and 99 scans BERTHING.
        int[] b = BANDS[Math.max(0, Math.min(BANDS.length - 1, band))];
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(hubX, b[0], hubZ);
        // Only the preferred height's chunk is checked. The rest of the column is in the same
        // chunk, so a scan on an unloaded chunk never starts.
        if (!level.hasChunkAt(cursor)) return null;
        // The scan alternates up and down from the preferred y. For BRIDGE {150, 139, 156} it
        // tries 150, 151, 149, 152, 148 and so on. Once 156 is passed, only downward rows remain,
        // down to 139.
        for (int d = 0, span = b[2] - b[1]; d <= span; d++) {
            for (int s = 0; s < 2; s++) {
                int fy = b[0] + (s == 0 ? d : -d);
                // At distance 0 the up and down rows are the same, so the down pass is skipped to
                // avoid testing it twice.
                if (s == 1 && d == 0) continue;
                if (fy < b[1] || fy > b[2]) continue;
                // The cursor is reused for each row, so the match is copied out before it is
                // returned.
                if (standable(level, cursor.set(hubX, fy, hubZ))) return cursor.immutable();
            }
        }
        return null;
    }

    /** {@code foot} stands on solid, dry, non-barrier ground with two clear blocks above it. */
    public static boolean standable(ServerLevel level, BlockPos foot) {
        BlockPos ground = foot.below();
        BlockState floor = level.getBlockState(ground);
        // A floor with no collision shape is rejected even when it is not air, so plants and open
        // trapdoors do not count as ground. Barriers are rejected so no one stands on invisible
        // blocks.
        if (floor.isAir() || floor.is(Blocks.BARRIER)
                || !floor.getFluidState().isEmpty()
                || floor.getCollisionShape(level, ground).isEmpty()) return false;
        // Two clear blocks are needed for a player-sized body, one at the foot and one at head
        // height.
        return clear(level, foot) && clear(level, foot.above());
    }

    private static boolean clear(ServerLevel level, BlockPos p) {
        BlockState state = level.getBlockState(p);
        // The clear blocks must be free of fluid as well as collision, so no one is placed
        // standing in water.
        return state.getCollisionShape(level, p).isEmpty() && state.getFluidState().isEmpty();
    }
}
