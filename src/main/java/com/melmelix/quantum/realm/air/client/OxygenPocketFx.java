/*
 * Spawns ambient particles above the oxygen pockets near the player on each client tick while in
 * the Quantum Realm. onTick keeps the nearby pockets in the shared NEAR list and rescans only
 * after the player has moved far enough from the last scan point. It then draws dust, rising end
 * rods and a rotating ring around each pocket. onLogout empties that cache so the next session
 * scans again.
 */
package com.melmelix.quantum.realm.air.client;

import com.melmelix.client.LowPerf;
import com.melmelix.quantum.realm.QuantumRealm;
import com.melmelix.quantum.realm.air.OxygenPockets;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.joml.Vector3f;

/**
 * Client-side ambient particles around the oxygen pockets (see
 * {@link OxygenPockets}) near the player in the Quantum Realm, so players
 * can see where they will be able to breathe.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class OxygenPocketFx {
    /**
     * Search range handed to OxygenPockets.near on each rescan, measured from the player's
     * position at the moment of that scan.
     */
    public static final int REACH = 160;

    private OxygenPocketFx() {}

    private static final DustParticleOptions DUST =
            new DustParticleOptions(new Vector3f(0.62f, 0.95f, 1.00f), 1.6f);
    private static final DustParticleOptions RING =
            new DustParticleOptions(new Vector3f(0.75f, 1.00f, 0.98f), 1.0f);
    private static final RandomSource RNG = RandomSource.create();
    private static final List<OxygenPockets.Pocket> NEAR =
            new ArrayList<>();
    /**
     * NaN means no scan has happened yet and forces one on the first tick in the realm; lastScanZ
     * needs no such marker because the X check alone decides that.
     */
    private static double lastScanX = Double.NaN;
    private static double lastScanZ = 0.0;

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Also returns while paused, so no particles pile up behind the pause screen.
        if (level == null || mc.player == null || mc.isPaused()) return;
        if (!QuantumRealm.isLevel(level)) return;

        Vec3 cam = mc.player.position();
        // Each axis is tested on its own: moving from x=10 to x=43 triggers a rescan, but a
        // diagonal move of 30 blocks on both x and z does not.
        if (Double.isNaN(lastScanX)
                || Math.abs(cam.x - lastScanX) > 32
                || Math.abs(cam.z - lastScanZ) > 32) {
            lastScanX = cam.x;
            lastScanZ = cam.z;
            NEAR.clear();
            NEAR.addAll(OxygenPockets.near(cam.x, cam.z, REACH));
        }

        boolean low = LowPerf.on();
        long time = level.getGameTime();
        for (var pocket : NEAR) {
            double d = Math.sqrt(Math.pow(pocket.x() + 0.5 - cam.x, 2)
                    + Math.pow(pocket.z() + 0.5 - cam.z, 2));

            int x = pocket.x();
            int z = pocket.z();
            // Pockets in chunks the client has not loaded are skipped before their heightmap
            // column is read.
            if (!level.hasChunkAt(new BlockPos(x, 0, z))) continue;
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);

            // Closer pockets get extra particles.
            int n = (low ? 1 : 3) + ((d < 48.0) ? (low ? 1 : 3) : 0);
            // Counts per tick are 3 in normal mode, 6 within 48 blocks, and 1 or 2 in
            // low-performance mode; each dust particle lands at a random angle and a radius up to
            // 1.6 around the column centre.
            for (int i = 0; i < n; i++) {
                double a = RNG.nextDouble() * Math.PI * 2;
                double r = RNG.nextDouble() * 1.6;
                level.addParticle(DUST, true,
                        x + 0.5 + Math.cos(a) * r,
                        y + RNG.nextDouble() * 1.5,
                        z + 0.5 + Math.sin(a) * r,
                        0, 0, 0);
                // About one dust particle in three also gets an end rod at half its offset,
                // starting 0.5 to 6.5 blocks up and drifting upward.
                if (RNG.nextInt(3) == 0) {
                    level.addParticle(ParticleTypes.END_ROD, true,
                            x + 0.5 + Math.cos(a) * r * 0.5,
                            y + 0.5 + RNG.nextDouble() * 6.0,
                            z + 0.5 + Math.sin(a) * r * 0.5,
                            0, 0.05 + RNG.nextDouble() * 0.05, 0);
                }
            }
            // Rotating ring of radius 8 around the pocket, drawn every third tick within 40 blocks.
            if (d < 40.0 && (time % 3L) == 0L) {
                int ringN = low ? 4 : 10;
                for (int i = 0; i < ringN; i++) {
                    // The angle advances 0.02 radians per game tick, so one turn takes about 314
                    // ticks; the points stay evenly spaced, e.g. 36 degrees apart when ringN is
                    // 10.
                    double a = time * 0.02 + i * Math.PI * 2 / ringN;
                    level.addParticle(RING,
                            x + 0.5 + Math.cos(a) * 8.0,
                            y + 0.2,
                            z + 0.5 + Math.sin(a) * 8.0,
                            0, 0.02, 0);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Resetting lastScanX to NaN makes the first tick after a new login rescan instead of
        // drawing old pockets.
        NEAR.clear();
        lastScanX = Double.NaN;
    }
}
