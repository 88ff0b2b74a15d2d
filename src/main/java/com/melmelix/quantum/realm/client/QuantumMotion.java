package com.melmelix.quantum.realm.client;

import com.melmelix.quantum.realm.QuantumRealm;
import com.melmelix.quantum.realm.QuantumZones;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client-side motion in the Quantum Realm: gale zones push the player with the wind, updrafts
 * lift them, and sea zones carry swimmers along the current. Runs at the start of each client
 * tick.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class QuantumMotion {
    private QuantumMotion() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        // Does nothing outside the realm or while paused, and leaves the player's velocity
        // untouched.
        if (p == null || mc.level == null || mc.isPaused() || !QuantumRealm.isLevel(mc.level)) {
            return;
        }
        // Spectators, flying players and riders are never moved, since their motion isn't driven
        // by this velocity.
        if (p.isSpectator() || p.getAbilities().flying || p.isPassenger()) {
            return;
        }
        long time = mc.level.getGameTime();
        net.minecraft.world.phys.Vec3 v = p.getDeltaMovement();
        double vx = v.x;
        double vy = v.y;
        double vz = v.z;
        boolean moved = false;

        // Sampled at waist height, so a swimmer waist deep in a lake counts as inside it.
        QuantumZones.Kind kind = QuantumZones.at(p.getX(), p.getY() + 0.9, p.getZ());

        // Gale zones: the wind pushes the player unless sneaking or in water.
        if (kind == QuantumZones.Kind.GALE && !p.isShiftKeyDown() && !p.isInWater()) {
            // The wind is sampled per position and game time; w holds the x and z components.
            double[] w = QuantumZones.wind(p.getX(), p.getZ(), time);
            // The push is stronger on the ground than in the air.
            double k = p.onGround() ? 0.7 : 0.35;
            vx += w[0] * k;
            vz += w[1] * k;
            moved = true;
            // Puffs are spawned every third tick within a 24-block square around the player and up
            // to 6 blocks above, drifting at eighteen times the wind.
            if (time % 3 == 0) {
                int spray = com.melmelix.client.LowPerf.on() ? 1 : 3;
                for (int i = 0; i < spray; i++) {
                    double ox = ((p.getRandom().nextDouble() - 0.5) * 24);
                    double oz = ((p.getRandom().nextDouble() - 0.5) * 24);
                    mc.level.addParticle(net.minecraft.core.particles.ParticleTypes.CLOUD,
                        p.getX() + ox, p.getY() + p.getRandom().nextDouble() * 6, p.getZ() + oz,
                        w[0] * 18, 0, w[1] * 18);
                }
            }
        }
        // Updrafts lift the player, capped at 0.75 upward speed, and reset the fall distance.
        double up = QuantumZones.updraft(p.getX(), p.getY(), p.getZ());
        if (up > 0) {
            // The lift adds a base 0.08 plus 0.10 times the strength; with strength 2, a vy of 0
            // becomes 0.28, never above 0.75.
            vy = Math.min(0.75, vy + 0.08 + up * 0.10);
            moved = true;
            // Clearing fall distance stops a player who is caught mid-fall from taking damage on
            // landing.
            p.fallDistance = 0;
        }

        // Sea zones: the current carries a swimmer.
        if (kind == QuantumZones.Kind.SEA && p.isInWater()) {
            double[] c = QuantumZones.current(p.getX(), p.getZ(), time);
            vx += c[0];
            vz += c[1];
            // A small upward lift while the eyes are underwater, unless sneaking.
            if (!p.isShiftKeyDown() && p.isEyeInFluid(net.minecraft.tags.FluidTags.WATER)) {
                // The lift is small, so it only slows sinking and doesn't hold the swimmer at the
                // surface.
                vy += 0.012;
            }
            moved = true;
            if (time % 4 == 0) {
                mc.level.addParticle(net.minecraft.core.particles.ParticleTypes.BUBBLE,
                    p.getX() + (p.getRandom().nextDouble() - 0.5), p.getEyeY() - 0.2,
                    p.getZ() + (p.getRandom().nextDouble() - 0.5), 0, 0.05, 0);
            }
        }

        // Velocity is only written back when a zone acted, so plain movement is left as it was.
        if (moved) {
            p.setDeltaMovement(vx, vy, vz);
        }
    }
}
