package com.melmelix.serum.client;

import com.melmelix.accessory.CoreSlot;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

/**
 * Draw the serum-infused body at its scaled proportions.
 *
 * <p>The whole player model is scaled uniformly by {@link #SCALE} via its own pose-stack push in
 * {@link RenderPlayerEvent.Pre}, popped in {@link RenderPlayerEvent.Post} — or in the
 * {@code receiveCanceled} Pre listener if another listener cancelled the render after the push.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class SerumScaleClient {

    private SerumScaleClient() {}

    public static final float SCALE = 1.134375f;

    /** Entities whose pose stack we pushed this pass, so onRenderPost pops ONLY those. */
    private static final Set<Integer> SCALED = new HashSet<>();

    /** True when {@code player} should be drawn serum-scaled right now: the serum is worn, except
     *  for the local player while an effect-rendering inventory screen is open. */
    public static boolean scaled(Player player) {
        if (!CoreSlot.serumWorn(player)) return false;
        Minecraft mc = Minecraft.getInstance();
        // Keep the local player's inventory preview at normal size.
        if (player == mc.player && mc.screen instanceof EffectRenderingInventoryScreen) return false;
        return true;
    }

    /** Push and scale before the body draws. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderPre(RenderPlayerEvent.Pre event) {
        Player player = event.getEntity();
        // Already-cancelled renders are skipped, so no push happens that Post would never balance.
        if (event.isCanceled() || !scaled(player)) return;
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        pose.scale(SCALE, SCALE, SCALE);
        SCALED.add(player.getId());
    }

    /**
     * A listener after ours may cancel the Pre event, in which case Post never fires for this
     * entity. Balance our push here so the pose stack isn't left one deep.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onRenderPreCancelled(RenderPlayerEvent.Pre event) {
        // remove() returns true only when this pass pushed, so the pop happens at most once per
        // push.
        if (event.isCanceled() && SCALED.remove(event.getEntity().getId())) {
            event.getPoseStack().popPose();
        }
    }

    /**
     * LOW priority pops after normal-priority Post listeners, so they still see the scaled pose.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onRenderPost(RenderPlayerEvent.Post event) {
        // Pop only if Pre pushed for this entity.
        if (SCALED.remove(event.getEntity().getId())) {
            event.getPoseStack().popPose();
        }
    }
}
