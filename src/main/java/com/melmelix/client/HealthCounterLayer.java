package com.melmelix.client;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * Replaces the vanilla heart row with a {@code current / max} read-out once the player's maximum
 * health exceeds {@link #THRESHOLD}.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public class HealthCounterLayer implements LayeredDraw.Layer {

    /** Maximum health above which the counter replaces the hearts. */
    public static final float THRESHOLD = 40.0f;

    private static final ResourceLocation CONTAINER = ResourceLocation.withDefaultNamespace("hud/heart/container");
    private static final ResourceLocation FULL = ResourceLocation.withDefaultNamespace("hud/heart/full");
    private static final ResourceLocation HALF = ResourceLocation.withDefaultNamespace("hud/heart/half");

    /**
     * A null player counts as inactive, so callers need no separate null check. Maximum health of
     * exactly 40 still shows the hearts.
     */
    static boolean active(Player player) {
        return player != null && player.getMaxHealth() > THRESHOLD;
    }

    @SubscribeEvent
    public static void onLayer(RenderGuiLayerEvent.Pre event) {
        if (event.getName().equals(VanillaGuiLayers.PLAYER_HEALTH)
                && active(Minecraft.getInstance().player)) {
            // Hide the vanilla hearts; the counter takes their place.
            event.setCanceled(true);
        }
    }

    @Override
    public void render(GuiGraphics graphics, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        // Draws nothing when the GUI is hidden, during a cinematic, or when the game mode cannot
        // hurt the player, even though onLayer may already have hidden the hearts.
        if (!active(player) || mc.options.hideGui || ClientCinematic.active()
                || mc.gameMode == null || !mc.gameMode.canHurtPlayer()) {
            return;
        }

        // Absorption is added to the current value, so the number can exceed the maximum. Ceil
        // rounds 19.5 up to 20.
        int current = Mth.ceil(player.getHealth() + player.getAbsorptionAmount());
        int max = Mth.ceil(player.getMaxHealth());
        String text = current + " / " + max;

        // Right-aligns the text just left of the 182-pixel vanilla hotbar (91 is half of it). The
        // gap widens to 34 when the off-hand slot sits on the left. Example: a GUI 400 wide with
        // 30-pixel text and no off-hand item gives x = 200 - 91 - 6 - 30 = 73.
        int x = graphics.guiWidth() / 2 - 91 - (mainHandRightSide(player) ? 34 : 6) - mc.font.width(text);
        int y = graphics.guiHeight() - 16;

        // Excludes absorption, so the heart and colour follow real health only. active()
        // guarantees max > 40, so there is no division by zero.
        float share = player.getHealth() / player.getMaxHealth();
        // A single heart beside the number: full above half health, half otherwise.
        graphics.blitSprite(CONTAINER, x - 12, y - 1, 9, 9);
        // The test reduces to share <= 0.5 for HALF; a NaN share also picks HALF.
        graphics.blitSprite(!(share > 0.5f) && !(share >= 1.0f) ? HALF : FULL, x - 12, y - 1, 9, 9);

        // White above half health, yellow above a quarter, red below.
        int colour = share > 0.5f ? 0xFFFFFFFF : share > 0.25f ? 0xFFFFD25A : 0xFFFF5A5A;

        graphics.drawString(mc.font, text, x, y, colour, true);
    }

    /** True when an off-hand item is held and the main arm is the right one. */
    private static boolean mainHandRightSide(Player player) {
        return !player.getOffhandItem().isEmpty()
                && player.getMainArm() == net.minecraft.world.entity.HumanoidArm.RIGHT;
    }
}
