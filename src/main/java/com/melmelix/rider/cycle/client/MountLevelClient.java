package com.melmelix.rider.cycle.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.rider.cycle.HellCycleEntity;
import com.melmelix.rider.cycle.MountSpeed;
import com.melmelix.rider.steed.HellfireSteedEntity;
import com.melmelix.rider.steed.SteedNet;

import net.minecraft.client.AttackIndicatorStatus;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client half of mount speed levels: the scroll-to-adjust input and the little HUD that
 * shows the chosen level for a moment after it changes.
 *
 * <p>While controlling a levelled mount with no screen open, holding the sprint key and
 * scrolling vertically shifts the level; plain scrolling falls through to hotbar slots as always.
 *
 * <p>The level shown in the HUD is the local, pending value the instant the client sends,
 * and the server's number once it matches or once the pending request expires (one second).
 */
public final class MountLevelClient implements LayeredDraw.Layer {
    /** How long the HUD lingers after the last adjustment, and how long it takes to fade. */
    private static final int LINGER = 50, FADE = 10;
    /** How long (ticks) a requested level is shown before the server's number takes over again. */
    private static final int PENDING_TICKS = 20;

    /**
     * pending is the requested level, or -1 when none; pendingAt is the tick it was sent; shownAt
     * starts far in the past so the HUD stays hidden until the first adjustment.
     */
    private static int pending = -1, pendingAt, shownAt = -1000;
    /** Which mount the pending level was requested for — a stale one must not overrule synced data. */
    private static Entity pendingMount;
    /** Leftover wheel fraction between scroll events (some devices report sub-unit deltas). */
    private static double wheel;

    private MountLevelClient() {}

    /** The levelled mount the local player is controlling, or null. */
    static MountSpeed.Levelled ridden(LocalPlayer p) {
        // Render can run before a player exists, so null means no mount.
        if (p == null) return null;
        Entity v = p.getVehicle();
        if (!(v instanceof HellCycleEntity
                || v instanceof HellfireSteedEntity)
                || v.getControllingPassenger() != p) return null;
        // The cast rests on both accepted vehicle types implementing MountSpeed.Levelled; adding a
        // type to the check above without that interface would fail here.
        return (MountSpeed.Levelled) v;
    }

    /** The level to show: our pending request until the server's number catches up, else synced. */
    static int level(LocalPlayer p, MountSpeed.Levelled m) {
        // Identity comparison, so a pending level for a mount since left is dropped rather than
        // shown on a new one.
        if (pending >= 0 && pendingMount == m
                && p.tickCount - pendingAt <= PENDING_TICKS) {
            // Once the synced level equals the request the server has caught up and the synced
            // number is shown from then on.
            if (pending != m.speedLevel()) return MountSpeed.clampLevel(pending);
        }
        // Reached on a match, a different mount, or after PENDING_TICKS, so a refused or lost
        // request stops showing within a second.
        pending = -1; // the request was applied or has expired
        return m.speedLevel();
    }

    private static boolean adjusting(Minecraft mc) {
        return mc.screen == null && mc.options.keySprint.isDown();
    }

    private static void onScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        MountSpeed.Levelled m = ridden(p);
        // A zero vertical delta (purely horizontal scroll) is left alone so it is not swallowed by
        // the cancel below.
        if (m == null || !adjusting(mc) || event.getScrollDeltaY() == 0) return;

        // Sprint key held: this scroll is ours, the hotbar never hears about it.
        event.setCanceled(true);
        shownAt = p.tickCount; // an adjustment always shows the HUD

        // Sub-unit deltas accumulate in one direction; a reversal starts over.
        double d = event.getScrollDeltaY();
        // Example: deltas 0.4, 0.4, 0.4 add to 1.2, giving one step with 0.2 kept; a following
        // -0.3 discards that 0.2 and starts at -0.3.
        wheel = Math.signum(wheel) == Math.signum(d) ? wheel + d : d;
        // The int cast truncates toward zero, so -1.7 gives -1 step and -0.7 is carried.
        int steps = (int) wheel;
        if (steps == 0) return;
        wheel -= steps;

        // Steps are added to the displayed level, including a still-pending request, so fast
        // scrolling keeps climbing before the server answers.
        int now = level(p, m);
        int next = MountSpeed.clampLevel(now + steps);
        // The fraction was already consumed, so scrolling against the end of the range does not
        // bank steps.
        if (next == now) return; // at the end of the range: send nothing

        // Show it at once; the server settles afterwards. The payload is the wish, not the fact.
        pending = next;
        pendingAt = p.tickCount;
        pendingMount = (Entity) m;
        // Sent only when the level really changes, so one packet per visible notch.
        PacketDistributor.sendToServer(new SteedNet.MountLevelPayload(next));
    }

    @Override
    public void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        MountSpeed.Levelled m = ridden(p);
        // The return leaves shownAt untouched, so dismounting mid-fade simply stops drawing.
        if (m == null || mc.options.hideGui || mc.player.isSpectator()) return;

        // Holding the sprint key keeps it visible; release it and it fades.
        if (adjusting(mc)) shownAt = p.tickCount;
        // A new player (respawn, dimension change) restarts its tick count; forget the old time.
        else if (shownAt > p.tickCount) shownAt = -1000;
        // Partial tick makes the fade smooth between ticks; age is measured from the last
        // adjustment or sprint-held tick.
        float age = p.tickCount + delta.getGameTimeDeltaPartialTick(false) - shownAt;
        if (age > LINGER) return;
        // Fully opaque for the first 40 ticks, then linear over the last 10: at age 45 alpha is
        // 0.5, alpha 128.
        float alpha = age < LINGER - FADE ? 1f : Mth.clamp((LINGER - age) / FADE, 0f, 1f);
        int a = Math.round(alpha * 255f);
        // Nearly invisible frames are skipped rather than drawn at a tiny alpha.
        if (a < 8) return;

        final int n = MountSpeed.levels();
        int lvl = level(p, m);
        // ridden only returns the two mount types, so the cast in the else branch holds.
        boolean fire = m instanceof HellCycleEntity c
                ? c.hellForm()
                : ((HellfireSteedEntity) m).hellForm();

        // Placed left of the hotbar, clear of the offhand slot and the hotbar attack indicator.
        int right = g.guiWidth() / 2 - 91 - 6 - (p.getMainArm() == HumanoidArm.RIGHT && !p.getOffhandItem().isEmpty() ? 29 : 0)
                - (p.getMainArm() != HumanoidArm.RIGHT && mc.options.attackIndicator().get() == AttackIndicatorStatus.HOTBAR ? 24 : 0);
        // Each pip is 3 px wide with 1 px gaps: with n = 5 the strip is 5*4-1 = 19 px wide.
        final int bw = 3, gap = 1;
        int w = n * (bw + gap) - gap;
        int bottom = g.guiHeight() - 3, tallest = 16;
        // The extra 12 px to the right of the pips leave room for the level number, drawn 9 px
        // wide against right.
        int left = right - w - 12;

        // A thin plate the pips rest on.
        g.fill(left - 3, bottom - tallest - 12, right + 2, bottom + 2, argb(a * 110 / 255, 0));

        for (int i = 0; i < n; i++) {
            // Heights ramp linearly from 4 to tallest (16); a single level gets full height and
            // avoids dividing by zero.
            int h = 4 + Math.round((tallest - 4)
                    * (n <= 1 ? 1f : (float) i / (n - 1)));
            int x = left + i * (bw + gap);
            int col;
            // lvl is zero-based, hence the lvl + 1 shown in the number and label.
            if (i <= lvl) {
                float k = n <= 1 ? 1f : (float) i / (n - 1);
                col = fire ? lerpRgb(0xFFC63A, 0xE2361A, k) : lerpRgb(0xDCE3EA, 0x7FA6D6, k);
                if (i == lvl) col = lerpRgb(col, 0xFFFFFF, 0.35f); // the notch you are at
            } else {
                col = 0x3A3A3A; // levels above the current one
            }
            g.fill(x, bottom - h, x + bw, bottom, argb(a, col));
        }

        // The level as a plain number beside the pips.
        Font font = mc.font;
        String num = Integer.toString(lvl + 1);
        g.drawString(font, num, right - 9 + (9 - font.width(num)) / 2,
                bottom - 8, argb(a, fire ? 0xFFB347 : 0xE8EEF4), true);

        // Half-size label in the plate's top corner.
        g.pose().pushPose();
        g.pose().translate(left, bottom - tallest - 9, 0);
        g.pose().scale(0.5f, 0.5f, 1f);
        g.drawString(font, Component.translatable("hud.melmelix.mount_speed",
                lvl + 1, n), 0, 0, argb(a, 0xD8D8D8), true);
        g.pose().popPose();
    }

    private static int argb(int a, int rgb) {
        // Alpha is clamped so a stray value cannot spill into other bits; the colour's own alpha
        // byte is dropped.
        return Mth.clamp(a, 0, 255) << 24 | (rgb & 0xffffff);
    }

    private static int lerpRgb(int c0, int c1, float k) {
        int r = Math.round(Mth.lerp(k, c0 >> 16 & 255, c1 >> 16 & 255));
        int gr = Math.round(Mth.lerp(k, c0 >> 8 & 255, c1 >> 8 & 255));
        int b = Math.round(Mth.lerp(k, c0 & 255, c1 & 255));
        // Channels are lerped separately; k = 0 gives c0 and k = 1 gives c1 exactly.
        return r << 16 | gr << 8 | b;
    }

    /** Registers the HUD layer and the scroll hook, which runs at highest priority. */
    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void layers(RegisterGuiLayersEvent event) {
            event.registerAbove(VanillaGuiLayers.HOTBAR,
                    MelmeLixMod.id("rider_mount_speed"), new MountLevelClient());
        }

        @SubscribeEvent
        public static void setup(FMLClientSetupEvent event) {
            // Added on the game bus at highest priority so the scroll is cancelled before the
            // hotbar listener can switch slots.
            NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST,
                    MountLevelClient::onScroll);
        }
    }
}
