package com.melmelix.copter.client;

import com.melmelix.client.ClientState;
import com.melmelix.client.GauntletWheel;
import com.melmelix.copter.CopterAttack;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.network.AbilityActionPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-side input and presentation for the copter's attack: the use key zooms in to aim, the
 * attack key fires every tick it is held, and a crosshair is drawn while attacking.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class CopterAttackClient {

    /** FOV multiplier at full aim. */
    private static final float ZOOM = 0.45F;

    /** Was the player piloting last tick - to show the HUD once on boarding. */
    private static boolean wasPiloting;

    /** Aiming ramp in [0, 1], ticked; the renderer interpolates it. */
    private static float zoom, zoomO;

    private CopterAttackClient() {}

    /** No screen open, attacking from the copter, and the use key held. */
    private static boolean aiming(Minecraft mc) {
        return mc.screen == null && CopterAttack.attacking(mc.player)
                && mc.options.keyUse.isDown();
    }

    /**
     * While attacking from the copter, attack and use clicks neither swing the hand nor reach
     * vanilla.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onInteract(InputEvent.InteractionKeyMappingTriggered event) {
        final LocalPlayer self = Minecraft.getInstance().player;

        // The high priority lets this cancel the click before normal-priority listeners act on it,
        // so the held attack key fires only through the tick handler.
        if ((event.isAttack() || event.isUseItem()) && CopterAttack.attacking(self)) {
            event.setSwingHand(false);
            event.setCanceled(true);
        }
    }

    /**
     * Advances the aim ramp and sends a fire action every tick the attack key is held.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        final Minecraft minecraft = Minecraft.getInstance();
        final LocalPlayer self = minecraft.player;

        // zoomO is saved before any change, so render-time lerps between zoomO and zoom always
        // blend the previous and current tick values, even on the early return.
        zoomO = zoom;

        // With no player, the state is reset so the next boarding triggers the HUD again and
        // aiming starts from zero.
        if (self == null) {
            wasPiloting = false;
            zoom = 0;
            return;
        }

        final boolean piloting = CopterAttack.piloted(self) != null;

        if (piloting && !wasPiloting) {
            // just boarded: show the HUD once
            ClientState.show(0);
        }

        wasPiloting = piloting;
        // The aim ramp moves at most 0.2 per tick, so a full aim in or out takes 5 ticks.
        zoom = net.minecraft.util.Mth.approach(zoom, aiming(minecraft) ? 1 : 0, 0.2F);

        // fire while the attack key is held, unless a screen or the gauntlet wheel is open
        if (minecraft.screen == null && CopterAttack.attacking(self)
                && minecraft.options.keyAttack.isDown() && !GauntletWheel.isOpen()) {
            // This is sent on every tick the key is held, with 3 as the action argument; any limit
            // on the rate of fire is applied by whatever receives it.
            PacketDistributor.sendToServer(new AbilityActionPayload(
                    GemAbility.COPTER_ATTACK.ordinal(), 3));
        }
    }

    /**
     * Narrows the configured FOV toward {@link #ZOOM} as the aim ramps up.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onFov(ViewportEvent.ComputeFov event) {
        // Only the configured FOV is narrowed, so a fixed FOV such as one set by another view
        // effect is left alone.
        if (!event.usedConfiguredFov()) return;

        final float partial = (float) event.getPartialTick();
        final float z = net.minecraft.util.Mth.lerp(partial, zoomO, zoom);

        if (z > 0) {
            // smoothstep: eases in and out at both ends
            final float eased = z * z * (3 - 2 * z);
            // At full aim the FOV becomes 0.45 of its value, e.g. 70 becomes 31.5.
            event.setFOV(event.getFOV() * net.minecraft.util.Mth.lerp(eased, 1.0F, ZOOM));
        }
    }

    /**
     * The attack crosshair: four arms that close in and turn orange as the aim ramps up, plus corner
     * brackets fading in while aiming.
     */
    @SubscribeEvent
    public static void onGui(RenderGuiEvent.Post event) {
        final Minecraft minecraft = Minecraft.getInstance();
        final LocalPlayer self = minecraft.player;

        if (self == null || minecraft.options.hideGui || minecraft.screen != null
                || !CopterAttack.attacking(self)) return;

        final GuiGraphics gui = event.getGuiGraphics();
        final float partial = minecraft.getTimer().getGameTimeDeltaPartialTick(false);
        final float z = net.minecraft.util.Mth.lerp(partial, zoomO, zoom);
        final int cx = gui.guiWidth() / 2;
        final int cy = gui.guiHeight() / 2;
        // the arms close in from 9 to 5 pixels off centre as the aim ramps up
        final int gap = Math.round(net.minecraft.util.Mth.lerp(z, 9, 5));
        final int arm = 5;
        final int colour = z > 0.5F ? 0xFFFFB020 : 0xC0FFD040;

        // Each arm is 5 pixels long and 1 pixel thick. The right and lower arms start at gap + 1
        // so the arms sit symmetrically around the 1-pixel centre at cx, cy.
        gui.fill(cx - gap - arm, cy, cx - gap, cy + 1, colour);
        gui.fill(cx + gap + 1, cy, cx + gap + 1 + arm, cy + 1, colour);
        gui.fill(cx, cy - gap - arm, cx + 1, cy - gap, colour);
        gui.fill(cx, cy + gap + 1, cx + 1, cy + gap + 1 + arm, colour);

        if (z > 0) {
            // corner brackets, alpha following the aim
            final int box = gap + arm + 3;
            // Alpha rises with z in the top byte, e.g. z = 0.5 gives 127, over a fixed orange RGB.
            final int col = ((int) (255 * z) << 24) | 0x00FFB020;

            gui.fill(cx - box, cy - box, cx - box + 4, cy - box + 1, col);
            gui.fill(cx - box, cy - box, cx - box + 1, cy - box + 4, col);
            gui.fill(cx + box - 3, cy - box, cx + box + 1, cy - box + 1, col);
            gui.fill(cx + box, cy - box, cx + box + 1, cy - box + 4, col);
            gui.fill(cx - box, cy + box, cx - box + 4, cy + box + 1, col);
            gui.fill(cx - box, cy + box - 3, cx - box + 1, cy + box + 1, col);
            gui.fill(cx + box - 3, cy + box, cx + box + 1, cy + box + 1, col);
            gui.fill(cx + box, cy + box - 3, cx + box + 1, cy + box + 1, col);
        }
    }
}
