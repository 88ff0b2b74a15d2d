/*
 * Client-side hooks for ant riding: each tick expires grab state, copies the jump and sprint keys
 * onto a ridden FlyingAntEntity, spawns boost trail particles and sends a ride-input packet when
 * the key mask changes. keysSent is the only shared state; it carries across ticks and resets to 0
 * whenever there is no player. The nested Setup class handles mod-bus registration of renderers,
 * model layers, the leap HUD, ant-command menu icons and the handler for server visuals.
 */
package com.melmelix.quantum.antman.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LowPerf;
import com.melmelix.client.SubMenuClient;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.quantum.antman.AntManNet;
import com.melmelix.quantum.antman.AntManRegistry;
import com.melmelix.quantum.antman.FlyingAntEntity;
import com.melmelix.quantum.antman.GiantGrab;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Registered on the game event bus, client side only.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class AntManClient {

    private AntManClient() {}

    /** Last ride key mask sent — only changes are sent to the server. */
    private static int keysSent;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Resetting here means the first tick in a world compares against 0, so any keys already
        // held are sent.
        if (mc.player == null) { keysSent = 0; return; }
        // Expiry is judged against the level's game time.
        if (mc.level != null) GiantGrab.expireClient(mc.level.getGameTime());
        boolean mounted = mc.player.getVehicle() instanceof FlyingAntEntity;
        // Keys are ignored while any screen is open, so holding them in a menu or chat does not
        // climb or boost.
        boolean climb = mounted && mc.screen == null && mc.options.keyJump.isDown();
        boolean boost = mounted && mc.screen == null && mc.options.keySprint.isDown();
        // Mirror the held keys onto the ridden ant locally.
        if (mounted) {
            FlyingAntEntity ant = (FlyingAntEntity) mc.player.getVehicle();
            // Sets the flags on the client copy of the ant; the server gets the same state through
            // the mask packet below.
            ant.setClimb(climb);
            ant.setBoost(boost);
            trail(mc, ant);
        }
        // Bit 1 is climb and bit 2 is boost, so holding both gives 3.
        int mask = (climb ? 1 : 0) | (boost ? 2 : 0);
        // Unchanged masks return early, so packets go out only on a press or release.
        if (mask == keysSent) return;
        keysSent = mask;
        // A cleared mask is still sent so the server releases the keys after dismount.
        if (mounted || mask == 0) {
            PacketDistributor.sendToServer(new AntManNet.RideInputPayload(mask));
        }
    }

    /**
     * Cloud puffs from both sides while boosting above speed 1.2; thinned to every third tick in
     * low-performance mode.
     */
    private static void trail(Minecraft mc, FlyingAntEntity ant) {
        Vec3 vel = ant.getDeltaMovement();
        double speed = vel.length();
        if (!ant.boosting() || speed < 1.2) return;
        if (mc.level == null) return;
        if (LowPerf.on() && (ant.tickCount % 3 != 0)) return;
        float s = ant.getScale();
        // Offset 0.6 * scale behind the ant along its direction of travel.
        Vec3 back = vel.normalize().scale(-0.60 * s);
        // Rotating velocity 90 degrees about Y gives a horizontal sideways axis of length 0.77 *
        // scale; in a straight vertical dive it normalizes to zero and both puffs share one spot.
        Vec3 side = new Vec3(-vel.z, 0, vel.x).normalize().scale((double) 0.77F * s);
        // Puffs start at 70% of the bounding box height.
        double y = ant.getY() + ant.getBbHeight() * 0.7;
        for (int sgn : new int[] {-1, 1}) {
            // Each puff drifts at 20% of the ant's velocity, once on each side.
            mc.level.addParticle(ParticleTypes.CLOUD,
                    ant.getX() + back.x + side.x * sgn,
                    y + back.y,
                    ant.getZ() + back.z + side.z * sgn,
                    vel.x * 0.2, vel.y * 0.2, vel.z * 0.2);
        }
    }

    /** Clear client-side grab state when leaving the world. */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        GiantGrab.clearClient();
    }

    /**
     * Setup listens on the mod bus, where lifecycle and registration events are posted.
     */
    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {

        private Setup() {}

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            // Route server visuals into the client effect handler.
            AntManNet.fx = AntManFx::receive;
            // Each ant-command menu cell shows a 16x16 icon whose file name is the option's key,
            // blitted as the full 16x16 texture.
            SubMenuClient.setCellRenderer(GemAbility.ANT_COMMAND, (g, option, x, y, selected, partial) -> {
                ResourceLocation icon = MelmeLixMod.id(
                        "textures/gui/antman/" + option.key() + ".png");
                g.blit(icon, x, y, 0.0F, 0.0F, 16, 16, 16, 16);
            });
        }

        @SubscribeEvent
        public static void guiLayers(RegisterGuiLayersEvent event) {
            // The leap HUD is drawn just above the vanilla crosshair layer.
            event.registerAbove(VanillaGuiLayers.CROSSHAIR,
                    MelmeLixMod.id("antman_leap"), ShrunkLeapClient::renderHud);
        }

        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
            event.registerEntityRenderer(AntManRegistry.ANT_ALLY.get(), AntAllyRenderer::new);
            event.registerEntityRenderer(AntManRegistry.FLYING_ANT.get(), FlyingAntRenderer::new);
        }

        @SubscribeEvent
        public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
            // These definitions must be registered for the renderers' bakeLayer calls to find
            // LAYER.
            event.registerLayerDefinition(AntAllyModel.LAYER, AntAllyModel::createLayer);
            event.registerLayerDefinition(FlyingAntModel.LAYER, FlyingAntModel::createLayer);
        }
    }
}
