/*
 * Keeps players out of an elliptical area on the surface level while story mode is on and the
 * place is ready. The ellipse is centred on the WakandaPlace offsets, with half-widths A along x
 * and B along z. Each tick, a surface player's local position is measured with norm. SIDE records
 * whether the last sample was outside or inside, WAS keeps the previous position, and PASS holds
 * deadlines during which blocks lets the player through. A blocked player who steps from outside
 * to inside is teleported just past the edge and pushed outward, with a warning at most about
 * every 30 ticks. All maps are keyed by UUID and cleared on logout and server stop.
 */
package com.melmelix.world.wakanda;

import com.melmelix.bossfight.Cutscenes;
import com.melmelix.cinema.SceneCam;
import com.melmelix.quest.StoryMode;
import com.melmelix.siege.SiegeFlight;
import com.melmelix.siege.SiegeJetEntity;
import com.melmelix.world.wakanda.transit.MaglevCarEntity;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "melmelix")
public final class WakandaShield {

    /**
     * Half-widths of the ellipse in blocks: A along local x, B along local z.
     */
    public static final double A = 1512.0;
    public static final double B = 1112.0;

    private WakandaShield() {
    }

    private static final DustParticleOptions SPARK =
            new DustParticleOptions(new Vector3f(0.45f, 0.75f, 1.0f), 1.6f);
    private static final DustParticleOptions SPARK_VIOLET =
            new DustParticleOptions(new Vector3f(0.7f, 0.5f, 1.0f), 1.3f);

    /**
     * Holds 0 after an outside sample and 1 after an inside one; a missing entry counts as inside,
     * so no push happens until an outside sample has been seen.
     */
    private static final Map<UUID, Integer> SIDE = new ConcurrentHashMap<>();

    /**
     * Server tick until which blocks returns false: 600 ticks from pass, 100 during flights,
     * scenes and jet rides.
     */
    private static final Map<UUID, Integer> PASS = new ConcurrentHashMap<>();

    /**
     * Tick of the last warning, limiting message, sound and particles to one per more than 30
     * ticks.
     */
    private static final Map<UUID, Integer> TOLD = new ConcurrentHashMap<>();

    private static final Map<UUID, Vec3> WAS = new ConcurrentHashMap<>();

    /**
     * Elliptical distance, below 1 inside and 1 on the edge; local (756, 0) gives 0.5 and (1512,
     * 0) gives 1.0.
     */
    public static double norm(double lx, double lz) {
        double nx = lx / A;
        double nz = lz / B;
        return Math.sqrt(nx * nx + nz * nz);
    }

    public static boolean inside(double lx, double lz) {
        return norm(lx, lz) < 1.0;
    }

    // The shield is only up in story mode once the place is ready.
    public static boolean up(MinecraftServer server) {
        return server != null && WakandaPlace.ready() && StoryMode.on(server);
    }

    public static void pass(ServerPlayer p) {
        if (p == null || p.getServer() == null) {
            return;
        }
        PASS.put(p.getUUID(), p.getServer().getTickCount() + 600);
    }

    /**
     * True when the shield would stop this player now; creative, spectators, jet and maglev car
     * riders and players with a running pass are never blocked.
     */
    public static boolean blocks(ServerPlayer p) {
        if (p == null || !up(p.getServer()) || p.isCreative() || p.isSpectator()) {
            return false;
        }
        // Anyone riding a siege jet or a maglev car is let through.
        if (p.getRootVehicle() instanceof SiegeJetEntity
                || p.getRootVehicle() instanceof MaglevCarEntity) {
            return false;
        }
        Integer until = PASS.get(p.getUUID());
        // Blocked when there is no pass or its deadline has gone by; on the deadline tick itself
        // the player is still let through.
        return until == null || p.getServer().getTickCount() > until;
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        if (!WakandaPlace.isSurface(p.level())) {
            return;
        }
        UUID id = p.getUUID();
        double lx = p.getX() - WakandaPlace.ox();
        double lz = p.getZ() - WakandaPlace.oz();
        // A cheap box test, 64 blocks beyond each half-width, that runs before norm is computed.
        if (Math.abs(lx) > A + 64 || Math.abs(lz) > B + 64) {
            // Well away from the shield: mark the player outside and drop the last sample.
            Integer was = SIDE.get(id);
            if (was == null || was != 0) {
                SIDE.put(id, 0);
            }
            if (!WAS.isEmpty()) {
                WAS.remove(id);
            }
            return;
        }

        // put returns the previous sample, which is used below to measure how far the player moved
        // since the last tick.
        Vec3 before = WAS.put(id, p.position());
        // Flights, camera scenes, cutscenes and siege jets get a short grace.
        try {
            if (SiegeFlight.flying(p) || SceneCam.playing(p) || Cutscenes.inScene(p)
                    || p.getRootVehicle() instanceof SiegeJetEntity) {
                PASS.put(id, p.getServer().getTickCount() + 100);
            }
        } catch (RuntimeException ignored) {
        }

        double k = norm(lx, lz);
        if (k >= 1.0) {
            // Outside the ellipse.
            SIDE.put(id, 0);
            return;
        }
        Integer side = SIDE.get(id);
        boolean wasOutside = side != null && side != 1;
        if (!wasOutside || !blocks(p)) {
            SIDE.put(id, 1);
            return;
        }
        // Coming in from outside: a long jump by someone who has visited is let in; a short step,
        // or anyone who has never visited, is pushed back out.
        if ((before == null || before.distanceToSqr(p.position()) > 48.0 * 48.0)
                && WakandaAccess.visited(p)) {
            SIDE.put(id, 1);
            return;
        }
        // Move him just outside the ellipse.
        double scale = 1.006 / Math.max(0.05, k);
        double tx = lx * scale + WakandaPlace.ox();
        double tz = lz * scale + WakandaPlace.oz();
        if (p.isPassenger()) {
            p.stopRiding();
        }
        Vec3 out = new Vec3(tx - p.getX(), 0.0, tz - p.getZ());
        p.teleportTo(tx, p.getY(), tz);
        WAS.put(id, p.position());
        // A near-zero offset gives no push; otherwise the push is 0.6 horizontally, pointing from
        // the old spot to the new one.
        Vec3 push = out.lengthSqr() < 1.0e-6 ? Vec3.ZERO : out.normalize().scale(0.60);
        // Push velocity outward as well, so his momentum does not carry him straight back in.
        p.setDeltaMovement(push.x, 0.15, push.z);
        // Flags the new velocity to be sent to the client, so the push takes effect there.
        p.hurtMarked = true;
        ServerLevel lvl = p.serverLevel();

        int now = p.getServer().getTickCount();
        Integer told = TOLD.get(id);
        if (told == null || now - told > 30) {
            TOLD.put(id, now);
            p.displayClientMessage(Component.translatable("message.melmelix.wakanda.shield"), true);
            lvl.playSound(null, p.getX(), p.getY(), p.getZ(),
                    SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 0.9f, 1.5f);
            // Sends 18 particles, every third one (6 in all) violet, spread over a 3-by-3 area up
            // to 2.4 blocks high.
            for (int i = 0; i < 18; i++) {
                lvl.sendParticles(i % 3 == 0 ? SPARK_VIOLET : SPARK,
                        p.getX() + (p.getRandom().nextDouble() - 0.5) * 3.0,
                        p.getY() + p.getRandom().nextDouble() * 2.4,
                        p.getZ() + (p.getRandom().nextDouble() - 0.5) * 3.0,
                        1, 0.1, 0.2, 0.1, 0.0);
            }
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        // Dropping SIDE here and on respawn means a player who arrives already inside is not
        // treated as crossing in.
        SIDE.remove(e.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent e) {
        SIDE.remove(e.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        UUID id = e.getEntity().getUUID();
        SIDE.remove(id);
        PASS.remove(id);
        TOLD.remove(id);
        WAS.remove(id);
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent e) {
        SIDE.clear();
        PASS.clear();
        TOLD.clear();
        WAS.clear();
    }
}
