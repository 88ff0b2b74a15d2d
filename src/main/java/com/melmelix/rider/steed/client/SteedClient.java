package com.melmelix.rider.steed.client;

import com.melmelix.client.LowPerf;
import com.melmelix.rider.chain.client.ChainClientState;
import com.melmelix.rider.steed.HellfireSteedEntity;
import com.melmelix.rider.steed.SteedClientHooks;
import com.melmelix.rider.steed.SteedNet;
import com.melmelix.rider.steed.SteedRegistry;
import com.melmelix.rider.steed.SteedSummon;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

/** Client glue for the hellfire steed: renderer and layer registration, client hooks, stomp
 *  input, the owned-steed flag, the rider's render pose and the first-person camera sway. */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SteedClient {

    private SteedClient() {
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(SteedRegistry.STEED.get(), HellfireSteedRenderer::new);
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(HellfireSteedModel.LAYER, HellfireSteedModel::createLayer);
        event.registerLayerDefinition(HellfireSteedModel.LAYER_HORSE, HellfireSteedModel::createHorseLayer);
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Client context for shared code: low-perf flag and the local rider's jump charge.
        SteedClientHooks.lowPerf = LowPerf::on;
        SteedClientHooks.jumpCharge =
                s -> {
                    Minecraft mc = Minecraft.getInstance();
                    // Returns a charge only for the steed the local player rides; anything else
                    // gets 0.
                    return mc.player != null && mc.player.getVehicle() == s
                            ? mc.player.getJumpRidingScale() : 0d;
                };
        NeoForge.EVENT_BUS.addListener(SteedClient::onCamera);
        NeoForge.EVENT_BUS.addListener(SteedClient::onAttack);
        NeoForge.EVENT_BUS.addListener(SteedClient::onTick);
        // LOWEST priority lets other listeners cancel first, so the isCanceled check in
        // onRenderPre sees their result.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, SteedClient::onRenderPre);
        NeoForge.EVENT_BUS.addListener(SteedClient::onRenderPost);
    }

    /**
     * Attack or pick-block while riding your own steed stomps instead: the click is canceled and
     * a stomp request is sent to the server. A held chain keeps the attack click.
     */
    private static void onAttack(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.getInstance();
        // Only attack and pick-block clicks stomp.
        if (!event.isAttack() && !event.isPickBlock()) {
            return;
        }
        if (mc.player == null || mc.screen != null) {
            return;
        }
        if (!(mc.player.getVehicle() instanceof HellfireSteedEntity steed)) {
            return;
        }
        if (!steed.isOwner(mc.player)) {
            return;
        }
        // A held chain takes the attack click; pick-block still stomps.
        if (event.isAttack() && ChainClientState.held(mc.player)) {
            return;
        }
        // Target the entity under the crosshair (not the own steed), or -1 for none.
        Entity aim = mc.crosshairPickEntity;
        int target = (aim != null && aim != steed) ? aim.getId() : -1;
        PacketDistributor.sendToServer(new SteedNet.StompPayload(target));
        // Only an attack swings the arm; pick-block stomps without a swing.
        event.setSwingHand(event.isAttack());
        // Canceling keeps the vanilla attack or pick-block from also firing.
        event.setCanceled(true);
    }

    /** Tracks whether the local player owns a steed in the world that isn't leaving. */
    private static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        boolean has = false;
        if (mc.level != null && mc.player != null) {
            // Scans every rendered entity each tick and stops at the first match; with no level or
            // player the flag falls back to false.
            for (Entity e : mc.level.entitiesForRendering()) {
                if (e instanceof HellfireSteedEntity s && !s.leaving() && s.isOwner(mc.player)) {
                    has = true;
                    break;
                }
            }
        }
        SteedSummon.clientHas = has;
    }

    /**
     * Rider pose in the render pass: the rider is lifted with the gait and pitched with the
     * steed's wall run, rearing and gait lean, pivoting about the seat. Players that get pushed
     * are recorded so the post event pops the pose again.
     */
    private static final Set<Integer> TURNED = ConcurrentHashMap.newKeySet();

    private static void onRenderPre(RenderPlayerEvent.Pre event) {
        Player p = event.getEntity();
        // Skip canceled renders so every push is matched by a pop in the post event.
        if (event.isCanceled() || !(p.getVehicle() instanceof HellfireSteedEntity steed)) {
            return;
        }
        float pt = event.getPartialTick();
        float wall = HellfireSteedRenderer.ease(steed.wall(pt));
        float rear = HellfireSteedModel.rear(steed.stomp(pt)) * 0.7F;
        // Gait lift and lean fade out as the wall run takes over.
        SteedGait gate = SteedGait.of(steed, pt);
        float by = (gate.lift + gate.post * 0.07F) * (1f - wall);
        float pitch = wall * Mth.HALF_PI + rear * (1f - wall) - gate.pitch * (1f - wall);
        // Returning without pushing also skips recording the id, so the post event won't pop.
        if (Math.abs(pitch) < 1.0E-3F && Math.abs(by) < 1.0E-3F) {
            return;
        }
        // Pitch in the steed's body frame, not the camera's.
        float yaw = Mth.lerp(pt, steed.yBodyRotO, steed.yBodyRot);
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        // Pivot about the seat, with the gait lift added as an offset.
        double ax = p.getVehicleAttachmentPoint(steed).y;
        // The gait lift is added on the way in but not removed in the matching translate below, so
        // it stays as a net offset.
        pose.translate(0, (float) ax + by, 0);
        pose.mulPose(Axis.YP.rotationDegrees(-yaw)); // into the body's frame
        // A yaw sandwich: undoing the body yaw, pitching, then restoring it makes the tilt follow
        // the steed's facing.
        pose.mulPose(Axis.XP.rotation(-pitch));      // the tilt
        pose.mulPose(Axis.YP.rotationDegrees(yaw));
        pose.translate(0, -ax, 0);
        TURNED.add(p.getId());
    }

    /**
     * First-person camera sway while riding: pitch follows the gait's lift, post and lean, and a
     * small roll follows the stride while on the ground. Off during the wall run.
     */
    private static void onCamera(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !mc.options.getCameraType().isFirstPerson()
                || !(mc.player.getVehicle() instanceof HellfireSteedEntity steed)) {
            return;
        }
        float wall = steed.wall(0f);
        // Uses the tick value; above 0.05 the sway stops entirely rather than fading.
        if (wall > 0.05f) {
            return;
        }
        SteedGait gate = SteedGait.of(steed, (float) event.getPartialTick());
        float bob = gate.lift * 9f + gate.post * 0.5F;
        event.setPitch(event.getPitch() + bob - gate.pitch * 18F);
        // Roll with the stride, scaled by walk speed and faded out in the air.
        event.setRoll(event.getRoll() + 0.6F * Mth.sin(gate.phase * 0.5F) * gate.amt * (1f - gate.air));
    }

    private static void onRenderPost(RenderPlayerEvent.Post event) {
        if (TURNED.remove(event.getEntity().getId())) {
            event.getPoseStack().popPose();
        }
    }
}
