/*
 * Client-side hooks for the quantum belt, subscribed on the mod bus. When player renderers are
 * built it attaches an AntSuitRender layer to each one, and on the first such event it also
 * subscribes the render, arm, logout and clone handlers on the game bus. Before a player is drawn,
 * onRenderPre hides model parts according to the suit's forming progress and stores their earlier
 * visibility in SAVED. onRenderPost puts that visibility back, so Pre and Post must pair on the
 * same renderer model. In first person, the suited arm replaces the vanilla arm when drawArm
 * reports that it drew, reached through RenderArmEvent or through suitArm.
 */
package com.melmelix.quantum.belt.client;

import com.melmelix.ironman.suit.client.SuitOverlays;
import com.melmelix.quantum.belt.BeltBench;
import com.melmelix.quantum.belt.BeltRegistry;
import com.melmelix.quantum.belt.QuantumBelt;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RenderArmEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client wiring for the quantum belt: adds the suit layer to every player renderer,
 * registers the disc shot renderer and the belt screen, hides the player's own model
 * parts while the suit covers them, and draws the suited arm in first person.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class BeltClient {

    /**
     * Keyed by model identity, so each renderer's model instance gets its own snapshot. An entry
     * exists only between a Pre that hid parts and the matching Post. The array order is head,
     * hat, body, jacket, rightArm, leftArm, rightSleeve, leftSleeve, rightLeg, leftLeg,
     * rightPants, leftPants, which matches indices 0 to 11 in onRenderPost.
     */
    private static final Map<PlayerModel<?>, boolean[]> SAVED = new IdentityHashMap<>();
    /**
     * Guards the game-bus subscription. If AddLayers fires more than once, this flag stops each
     * firing from adding another copy of every listener, which would run the hide and restore
     * steps twice per draw.
     */
    private static boolean registered;

    private BeltClient() {
    }

    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        for (PlayerSkin.Model skin : event.getSkins()) {
            // Only PlayerRenderer instances get the layer, and one is added per skin model the
            // event reports.
            if (event.getSkin(skin) instanceof PlayerRenderer renderer) {
                renderer.addLayer(new AntSuitRender(renderer));
            }
        }
        if (!registered) {
            registered = true;
            var bus = NeoForge.EVENT_BUS;
            // The low priority makes these run after normal-priority listeners, so onRenderArm can
            // see a cancellation made earlier.
            bus.addListener(EventPriority.LOW, BeltClient::onRenderPre);
            bus.addListener(EventPriority.LOW, BeltClient::onRenderPost);
            bus.addListener(EventPriority.LOW, BeltClient::onRenderArm);
            bus.addListener(BeltClient::onLogout);
            bus.addListener(BeltClient::onClone);
        }
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(BeltRegistry.DISC_SHOT.get(), DiscShotRenderer::new);
    }

    @SubscribeEvent
    public static void screens(RegisterMenuScreensEvent event) {
        event.register(BeltRegistry.BELT_MENU.get(), BeltScreen::new);
    }


    /**
     * The arm paths pass a partial tick of 1.0, so the check uses the suit's state at the end of
     * the tick.
     */
    private static boolean covered(Player player, float partial) {
        return AntSuitRender.fullySuited(player, partial);
    }

    // While the suit is forming, the outer layers (hat, jacket, sleeves, pants) are hidden;
    // once it is complete, the whole body model is hidden too. The previous visibility is
    // saved per model and restored after drawing, since the model is shared between players.
    private static void onRenderPre(RenderPlayerEvent.Pre event) {
        Player player = event.getEntity();
        var model = event.getRenderer().getModel();
        // Dropping any old entry first means a snapshot left by an earlier Pre whose Post never
        // ran can't be restored after this draw.
        SAVED.remove(model);
        if (!QuantumBelt.worn(player)) {
            return;
        }
        float progress = AntSuitRender.progress(player, event.getPartialTick());
        // When the suit has no progress, no snapshot is stored, so the matching Post does nothing.
        if (progress <= 0.0f) {
            return;
        }
        // The snapshot must be taken before any part is changed, because Post restores exactly
        // these values.
        SAVED.put(model, new boolean[]{
                model.head.visible, model.hat.visible, model.body.visible, model.jacket.visible,
                model.rightArm.visible, model.leftArm.visible, model.rightSleeve.visible,
                model.leftSleeve.visible, model.rightLeg.visible, model.leftLeg.visible,
                model.rightPants.visible, model.leftPants.visible});
        model.hat.visible = false;
        model.jacket.visible = false;
        model.rightSleeve.visible = false;
        model.leftSleeve.visible = false;
        model.rightPants.visible = false;
        model.leftPants.visible = false;
        // For example, progress 0.5 hides only the six overlay parts, while progress 1.0 also
        // hides the six base parts.
        if (progress >= 1.0f) {
            model.head.visible = false;
            model.body.visible = false;
            model.rightArm.visible = false;
            model.leftArm.visible = false;
            model.rightLeg.visible = false;
            model.leftLeg.visible = false;
        }
    }

    // Restores the visibility saved in onRenderPre.
    private static void onRenderPost(RenderPlayerEvent.Post event) {
        var model = event.getRenderer().getModel();
        // Calling remove both reads the snapshot and clears it, so a second Post for the same
        // model restores nothing.
        boolean[] saved = SAVED.remove(model);
        if (saved == null) {
            return;
        }
        model.head.visible = saved[0];
        model.hat.visible = saved[1];
        model.body.visible = saved[2];
        model.jacket.visible = saved[3];
        model.rightArm.visible = saved[4];
        model.leftArm.visible = saved[5];
        model.rightSleeve.visible = saved[6];
        model.leftSleeve.visible = saved[7];
        model.rightLeg.visible = saved[8];
        model.leftLeg.visible = saved[9];
        model.rightPants.visible = saved[10];
        model.leftPants.visible = saved[11];
    }

    private static void onRenderArm(RenderArmEvent event) {
        AbstractClientPlayer player = event.getPlayer();
        // The arm is left alone if another listener already cancelled it, if the player isn't
        // fully suited, if SuitOverlays.suitPiece reports true for the chest slot, or if the
        // renderer isn't a PlayerRenderer whose model drawArm needs.
        if (event.isCanceled()
                || !covered(player, 1.0f)
                || SuitOverlays.suitPiece(player, EquipmentSlot.CHEST)
                || !(AntSuitRender.mc().getEntityRenderDispatcher().getRenderer(player) instanceof PlayerRenderer renderer)) {
            return;
        }
        if (AntSuitRender.drawArm(event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight(),
                player, renderer.getModel(), event.getArm() == HumanoidArm.RIGHT)) {
            // The event is cancelled only when drawArm returns true, so the vanilla arm still
            // draws if drawArm declines.
            event.setCanceled(true);
        }
    }

    /**
     * Runs the same checks as onRenderArm without an event. It returns false when any check fails
     * and otherwise returns drawArm's result.
     */
    public static boolean suitArm(PoseStack pose, MultiBufferSource buffers, int light,
                                  AbstractClientPlayer player, boolean right) {
        if (!covered(player, 1.0f)
                || SuitOverlays.suitPiece(player, EquipmentSlot.CHEST)
                || !(AntSuitRender.mc().getEntityRenderDispatcher().getRenderer(player) instanceof PlayerRenderer renderer)) {
            return false;
        }
        return AntSuitRender.drawArm(pose, buffers, light, player,
                renderer.getModel(), right);
    }

    // Client-side bench jobs are dropped on disconnect and when the player entity is replaced.
    private static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        BeltBench.CLIENT.clear();
    }

    private static void onClone(ClientPlayerNetworkEvent.Clone event) {
        BeltBench.CLIENT.clear();
    }
}
