package com.melmelix.rider.chain.client;

import com.melmelix.client.ShaderCompat;
import com.melmelix.rider.chain.WhipArc;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.neoforged.neoforge.client.event.RenderHandEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Chain first-person hands.
 *  <ul>
 *    <li>Main hand with an active whip → the arm follows the strike.</li>
 *    <li>Main hand otherwise → see {@link #mainHand}.</li>
 *    <li>Empty off hand → the arm is drawn with the coiled chain on its
 *        fist, plus glow and flames.</li>
 *  </ul> */
public final class ChainHand {

    private ChainHand() {}

    /** Main-hand pose while the chain is held. Returns whether it applied. */
    static boolean mainHand(PoseStack ps, LocalPlayer p, HumanoidArm arm,
                            float equip, float swing) {
        // Mirrors every sideways offset and roll for a left main arm; the shared constants are
        // written for the right.
        int dir = arm == HumanoidArm.RIGHT ? 1 : -1;
        // The swing offsets follow the square root of swing progress, so the arm moves fast early
        // and slow late in the swing.
        float sqrt = Mth.sqrt(swing);

        // Attack swing offsets, as vanilla applies them to the arm.
        ps.translate(dir * -0.4F * Mth.sin(sqrt * Mth.PI),
                0.2F * Mth.sin(sqrt * Mth.TWO_PI),
                -0.2F * Mth.sin(swing * Mth.PI));

        // Both branches return true, so the caller always sees the pose as applied.
        if (ChainClientState.spinning(p)) {
            // While spinning, the hand moves from the rest position in towards
            // the centre over the first five ticks and tilts slightly.
            float ramp = Mth.clamp(ChainClientState.spinTicks(p, 0.0F) / 5.0F,
                    0.0F, 1.0F);
            // At ramp 0 this is the rest offset below; at ramp 1 the hand sits at x 0.42 and y
            // 0.02, about half a block higher.
            ps.translate(dir * Mth.lerp(ramp, 0.56F, 0.42F),
                    Mth.lerp(ramp, -0.52F, 0.02F) + equip * -0.6F, -0.72F);
            ps.mulPose(Axis.ZP.rotationDegrees(dir * 10.0F * ramp));
            return true;
        }

        // Vanilla arm offset.
        ps.translate(dir * 0.56F, -0.52F + equip * -0.6F, -0.72F);
        return true;
    }

    // ---- whip, first person ------------------------------------------------
    // The strike offset is applied first, scaled by the pattern's weight, then
    // the same arm transform the off hand uses.
    private static void whipArm(RenderHandEvent e, LocalPlayer p,
                                WhipClient.Whip w) {
        Minecraft mc = Minecraft.getInstance();
        PoseStack ps = e.getPoseStack();
        float pt = e.getPartialTick();
        // All strike curves read the same interpolated tick count, so the angle, force and weight
        // stay in step within a frame.
        float ticks = WhipClient.t(w, pt);
        int pattern = w.pattern;
        float reach = WhipArc.angle(pattern, ticks);
        float force = WhipArc.force(pattern, ticks);
        // Weight scales every strike offset and rotation below; at weight 0 only the shared arm
        // transform is left.
        float fade = WhipArc.weight(pattern, ticks);
        HumanoidArm side = p.getMainArm();
        float dir = side == HumanoidArm.RIGHT ? 1.0F : -1.0F;

        float x, y, zr, yawOut, tiltIn;
        if (pattern == 2) {
            // Vertical strike: the arm rises and falls with the angle and
            // pitches accordingly.
            x = 0.08F;
            // At angle 0 this gives 0.45, and at pi it gives -0.65, so the arm drops by 1.1 across
            // the strike.
            y = 0.55F * Mth.cos(reach) - 0.1F;
            zr = 0.0F;
            yawOut = 0.0F;
            // 57.295776 converts radians to degrees; at angle 0 the pitch is 70, at about 1.55 rad
            // it reaches 0, and it is held to -50..90.
            tiltIn = Mth.clamp(70.0F - reach * 57.295776F * 0.9F, -50.0F, 90.0F);
        } else {
            // Sideways strike. For pattern 3 the angle is taken relative to
            // the body: wrapped when riding, otherwise minus the body turn.
            float aim = pattern != 3 ? reach
                    : p.isPassenger() ? Mth.wrapDegrees(reach * 57.295776F)
                    * Mth.DEG_TO_RAD
                    : reach - WhipArc.bodyTurn(pattern, ticks);
            // The clamp is ±2.042035 rad (117°), so sin peaks at 1 at 90° and eases back to about
            // 0.89 at the ends instead of crossing zero again.
            float ping = Mth.sin(Mth.clamp(aim, -2.042035F, 2.042035F));
            x = 0.55F * ping;
            // Lifts with force and sinks as the arm swings wide; at ping ±1 and force 0 it is 0.
            y = 0.1F + 0.12F * force - 0.1F * Math.abs(ping);
            zr = -35.0F * ping;
            yawOut = 50.0F * ping;
            tiltIn = 25.0F * force;
        }

        // Paired with the pop at the end so the strike transform does not reach later hand
        // rendering in this frame.
        ps.pushPose();
        ps.translate(dir * x * fade, y * fade, -0.12F * force * fade);
        ps.mulPose(Axis.YP.rotationDegrees(dir * yawOut * fade));
        ps.mulPose(Axis.ZP.rotationDegrees(dir * zr * fade));
        ps.mulPose(Axis.XP.rotationDegrees(tiltIn * fade));
        // From here on the steps match the off-hand arrangement in onHand, which has a different
        // height only.
        ps.translate(dir * 0.64000005F, -0.6F, -0.71999997F);
        ps.mulPose(Axis.YP.rotationDegrees(dir * 45.0F));
        ps.translate(dir * -1.0F, 3.6F, 3.5F);
        ps.mulPose(Axis.ZP.rotationDegrees(dir * 120.0F));
        ps.mulPose(Axis.XP.rotationDegrees(200.0F));
        ps.mulPose(Axis.YP.rotationDegrees(dir * -135.0F));
        ps.translate(dir * 5.6F, 0.0F, 0.0F);
        PlayerRenderer renderer =
                (PlayerRenderer) mc.getEntityRenderDispatcher().getRenderer(p);
        if (side == HumanoidArm.RIGHT) {
            renderer.renderRightHand(ps, e.getMultiBufferSource(),
                    e.getPackedLight(), p);
        } else {
            renderer.renderLeftHand(ps, e.getMultiBufferSource(),
                    e.getPackedLight(), p);
        }
        ps.popPose();
    }

    /** RenderHandEvent handler. The main hand is replaced only while a whip
     *  strike is active; the off hand draws the arm and coil when it holds
     *  no item. */
    static void onHand(RenderHandEvent e) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (e.getHand() == InteractionHand.MAIN_HAND && p != null
                && !p.isInvisible() && ChainClientState.held(p)) {
            WhipClient.Whip w = WhipClient.active(p);
            if (w != null) {
                // Cancels the vanilla main hand only while a strike is active; otherwise the event
                // goes on untouched and the main-hand pose applies.
                e.setCanceled(true);
                whipArm(e, p, w);
            }
            // Returns even without a strike, so a main-hand event never falls into the off-hand
            // branch.
            return;
        }
        if (e.getHand() == InteractionHand.OFF_HAND && p != null
                && !p.isInvisible() && ChainClientState.held(p)
                // A held item keeps its hand.
                && p.getOffhandItem().isEmpty()) {
            // Loads the chain geometry before ChainDraw.coil and the render types are read below.
            ChainDraw.load();
            PoseStack ps = e.getPoseStack();
            MultiBufferSource buf = e.getMultiBufferSource();
            int light = e.getPackedLight();
            // The off hand is always the side opposite the main arm, so a left-handed player gets
            // the coil on the right.
            HumanoidArm arm = p.getMainArm().getOpposite();
            int dir = arm == HumanoidArm.RIGHT ? 1 : -1;
            float equip = e.getEquipProgress();

            ps.pushPose();
            // 0.08 lower than the main hand rest height of -0.6; equip progress lowers it further
            // as in vanilla.
            float y = -0.68F + equip * -0.6F;
            ps.translate(dir * 0.64000005F, y, -0.71999997F);
            ps.mulPose(Axis.YP.rotationDegrees(dir * 45.0F));
            ps.translate(dir * -1.0F, 3.6F, 3.5F);
            ps.mulPose(Axis.ZP.rotationDegrees(dir * 120.0F));
            ps.mulPose(Axis.XP.rotationDegrees(200.0F));
            ps.mulPose(Axis.YP.rotationDegrees(dir * -135.0F));
            ps.translate(dir * 5.6F, 0.0F, 0.0F);

            PlayerRenderer renderer = (PlayerRenderer)
                    mc.getEntityRenderDispatcher().getRenderer(p);
            if (arm == HumanoidArm.LEFT) {
                renderer.renderLeftHand(ps, buf, light, p);
            } else {
                renderer.renderRightHand(ps, buf, light, p);
            }
            // Capture the arm's transform to find where its fist is.
            ModelPart armPart = arm == HumanoidArm.LEFT
                    ? ((PlayerModel<?>) renderer.getModel()).leftArm
                    : ((PlayerModel<?>) renderer.getModel()).rightArm;
            ps.pushPose();
            armPart.translateAndRotate(ps);
            // Copied because the pose is popped right after; a reference would go on to point at
            // the reused stack entry.
            Matrix4f handLocal = new Matrix4f(ps.last().pose());
            ps.popPose(); // arm transform
            ps.popPose(); // hand arrangement
            // Model units are pixels: one pixel sideways and ten down the arm reach the fist from
            // the shoulder pivot.
            Vector3f fist = handLocal.transformPosition(dir * 1.0F / 16.0F,
                    10.0F / 16.0F, 0.0F, new Vector3f());
            // The coil hangs from the fist, flipped and turned towards the view.
            PoseStack coil = new PoseStack();
            coil.translate(fist.x, fist.y, fist.z);
            coil.mulPose(Axis.XP.rotationDegrees(180.0F));
            coil.mulPose(Axis.YP.rotationDegrees(dir * 70.0F));
            final float s = 1.0F / 16.0F;
            VertexConsumer cutout = buf.getBuffer(ChainDraw.base());
            ChainDraw.placed(cutout, coil.last(), ChainDraw.coil, Integer.MAX_VALUE, s,
                    light, false, 1.0F);
            // In a shader shadow pass only the solid coil is drawn; glow and flames are skipped.
            if (ShaderCompat.shadowPass()) return;
            VertexConsumer glow = buf.getBuffer(ChainDraw.glow());
            ChainDraw.placed(glow, coil.last(), ChainDraw.coil, Integer.MAX_VALUE, s,
                    LightTexture.FULL_BRIGHT, true, 1.0F);
            // Flames take a flat xyz array, so each coil link is transformed by the same pose and
            // scale used to draw it.
            float[] pts = new float[ChainDraw.coil.length * 3];
            Matrix4f pm = coil.last().pose();
            Vector3f v = new Vector3f();
            for (int i = 0; i < ChainDraw.coil.length; i++) {
                float[] q = ChainDraw.coil[i];
                pm.transformPosition(q[0] * s, q[1] * s, q[2] * s, v);
                pts[i * 3] = v.x;
                pts[i * 3 + 1] = v.y;
                pts[i * 3 + 2] = v.z;
            }
            ChainFlames.draw(new PoseStack(), buf.getBuffer(ChainDraw.flames()),
                    pts, 0.1F, 0.16F, 0.9F, p.tickCount + e.getPartialTick(), 3);
            return;
        }
    }
}
