package com.melmelix.lostintime;

import com.melmelix.cast.CastEntity;
import com.melmelix.cast.CastRole;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.helicarrier.HubArrival;
import com.melmelix.story.ChapterProgress;
import com.melmelix.world.structure.IceCave;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The Ice Cave's legacy mode: a frozen super soldier on the dais and a
 * touchable echo, for players who reached the cave but have not yet been
 * sent on to the bridge.
 */
@EventBusSubscriber(modid = "melmelix")
public final class FrozenLegacy {

    private FrozenLegacy() {}

    /** Tag carried by the frozen soldier. */
    static final String FROZEN_TAG = "ib_ch3_frozen";

    /** Ticks the cave may stand empty before it is put back. */
    private static final int RELIC_EMPTIES = 100;

    /** Players waiting to be sent to the bridge, keyed to the server tick they are due. */
    private static final Map<UUID, Integer> PENDING = new HashMap<>();

    /** Consecutive ticks the cave sat empty, while we still own it. */
    private static int emptyFor;

    private static UUID soldierId;

    /**
     * A player belongs to legacy mode when the cave flag is set and the bridge flag is not; send()
     * sets the bridge flag, so each player is sent only once.
     */
    static boolean belongs(ServerPlayer p) {
        long f = ChapterProgress.flags(p);
        return (f & 0x1000000000L) != 0L
                && (f & 0x2000000000L) == 0L;
    }

    /**
     * Called when players come back to the overworld: dresses the cave if
     * it is idle, otherwise queues them to be sent to the bridge.
     */
    public static void onReturned(List<ServerPlayer> players) {
        if (players == null || players.isEmpty()) return;
        // All players are assumed to be on one server; the first one supplies it and the
        // overworld.
        MinecraftServer server = players.get(0).server;
        ServerLevel level = server.overworld();
        BlockPos c = FrozenOnIce.centre(level);
        // Only an idle cave is dressed and only legacy mode greets players; any other mode, or no
        // cave found, falls through to the queue below.
        if (c != null && (FrozenOnIce.mode == FrozenOnIce.Mode.IDLE
                || FrozenOnIce.mode == FrozenOnIce.Mode.LEGACY)) {
            // A failed dress leaves the mode unchanged, so the next return tries again.
            if (FrozenOnIce.mode == FrozenOnIce.Mode.IDLE && !dress(level, c)) {
                // The cave could not be dressed: send them on shortly instead.
                int at = server.getTickCount() + 60;
                for (ServerPlayer p : players) PENDING.put(p.getUUID(), at);
                return;
            }
            // Already in legacy mode: just tell those in the overworld.
            for (ServerPlayer p : players) {
                if (p.level() == level) {
                    p.displayClientMessage(Component.translatable(
                            "message.melmelix.lostintime.back_in_cave")
                            .withStyle(ChatFormatting.AQUA), true);
                }
            }
            return;
        }
        // Reached when the cave is missing or busy in another mode; these players skip the cave
        // and go straight to the bridge.
        int at = server.getTickCount() + 60;
        for (ServerPlayer p : players) PENDING.put(p.getUUID(), at);
    }

    /** Builds the legacy room around the seal; false unless the cave is idle. */
    static boolean dress(ServerLevel level, BlockPos c) {
        // Guard repeated here because forceDress and other callers may reach this directly.
        if (FrozenOnIce.mode != FrozenOnIce.Mode.IDLE) return false;
        FrozenOnIce.CaveData d = FrozenOnIce.CaveData.get(level);
        // Whether the wall was already broken is stored so that putting the cave back can restore
        // the same state.
        boolean broken = FrozenOnIce.wallBroken(level, c);
        d.wasBroken = broken;
        d.hidReal = false;
        // Any existing sealed soldier is retired and the wall crumbled before the legacy soldier
        // appears, so two soldiers never show at once.
        FrozenOnIce.retireSealed(level, c);
        if (!broken) {
            FrozenOnIce.crumble(level, c, false);
        }
        // Remove any leftover echoes and soldiers before placing new ones.
        FrozenOnIce.discardEchoes(level, c);
        clear(level, c);

        // The mode is switched before spawning, because onJoin cancels any entity carrying
        // FROZEN_TAG while the mode is not LEGACY.
        FrozenOnIce.mode = FrozenOnIce.Mode.LEGACY;
        BlockPos seal = c.offset(IceCave.SEAL);
        // The dais floor sits 24 blocks below the cave centre.
        int floor = c.getY() - 24;
        BlockPos feet = new BlockPos(seal.getX(), floor, seal.getZ());

        // Ice shell around the soldier, only in empty hollow spots no player stands in.
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
            for (int dy = 0; dy <= 2; dy++) {
                BlockPos p = feet.offset(dx, dy, dz);
                // Blocks are only placed in air inside the hollow, and never where a player
                // stands, so no one is trapped in ice.
                if (FrozenOnIce.hollow(c, p) && level.getBlockState(p).isAir()
                        && level.getEntitiesOfClass(ServerPlayer.class,
                                new AABB(p)).isEmpty()) {
                    // The back row (dz < 0) alternates blue and packed ice; the front uses plain
                    // ice, with packed ice on the top corners.
                    BlockState s = dz < 0
                            ? ((dx + dy) % 2 == 0 ? Blocks.BLUE_ICE.defaultBlockState()
                                    : Blocks.PACKED_ICE.defaultBlockState())
                            : (dy == 2 && dx != 0 ? Blocks.PACKED_ICE.defaultBlockState()
                                    : Blocks.ICE.defaultBlockState());
                    level.setBlock(p, s, 3);
                }
            }

        // The frozen soldier on the dais.
        CastEntity soldier = CastEntity.spawn(level, CastRole.SUPER_SOLDIER,
                0, feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5, 0f);
        soldier.setActor(true);
        soldier.setNoGravity(true);
        soldier.setPoseKey("frozen");
        soldier.setScene("ch3_cave");
        soldier.addTag(FROZEN_TAG);
        soldier.setSilent(true);
        // Remembered so sweepStrays can spare this soldier while legacy mode runs.
        soldierId = soldier.getUUID();
        level.addFreshEntity(soldier);

        // The echo players can touch, out on the floor.
        Vec3 lie = Story.standable(level, Vec3.atBottomCenterOf(
                new BlockPos(seal.getX(), floor, c.getZ() - 11)), 3);
        StoryPropEntity echo = StoryPropEntity.create(level, 1, lie);
        echo.setNoGravity(false);
        FrozenOnIce.claimEcho(echo);
        level.addFreshEntity(echo);

        d.dressed = true;
        d.setDirty();
        // Only players at this stage may pass the cave while it is dressed.
        FrozenOnIce.close(level, c, FrozenLegacy::belongs);
        // The empty countdown starts fresh, so the room lasts at least RELIC_EMPTIES ticks.
        emptyFor = 0;
        return true;
    }

    /**
     * Touching the echo in legacy mode sends a player of this stage on to
     * the bridge; returns whether the touch was handled here.
     */
    static boolean touch(ServerPlayer p, StoryPropEntity echo) {
        if (FrozenOnIce.mode != FrozenOnIce.Mode.LEGACY
                || p.level().dimension() != Level.OVERWORLD) return false;
        // Touches from players at other stages are consumed here so that no other handler acts on
        // the echo while in legacy mode.
        if (!belongs(p)) return true; // not at this stage: swallow the touch
        send(p);
        ServerLevel level = p.serverLevel();
        level.playSound(null, echo.getX(), echo.getY(), echo.getZ(),
                SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.5F, 0.6F);
        return true;
    }

    private static void send(ServerPlayer p) {
        // The bridge flag is set before the transfer, so belongs() turns false and a queued entry
        // or a second touch cannot send the player again.
        ChapterProgress.mark(p, 0x2000000000L);
        // 16 is passed as the flash length.
        ScreenFx.flash(p, 0x6FB4FF, 16);
        HubArrival.toBridge(List.of(p));
    }

    /** Puts the cave back once no player of this stage has been inside for a while. */
    static void tick(ServerLevel level, BlockPos c) {
        boolean any = false;
        for (ServerPlayer p : level.players()) {
            if (belongs(p) && FrozenOnIce.inCave(c, p.position())) { any = true; break; }
        }
        // Each call counts as 10 ticks, so callers are expected to run this every 10 ticks; with
        // RELIC_EMPTIES at 100 the cave is put back after ten empty calls.
        emptyFor = any ? 0 : emptyFor + 10;
        if (emptyFor >= RELIC_EMPTIES) {
            FrozenOnIce.putBack(level, c);
        }
    }

    /** Removes every frozen soldier in and around the cave. */
    static void clear(ServerLevel level, BlockPos c) {
        // The search box is inflated by 4 blocks so soldiers that drifted just outside the cave
        // are caught too.
        for (CastEntity e : level.getEntitiesOfClass(CastEntity.class,
                AABB.of(IceCave.box(c)).inflate(4.0), ent -> ent.getTags().contains(FROZEN_TAG))) {
            e.discard();
        }
        soldierId = null;
        emptyFor = 0;
    }

    /** Removes frozen soldiers in the box, except the current one while legacy mode runs. */
    static void sweepStrays(ServerLevel level, AABB box) {
        for (CastEntity e : level.getEntitiesOfClass(CastEntity.class, box,
                ent -> ent.getTags().contains(FROZEN_TAG))) {
            // Outside legacy mode every tagged soldier goes, the remembered one included.
            if (FrozenOnIce.mode == FrozenOnIce.Mode.LEGACY && e.getUUID().equals(soldierId)) continue;
            e.discard();
        }
    }

    static String status() {
        return FrozenOnIce.mode == FrozenOnIce.Mode.LEGACY ? "on" : "off";
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Entries are only removed once due; players who have gone offline are dropped without
        // being sent.
        if (PENDING.isEmpty()) return;
        int now = event.getServer().getTickCount();
        Iterator<Map.Entry<UUID, Integer>> it = PENDING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Integer> e = it.next();
            if (now < e.getValue()) continue;
            it.remove();
            ServerPlayer p = event.getServer().getPlayerList().getPlayer(e.getKey());
            // The stage is checked again at send time, since the player may have moved on while
            // waiting.
            if (p != null && belongs(p)) send(p);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Static state would otherwise carry over into the next world loaded in the same process.
        PENDING.clear();
        soldierId = null;
        emptyFor = 0;
    }
}
