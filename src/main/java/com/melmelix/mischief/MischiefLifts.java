package com.melmelix.mischief;

import com.melmelix.cinema.Fade;
import com.melmelix.kolkata.Kolkata;
import com.melmelix.mischief.nyc.NycCity;
import com.melmelix.world.realm.Realm;
import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The tower's lifts. Two bays: a lobby car and a penthouse car. Stand in one and you ride to the
 * other behind a fade, with a chime on each end. Also rebuilds the lobby's glass wall once if it is
 * found missing.
 */
@EventBusSubscriber(modid = "melmelix")
public final class MischiefLifts {

    private MischiefLifts() {}

    // x-lo, z-lo, x-hi, z-hi of each bay, in city coordinates.
    private static final double[] LOBBY = {27, 37, 36, 39};
    private static final double[] PENT  = {28, 42.6, 35, 44};
    // Where you appear when you ride: x, z just inside the far bay.
    private static final double[] LOBBY_OUT = {31.5, 35.8};
    private static final double[] PENT_OUT  = {31.5, 41.4};
    private static final int WAIT = 60;             // ticks after riding before the other side works

    private static final Map<java.util.UUID, Integer> LAST = new ConcurrentHashMap<>();   // last ride tick per player

    /**
     * Box spans from one to three blocks above the floor, so only a player standing on that floor
     * is caught; the other floor's height never matches.
     */
    private static AABB zone(double[] z, int floor) {
        Vec3 a = NycCity.world(z[0], floor + 1, z[1]);
        Vec3 b = NycCity.world(z[2], floor + 3, z[3]);
        return new AABB(a, b);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Checks run on every fifth tick only; a player crossing a bay faster than that may not
        // trigger it.
        if (p.tickCount % 5 != 0 || p.isSpectator()) return;
        if (!MischiefTrip.inSet(p) || MischiefTrip.moving(p) || MischiefScenes.busy(p)) return;
        int now = p.server.getTickCount();
        Integer last = LAST.get(p.getUUID());
        if (last != null && now - last < WAIT) return;
        Vec3 at = p.position();

        // Repair runs before the zone test.
        repairLobby(p);

        // 64 and 258 are the two floor heights; the lobby bay sends you up to the penthouse and
        // the penthouse bay sends you down.
        if (zone(LOBBY, 64).contains(at)) ride(p, PENT_OUT, 258, "lift_up");
        else if (zone(PENT, 258).contains(at)) ride(p, LOBBY_OUT, 64, "lift_down");
    }

    private static void ride(ServerPlayer p, double[] out, int floor, String line) {
        // The stamp is set WAIT ticks ahead, so the bay stays dead for the whole fade plus one
        // full wait, and a second ride cannot start while this one is in flight.
        LAST.put(p.getUUID(), p.server.getTickCount() + WAIT);
        ServerLevel level = p.serverLevel();
        // Departure chime where the player stands.
        level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.NOTE_BLOCK_CHIME.value(),
                SoundSource.BLOCKS, 0.8f, 1.2f);
        // Hum for the rider only, lower going down.
        boolean up = floor > 64;
        p.playNotifySound(SoundEvents.BEACON_AMBIENT, SoundSource.BLOCKS, 0.7f,
                up ? 0.75f : 0.6f);
        p.displayClientMessage(Component.translatable("message.melmelix.mischief."
                + (up ? "lift_riding_up" : "lift_riding_down")).withStyle(ChatFormatting.DARK_GRAY), true);

        Vec3 to = NycCity.world(out[0], floor + 1, out[1]);
        Fade.fade(List.of(p), 10, 30, 14, 0, () -> {
            // The fade outlives this tick: a player who left, or changed level, during it is not
            // moved.
            if (p.hasDisconnected() || p.level() != level) return;
            MischiefTrip.ensure(level, to, 1);
            MischiefTrip.put(p, level, to, 180f);
            // Resetting to the arrival tick means landing inside the far bay does not ride
            // straight back for another WAIT ticks.
            LAST.put(p.getUUID(), p.server.getTickCount());   // cooldown starts again on arrival
            level.playSound(null, to.x, to.y, to.z, SoundEvents.NOTE_BLOCK_CHIME.value(),
                    SoundSource.BLOCKS, 0.8f, 1.5f);
            p.displayClientMessage(Component.translatable("message.melmelix.mischief."
                    + line).withStyle(ChatFormatting.GRAY), true);
        });
    }

    /** Set once the lobby's glass wall (x=22..40 z=30..31, y=65..75) has been checked with its
     *  chunks loaded; reset when the server stops. */
    private static boolean lobbyChecked;

    @SubscribeEvent
    public static void onServerStopped(net.neoforged.neoforge.event.server.ServerStoppedEvent event) { lobbyChecked = false; }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops the cooldown entry so the map does not keep every player who ever rode.
        LAST.remove(event.getEntity().getUUID());
    }

    private static void repairLobby(ServerPlayer p) {
        // After one check with loaded chunks, this never runs again until the server stops, even
        // if the wall is later broken.
        if (lobbyChecked) return;
        Vec3 c = NycCity.world(31.5, 65, 30.5);
        if (p.position().distanceToSqr(c) > 48 * 48) return;

        ServerLevel level = p.serverLevel();
        BlockPos lo = NycCity.worldPos(22, 65, 30);
        BlockPos hi = NycCity.worldPos(40, 75, 31);
        // Both corners must be loaded, or the air test below could read an unloaded block; the
        // check is retried on a later tick.
        if (!level.hasChunkAt(lo) || !level.hasChunkAt(hi)) return;
        lobbyChecked = true;

        // One block stands for the whole wall: if it holds anything, no rebuild happens.
        BlockPos gap = NycCity.worldPos(24, 65, 30);   // air here means the wall is missing
        if (!level.getBlockState(gap).isAir()) return;  // wall stands; nothing to do

        Realm realm = Realm.of(Kolkata.KEY);
        if (realm == null) {
            return;
        }
        LogUtils.getLogger().info("Infinity Bound: the tower lobby's glass wall predates round 102's"
                + " way to the lifts; rebuilding it");
        realm.rebuild(level, lo.getX(), lo.getY(), lo.getZ(), hi.getX(), hi.getY(), hi.getZ(), false);
    }
}
