/*
 * Resolves the Knowhere realm's blocks and keeps its resident entities in place. at() checks four
 * overlay sources in turn and only then falls back to the KnowhereShape code for the cell, which
 * it maps through a lazily built code-to-BlockState table (code 102 is handed to ArcadeWorld
 * instead). Spacers, the collector machine and the Collector are spawned by populate as their
 * chunks generate, while ensureSpacers covers a level whose spacer chunks already exist. Both
 * methods set the same "knowhere_spacers" registry flag so the spacers spawn only once. migrate
 * pulls players out of walls and moves these entities back to their home spots when they are found
 * below y 120.
 */
package com.melmelix.knowhere;

import com.melmelix.knowhere.arcade.ArcadeWorld;
import com.melmelix.knowhere.casino.CasinoSign;
import com.melmelix.knowhere.casino.props.CasinoProps;
import com.melmelix.knowhere.casino.slots.SlotCabinets;
import com.melmelix.knowhere.restaurant.JemiahProps;
import com.melmelix.world.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The Knowhere realm: the block palette for the {@link KnowhereShape} codes, the landing, and the
 * spacers, the collector machine and the Collector placed in it.
 */
public class KnowhereRealm extends Realm {

    /** The Knowhere centre. */
    public static final Vec3 C = new Vec3(0.5, 125, 0.5);

    /** The collector machine's home spot. */
    public static final Vec3 MACHINE = new Vec3(KnowhereShape.MACHINE[0], KnowhereShape.MACHINE[1],
            KnowhereShape.MACHINE[2]);

    /** The Collector's home spot. */
    public static final Vec3 COLLECTOR = new Vec3(KnowhereShape.COLLECTOR[0], KnowhereShape.COLLECTOR[1],
            KnowhereShape.COLLECTOR[2]);

    /** Codes → blocks, built lazily. */
    private static volatile BlockState[] states;

    /**
     * Reads the volatile field once into a local and builds only when it is null, without a lock,
     * so two racing threads may each build an array; each array gets the same entries, and the
     * field ends up holding one of them.
     */
    private static BlockState[] states() {
        BlockState[] s = states;
        if (s != null) {
            return s;
        }
        // Math.max(66, 108) gives 108 slots (0..107), enough for the numbered codes past CODES set
        // further down; indices never assigned (0, 67, 85, 92, 102) stay null.
        s = new BlockState[Math.max(KnowhereShape.CODES, 108)];
        s[KnowhereShape.AIR] = net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        s[KnowhereShape.DEEPSLATE] = net.minecraft.world.level.block.Blocks.DEEPSLATE.defaultBlockState();
        s[KnowhereShape.COBBLED_DEEPSLATE] = net.minecraft.world.level.block.Blocks.COBBLED_DEEPSLATE.defaultBlockState();
        s[KnowhereShape.TUFF] = net.minecraft.world.level.block.Blocks.TUFF.defaultBlockState();
        s[KnowhereShape.BASALT] = net.minecraft.world.level.block.Blocks.BASALT.defaultBlockState();
        s[KnowhereShape.BLACKSTONE] = net.minecraft.world.level.block.Blocks.BLACKSTONE.defaultBlockState();
        s[KnowhereShape.MUD] = net.minecraft.world.level.block.Blocks.MUD.defaultBlockState();
        s[KnowhereShape.DRIPSTONE] = net.minecraft.world.level.block.Blocks.DRIPSTONE_BLOCK.defaultBlockState();
        // A pointed dripstone with a downward tip and TIP thickness, so the code stands for a
        // hanging tip rather than the default block state.
        s[KnowhereShape.DRIP_TIP] = net.minecraft.world.level.block.Blocks.POINTED_DRIPSTONE.defaultBlockState()
                .setValue(net.minecraft.world.level.block.PointedDripstoneBlock.TIP_DIRECTION,
                        net.minecraft.core.Direction.DOWN)
                .setValue(net.minecraft.world.level.block.PointedDripstoneBlock.THICKNESS,
                        net.minecraft.world.level.block.state.properties.DripstoneThickness.TIP);
        s[KnowhereShape.CALCITE] = net.minecraft.world.level.block.Blocks.CALCITE.defaultBlockState();
        s[KnowhereShape.GLOWSTONE] = net.minecraft.world.level.block.Blocks.GLOWSTONE.defaultBlockState();
        s[KnowhereShape.SHROOMLIGHT] = net.minecraft.world.level.block.Blocks.SHROOMLIGHT.defaultBlockState();
        s[KnowhereShape.OCHRE_FROGLIGHT] = net.minecraft.world.level.block.Blocks.OCHRE_FROGLIGHT.defaultBlockState();
        s[KnowhereShape.SEA_LANTERN] = net.minecraft.world.level.block.Blocks.SEA_LANTERN.defaultBlockState();
        s[KnowhereShape.PRISMARINE] = net.minecraft.world.level.block.Blocks.PRISMARINE.defaultBlockState();
        s[KnowhereShape.DARK_PRISMARINE] = net.minecraft.world.level.block.Blocks.DARK_PRISMARINE.defaultBlockState();
        s[KnowhereShape.CYAN_GLASS] = net.minecraft.world.level.block.Blocks.CYAN_STAINED_GLASS.defaultBlockState();
        s[KnowhereShape.DECK] = net.minecraft.world.level.block.Blocks.GRAY_CONCRETE.defaultBlockState();
        s[KnowhereShape.DECK2] = net.minecraft.world.level.block.Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState();
        s[KnowhereShape.DARK] = net.minecraft.world.level.block.Blocks.BLACK_CONCRETE.defaultBlockState();
        s[KnowhereShape.NEON_M] = net.minecraft.world.level.block.Blocks.MAGENTA_CONCRETE.defaultBlockState();
        s[KnowhereShape.NEON_C] = net.minecraft.world.level.block.Blocks.CYAN_CONCRETE.defaultBlockState();
        s[KnowhereShape.NEON_L] = net.minecraft.world.level.block.Blocks.LIME_CONCRETE.defaultBlockState();
        s[KnowhereShape.NEON_O] = net.minecraft.world.level.block.Blocks.ORANGE_CONCRETE.defaultBlockState();
        s[KnowhereShape.GLASS_M] = net.minecraft.world.level.block.Blocks.MAGENTA_STAINED_GLASS.defaultBlockState();
        s[KnowhereShape.GLASS_C] = net.minecraft.world.level.block.Blocks.CYAN_STAINED_GLASS.defaultBlockState();
        s[KnowhereShape.GLASS_L] = net.minecraft.world.level.block.Blocks.LIME_STAINED_GLASS.defaultBlockState();
        s[KnowhereShape.GLASS_O] = net.minecraft.world.level.block.Blocks.ORANGE_STAINED_GLASS.defaultBlockState();
        s[KnowhereShape.POLISHED_BLACKSTONE] = net.minecraft.world.level.block.Blocks.POLISHED_BLACKSTONE.defaultBlockState();
        s[KnowhereShape.PB_BRICKS] = net.minecraft.world.level.block.Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
        s[KnowhereShape.RED_CONCRETE] = net.minecraft.world.level.block.Blocks.RED_CONCRETE.defaultBlockState();
        s[KnowhereShape.GOLD] = net.minecraft.world.level.block.Blocks.GOLD_BLOCK.defaultBlockState();
        s[KnowhereShape.TINTED_GLASS] = net.minecraft.world.level.block.Blocks.TINTED_GLASS.defaultBlockState();
        s[KnowhereShape.GLASS] = net.minecraft.world.level.block.Blocks.GLASS.defaultBlockState();
        s[KnowhereShape.QUARTZ_SLAB] = net.minecraft.world.level.block.Blocks.SMOOTH_QUARTZ_SLAB.defaultBlockState();
        s[KnowhereShape.POLISHED_DEEPSLATE] = net.minecraft.world.level.block.Blocks.POLISHED_DEEPSLATE.defaultBlockState();
        s[KnowhereShape.YELLOW] = net.minecraft.world.level.block.Blocks.YELLOW_CONCRETE.defaultBlockState();
        s[KnowhereShape.FENCE] = net.minecraft.world.level.block.Blocks.DARK_OAK_FENCE.defaultBlockState();
        s[KnowhereShape.PLANKS] = net.minecraft.world.level.block.Blocks.SPRUCE_PLANKS.defaultBlockState();
        s[KnowhereShape.CHAIN] = net.minecraft.world.level.block.Blocks.CHAIN.defaultBlockState();
        s[KnowhereShape.LANTERN] = net.minecraft.world.level.block.Blocks.LANTERN.defaultBlockState();
        // Same lantern block as LANTERN but with HANGING set, so it renders suspended from the
        // block above.
        s[KnowhereShape.LANTERN_HANG] = net.minecraft.world.level.block.Blocks.LANTERN.defaultBlockState()
                .setValue(net.minecraft.world.level.block.LanternBlock.HANGING, true);
        s[KnowhereShape.WHITE] = net.minecraft.world.level.block.Blocks.WHITE_CONCRETE.defaultBlockState();
        s[KnowhereShape.DEEPSLATE_TILES] = net.minecraft.world.level.block.Blocks.DEEPSLATE_TILES.defaultBlockState();
        s[KnowhereShape.CHISELED_DEEPSLATE] = net.minecraft.world.level.block.Blocks.CHISELED_DEEPSLATE.defaultBlockState();
        s[KnowhereShape.BONE] = net.minecraft.world.level.block.Blocks.BONE_BLOCK.defaultBlockState();
        s[KnowhereShape.IRON_BARS] = net.minecraft.world.level.block.Blocks.IRON_BARS.defaultBlockState();
        s[KnowhereShape.PURPLE_GLASS] = net.minecraft.world.level.block.Blocks.PURPLE_STAINED_GLASS.defaultBlockState();
        s[KnowhereShape.LIGHT_BLUE_GLASS] = net.minecraft.world.level.block.Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState();
        s[KnowhereShape.END_ROD] = net.minecraft.world.level.block.Blocks.END_ROD.defaultBlockState();
        s[KnowhereShape.PEARL_FROGLIGHT] = net.minecraft.world.level.block.Blocks.PEARLESCENT_FROGLIGHT.defaultBlockState();
        s[KnowhereShape.VERDANT_FROGLIGHT] = net.minecraft.world.level.block.Blocks.VERDANT_FROGLIGHT.defaultBlockState();
        // A top-half slab, so it fills the upper half of its cell and sits at table height.
        s[KnowhereShape.TABLE_SLAB] = net.minecraft.world.level.block.Blocks.POLISHED_BLACKSTONE_SLAB.defaultBlockState()
                .setValue(net.minecraft.world.level.block.SlabBlock.TYPE,
                        net.minecraft.world.level.block.state.properties.SlabType.TOP);
        s[KnowhereShape.LIGHTNING_ROD] = net.minecraft.world.level.block.Blocks.LIGHTNING_ROD.defaultBlockState();
        s[KnowhereShape.PACKED_ICE] = net.minecraft.world.level.block.Blocks.PACKED_ICE.defaultBlockState();
        s[KnowhereShape.BLUE_ICE] = net.minecraft.world.level.block.Blocks.BLUE_ICE.defaultBlockState();
        s[KnowhereShape.SNOW_BLOCK] = net.minecraft.world.level.block.Blocks.SNOW_BLOCK.defaultBlockState();
        s[KnowhereShape.MOSS] = net.minecraft.world.level.block.Blocks.MOSS_BLOCK.defaultBlockState();
        // PERSISTENT is set on both leaf codes so the leaves don't decay even though no logs are
        // nearby.
        s[KnowhereShape.AZALEA_LEAVES] = net.minecraft.world.level.block.Blocks.AZALEA_LEAVES.defaultBlockState()
                .setValue(net.minecraft.world.level.block.LeavesBlock.PERSISTENT, true);
        s[KnowhereShape.FLOWERING_LEAVES] = net.minecraft.world.level.block.Blocks.FLOWERING_AZALEA_LEAVES.defaultBlockState()
                .setValue(net.minecraft.world.level.block.LeavesBlock.PERSISTENT, true);
        s[KnowhereShape.AZALEA_BUSH] = net.minecraft.world.level.block.Blocks.AZALEA.defaultBlockState();
        s[KnowhereShape.FLOWERING_BUSH] = net.minecraft.world.level.block.Blocks.FLOWERING_AZALEA.defaultBlockState();
        s[KnowhereShape.WATER] = net.minecraft.world.level.block.Blocks.WATER.defaultBlockState();
        s[KnowhereShape.GREEN_GLASS] = net.minecraft.world.level.block.Blocks.GREEN_STAINED_GLASS.defaultBlockState();
        s[KnowhereShape.WHITE_GLASS] = net.minecraft.world.level.block.Blocks.WHITE_STAINED_GLASS.defaultBlockState();
        // Codes from 66 upward have no named constant in KnowhereShape (CODES is one past the last
        // named one), so they are written by number here and must match the numbers the layout
        // emits.
        s[66] = net.minecraft.world.level.block.Blocks.CRYING_OBSIDIAN.defaultBlockState();
        s[101] = net.minecraft.world.level.block.Blocks.GRAY_TERRACOTTA.defaultBlockState();
        s[103] = net.minecraft.world.level.block.Blocks.RED_NETHER_BRICK_SLAB.defaultBlockState();
        s[104] = net.minecraft.world.level.block.Blocks.GREEN_WOOL.defaultBlockState();
        s[105] = net.minecraft.world.level.block.Blocks.DARK_OAK_PLANKS.defaultBlockState();
        s[106] = net.minecraft.world.level.block.Blocks.NETHER_WART_BLOCK.defaultBlockState();
        s[107] = net.minecraft.world.level.block.Blocks.RED_WOOL.defaultBlockState();
        s[68] = net.minecraft.world.level.block.Blocks.CAMPFIRE.defaultBlockState();
        // Trapdoor placed in the upper half of its cell.
        s[69] = net.minecraft.world.level.block.Blocks.IRON_TRAPDOOR.defaultBlockState()
                .setValue(net.minecraft.world.level.block.TrapDoorBlock.HALF,
                        net.minecraft.world.level.block.state.properties.Half.TOP);
        // Codes 70 and 71 are horizontal chains along X and Z; the plain CHAIN code uses the
        // block's default, vertical axis.
        s[70] = net.minecraft.world.level.block.Blocks.CHAIN.defaultBlockState()
                .setValue(net.minecraft.world.level.block.ChainBlock.AXIS, net.minecraft.core.Direction.Axis.X);
        s[71] = net.minecraft.world.level.block.Blocks.CHAIN.defaultBlockState()
                .setValue(net.minecraft.world.level.block.ChainBlock.AXIS, net.minecraft.core.Direction.Axis.Z);
        s[72] = net.minecraft.world.level.block.Blocks.WAXED_CUT_COPPER.defaultBlockState();
        s[73] = net.minecraft.world.level.block.Blocks.WAXED_OXIDIZED_CUT_COPPER.defaultBlockState();
        s[74] = net.minecraft.world.level.block.Blocks.WAXED_WEATHERED_COPPER.defaultBlockState();
        s[75] = net.minecraft.world.level.block.Blocks.IRON_BLOCK.defaultBlockState();
        s[76] = net.minecraft.world.level.block.Blocks.ORANGE_TERRACOTTA.defaultBlockState();
        s[77] = net.minecraft.world.level.block.Blocks.CYAN_TERRACOTTA.defaultBlockState();
        s[78] = net.minecraft.world.level.block.Blocks.RED_TERRACOTTA.defaultBlockState();
        s[79] = net.minecraft.world.level.block.Blocks.BLUE_TERRACOTTA.defaultBlockState();
        s[80] = net.minecraft.world.level.block.Blocks.GREEN_TERRACOTTA.defaultBlockState();
        s[81] = net.minecraft.world.level.block.Blocks.LIGHT_GRAY_TERRACOTTA.defaultBlockState();
        s[82] = net.minecraft.world.level.block.Blocks.BROWN_TERRACOTTA.defaultBlockState();
        s[83] = net.minecraft.world.level.block.Blocks.BLACK_TERRACOTTA.defaultBlockState();
        s[84] = net.minecraft.world.level.block.Blocks.RED_STAINED_GLASS.defaultBlockState();
        s[86] = net.minecraft.world.level.block.Blocks.BLUE_STAINED_GLASS.defaultBlockState();
        s[87] = net.minecraft.world.level.block.Blocks.YELLOW_STAINED_GLASS.defaultBlockState();
        s[88] = net.minecraft.world.level.block.Blocks.PURPLE_CONCRETE.defaultBlockState();
        s[89] = net.minecraft.world.level.block.Blocks.BLUE_CONCRETE.defaultBlockState();
        s[90] = net.minecraft.world.level.block.Blocks.PINK_CONCRETE.defaultBlockState();
        s[91] = net.minecraft.world.level.block.Blocks.POLISHED_ANDESITE.defaultBlockState();
        s[93] = net.minecraft.world.level.block.Blocks.BARREL.defaultBlockState();
        s[94] = net.minecraft.world.level.block.Blocks.CAULDRON.defaultBlockState();
        s[95] = net.minecraft.world.level.block.Blocks.SMOKER.defaultBlockState();
        s[96] = net.minecraft.world.level.block.Blocks.BEACON.defaultBlockState();
        s[97] = net.minecraft.world.level.block.Blocks.DEEPSLATE_BRICKS.defaultBlockState();
        s[98] = net.minecraft.world.level.block.Blocks.CRACKED_DEEPSLATE_BRICKS.defaultBlockState();
        s[99] = net.minecraft.world.level.block.Blocks.SMOOTH_BASALT.defaultBlockState();
        // Scaffolding is set with distance 0 and no bottom, overriding the block's defaults.
        s[100] = net.minecraft.world.level.block.Blocks.SCAFFOLDING.defaultBlockState()
                .setValue(net.minecraft.world.level.block.ScaffoldingBlock.DISTANCE, 0)
                .setValue(net.minecraft.world.level.block.ScaffoldingBlock.BOTTOM, false);
        // The volatile write comes after every entry is filled, so any thread that later reads a
        // non-null field sees the complete table.
        return states = s;
    }

    @Override
    public int minY() {
        // The realm's vertical band is 8 to 254, taken from the layout constants.
        return KnowhereShape.MIN_Y;
    }

    @Override
    public int maxY() {
        return KnowhereShape.MAX_Y;
    }

    @Override
    public boolean touches(int chunkX, int chunkZ) {
        // Chunk coverage is decided entirely by the layout; the overlays in at() add no chunks of
        // their own.
        return KnowhereShape.touches(chunkX, chunkZ);
    }

    @Override
    public boolean alwaysLand() {
        return true;
    }

    @Override
    public BlockPos landing() {
        // F is the floor level 124, so the landing is the block above it: (24, 125, -100).
        return new BlockPos(KnowhereShape.LANDING_X, KnowhereShape.F + 1, KnowhereShape.LANDING_Z);
    }

    /**
     * The first non-null state wins. If CasinoSign and CasinoProps both return a state for one
     * cell, the sign is used. Null comes back for NONE cells and for codes whose table slot is
     * empty.
     */
    @Override
    public BlockState at(int x, int y, int z) {
        // Overlays (sign, slot cabinets, props) take precedence over the base shape.
        BlockState sign = CasinoSign.stateAt(x, y, z);
        if (sign != null) {
            return sign;
        }
        BlockState slot = SlotCabinets.stateAt(x, y, z);
        if (slot != null) {
            return slot;
        }
        BlockState prop = CasinoProps.stateAt(x, y, z);
        if (prop != null) {
            return prop;
        }
        BlockState jemiah = JemiahProps.stateAt(x, y, z);
        if (jemiah != null) {
            return jemiah;
        }
        // Only reached when no overlay claimed the cell; the byte is used directly as the table
        // index.
        byte m = KnowhereShape.at(x, y, z);
        if (m == 102) {
            return ArcadeWorld.special(x, y, z); // code 102 cells are resolved by the arcade
        }
        return m == KnowhereShape.NONE ? null : states()[m];
    }

    // ===== spacers =====

    /** The spacer spawn spots. */
    public static List<Vec3> spacerSpots() {
        // A new list is built on each call, in SPACERS row order (12 spots), so an index here is
        // the same index populate and ensureSpacers use for kind and facing.
        List<Vec3> out = new ArrayList<>();
        for (double[] s : KnowhereShape.SPACERS) {
            out.add(new Vec3(s[0], s[1], s[2]));
        }
        return out;
    }

    /** Spawns a spacer at a spot, its kind picked by index. */
    public static void spawnSpacer(ServerLevel level, Vec3 at, int index) {
        // Creation can yield null, in which case nothing is spawned and the call returns quietly.
        SpacerEntity spacer =
                com.melmelix.registry.ModEntities.SPACER.get().create(level);
        if (spacer == null) {
            return;
        }
        // The kind index is index modulo the number of kinds, so once every kind has been used the
        // sequence starts again from the first.
        spacer.setKind(SpacerEntity.Kind.values()[
                index % SpacerEntity.Kind.values().length]);
        // Spread the spacers' facings by index so they aren't all turned the same way.
        spacer.moveTo(at.x, at.y, at.z, (float) ((index * 97) % 360), 0f);
        // The entity only appears in the world once added; the kind and position must be set
        // before this.
        level.addFreshEntity(spacer);
    }

    /** Pulls players stuck in walls back to the landing and re-homes the machine, the Collector,
     *  closed rifts and spacers found below y 120. */
    public static void migrate(ServerLevel level) {
        // The entities are copied into a list first, so the teleports below act on a fixed
        // snapshot rather than on the level's live collection.
        List<Entity> all = new ArrayList<>();
        level.getAllEntities().forEach(all::add);
        List<Vec3> spots = spacerSpots();
        // Closed rifts go six blocks east of the landing.
        Vec3 rift = net.minecraft.world.phys.Vec3.atBottomCenterOf(com.melmelix.world.realm.Realm.byId("knowhere").landing()).add(6, 0, 0);
        for (Entity e : all) {
            // Players are handled only by the wall check and then skipped, so the y 120 rule and
            // the re-homing below never move a player.
            if (e instanceof net.minecraft.server.level.ServerPlayer player) {
                if (player.isInWall() && !player.isSpectator()) {
                    BlockPos land = com.melmelix.world.realm.Realm.byId("knowhere").landing();
                    // Adding 0.5 to x and z centres the player on the landing block, at the
                    // landing's own y (125 for this realm).
                    player.teleportTo(land.getX() + 0.5, land.getY(), land.getZ() + 0.5);
                }
                continue;
            }
            // Entities at or above y 120 and mirages stay where they are.
            if (e.getY() >= 120 || com.melmelix.ability.stone.reality.mirage.Mirage.isMirage(e)) {
                continue;
            }
            // to stays null for any entity matching none of the cases, and those are left alone.
            // For spacers, Math.floorMod keeps the index within 0..11 even when the UUID hash is
            // negative; for example, a hash of -1 picks spot 11.
            Vec3 to = null;
            if (e instanceof CollectorMachineEntity) {
                // Half a block above the home spot, the same height populate spawns the machine
                // at.
                to = MACHINE.add(0, 0.5, 0);
            } else if (e.getType() == com.melmelix.registry.ModEntities.COLLECTOR.get()) {
                to = COLLECTOR;
            } else if (e instanceof com.melmelix.rift.RiftEntity r && r.mode() == 2) {
                to = rift;
            } else if (e instanceof SpacerEntity) {
                // Each spacer goes to a spot picked from its UUID.
                to = spots.get(Math.floorMod(e.getUUID().hashCode(), spots.size()));
            }
            // A plain teleport with no rotation, so re-homed entities keep their current facing.
            if (to != null) {
                e.teleportTo(to.x, to.y, to.z);
            }
        }
    }

    /** Spawns the spacers at their spots once per level, recording it in the artifact registry. */
    public static void ensureSpacers(ServerLevel level) {
        // The "knowhere_spacers" entry is shared with populate, and either one may set it.
        com.melmelix.world.ArtifactRegistry reg = com.melmelix.world.ArtifactRegistry.get(level);
        // Once the flag is set, by an earlier call or by populate during chunk generation, nothing
        // is spawned again.
        if (reg.isPlaced("knowhere_spacers")) {
            return;
        }
        List<Vec3> spots = spacerSpots();
        // Chunks generated during this call, whose spacers populate has already spawned.
        java.util.Set<ChunkPos> fresh = new java.util.HashSet<>();
        for (int i = 0; i < spots.size(); i++) {
            // The chunk is loaded before spawning so the entity is added into a loaded chunk; if
            // loading generates it, populate spawns the spacers there instead.
            ChunkPos cp = new ChunkPos(BlockPos.containing(spots.get(i)));
            // The count is taken before the load, so a rise afterwards can only come from spacers
            // added while the chunk was loaded or generated.
            int before = spacerCount(level);
            // getChunk loads the chunk, generating it if needed, and generation runs populate,
            // which may spawn spacers.
            level.getChunk(BlockPos.containing(spots.get(i))); // load the chunk first
            // A rise in the count marks the chunk as freshly generated with its spacers already in
            // it.
            if (spacerCount(level) > before) {
                fresh.add(cp);
            }
            // The set persists across iterations because several spots can share a chunk. Spots 9
            // (22.5, 30.5) and 10 (31.5, 20.5) both fall in chunk (1, 1). If spot 9's load
            // generates it, populate spawns both spacers, and spot 10 is skipped even though its
            // own load adds nothing.
            if (fresh.contains(cp)) {
                continue;
            }
            // Only spots in chunks that already existed before this call get a spacer spawned
            // here.
            spawnSpacer(level, spots.get(i), i);
        }
        // The flag is recorded at the block containing the centre C, (0, 125, 0), after the loop
        // so it is set whether or not any spacer was spawned here.
        reg.placed("knowhere_spacers", level.dimension(), BlockPos.containing(C));
    }

    /** Counts the spacers currently in the level. */
    private static int spacerCount(ServerLevel level) {
        // The predicate accepts every entity, so this counts all spacers the level currently
        // holds, not only those near a spot.
        return level.getEntities(com.melmelix.registry.ModEntities.SPACER.get(), e -> true).size();
    }

    /**
     * Runs once per generated chunk and spawns what has its spot inside it. Spacers get the same
     * kind and facing that spawnSpacer would give the same index.
     */
    @Override
    public void populate(WorldGenLevel level, ChunkPos chunk) {
        // Each presence is spawned when the chunk holding its spot is generated.
        List<Vec3> spots = spacerSpots();
        for (int i = 0; i < spots.size(); i++) {
            if (inChunk(chunk, spots.get(i).x, spots.get(i).z)) {
                SpacerEntity spacer = com.melmelix.registry.ModEntities.SPACER.get().create(level.getLevel());
                if (spacer != null) {
                    spacer.setKind(SpacerEntity.Kind.values()[i % SpacerEntity.Kind.values().length]);
                    spacer.moveTo(spots.get(i).x, spots.get(i).y, spots.get(i).z, (float) ((i * 97) % 360), 0f);
                    level.addFreshEntity(spacer);
                }
                // Record it so ensureSpacers doesn't spawn the spacers again.
                com.melmelix.world.ArtifactRegistry.get(level.getLevel())
                        .placed("knowhere_spacers", level.getLevel().dimension(),
                                net.minecraft.core.BlockPos.containing(C));
            }
        }
        // The machine is built with its constructor rather than create, and placed half a block up
        // at (0.5, 125.5, 40.5), the height migrate restores.
        if (inChunk(chunk, MACHINE.x, MACHINE.z)) {
            CollectorMachineEntity machine =
                    new CollectorMachineEntity(
                    com.melmelix.registry.ModEntities.COLLECTOR_MACHINE.get(), level.getLevel());
            machine.moveTo(MACHINE.x, MACHINE.y + 0.5, MACHINE.z, 0f, 0f);
            level.addFreshEntity(machine);
        }
        if (inChunk(chunk, COLLECTOR.x, COLLECTOR.z)) {
            com.melmelix.npc.NpcEntity collector =
                    com.melmelix.registry.ModEntities.COLLECTOR.get().create(level.getLevel());
            if (collector != null) {
                // The Collector stands at (4.5, 125, 38.5) with its body yaw at 135.
                collector.moveTo(COLLECTOR.x, COLLECTOR.y, COLLECTOR.z, 135f, 0f);
                // The head yaw is set to the same 135 so the head faces the same way as the body
                // when it spawns.
                collector.setYHeadRot(135f);
                level.addFreshEntity(collector);
            }
        }
    }
}
