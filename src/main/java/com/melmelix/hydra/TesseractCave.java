package com.melmelix.hydra;

import com.melmelix.bossfight.BossTest;
import com.melmelix.lostintime.FrozenOnIce;
import com.melmelix.registry.ModEntities;
import com.melmelix.world.ArtifactRegistry;
import com.melmelix.world.WorldCompat;
import com.melmelix.world.structure.IceCave;
import com.melmelix.world.structure.IceFormationPiece;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Stray;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * The Tesseract's ice cave: its location, the breakable wall at its mouth, the
 * spatial barrier across the mouth, and resetting the cave after the fight.
 */
@EventBusSubscriber(modid = "melmelix")
public final class TesseractCave {

    /**
     * Registry key under which the cave centre is recorded. When it is absent but "tesseract" is
     * placed, defeated() reports true.
     */
    public static final String CAVE = "tesseract_cave";
    /** Registry key set once the Red Skull has been beaten. */
    public static final String DEFEATED = "red_skull_defeated";
    public static final String LOCK_TAG = "melmelix_locked";
    /**
     * Set after retireFight has run once, so the cleanup never repeats.
     */
    private static final String RETIRED = "red_skull_fight_retired";

    /**
     * Offset of the arena centre from the cave centre.
     */
    private static final double
            ARENA_X = -9.5 + 3.0, ARENA_Z = -1.5 - 6.0;


    /**
     * Older fight flag. Both reset and retireFight drop it; while it is set, retireFight cleans up
     * the running fight.
     */
    private static final String OLD_ACTIVE = "red_skull_active";

    private static final String OLD_WON = "red_skull_cave_won";
    private TesseractCave() {}

    /**
     * Null when no cave is recorded, outside the test level; every caller here checks for null.
     */
    public static BlockPos centre(ServerLevel level) {
        // The boss test level uses its fixed origin
        if (BossTest.isTestLevel(level)) return BossTest.origin(BossTest.Boss.SPACE);
        ArtifactRegistry.Entry e = ArtifactRegistry.get(level).find(CAVE);
        return e == null ? null : e.pos;
    }

    /** Centre of the fight arena below the cave. */
    public static Vec3 arenaCentre(BlockPos c) {
        // Offsets work out to -6.5 and -7.5. A centre of (100, 64, 200) gives an arena at (93.5,
        // 40, 192.5).
        return new Vec3(c.getX() + ARENA_X, c.getY() - 24, c.getZ() + ARENA_Z);
    }

    /** True inside the cave's box. */
    public static boolean inCave(ServerLevel level, BlockPos pos) {
        // Only the overworld or the boss test level can hold the cave.
        if (level.dimension() != Level.OVERWORLD && !BossTest.isTestLevel(level)) return false;
        BlockPos c = centre(level);
        return c != null && IceCave.box(c).isInside(pos);
    }

    /** Records the Red Skull as defeated, once. */
    public static void castOut(MinecraftServer server) {
        // A null server is ignored.
        if (server == null) return;
        ArtifactRegistry r = ArtifactRegistry.get(server.overworld());
        if (r.isPlaced(DEFEATED)) return;
        BlockPos c = centre(server.overworld());
        // The flag needs a position, so BlockPos.ZERO stands in when no cave is recorded. The
        // isPlaced check makes later calls do nothing.
        r.placed(DEFEATED, Level.OVERWORLD, c == null ? BlockPos.ZERO : c);
    }

    /**
     * Defeated when the flag is set, or when the Tesseract is placed in a world that
     * has no cave recorded.
     */
    public static boolean defeated(MinecraftServer server) {
        // Unlike castOut, this expects a non-null server.
        ArtifactRegistry r = ArtifactRegistry.get(server.overworld());
        return r.isPlaced(DEFEATED)
                || (r.isPlaced("tesseract") && !r.isPlaced(CAVE));
    }

    // ---------------------------------------------------------- field protection

    /**
     * A player breaking the cave wall: cancelled when {@link FrozenOnIce} claims the break.
     */
    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (level.dimension() != Level.OVERWORLD) return;
        if (!(event.getPlayer() instanceof ServerPlayer sp)) return;
        // Flat overworlds have no cave wall, so breaks there are never touched.
        if (WorldCompat.flatOverworld(level.getServer())) return;
        BlockPos c = centre(level);
        if (c == null) return;
        if (!IceCave.inWall(c, event.getPos())) return;
        // The break goes ahead unless claimsBreak returns true.
        if (FrozenOnIce.claimsBreak(sp, level, c)) event.setCanceled(true);
    }

    /**
     * True when the ice at this position is part of the cave wall and the wall has been claimed.
     */
    public static boolean iceFalls(ServerLevel level, BlockPos pos) {
        if (level.dimension() != Level.OVERWORLD || WorldCompat.flatOverworld(level.getServer())) return false;
        BlockPos c = centre(level);
        return c != null && IceCave.inWall(c, pos)
                && FrozenOnIce.wallClaimed(level, c);
    }

    // --------------------------------------------------- the approach barrier

    /**
     * Raises or lowers the barrier across the cave mouth.
     */
    public static void ch3Barrier(ServerLevel level, BlockPos c, boolean up) {
        barrier(level, c, up);
    }

    static void barrier(ServerLevel level, BlockPos c, boolean up) {
        BlockPos m = c.offset(IceCave.MOUTH);
        // The block wall sits on this single z line.
        int z = m.getZ() + 1;       // one block in front of the mouth
        // A wall of barrier blocks across the mouth: placed only into air, removed only where it is barrier
        for (int x = m.getX() - 4; x <= m.getX() + 4; x++) {
            for (int y = m.getY() - 1; y <= m.getY() + 7; y++) {
                BlockPos p = new BlockPos(x, y, z);
                if (up && level.getBlockState(p).isAir()) {
                    level.setBlock(p, Blocks.BARRIER.defaultBlockState(), 3);
                } else if (!up && level.getBlockState(p).is(Blocks.BARRIER)) {
                    level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }
        // Any barrier entity near the mouth is removed before a new one is placed
        for (SpatialBarrierEntity old : level.getEntitiesOfClass(
                SpatialBarrierEntity.class, new AABB(m).inflate(10.0))) {
            // Clearing old entities first means repeated raises never stack barrier entities.
            old.discard();
        }
        if (up) {
            // Anyone standing on the line is moved back out of it first
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(m.getX() - 5, m.getY() - 1, z - 0.6, m.getX() + 5, m.getY() + 8, z + 1.6))) {
                // The box covers the wall line with some margin. Anyone caught in it keeps x and y
                // and is moved to z-1.5, the side toward lower z.
                e.teleportTo(e.getX(), e.getY(), z - 1.5);
            }
            SpatialBarrierEntity wall = new SpatialBarrierEntity(
                    ModEntities.SPATIAL_BARRIER.get(), level);
            // Centred in the mouth
            wall.moveTo(m.getX() + 0.5, m.getY() - 1.0, z + 0.5, 0f, 0f);
            // Nine wide, matching the block wall's width.
            wall.size(9f, 8f);
            level.addFreshEntity(wall);
            level.playSound(null, m, SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 2f, 0.6f);
        }
    }

    /** Puts the cave back for a new fight. */
    public static void reset(ServerLevel level) {
        BlockPos c = centre(level);
        if (c != null) {
            barrier(level, c, false);
            // A claimed wall is left as it is
            if (!FrozenOnIce.wallClaimed(level, c)) IceCave.rebuild(level, c);
        }
        // The flags are forgotten even when no cave is recorded.
        ArtifactRegistry.get(level).forget(DEFEATED);
        ArtifactRegistry.get(level).forget(OLD_ACTIVE);
        ArtifactRegistry.get(level).forget(OLD_WON);
        SkullDragonFight.forget(level.getServer());
        // Untagged strays and zombies around the cave are cleared
        if (c != null) {
            // Only mobs with no tags at all are removed, within 60 blocks of the centre. Tagged
            // strays and zombies stay.
            AABB box = new AABB(c).inflate(60.0);
            for (Entity e : level.getEntities((Entity) null, box,
                    e -> (e instanceof Stray
                            || e instanceof Zombie)
                            && e.getTags().isEmpty())) {
                e.discard();
            }
            // Fresh guards at the three halls
            for (int[] g : new int[][]{{15, -7, 14}, {6, -12, 18}, {-4, -17, 15}}) {
                // Offsets are relative to the cave centre, one per hall.
                IceFormationPiece.guards(level, c.offset(g[0], g[1], g[2]), level.random);
            }
        }
    }

    /**
     * One-time cleanup of a fight left running: removes its soldiers, bullets and
     * barriers, clears the alcove barrier blocks and drops the old fight flags.
     */
    @SubscribeEvent
    public static void retireFight(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Runs at most once per 100 ticks, when the game time leaves remainder 41.
        if (level.dimension() != Level.OVERWORLD || level.getGameTime() % 100L != 41L) return;
        ArtifactRegistry r = ArtifactRegistry.get(level);
        if (r.isPlaced(RETIRED)) return;
        BlockPos c = centre(level);
        // With no cave or no old active flag, it falls straight through to marking the retirement
        // done.
        if (c != null && r.isPlaced(OLD_ACTIVE)) {
            // Wait until the mouth's chunk and its entities are loaded
            BlockPos mid = c.offset(IceCave.MOUTH);
            // Returning before RETIRED is set means the check is retried at the next 100-tick
            // slot.
            if (!level.isLoaded(mid) || !level.areEntitiesLoaded(ChunkPos.asLong(mid))) return;
            // The search radius of 130 blocks covers the whole fight area around the centre.
            for (Entity e : level.getEntities((Entity) null, new AABB(c).inflate(130.0),
                    e -> e instanceof HydraSoldierEntity || e instanceof BulletEntity
                            || e instanceof SpatialBarrierEntity)) {
                e.discard();
            }
            barrier(level, c, false);
            // Barrier blocks in front of the alcove
            BlockPos a = c.offset(IceCave.ALCOVE);
            // A box 7 wide, 10 tall and 2 deep just in front of the alcove; only barrier blocks
            // are cleared.
            for (BlockPos p : BlockPos.betweenClosed(a.offset(-3, 0, 2), a.offset(3, 9, 3))) {
                if (level.getBlockState(p).is(Blocks.BARRIER)) level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
            }
            if (!FrozenOnIce.wallClaimed(level, c)) IceCave.rebuild(level, c);
        }
        r.forget(OLD_ACTIVE);
        r.forget(OLD_WON);
        // Marked even when there was nothing to clean, so this runs once per world.
        r.placed(RETIRED, Level.OVERWORLD, BlockPos.ZERO);
    }
}
