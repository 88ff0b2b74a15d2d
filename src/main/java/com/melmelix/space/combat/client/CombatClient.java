package com.melmelix.space.combat.client;

import com.melmelix.client.LowPerf;
import com.melmelix.space.combat.CombatRegistry;
import com.melmelix.space.combat.HostileKind;
import com.melmelix.space.combat.HostileShipEntity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

/**
 * Client setup for hostile ships: the renderer, the mesh cache reset
 * on resource reload, and the smoke on a broken hull.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CombatClient {
    private CombatClient() {}

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(CombatRegistry.HOSTILE.get(), HostileRenderer::new);
    }

    @SubscribeEvent
    public static void registerReload(RegisterClientReloadListenersEvent event) {
        // Cached meshes are dropped on resource reload so replaced mesh files are read again on
        // next use.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> HostileMesh.clear());
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // enqueueWork runs the hook assignment on the main thread after parallel setup, so the
        // shared entity never sees the client-only class on a server.
        event.enqueueWork(() -> HostileShipEntity.clientHooks = CombatClient::hostileTick);
    }

    /**
     * Damage feedback: a broken or dying hull bleeds smoke, and
     * anything near death is on fire.
     */
    private static void hostileTick(HostileShipEntity e) {
        boolean dying = e.dying();
        float hull = e.hullFraction();
        // Hulls above 40% that are not dying give no effects.
        if (!dying && hull > 0.4f) return;
        // low-perf thins the smoke; otherwise a dying wreck smokes
        // every tick and a damaged hull every third
        int every = LowPerf.on() ? 6 : (dying ? 1 : 3);
        if (e.tickCount % every != 0) return;
        HostileKind k = e.kind();
        Vec3 c = e.centre();
        Vec3 f = e.getLookAngle();
        // The puff is placed at a random point along the ship's facing within 70% of its length,
        // then jittered across half its width and height.
        double along = (e.getRandom().nextDouble() - 0.5) * k.length * 0.7;
        double x = c.x + f.x * along + (e.getRandom().nextDouble() - 0.5) * k.width * 0.5;
        double y = c.y + f.y * along + (e.getRandom().nextDouble() - 0.5) * k.height * 0.5;
        double z = c.z + f.z * along + (e.getRandom().nextDouble() - 0.5) * k.width * 0.5;
        // heavier smoke once the ship is dying
        e.level().addParticle(dying ? ParticleTypes.LARGE_SMOKE : ParticleTypes.SMOKE,
                x, y, z, 0, 0.02, 0);
        // Below 20% hull, and while dying, each puff also gets a flame.
        if (dying || hull < 0.2f) {
            e.level().addParticle(ParticleTypes.FLAME, x, y, z, 0, 0, 0);
        }
    }
}
