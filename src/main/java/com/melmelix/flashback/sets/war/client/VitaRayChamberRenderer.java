/*
 * Renders the chamber block entity each frame in two passes. The opaque pass goes into a cutout
 * buffer; the translucent pass goes into a white-textured buffer and is skipped in the shader
 * shadow pass. The stage and its age feed small pure functions that return 0..1 amounts (doors,
 * clamps, needles, glow, steam, hum), which the part drawers turn into rotations, offsets, colours
 * and alpha. Tube columns are drawn in the block-centred world frame, while the cabinet is drawn
 * after a yaw rotation taken from the block's facing. drawSolid and drawGlass are public statics
 * that take the cable flag and a door swing factor as parameters.
 */
package com.melmelix.flashback.sets.war.client;

import com.melmelix.client.LowPerf;
import com.melmelix.client.MachineSkin;
import com.melmelix.client.ShaderCompat;
import com.melmelix.flashback.sets.war.VitaRayChamber.Stage;
import com.melmelix.flashback.sets.war.VitaRayChamberBlock;
import com.melmelix.flashback.sets.war.VitaRayChamberBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

/**
 * Draws the Vita-Ray Chamber entirely from procedural box geometry. The block entity's
 * {@link Stage} drives doors, clamps, syringes, glow, lamp and steam; tube cores and
 * halos light up around the cabinet where glass marker blocks are placed.
 */
public class VitaRayChamberRenderer implements BlockEntityRenderer<VitaRayChamberBlockEntity> {

    private static final float W0 = 1.86F, W1 = 2.4F;     // porthole opening, bottom / top
    private static final float DOOR_OPEN = 105.0F;        // door swing angle when fully open
    private static final float CLAMP_UP = 65.0F;          // clamp lift angle when fully raised

    // palette
    private static final int SHELL = 0x86A58C;            // sage paneling
    private static final int SHELL_DARK = 0x5F7A66;       // ribs and trim
    private static final int SHELL_DEEP = 0x40564A;       // top bezel
    private static final int BRASS = 0xB89A5A;            // machine brass / bezels
    private static final int STEEL = 0xA2A8AE;            // floor / arm links / needles
    private static final int STEEL_DARK = 0x5E646A;       // plinth / hubs / cradles
    private static final int DARK = 0x232628;             // crown slot / cable / struts
    private static final int CUSHION = 0x4A3A30;          // restraint seat / back
    private static final int STRIP_OFF = 0x30383A;        // switch strip unlit
    private static final int GLASS = 0x9EC0C0;            // port pane (pre-glow)
    private static final int AMBER = 0xFFB868;            // field colour outside charging
    private static final int ORANGE = 0xFF9A3C;           // charge pulse A
    private static final int BLUE = 0x7CC8FF;            // charge pulse B
    private static final int COPPER_DARK = 0x5A3A2A;      // tube cores / rings
    private static final int STEAM = 0xE8ECEC;            // door vapour
    private static final int LAMP_OFF = 0x5A3A30;
    private static final int LAMP_ON = 0xFF5030;

    /**
     * Tube column centres as (x, z) offsets from the block centre, in blocks. The four small
     * columns sit at the corners of a 10-block square and the two big ones lie 10.5 blocks toward
     * negative z. None of them turn with the cabinet's facing.
     */
    private static final float[][] SMALL = {{+5f, +5f}, {-5f, +5f}, {+5f, -5f}, {-5f, -5f}};
    private static final float[][] BIG = {{+7.5f, -10.5f}, {-7.5f, -10.5f}};

    public VitaRayChamberRenderer(BlockEntityRendererProvider.Context context) {
    }

    /**
     * The box is fixed and world-aligned because the tubes ignore facing. With the 0.5 centre
     * shift, the big halos reach z = p - 10.7 and x from p - 7.7 to p + 8.7, and the tallest part,
     * the cable, tops out 6.0 above the block, all inside these bounds.
     */
    @Override
    public AABB getRenderBoundingBox(VitaRayChamberBlockEntity be) {
        BlockPos p = be.getBlockPos();
        // wide enough to cover the outlying tubes
        return new AABB(p.getX() - 10, p.getY(), p.getZ() - 12, p.getX() + 11, p.getY() + 7, p.getZ() + 11);
    }

    @Override
    public boolean shouldRenderOffScreen(VitaRayChamberBlockEntity be) {
        // Returning true lets the renderer run even when the anchor block itself is outside the
        // view, while the far tube columns may still be visible.
        return true;
    }

    public int getViewDistance() {
        return 96;
    }

    // --- smooth 0..1 helpers ---------------------------------------------------

    private static float ease(float u) {
        u = Mth.clamp(u, 0F, 1F);
        return u * u * (3F - 2F * u);
    }

    /** Door opening 0 (closed) .. 1 (open). */
    static float doors(Stage stage, float age) {
        // Age counts ticks within the current stage. OPENING waits 8 ticks and then eases over 52,
        // so age 34 gives 0.5 and age 60 gives 1. CLOSING starts at once and is shut by age 40,
        // and any stage not listed keeps the doors closed.
        return switch (stage) {
            case OPEN -> 1f;
            case CLOSING -> 1f - ease(age / 40F);
            case OPENING -> ease((age - 8F) / 52F);
            default -> 0f;
        };
    }

    /** Restraint clamp lift 0 (down) .. 1 (raised). */
    static float clamps(Stage stage, float age) {
        // The clamps trail the doors. On OPENING they start at age 16 and are up by 46; on CLOSING
        // they hold until age 10 and are down by 38, two ticks before the doors shut.
        return switch (stage) {
            case OPEN -> 1f;
            case CLOSING -> 1f - ease((age - 10F) / 28F);
            case OPENING -> ease((age - 16F) / 30F);
            default -> 0f;
        };
    }

    /** Injector needle extension 0 .. 1. */
    static float needles(Stage stage, float age) {
        // Needles run out over the first 20 ticks of INJECT, stay out through CHARGING and retract
        // over 20 ticks of POWER_DOWN.
        return switch (stage) {
            case INJECT -> ease(age / 20F);
            case CHARGING -> 1f;
            case POWER_DOWN -> 1f - ease(age / 20F);
            default -> 0f;
        };
    }

    /** Cabinet glow 0 .. 1 (flares as the cycle runs). */
    static float glow(Stage stage, float age, float time) {
        // While CHARGING, the base ramps from 0.35 to 1 by age 130 (0.35 + 130/200), and a flicker
        // factor between 0.70 and 1.00 scales it, so early charge glow lies between about 0.245
        // and 0.35. POWER_DOWN fades from 0.8 to 0 over 30 ticks. Callers treat any value above 0
        // as lit.
        return switch (stage) {
            case INJECT -> 0.12f; // faint glow before charging starts
            case CHARGING -> Math.min(1f, 0.35f + age / 200f) * (0.85f + 0.15f * Mth.sin(time * 1.7f));
            case POWER_DOWN -> 0.8f * (1f - ease(age / 30f));
            default -> 0f;
        };
    }

    /** Door steam 0..1 (escapes on POWER_DOWN, bleeds out during OPENING). */
    static float steam(Stage stage, float age) {
        // Rises to 1 over 40 ticks of POWER_DOWN. On OPENING it restarts at 1 regardless of the
        // level reached before, then falls to 0 over 60 ticks.
        return switch (stage) {
            case POWER_DOWN -> ease(age / 40F);
            case OPENING -> 1f - ease(age / 60F);
            default -> 0f;
        };
    }

    /** Tube field hum 0..1, drives the tube cores and halos. */
    static float hum(Stage stage, float age, float time) {
        // There is no default branch: the switch expression must cover every Stage constant, so a
        // new stage will not compile until it has a case here. CHARGING reaches its full base at
        // age 80 (0.5 + 80/160) with a 0.6..1.0 flicker. POWER_DOWN falls from 0.83 at age 0 to
        // 0.03 at age 40, below the 0.05 cut-off the tube drawers use.
        return switch (stage) {
            case OPEN -> 0.22f + 0.04f * Mth.sin(time * 0.2f);   // gentle ambient hum at rest
            case CLOSING -> 0.30f;                                // doors shutting, field not yet up
            case OPENING -> 0.06f + 0.16f * ease(age / 100f);     // rises back toward the resting hum
            case INJECT -> 0.35f;                                 // needles extending
            case CHARGING -> Math.min(1f, 0.5f + age / 160f) * (0.8f + 0.2f * Mth.sin(time * 2.3f));
            case POWER_DOWN -> 0.03f + 0.8f * (1f - ease(age / 40f)); // discharge: residual hum, then fade
        };
    }

    /** The field colour drifts orange to blue while charging, amber otherwise. */
    static int glowColour(Stage stage, float time) {
        if (stage != Stage.CHARGING) return AMBER;
        // u swings over 0..1 with a period of about 14 ticks (2π / 0.45) and is passed to
        // WarDraw.mix as the weight between ORANGE and BLUE.
        float u = 0.5f + 0.5f * Mth.sin(time * 0.45f);
        return WarDraw.mix(ORANGE, BLUE, u);
    }

    // --- render ----------------------------------------------------------------

    @Override
    public void render(VitaRayChamberBlockEntity be, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        Level level = be.getLevel();
        // Draws nothing when there is no level or when the block here is no longer the chamber
        // block, since FACING is read from that state further down.
        if (level == null || !(be.getBlockState().getBlock() instanceof VitaRayChamberBlock)) return;
        Stage stage = be.stage();
        float age = be.age(partialTick);
        // Game time is wrapped to 24000 ticks before partialTick is added, which keeps the float
        // small enough for smooth sub-tick steps. The sine-driven flickers jump when it wraps.
        float time = level.getGameTime() % 24000L + partialTick;
        boolean low = LowPerf.on();
        boolean shadow = ShaderCompat.shadowPass();

        int glowRgb = glowColour(stage, time);
        float hum = hum(stage, age, time);

        // tube cores only show where glass marker blocks are placed
        BlockPos anchor = be.getBlockPos();
        // A glass block at (5, 1, 5) from the anchor, the spot of the (+5, +5) small column,
        // enables all four small columns, and one at (7, 1, -11), beside the (+7.5, -10.5) column,
        // enables both big ones. Both flags are false in the shadow pass, so no tube cores are
        // drawn there.
        boolean trimTerms = !shadow && level.getBlockState(anchor.offset(5, 1, 5)).is(Blocks.GLASS);
        boolean bathTerms = !shadow && level.getBlockState(anchor.offset(7, 1, -11)).is(Blocks.GLASS);

        Direction facing = be.getBlockState().getValue(VitaRayChamberBlock.FACING);
        // toYRot gives 0 for south and 180 for north, so a north-facing chamber is drawn unrotated
        // and a south-facing one turns 180 degrees.
        float yaw = 180f - facing.toYRot(); // rotate the cabinet to the block's facing

        VertexConsumer solid = buffers.getBuffer(RenderType.entityCutoutNoCull(MachineSkin.TEXTURE));
        // skin and floor each hand back the setting that was in place, and those values are what
        // get passed back after the opaque pass.
        boolean prev = WarDraw.skin(true);
        float prevFloor = MachineSkin.floor(0f);
        pose.pushPose();
        pose.translate(0.5F, 0F, 0.5F); // BE anchor corner -> block centre
        // Tube cores are drawn before the yaw rotation so they stay world-aligned, matching the
        // world-offset marker checks above.
        tubeCores(pose, solid, light, trimTerms, bathTerms, hum, glowRgb);
        pose.pushPose();
        pose.mulPose(Axis.YP.rotationDegrees(yaw));
        drawSolid(pose, solid, light, stage, age, time, true, 1f);
        pose.popPose();
        WarDraw.skin(prev);
        MachineSkin.floor(prevFloor); // restore the previous skin settings

        if (!shadow) { // translucent parts are skipped in the shader shadow pass
            VertexConsumer glassVc = buffers.getBuffer(RenderType.entityTranslucent(WarDraw.WHITE));
            // Like the cores, the halos use the unrotated, block-centred pose.
            if (!low) tubeHalos(pose, glassVc, trimTerms, bathTerms, hum, glowRgb); // skipped in LowPerf
            pose.pushPose();
            pose.mulPose(Axis.YP.rotationDegrees(yaw));
            // drawGlass recomputes glow, doors and steam from the same stage, age and time, so the
            // panes line up with the leaves drawn in the opaque pass.
            drawGlass(pose, glassVc, light, stage, age, time, 1f);
            pose.popPose();
        }
        pose.popPose();
    }

    /**
     * The opaque cabinet in its local frame. {@code swing} scales how far the doors open;
     * {@code cable} adds the cable rising from the crown.
     */
    public static void drawSolid(PoseStack pose, VertexConsumer vc, int light, Stage stage, float age,
                                 float time, boolean cable, float swing) {
        boolean low = LowPerf.on();
        boolean shadow = ShaderCompat.shadowPass();
        int glowRgb = glowColour(stage, time);
        float g = glow(stage, age, time);
        // swing scales only the door amount; clamps and needles ignore it.
        float dr = doors(stage, age) * swing;

        body(pose, vc, light, g, glowRgb, time, stage == Stage.CHARGING, cable);
        // The two arms get opposite offsets, so during CHARGING they jitter vertically out of step
        // by up to 0.012 blocks; LowPerf turns this off.
        float chargeStrain = stage == Stage.CHARGING && !low ? 0.012f * Mth.sin(time * 3.1f) : 0f;
        clampArm(pose, vc, light, 1f, clamps(stage, age), chargeStrain);
        clampArm(pose, vc, light, -1f, clamps(stage, age), -chargeStrain);
        // The serum barrels go full-bright whenever the cabinet glows, except in the shadow pass.
        syringes(pose, vc, light, needles(stage, age), g > 0f && !shadow);
        door(pose, vc, light, false, dr);
        door(pose, vc, light, true, dr);
    }

    /** The translucent cabinet parts (portholes + door steam), drawn in the glass pass. */
    public static void drawGlass(PoseStack pose, VertexConsumer glass, int light, Stage stage, float age,
                                 float time, float swing) {
        boolean low = LowPerf.on();
        int glowRgb = glowColour(stage, time);
        float g = glow(stage, age, time);
        float dr = doors(stage, age) * swing;
        float st = steam(stage, age);
        porthole(pose, glass, light, false, dr, g, glowRgb);
        porthole(pose, glass, light, true, dr, g, glowRgb);
        // Below 0.01 nothing is drawn. The second, smaller inner layer is skipped in LowPerf.
        if (st > 0.01f) { // steam inside the cabinet
            WarDraw.box(glass, pose.last(), -0.84f, 0.6f, -0.70f, 0.84f, 3.24f, 0.94f, STEAM, 0.42f * st, light);
            if (!low) WarDraw.box(glass, pose.last(), -0.6f, 0.9f, -0.5f, 0.6f, 2.9f, 0.80f, STEAM, 0.30f * st, light);
        }
    }

    // --- the cabinet ---------------------------------------------------------------

    private static void body(PoseStack pose, VertexConsumer vc, int light, float g, int glowRgb,
                             float time, boolean charging, boolean cable) {
        // Coordinates are in the cabinet frame the caller has already rotated. The cabinet spans
        // about x -1.14..1.14, with the back panel at positive z and the doors at negative z.
        var p = pose.last();
        // plinth floor + brass threshold
        WarDraw.box(vc, p, -1.12f, 0f, -1f, 1.12f, 0.44f, 1.22f, STEEL_DARK, light);
        WarDraw.box(vc, p, -1.14f, 0.44f, -1.02f, 1.14f, 0.50f, 1.24f, BRASS, light);
        WarDraw.box(vc, p, -0.55f, 0f, -1.42f, 0.55f, 0.26f, -1f, STEEL, light);

        WarDraw.box(vc, p, -1.04f, 0.50f, -0.92f, 1.04f, 0.64f, 1.14f, SHELL_DEEP, light); // top bezel
        WarDraw.box(vc, p, -0.85f, 0.64f, -0.75f, 0.85f, 0.66f, 0.95f, DARK, light);       // floor slot

        // shell: back panel, side pages and the brass equipment-recess panels
        WarDraw.box(vc, p, -0.62f, 0.64f, 0.98f, 0.62f, 3.28f, 1.12f, SHELL, light);
        WarDraw.pair(vc, p, 0.62f, 0.64f, 0.74f, 0.90f, 3.28f, 1.04f, SHELL, light);
        WarDraw.pair(vc, p, 0.88f, 0.64f, -0.16f, 1.02f, 3.28f, 0.78f, SHELL, light);
        WarDraw.pair(vc, p, 0.90f, 0.64f, -0.22f, 1.06f, 3.26f, -0.12f, BRASS, light);
        for (float y : RIBS) {
            WarDraw.pair(vc, p, 1.00f, y, -0.10f, 1.05f, y + 0.08f, 0.75f, SHELL_DARK, light);
            WarDraw.box(vc, p, -0.60f, y, 1.10f, 0.60f, y + 0.08f, 1.16f, SHELL_DARK, light);
        }
        // stepped crown
        WarDraw.box(vc, p, -0.98f, 3.28f, -0.86f, 0.98f, 3.42f, 1.10f, SHELL_DARK, light);
        WarDraw.box(vc, p, -0.76f, 3.42f, -0.60f, 0.76f, 3.56f, 0.92f, SHELL, light);
        WarDraw.box(vc, p, -0.46f, 3.56f, -0.30f, 0.46f, 3.68f, 0.62f, SHELL_DARK, light);

        // Only the cable column depends on the flag; the brass collar below is drawn either way.
        if (cable) {
            WarDraw.box(vc, p, -0.2f, 3.68f, -0.2f, 0.2f, 6.0f, 0.2f, DARK, light);
        }
        WarDraw.box(vc, p, -0.26f, 3.68f, -0.26f, 0.26f, 3.82f, 0.26f, BRASS, light); // cable collar
        // The lamps blink only while charging, lit while sin(time × 0.9) is positive, which is
        // about half of each 7-tick cycle (2π / 0.9).
        boolean lampOn = charging && Mth.sin(time * 0.9f) > 0f;
        int lamp = lampOn ? LAMP_ON : LAMP_OFF;
        // full-bright while lit
        int lampGlow = lampOn ? 15728880 : light;
        WarDraw.pair(vc, p, 0.80f, 3.42f, -0.56f, 0.92f, 3.52f, -0.44f, lamp, lampGlow);
        WarDraw.pair(vc, p, 0.80f, 3.42f, 0.74f, 0.92f, 3.52f, 0.86f, lamp, lampGlow);

        // restraint seat, back and side blocks, plus the switch strips
        WarDraw.box(vc, p, -0.42f, 1.00f, 0.84f, 0.42f, 2.00f, 0.98f, CUSHION, light);
        WarDraw.box(vc, p, -0.24f, 2.05f, 0.80f, 0.24f, 2.50f, 0.98f, CUSHION, light);
        WarDraw.pair(vc, p, 0.42f, 1.80f, 0.80f, 0.62f, 2.40f, 0.98f, STEEL_DARK, light);
        // The strip colour moves from the unlit tone toward the field colour with weight 0.35 +
        // 0.65g; for example, the INJECT glow of 0.12 gives 0.428. The strips are full-bright
        // whenever g is above zero.
        int strip = g > 0f ? WarDraw.mix(STRIP_OFF, glowRgb, 0.35f + 0.65f * g) : STRIP_OFF;
        WarDraw.pair(vc, p, 0.60f, 0.90f, 0.68f, 0.66f, 3.00f, 0.74f, strip, g > 0f ? 15728880 : light);

        // rear struts down to the deck
        WarDraw.rod(vc, pose, +0.50f, 3.00f, 1.12f, +0.95f, 0.55f, 1.90f, 0.070f, DARK, light);
        WarDraw.rod(vc, pose, -0.50f, 3.00f, 1.12f, -0.95f, 0.55f, 1.90f, 0.070f, DARK, light);
        WarDraw.rod(vc, pose, +0.00f, 2.00f, 1.16f, +0.00f, 0.55f, 2.10f, 0.080f, DARK, light);
    }

    /**
     * Rib base heights. Each rib is 0.08 tall, so the ribs occupy 1.10..1.18 and 2.20..2.28.
     */
    private static final float[] RIBS = {1.10f, 2.20f};

    // --- restraint clamps -----------------------------------------------------------

    private static void clampArm(PoseStack pose, VertexConsumer vc, int light, float side,
                                 float up, float shiver) {
        // side is +1 or -1 and mirrors every x offset. The arm hinges at (±0.46, 2.56, 0.78) plus
        // the shiver offset and turns about X by CLAMP_UP × up, so up = 0.5 gives 32.5 degrees.
        // The elbow (ex, ey, ez) and the pad centre (cx, cy, cz) then sit in that rotated frame,
        // one block toward negative z from the hinge.
        pose.pushPose();
        pose.translate(0.46f * side, 2.56f + shiver, 0.78f);
        pose.mulPose(Axis.XP.rotationDegrees(CLAMP_UP * up));
        WarDraw.box(vc, pose.last(), -0.09f, -0.09f, -0.09f, 0.09f, 0.09f, 0.09f, STEEL_DARK, light);
        float ex = -0.06f * side, ey = 0.12f, ez = -1.0f;
        float cx = -0.29f * side, cy = -0.68f, cz = -1.0f;
        WarDraw.rod(vc, pose, 0f, 0f, 0f, ex, ey, ez, 0.045f, STEEL, light);
        WarDraw.rod(vc, pose, ex, ey, ez, cx, cy, cz, 0.040f, STEEL, light);
        // A thin brass brace runs from just below the hinge to a point midway between the elbow
        // and the pad, dropped 0.05.
        WarDraw.rod(vc, pose, 0f, -0.08f, -0.1f, (ex + cx) * 0.5f, (ey + cy) * 0.5f - 0.05f, ez + 0.05f, 0.025f, BRASS, light);
        WarDraw.box(vc, pose.last(), ex - 0.06f, ey - 0.06f, ez - 0.06f, ex + 0.06f, ey + 0.06f, ez + 0.06f, STEEL_DARK, light);
        // clamp pad
        WarDraw.box(vc, pose.last(), cx - 0.11f, cy - 0.14f, cz - 0.035f, cx + 0.11f, cy + 0.14f, cz + 0.035f, STEEL_DARK, light);
        WarDraw.box(vc, pose.last(), cx - 0.08f, cy - 0.11f, cz - 0.05f, cx + 0.08f, cy + 0.11f, cz - 0.035f, STEEL, light);
        pose.popPose();
    }

    // --- the four vita-injector syringes ---------------------------------------------

    private static void syringes(PoseStack pose, VertexConsumer vc, int light, float in, boolean lit) {
        var p = pose.last();
        // k sets the side from its high bit and the height from its low bit: k = 0 and 1 are on +x
        // at 1.70 and 2.10, and k = 2 and 3 are on -x at the same heights.
        for (int k = 0; k < 4; k++) {
            float side = k < 2 ? 1f : -1f;
            float y = (k & 1) == 0 ? 1.70f : 2.10f;
            float z = 0.15f;
            // rest cradle on the cabinet side
            WarDraw.box(vc, p, side > 0 ? 0.84f : -0.90f, y - 0.05f, z - 0.05f,
                    side > 0 ? 0.90f : -0.84f, y + 0.05f, z + 0.05f, STEEL_DARK, light);
            // barrel
            float b0 = 0.62f, b1 = 0.84f;
            float x0 = side > 0 ? b0 : -b1, x1 = side > 0 ? b1 : -b0;
            WarDraw.box(vc, p, x0, y - 0.035f, z - 0.035f, x1, y + 0.035f, z + 0.035f, 0xC89A50, lit ? 15728880 : light); // charged serum
            // needle, extends inward with the injection
            float t = b0 - 0.02f - 0.32f * in;
            float n0 = side > 0 ? t : -b0, n1 = side > 0 ? b0 : -t;
            WarDraw.box(vc, p, n0, y - 0.01f, z - 0.01f, n1, y + 0.01f, z + 0.01f, STEEL, light);
        }
    }

    // --- access doors + their observation portholes -------------------------------

    private static void doorFrame(PoseStack pose, boolean west, float dr) {
        // Pivots at the cabinet edge (x = ±1, z = -0.16) and swings the two leaves in opposite
        // directions by up to DOOR_OPEN. The west leaf is mirrored in x after the rotation, so
        // door and porthole geometry is written once for positive x and each leaf reaches from its
        // hinge to the centre line x = 0. This changes the pose in place, so callers wrap it in
        // push and pop.
        pose.translate(west ? 1f : -1f, 0f, -0.16f);
        pose.mulPose(Axis.YP.rotationDegrees((west ? -DOOR_OPEN : DOOR_OPEN) * dr));
        if (west) pose.scale(-1f, 1f, 1f);
    }

    private static void door(PoseStack pose, VertexConsumer vc, int light, boolean west, float dr) {
        pose.pushPose();
        doorFrame(pose, west, dr);
        var p = pose.last();
        // the hinge post turns with the leaf
        WarDraw.box(vc, p, 0f, 0.64f, -0.60f, 0.12f, 3.28f, 0.0f, SHELL, light);
        // The leaf is built around the window. Rails below W0 and from 2.40 up cover the full
        // width, while the stile between them stops at x 0.66, leaving a gap from 0.66 to 1.00.
        WarDraw.box(vc, p, 0.04f, 0.64f, -0.78f, 1.00f, W0, -0.62f, SHELL, light);
        WarDraw.box(vc, p, 0.04f, 2.40f, -0.78f, 1.00f, 3.28f, -0.62f, SHELL, light);
        WarDraw.box(vc, p, 0.04f, W0, -0.78f, 0.66f, 2.40f, -0.62f, SHELL, light);  // leading stile
        WarDraw.box(vc, p, 0.04f, 1.20f, -0.82f, 1.00f, 1.28f, -0.78f, SHELL_DARK, light);
        WarDraw.box(vc, p, 0.04f, 2.72f, -0.82f, 1.00f, 2.80f, -0.78f, SHELL_DARK, light);
        // brass porthole bezel
        WarDraw.box(vc, p, 0.62f, 1.82f, -0.82f, 1.00f, 1.88f, -0.76f, BRASS, light);
        WarDraw.box(vc, p, 0.62f, 2.38f, -0.82f, 1.00f, 2.44f, -0.76f, BRASS, light);
        WarDraw.box(vc, p, 0.62f, 1.88f, -0.82f, 0.68f, 2.38f, -0.76f, BRASS, light);
        pose.popPose();
    }

    private static void porthole(PoseStack pose, VertexConsumer glass, int light, boolean west,
                                 float dr, float g, int glowRgb) {
        pose.pushPose();
        doorFrame(pose, west, dr); // the pane turns with the leaf
        boolean lit = g > 0f;
        int c = lit ? WarDraw.mix(GLASS, glowRgb, 0.40f + 0.60f * g) : GLASS;
        // The pane fills most of that gap (0.665..0.995 by 1.865..2.395) within the leaf's
        // thickness. Its alpha is 0.30 when unlit and 0.40 + 0.45g when lit, reaching 0.85 at full
        // glow.
        WarDraw.box(glass, pose.last(), 0.665f, 1.865f, -0.72f, 0.995f, 2.395f, -0.68f, c, lit ? 0.40f + 0.45f * g : 0.30f, lit ? 15728880 : light);
        pose.popPose();
    }

    // --- the tube field --------------------------------------------------------------
    // The cores tint toward the field colour as the hum rises.

    private static void tubeCores(PoseStack pose, VertexConsumer vc, int light, boolean trimTerms, boolean bathTerms, float hum, int glowRgb) {
        var p = pose.last();
        // The core tint weight is min(1, 1.2 × hum): a resting hum near 0.22 gives about 0.26, and
        // any hum of 0.84 or more gives the full field colour. Cores and rings go full-bright
        // above a hum of 0.05, the same cut-off tubeHalos uses.
        int core = WarDraw.mix(COPPER_DARK, glowRgb, Math.min(1f, hum * 1.2f));
        int lum = hum > 0.05f ? 15728880 : light;
        if (trimTerms) for (float[] t : SMALL) {
            float x = t[0], z = t[1];
            WarDraw.box(vc, p, x - 0.10f, 1.05f, z - 0.10f, x + 0.10f, 3.95f, z + 0.10f, core, lum);
            for (int k = 0; k < 3; k++) {
                // Three rings 0.8 apart, at 1.60, 2.40 and 3.20, on each small column; the big
                // columns below get four, 1.0 apart, from 1.80.
                float y = 1.60f + k * 0.80f;
                WarDraw.box(vc, p, x - 0.20f, y, z - 0.20f, x + 0.20f, y + 0.05f, z + 0.20f, COPPER_DARK, lum);
            }
        }
        if (bathTerms) for (float[] t : BIG) {
            float x = t[0], z = t[1];
            WarDraw.box(vc, p, x - 0.22f, 1.10f, z - 0.22f, x + 0.22f, 5.90f, z + 0.22f, core, lum);
            for (int k = 0; k < 4; k++) {
                float y = 1.80f + k * 1.00f;
                WarDraw.box(vc, p, x - 0.45f, y, z - 0.45f, x + 0.45f, y + 0.07f, z + 0.45f, COPPER_DARK, lum);
            }
        }
    }

    private static void tubeHalos(PoseStack pose, VertexConsumer glass, boolean trimTerms, boolean bathTerms, float hum, int glowRgb) {
        // At or below 0.05 nothing is drawn, as at the tail of POWER_DOWN near 0.03. Halo alpha is
        // 0.22 × hum on small columns and 0.18 × hum on big ones, always full-bright.
        if (hum <= 0.05f) return;
        var p = pose.last();
        if (trimTerms) for (float[] t : SMALL) {
            WarDraw.box(glass, p, t[0] - 0.32f, 1.05f, t[1] - 0.32f, t[0] + 0.32f, 3.95f, t[1] + 0.32f, glowRgb, 0.22f * hum, 15728880);
        }
        if (bathTerms) for (float[] t : BIG) {
            WarDraw.box(glass, p, t[0] - 0.70f, 1.10f, t[1] - 0.70f, t[0] + 0.70f, 5.90f, t[1] + 0.70f, glowRgb, 0.18f * hum, 15728880);
        }
    }
}
