package com.melmelix.ironman.hulkbuster.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LowPerf;
import com.melmelix.ironman.suitfx.hud.client.HaloHologram;
import com.melmelix.ironman.suitfx.hud.client.HaloOverlay;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * A miniature Hulkbuster hologram for the HUD, posed from the pilot's live rig.
 * Each bone is tinted by the suit's remaining durability; a struck side runs hot and cools
 * back over about half a second. Outside low-performance mode the model slowly turns, an
 * emissive layer is drawn on top and a scan line sweeps up the frame.
 *
 * The durability shown eases toward the real value by a fixed fraction per real-time second,
 * and hit heat decays exponentially in real time, so both are framerate-independent.
 */
public final class HbHologram implements HaloOverlay.Holo {
    public static final HbHologram INSTANCE = new HbHologram();
    private HbHologram() {}

    private static final ResourceLocation TEX = MelmeLixMod.id("textures/gui/hulkbuster_holo.png");
    /**
     * Full block and sky light, so the hologram never darkens with the player's surroundings.
     */
    private static final int LIGHT = 0x00F000F0;

    public static final int W = 44;
    public static final int H = 58;
    @Override public int width() { return W; }
    @Override public int height() { return H; }

    /** Displayed durability fraction; negative until the first frame. */
    private float shown = -1f;
    /** Per-bone hit heat, set to 1 on a hit and decaying over about half a second. */
    private final float[] hit = new float[10];
    private long lastNanos;
    private int lastHurt;

    /**
     * Bone index groups lit by a hit from one side; indices follow HulkbusterDraw's ten bones.
     */
    private static final int[] RIGHT = {2, 3, 6, 7};
    private static final int[] LEFT = {4, 5, 8, 9};

    /** Ease the shown durability and decay the per-bone hit heat in real seconds, and heat
     *  the bones on the side a fresh hit came from. */
    private void glide(LocalPlayer player, float real) {
        long now = System.nanoTime();
        // The first frame uses dt = 1, and long gaps are capped at 1 s, so a pause cannot
        // overshoot the easing.
        float dt = lastNanos == 0L ? 1f
                : Mth.clamp((now - lastNanos) / 1_000_000_000f, 0f, 1f);
        lastNanos = now;
        // After 0.5 s k is about 0.8, so 80% of the gap between shown and real is closed.
        float k = 1f - (float) Math.pow(0.04D, dt);  // ~4% of the gap left after 1s
        // The negative start value snaps the display straight to the real durability on the first
        // frame.
        shown = shown < 0 ? real : Mth.lerp(k, shown, real);
        // Heat is multiplied by e^(-dt/0.5), so after 0.5 s it is about 37% of its value.
        float fade = (float) Math.exp(-dt / 0.5f);           // ~0.5s cool-off per hit
        for (int i = 0; i < hit.length; i++) hit[i] *= fade;
        // Fires only on the first tick or two of a new hurt, when hurtTime is near hurtDuration,
        // so one hit heats once.
        if (player.hurtTime > 0 && player.hurtTime > lastHurt - 1
                && player.hurtTime >= player.hurtDuration - 1) {
            float dir = player.getHurtDir();
            // The sine of the hurt direction gives its sideways part; beyond ±0.35 the hit counts
            // as coming from a side.
            float side = Mth.sin(dir * ((float) Math.PI / 180f));
            int[] bones = side > 0.35f ? LEFT : side < -0.35f ? RIGHT
                    : new int[]{1, 0};
            for (int b : bones) hit[b] = 1f;        // a directional strike lights its whole side
            hit[1] = Math.max(hit[1], 0.5f);        // bone 1 warms on any blow
        }
        lastHurt = player.hurtTime;
    }

    /** One bone's colour this frame: the wear colour for the durability, lowered by the hit
     *  heat, at the given alpha; at very low durability the alpha flickers (skipped in
     *  low-performance mode). */
    private int tint(int bone, float age, float alpha) {
        // Full heat lowers the wear value by 0.6, so a fresh hit shows as much more worn.
        float v = Mth.clamp(shown - 0.6f * hit[bone], 0f, 1f);
        float a = alpha;
        if (shown < 0.1f && !LowPerf.on()) {
            a *= 0.7f + 0.3f * Mth.sin(age * 0.9f + bone);
        }
        // Clamped because the flicker factor or the given alpha could otherwise leave the 0–255
        // byte range.
        int al = Mth.clamp((int) (a * 255f), 0, 255);
        return al << 24 | HaloHologram.wear(v);
    }

    @Override public void draw(GuiGraphics g, int x, int bottom, int rgb, float partial) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        HulkbusterPilotClient.State st = HulkbusterPilotClient.own();
        if (player == null || st == null) return;

        // max(1, st.max) avoids dividing by zero when the suit reports no maximum.
        glide(player, Mth.clamp(st.durability / Math.max(1f, st.max), 0f, 1f));

        float age = player.tickCount + partial;
        int top = bottom - H;
        boolean low = LowPerf.on();

        // Dark backdrop, a tinted bottom rim and corner brackets.
        g.fill(x, top, x + W, bottom, 0x38000814);
        int frame = 0x50000000 | (rgb & 0x00FFFFFF);
        g.fill(x, bottom - 1, x + W, bottom, 0x90000000 | (rgb & 0x00FFFFFF));
        g.fill(x, top, x + 4, top + 1, frame);     g.fill(x, top, x + 1, top + 4, frame);
        g.fill(x + W - 4, top, x + W, top + 1, frame); g.fill(x + W - 1, top, x + W, top + 4, frame);

        // Pose the rig from the live state.
        HbHands.pose(player, partial);
        HulkbusterDraw.apply(st.anim);
        // One colour per bone in the rig's ten-bone order, with a solid pass and a fainter glow
        // pass.
        int[] fill = new int[10];
        int[] glow = new int[10];
        for (int b = 0; b < fill.length; b++) {
            fill[b] = tint(b, age, 0.80f);
            glow[b] = tint(b, age, 0.38f);
        }

        PoseStack pose = g.pose();
        pose.pushPose();
        float s = 11.711712f;
        pose.translate(x + W / 2f, bottom - 3f - 1.5f * s, 200f);
        // Negative z scale flips depth so the model renders facing the GUI camera.
        pose.scale(s, s, -s);
        pose.mulPose(Axis.XP.rotationDegrees(10f));
        // A slow turntable; low-performance mode holds a fixed angle.
        float yaw = low ? 28f : 28f + 22f * Mth.sin(age * 0.025f);
        pose.mulPose(Axis.YP.rotationDegrees(yaw));
        // Rig root offsets are in model pixels; dividing by 16 turns them into model units.
        pose.translate(st.anim.rootX / 16f, st.anim.rootY / 16f,
                st.anim.rootZ / 16f);
        // Inventory lighting is set for the model and restored to 3D-item lighting after, so later
        // GUI draws are not affected.
        Lighting.setupForEntityInInventory();
        MultiBufferSource.BufferSource buffers = g.bufferSource();
        HulkbusterDraw.renderTinted(pose, buffers.getBuffer(
                RenderType.entityTranslucent(TEX)),
                LIGHT, OverlayTexture.NO_OVERLAY, fill);
        // Flushed before the emissive pass so the translucent layer is drawn underneath it.
        g.flush();
        if (!low) {
            HulkbusterDraw.renderTinted(pose, buffers.getBuffer(
                    RenderType.eyes(TEX)),
                    LIGHT, OverlayTexture.NO_OVERLAY, glow);
            g.flush();
        }
        Lighting.setupFor3DItems();
        pose.popPose();

        if (!low) {
            // A scan line sweeps up the frame every 60 ticks.
            float sweep = (age % 60f) / 60f;
            int sy = top + 2 + (int) (sweep * (H - 4f));
            pose.pushPose();
            // z = 400 lifts the scan line above the model, which was drawn at z 200.
            pose.translate(0, 0, 400f);
            g.fill(x + 2, sy, x + W - 2, sy + 1, 0x5096E6FF);
            pose.popPose();
        }
    }
}
