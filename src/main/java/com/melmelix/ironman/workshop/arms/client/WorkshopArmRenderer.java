package com.melmelix.ironman.workshop.arms.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.ShaderCompat;
import com.melmelix.ironman.workshop.arms.ArmRig;
import com.melmelix.ironman.workshop.arms.WorkshopArmBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.AABB;

/**
 * Renders the Workshop Arm: the hatch doors and chute flap, the lift, turret,
 * piston-driven arm chain and the current tool or gripper with its held item.
 *
 * <p>Draws an opaque skin pass, an emissive glow pass (skipped during a shader
 * shadow pass) and an item pass for the carried stack.
 */
public class WorkshopArmRenderer implements BlockEntityRenderer<WorkshopArmBlockEntity> {

    static final ResourceLocation TEX =
            MelmeLixMod.id("textures/entity/workshop_arm.png");
    static final ResourceLocation GLOW =
            MelmeLixMod.id("textures/entity/workshop_arm_glow.png");

    // Status colours (drawn on the turret).
    static final int WORKING = 0x5CC8FF;   // blue
    static final int IDLE = 0xFFB347;      // amber
    static final int NO_HOST = 0xFF4A3A;   // red
    static final int BANDS = 0x7CC8FF;     // band glow

    /**
     * Pass modes. Only SKIN and LIT emit model geometry; ITEM draws only the carried stack.
     */
    private static final int SKIN = 0, LIT = 1, ITEM = 2;

    private final ModelPart lift = WorkshopArmMesh.lift();
    private final ModelPart turret = WorkshopArmMesh.turret();
    private final ModelPart ramCyl = WorkshopArmMesh.ramCyl();
    private final ModelPart ramRod = WorkshopArmMesh.ramRod();
    private final ModelPart upper = WorkshopArmMesh.upper();
    private final ModelPart fore = WorkshopArmMesh.fore();
    private final ModelPart inner = WorkshopArmMesh.inner();
    private final ModelPart wrist = WorkshopArmMesh.wrist();
    private final ModelPart grip = WorkshopArmMesh.tGrip();
    private final ModelPart fingerL = WorkshopArmMesh.tFingerL();
    private final ModelPart fingerR = WorkshopArmMesh.tFingerR();
    private final ModelPart hammer = WorkshopArmMesh.tHammer();
    private final ModelPart iron = WorkshopArmMesh.tIron();
    private final ModelPart torch = WorkshopArmMesh.tTorch();
    private final ModelPart driver = WorkshopArmMesh.tDriver();
    private final ModelPart spool = WorkshopArmMesh.tSpool();
    private final ModelPart doorL = WorkshopArmMesh.doorL();
    private final ModelPart doorR = WorkshopArmMesh.doorR();
    private final ModelPart flap = WorkshopArmMesh.flap();

    // Finger mount height, the held-item render sizes/heights, and how far the jaws
    // may close: with nothing held, around a flat item, or around a block.
    static final float FINGER_Y = 5f;
    static final float FLAT_SCALE = 5f;           // flat item render size
    static final float CUBE_SCALE = 3.8f;         // block item render size
    static final float CUBE_Y = 7f;               // block item hang height
    static final float GRIP_SHUT = 0.795f;        // closing limit with nothing held
    static final float GRIP_FLAT = 0.667f;        // closing limit around a flat item
    static final float GRIP_CUBE = 0.031999946f;  // closing limit around a block

    public WorkshopArmRenderer(BlockEntityRendererProvider.Context ctx) {}

    /** Box around the block, inflated to cover the arm's swing and lift so it
     *  isn't frustum-culled while reaching out. */
    @Override
    public AABB getRenderBoundingBox(WorkshopArmBlockEntity be) {
        // Grown by 2.2 blocks sideways and 2.6 vertically so the reaching arm stays inside the
        // culling box.
        return new AABB(be.getBlockPos()).inflate(2.2, 2.6, 2.2);
    }

    /** Keep drawing the arm out to 80 blocks. */
    public int getViewDistance() {
        return 80;
    }

    @Override
    public void render(WorkshopArmBlockEntity be, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        // Both the item model lookup and renderStatic take the level, so nothing is drawn until
        // the block entity has one.
        if (be.getLevel() == null) return;

        ArmRig.Pose p = ArmAnimator.pose(be, partial);
        // In a shader shadow pass the glow pass is skipped, so emissive parts don't cast extra
        // shadow geometry.
        boolean shadow = ShaderCompat.shadowPass();
        boolean pack = ShaderCompat.shaderPackOn();
        // No overlay — no red hit-flash on a construct that never flinches.
        int ov = OverlayTexture.NO_OVERLAY;
        // Turret status: red with no host, working colour while a working script runs, idle otherwise.
        int status = be.hostKind() == 0 ? NO_HOST
                : (ArmAnimator.state(be).script != null && ArmAnimator.state(be).script.kind > 3
                        && ArmAnimator.state(be).script.kind != 2 ? WORKING : IDLE);

        pose.pushPose();
        // Ensures the pushPose above is always popped, so an exception mid-draw can't leave the
        // shared pose stack unbalanced.
        try {
            pose.translate(0.5f, 1f, 0.5f);
            pose.mulPose(Axis.YP.rotation(be.frameYaw()));
            pose.scale(1f / 16f, 1f / 16f, 1f / 16f);

            // Skin — opaque cutout.
            VertexConsumer solid =
                    buffers.getBuffer(RenderType.entityCutoutNoCull(TEX));
            draw(pose, solid, p, SKIN, light, ov, pack, 0, be, buffers);

            if (!shadow) {
                // Glow pass — emissive under a shader pack, eyes otherwise, drawn fullbright.
                VertexConsumer lit = buffers.getBuffer(pack
                        ? RenderType.entityTranslucentEmissive(GLOW)
                        : RenderType.eyes(GLOW));
                // 0xF000F0 is packed maximum block and sky light, so the glow pass ignores world
                // lighting.
                draw(pose, lit, p, LIT, 0xF000F0, ov, pack, status, be, buffers);
            }

            if (p.carry && !be.carried().isEmpty()) {
                // With a null consumer every part() call returns early. This pass only walks the
                // same transforms to place the held item.
                draw(pose, null, p, ITEM, light, ov, pack, 0, be, buffers);
            }
        } finally {
            pose.popPose();
        }
    }

    /** Draws the whole armature for one pass (SKIN / LIT / ITEM). */
    private void draw(PoseStack pose, VertexConsumer vc, ArmRig.Pose p, int mode,
                      int light, int ov, boolean pack, int status, WorkshopArmBlockEntity be,
                      MultiBufferSource buffers) {
        int bands = glow(BANDS, 1f, pack);

        if (mode != ITEM) {
            // Hatch doors squash toward their outer edges as the hatch opens, and the
            // chute flap swings down as the chute deploys.
            float door = 1f - 0.97f * Mth.clamp(p.hatch * p.hatch * (3f - 2f * p.hatch), 0f, 1f);
            pose.pushPose();
            // Translate, scale, translate back pins the X-scale at x = −5, so the left door
            // shrinks toward that edge. The right door below mirrors this about x = +5.
            pose.translate(-5f, 0f, 0f); pose.scale(door, 1f, 1f); pose.translate(5f, 0f, 0f);
            part(pose, vc, doorL, mode, light, ov, bands); pose.popPose();
            pose.pushPose();
            pose.translate(5f, 0f, 0f); pose.scale(door, 1f, 1f); pose.translate(-5f, 0f, 0f);
            part(pose, vc, doorR, mode, light, ov, bands); pose.popPose();
            pose.pushPose();
            pose.translate(0f, 3f, 8f);
            pose.mulPose(Axis.XP.rotationDegrees(p.chute * 100f));
            part(pose, vc, flap, mode, light, ov, bands); pose.popPose();
        }

        // Lift + turret; the turret is tinted with the status colour.
        pose.pushPose();
        pose.translate(0f, p.lift, 0f);
        part(pose, vc, lift, mode, light, ov, bands);
        pose.mulPose(Axis.YP.rotation(p.yaw));
        part(pose, vc, turret, mode, light, ov, glow(status, 1f, pack));
        // Shoulder raise — a piston (cylinder + rod) runs from a fixed base pivot to an
        // anchor on the upper arm that turns with the shoulder; both halves aim along
        // the line between the two points.
        float sh = p.shoulder;
        float ay = 3.5f, az = 3.5f; // cylinder base pivot
        // Piston anchor on the upper arm, expressed in turret space. It sits 6 units out and 2
        // units off the arm's axis, rotated by the shoulder angle about the 7-unit shoulder
        // height. At sh = 0 it is (y 13, z 2).
        float by = 7f + 6f * Mth.cos(sh) + 2f * Mth.sin(sh);
        float bz = -6f * Mth.sin(sh) + 2f * Mth.cos(sh);
        // Angle from the base pivot to the anchor, measured from +Y toward +Z. At sh = 0 this is
        // atan2(2 − 3.5, 13 − 3.5) = atan2(−1.5, 9.5), about −0.156 rad.
        float ram = (float) Math.atan2(bz - az, by - ay); // piston angle
        pose.pushPose(); pose.translate(-3.5f, ay, az); pose.mulPose(Axis.XP.rotation(ram));
        part(pose, vc, ramCyl, mode, light, ov, bands); pose.popPose();
        // The rod is placed at the anchor and turned half a circle so it points back toward the
        // cylinder. The two halves then meet along the same line at any shoulder angle.
        pose.pushPose(); pose.translate(-3.5f, by, bz); pose.mulPose(Axis.XP.rotation(ram + (float) Math.PI));
        part(pose, vc, ramRod, mode, light, ov, bands); pose.popPose();
        // Arm chain — shoulder → upper → elbow → fore → tool.
        pose.translate(0f, 7f, 0f);
        pose.mulPose(Axis.XP.rotation(-sh));
        part(pose, vc, upper, mode, light, ov, bands);
        pose.translate(0f, 12f, 0f);
        pose.mulPose(Axis.XP.rotation(-p.elbow));
        part(pose, vc, fore, mode, light, ov, bands);
        pose.pushPose();                                   // forearm sleeve telescopes out
        pose.translate(0f, p.ext, 0f);
        part(pose, vc, inner, mode, light, ov, bands);
        pose.popPose();
        // The wrist follows the telescoped sleeve, so extension moves the whole tool out by p.ext.
        pose.translate(0f, 11f + p.ext, 0f);               // wrist at the end of the extended sleeve
        pose.mulPose(Axis.XP.rotation(-p.wrist));
        if (p.lean != 0f) pose.mulPose(Axis.ZP.rotation(p.lean));  // lean — bank into motion
        part(pose, vc, wrist, mode, light, ov, bands);
        pose.mulPose(Axis.YP.rotation(p.roll));

        // Tool — retracts toward the wrist by a Y-scale.
        tool(pose, vc, p, mode, light, ov, pack, be, buffers);
        pose.popPose();
    }

    /** The end-effector: the head for the current tool, or the gripper with its
     *  held item. */
    private void tool(PoseStack pose, VertexConsumer vc, ArmRig.Pose p, int mode, int light,
                      int ov, boolean pack, WorkshopArmBlockEntity be, MultiBufferSource buffers) {
        // Floor on the tool's Y-scale so a fully retracted tool never hits a zero scale, which
        // would give a degenerate pose matrix.
        float out = Math.max(0.05f, p.toolOut);
        pose.pushPose();
        // The three steps scale the tool about y = 3.5 and slide it 2.5 units toward the wrist as
        // it retracts. At out = 1 the net offset is 0. At out = 0.05 the pivot drops by 2.375.
        pose.translate(0f, 3.5f - 2.5f * (1f - out), 0f);
        pose.scale(1f, out, 1f);
        pose.translate(0f, -3.5f, 0f);
        // The tint brightness follows activity, from 25% when idle (active 0) to full at active 1.
        // Torch (tool 3) glows pale blue; every other tool glows orange.
        int hot = glow(p.tool == 3 ? 0xBFE6FF : 0xFFB070, 0.25f + 0.75f * p.active, pack);
        switch (p.tool) {
            case 1 -> part(pose, vc, hammer, mode, light, ov, hot);
            case 2 -> part(pose, vc, iron, mode, light, ov, hot);
            case 3 -> part(pose, vc, torch, mode, light, ov, hot);
            case 4 -> part(pose, vc, driver, mode, light, ov, hot);
            case 5 -> part(pose, vc, spool, mode, light, ov, hot);
            default -> {
                part(pose, vc, grip, mode, light, ov, hot);
                net.minecraft.world.item.ItemStack held =
                        p.carry ? be.carried() : net.minecraft.world.item.ItemStack.EMPTY;
                // The held stack renders with its real model, as a block or a flat
                // item; the jaws stop closing earlier for whichever it is so they
                // hug it instead of clipping through. Drawn only in the ITEM pass.
                boolean cube = !held.isEmpty() && isCube(held, be);
                // Each limit caps how far p.grip can close the jaws. Larger values close tighter,
                // so an empty gripper shuts furthest and a block keeps the jaws almost fully open.
                float shut = held.isEmpty() ? GRIP_SHUT : (cube ? GRIP_CUBE : GRIP_FLAT);
                // Finger spread per side: 1.25 at grip 0. With nothing held and grip ≥ 0.795, it
                // stops at 1.25 × 0.205 ≈ 0.256.
                float g = 1.25f * (1f - Mth.clamp(p.grip, 0f, shut));
                pose.pushPose();
                pose.translate(-0.75f - g, FINGER_Y, 0f);
                part(pose, vc, fingerL, mode, light, ov, hot);
                pose.popPose();
                pose.pushPose();
                pose.translate(0.75f + g, FINGER_Y, 0f);
                part(pose, vc, fingerR, mode, light, ov, hot);
                pose.popPose();
                // Only the ITEM pass draws the stack, so it is rendered once per frame, not once
                // per pass.
                if (mode == ITEM && !held.isEmpty()) {
                    pose.pushPose();
                    if (cube) {
                        // Hang the block flipped between the fingers, scaled to fit the jaw.
                        pose.translate(0f, CUBE_Y, 0f);
                        pose.mulPose(Axis.XP.rotationDegrees(180f));
                        pose.scale(CUBE_SCALE, CUBE_SCALE, CUBE_SCALE);
                    } else {
                        pose.translate(0f, 7.55f, 0f);
                        pose.mulPose(Axis.XP.rotationDegrees(180f));   // hang face-up
                        pose.mulPose(Axis.YP.rotationDegrees(90f));    // long axis across the jaw
                        pose.scale(FLAT_SCALE, FLAT_SCALE, FLAT_SCALE); // FIXED — no idle pulse
                    }
                    Minecraft.getInstance().getItemRenderer().renderStatic(held,
                            ItemDisplayContext.FIXED, light, OverlayTexture.NO_OVERLAY,
                            pose, buffers, be.getLevel(), (int) be.getBlockPos().asLong());
                    pose.popPose();
                }
            }
        }
        pose.popPose();
    }

    /** True if the stack renders as a 3D block (the vanilla {@code isGui3d} test the
     *  item models use) — a block's grip sizes/orients for a bulky cube, a tool/item
     *  for a flat blade. */
    private static boolean isCube(net.minecraft.world.item.ItemStack s, WorkshopArmBlockEntity be) {
        try {
            // Any lookup failure counts as a flat item, so rendering carries on with the flat
            // layout instead of aborting the frame.
            return Minecraft.getInstance().getItemRenderer().getModel(s, be.getLevel(), null, 0).isGui3d();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Renders one part in the active mode (skipped in the ITEM pass or without a consumer). */
    private static void part(PoseStack pose, VertexConsumer vc, ModelPart part,
                             int mode, int light, int ov, int color) {
        if (mode == ITEM || vc == null) return;
        pose.pushPose();
        // Negative Y flips the model's down-positive Y into the world's up-positive Y.
        pose.scale(16f, -16f, 16f); // model units → blocks (+Y down → flip Y)
        if (mode == LIT) part.render(pose, vc, 0xF000F0, ov, color); // fullbright tint
        else part.render(pose, vc, light, ov);
        pose.popPose();
    }

    /** A tint: the colour scaled by {@code k} in vanilla, or full colour with alpha
     *  {@code k} under a shader pack. */
    private static int glow(int rgb, float k, boolean pack) {
        k = Mth.clamp(k, 0f, 1f);
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        // Example for 0xFFB070 at k = 0.25. Vanilla gives rgb (63, 44, 28) at full alpha, because
        // casts truncate (255 × 0.25 = 63.75 → 63). Under a shader pack it gives the full colour
        // with alpha 63.
        return pack
                ? FastColor.ARGB32.color((int) (k * 255f), r, g, b)
                : FastColor.ARGB32.color(0xFF, (int) (r * k), (int) (g * k), (int) (b * k));
    }
}
