/*
 * Builds a fixed list of specimen placements from the museum's cases and deep spots. Once every
 * spot and box corner is loaded, it restores the specimen boxes to the realm's baked blocks and
 * spawns one specimen per placement. layout works out positions and facings through in, deep and
 * shifted; place checks loading, then calls refit, then spawns. ensure skips work once KEY is
 * recorded in the artifact registry, and it records KEY only after place succeeds. reset discards
 * the hall's specimens, clears the record, forces each spot's chunk to load and places everything
 * again.
 */
package com.melmelix.knowhere;

import com.melmelix.world.ArtifactRegistry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * The specimen hall: places the museum's specimens in their cases, deep spots and the frost
 * giant's spot, once per world.
 */
public final class KnowhereSpecimens {

    /**
     * Registry key under which ensure and reset check and record that the hall has been placed.
     */
    public static final String KEY = "knowhere_specimens_v4";

    private KnowhereSpecimens() {
    }

    /** Every specimen with its case or spot. */
    private static List<Placed> layout() {
        // Cases are picked by index, so the list must have at least 64 entries (the highest index
        // used is 63), and reordering it moves specimens into other cases.
        List<KnowhereMuseum.Case> c = KnowhereMuseum.cases();
        List<Placed> out = new ArrayList<>();

        // A null third argument means the case's own facing or, if it has none, north.
        out.add(in(c.get(0), SpecimenEntity.Kind.COSMO, null));
        out.add(in(c.get(1), SpecimenEntity.Kind.MORPHO, null));
        out.add(in(c.get(2), SpecimenEntity.Kind.HOWARD, null));
        out.add(in(c.get(3), SpecimenEntity.Kind.SPOTTED_ORGANISM, null));
        out.add(in(c.get(20), SpecimenEntity.Kind.DARK_ELF, null));
        out.add(in(c.get(21), SpecimenEntity.Kind.HELAS_CROWN, null));
        // The frost giant stands at its own fixed spot.
        double[] gf = KnowhereMuseum.GIANT;
        // GIANT is read as x, y, z; the giant stands at that exact point with no half-block
        // centring and always faces north.
        out.add(new Placed(SpecimenEntity.Kind.FROST_GIANT, new Vec3(gf[0], gf[1], gf[2]), Direction.NORTH));
        // The direction given here applies only when the case stores no facing of its own.
        out.add(in(c.get(60), SpecimenEntity.Kind.SPORE_JAR, Direction.NORTH));
        out.add(in(c.get(61), SpecimenEntity.Kind.KREE_HELMET, Direction.EAST));
        out.add(in(c.get(62), SpecimenEntity.Kind.CHITAURI_SKULL, Direction.WEST));

        // Deep spots 0..4 and nearby cases.
        out.add(deep(0, SpecimenEntity.Kind.ELDER_GUARDIAN, Direction.NORTH, 1.1, 1.8));
        // A null face takes the deep spot's stored facing. For the guardian just above, north has
        // step z = −1, so depth 1.1 and drop 1.8 move it to z − 1.1 and y + 1.8.
        out.add(deep(1, SpecimenEntity.Kind.WARDEN, null, 0.0, 0.0));
        // West has step x = −1, so depth −0.2 moves the horse 0.2 blocks toward +x.
        out.add(deep(2, SpecimenEntity.Kind.HORSE, Direction.WEST, -0.2, 0.0));
        out.add(deep(3, SpecimenEntity.Kind.PANDA, Direction.NORTH, 0.0, 0.0));
        out.add(deep(4, SpecimenEntity.Kind.MOOSHROOM, Direction.NORTH, 0.0, 0.0));
        out.add(in(c.get(24), SpecimenEntity.Kind.VILLAGER, null));
        // shifted runs after in, so the offset follows whatever facing in resolved; −0.22 pulls
        // the drowned back against that facing.
        out.add(shifted(in(c.get(25), SpecimenEntity.Kind.DROWNED, null), -0.22, 0.0));
        out.add(in(c.get(8), SpecimenEntity.Kind.BREEZE, null));
        // Drop 0.4 raises the allay 0.4 above the case floor; depth 0 leaves x and z alone.
        out.add(shifted(in(c.get(9), SpecimenEntity.Kind.ALLAY, null), 0.0, 0.4));
        out.add(in(c.get(10), SpecimenEntity.Kind.FROG, null));
        out.add(shifted(in(c.get(11), SpecimenEntity.Kind.VEX, null), 0.0, 0.35));
        out.add(in(c.get(48), SpecimenEntity.Kind.HEART_OF_THE_SEA, null));
        out.add(in(c.get(49), SpecimenEntity.Kind.ENCHANTED_GOLDEN_APPLE, null));
        out.add(in(c.get(50), SpecimenEntity.Kind.TOTEM_OF_UNDYING, null));
        out.add(in(c.get(63), SpecimenEntity.Kind.DRAGON_EGG, Direction.NORTH));

        out.add(in(c.get(28), SpecimenEntity.Kind.PLUMBER, null));
        out.add(in(c.get(29), SpecimenEntity.Kind.GOBLIN, null));
        out.add(in(c.get(30), SpecimenEntity.Kind.PATRIOTIC_SOLDIER, null));
        out.add(deep(5, SpecimenEntity.Kind.DEMON_SWORD, null, 0.0, 0.0));
        out.add(in(c.get(12), SpecimenEntity.Kind.LASER_SWORD, null));
        out.add(deep(6, SpecimenEntity.Kind.ANIMATRONIC, null, 0.0, 0.0));
        out.add(in(c.get(14), SpecimenEntity.Kind.YELLOW_RABBIT, null));
        out.add(in(c.get(15), SpecimenEntity.Kind.MYSTERIOUS_ARROW, null));

        out.add(in(c.get(33), SpecimenEntity.Kind.DEMONIC_FINGER, null));
        out.add(in(c.get(34), SpecimenEntity.Kind.UNKNOWN_BOOK, null));
        out.add(in(c.get(51), SpecimenEntity.Kind.DEMONIC_FLOWER, null));
        return out;
    }

    /**
     * Uses the deep spot's exact coordinates without centring. An explicit face wins over the
     * spot's stored facing name, and a name Direction.byName does not know gives north, before
     * depth and drop are applied.
     */
    private static Placed deep(int rung, SpecimenEntity.Kind kind, Direction face, double depth, double drop) {
        double[] a = KnowhereMuseum.deepSpot(rung);
        Direction f = face != null ? face : Direction.byName(KnowhereMuseum.deepFacing(rung));
        return shifted(new Placed(kind, new Vec3(a[0], a[1], a[2]),
                f == null ? Direction.NORTH : f), depth, drop);
    }

    /** Moves a placement along its facing and upward. */
    private static Placed shifted(Placed p, double depth, double drop) {
        // Only the horizontal steps are used, so depth moves along x or z; drop is added to y as
        // is, so a positive value raises the spot.
        Vec3 a = p.at().add(p.facing().getStepX() * depth, drop, p.facing().getStepZ() * depth);
        return new Placed(p.kind(), a, p.facing());
    }

    /**
     * One specimen to spawn: its kind, spawn point and a facing that in and deep never leave null.
     */
    private record Placed(SpecimenEntity.Kind kind, Vec3 at, Direction facing) {
    }

    /**
     * Centres the specimen on the case block by adding 0.5 to x and z and keeps y as the floor; a
     * case at (3, 130, 20) gives (3.5, 130, 20.5). The case's stored facing takes priority over
     * otherwise, the reverse of deep's order.
     */
    private static Placed in(KnowhereMuseum.Case cc, SpecimenEntity.Kind kind, Direction otherwise) {
        Direction f = cc.facing() == null ? otherwise : Direction.byName(cc.facing());
        return new Placed(kind, new Vec3(cc.x() + 0.5, cc.y(), cc.z() + 0.5),
                f == null ? Direction.NORTH : f);
    }

    /** Places the specimens once, recording it in the artifact registry. */
    public static void ensure(ServerLevel level) {
        ArtifactRegistry reg = ArtifactRegistry.get(level);
        // Once recorded, later calls return at once even if specimens were removed; reset is the
        // way to place again.
        if (reg.isPlaced(KEY)) return;
        // A call made while spots are unloaded leaves the key unset, so a later call tries again.
        if (place(level)) {
            reg.placed(KEY, level.dimension(), BlockPos.containing(KnowhereRealm.MACHINE));
        }
    }

    /**
     * Rebuilds the specimen boxes and spawns every specimen. Places nothing and returns false
     * unless every spot and every box corner is loaded.
     */
    static boolean place(ServerLevel level) {
        List<Placed> pieces = layout();
        for (Placed p : pieces) {
            // Every load check finishes before any block or entity changes, so an early false
            // leaves the world untouched.
            if (!level.isLoaded(BlockPos.containing(p.at()))) return false;
        }
        // Each box is six ints: min x, y, z then max x, y, z, as refit's loops read them.
        for (int[] b : KnowhereMuseum.specimenBoxes()) {
            if (!level.isLoaded(new BlockPos(b[0], b[1], b[2]))
                    || !level.isLoaded(new BlockPos(b[3], b[4], b[5]))) return false;
        }
        // Boxes are restored before spawning, so the new specimens appear in rebuilt cases.
        refit(level);
        for (Placed p : pieces) {
            SpecimenEntity.spawn(level, p.at(), p.facing(), p.kind());
        }
        return true;
    }

    /**
     * Restores every specimen box to the realm's baked blocks (air where none), setting only the
     * blocks that differ.
     */
    private static void refit(ServerLevel level) {
        com.melmelix.world.realm.Realm realm =
                com.melmelix.world.realm.Realm.byId("knowhere");
        BlockPos.MutableBlockPos cur = new BlockPos.MutableBlockPos();
        net.minecraft.world.level.block.state.BlockState air =
                net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        for (int[] b : KnowhereMuseum.specimenBoxes()) {
            for (int x = b[0]; x <= b[3]; x++)
                for (int y = b[1]; y <= b[4]; y++)
                    for (int z = b[2]; z <= b[5]; z++) {
                        // Positions the baked realm has no block for become air.
                        net.minecraft.world.level.block.state.BlockState want = realm.at(x, y, z);
                        if (want == null) want = air;
                        cur.set(x, y, z);
                        // Block states are shared instances, so comparing references is enough,
                        // and matching blocks are left alone.
                        if (level.getBlockState(cur) != want) {
                            // These flags send the change to clients while skipping neighbour
                            // shape updates.
                            level.setBlock(cur, want, net.minecraft.world.level.block.Block.UPDATE_CLIENTS
                                    | net.minecraft.world.level.block.Block.UPDATE_KNOWN_SHAPE);
                        }
                    }
        }
    }

    /** Discards every specimen in the hall and places them all again. */
    public static void reset(ServerLevel level) {
        // Fixed hall bounds in block coordinates; only SpecimenEntity instances inside this box
        // are discarded.
        net.minecraft.world.phys.AABB box =
                new net.minecraft.world.phys.AABB(-18, 122, 18, 19, 170, 57);
        for (net.minecraft.world.entity.Entity e :
                level.getEntitiesOfClass(SpecimenEntity.class, box)) {
            e.discard();
        }
        ArtifactRegistry reg = ArtifactRegistry.get(level);
        // Clearing the key first means the registry no longer records the hall as placed if the
        // new place call fails.
        reg.forget(KEY);
        // Load every spot's chunk so placement can go ahead.
        for (Placed p : layout()) level.getChunk(BlockPos.containing(p.at()));
        // If place still fails, the key stays cleared, so a later ensure call retries.
        if (place(level)) reg.placed(KEY, level.dimension(), BlockPos.containing(KnowhereRealm.MACHINE));
    }
}
