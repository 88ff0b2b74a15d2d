package com.melmelix.ironman.fab.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.FxDraw;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.ironman.fab.ExoBay;
import com.melmelix.ironman.fab.FabBuild;
import com.melmelix.ironman.lab.gantry.SuitAssemblyGantryBlockEntity;
import com.melmelix.ironman.lab.gantry.client.GantryDraw;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the exo bay on the assembly gantry: the stand, the parts settling into place and the
 * system-check lights.
 *
 * <p>Everything is derived from (build, ExoBay, gameTime, partialTick), so every client draws the same frame.
 */
final class ExoBayRender {
    private ExoBayRender() {}

    private static final ResourceLocation WHITE =
        MelmeLixMod.id("textures/misc/white.png");

    // ==================== Geometry (rig units, 1px = 0.0625) ====================

    private static final float DECK = 0.375f;          // deck height

    private static final float PX = 1f / 16;
    private static final float B = -0.96f;
    private static final float Z = -0.72f;     // scene centre
    // Each row: a style index, then box corners x0 y0 z0  x1 y1 z1
    private static final float[][] STAND = {
        { 3, -0.3f, 0.375f, -1.02f, 0.3f, 0.405f, -0.52000004f },
        { 8, -0.29f, 0.405f, -0.57000005f, 0.29f, 0.411f, -0.53000003f },
        { 13, -0.27f, 0.405f, -1.0f, -0.21f, 0.42000002f, -0.94000006f },
        { 13, 0.21f, 0.405f, -1.0f, 0.27f, 0.42000002f, -0.94000006f },
        { 13, -0.27f, 0.405f, -0.65000004f, -0.21f, 0.42000002f, -0.59000003f },
        { 13, 0.21f, 0.405f, -0.65000004f, 0.27f, 0.42000002f, -0.59000003f },
        { 3, -0.06f, 0.405f, -1.02f, 0.06f, 0.495f, -0.90000004f },
        { 4, -0.035f, 0.495f, -0.99500006f, 0.035f, 1.995f, -0.925f },
        { 3, -0.05f, 1.995f, -1.01f, 0.05f, 2.0149999f, -0.91f },
        { 0, -0.3f, 1.875f, -0.98f, 0.3f, 1.915f, -0.94000006f },
        { 2, -0.3f, 1.845f, -0.96000004f, -0.26f, 1.875f, -0.85f },
        { 2, 0.26f, 1.845f, -0.96000004f, 0.3f, 1.875f, -0.85f },
        { 3, -0.305f, 1.835f, -0.85f, -0.255f, 1.885f, -0.82000005f },
        { 3, 0.255f, 1.835f, -0.85f, 0.305f, 1.885f, -0.82000005f },
        { 2, -0.02f, 1.175f, -0.925f, 0.02f, 1.2149999f, -0.89000005f },
        { 3, -0.025f, 1.1700001f, -0.89000005f, 0.025f, 1.22f, -0.86f },
    };

    // ==================== Palette ====================

    private static final int AMBER = 0xFFB040;
    private static final int CYAN = 0x55D8FF;
    private static final int GREEN = 0x58E070;
    private static final int WHITE_HOT = 0xE8F6FF;

    // ==================== Parts ====================

    private static final ExoFrame.Part[][] PARTS = {
        { ExoFrame.Part.TORSO, ExoFrame.Part.HEAD },
        { ExoFrame.Part.ARM_R, ExoFrame.Part.ARM_L },
        { ExoFrame.Part.LEG_R, ExoFrame.Part.LEG_L, ExoFrame.Part.BOOT_R, ExoFrame.Part.BOOT_L },
    };
    // Self-test joint lights: x, height above the deck, start tick, end tick.
    private static final float[][] JOINTS = {
        { -0.12f, 0.1f, 4, 16 },
        { 0.12f, 0.1f, 8, 20 },
        { -0.12f, 0.42f, 16, 28 },
        { 0.12f, 0.42f, 20, 32 },
        { 0f, 0.86f, 30, 42 },
        { -0.36f, 1.02f, 40, 52 },
        { 0.36f, 1.02f, 44, 56 },
        { -0.33f, 1.32f, 52, 64 },
        { 0.33f, 1.32f, 56, 68 },
        { 0f, 1.46f, 64, 76 },
    };

    // ==================== Math ====================

    private static float clamp01(float t) {
        return Mth.clamp(t, 0f, 1f);
    }

    /**
     * Quintic smoothstep: clamps to 0..1, then eases with zero slope and zero curvature at both
     * ends, so 0.5 maps to 0.5 and 0.25 to about 0.104.
     */
    private static float smooth(float t) {
        t = clamp01(t);
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    /**
     * Smooth hump over the window (a, b): 0 at or outside the ends and 1 at the midpoint; for
     * example bump(tTest, 38, 70) peaks at tick 54. Requires b > a.
     */
    private static float bump(float t, float a, float b) {
        if (t <= a || t >= b) {
            return 0f;
        }
        return Mth.sin((float) Math.PI * smooth((t - a) / (b - a)));
    }

    /** Maps a frame part to the pose limb it follows. */
    private static SuitUpPose.Limb limb(ExoFrame.Part p) {
        return switch (p) {
            case TORSO -> SuitUpPose.Limb.BODY;
            case HEAD -> SuitUpPose.Limb.HEAD;
            case ARM_R -> SuitUpPose.Limb.RIGHT_ARM;
            case ARM_L -> SuitUpPose.Limb.LEFT_ARM;
            case LEG_R, BOOT_R -> SuitUpPose.Limb.RIGHT_LEG;
            case LEG_L, BOOT_L -> SuitUpPose.Limb.LEFT_LEG;
        };
    }

    /** True while the bay's scene runs: the parts are not drawn here and the lamp dims. */
    private static boolean away(SuitAssemblyGantryBlockEntity be, ExoBay bay,
                                long gameTime, float pt) {
        return bay.inScene(gameTime);
    }

    // ==================== Light field ====================

    /** Glow box: corners, colour and alpha. */
    private record Glow(float x0, float y0, float z0, float x1, float y1, float z1, int rgb, float a) {}

    private static void glow(List<Glow> out, float cx, float rigY, float cz,
                             float half, int rgb, float a) {
        // Glows at or below 1% alpha are dropped rather than drawn; alpha above 1 is clamped.
        if (a > 0.01f) {
            out.add(new Glow(cx - half, rigY - half, cz - half, cx + half, rigY + half, cz + half, rgb, clamp01(a)));
        }
    }

    // ==================== Entry ====================

    static void draw(SuitAssemblyGantryBlockEntity be, float pt, PoseStack poseStack,
                     MultiBufferSource buffers, int packedLight) {
        ExoBay bay = be.exoBay();
        FabBuild build = be.build();
        if (be.getLevel() == null) {
            return;
        }
        // While a build is suiting up, the bay is not drawn.
        if (build != null && build.suitingUp()) {
            return;
        }
        long gameTime = be.getLevel().getGameTime();
        // Wrapped frame clock for the idle animations.
        float now = (gameTime % 4096L) + pt;
        boolean away = away(be, bay, gameTime, pt);
        float z = Z;
        // Seconds are ticks here: tTest counts ticks since the self-test started, or -1 when the
        // bay is not complete or testAt is 0 or below.
        float tTest = bay.complete() && bay.testAt > 0 ? (gameTime - bay.testAt) + pt : -1f;
        // The self-test lasts 90 ticks; the joint, scan and blink timings below all fall inside
        // that window.
        boolean testing = tTest >= 0 && tTest < 90f;
        // Ready either after the 90-tick test has run or when testAt is exactly 0, which counts as
        // complete with no test pending; a negative testAt is never ready.
        boolean ready = bay.complete() && bay.testAt >= 0 && (bay.testAt == 0 || tTest >= 90f);

        List<Glow> glows = new ArrayList<>();

        // ---- Gantry stand ----
        float back = z - 0.24f;
        GantryDraw.drawBoxes(STAND, be.colour(), poseStack.last(), buffers, packedLight);
        // Status lamp: amber while filling, cyan when complete or testing, green when ready.
        int lamp = ready ? GREEN : (testing || bay.complete()) ? CYAN : AMBER;
        float lampA = ready ? 0.9f : bay.empty() ? 0.35f : 0.55f + 0.4f * Mth.sin(now * 0.22f);
        glow(glows, 0, 2.0349998f, back, 0.03f, lamp, away ? 0.3f : lampA);

        // ---- Parts ----
        SuitUpPose.Stance stance = new SuitUpPose.Stance();
        if (testing) {
            // Self-test: the arms come up, then the head tilts.
            stance.arm = 0.06f + 0.29f * bump(tTest, 38, 70);
            stance.head = 0.25f * bump(tTest, 62, 82);
        }

        for (int f = 0; f < 3 && !away; f++) {
            boolean has = bay.has(f);
            // In low-performance mode missing parts are not drawn at all.
            if (!has && LowPerf.on()) {
                continue;
            }
            // A part with no arrival tick gets tau 37, just past the 36-tick landing, so it is
            // drawn already settled.
            float tau = has && bay.partAt[f] > 0 ? (gameTime - bay.partAt[f]) + pt : 37f;
            float u = clamp01(tau / 36f);
            float lift = 0;
            float alpha = 1f;
            // A tau below 0 means the arrival tick is still in the future, so the part stays a
            // ghost until then.
            if (!has || tau < 0) {
                // Missing part: a faint, breathing ghost
                alpha = 0.16f + 0.05f * Mth.sin(now * 0.12f + f);
            } else if (u < 1f) {
                // The drop fills the first 80% of the landing; the last 20% is left for the
                // bounce, so lift goes from 0.85 to 0 and then back up by up to 0.03.
                float k = smooth(clamp01(u / 0.8f));
                lift = (1 - k) * 0.85f + 0.03f * bump(u, 0.8f, 1.0f);   // settle bounce at landing
                float flash = bump(u, 0.72f, 1.0f);
                // Flash as the part lands
                glow(glows, 0, DECK + (f == 2 ? 0.75f : 1.25f), z - 0.16f, 0.03f + 0.03f * flash, WHITE_HOT, flash);
            }

            for (ExoFrame.Part pa : PARTS[f]) {
                // Every push is paired with a pop in finally, so an exception in a part draw
                // cannot leave the pose stack unbalanced for the calls after it.
                poseStack.pushPose();
                try {
                    // Flight lift, then into rig space
                    poseStack.translate(0, lift, z);
                    FabGantryRender.enter(poseStack, Vec3.ZERO);
                    poseStack.scale(1f / 16, 1f / 16, 1f / 16);
                    SuitUpPose.enter(poseStack, stance, limb(pa));
                    ExoFrame.drawLocal(poseStack, buffers, packedLight, pa, null, alpha);
                } finally {
                    poseStack.popPose();
                }
            }
        }

        // ---- System check ----
        if (testing && !away) {
            for (float[] j : JOINTS) {
                // ok reaches 1 at the joint's end tick; after that the light turns green and fades
                // out over ticks end+14 to end+22.
                float ok = clamp01((tTest - j[2]) / (j[3] - j[2]));
                if (tTest < j[2]) {
                    continue;
                }
                float beat = bump(tTest, j[2], j[3]);
                glow(glows, j[0], DECK + j[1], z + 0.17f, 0.016f + 0.012f * beat,
                     ok >= 1f ? GREEN : AMBER, ok >= 1f  ? 0.85f * (1 - clamp01((tTest - j[3] - 14) / 8f)) : 0.9f);
            }
            // A cyan scan ring sweeping up the frame
            float sy = DECK + 28f * PX * smooth(clamp01((tTest - 2) / 74f));
            float sa = bump(tTest, 0, 80);
            if (sa > 0.01f) {
                float r = 0.44f, th = 0.01f;
                // The four thin boxes form a rectangular ring 0.88 wide and 0.52 deep around the
                // scene centre, each wall 0.02 thick.
                glows.add(new Glow(-r, sy - th, z - 0.26f, r, sy + th, z - 0.26f + th * 2, CYAN, sa));
                glows.add(new Glow(-r, sy - th, z + 0.26f - th * 2, r, sy + th, z + 0.26f, CYAN, sa));
                glows.add(new Glow(-r, sy - th, z - 0.26f, -r + th * 2, sy + th, z + 0.26f, CYAN, sa));
                glows.add(new Glow(r - th * 2, sy - th, z - 0.26f, r, sy + th, z + 0.26f, CYAN, sa));
            }
            // Blink on the indicator pucks at the end of the check
            float blink = bump(tTest, 72, 82) + bump(tTest, 82, 90);
            for (float px : new float[] { -0.12f, 0.12f }) {
                glow(glows,px, 0.395f, z, 0.05f, CYAN, blink);
            }
            for (float px : new float[] { -0.36f, 0.36f }) {
                glow(glows,px, 1.095f, z, 0.04f, CYAN, blink);
            }
        }

        // ---- Emissive pass for all collected glows ----
        if (!glows.isEmpty()) {
            // Shader packs get the translucent emissive type; otherwise eyes gives a full-bright
            // additive look.
            VertexConsumer glow = buffers.getBuffer(ShaderCompat.shaderPackOn()
                ? RenderType.entityTranslucentEmissive(WHITE) : RenderType.eyes(WHITE));
            for (Glow bg : glows) {
                FxDraw.box(glow, poseStack.last(), bg.x0(), bg.y0(), bg.z0(),
                           bg.x1(), bg.y1(), bg.z1(),
                           new float[] { ((bg.rgb() >> 16) & 0xFF) / 255f * bg.a(),
                                         ((bg.rgb() >> 8) & 0xFF) / 255f * bg.a(),
                                         (bg.rgb() & 0xFF) / 255f * bg.a(), bg.a() },
                           15728880, OverlayTexture.NO_OVERLAY);
            }
        }
    }
}
