package com.melmelix.space.station;

import com.melmelix.space.station.gen.MegaStation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Airlock staging for the shared station. A powered airlock opens its door when
 * a player stands in one of its trigger boxes or its chamber; person airlocks
 * equalise first (with a hiss) before opening. Room airlocks only open for
 * players allowed to build in the quarter behind them (or operators).
 * <p>
 * State is keyed by airlock name. Only doors this class opened are closed
 * again. Server-only, server-tick driven, wiped when the server stops.
 */
@EventBusSubscriber(modid = "melmelix")
public final class StationAirlocks {
    private StationAirlocks() {}

    public enum State { OFFLINE, SEALED, EQUALISING, OPEN }

    /** Ticks a person airlock equalises before its door opens. */
    static final int EQUALISE = 10;
    /** The airlocks are stepped every this many server ticks. */
    private static final int EVERY = 2;

    private static final class Lock {
        State state = State.SEALED;
        int timer;
        boolean ours;       // true only while WE hold the door open
    }

    private static final Map<String, Lock> LOCKS = new HashMap<>();
    private static final Map<Integer, List<MegaStation.Airlock>> BY_REV = new HashMap<>();

    /** Current state of an airlock; OFFLINE when it has no power. */
    public static State state(Station s, MegaStation.Airlock a) {
        // A negative builtRepaired is clamped to 0 here, so state() reports OFFLINE or not for it,
        // while the tick loop skips such a station entirely.
        if (!a.powered((int) Math.max(0, s.builtRepaired))) return State.OFFLINE;
        Lock l = LOCKS.get(a.name());
        return l == null ? State.SEALED : l.state;
    }

    private static AABB box(Station s, int[] b) {
        BlockPos o = s.plotOrigin();
        return new AABB(o.getX() + b[0], o.getY() + b[1], o.getZ() + b[2],
                o.getX() + b[3] + 1, o.getY() + b[4] + 1, o.getZ() + b[5] + 1)
                .inflate(0.2);
    }

    /** May this player pass this airlock at all? Room airlocks answer for
     *  whose quarter is behind them. */
    static boolean mayPass(ServerPlayer p, Station s, MegaStation.Airlock a) {
        if (a.kind() != MegaStation.AirlockKind.ROOM || p.hasPermissions(2)) return true;
        int q;
        // The quarter index is whatever follows the first underscore in the name; with no
        // underscore the whole name is parsed. A name that doesn't parse lets everyone pass.
        try { q = Integer.parseInt(a.name().substring(a.name().indexOf('_') + 1)); }
        catch (NumberFormatException e) { return true; }
        Station.Claim c = s.quarters().get(q);
        // A quarter with no claim is open to all.
        return c == null || c.mayBuild(p.getUUID());
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Because of this check, steps happen only every EVERY ticks, so each step adds EVERY to
        // the timer rather than 1.
        if (server.getTickCount() % EVERY != 0) return;
        ServerLevel level = server.getLevel(Stations.LEVEL);
        if (level == null || level.players().isEmpty()) return;
        Station s = Stations.get(server).sharedOrNull();
        if (s == null || s.builtRepaired < 0 || StationBuilder.building(s.id())) return;

        // People aboard; spectators don't count. With nobody aboard nothing is stepped.
        List<ServerPlayer> aboard = new ArrayList<>();
        for (ServerPlayer p : level.players())
            if (s.inPlot(p.getX(), p.getZ()) && !p.isSpectator()) aboard.add(p);
        if (aboard.isEmpty()) return;

        int repaired = (int) s.builtRepaired;
        // The airlock list is computed once per megaRev and reused; a new revision gets its own
        // entry, and older ones stay in the map.
        List<MegaStation.Airlock> locks = BY_REV.computeIfAbsent(s.megaRev, MegaStation::airlocks);
        for (MegaStation.Airlock a : locks) {
            if (a.door() == null) continue;
            Lock l = LOCKS.computeIfAbsent(a.name(), k -> new Lock());
            BlockPos door = s.abs(new BlockPos(a.door()[0], a.door()[1], a.door()[2]));
            // An airlock whose door chunk is unloaded keeps its last state unchanged.
            if (!level.isLoaded(door)) continue;       // skip unloaded chunks

            if (!a.powered(repaired)) { l.state = State.OFFLINE; continue; }

            // Is anyone physically asking for THIS door?
            boolean wanted = false;
            for (ServerPlayer p : aboard) {
                AABB pb = p.getBoundingBox();
                // Being inside a box only counts if the player may pass; a blocked player standing
                // there never opens the door.
                if ((pb.intersects(box(s, a.triggerIn()))
                        || pb.intersects(box(s, a.triggerOut()))
                        || (a.chamber() != null && pb.intersects(box(s, a.chamber()))))
                        && mayPass(p, s, a)) { wanted = true; break; }
            }
            step(level, door, a, l, wanted);
        }
    }

    private static void step(ServerLevel level, BlockPos pos, MegaStation.Airlock a, Lock l, boolean wanted) {
        BlockState st = level.getBlockState(pos);
        if (!(st.getBlock() instanceof DoorBlock door)) {
            // No door there any more.
            l.state = State.SEALED; return;
        }
        boolean open = door.isOpen(st);
        if (wanted) {
            // If the door is already open but this class didn't open it, ours stays false, so it
            // is never closed from here later.
            if (open) { l.state = State.OPEN; return; }            // opened elsewhere -- leave it
            int wait = a.kind() == MegaStation.AirlockKind.PERSON ? EQUALISE : 0;
            // The timer restarts only when entering EQUALISING. A request that drops for one step
            // resets the state to SEALED, so equalising starts over.
            if (l.state != State.EQUALISING) {
                l.state = State.EQUALISING; l.timer = 0;
                if (wait > 0)
                    level.playSound(null, pos, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.5f, 0.55f);
            }
            l.timer += EVERY;
            // With EQUALISE 10 and EVERY 2, a person airlock opens on the fifth step it is wanted,
            // about 10 ticks. Other kinds have wait 0 and open on the first step.
            if (l.timer >= wait) {
                door.setOpen(null, level, st, pos, true);
                l.ours = true;
                l.state = State.OPEN;
            }
        } else {
            // a redstone-powered door is left as it is
            if (open && l.ours && !st.getValue(BlockStateProperties.POWERED)) {
                door.setOpen(null, level, st, pos, false);
                if (a.kind() == MegaStation.AirlockKind.PERSON)
                    level.playSound(null, pos, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.3f, 0.8f);
            }
            // This always ends with ours false: either the door was shut, or ours was already true
            // and is cleared.
            if (!open || l.ours) l.ours = false;
            l.state = State.SEALED;
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) { LOCKS.clear(); }
}
