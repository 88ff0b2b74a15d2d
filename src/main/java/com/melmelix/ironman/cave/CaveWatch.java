package com.melmelix.ironman.cave;

import com.melmelix.ironman.story.InsurgentEntity;
import com.melmelix.ironman.story.IronManProgress;
import com.melmelix.ironman.workshop.CaveMentorEntity;
import com.melmelix.ironman.workshop.Workshop;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The guards' watch over a cave while a player is sealed in it. A warden stands behind the guard
 * post's iron door; every so often he opens it and looks into the chamber, and while he looks
 * (an alert) no work is done at the stands there. Striking him brings him to the door at once.
 * Blowing the rockfall open ends the watch. Also seats the mentor in the cell.
 */
@EventBusSubscriber(modid = "melmelix")
public final class CaveWatch {
    /** How long the guard looks in, in ticks. */
    private static final int LOOK_TICKS = 100;
    /** The quiet between two looks: at least this, plus up to as much again, in ticks. */
    private static final int QUIET_TICKS = 1200;

    /** One cave's watch: when the guard next looks in and until when he is looking. */
    private static final class Watch {
        long next;
        long until;
    }

    /** The watch of each cave, keyed by its origin. */
    private static final Map<BlockPos, Watch> WATCHES = new HashMap<>();
    /** Caves whose prison is known to be fitted. */
    private static final Set<BlockPos> FITTED = new HashSet<>();

    private CaveWatch() {}

    /** Whether the guard is looking into the cave chamber {@code pos} lies in. */
    public static boolean alert(ServerLevel level, BlockPos pos) {
        if (WATCHES.isEmpty() || level.dimension() != Level.OVERWORLD) return false;
        long now = level.getGameTime();
        Vec3 at = Vec3.atCenterOf(pos);
        for (Map.Entry<BlockPos, Watch> e : WATCHES.entrySet()) {
            if (e.getValue().until > now && IronCave.inChamber(e.getKey(), at)) return true;
        }
        return false;
    }

    /** A player struck the warden: he comes to the door and looks in at once. */
    public static void struck(ServerPlayer player, InsurgentEntity warden) {
        ServerLevel level = player.serverLevel();
        for (Map.Entry<BlockPos, Watch> e : WATCHES.entrySet()) {
            if (warden.distanceToSqr(Vec3.atCenterOf(IronCave.guardSpawn(e.getKey()))) > 36) continue;
            warden.getLookControl().setLookAt(player);
            if (e.getValue().until <= level.getGameTime()) look(level, e.getKey(), e.getValue());
            return;
        }
    }

    /** The rockfall of the cave at {@code origin} was blown: the watch is over and its guard gone. */
    public static void onBlown(ServerPlayer player, BlockPos origin, boolean first) {
        WATCHES.remove(origin);
        ServerLevel level = player.serverLevel();
        door(level, IronCave.guardDoor(origin), false);
        for (InsurgentEntity w : wardens(level, origin)) w.discard();
    }

    /** Seats the mentor at his spot in the cave at {@code origin}, unless one already sits there. */
    public static void ensureMentor(ServerLevel level, BlockPos origin) {
        BlockPos spot = IronCave.mentorSpot(origin);
        if (!level.getEntitiesOfClass(CaveMentorEntity.class, new AABB(spot).inflate(3)).isEmpty()) return;
        CaveMentorEntity mentor = new CaveMentorEntity(Workshop.CAVE_MENTOR.get(), level);
        mentor.moveTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, 0f, 0f);
        mentor.setYHeadRot(0f);
        mentor.setYBodyRot(0f);
        level.addFreshEntity(mentor);
    }

    /** Once a second: keep a guard at every cave a sealed player is in, and run his looks. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (event.getServer().getTickCount() % 20 != 0) return;
        ServerLevel level = event.getServer().overworld();
        long now = level.getGameTime();
        Set<BlockPos> manned = new HashSet<>();
        for (ServerPlayer p : event.getServer().getPlayerList().getPlayers()) {
            if (p.level() != level || !IronManProgress.of(p).has(8)) continue;
            for (BlockPos origin : IronCave.origins(event.getServer())) {
                if (!IronCave.inChamber(origin, p.position()) || !manned.add(origin)) continue;
                if (!FITTED.contains(origin) && IronCave.retrofit(level, origin)) FITTED.add(origin);
                guard(level, origin);
                ensureMentor(level, origin);
                Watch w = WATCHES.computeIfAbsent(origin, o -> {
                    Watch n = new Watch();
                    n.next = now + QUIET_TICKS;
                    return n;
                });
                if (w.until <= now && w.next <= now) look(level, origin, w);
            }
        }
        // The door shuts again once the look is over; caves nobody is sealed in are let go.
        WATCHES.entrySet().removeIf(e -> {
            if (e.getValue().until <= now) door(level, IronCave.guardDoor(e.getKey()), false);
            return !manned.contains(e.getKey()) && e.getValue().until <= now;
        });
    }

    /** The guard opens his door and looks in; players in the chamber are warned. */
    private static void look(ServerLevel level, BlockPos origin, Watch w) {
        long now = level.getGameTime();
        w.until = now + LOOK_TICKS;
        w.next = w.until + QUIET_TICKS + level.getRandom().nextInt(QUIET_TICKS);
        BlockPos door = IronCave.guardDoor(origin);
        door(level, door, true);
        level.playSound(null, door, SoundEvents.IRON_DOOR_OPEN, SoundSource.BLOCKS, 1.0f, 0.9f);
        for (ServerPlayer p : level.players()) {
            if (IronCave.inChamber(origin, p.position())) {
                p.displayClientMessage(Component.translatable("message.melmelix.cave.guard")
                        .withStyle(ChatFormatting.RED), true);
            }
        }
    }

    /** Keeps one warden standing behind the guard post door, facing it. */
    private static void guard(ServerLevel level, BlockPos origin) {
        if (!wardens(level, origin).isEmpty()) return;
        BlockPos at = IronCave.guardSpawn(origin);
        InsurgentEntity w = new InsurgentEntity(Workshop.INSURGENT.get(), level);
        w.setWarden(true);
        // The door is to the west of where he stands.
        w.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 90f, 0f);
        w.setYHeadRot(90f);
        w.setYBodyRot(90f);
        level.addFreshEntity(w);
    }

    private static java.util.List<InsurgentEntity> wardens(ServerLevel level, BlockPos origin) {
        return level.getEntitiesOfClass(InsurgentEntity.class,
                new AABB(IronCave.guardSpawn(origin)).inflate(4), InsurgentEntity::warden);
    }

    /** Opens or shuts both halves of the door at {@code pos}; anything else is left alone. */
    private static void door(ServerLevel level, BlockPos pos, boolean open) {
        if (!level.isLoaded(pos)) return;
        for (BlockPos p : new BlockPos[] {pos, pos.above()}) {
            BlockState s = level.getBlockState(p);
            if (!(s.getBlock() instanceof DoorBlock)) continue;
            if (s.getValue(DoorBlock.OPEN) != open) level.setBlock(p, s.setValue(DoorBlock.OPEN, open), 18);
        }
    }
}
