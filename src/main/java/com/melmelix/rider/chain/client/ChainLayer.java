package com.melmelix.rider.chain.client;

import com.melmelix.client.LateGlow;
import com.melmelix.client.ShaderCompat;
import com.melmelix.rider.chain.ChainManifest;
import com.melmelix.rider.moves.kit2.HellShotgun;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** The Chain's third-person body on the player model:
 *  <ul>
 *    <li><b>Not held</b>: the chain is wrapped around the torso, forming
 *        link by link after it is manifested and glowing brighter while
 *        it forms.</li>
 *    <li><b>Held</b>: a coil beside the left hand, a grip on the right fist
 *        while idle, and a rope between them — simulated in the level,
 *        a fixed curve elsewhere.</li>
 *  </ul> */
public class ChainLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /**
     * One model pixel in blocks; link geometry is in pixels.
     */
    private static final float PX = 1.0F / 16.0F;
    /**
     * Wrap links formed per tick; at 2.5, 40 links need 16 ticks.
     */
    private static final float FORGE_RATE = 2.5F;

    public ChainLayer(RenderLayerParent<AbstractClientPlayer,
            PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack ps, MultiBufferSource buf, int light,
                       AbstractClientPlayer p, float swing, float sqrt,
                       float partial, float age, float yaw, float pitch) {
        boolean held = ChainClientState.held(p);
        // Nothing is drawn when the chain is neither held nor manifested.
        if (p.isInvisible() || (!held && !ChainManifest.has(p))) return;
        ChainDraw.load();

        PlayerModel<AbstractClientPlayer> model = getParentModel();
        // Slim arms are half a pixel narrower, so the fist sits closer in.
        boolean slim = p.getSkin().model() == PlayerSkin.Model.SLIM;
        // Treated as the level pass: world positions are recorded, the rope is simulated and
        // flames are queued only then.
        boolean glow = LateGlow.deferring();
        boolean shadow = ShaderCompat.shadowPass();
        // Age in ticks drives the flicker and flame animation.
        float idle = age;

        if (!held) {
            wrapped(ps, buf, light, p, model, partial, shadow, glow, idle);
            return;
        }

        ChainClientState.Lasso lasso = ChainClientState.lasso(p);
        boolean spin = ChainClientState.spinning(p);
        boolean whip = WhipClient.active(p) != null;
        boolean idle_hands = !spin && lasso == null && !whip;

        // Right fist frame.
        ps.pushPose();
        model.rightArm.translateAndRotate(ps);
        // Sign and offset are mirrored for the left arm below; slim arms take half a pixel.
        ps.translate((slim ? -0.5F : -1.0F) * PX, 0.625F, 0.0F);
        Matrix4f fist = new Matrix4f(ps.last().pose());
        // Kept as a snapshot because the same stack is popped and pushed again before the grip is
        // drawn.
        PoseStack.Pose rootPose = snapshot(ps);
        ps.popPose();
        Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        // In the level pass, record the fist's world position.
        if (glow) {
            // The pose is camera-relative, so adding the camera position gives world coordinates.
            Vector3f fw = fist.transformPosition(0.0F, 0.0F, 0.0F,
                    new Vector3f());
            ChainClientState.hand(p, new Vec3(fw.x + cam.x, fw.y + cam.y, fw.z + cam.z));
        }

        // Left fist position, expressed in the layer's root frame; the coil
        // sits there with a fixed twist.
        ps.pushPose();
        model.leftArm.translateAndRotate(ps);
        ps.translate((slim ? 0.5F : 1.0F) * PX, 0.625F, 0.0F);
        Matrix4f ferrule = new Matrix4f(ps.last().pose());
        ps.popPose();
        // Expresses the left fist in the layer's root frame so the coil does not inherit the left
        // arm's swing rotation.
        Vector3f fistHome = new Matrix4f(ps.last().pose())
                .invert()
                .transformPosition(ferrule.transformPosition(0.0F, 0.0F, 0.0F,
                        new Vector3f()));
        ps.pushPose();
        ps.translate(fistHome.x, fistHome.y, fistHome.z);
        ps.mulPose(Axis.YP.rotation(-0.35F));
        Matrix4f ferruleWorld = new Matrix4f(ps.last().pose());
        PoseStack.Pose capPose = snapshot(ps);
        ps.popPose();

        // An off-hand shotgun removes the coil and rope.
        boolean offhandGun = HellShotgun.offhand(p);

        // Rope ends: the grip on the right fist (raised while idle) and the
        // top of the coil.
        float[] main = null;
        boolean mainWorld = false;
        Vector3f mainTail = idle_hands
                ? fist.transformPosition(0.0F, 0.3625F, -0.0125F, new Vector3f())
                : fist.transformPosition(0.0F, 0.0F, 0.0F, new Vector3f());
        Vector3f mainTip = ferruleWorld.transformPosition(0.0F, 0.0375F, 0.0F,
                new Vector3f());

        if (offhandGun) {
            main = null;
        } else if (glow) {
            // In the level: simulate the rope in world space.
            ChainRope rope = ChainRope.of(p.getId());
            Vec3 ground = p.getPosition(partial);
            float bodyYaw = Mth.lerp(partial, p.yBodyRotO, p.yBodyRot) * Mth.DEG_TO_RAD;
            Vec3 w0 = new Vec3(mainTail.x + cam.x, mainTail.y + cam.y, mainTail.z + cam.z);
            // Rope length: fixed while idle, otherwise a little longer than
            // the distance between the ends.
            double chord1 = w0.distanceTo(new Vec3(mainTip.x + cam.x,
                    mainTip.y + cam.y, mainTip.z + cam.z));
            // Idle keeps 1.3 blocks. Otherwise, for example, a 2.0 chord allows 2.6 while spinning
            // or 2.3 otherwise, and never less than 1.3.
            double maxRope = idle_hands ? 1.3D : Math.max(1.3D, chord1 * (spin ? 1.3D : 1.15D));
            float sTicks = ChainClientState.spinTicks(p, partial);
            rope.step(w0,
                    new Vec3(mainTip.x + cam.x, mainTip.y + cam.y, mainTip.z + cam.z),
                    ground.y, ground, bodyYaw, maxRope,
                    spin ? ChainClientState.spinPower(sTicks) : 0.0F,
                    ChainClientState.spinAngle(sTicks));
            float[] pts = rope.points(cam);
            main = pts;
            mainWorld = true;
            // Footstep sounds take the simulated rope, so they only play in the level pass.
            ChainSounds.walk(p, rope);
        } else if (!shadow) {
            // In the shadow pass outside the level the rope is left out; the coil and grip are
            // still drawn.
            main = fixedCurve(ps.last().pose(), mainTail, mainTip);
        }

        VertexConsumer vc = buf.getBuffer(ChainDraw.base());
        float[][] mainLinks = offhandGun ? new float[0][]
                : lasso == null && !whip ? ChainDraw.coil : ChainDraw.coilAfterThrow();
        // The solid draw always happens, shadow pass included; the glowing pass repeats it at full
        // brightness.
        float[] mainCentres = drawAll(vc, ps, rootPose, capPose, main, mainWorld,
                mainLinks, idle_hands, light, false, 1.0F);
        if (shadow) return;
        float flicker = 0.85F + 0.15F * Mth.sin(idle * 0.35F);
        VertexConsumer em = buf.getBuffer(ChainDraw.glow());
        drawAll(em, ps, rootPose, capPose, main, mainWorld, mainLinks, idle_hands, LightTexture.FULL_BRIGHT,
                true, flicker);
        if (glow) {
            // Flames are scaled to 15/16 of their base size here.
            float ps00 = 15.0F / 16.0F;
            ChainFlames.queue(every(world(capPose.pose(), mainLinks, PX), 2),
                    0.16F * ps00, 0.27F * ps00, 0.95F, idle, p.getId());
            if (idle_hands) {
                ChainFlames.queue(world(rootPose.pose(), ChainDraw.grip, PX),
                        0.16F * ps00, 0.27F * ps00, 0.95F, idle, p.getId() + 1);
            }
            if (mainCentres != null && mainWorld) {
                ChainFlames.queue(every(mainCentres, 2),
                        0.18F * ps00, 0.31F * ps00, 1.0F, idle, p.getId() + 2);
            }
        }
    }

    /** Detached copy of the current pose, unaffected by later changes to
     *  the stack. */
    static PoseStack.Pose snapshot(PoseStack ps) {
        // Writes into a new stack's entry, so later pushes and pops of ps leave the copy
        // unchanged.
        PoseStack copy = new PoseStack();
        copy.last().pose().set(ps.last().pose());
        copy.last().normal().set(ps.last().normal());
        return copy.last();
    }

    /** Draws the coil, the grip (if asked) and the rope. The rope's points
     *  are in world space when {@code tailWorld}, otherwise in the current
     *  pose. Returns the rope's centres, or null without a rope. */
    private static float[] drawAll(VertexConsumer vc, PoseStack ps,
                                   PoseStack.Pose root, PoseStack.Pose cap,
                                   float[] tail, boolean tailWorld, float[][] coilLinks,
                                   boolean grip, int light, boolean em, float alpha) {
        ChainDraw.placed(vc, cap, coilLinks, Integer.MAX_VALUE, PX, light, em, alpha);
        if (grip) {
            ChainDraw.placed(vc, root, ChainDraw.grip, Integer.MAX_VALUE, PX, light, em, alpha);
        }
        float[] centres = null;
        if (tail != null) {
            // World-space points are drawn with an identity pose.
            PoseStack.Pose tailPose = tailWorld ? new PoseStack().last() : ps.last();
            centres = ChainDraw.along(vc, tailPose, tail, 0.05859375F, 0.0F,
                    1, 1.0F, 0.0F, 0.0F, light, em, alpha, 96);
        }
        return centres;
    }

    /** Keep every nth point of a flat xyz array. */
    static float[] every(float[] pts, int n) {
        // Rounds up so the first point is always kept; 10 points with n 2 keep 5, at indices 0, 2,
        // 4, 6 and 8.
        int count = (pts.length / 3 + n - 1) / n;
        float[] out = new float[count * 3];
        for (int i = 0; i < count; i++) {
            System.arraycopy(pts, i * n * 3, out, i * 3, 3);
        }
        return out;
    }

    /** Link positions, scaled by s and transformed by m, as a flat xyz array. */
    private static float[] world(Matrix4f m, float[][] links, float s) {
        float[] out = new float[links.length * 3];
        Vector3f v = new Vector3f();
        for (int i = 0; i < links.length; i++) {
            m.transformPosition(links[i][0] * s, links[i][1] * s, links[i][2] * s, v);
            out[i * 3] = v.x;
            out[i * 3 + 1] = v.y;
            out[i * 3 + 2] = v.z;
        }
        return out;
    }

    /** Fixed rope curve between a and b in the frame of {@code fist}: a
     *  straight line raised and pulled back by a half sine. */
    private static float[] fixedCurve(Matrix4f fist, Vector3f a,
                                      Vector3f b) {
        Matrix4f inv = new Matrix4f(fist).invert();
        Vector3f p0 = inv.transformPosition(new Vector3f(a));
        Vector3f p1 = inv.transformPosition(new Vector3f(b));
        // 14 points fixed; t goes from 0 to 1 inclusive, and the sine bulge is zero at both ends
        // so the rope meets the fist and coil.
        int n = 14;
        float[] out = new float[n * 3];
        for (int i = 0; i < n; i++) {
            float t = i / (float) (n - 1);
            out[i * 3] = Mth.lerp(t, p0.x, p1.x);
            out[i * 3 + 1] = Mth.lerp(t, p0.y, p1.y) + Mth.sin(t * Mth.PI) * 0.42F;
            out[i * 3 + 2] = Mth.lerp(t, p0.z, p1.z) - Mth.sin(t * Mth.PI) * 0.12F;
        }
        return out;
    }

    /** The wrapped state: the number of links drawn and the glow follow the
     *  time since the chain was manifested. */
    private static void wrapped(PoseStack ps, MultiBufferSource buf, int light,
                                AbstractClientPlayer p, PlayerModel<AbstractClientPlayer> model,
                                float partial, boolean shadow, boolean glow, float idle) {
        Minecraft mc = Minecraft.getInstance();
        Long at = ChainManifest.CLIENT.get(p.getId());
        float age = at != null && mc.level != null
                ? mc.level.getGameTime() - at + partial : 1000.0F;
        // One link shows at age 0; the cast truncates, and the cap stops at the array length.
        int filled = (int) Math.min(ChainDraw.wrap.length, age * FORGE_RATE + 1.0F);

        ps.pushPose();
        model.body.translateAndRotate(ps);
        PoseStack.Pose bodyRoot = snapshot(ps);
        ps.popPose();

        VertexConsumer vc = buf.getBuffer(ChainDraw.base());
        ChainDraw.placed(vc, bodyRoot, ChainDraw.wrap, filled, PX, light, false, 1.0F);
        if (shadow) return;
        // Glow is strongest while forming and fades over 20 ticks after the
        // wrap is complete, leaving a faint pulse.
        float full = (age - ChainDraw.wrap.length / 2.5F) / 20.0F;
        float blaze = Mth.clamp(1.0F - full, 0.0F, 1.0F);
        // Ranges from 0.35 to 1.1 before the cap, then is held to at most 1.
        float emit = 0.45F + 0.1F * Mth.sin(idle * 0.2F) + 0.55F * blaze;
        VertexConsumer em = buf.getBuffer(ChainDraw.glow());
        ChainDraw.placed(em, bodyRoot, ChainDraw.wrap, filled, PX, LightTexture.FULL_BRIGHT,
                true, Math.min(1.0F, emit));
        // filled never passes wrap.length, so this test is always true and flames burn on the
        // newest links while the chain wraps and stay on the last four after.
        if (glow && filled < ChainDraw.wrap.length + 6) {
            // Flames on the last four links drawn.
            int lo = Math.max(0, filled - 4);
            int hi = Math.min(ChainDraw.wrap.length, filled);
            float[][] edge = Arrays.copyOfRange(ChainDraw.wrap, lo, hi);
            ChainFlames.queue(world(bodyRoot.pose(), edge, PX), 0.20F, 0.32F, 1.0F,
                    idle, p.getId());
        }
    }
}
