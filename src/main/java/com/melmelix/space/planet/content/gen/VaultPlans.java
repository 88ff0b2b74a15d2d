package com.melmelix.space.planet.content.gen;

/**
 * The five planetary relic vaults: per-world stone palettes, the key-tier roll,
 * dispatch to each planet's own vault layout, and the {@link #gate} entry
 * shared by every vault on floor 0.
 */
final class VaultPlans {
    /** Highest key tier. */
    static final int DEPTH = 14;

    private VaultPlans() {
    }

    /**
     * One world's stone palette, pinned per {@link Poi.Theme} so every room of a
     * vault shares one stone family and its accents.
     */
    record Stone(CMat base, CMat wall, CMat pillar,
                 CMat band, CMat floor, CMat floor2,
                 CMat ceiling, CMat trap, CMat glyphDark,
                 CMat seal) {
    }

    static Stone stone(Poi.Theme t) {
        return switch (t) {
            // Blackstone halls with gilded bands and basalt pillars.
            case VENUS -> new Stone(CMat.BLACKSTONE_BRICKS, CMat.POLISHED_BLACKSTONE,
                    CMat.POLISHED_BASALT, CMat.GILDED_BLACKSTONE,
                    CMat.POLISHED_BLACKSTONE, CMat.CHISELED_BLACKSTONE,
                    CMat.BLACKSTONE_BRICKS, CMat.BLACKSTONE,
                    CMat.TINTED_GLASS, CMat.REINFORCED_DEEPSLATE);
            // Red sandstone with terracotta bands.
            case MARS -> new Stone(CMat.CUT_RED_SANDSTONE, CMat.SMOOTH_RED_SANDSTONE,
                    CMat.CHISELED_RED_SANDSTONE, CMat.TERRACOTTA,
                    CMat.CUT_RED_SANDSTONE, CMat.CHISELED_RED_SANDSTONE,
                    CMat.RED_SANDSTONE, CMat.RED_SANDSTONE,
                    CMat.TINTED_GLASS, CMat.REINFORCED_DEEPSLATE);
            // Pale prismarine bands over dark prismarine floors.
            case EUROPA -> new Stone(CMat.DARK_PRISMARINE, CMat.PRISMARINE_BRICKS,
                    CMat.DARK_PRISMARINE, CMat.PRISMARINE,
                    CMat.DARK_PRISMARINE, CMat.PRISMARINE,
                    CMat.PRISMARINE_BRICKS, CMat.PRISMARINE,
                    CMat.TINTED_GLASS, CMat.REINFORCED_DEEPSLATE);
            // Tiled deepslate with ice walls and pillars.
            case TRITON -> new Stone(CMat.DEEPSLATE_TILES, CMat.PACKED_ICE,
                    CMat.BLUE_ICE, CMat.CHISELED_DEEPSLATE,
                    CMat.DEEPSLATE_TILES, CMat.POLISHED_DEEPSLATE,
                    CMat.PACKED_ICE, CMat.CRACKED_DEEPSLATE_TILES,
                    CMat.TINTED_GLASS, CMat.REINFORCED_DEEPSLATE);
            // Tuff with oxidized copper bands.
            default -> new Stone(CMat.TUFF_BRICKS, CMat.POLISHED_TUFF,
                    CMat.CHISELED_TUFF_BRICKS, CMat.OXIDIZED_COPPER,
                    CMat.POLISHED_TUFF, CMat.CHISELED_TUFF,
                    CMat.TUFF_BRICKS, CMat.TUFF_BRICKS,
                    CMat.TINTED_GLASS, CMat.REINFORCED_DEEPSLATE);
        };
    }

    /** Stable key-tier roll for a point (1..{@link #DEPTH}). Namespace 41/17. */
    static int key(Poi p) {
        // Maps the hash into 1..DEPTH, assuming it returns a value in [0, 1); for example 0.5
        // gives 1 + 7 = 8. The fixed namespace 41/17 keeps this roll apart from other rolls on the
        // same point.
        int k = 1 + (int) (Plans.hash(p, 41, 17) * DEPTH);
        // The clamp keeps the tier within 1..DEPTH even if the hash reaches 1.0 or the result
        // rounds past the ends.
        return Math.min(DEPTH, Math.max(1, k));
    }

    /** Dispatch to the vault for this point's theme (each builds its own layout). */
    static Plan build(Poi p) {
        return switch (p.theme()) {
            case VENUS -> VenusVault.build(p);
            case MARS -> MarsVault.build(p);
            case EUROPA -> EuropaVault.build(p);
            case TRITON -> TritonVault.build(p);
            default -> CallistoVault.build(p);
        };
    }

    // ===== shared vault vocabulary ===========================================

    /**
     * Floor-0 entry shared by every vault: a round floor ringed by a band studded
     * with verdant lights and cleared of anything above it, two flanking
     * pillars, a lintel crowned with crying obsidian, and low curbs along the
     * entry step.
     */
    static void gate(Plan.Builder b, Stone s, int f) {
        for (int lx = -9; lx <= 9; lx++) {
            for (int lz = -9; lz <= 9; lz++) {
                double r = Math.hypot(lx, lz);
                // Skips cells beyond the 8.6 radius and cells that are inside the vault, so the
                // gate never paves over rooms already carved at floor f.
                if (r > 8.6 || b.isInside(lx, f, lz)) {
                    continue;
                }
                CMat m;
                // The ring band covers radii from 7 up to 8 exclusive.
                if (Math.abs(r - 7.5) < 0.5) {
                    // atan2 times 6 gives about 37.7 steps around the full circle, and every third
                    // step is lit, so the lights are spaced unevenly along the ring.
                    m = Math.floorMod((int) Math.round(Math.atan2(lz, lx) * 6), 3) == 0
                            ? CMat.VERDANT_LIGHT : s.band();
                } else {
                    // (lx + lz) % 3 can be negative for negative sums, and only an exact 0 picks
                    // floor2, so the pattern does not mirror across the diagonal.
                    m = r > 7 ? s.base() : ((lx + lz) % 3 == 0 ? s.floor2() : s.floor());
                }
                b.set(lx, f, lz, m);
                // Clears ten cells above every paved cell so that no surface terrain buries the
                // gate.
                for (int h = 1; h <= 10; h++) b.set(lx, f + h, lz, CMat.AIR);
            }
        }
        // two flanking pillars with a band course at h = 4
        for (int sx = -1; sx <= 1; sx += 2) {
            for (int dy = 1; dy <= 9; dy++) {
                // The pillar is three wide for dy 1 to 3 and one wide above that. For dy above 7,
                // the dz filter on the next line reduces it to a single column.
                for (int dx = dy <= 3 ? -1 : (dy <= 7 ? 0 : 0); dx <= (dy <= 3 ? 1 : 0); dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dy > 7 && dz != 0) continue;
                        // With sx = 1 the x offsets run 3 to 5, and with sx = -1 they run -5 to
                        // -3. The pillars are mirrored and leave a gap 5 wide between them.
                        b.set(sx * 3 + dx + sx, f + dy, dz,
                                dy == 1 ? s.base() : (dy == 4 ? s.band() : s.pillar()));
                    }
                }
            }
            // Sits at x ±4 on the dz = -1 face, at dy 6, so the light replaces a pillar block.
            b.set(sx * 4, f + 6, -1, CMat.VERDANT_LIGHT);
        }
        // lintel band and its crest
        for (int lx = -5; lx <= 5; lx++) {
            b.set(lx, f + 10, 0, Math.abs(lx) == 5 ? s.base() : s.band());
            if (Math.abs(lx) <= 3) b.set(lx, f + 11, 0, s.band());
        }
        // Overwrites the centre of the lintel band set in the loop above, so it must come after
        // that loop.
        b.set(0, f + 10, 0, CMat.VERDANT_LIGHT);
        b.fill(-1, 1, f + 12, f + 12, 0, 0, s.pillar());
        b.set(0, f + 13, 0, CMat.CRYING_OBSIDIAN);
        // low curbs flanking the entry step
        for (int lz = 1; lz <= 4; lz++) {
            b.set(-2, f + 1, lz, s.base());
            b.set(2, f + 1, lz, s.base());
        }
    }
}
