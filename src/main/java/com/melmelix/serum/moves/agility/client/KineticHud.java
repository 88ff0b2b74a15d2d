package com.melmelix.serum.moves.agility.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.serum.client.SerumClient;
import com.melmelix.serum.mastery.SerumMastery;
import com.melmelix.serum.mastery.SerumUnlock;

import net.minecraft.client.AttackIndicatorStatus;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * The Kinetic gauge. Drawn only while the serum is active, and only when
 * there is charge to show or Kinetic Slam is unlocked.
 *
 * <p>The fill walks a blue-to-white ramp and the rim pulses once it tops
 * out, so "ready" reads as a state you can hit rather than a number you
 * happen to have.
 */
public final class KineticHud implements LayeredDraw.Layer {

    private static final int SIZE = 20;
    private static final int WIDTH = 3;

    @Override
    public void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || mc.options.hideGui || p.isSpectator()) return;
        if (!SerumClient.active(p)) return;

        float charge = AgilityClient.kinetic();
        // Keep the rail on screen once Slam is owned even at rest, so the
        // player can see the gauge filling instead of it appearing out of
        // nowhere. Before that it stays out of the way entirely.
        if (charge <= 0.0f && !SerumMastery.unlocked(p, SerumUnlock.KINETIC_SLAM)) return;

        boolean left = p.getMainArm() == HumanoidArm.LEFT;
        int x;
        if (left) {
            // The hotbar is 182 wide, so 91 is its half; the gauge sits 8 pixels clear of it on
            // the off-hand side.
            x = g.guiWidth() / 2 - 91 - 8 - SIZE;
            // A left-handed player's hotbar attack indicator sits on this side.
            if (mc.options.attackIndicator().get() == AttackIndicatorStatus.HOTBAR) x -= 22;
        } else {
            x = g.guiWidth() / 2 + 91 + 8;
            // The hotbar attack indicator takes the slot beside the hotbar on the right, so the
            // gauge moves 22 pixels further out.
            if (mc.options.attackIndicator().get() == AttackIndicatorStatus.HOTBAR) x += 22;
        }
        int y = g.guiHeight() - SIZE - 1;
        // The meter rail sits on the outer side of the SIZE box: left of it for left-handed
        // players, right of it otherwise.
        int mx = left ? x - WIDTH - WIDTH - 2 : x + SIZE + WIDTH;

        // A full gauge pulses the rim's alpha.
        float time = p.tickCount + delta.getGameTimeDeltaPartialTick(false);
        // The 0.999 threshold treats float charge that rounds to full as full. Alpha swings
        // between 128 and 255; at sin = 0 it is 191.
        int rim = charge >= 0.999f
            ? (int) (128 + 127 * (0.5f + 0.5f * Mth.sin(time * 0.4f))) << 24
                            | 0x00FF_FFFF
            : 0xC0_10_18_20;
        g.fill(mx - 1, y - 2, mx + WIDTH + 1, y + SIZE + 2, 0x66000000);
        g.fill(mx, y - 1, mx + WIDTH, y + SIZE + 1, rim);
        g.fill(mx, y, mx + WIDTH, y + SIZE, 0xFF0A1A28);

        // Charge is clamped, so out-of-range values draw an empty or full bar; 0.5 gives 10 of the
        // 20 rows.
        int fill = Math.round(SIZE * Mth.clamp(charge, 0.0f, 1.0f));
        for (int i = 0; i < fill; i++) {
            // Rows run from 0 at the bottom to SIZE - 1 at the top, so k reaches exactly 1.0 only
            // on the top row.
            float k = i / (float) (SIZE - 1);
            // From the deep end of the kit to its brightest.
            int r = (int) Mth.lerp(k, 0x1E, 0xB8);
            int gr = (int) Mth.lerp(k, 0x5A, 0xFA);
            int b = (int) Mth.lerp(k, 0xC8, 0xFF);
            g.fill(mx, y + SIZE - 1 - i, mx + WIDTH, y + SIZE - i,
                0xFF000000 | (r << 16) | (gr << 8) | b);
        }
    }

    @EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT,
        bus = EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void registerGuiLayers(RegisterGuiLayersEvent event) {
            event.registerAbove(VanillaGuiLayers.HOTBAR,
                MelmeLixMod.id("serum_kinetic"), new KineticHud());
        }
    }
}
