package com.melmelix.helicarrier.interior.client;

import com.melmelix.helicarrier.Helicarrier;
import com.melmelix.helicarrier.interior.VaultTesseract;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.InputEvent;

/**
 * Client half of the Vault's interaction: using the main hand while aiming at the
 * tesseract case cancels the normal use and sends a take request, at most once per
 * {@link #MIN_GAP_MS} milliseconds.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class VaultTesseractClient {

    /**
     * The use key can fire every tick while held, so repeats are throttled to one take request per
     * 400 ms.
     */
    private static final long MIN_GAP_MS = 400;
    private static long lastSendMs;

    private VaultTesseractClient() {
    }

    @SubscribeEvent
    public static void onInteract(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.getInstance();
        if (!event.isUseItem() || event.getHand() != InteractionHand.MAIN_HAND
                || mc.player == null || mc.level == null || mc.screen != null
                || mc.player.isSpectator() || !Helicarrier.isLevel(mc.level)) return;
        // Own raycast against the case box; anything the regular hit result finds
        // nearer than the case wins.
        Vec3 eye = mc.player.getEyePosition();
        // The ray reaches as far as the player's block interaction range.
        double reach = mc.player.blockInteractionRange();
        Vec3 to = eye.add(mc.player.getViewVector(1.0F).scale(reach));
        Vec3 hit = VaultTesseract.CASE.clip(eye, to).orElse(null);
        // A ray that starts inside the case box has no clip point, so an eye inside the box counts
        // as a hit at distance 0.
        if (hit == null && !VaultTesseract.CASE.contains(eye)) return;
        double caseDist = hit == null ? 0 : eye.distanceTo(hit);
        HitResult hr = mc.hitResult;
        // Anything the vanilla hit result finds more than 0.2 blocks nearer than the case keeps
        // the normal use.
        if (hr != null && hr.getType() != HitResult.Type.MISS
                && eye.distanceTo(hr.getLocation()) + 0.2 < caseDist) return;
        // The use is cancelled even when throttled, so a held key never falls through to normal
        // block or item use.
        event.setCanceled(true);
        event.setSwingHand(true);
        long now = Util.getMillis();
        if (now - lastSendMs >= MIN_GAP_MS) {
            lastSendMs = now;
            VaultTesseract.sendTake();
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // The local taken state is cleared on logout so it does not carry into the next world or
        // server.
        VaultTesseract.clientTaken = false;
    }
}
