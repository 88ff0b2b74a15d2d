/*
 * Forwards player blaster beams and projectile impacts on the server to every live
 * GammaBeastEntity hunter in the same level. It also wipes the static hunter list and the
 * swatted-prop memory when the server stops. Beams arrive through the BeamCut.watcher hook that
 * arm installs, and impacts arrive as game-bus events.
 */
package com.melmelix.gamma.beast;

import com.melmelix.power.BeamCut;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Player-input senses for hunting Beasts: the blaster beam's path and projectile
 * impacts, both only acted on while a {@link GammaBeastEntity} hunter exists.
 */
@EventBusSubscriber(modid = "melmelix")
public final class BeastSenses {

    private BeastSenses() {}

    /** Arm the beam watcher (idempotent). */
    static void arm() {
        // The watcher is installed only when none is set, so repeat calls change nothing and any
        // watcher already present is left in place.
        if (BeamCut.watcher == null) {
            BeamCut.watcher = BeastSenses::beam;
        }
    }

    private static void beam(Level level, Vec3 from, Vec3 to, Entity source) {
        // Returns before the loop on the client, for sources that are not players, or when no
        // hunter exists.
        if (level.isClientSide || !(source instanceof Player)
                || GammaBeastEntity.hunters().isEmpty()) return;
        for (GammaBeastEntity g : GammaBeastEntity.hunters()) {
            if (g.level() == level && !g.isRemoved()) g.beamNear(from, to, source);
        }
    }

    @SubscribeEvent
    public static void onImpact(ProjectileImpactEvent event) {
        Projectile pr = event.getProjectile();
        if (pr == null || pr.level().isClientSide
                || GammaBeastEntity.hunters().isEmpty()) return;
        HitResult hit = event.getRayTraceResult();
        if (hit == null || hit.getType() == HitResult.Type.MISS) return;
        // Each beast gets true as the last argument only when the entity hit is that beast itself.
        // A block hit gives null here, so every beast then gets false.
        Entity struck = hit instanceof EntityHitResult eh ? eh.getEntity() : null;
        for (GammaBeastEntity g : GammaBeastEntity.hunters()) {
            if (g.level() == pr.level() && !g.isRemoved()) g.projectileImpact(pr, hit.getLocation(), struck == g);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Static collections outlive a stopped server within the same JVM, so both are emptied
        // here before any later server starts.
        GammaBeastEntity.hunters().clear();
        BeastProps.clear();
    }

}
