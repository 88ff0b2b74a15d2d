/*
 * Mirrors server-sent maze state into static fields through state(), which the tick handler and
 * the HUD layer then read. onTick advances a local clock only while the maze is on. It eases the
 * shown breath toward the server value and reports breath-hold changes back with
 * MazeNet.sendBreath. It also paces the heartbeat from nearness. render turns the same fields into
 * the overlay each frame, and onLogout returns every mirrored field except the clock values to its
 * default. The nested Registration class installs the layer and the gas canister's first-person
 * hand pose on the mod bus.
 */
package com.melmelix.kolkata.maze.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.kolkata.client.OgCam;
import com.melmelix.kolkata.hunt.HuntRegistry;
import com.melmelix.kolkata.maze.MazeNet;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/**
 * The maze HUD layer: the goal or bait title, the four canister slots and
 * count, the carry hint, the breath meter (hold SPRINT while hidden to hold
 * breath), the red flash on a sighting and the nearness vignette. Also plays
 * the heartbeat and holds the camera while the maze is on.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class MazeClient implements LayeredDraw.Layer {

    /**
     * Whether maze mode is active; only state() sets it, and onLogout clears it.
     */
    private static boolean on;
    private static boolean carrying;
    private static boolean hidden;
    private static boolean holding;
    /**
     * Canister bits: bits 0 to 2 are the first three slots and bit 3 is the last slot; MazeMarkers
     * reads the same layout.
     */
    private static int mask;
    /**
     * clock counts ticks only while on, and beatAt is the clock value of the last heartbeat; flags
     * bit 1 picks the bait title and bit 4 marks a sighting.
     */
    private static int near, flags = 0, clock, beatAt;
    /**
     * Starting seenAt at -100 makes since = clock - seenAt well past 30, so no red band shows
     * until a real sighting.
     */
    private static int seenAt = -100, lastFlags;
    /**
     * breath is the server's value; shownBreath trails it so the meter slides instead of jumping.
     */
    private static float breath = 1f, shownBreath = 1f;

    /**
     * Package accessors read by MazeMarkers each frame.
     */
    static boolean on() {
        return on;
    }

    static int mask() {
        return mask;
    }

    static boolean carrying() {
        return carrying;
    }

    public static void state(MazeNet.State s) {
        // On the off-to-on edge, the clock, heartbeat timer and sighting mark restart, so old
        // values from a previous maze can't fire a beat or a flash at once.
        if (s.on() && !on) {
            clock = 0;
            beatAt = 0;
            seenAt = -100;
        }
        on = s.on();
        mask = s.mask();
        carrying = s.carrying();
        breath = s.breath();
        hidden = s.hidden();
        near = s.near();
        // Only the rising edge of bit 4 stamps seenAt, so a sighting bit repeated across several
        // packets flashes once.
        if ((s.flags() & 4) != 0 && (lastFlags & 4) == 0) {
            seenAt = clock;
        }
        flags = s.flags();
        lastFlags = flags;
        // Called on every packet with the current state, so the camera hold follows on in both
        // directions.
        OgCam.hold("maze", on);
        // Drops the local hold without sending; onTick returns early while off, so no further
        // sendBreath follows.
        if (!on && holding) {
            holding = false;
        }
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        // Returning before clock++ freezes the clock while the maze is off.
        if (!on) {
            return;
        }
        clock++;
        var mc = Minecraft.getInstance();
        var p = mc.player;
        if (p == null) {
            return;
        }
        // Closes 30% of the remaining gap each tick: breath 0.5 from shown 1.0 gives 0.85, then
        // 0.745.
        shownBreath += (breath - shownBreath) * 0.3f;
        boolean want = hidden && mc.options.keySprint.isDown() && breath > 0.02f;
        // Sends only on change, so one packet per press or release instead of one per tick.
        if (want != holding) {
            holding = want;
            MazeNet.sendBreath(want);
        }
        // Heartbeat cadence tightens with the Maiden's nearness, and holding breath
        // always gives a pulse.
        int every = near >= 3 ? 14 : near == 2 ? 22 : near == 1 ? 34 : 0;
        // With nearness 0, holding breath still beats every 26 ticks.
        if (holding && every == 0) {
            every = 26;
        }
        // For near = 2, every is 22; with beatAt 18 the next beat plays at clock 40. Since beatAt
        // restarts at 0, the first beat comes when clock reaches every.
        if (every > 0 && clock - beatAt >= every) {
            beatAt = clock;
            // For near = 2 while holding: 0.25 + 0.30 + 0.20 = 0.75.
            float vol = 0.25f + 0.15f * near + (holding ? 0.2f : 0f);
            p.playSound(SoundEvents.WARDEN_HEARTBEAT, vol, 0.8f);
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // clock, beatAt and seenAt are left as they are; state() resets them when the maze next
        // turns on.
        holding = false;
        hidden = false;
        carrying = false;
        on = false;
        flags = 0;
        lastFlags = 0;
        near = 0;
        mask = 0;
        shownBreath = 1f;
        breath = 1f;
        OgCam.hold("maze", false);
    }

    @Override
    public void render(GuiGraphics g, DeltaTracker delta) {
        var mc = Minecraft.getInstance();
        if (!on || mc.options.hideGui || mc.player == null) {
            return;
        }
        var font = mc.font;
        int w = g.guiWidth();
        int h = g.guiHeight();
        // The partial tick smooths the vignette pulse between client ticks.
        float pt = delta.getGameTimeDeltaPartialTick(false);
        // Vignette pulses with the Maiden's nearness; holding breath darkens it.
        float pulse = near > 0 ? 0.5f + 0.5f * Mth.sin((clock + pt) * (0.18f + 0.08f * near)) : 0f;
        // For near = 2 at full pulse, edge is 80; holding adds 90 for 170. Near 3 can reach 210,
        // which the cap below cuts to 200.
        int edge = (int) (40 * near * pulse) + (holding ? 90 : 0);
        if (edge > 0) {
            vignette(g, w, h, Math.min(200, edge), holding ? 0x000000 : 0x140000);
        }
        // On a new sighting: a red band across the top, fading over 30 ticks.
        int since = clock - seenAt;
        // For since = 15, a = 90. The gradient runs from that alpha at the top to zero alpha at
        // the band's lower edge.
        if (since >= 0 && since < 30) {
            int a = (int) (180f * (1f - since / 30f));
            g.fillGradient(0, 0, w, h / 5, (a << 24) | 0x900000, 0x900000);
        }

        // Top-left: the goal, then the canister slots.
        int x = 10;
        int y = 10;
        boolean bait = (flags & 1) != 0;
        var title = Component.translatable(bait ? "hud.melmelix.maze.bait"
                : "hud.melmelix.maze.goal");
        g.drawString(font, title, x, y, bait ? 0xFFD040 : 0xE8E0C8, true);
        y += 12;
        for (int i = 0; i < 4; i++) {
            // A slot is full when its bit in mask is set.
            boolean full = (mask >> i & 1) != 0;
            // For mask 0b0011, slot 3 is locked because bit 2 is clear.
            boolean locked = i == 3 && (mask & 0b111) != 0b111;
            // A 16-pixel stride with 12-pixel slots leaves a 4-pixel gap.
            int px = x + i * 16;
            // Four slots; the last stays locked until the first three are loaded.
            int col = full ? 0xFF5EC24A : locked ? 0xFF3A3A3A : 0xFFB8702A;
            int glass = full ? 0xFF9CF080 : locked ? 0xFF505050 : 0xFFE8A050;
            int shop = full ? 0xFF2E7020 : locked ? 0xFF262626 : 0xFF6A3A12;
            // Dark frame, then the body, then a one-pixel top highlight and a one-pixel bottom
            // shade row.
            g.fill(px, y, px + 12, y + 12, 0xA0101010);
            g.fill(px + 1, y + 1, px + 11, y + 11, col);
            g.fill(px + 1, y + 1, px + 11, y + 2, glass);
            g.fill(px + 1, y + 10, px + 11, y + 11, shop);
            if (locked) {
                // A small lock shape: the body first, then a narrower shackle above it.
                g.fill(px + 4, y + 5, px + 8, y + 9, 0xFF8A8A8A);
                g.fill(px + 5, y + 3, px + 7, y + 5, 0xFF8A8A8A);
            }
        }
        // Counts the set bits among the low four: mask 0b1011 shows 3 of 4.
        g.drawString(font, Component.translatable("hud.melmelix.maze.loaded",
        Integer.bitCount(mask & 0xF), 4), x + 68, y + 2, 0xC8C0A8, true);

        // Center-lower: carry hint.
        int cy = h - 72;
        if (carrying) {
            // Names the drop key by its current binding.
            var c = Component.translatable("hud.melmelix.maze.carry",
            Component.keybind("key.drop"));
            g.drawCenteredString(font, c, w / 2, cy, 0xE0B060);
        }
        // The breath meter, shown while hidden.
        if (hidden) {
            // A 120-pixel bar centred 18 pixels above the carry-hint row.
            int bw = 120;
            int bx = w / 2 - bw / 2;
            int by = cy - 18;
            g.fill(bx - 1, by - 1, bx + bw + 1, by + 6, 0xC0000000);
            // Uses the smoothed value: shownBreath 0.5 fills 60 pixels.
            int fillW = (int) (bw * Mth.clamp(shownBreath, 0f, 1f));
            // Below a quarter, the low-breath colour wins even while holding.
            int col = shownBreath < 0.25f ? 0xFFD04030 : holding ? 0xFF7FB0E0 : 0xFF5A7890;
            g.fill(bx, by, bx + fillW, by + 5, col);
            g.fill(bx, by, bx + fillW, by + 1, 0x60FFFFFF);
            var tip = Component.translatable(holding ? "hud.melmelix.maze.holding"
            : "hud.melmelix.maze.breath", Component.keybind("key.sprint"));
            g.drawCenteredString(font, tip, w / 2, by - 11, holding ? 0xA0C8F0 : 0x9AA4AC);
        }
    }

    /** Edge vignette: gradient bands top and bottom, stepped strips on the sides. */
    private static void vignette(GuiGraphics g, int w, int h, int alpha, int rgb) {
        // Clamped alpha goes in the top byte; t has zero alpha, so each gradient fades to
        // transparent.
        int a = Mth.clamp(alpha, 0, 255) << 24 | rgb;
        int t = 0 | rgb;
        int bandX = w / 5;
        int bandY = h / 5;
        g.fillGradient(0, 0, w, bandY, a, t);
        g.fillGradient(0, h - bandY, w, h, t, a);
        // Eight strips fill w/5 on each side, with alpha falling by eighths: for alpha 160, strip
        // 0 is 160 and strip 7 is 20.
        for (int i = 0; i < 8; i++) {
            int aa = (int) (alpha * (1f - i / 8f)) << 24 | rgb;
            // Integer division: below 40 pixels of width, sw is 0 and the side strips draw
            // nothing.
            int sw = bandX / 8;
            g.fill(i * sw, 0, (i + 1) * sw, h, aa);
            g.fill(w - (i + 1) * sw, 0, w - i * sw, h, aa);
        }
    }

    /** Overlay registration and the gas canister's hand pose. */
    @EventBusSubscriber(modid = "melmelix",
        bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Registration {

        private Registration() {}

        @SubscribeEvent
        public static void layers(RegisterGuiLayersEvent event) {
            // One layer instance is enough because all the state it reads is static.
            event.registerAboveAll(MelmeLixMod.id("kolkata_maze"), new MazeClient());
        }

        /** The gas canister is held in a crossbow pose, low and turned,
         *  with a small bob and sway while walking. */
        @SubscribeEvent
        public static void extensions(RegisterClientExtensionsEvent event) {
            // Bound to the gas canister item only.
            event.registerItem(new IClientItemExtensions() {
                public HumanoidModel.ArmPose getArmPose(
                    LivingEntity entity, InteractionHand hand, ItemStack stack) {
                    // The crossbow pose applies whichever hand holds the canister.
                    return HumanoidModel.ArmPose.CROSSBOW_HOLD;
                }

                public boolean applyForgeHandTransform(PoseStack pose,
                    LocalPlayer player, HumanoidArm arm, ItemStack stack,
                    float partial, float equip, float swing) {
                    // The per-tick walk distance, clamped to 0–0.2 and scaled by 5, gives 0 to 1.
                    // Standing still therefore stops both bob and sway.
                    float t = player.tickCount + partial;
                    float walk = Mth.clamp(player.walkDist - player.walkDistO, 0f, 0.2f) * 5f;
                    float bob = Mth.sin(t * 0.32f) * 0.025f * walk;
                    // The equip term drops the item lower during the equip animation.
                    pose.translate(0f, -0.62f + equip * -0.6f + bob, -0.78f);
                    pose.mulPose(Axis.YP.rotationDegrees(188f));
                    pose.mulPose(Axis.ZP.rotationDegrees(Mth.sin(t * 0.16f) * 2f * walk));
                    // Returning true tells NeoForge this transform replaces the vanilla hand
                    // transform.
                    return true;
                }
            }, HuntRegistry.GAS_CANISTER.get());
        }
    }
}
