package com.melmelix.ironman.lab.generator;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The ARC Generator's build pattern: which kind of block sits where. Local coordinates have
 * x,z in [-4,4] and y in [0,6], with the master at (0,2,0). Whether the pattern is unchanged
 * by a quarter turn is checked at class load; if so, a clicked block is matched in one
 * orientation instead of four.
 */
public final class ArcPattern {

    private ArcPattern() {
    }

    public static final char PALLADIUM = 'P';
    public static final char DEEPSLATE = 'D';
    public static final char ROD = 'L';
    public static final char RED_IRON = 'R';
    public static final char GLASS = 'G';        // minecraft:blue_stained_glass
    public static final char[] KINDS = {PALLADIUM, DEEPSLATE, ROD, RED_IRON, GLASS};

    /** One block of the pattern: a block kind at a local cell. */
    public record Entry(int x, int y, int z, char kind) {
    }

    /** The unrotated pattern, ordered by y, then x, then z. */
    public static final List<Entry> ENTRIES = build();

    /** The master block's local position. */
    public static final BlockPos MASTER = new BlockPos(0, 2, 0);

    /** The -z, +x, +z, -x sides. */
    public static final int[][] SIDES = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};

    /** Horizontal distance of a side's endpoint from the origin block's centre. */
    public static final double ENDPOINT_OUT = 3.65;
    /** Height of the endpoints above the origin. */
    public static final double ENDPOINT_Y = 2.5;

    public static final boolean SYMMETRIC = symmetric();

    /** Number of y-levels in the pattern. */
    public static final int LAYERS = 7;

    private static List<Entry> build() {
        List<Entry> out = new ArrayList<>();
        for (int y = 0; y <= LAYERS - 1; y++) {
            for (int x = -4; x <= 4; x++) {
                for (int z = -4; z <= 4; z++) {
                    char kind = kindAt(x, y, z);
                    if (kind != 0) out.add(new Entry(x, y, z, kind));
                }
            }
        }
        return List.copyOf(out);
    }

    private static char kindAt(int x, int y, int z) {
        int ring = Math.max(Math.abs(x), Math.abs(z)); // square ring around the centre column
        boolean corner = Math.abs(x) == Math.abs(z);   // on a diagonal
        return switch (y) {
            case 0 -> Math.abs(x) == 4 && Math.abs(z) == 4 ? RED_IRON : 0;
            case 1 -> Math.abs(x) == 3 && Math.abs(z) == 3 ? RED_IRON : 0;
            case 2 -> switch (ring) {
                case 3 -> RED_IRON;
                case 2 -> GLASS;
                case 0, 1 -> DEEPSLATE;
                default -> 0;
            };
            case 3 -> switch (ring) {
                case 3 -> corner ? RED_IRON : GLASS;
                case 2 -> ROD;
                case 1 -> DEEPSLATE;
                case 0 -> PALLADIUM;
                default -> 0;
            };
            case 4 -> switch (ring) {
                case 3 -> corner ? RED_IRON : GLASS;
                case 1 -> DEEPSLATE;
                case 0 -> PALLADIUM;
                default -> 0;
            };
            case 5 -> switch (ring) {
                case 3 -> RED_IRON;
                case 2 -> GLASS;
                case 0, 1 -> DEEPSLATE;
                default -> 0;
            };
            case 6 -> ring <= 1 ? GLASS : 0;
            default -> 0;
        };
    }

    /** How many pattern entries are of {@code kind}. */
    public static int count(char kind) {
        int n = 0;
        for (Entry e : ENTRIES) {
            if (e.kind == kind) n++;
        }
        return n;
    }

    private static boolean symmetric() {
        Set<Entry> set = new LinkedHashSet<>(ENTRIES);
        for (Entry e : ENTRIES) {
            BlockPos r = rotate(e.x, e.y, e.z, 1);
            if (!set.contains(new Entry(r.getX(), r.getY(), r.getZ(), e.kind))) return false;
        }
        return true;
    }

    /** (x,y,z) turned {@code rot} quarter-turns about +y (one turn: x,z -> -z,x). */
    public static BlockPos rotate(int x, int y, int z, int rot) {
        return switch (rot & 3) {
            case 1 -> new BlockPos(-z, y, x);
            case 2 -> new BlockPos(-x, y, -z);
            case 3 -> new BlockPos(z, y, -x);
            default -> new BlockPos(x, y, z);
        };
    }

    /** World position of one rotated entry. */
    public static BlockPos at(BlockPos origin, int rot, Entry e) {
        return origin.offset(rotate(e.x, e.y, e.z, rot));
    }

    /**
     * World endpoint on side {@code i} of the rotated pattern. The horizontal offset is rounded
     * to thousandths of a block before rotating.
     */
    public static Vec3 endpoint(BlockPos origin, int rot, int i) {
        BlockPos o = rotate((int) Math.round(SIDES[i][0] * ENDPOINT_OUT * 1000),
                (int) Math.round(ENDPOINT_Y * 1000),
                (int) Math.round(SIDES[i][1] * ENDPOINT_OUT * 1000), rot);
        return new Vec3(origin.getX() + 0.5 + o.getX() / 1000.0,
                origin.getY() + o.getY() / 1000.0, origin.getZ() + 0.5 + o.getZ() / 1000.0);
    }

    /** The pattern entry at {@code world} under orientation {@code rot}, or null. */
    public static Entry entryAt(BlockPos origin, int rot, BlockPos world) {
        int x = world.getX() - origin.getX();
        int y = world.getY() - origin.getY();
        int z = world.getZ() - origin.getZ();
        BlockPos l = rotate(x, y, z, (4 - (rot & 3)) & 3);
        if (y < 0 || y > LAYERS - 1
                || Math.abs(l.getX()) > 4 || Math.abs(l.getZ()) > 4) return null;
        char kind = kindAt(l.getX(), y, l.getZ());
        return kind == 0 ? null : new Entry(l.getX(), y, l.getZ(), kind);
    }

    // ---- Slot fitting -------------------------------------------------------------------

    public static boolean fits(BlockState state, char kind) {
        return switch (kind) {
            case PALLADIUM -> state.is(ArcGenerators.PALLADIUM_BLOCK.get());
            case RED_IRON -> state.is(ArcGenerators.RED_IRON_BLOCK.get());
            case DEEPSLATE -> state.is(Blocks.DEEPSLATE) || state.is(Blocks.COBBLED_DEEPSLATE)
                    || state.is(Blocks.POLISHED_DEEPSLATE) || state.is(Blocks.DEEPSLATE_BRICKS)
                    || state.is(Blocks.DEEPSLATE_TILES) || state.is(Blocks.CHISELED_DEEPSLATE);
            case ROD -> state.is(Blocks.LIGHTNING_ROD);
            case GLASS -> state.is(Blocks.BLUE_STAINED_GLASS);
            default -> false;
        };
    }

    /** The block shown for a kind (Deepslate picks plain deepslate). */
    public static Block block(char kind) {
        return switch (kind) {
            case GLASS -> Blocks.BLUE_STAINED_GLASS;
            case ROD -> Blocks.LIGHTNING_ROD;
            case PALLADIUM -> ArcGenerators.PALLADIUM_BLOCK.get();
            case RED_IRON -> ArcGenerators.RED_IRON_BLOCK.get();
            default -> Blocks.DEEPSLATE;
        };
    }

    /** The pattern kind a placed block stands for, or 0. */
    public static char kindOf(BlockState state) {
        for (char k : KINDS) if (fits(state, k)) return k;
        return 0;
    }

    /** One rotated placement of the pattern: the origin position plus the turn count. */
    public record Fit(BlockPos origin, int rot) {
    }

    /**
     * Every placement that puts a pattern entry of {@code state}'s kind at {@code clicked}
     * (one turn if the pattern is symmetric, else four).
     */
    public static List<Fit> candidates(BlockPos clicked, BlockState state) {
        char kind = kindOf(state);
        List<Fit> out = new ArrayList<>();
        if (kind == 0) return out;
        int turns = SYMMETRIC ? 1 : 4;
        Set<Fit> seen = new LinkedHashSet<>();
        for (Entry e : ENTRIES) {
            if (e.kind != kind) continue;
            for (int rot = 0; rot < turns; rot++) {
                BlockPos off = rotate(e.x, e.y, e.z, rot);
                seen.add(new Fit(clicked.subtract(off).immutable(), rot));
            }
        }
        out.addAll(seen);
        return out;
    }

    /** Whether every pattern block in the world matches this placement -- Palladium first. */
    public static boolean complete(BlockGetter level, Fit fit) {
        for (Entry e : ENTRIES) {
            if (e.kind == PALLADIUM && !fits(level.getBlockState(at(fit.origin, fit.rot, e)), e.kind)) return false;
        }
        for (Entry e : ENTRIES) {
            if (e.kind != PALLADIUM && !fits(level.getBlockState(at(fit.origin, fit.rot, e)), e.kind)) return false;
        }
        return true;
    }

    /**
     * The y-level of the first missing block, or {@link #LAYERS} when the pattern is whole.
     * The position {@code forging} is treated as already placed.
     */
    public static int currentLayer(BlockGetter level, Fit fit, BlockPos forging) {
        for (Entry e : ENTRIES) {
            BlockPos p = at(fit.origin, fit.rot, e);
            if (p.equals(forging)) continue;
            if (!fits(level.getBlockState(p), e.kind)) return e.y;
        }
        return LAYERS;
    }

    /** The default state of the block shown for a kind. */
    public static BlockState ghostState(char kind) {
        return block(kind).defaultBlockState();
    }

    /** How many pattern entries a placement currently fills. */
    public static int score(BlockGetter level, Fit fit) {
        int n = 0;
        for (Entry e : ENTRIES) {
            if (fits(level.getBlockState(at(fit.origin, fit.rot, e)), e.kind)) n++;
        }
        return n;
    }

    /** The first fully matched placement for the clicked block, or null. */
    public static Fit findComplete(BlockGetter level, BlockPos clicked) {
        for (Fit fit : candidates(clicked, level.getBlockState(clicked))) {
            if (complete(level, fit)) return fit;
        }
        return null;
    }

    /**
     * The placement with the highest {@link #score}, first one winning on ties. Null only when
     * the clicked block matches no pattern kind.
     */
    public static Fit best(BlockGetter level, BlockPos clicked) {
        Fit best = null;
        int bestScore = -1;
        for (Fit fit : candidates(clicked, level.getBlockState(clicked))) {
            int s = score(level, fit);
            if (s > bestScore) {
                bestScore = s;
                best = fit;
            }
        }
        return best;
    }
}
