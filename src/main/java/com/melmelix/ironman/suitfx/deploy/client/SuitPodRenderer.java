package com.melmelix.ironman.suitfx.deploy.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.FxDraw;
import com.melmelix.ironman.fab.client.FabLooks;
import com.melmelix.ironman.suit.client.SuitDesign;
import com.melmelix.ironman.suitfx.deploy.SuitPodEntity;
import com.melmelix.ironman.suitfx.deploy.client.SuitPieces.Piece;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Renders the suit pod: on its own while it travels, and while it is OPEN or COLLECT it is drawn
 * around its target player together with clamps and the suit pieces wrapping onto (or leaving)
 * the body.
 */
public class SuitPodRenderer extends EntityRenderer<SuitPodEntity> {

    private static final ResourceLocation TEX =
            MelmeLixMod.id("textures/entity/suit_pod.png");
    private static final ResourceLocation WHITE =
            MelmeLixMod.id("textures/misc/white.png");

    /** Pivot height of the free-flying pod model. */
    private static final double MIDDLE = 1d;
    /** The pod's draw height on the player, feet-relative. */
    private static final float POD_Y = 7f;
    /** The pod's depth on the player, used as the limb pieces' starting point. */
    private static final float POD_Z = 8f + 0.5f;
    /** The settled pod's relative size. */
    private static final float POD_SETTLED = 0.75f;
    /** The limb pieces' wrap sweep, yaw degrees. */
    private static final float SWEEP = 170f;

    private final SuitPodModel model = new SuitPodModel();

    public SuitPodRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public boolean shouldRender(SuitPodEntity e, Frustum frustum, double camX, double camY, double camZ) {
        // The cutoff is a squared distance, so no square root is needed: 40 * 40 * 16 = 25600,
        // which is 160 squared, giving a 160-block view range that ignores the frustum.
        return e.distanceToSqr(camX, camY, camZ) < 40d * 40d * 16d;   // 160 blocks
    }

    @Override
    public void render(SuitPodEntity e, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        int[] colours = DesignColours.of(e.designId());
        float t = e.time(partial);
        float age = e.tickCount + partial;
        SuitPodEntity.State state = e.state();
        // Clamped to at least 1 so the t / length progress below never divides by zero.
        int length = Math.max(1, e.length());
        Player target = e.targetPlayer();
        // The body-space wrap needs a target, so without a player the pod falls back to its
        // free-flight drawing even in OPEN or COLLECT.
        if (target != null && (state == SuitPodEntity.State.OPEN || state == SuitPodEntity.State.COLLECT)) {
            boolean out = state == SuitPodEntity.State.OPEN;
            // OPEN runs w from 0 to 1 and COLLECT runs it from 1 to 0 over the same length, so the
            // pieces play their windows in reverse when collecting.
            float w = out ? Mth.clamp(t / length, 0f, 1f)
                    : 1f - Mth.clamp(t / length, 0f, 1f);
            wrap(e, target, pose, buffers, light, colours,
                    FabLooks.look(e.designId()),
                    w, out, t, length, age, partial);
            // Called on both paths so the base renderer's extras, such as the name tag, still
            // draw.
            super.render(e, yaw, partial, pose, buffers, light);
            return;
        }
        // Landing thrust bleeds off toward the end of the arrival.
        float thrust = 1f;
        if (state == SuitPodEntity.State.ARRIVE && !e.air()) {
            // Thrust falls from 1 to 0.4 over the last 30% of the arrival; with length 20 it
            // starts easing at t = 14 and reaches 0.4 at t = 20.
            thrust = 1f - 0.6f * SuitPieces.span(t, length * 0.7f, length);
        }
        pose.pushPose();
        pose.translate(0, MIDDLE, 0);
        // The model faces the opposite way to the entity's yaw, hence the 180 degree offset;
        // rotLerp interpolates across the wrap-around.
        pose.mulPose(Axis.YP.rotationDegrees(180f - Mth.rotLerp(partial, e.yRotO, e.getYRot())));
        pose.mulPose(Axis.XP.rotationDegrees(-Mth.lerp(partial, e.xRotO, e.getXRot())));
        model.render(pose, buffers, light, 0f, thrust, colours[0], colours[1], age);
        pose.popPose();
        super.render(e, yaw, partial, pose, buffers, light);
    }

    /**
     * Both wrap directions: OPEN (w 0→1) and COLLECT (w 1→0). Draws the pod behind the player,
     * the clamps and the suit pieces, all in the player's body space.
     */
    private void wrap(SuitPodEntity e, Player target, PoseStack pose, MultiBufferSource buffers,
                      int light, int[] colours, SuitDesign look, float w, boolean out,
                      float t, int length, float age, float partial) {
        Vec3 podPos = e.getPosition(partial);
        Vec3 at = target.getPosition(partial);
        float yaw = Mth.rotLerp(partial, target.yBodyRotO, target.yBodyRot);

        pose.pushPose();
        // The pose starts at the pod, so moving by the player-minus-pod difference puts the origin
        // at the player's feet for the rest of the drawing.
        pose.translate(at.x - podPos.x, at.y - podPos.y, at.z - podPos.z);
        SuitPieces.enter(pose, yaw);

        // The pod's presence, size, bay opening and slam offset for this moment.
        float presence, size, open, slam = 0f;
        if (out) {
            // In OPEN the pod settles to its smaller size in the first 8% of w, then fades away as
            // the latch runs from 24% to 56%.
            float settle = SuitPieces.ease(SuitPieces.span(w, 0f, 0.08f));
            float latch = SuitPieces.ease(SuitPieces.span(w, 0.24f, 0.56f));
            presence = 1f - latch;
            size = Mth.lerp(settle, 1f, POD_SETTLED);
            open = SuitPieces.ease(SuitPieces.span(w, 0f, 0.12f));
            // The pod starts 3 units further back and slams in as it settles.
            slam = (1f - settle) * 3f;
        } else {
            // COLLECT grows the pod in over the first 20% of t and closes its bay over the last
            // 15%; it is driven by t rather than w, so it follows elapsed time.
            float grow = SuitPieces.ease(SuitPieces.span(t, 0f, length * 0.2f));
            presence = grow;
            size = POD_SETTLED;
            open = grow * (1f - SuitPieces.ease(SuitPieces.span(t, length * 0.85f, length)));
        }
        // A nearly invisible pod is skipped entirely rather than drawn at near-zero scale.
        if (presence > 0.01f) {
            float s = size * presence;
            pose.pushPose();
            pose.translate(0, POD_Y + (1f - presence) * 2f, 2f + 6.5f * presence + slam);
            // The 16x scale converts the model's block units into the pixel units of the body
            // space; the two rotations then turn the model to lie against the player's back.
            pose.scale(16f, 16f, 16f);
            pose.mulPose(Axis.YP.rotationDegrees(180f));
            pose.mulPose(Axis.XP.rotationDegrees(-90f));
            pose.scale(s, s, s);
            float thrust = e.air() ? 0.9f : 0.3f;
            model.render(pose, buffers, light, open, thrust * presence, colours[0], colours[1], age);
            pose.popPose();
        }

        // In OPEN the clamps stay visible even as the pod fades, while in COLLECT they fade with
        // the pod.
        clamps(pose, buffers, light, colours[1], w, out ? 1f : presence);
        pieces(pose, buffers, light, look, w, age);
        pose.popPose();
    }

    /**
     * The clamps: a lower and an upper arm on each side that swing in during the early part of
     * the wrap and swing back out afterwards.
     */
    private static void clamps(PoseStack pose, MultiBufferSource buffers, int light, int accent,
                               float w, float pod) {
        // The clamps close between w 0.02 and 0.1 and open again between 0.45 and 0.62; close is 0
        // outside that range, which skips the drawing.
        float close = SuitPieces.ease(SuitPieces.span(w, 0.02f, 0.1f))
                * (1f - SuitPieces.ease(SuitPieces.span(w, 0.45f, 0.62f)));
        if (close <= 0.01f || pod <= 0.01f) return;
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(WHITE));
        float[] metal = {0.33f, 0.35f, 0.39f, 1f};
        float[] tip = FxDraw.rgba(accent, 1f);
        int ov = OverlayTexture.NO_OVERLAY;
        // side takes only -1 and 1, mirroring each arm to the left and right.
        for (int side = -1; side <= 1; side += 2) {
            // Lower arm, pitching in about its joint.
            pose.pushPose();
            pose.translate(side * 2.6f, -1.5f, 3.4f);
            pose.mulPose(Axis.XP.rotationDegrees(-110f * (1f - close)));
            FxDraw.box(vc, pose.last(), -0.7f, -0.7f, -7.6f, 0.7f, 0.7f, 0.4f, metal, light, ov);
            FxDraw.box(vc, pose.last(), -0.8f, -0.2f, -8.4f, 0.8f, 4.2f, -6.8f, tip, light, ov);
            FxDraw.box(vc, pose.last(), -1.2f, -1.2f, -0.8f, 1.2f, 1.2f, 0.8f, metal, light, ov);
            pose.popPose();
            // Upper arm, yawing in across the body.
            pose.pushPose();
            pose.translate(side * 4.7f, POD_Y + 3.5f, POD_Z - 5.7f);
            // Yaw is mirrored by side so both upper arms swing inward across the body.
            pose.mulPose(Axis.YP.rotationDegrees(-side * 107f * (1f - close)));
            FxDraw.box(vc, pose.last(), -0.6f, -0.8f, -5.8f, 0.6f, 0.8f, 0.0f, metal, light, ov);
            // The head box extends inward from the arm, toward the body centre on each side.
            float hx0 = side < 0 ? 0f : -2.2f;
            float hx1 = side < 0 ? 2.2f : 0f;
            FxDraw.box(vc, pose.last(), hx0, -0.9f, -6.6f, hx1, 0.9f, -5.2f, tip, light, ov);
            FxDraw.box(vc, pose.last(), -1.1f, -1.1f, -1.1f, 1.1f, 1.1f, 1.1f, metal, light, ov);
            pose.popPose();
        }
    }

    /** Every piece on its own wrap window: hidden before it starts, moving inside it, worn after. */
    private static void pieces(PoseStack pose, MultiBufferSource buffers, int light,
                               SuitDesign look, float w, float age) {
        Piece[] pieces = Piece.values();
        for (int i = 0; i < pieces.length; i++) {
            Piece p = pieces[i];
            // The row index follows the order of Piece.values(), so WRAP must list one start and
            // lock pair per piece, in the same order.
            float start = SuitPodEntity.WRAP[i][0];
            float lock = SuitPodEntity.WRAP[i][1];
            // Pieces are hidden before their window starts and drawn worn once it is locked; the
            // final flag turns on only when w is above 0.97.
            if (w < start) continue;
            if (w >= lock) {
                SuitPieces.drawWorn(pose, buffers, light, look, p, age, w > 0.97f);
                continue;
            }
            // k is the 0..1 progress inside the piece's window, and the 0.001 floor guards against
            // a zero-width window.
            float k = (w - start) / Math.max(0.001f, lock - start);
            if (p == Piece.MASK && look.segmented()) {
                // A segmented faceplate slides in and closes over the rest of the window.
                float u = 1f - SuitPieces.ease(SuitPieces.span(k, 0f, 0.3f));
                SuitPieces.draw(pose, buffers, light, look, p,
                        new Vec3(0, -2.5d * u, 2d * u), new Vec3(1, 1, 1),
                        Vec3.ZERO, age, false, 1f - SuitPieces.span(k, 0.25f, 1f));
                continue;
            }
            Vec3[] m = motion(p, k);
            SuitPieces.draw(pose, buffers, light, look, p, m[0], m[1], m[2], age, false);
        }
    }

    /**
     * One piece's wrap motion at progress {@code k}, returned as
     * {@code [offset, scale, rotDegrees]}; everything reaches its rest pose at {@code k == 1}.
     */
    static Vec3[] motion(Piece p, float k) {
        float e = SuitPieces.ease(k);
        float u = 1f - e;
        // snap is 1 except over the last 20% of k, where it bulges to 1.06 at k = 0.9 and returns
        // to 1 at k = 1, giving an overshoot as the piece locks.
        float snap = 1f + 0.06f * Mth.sin(Mth.PI * SuitPieces.span(k, 0.8f, 1f));
        Vec3 c = p.centre();
        float side = p.left() ? 1f : -1f;
        switch (p) {
            case MASK -> {
                // The faceplate swings down and home.
                return new Vec3[]{new Vec3(0, -3.5d * u, -1.5d * u), new Vec3(1, 1, 1),
                        new Vec3(-80f * u, 0, 0)};
            }
            case HELMET -> {
                // Comes down from above and behind, tipping forward into place.
                Vec3 off = new Vec3(0, 9d * u - 7d * Mth.sin(Mth.PI * e), 9d * u);
                float s = Mth.lerp(e, 0.7f, 1f) * snap;
                return new Vec3[]{off, new Vec3(s, s, s), new Vec3(-160f * u, 0, 0)};
            }
            case TORSO_FRONT, WAIST -> {
                // Swings around from behind while widening onto the body.
                float wide = Mth.lerp(e, 0.35f, 1f) * snap;
                return new Vec3[]{new Vec3(-4d * Mth.sin(Mth.PI * e), 0, 9d * u * u),
                        new Vec3(wide, snap, wide), new Vec3(0, 180f * u, 0)};
            }
            case TORSO_BACK -> {
                return new Vec3[]{new Vec3(0, 0, 6d * u), new Vec3(snap, snap, snap),
                        new Vec3(18f * u, 0, 0)};
            }
            default -> {
                // Limbs: from near the pod on their own side to the body-locked rest,
                // arcing outward on the way.
                Vec3 pod = new Vec3(0, POD_Y, POD_Z).subtract(c);
                // The limb starts 40% of the way across and 60% of the way up from its centre
                // toward the pod, pushed 1.5 units out on its own side.
                Vec3 from = new Vec3(pod.x * 0.4d + side * 1.5d, pod.y * 0.6d, pod.z);
                // The u * u falloff brings the piece home late; the sine arc is 0 at both ends, so
                // rest is still reached at k = 1.
                Vec3 off = from.scale(u * u).add(side * 4d * Mth.sin(Mth.PI * e), 0, 0);
                float wide = Mth.lerp(e, 0.3f, 1f) * snap;
                float len = Mth.lerp(e, 0.8f, 1f) * snap;
                return new Vec3[]{off, new Vec3(wide, len, wide), new Vec3(0, -side * SWEEP * u, 0)};
            }
        }
    }

    @Override
    public ResourceLocation getTextureLocation(SuitPodEntity e) {
        return TEX;
    }
}
