package com.melmelix.hydra;

import com.melmelix.bossfight.BossFights;
import com.melmelix.bossfight.BossTest;
import com.melmelix.container.ContainerEntity;
import com.melmelix.container.ContainerKind;
import com.melmelix.quest.QuestLog;
import com.melmelix.registry.ModEntities;
import com.melmelix.world.ArtifactRegistry;
import com.melmelix.world.WorldCompat;
import com.melmelix.world.structure.IceCave;
import com.melmelix.world.structure.IceFormationPiece;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Stray;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.joml.Vector3f;

/**
 * The Red Skull boss fight in the tesseract's ice cave. Breaking the cave wall while the
 * tesseract still floats at its seal shatters the seal, and the skull appears after a short
 * delay. The fight ends when the skull is defeated, or is called off once every fighter has
 * died or left, after which the cave is rebuilt.
 */
@EventBusSubscriber(modid = "melmelix")
public final class RedSkullFight {

    public static final String CAVE = "tesseract_cave";
    public static final String ACTIVE = "red_skull_active";
    public static final String DEFEATED = "red_skull_defeated";
    /** Tag put on the tesseract once its seal has shattered. */
    public static final String LOCK_TAG = "melmelix_locked";

    /** Ticks from the seal shattering to the skull appearing. */
    private static final int BREAK_DELAY = 30;

    /** Fight id handed to {@link BossFights}. */
    public static final String FIGHT = "red_skull";

    /**
     * The fight is kept inside a cylinder around the boss room, offset from the cave centre,
     * between {@link #ARENA_LOW} and {@link #ARENA_HIGH} relative to it.
     */
    private static final double ARENA_X = -6.5, ARENA_Z = -7.5, ARENA_R = 15.5;
    private static final double ARENA_LOW = -28, ARENA_HIGH = -7;
    /** Where fighters who leave the arena are put back, relative to the cave centre. */
    private static final BlockPos KEPT_OUT = new BlockPos(-7, -21, 9);
    /** Offense values handed to {@link BossFights} for the kept fight. */
    public static final double OFFENSE = 0.90, OFFENSE_CAP = 3.30;

    /** Z offset of the alcove barrier's front face from the alcove anchor. */
    private static final double ALCOVE_FRONT = 4.08;
    /** Half-width of the alcove barrier. */
    private static final int ALCOVE_HALF = 3;

    /** Ticks until the skull appears; negative = no start pending. */
    private static int startIn = -1;
    /** Consecutive ticks the active fight has had no skull. */
    private static int absent;
    /** The dimension the fight started in. */
    private static ResourceKey<Level> startDim = Level.OVERWORLD;
    /** Whether the once-per-start check for a leftover active fight has run. */
    private static boolean checked;

    private RedSkullFight() {}

    /**
     * The cave's anchor: in a {@link BossTest trial} the test origin, otherwise the
     * registered cave position (null if there is none).
     */
    public static BlockPos centre(ServerLevel any) {
        if (BossTest.isTestLevel(any)) {
            return BossTest.origin(BossTest.Boss.SPACE);
        }
        ArtifactRegistry.Entry e = ArtifactRegistry.get(any).find(CAVE);
        return e == null ? null : e.pos;
    }

    /** Is {@code level} a world the arena runs in? Only the overworld and a trial's test level. */
    private static boolean arenaWorld(ServerLevel level) {
        return level.dimension() == Level.OVERWORLD || BossTest.isTestLevel(level);
    }

    /**
     * Does the fight belong in {@code level}? Only in the world it started in, as recorded
     * with the active flag, falling back to the remembered start dimension.
     */
    private static boolean fightHere(ServerLevel level) {
        ArtifactRegistry.Entry e = ArtifactRegistry.get(level).find(ACTIVE);
        // An entry with a null position is not trusted for its dimension; startDim is used
        // instead, which is the overworld unless a seal shattered since the last reset.
        ResourceKey<Level> dim = e != null && e.pos != null ? e.dimension : startDim;
        return level.dimension().equals(dim);
    }

    /** Centre of the arena floor for the cave at {@code c}. */
    public static Vec3 arenaCentre(BlockPos c) {
        return new Vec3(c.getX() + ARENA_X, c.getY() - 24, c.getZ() + ARENA_Z);
    }

    /** Does {@code pos} sit inside the cave's bounds in {@code level}? */
    public static boolean inCave(ServerLevel level, BlockPos pos) {
        if (!arenaWorld(level)) return false;
        BlockPos c = centre(level);
        return c != null && IceCave.box(c).isInside(pos);
    }

    /** Is the skull fight marked active? */
    public static boolean active(ServerLevel any) {
        return ArtifactRegistry.get(any).isPlaced(ACTIVE);
    }

    /** Is a skull start counting down? */
    public static boolean pending() {
        return startIn >= 0;
    }

    /**
     * Test hook: shatter the seal as if the wall had been broken, spawning a tesseract at the
     * seal first if there is none. Returns false when there is no cave or a fight is already
     * running or pending.
     */
    public static boolean testStart(ServerLevel level) {
        BlockPos c = centre(level);
        if (c == null || active(level) || startIn >= 0) return false;

        ContainerEntity t = tesseract(level);
        if (t == null) {
            t = ContainerEntity.spawn(level, ContainerKind.TESSERACT,
                    Vec3.atCenterOf(c.offset(IceCave.SEAL)).subtract(0, 0.35, 0), true);
            level.addFreshEntity(t);
        }
        crumble(level, c, t);
        return true;
    }

    /** Test hook: call the fight off and lower the alcove barrier. */
    public static void testRestore(ServerLevel level) {
        callOff(level, false);
        BlockPos c = centre(level);
        if (c != null) alcove(level, c, false);
    }

    /**
     * Reseal the cave when its tesseract is gone, the skull is not defeated and no fight
     * is running.
     */
    public static void restoreSeal(ServerLevel level) {
        BlockPos c = centre(level);
        if (c != null && tesseract(level) == null && !defeated(level.getServer()) && !active(level)) {
            reseal(level, c);
        }
    }

    /**
     * Should a called-off fight reseal the cave with the tesseract? Not while the tesseract
     * is held; in a space trial only while the skull is undefeated.
     */
    private static boolean sealedHome(ServerLevel level) {
        // While the tesseract is held it is not put back at the seal; the cave is only rebuilt.
        if (BossTest.held("tesseract")) return false;
        return !BossTest.test(level, BossTest.Boss.SPACE) || !defeated(level.getServer());
    }

    /** Has the skull been defeated, or is the tesseract registered without its cave? */
    public static boolean defeated(MinecraftServer server) {
        ArtifactRegistry r = ArtifactRegistry.get(server.overworld());
        // A registered tesseract without a cave entry also counts as defeated.
        return r.isPlaced(DEFEATED) || (r.isPlaced("tesseract") && !r.isPlaced(CAVE));
    }

    /** The tesseract container around this cave in {@code level}, if any. */
    public static ContainerEntity tesseract(ServerLevel level) {
        BlockPos c = centre(level);
        if (c == null) return null;
        List<ContainerEntity> all = level.getEntitiesOfClass(ContainerEntity.class,
                new AABB(IceCave.box(c).getCenter()).inflate(48),
                e -> e.kind() == ContainerKind.TESSERACT);
        // Only the first tesseract within 48 blocks of the cave box centre is returned; which one
        // comes first when there are several is not chosen here.
        return all.isEmpty() ? null : all.get(0);
    }

    /** The cave's skull, if one is around and not set free. */
    private static RedSkullBoss boss(ServerLevel level) {
        BlockPos c = centre(level);
        if (c == null) return null;
        List<RedSkullBoss> all = level.getEntitiesOfClass(RedSkullBoss.class,
                new AABB(c).inflate(120), b -> !b.free());
        return all.isEmpty() ? null : all.get(0);
    }

    /** A player breaking the cave wall while the tesseract floats at its seal shatters the seal instead. */
    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || level.dimension() != Level.OVERWORLD
                || !(event.getPlayer() instanceof ServerPlayer player)
                || WorldCompat.flatOverworld(level.getServer())) return;
        BlockPos c = centre(level);
        if (c == null || !IceCave.inWall(c, event.getPos()) || active(level) || startIn >= 0
                || ArtifactRegistry.get(level).isPlaced(DEFEATED)) return;
        ContainerEntity t = tesseract(level);
        // A tesseract with gravity has already fallen from its seal, so breaking the wall then is
        // an ordinary block break.
        if (t != null && t.isNoGravity()) {
            // Cancelling keeps the targeted block in place; crumble then clears the wall blocks
            // inside its ball and shaft itself.
            event.setCanceled(true);
            QuestLog.iceBroken(player);
            crumble(level, c, t);
        }
    }

    /**
     * Would breaking the wall at {@code pos} shatter the seal? True while the skull is
     * undefeated, no fight is running or pending, and the tesseract still floats at its seal.
     */
    public static boolean iceFalls(ServerLevel level, BlockPos pos) {
        if (level.dimension() != Level.OVERWORLD || WorldCompat.flatOverworld(level.getServer())) return false;
        BlockPos c = centre(level);
        if (c == null || !IceCave.inWall(c, pos) || active(level) || startIn >= 0
                || ArtifactRegistry.get(level).isPlaced(DEFEATED)) return false;
        ContainerEntity t = tesseract(level);
        return t != null && t.isNoGravity();
    }

    /**
     * The seal shatters: the ice around the seal and the shaft below it down to the arena
     * floor turn to air, the tesseract drops, and the skull's countdown starts.
     */
    private static void crumble(ServerLevel level, BlockPos c, ContainerEntity t) {
        BlockPos seal = c.offset(IceCave.SEAL);
        int floor = c.getY() - 24;
        // A ball of radius 3.3 around the seal, plus a shaft of radius 2.4 down to the floor.
        for (BlockPos p : BlockPos.betweenClosed(seal.offset(-4, floor - seal.getY(), -4), seal.offset(4, 4, 4))) {
            double dx = p.getX() - seal.getX(), dy = p.getY() - seal.getY(), dz = p.getZ() - seal.getZ();
            boolean ball = dx * dx + dy * dy + dz * dz <= 3.3 * 3.3;
            // 5.76 is 2.4 squared; the shaft covers only z offsets of -2.5 and above, so the wall
            // on the far side of the seal stays standing.
            boolean chute = dx * dx + dz * dz <= 5.76 && p.getY() >= floor && dz >= -2.5;
            // Air is skipped so particles and sounds come only from blocks that really break; flag
            // 3 updates neighbours and sends the change to clients.
            if ((ball || chute) && IceCave.inWall(c, p) && !level.getBlockState(p).isAir()) {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, level.getBlockState(p)),
                        p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5, 4, 0.3, 0.3, 0.3, 0.05);
                level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
            }
        }
        level.playSound(null, seal, SoundEvents.GLASS_BREAK, SoundSource.BLOCKS, 3f, 0.5f);
        level.playSound(null, seal, SoundEvents.POWDER_SNOW_BREAK, SoundSource.BLOCKS, 3f, 0.6f);
        level.playSound(null, seal, SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 2f, 1.4f);
        // The tesseract falls from its seal and is marked as locked.
        t.setNoGravity(false);
        // This tag lets other code tell a tesseract whose seal has shattered from one still
        // sealed.
        t.addTag(LOCK_TAG);
        startIn = BREAK_DELAY;
        // startDim is recorded with the countdown because the active entry that fightHere reads is
        // written only once the skull appears.
        startDim = level.dimension();
    }

    @SubscribeEvent
    public static void onTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !arenaWorld(level)) return;
        BlockPos c = centre(level);

        // This runs once per server start, on the first overworld tick, because the active flag is
        // saved with the world while the skull's countdown and absence counter are not; a fight
        // left active across a restart would otherwise be kept with no way to finish cleanly.
        if (!checked && level.dimension() == Level.OVERWORLD) {
            checked = true;
            // A fight still marked active after a restart is called off, or forgotten if it isn't this world's.
            if (active(level)) {
                if (c != null && fightHere(level)) callOff(level, false);
                else ArtifactRegistry.get(level).forget(ACTIVE);
            }
        }
        if (c == null) return;
        // The countdown and the active fight belong to one world only; without this check every
        // arena world, a trial level included, would decrement startIn and keep the arena, so the
        // skull could spawn twice or in the wrong world.
        if ((active(level) || startIn >= 0) && !fightHere(level)) return;   // one fight, one world

        // The countdown after the seal shatters; the skull appears when it runs out.
        if (startIn >= 0 && --startIn < 0) begin(level, c);

        if (active(level)) {
            RedSkullBoss skull = boss(level);
            // Keep the fight inside the arena; anyone who strays out is put back at KEPT_OUT.
            BossFights.keep(FIGHT, level, new Vec3(c.getX() + ARENA_X, c.getY(), c.getZ() + ARENA_Z), ARENA_R)
                    .height(c.getY() + ARENA_LOW, c.getY() + ARENA_HIGH)
                    .ejectTo(Vec3.atBottomCenterOf(c.offset(KEPT_OUT)))
                    .boss(skull)
                    .offense(OFFENSE, OFFENSE_CAP);
            // A skull missing for more than 60 ticks calls the fight off.
            absent = skull == null ? absent + 1 : 0;
            if (absent > 60) callOff(level, false);
            return;
        }

        BossFights.end(FIGHT);
        if (level.dimension() != Level.OVERWORLD) return;

        // While the skull is undefeated, the cave hums to players near its entrance.
        if (level.getGameTime() % 50 == 0 && !ArtifactRegistry.get(level).isPlaced(DEFEATED) && !BossTest.held("tesseract")) {
            BlockPos mouth = c.offset(IceCave.ENTRANCE).above();
            boolean near = level.players().stream().anyMatch(
                    p -> p.position().distanceToSqr(Vec3.atCenterOf(mouth)) < 676);
            if (near) {
                level.playSound(null, mouth, SoundEvents.BEACON_AMBIENT, SoundSource.AMBIENT, 1.3f, 0.55f);
                if (level.random.nextInt(3) == 0) {
                    level.playSound(null, mouth, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.AMBIENT, 1.0f, 0.5f);
                }
            }
        }
    }

    /** The skull appears at the cave mouth, the barrier goes up and the fight is marked active. */
    private static void begin(ServerLevel level, BlockPos c) {
        // If a skull is already there, none is added and the fight is not marked active, which
        // keeps one skull per cave.
        if (boss(level) != null) return;
        Vec3 at = IceCave.vec(c, IceCave.MOUTH).add(0, 0, -2);
        RedSkullBoss skull = new RedSkullBoss(ModEntities.RED_SKULL_BOSS.get(), level);
        skull.moveTo(at.x, at.y, at.z, 180f, 0f);
        skull.setYHeadRot(180f);
        skull.yBodyRot = 180f;
        skull.cave(c);
        level.addFreshEntity(skull);

        barrier(level, c, true);
        // The active entry stores this dimension and the cave position; fightHere reads the
        // dimension back from it.
        ArtifactRegistry.get(level).placed(ACTIVE, level.dimension(), c);
        absent = 0;
    }

    /**
     * The barrier across the cave mouth: a flat wall of barrier blocks plus a visible
     * barrier entity, raised or lowered.
     */
    private static void barrier(ServerLevel level, BlockPos c, boolean up) {
        BlockPos m = c.offset(IceCave.MOUTH);
        int z = m.getZ() + 1;
        for (int x = m.getX() - 4; x <= m.getX() + 4; x++) {
            for (int y = m.getY() - 1; y <= m.getY() + 7; y++) {
                BlockPos p = new BlockPos(x, y, z);
                // Only air becomes barrier, and only barrier becomes air on lowering, so solid
                // cave blocks in the plane survive both.
                if (up && level.getBlockState(p).isAir()) {
                    level.setBlock(p, Blocks.BARRIER.defaultBlockState(), 3);
                } else if (!up && level.getBlockState(p).is(Blocks.BARRIER)) {
                    level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }
        // Clear any existing barrier walls here before maybe installing a fresh one.
        for (Entity e : level.getEntitiesOfClass(SpatialBarrierEntity.class, new AABB(m).inflate(10))) {
            e.discard();
        }
        if (up) {
            // Anyone standing in the barrier's plane is moved to the near side of it.
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(m.getX() - 5, m.getY() - 1, z - 0.6, m.getX() + 5, m.getY() + 8, z + 1.6))) {
                // People standing in the plane are moved 1.5 blocks to the near side, so no one
                // gets shut inside the barrier blocks.
                e.teleportTo(e.getX(), e.getY(), z - 1.5);
            }
            SpatialBarrierEntity wall = new SpatialBarrierEntity(ModEntities.SPATIAL_BARRIER.get(), level);
            wall.moveTo(m.getX() + 0.5, m.getY() - 1.0, z + 0.5, 0, 0);
            wall.size(9f, 8f);
            level.addFreshEntity(wall);
            level.playSound(null, m, SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 2f, 0.6f);
        }
    }

    /** Raise or lower the barrier across the spatial alcove; lowering it shatters with a burst. */
    public static void alcove(ServerLevel level, BlockPos c, boolean up) {
        BlockPos a = c.offset(IceCave.ALCOVE);
        for (int x = a.getX() - ALCOVE_HALF; x <= a.getX() + ALCOVE_HALF; x++) {
            for (int y = a.getY(); y <= a.getY() + 9; y++) {
                for (int z = a.getZ() + 2; z <= a.getZ() + 3; z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    if (up && level.getBlockState(p).isAir()) {
                        level.setBlock(p, Blocks.BARRIER.defaultBlockState(), 3);
                    } else if (!up && level.getBlockState(p).is(Blocks.BARRIER)) {
                        level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
                    }
                }
            }
        }
        // Clear any existing barrier wall before maybe installing a fresh one.
        double front = a.getZ() + ALCOVE_FRONT;
        // This box sits near the alcove front face, so the mouth barrier's entity is left alone.
        for (Entity e : level.getEntitiesOfClass(SpatialBarrierEntity.class,
                new AABB(a.getX() - 1, a.getY() - 1, front - 1, a.getX() + 2, a.getY() + 2, front + 3))) {
            e.discard();
        }
        Vec3 mid = new Vec3(a.getX() + 0.5, a.getY() + 3, front);
        if (up) {
            // Anyone but the skull inside the alcove is moved out in front of the barrier.
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(a.getX() - 4, a.getY() - 1, a.getZ() - 3, a.getX() + 5, a.getY() + 10, front + 0.6),
                    e2 -> !(e2 instanceof RedSkullBoss))) {
                e.teleportTo(e.getX(), Math.max(e.getY(), a.getY()), front + 1.5);
            }
            SpatialBarrierEntity wall = new SpatialBarrierEntity(ModEntities.SPATIAL_BARRIER.get(), level);
            wall.moveTo(a.getX() + 0.5, a.getY(), front, 0, 0);
            wall.size(7f, 10f);
            level.addFreshEntity(wall);
            level.playSound(null, mid.x, mid.y, mid.z, SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 2f, 0.7f);
        } else {
            level.playSound(null, mid.x, mid.y, mid.z, SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 2f, 0.6f);
            level.playSound(null, mid.x, mid.y, mid.z, SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 2f, 0.6f);
            level.sendParticles(new DustParticleOptions(new Vector3f(0.45f, 0.75f, 1.0f), 2.0f),
                    mid.x, mid.y, mid.z, 80, 2.5, 2.5, 0.2, 0);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, mid.x, mid.y, mid.z, 40, 2.5, 2.5, 0.2, 0.3);
        }
    }

    /** The skull is defeated: lower both barriers, end the fight, record the win and tell nearby players. */
    public static void won(ServerLevel level) {
        BlockPos c = centre(level);
        if (c != null) {
            barrier(level, c, false);
            alcove(level, c, false);
        }
        ArtifactRegistry r = ArtifactRegistry.get(level);
        r.forget(ACTIVE);
        QuestLog.slainBy(level.getServer(), "red_skull", "red_skull");
        BossFights.end(FIGHT);
        startDim = Level.OVERWORLD;
        // In a trial the fight state is still cleared, but no defeat is saved and no players are
        // told.
        if (BossTest.test(level, BossTest.Boss.SPACE)) return;   // a trial win is not recorded
        // With no cave the defeat is recorded at BlockPos.ZERO, and every player in the level is
        // told.
        r.placed(DEFEATED, level.dimension(), c == null ? BlockPos.ZERO : c);
        for (ServerPlayer p : level.players()) {
            // 14400 is 120 squared, so players within 120 blocks of the cave centre are told.
            if (c == null || p.position().distanceToSqr(Vec3.atCenterOf(c)) < 14400) {
                p.sendSystemMessage(Component.translatable("message.melmelix.red_skull.won")
                        .withStyle(ChatFormatting.AQUA));
            }
        }
    }

    /**
     * Call the fight off: discard the skull, soldiers, bullets, barrier walls and tesseract,
     * lower the mouth barrier, and rebuild the cave (resealing it with the tesseract when it
     * belongs home). Optionally tells nearby players.
     */
    public static void callOff(ServerLevel level, boolean announce) {
        BlockPos c = centre(level);
        // Only the fight's own world (or a non-arena world) clears the fight state.
        if (fightHere(level) || !arenaWorld(level)) {
            startIn = -1;
            startDim = Level.OVERWORLD;
            ArtifactRegistry.get(level).forget(ACTIVE);
            BossFights.end(FIGHT);
        }
        // The fight state above is cleared even when there is no cave, so a missing cave never
        // leaves the fight stuck as active.
        if (c == null) return;

        AABB box = new AABB(c).inflate(130);
        // The box is inflated by 130 blocks, wider than the 120 used to find the skull, so a skull
        // that strayed near that edge is also swept up.
        for (Entity e : level.getEntities((Entity) null, box,
                e -> e instanceof RedSkullBoss || e instanceof HydraSoldierEntity
                        || e instanceof BulletEntity || e instanceof SpatialBarrierEntity
                        || (e instanceof ContainerEntity ce && ce.kind() == ContainerKind.TESSERACT))) {
            e.discard();
        }
        barrier(level, c, false);
        // A trial level is never rebuilt or resealed here; the trial sets up its own cave.
        if (!BossTest.isTestLevel(level)) {
            if (sealedHome(level)) reseal(level, c);
            else IceCave.rebuild(level, c);
        }
        if (announce) {
            for (ServerPlayer p : level.players()) {
                if (p.position().distanceToSqr(Vec3.atCenterOf(c)) < 14400) {
                    p.sendSystemMessage(Component.translatable("message.melmelix.red_skull.reset")
                            .withStyle(ChatFormatting.DARK_AQUA));
                }
            }
        }
    }

    /** Rebuild the cave and put a tesseract back at its seal, registering it there as its home. */
    private static void reseal(ServerLevel level, BlockPos c) {
        IceCave.rebuild(level, c);
        BlockPos seal = c.offset(IceCave.SEAL);
        level.addFreshEntity(ContainerEntity.spawn(level, ContainerKind.TESSERACT,
                Vec3.atCenterOf(seal).subtract(0, 0.35, 0), true));
        ArtifactRegistry r = ArtifactRegistry.get(level);
        r.placed("tesseract", level.dimension(), seal);
        r.placed("tesseract_home", level.dimension(), seal);
    }

    /**
     * Reset the fight: call it off, forget the defeat and the dragon fight's record, sweep
     * untagged strays and zombies around the cave, and respawn its guards.
     */
    public static void reset(ServerLevel level) {
        BlockPos c = centre(level);
        callOff(level, false);
        // The defeat is forgotten after callOff, so callOff still chose between resealing and
        // rebuilding using the old record.
        ArtifactRegistry.get(level).forget(DEFEATED);
        SkullDragonFight.forget(level.getServer());

        if (c != null) {
            AABB box = new AABB(c).inflate(60);
            for (Entity e : level.getEntities((Entity) null, box,
                    e -> (e instanceof Stray || e instanceof Zombie) && e.getTags().isEmpty())) {
                e.discard();
            }
            // Respawn the guard groups at their fixed spots.
            for (int[] g : new int[][]{{15, -7, 14}, {6, -12, 18}, {-4, -17, 15}}) {
                IceFormationPiece.guards(level, c.offset(g[0], g[1], g[2]), level.random);
            }
        }
    }

    /** Is this player in the fight's world and within 90 blocks of the cave centre? */
    private static boolean fighting(ServerPlayer p, ServerLevel level) {
        BlockPos c = centre(level);
        return c != null && p.level() == level
                && p.position().distanceToSqr(Vec3.atCenterOf(c)) < 8100;  // 90-block sphere
    }

    /**
     * A fighter's death: if others still fight on, the fallen one is handed to
     * {@link BossFights#fellFightingOn}; otherwise the fight is called off.
     */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !(p.level() instanceof ServerLevel level)) return;
        if (!arenaWorld(level) || (!active(level) && startIn < 0)) return;
        if (!fightHere(level)) return;            // another world's death never touches this fight
        if (!fighting(p, level)) return;          // outside the fight's sphere
        if (othersFighting(p, level)) {
            BossFights.fellFightingOn(p);
        } else {
            callOff(level, true);
        }
    }

    /**
     * Is anyone besides {@code exempt} still fighting? Asks the running {@link BossFights}
     * fight if there is one in this level, otherwise checks for living, non-exempt players
     * within 90 blocks of the cave centre.
     */
    private static boolean othersFighting(ServerPlayer exempt, ServerLevel level) {
        BossFights.Fight f = BossFights.get(FIGHT);
        // While a kept fight runs in this level it decides who still fights; the distance check
        // below applies only when there is none.
        if (f != null && f.in(level)) return f.fightsOn(exempt);
        BlockPos c = centre(level);
        return c != null && level.players().stream().anyMatch(o ->
                o != exempt && o.isAlive() && !BossFights.exempt(o)
                        && o.position().distanceToSqr(Vec3.atCenterOf(c)) < 8100);  // 90-block sphere
    }

    /**
     * A fighter abandons the fight: treated as leaving it. Returns true when the player was
     * fighting a running or pending fight.
     */
    public static boolean abandon(ServerPlayer p) {
        if (!(p.level() instanceof ServerLevel level)) return false;
        if (!arenaWorld(level) || (!active(level) && startIn < 0)) return false;
        if (!fightHere(level) || !fighting(p, level)) return false;
        left(p, level);
        return true;
    }

    /** A fighter left: the fight is called off only if nobody else is still fighting. */
    private static void left(ServerPlayer p, ServerLevel level) {
        // Because this check is repeated here, left is harmless when called after the fight has
        // already ended.
        if (!active(level) && startIn < 0) return;
        if (!othersFighting(p, level)) callOff(level, false);
    }

    /** A player leaving the fight's world while a fight is running or pending counts as leaving it. */
    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        ServerLevel from = p.server.getLevel(event.getFrom());
        // fightHere is judged on the world being left, since the player is already in the new one.
        if (from == null || !arenaWorld(from) || !fightHere(from)) return;
        BlockPos c = centre(from);
        if (c == null || (!active(from) && startIn < 0)) return;
        left(p, from);
    }

    /** Logging out releases the player from the skull's suspension and, for a fighter, counts as leaving. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // The player is always released from suspension, even if no fight is running.
        if (event.getEntity() instanceof ServerPlayer sp) {
            RedSkullBoss.unsuspend(sp);
        }
        if (!(event.getEntity() instanceof ServerPlayer p) || !(p.level() instanceof ServerLevel level)) return;
        if (!arenaWorld(level) || !fightHere(level) || !fighting(p, level)) return;
        left(p, level);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // All static state is reset on stop, so a world loaded later on the same server process
        // starts clean and the leftover check runs again.
        checked = false;
        RedSkullBoss.SUSPENDED.clear();
        startIn = -1;
        startDim = Level.OVERWORLD;
        absent = 0;
    }
}
