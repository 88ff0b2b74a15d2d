package com.melmelix.space.adventure.client;

import com.melmelix.space.SpaceSystem;
import com.melmelix.space.adventure.AdAnomalies;
import com.melmelix.space.adventure.AdSites;
import com.melmelix.space.ship.SpaceshipEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Client half of the anomalies: applies the field pushes to the locally controlled player or ship. */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class AnomalyClient {

    private AnomalyClient() {}

    /**
     * Game time of the last slingshot throw. It starts at -100 so the first throw is not held back
     * by the 40-tick cooldown.
     */
    private static long thrownAt = -100;

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        // Fields act only in the SPACE dimension and only while unpaused, so paused time never
        // accumulates pushes.
        if (p == null || mc.level == null || mc.isPaused() || mc.level.dimension() != SpaceSystem.SPACE) return;
        if (p.isSpectator() || p.getAbilities().flying) return;   // spectators and flying players are left alone
        Entity root = p.getRootVehicle();
        // Pushes apply only to what this client moves itself, either the player on foot or a ship
        // it steers. A passenger's client stays out so the motion is not applied twice.
        boolean mine = root == p || (root instanceof SpaceshipEntity ship && ship.getControllingPassenger() == p);
        if (!mine) return;

        AdSites.Site s = AdAnomalies.fieldAt(root.getX(), root.getY(), root.getZ());
        if (s == null) return;
        Vec3 c = s.centre();
        // Aims at the entity's mid-height, not at its feet.
        Vec3 to = c.subtract(root.position().add(0, root.getBbHeight() * 0.5, 0));
        double d = to.length();
        boolean ship = root instanceof SpaceshipEntity;

        if (s.variant() == 1) {   // the gravity well hauls the hull in
            root.setDeltaMovement(root.getDeltaMovement().add(to.normalize().scale(AdAnomalies.pull(s, d, ship))));
        } else if (s.variant() == 2) {   // the slingshot flings you out once inside its eye, widened by half the ship's width
            double eye = 7.5
                    + (root instanceof SpaceshipEntity se ? se.tier().size().hitWidth() * 0.5 : 0.0);
            long now = mc.level.getGameTime();
            if (now < thrownAt) thrownAt = now - 100;   // game time went back, e.g. another world was joined
            // Throws are at least 41 ticks apart, so a ship still inside the eye is not re-thrown
            // each tick.
            if (d < eye && now - thrownAt > 40) {
                thrownAt = now;
                // At the exact centre the direction is undefined, so the throw falls back to +X.
                Vec3 out = d < 0.001 ? new Vec3(1, 0, 0) : to.normalize().reverse();
                // This replaces the velocity rather than adding to it. Ships leave at 3.0 and
                // players at 1.6.
                root.setDeltaMovement(out.scale(ship ? 3.0 : 1.6));
            }
        }
    }
}
