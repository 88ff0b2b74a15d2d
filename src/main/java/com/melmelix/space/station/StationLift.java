package com.melmelix.space.station;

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
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Station lift pads, server side: crouching on a pad rides down to the nearest
 *  usable pad below; jumping off a pad rides up to the nearest usable pad above.
 *  A short cooldown follows each ride, and landing on a pad shows a hint. */
@EventBusSubscriber(modid = "melmelix")
public final class StationLift {

    /**
     * Ticks after a ride before either direction can trigger again.
     */
    static final int COOLDOWN = 12;
    /** Search height each way. */
    private static final int SEARCH = 64;

    /** Per-player lift state: pad x, y, z, last on-pad tick, cooldown-until tick,
     *  last hint tick. */
    private static final Map<UUID, long[]> STATE = new ConcurrentHashMap<>();

    private StationLift() {}

    private static boolean pad(BlockState s) {
        return s.is(StationRegistry.LIFT_PAD.get());
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || p.isSpectator() || p.isPassenger()
                || !Stations.isStations(p.level())) {
            return;
        }
        ServerLevel level = p.serverLevel();
        int now = p.server.getTickCount();
        // Indices: 0-2 pad position, 3 last on-pad tick, 4 cooldown end, 5 last hint tick.
        // Long.MIN_VALUE in y means no pad seen yet, which blocks the jump check. The -100 and
        // -1000 starting values make the first landing count as fresh and let the first hint show.
        long[] st = STATE.computeIfAbsent(p.getUUID(), k -> new long[]{0, Long.MIN_VALUE, 0, -100, 0, -1000});

        // Sampled just below the feet so standing on the pad's top face finds the pad block
        // itself.
        BlockPos under = BlockPos.containing(p.getX(), p.getY() - 0.05, p.getZ());
        final boolean onPad = p.onGround() && pad(level.getBlockState(under));

        if (onPad) {
            // A landing counts as fresh on a different pad or after more than 40 ticks off pads.
            // Standing still never counts as fresh, so the hint shows once per arrival.
            boolean fresh = st[0] != under.getX() || st[1] != under.getY() || st[2] != under.getZ()
                    || now - st[3] > 40;
            st[0] = under.getX();
            st[1] = under.getY();
            st[2] = under.getZ();
            st[3] = now;
            // On a fresh landing, show the controls hint, at most every 200 ticks.
            if (fresh && now - st[5] > 200) {
                st[5] = now;
                p.displayClientMessage(Component.translatable(
                    "message.melmelix.station.lift_hint")
                    .withStyle(ChatFormatting.AQUA), true);
            }
            // Crouch to go down.
            if (p.isShiftKeyDown() && now >= st[4]) {
                BlockPos to = find(level, under, -1);
                if (to != null) {
                    ride(p, level, to, st, now);
                }
            }
            return;
        }

        // Jumping up: shortly after leaving the pad, still above it within the jump band.
        if (st[1] != Long.MIN_VALUE && now - st[3] <= 8 && now >= st[4]
                && !p.isShiftKeyDown()) {
            double dx = p.getX() - (st[0] + 0.5);
            double dz = p.getZ() - (st[2] + 0.5);
            // Feet 1.4 to 3.0 blocks above the pad block, within horizontal distance sqrt(0.8),
            // about 0.89, of its centre: the rising part of a jump from the pad.
            if (p.getY() > st[1] + 1.4 && p.getY() < st[1] + 3.0 && dx * dx + dz * dz < 0.8) {
                BlockPos from = new BlockPos((int) st[0], (int) st[1], (int) st[2]);
                int dir = 1;
                BlockPos to = find(level, from, dir);
                if (to != null) {
                    ride(p, level, to, st, now);
                } else {
                    // Setting the on-pad tick far in the past closes the 8-tick window, so the
                    // search is not repeated every tick of the same jump.
                    st[3] = -100; // top floor: don't re-test
                }
            }
        }
    }

    /** Nearest lift pad from {@code from} toward {@code dir} ({@code -1} = down,
     *  {@code 1} = up), within SEARCH — with two blocks of open space above it,
     *  so a ride never lands the player inside a ceiling. */
    static BlockPos find(ServerLevel level, BlockPos from, int dir) {
        BlockPos.MutableBlockPos m = from.mutable();
        for (int i = 1; i <= SEARCH; i++) {
            m.setY(from.getY() + dir * i);
            // Stops two below the build limit so the two clearance blocks above a pad are always
            // inside the world.
            if (m.getY() < level.getMinBuildHeight() || m.getY() >= level.getMaxBuildHeight() - 2) {
                return null;
            }
            if (pad(level.getBlockState(m))) {
                BlockPos at = m.immutable();
                if (level.getBlockState(at.above()).getCollisionShape(level, at.above()).isEmpty()
                        && level.getBlockState(at.above(2)).getCollisionShape(level, at.above(2)).isEmpty()) {
                    return at;
                }
            }
        }
        return null;
    }

    private static void ride(ServerPlayer p, ServerLevel level, BlockPos to, long[] st, int now) {
        level.playSound(null, p.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.35f, 1.9f);
        // Lands on top of the target pad's block, centred. Fall distance is reset next, so a long
        // drop down the shaft deals no damage.
        p.teleportTo(level, to.getX() + 0.5, to.getY() + 1.0, to.getZ() + 0.5, p.getYRot(), p.getXRot());
        p.resetFallDistance();
        level.playSound(null, to.above(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.35f, 1.6f);
        st[0] = to.getX();
        st[1] = to.getY();
        st[2] = to.getZ();
        // Recording the new pad and tick makes the destination the current pad, so the arrival is
        // not shown as a fresh landing.
        st[3] = now;
        st[4] = now + COOLDOWN;
    }

    /** A player logging in embedded inside a station's blocks is moved to the
     *  station's spawn. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !Stations.isStations(p.level())) return;
        Station s = Stations.get(p.server).atPos(p.getX(), p.getZ());
        // Only acts when the player overlaps blocks. The spawn y is used as-is for the feet, while
        // ride adds 1.0 above the pad.
        if (s != null && !p.serverLevel().noCollision(p)) {
            BlockPos at = s.abs(s.layout().spawn());
            p.teleportTo(p.serverLevel(), at.getX() + 0.5, at.getY(), at.getZ() + 0.5, p.getYRot(), p.getXRot());
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping state on logout and server stop keeps the map bounded to online players and
        // clears stale tick values across restarts.
        STATE.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        STATE.clear();
    }
}
