package com.melmelix.world.wakanda.people;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * World-side placement of citizens: resolves a pick for a position, settles the spawn point onto
 * dry ground, and creates the entity (with a blanketed horse for mounted picks).
 */
public final class CitizenSpawns {
    /** Tag put on the horse of a mounted citizen. */
    public static final String MOUNT_TAG = "melmelix_wakanda_mount";

    private CitizenSpawns() {
    }

    /**
     * The pick for {@code pos} in {@code level}: resolved by {@link CitizenPick#pick} where the level
     * holds the Wakanda map, otherwise the hinted kind or a plain citizen/merchant.
     *
     * @param hint {@code <kind>[:mounted]}, {@code minecraft:villager} or {@code villager:<profession>}
     */
    public static CitizenPick.Pick pickAt(ServerLevel level, BlockPos pos, String hint, long seed) {
        // A fixed seed gives the same pick for the same spot every time it is asked.
        java.util.Random r = new java.util.Random(seed);
        if (level != null && com.melmelix.world.wakanda.WakandaPlace.holds(level)) {
            // Any runtime failure while resolving the map falls back to the plain pick below, so a
            // spawn still happens.
            try {
                // Map coordinates are world coordinates shifted by the level's dx and dz offsets.
                return CitizenPick.pick(com.melmelix.world.wakanda.WakandaMap.get(level.getSeed()),
                        pos.getX() - com.melmelix.world.wakanda.WakandaPlace.dx((net.minecraft.world.level.Level) level),
                        pos.getZ() - com.melmelix.world.wakanda.WakandaPlace.dz((net.minecraft.world.level.Level) level),
                        hint, r);
            } catch (RuntimeException ignored) {
                // fall through to the plain pick
            }
        }
        // The fallback reads only the kind before the first colon; "minecraft:villager" and
        // "villager:..." resolve to no kind and so roll merchant or citizen.
        CitizenKind k = hint != null ? CitizenKind.byId(hint.split(":")[0]) : null;
        if (k == null) {
            // Roughly one in four fallback picks is a merchant.
            k = r.nextInt(4) == 0 ? CitizenKind.MERCHANT : CitizenKind.CITIZEN;
        }
        return new CitizenPick.Pick(k, r.nextInt(k.variants()), false);
    }

    /**
     * Places a citizen for entry {@code id} ({@code minecraft:villager}, {@code wakanda_citizen:<hint>}
     * or {@code villager:<profession>}); returns false for other ids or levels. The spawn point is
     * settled onto standable ground first; if none is found the entry is consumed without a spawn.
     * Profession entries sometimes bring a child along.
     */
    public static boolean place(Object lvl, String id, double x, double y, double z, float yaw) {
        if (!(lvl instanceof net.minecraft.world.level.ServerLevelAccessor level)) {
            return false;
        }
        String hint;
        if (id.equals("minecraft:villager")) {
            hint = "minecraft:villager"; // un-hinted: resolve by position
        } else if (id.startsWith("wakanda_citizen:")) {
            hint = id.substring("wakanda_citizen:".length());
        } else if (id.startsWith("villager:")) {
            hint = id; // resolve by the profession
        } else {
            return false;
        }
        // Floored x and z are mixed with the world seed, so the same entry in the same world
        // always rolls the same citizen and child.
        long seed = (long) Math.floor(x) * 341873128712L ^ (long) Math.floor(z) * 132897987541L
                ^ level.getLevel().getSeed();
        // The child roll draws from a generator derived from the seed, not the seed itself, so it
        // does not repeat the fallback pick's first roll.
        java.util.Random r = new java.util.Random(new java.util.Random(seed).nextLong());
        y = settle(level, x, y, z);
        if (Double.isNaN(y)) {
            // Returning true tells the caller the entry was handled, so it is not passed on to
            // anything else.
            return true; // no standable spot: consumed, never spawned
        }
        // The pick is asked for the settled spot, not the original drop height.
        CitizenPick.Pick p = pickAt(level.getLevel(), net.minecraft.core.BlockPos.containing(x, y, z), hint, seed);
        spawn(level, p, x, y, z, yaw, false);
        // some profession entries come with a child (not for guards, merchants, engineers or children)
        if (hint.startsWith("villager:") && p.kind() != CitizenKind.ROYAL_GUARD
                && p.kind() != CitizenKind.MERCHANT && p.kind() != CitizenKind.CHILD
                && p.kind() != CitizenKind.ENGINEER && r.nextFloat() < 0.22F) {
            // The child is placed one block off diagonally at the settled height, without its own
            // settle check, and faces its parent.
            spawn(level, new CitizenPick.Pick(CitizenKind.CHILD, CitizenKind.childVariantFor(p.kind(), r.nextInt(2)), false),
                    x + (r.nextBoolean() ? 1 : -1), y, z + (r.nextBoolean() ? 1 : -1), yaw + 180.0F, false);
        }
        return true;
    }

    /** Same as {@link #place}. */
    public static boolean fromVillager(Object level, String kind, double x, double y, double z, float yaw) {
        return place(level, kind, x, y, z, yaw);
    }

    /**
     * Creates the entity for a pick (royal guard, tribe soldier or citizen), sets its look and home,
     * and for a mounted pick with room seats it on a blanketed horse. Non-natural spawns persist.
     */
    public static CitizenEntity spawn(net.minecraft.world.level.ServerLevelAccessor level,
                                      CitizenPick.Pick p, double x, double y, double z,
                                      float yaw, boolean natural) {
        net.minecraft.server.level.ServerLevel sl = level.getLevel();
        // Warrior kinds use the soldier entity type; every other kind, children included, uses the
        // citizen type.
        CitizenEntity c = p.kind() == CitizenKind.ROYAL_GUARD
                ? PeopleRegistry.ROYAL_GUARD.get().create(sl)
                : p.kind().warrior() ? PeopleRegistry.TRIBE_SOLDIER.get().create(sl)
                : PeopleRegistry.CITIZEN.get().create(sl);
        // Creation can fail and give null; callers then get null and nothing is added.
        if (c == null) {
            return null;
        }
        // The look is set before finalizeSpawn, which runs with that look already in place.
        c.setLook(p.kind(), p.variant());
        c.moveTo(x, y, z, yaw, 0.0F);
        c.setYHeadRot(yaw);
        c.setYBodyRot(yaw);
        c.finalizeSpawn(level, level.getCurrentDifficultyAt(net.minecraft.core.BlockPos.containing(x, y, z)),
                natural ? net.minecraft.world.entity.MobSpawnType.NATURAL : net.minecraft.world.entity.MobSpawnType.CHUNK_GENERATION, null);
        // The home is the block the citizen was placed in.
        c.setHome(net.minecraft.core.BlockPos.containing(x, y, z));
        c.setNatural(natural);
        if (!natural) {
            c.setPersistenceRequired();
        }
        // Without room for a horse a mounted pick spawns on foot rather than failing.
        if (p.mounted() && roomForHorse(level, net.minecraft.core.BlockPos.containing(x, y, z))) {
            net.minecraft.world.entity.animal.horse.Horse h = net.minecraft.world.entity.EntityType.HORSE
                    .create(sl);
            if (h != null) {
                h.moveTo(x, y, z, yaw, 0.0F);
                h.finalizeSpawn(level, level.getCurrentDifficultyAt(h.blockPosition()),
                        natural ? net.minecraft.world.entity.MobSpawnType.NATURAL : net.minecraft.world.entity.MobSpawnType.CHUNK_GENERATION, null);
                h.setTamed(true);
                h.addTag(MOUNT_TAG);
                net.minecraft.world.item.ItemStack blanket = new net.minecraft.world.item.ItemStack(
                        net.minecraft.world.item.Items.LEATHER_HORSE_ARMOR);
                // The blanket colour follows the variant; floorMod keeps the index within the
                // array even for a negative variant.
                int[] dyes = {0x9A2A22, 0x2E4A7A, 0x5A5C60, 0x7A1E22};
                blanket.set(net.minecraft.core.component.DataComponents.DYED_COLOR,
                        new net.minecraft.world.item.component.DyedItemColor(dyes[Math.floorMod(p.variant(), dyes.length)], false));
                h.setItemSlot(net.minecraft.world.entity.EquipmentSlot.BODY, blanket);
                // A zero drop chance keeps the blanket from dropping when the horse dies.
                h.setDropChance(net.minecraft.world.entity.EquipmentSlot.BODY, 0.0F);
                if (!natural) {
                    h.setPersistenceRequired();
                }
                // The rider is mounted before the horse is added, so that
                // addFreshEntityWithPassengers adds both together; adding the citizen again
                // afterwards would add it twice.
                c.startRiding(h, true);
                level.addFreshEntityWithPassengers(h);
                return c;
            }
        }
        level.addFreshEntity(c);
        return c;
    }

    /** Vertical offsets tried for a stand spot, in order. */
    private static final int[] SETTLE = {0, 1, -1, 2, -2, 3, -3, 4, -4, 5, -5, 6, -6, 7, 8, 9, 10, 11, 12};

    /** The settled Y for a spawn drop: the first offset in {@link #SETTLE} that is standable;
     *  NaN if none is. */
    static double settle(net.minecraft.world.level.ServerLevelAccessor level, double x, double y, double z) {
        net.minecraft.core.BlockPos at = net.minecraft.core.BlockPos.containing(x, y, z);
        for (int dy : SETTLE) {
            net.minecraft.core.BlockPos q = at.above(dy);
            if (standable(level, q)) {
                // The result is the integer block Y, so any fractional drop height is lost.
                return q.getY();
            }
        }
        return Double.NaN;
    }

    /** Solid, dry footing beneath {@code q}, and no collision or fluid at {@code q} and above it. */
    static boolean standable(net.minecraft.world.level.ServerLevelAccessor level, net.minecraft.core.BlockPos q) {
        net.minecraft.world.level.block.state.BlockState below = level.getBlockState(q.below());
        net.minecraft.world.level.block.state.BlockState s0 = level.getBlockState(q);
        net.minecraft.world.level.block.state.BlockState s1 = level.getBlockState(q.above());
        // Fluid is refused below as well as in the body space, so citizens are never placed on or
        // in water.
        return !below.getCollisionShape(level, q.below()).isEmpty()
                && below.getFluidState().isEmpty()
                && s0.getCollisionShape(level, q).isEmpty() && s0.getFluidState().isEmpty()
                && s1.getCollisionShape(level, q.above()).isEmpty() && s1.getFluidState().isEmpty();
    }

    /** A clear, dry 3x3x3 box at {@code pos} and air from 3 to 6 blocks above it. */
    private static boolean roomForHorse(net.minecraft.world.level.ServerLevelAccessor level, net.minecraft.core.BlockPos pos) {
        // The box spans x and z from -1 to 1 and three blocks upward from the feet.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dy = 0; dy <= 2; dy++) {
                    net.minecraft.world.level.block.state.BlockState s = level.getBlockState(pos.offset(dx, dy, dz));
                    if (!s.getCollisionShape(level, pos.offset(dx, dy, dz)).isEmpty()
                            || !s.getFluidState().isEmpty()) {
                        return false;
                    }
                }
            }
        }
        for (int dy = 3; dy <= 6; dy++) {
            // Blocks 3 to 6 above must be air itself; here an empty collision shape is not enough.
            if (!level.getBlockState(pos.above(dy)).isAir()) {
                return false;
            }
        }
        return true;
    }
}
