/*
 * Registers client hooks for the Chitauri Prime dimension through two event subscribers. Setup, on
 * the mod bus, binds renderers to the three soldier entity types and a special-effects object to
 * the chitauri_prime id during loading. Live runs during play and acts only when the client level
 * is Prime: it overrides fog colour outside fluids and spawns rising particles near the world
 * origin.
 */
package com.melmelix.space.chitauri.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LowPerf;
import com.melmelix.mischief.chitauri.client.ChitauriRenderer;
import com.melmelix.space.chitauri.PrimeRegistry;
import com.melmelix.space.chitauri.PrimeWorld;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.material.FogType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/** Client hooks for Chitauri Prime: renderers, sky effects, fog colour and particles. */
public final class PrimeClient {

    private PrimeClient() { }

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {

        private Setup() { }

        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
            event.registerEntityRenderer(PrimeRegistry.LEGIONARY.get(), ChitauriRenderer::new);
            // Unlinked and regent types use factory methods of PrimeSoldierRenderer, while the
            // plain legionary reuses the shared ChitauriRenderer.
            event.registerEntityRenderer(PrimeRegistry.UNLINKED.get(), PrimeSoldierRenderer::unlinked);
            event.registerEntityRenderer(PrimeRegistry.REGENT.get(), PrimeSoldierRenderer::regent);
        }

        @SubscribeEvent
        public static void effects(RegisterDimensionSpecialEffectsEvent event) {
            event.register(MelmeLixMod.id("chitauri_prime"), new PrimeEffects());
        }
    }

    @EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
    public static final class Live {

        private Live() { }

        /**
         * True only when a client level is loaded and PrimeWorld identifies it as Prime; both Live
         * handlers check it first.
         */
        private static boolean here() {
            var level = Minecraft.getInstance().level;
            return level != null && PrimeWorld.isPrime(level);
        }

        @SubscribeEvent
        public static void fogColour(ViewportEvent.ComputeFogColor event) {
            // Skips while the camera is inside a fluid or similar medium, so those keep their own
            // fog colour.
            if (here() && event.getCamera().getFluidInCamera() == FogType.NONE) {
                event.setRed(PrimeSky.FOG[0]);
                event.setGreen(PrimeSky.FOG[1]);
                event.setBlue(PrimeSky.FOG[2]);
            }
        }

        /** Spawns rising particles in a column above the world origin. */
        @SubscribeEvent
        public static void tick(ClientTickEvent.Post event) {
            Minecraft mc = Minecraft.getInstance();
            // A paused game, no player, another dimension or low-performance mode all skip
            // spawning.
            if (mc.isPaused() || mc.player == null || !here() || LowPerf.on()) return;
            // Only while the player is within 260 blocks of the origin.
            if (mc.player.getX() * mc.player.getX()
                    + mc.player.getZ() * mc.player.getZ() > 260 * 260) return;
            // Five particles per tick at heights 214 to 262; the first is a reverse portal, the
            // rest are end rods.
            var r = mc.level.random;
            int y0 = 214, y1 = 262;
            for (int i = 0; i < 5; i++) {
                double y = y0 + r.nextDouble() * (y1 - y0);
                // A random angle and a radius up to 1.6 around block centre 0.5, 0.5; with the
                // radius drawn uniformly, points cluster toward the axis.
                double a = r.nextDouble() * Math.PI * 2;
                double rad = r.nextDouble() * 1.6;
                // Upward speed is 0.45 to 0.75 with no horizontal drift, so the particles rise as
                // a column.
                mc.level.addAlwaysVisibleParticle(
                        i == 0 ? ParticleTypes.REVERSE_PORTAL : ParticleTypes.END_ROD, true,
                        0.5 + Math.cos(a) * rad, y, 0.5 + Math.sin(a) * rad,
                        0, 0.45 + r.nextDouble() * 0.3, 0);
            }
        }
    }
}
