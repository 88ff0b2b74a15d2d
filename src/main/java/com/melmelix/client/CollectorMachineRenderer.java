package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.container.ContainerKind;
import com.melmelix.knowhere.CollectorMachineEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The Collector machine, drawn as solid box geometry.
 *
 * <p>A base with two posts carries two arms that grip the artifact. The Tesseract
 * is pressed between two flat rams and cracks; other kinds are held by revolving
 * clamps. While opening, the Orb gets violet light bolts and the Aether gets dark
 * and red tendrils. Once open, the gem spins above the machine.
 *
 * <p>In low-performance mode animation time is frozen and motion snaps.
 */
public class CollectorMachineRenderer extends EntityRenderer<CollectorMachineEntity> {
    private static final ResourceLocation WHITE =
            MelmeLixMod.id("textures/misc/white.png");
    /** Distance of each clamp hub from the artifact centre along the arm. */
    private static final float HUB = 0.72F;
    private static final float TOOTH_R = 0.30F;
    private static final float REACH = 0.58F;

    /** Scale of the arms and the artifact. */
    private static final float SCALE = 1.5F;

    /** Base/clamp metal colour and its trim accent. */
    private static final float[] METAL = {0.20F, 0.20F, 0.245F, 1F};
    private static final float[] TRIM = {0.78F, 0.62F, 0.26F, 1F};

    private final ContainerRenderer artifacts;
    private final ItemRenderer items;

    public CollectorMachineRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.artifacts = new ContainerRenderer(context);
        this.items = context.getItemRenderer();
    }

    /** Eased 0..1 turn of the clamp drums at progress {@code p}; 0 while {@code p} is negative. */
    private static float turn(ContainerKind kind, float p) {
        if (p < 0) return 0;
        float u = kind == ContainerKind.AETHER
                ? Mth.clamp((p - 0.12F) / 0.38F, 0F, 1F)
                : Mth.clamp((p - 0.15F) / 0.45F, 0F, 1F);
        // Smoothstep easing. The ranges are 0.12 to 0.50 for the Aether and 0.15 to 0.60 for other
        // kinds; the Aether drums turn sooner and faster. Example: p = 0.375 gives u = 0.5 and a
        // result of 0.5.
        return u * u * (3F - 2F * u);
    }

    /** Eased 0..1 spread of the clamp jaws late in the opening; 0 while {@code p} is negative. */
    private static float split(ContainerKind kind, float p) {
        if (p < 0) return 0;
        float u = kind == ContainerKind.AETHER
                ? Mth.clamp((p - 0.55F) / 0.35F, 0F, 1F)
                : Mth.clamp((p - 0.65F) / 0.25F, 0F, 1F);
        // The Aether spreads from 0.55 to 0.90 and other kinds from 0.65 to 0.90, so both spreads
        // finish at p = 0.90, when tethered effects stop.
        return u * u * (3F - 2F * u);
    }

    /** Machine yaw of the current draw; undone for the orb's glow billboard. */
    private static float drawYaw;

    @Override
    public void render(CollectorMachineEntity machine, float entityYaw, float partialTicks,
                       PoseStack pose, MultiBufferSource buffer, int packedLight) {
        boolean lowPerf = LowPerf.on();
        float time = lowPerf ? 0 : machine.tickCount + partialTicks;
        float p = machine.progress(partialTicks);
        ContainerKind kind = machine.kind();
        var metalBuf = buffer.getBuffer(RenderType.entitySolid(MachineSkin.TEXTURE));

        pose.pushPose();
        // Stored in a static field so orbLight can undo the yaw; this relies on render running on
        // a single thread and setting the field before orbLight reads it.
        drawYaw = machine.getYRot();
        pose.mulPose(Axis.YP.rotationDegrees(-drawYaw));

        // === Broad pad + base plinth ===
        // Drawn with the skin floor at 0; the previous floor is restored afterwards.
        float floor = MachineSkin.floor(0F);
        box(metalBuf, pose, -1.45F, -0.5F, -0.5F, 1.45F, 0.1F, 0.5F, METAL, packedLight);
        box(metalBuf, pose, -1.47F, 0.05F, -0.52F, 1.47F, 0.12F, 0.52F, TRIM, packedLight);
        float post = 1.38F;
        for (int i = -1; i <= 1; i += 2) {
            box(metalBuf, pose, i * post - 0.10F, 0.1F, -0.12F, i * post + 0.10F, 1.25F, 0.12F,
                    METAL, packedLight);
            box(metalBuf, pose, i * post - 0.12F, 1.2F, -0.14F, i * post + 0.12F, 1.3F, 0.14F,
                    TRIM, packedLight);
        }
        MachineSkin.floor(floor);

        // === Clamps pinning the artifact (mode-specific intake) ===
        float open = p < 0 ? 0 : smooth(Mth.clamp(p / 0.10F, 0F, 1F));
        // In low-performance mode the drums never turn, because turn cannot snap the way open and
        // split do.
        float turn = kind == null || lowPerf ? 0 : turn(kind, p);
        float split = kind == null ? 0 : split(kind, p);
        if (lowPerf) {
            // The eased values snap at their halfway point, so the jaws are only ever shut or open
            // and never drawn part-way.
            open = open >= 0.5F ? 1F : 0F;  // binary snap instead of the eased travel
            split = split >= 0.5F ? 1F : 0F;
        }

        // === Pinned artifact ===
        // Everything from here rides the machine scale.
        pose.pushPose();
        pose.translate(0F, 1F, 0F);
        pose.mulPose(Axis.ZP.rotationDegrees(90F));
        pose.scale(SCALE, SCALE, SCALE);

        // The Tesseract is pressed between two flat rams and cracks;
        // other kinds are held by revolving clamps.
        boolean press = kind == ContainerKind.TESSERACT;
        // The crack grows from p = 0.20 to p = 0.85. Example: p = 0.525 gives 0.5.
        float crack = p < 0 ? 0 : Mth.clamp((p - 0.20F) / 0.65F, 0F, 1F);

        for (int i = -1; i <= 1; i += 2) {
            if (press) press(pose, buffer, i, open, crack, packedLight, METAL, TRIM);
            else clamp(pose, buffer, i, open, turn, split, packedLight, METAL, TRIM);
        }

        // === The artifact inside the machine ===
        if (kind != null) {
            pose.pushPose();
            // The pressed Tesseract shakes harder as it cracks.
            if (press && p >= 0.20F && p < 0.92F && !lowPerf) {
                // Seeding from time * 3 truncated to a long keeps the offset fixed for a third of
                // a tick and then jumps, so the shake does not change on every frame. Example:
                // times 10.0 to 10.33 all use seed 30.
                RandomSource shake = RandomSource.create((long) (time * 3));
                float s = 0.006F + 0.020F * crack;
                pose.translate((shake.nextFloat() - 0.5F) * s,
                               (shake.nextFloat() - 0.5F) * s,
                               (shake.nextFloat() - 0.5F) * s);
            }
            // Once p is non-negative the artifact is drawn at full brightness; before that it
            // takes the world light.
            artifacts.drawInMachine(kind, pose, buffer, p >= 0 ? 0xF000F0 : packedLight, p, time);
            if (press && crack > 0 && p < 0.92F) cracks(pose, buffer, crack, time);
            pose.popPose();
        }
        pose.popPose(); // undo machine scale

        // Pops the machine-yaw push before the early return, so the pose stack stays balanced when
        // there is no artifact.
        if (kind == null) { pose.popPose(); return; }

        boolean tethered = machine.state() == CollectorMachineEntity.State.OPENING && p < 0.90F;

        // Orb: light bolts while opening.
        if (tethered && kind == ContainerKind.ORB) {
            orbLight(pose, buffer, p, time, machine.getId(), lowPerf);
        }

        // Aether: dark tendrils with red cores around the artifact while opening.
        if (tethered && kind == ContainerKind.AETHER) {
            tendrils(pose, buffer, p, time, lowPerf);
        }

        // === Gem spinning above the opened machine ===
        if (machine.state() == CollectorMachineEntity.State.OPEN) {
            pose.pushPose();
            pose.translate(0F, 1F, 0F);
            pose.mulPose(Axis.YP.rotationDegrees(time * 3F));
            pose.scale(0.6F, 0.6F, 0.6F);
            items.renderStatic(new ItemStack(kind.gemItem()), ItemDisplayContext.FIXED,
                    0xF000F0, OverlayTexture.NO_OVERLAY, pose, buffer, machine.level(), machine.getId());
            pose.popPose();
        }

        pose.popPose();
        // Called after the final pop, so the base renderer works in the unrotated entity frame.
        super.render(machine, entityYaw, partialTicks, pose, buffer, packedLight);
    }

    private static void box(VertexConsumer vc, PoseStack pose, float x0, float y0, float z0,
                            float x1, float y1, float z1, float[] c, int light) {
        MachineSkin.box(vc, pose.last(), x0, y0, z0, x1, y1, z1,
                c[0], c[1], c[2], c[3], light, true);
    }

    private static float smooth(float t) { return t * t * (3F - 2F * t); }

    /** One clamp arm on side {@code side} (-1 or 1), built along y in the scaled artifact frame. */
    private static void clamp(PoseStack pose, MultiBufferSource buffer, int side,
                              float open, float turn, float split, int light,
                              float[] metal, float[] trim) {
        var vc = buffer.getBuffer(RenderType.entitySolid(MachineSkin.TEXTURE));

        // Arm rod from the hub out to the arm end.
        float hub = side * HUB;
        float tooth = side * 0.92F;
        // min and max keep box corners in order for both sides, because the side sign flips which
        // end is lower. The boxes below use the same pattern.
        box(vc, pose, -0.060F, Math.min(hub, tooth), -0.060F, 0.060F, Math.max(hub, tooth), 0.060F,
                metal, light);

        // === Revolving drum, spun by the turn ===
        pose.pushPose();
        // The side sign makes the two drums turn in opposite directions; one full turn of 360
        // degrees is reached at turn = 1.
        pose.mulPose(Axis.YP.rotationDegrees(side * turn * 360F));
        // 12 facets around the drum, every third one in trim colour.
        for (int i = 0; i < 12; i++) {
            pose.pushPose();
            pose.mulPose(Axis.YP.rotationDegrees(30F * i));
            boolean f = (i % 3) == 0;
            float h = f ? 0.048F : 0.040F;
            if (f)
                box(vc, pose, 0.14000002F, hub - h, -0.055F, 0.36F, hub + h, 0.055F, trim,
                        light);
            else
                MachineSkin.box(vc, pose.last(), 0.14000002F, hub - h, -0.060F, 0.35000002F,
                        hub + h, 0.060F, metal[0], metal[1], metal[2], 1F, light, false);
            pose.popPose();
        }

        // mounting block with a trim core at the hub
        box(vc, pose, -0.170F, hub - 0.065F, -0.170F, 0.170F, hub + 0.065F, 0.170F, metal, light);
        box(vc, pose, -0.100F, hub - 0.080F, -0.100F, 0.100F, hub + 0.080F, 0.100F, trim, light);

        // three jaws at 120°: they close in with the extension and back off with the split
        float tip = side * (HUB - 0.58F * open + 0.26F * split);
        for (int j = 0; j < 3; j++) {
            pose.pushPose();
            pose.mulPose(Axis.YP.rotationDegrees(120F * j + 15F));
            box(vc, pose, 0.26500002F, Math.min(hub, tip), -0.035F, 0.335F, Math.max(hub, tip), 0.035F,
                    metal, light);
            float c = tip - side * 0.05F;
            box(vc, pose, 0.21000001F, Math.min(tip, c), -0.030F, 0.330F, Math.max(tip, c), 0.030F,
                    trim, light);
            pose.popPose();
        }
        pose.popPose();
    }

    /**
     * One ram pressing the Tesseract: the press face moves from the hub toward the
     * cube with {@code depth} and sinks slightly deeper as {@code crack} grows.
     */
    private static void press(PoseStack pose, MultiBufferSource buffer, int side,
                              float depth, float crack, int light, float[] metal, float[] trim) {
        var vc = buffer.getBuffer(RenderType.entitySolid(MachineSkin.TEXTURE));
        // contact depth: a little deeper as the cube cracks
        float contact = 0.255F - 0.020F * crack;
        // Moves linearly from the hub at depth 0 to the contact plane at depth 1. Example: with
        // crack 0, depth 1 puts the face at 0.255, just outside the half-size 0.252 of the cracked
        // faces.
        float face = side * (HUB - (HUB - contact) * depth);
        float back = face + side * 0.05F;
        float tip = side * 0.92F;
        box(vc, pose, -0.060F, Math.min(back, tip), -0.060F, 0.060F, Math.max(back, tip), 0.060F,
                metal, light);
        // the ram face: a 0.6-wide plate across the arm
        box(vc, pose, -0.300F, Math.min(face, back), -0.300F, 0.300F, Math.max(face, back), 0.300F,
                metal, light);
        // trim frame on the back of the press face
        float t = back + side * 0.015F;
        for (float[] e : new float[][]{{-0.32F, -0.32F, 0.32F, -0.28F}, {-0.32F, 0.28F, 0.32F, 0.32F},
                {-0.32F, -0.28F, -0.28F, 0.28F}, {0.28F, -0.28F, 0.32F, 0.28F}})
            box(vc, pose, e[0], Math.min(back, t), e[1], e[2], Math.max(back, t), e[3], trim, light);
    }

    /**
     * Glowing cyan fissures on the Tesseract's six faces, drawn as thin quads that
     * grow with {@code crack} and pulse over time. A fixed seed keeps the pattern stable.
     */
    private static void cracks(PoseStack pose, MultiBufferSource buffer, float crack,
                               float time) {
        var vc = buffer.getBuffer(ModRenderTypes.BEAM);
        Matrix4f m = pose.last().pose();
        float h = 0.252F; // half-size of the cracked faces
        // The fixed seed is recreated on every frame, and the loop always draws the same count of
        // random values in the same order, so the fissure layout never changes between frames.
        RandomSource rnd = RandomSource.create(90210L);
        float pulse = 0.75F + 0.25F * Mth.sin(time * 0.9F);
        for (int face = 0; face < 6; face++) {
            // basis: axis = face plane normal index, sign
            int axis = face / 2;
            float sign = (face % 2 == 0) ? 1F : -1F;
            // three root points per face
            for (int root = 0; root < 3; root++) {
                float ru = (rnd.nextFloat() - 0.5F) * 0.30F;
                float rv = (rnd.nextFloat() - 0.5F) * 0.30F;
                float ang = rnd.nextFloat() * (float) (Math.PI * 2);
                float appears = rnd.nextFloat() * 0.40F; // crack value at which this fissure starts
                float u = ru, v = rv;
                int segs = 7;
                for (int s = 0; s < segs; s++) {
                    ang += (rnd.nextFloat() - 0.5F) * 1.4F;
                    float len = 0.035F + rnd.nextFloat() * 0.030F;
                    float nu = Mth.clamp(u + Mth.cos(ang) * len, -h, h);
                    float nv = Mth.clamp(v + Mth.sin(ang) * len, -h, h);
                    // Each fissure grows one segment after another: the crack past its start point
                    // is scaled to segs segments and offset by s. Example: appears 0.2 and crack
                    // 0.6 give 0.5 * 7 = 3.5, so segments 0 to 2 are full, segment 3 is half drawn
                    // and the rest are hidden.
                    float grow = Mth.clamp((crack - appears) / (1F - appears) * segs - s, 0F, 1F);
                    if (grow > 0) {
                        float pu = u + (nu - u) * grow, pv = v + (nv - v) * grow;
                        float w = 0.006F;
                        // perpendicular for a quad width
                        float du = -(pv - v), dv = (pu - u);
                        // The small epsilon keeps the division finite when a segment has zero
                        // length, for example while grow is just above 0 or both ends are clamped
                        // to the same face edge.
                        float dl = (float) Math.sqrt(du * du + dv * dv) + 1e-5F;
                        du = du / dl * w; dv = dv / dl * w;
                        // bright white-cyan core; two-sided quad
                        float[][] q = {{u - du, v - dv}, {pu - du, pv - dv}, {pu + du, pv + dv}, {u + du, v + dv}};
                        // Each quad is emitted forward and then reversed, so it stays visible from
                        // both sides.
                        for (int i : new int[]{0, 1, 2, 3, 3, 2, 1, 0}) {
                            float[] pt = onFace(axis, sign * h, q[i][0], q[i][1]);
                            vc.addVertex(m, pt[0], pt[1], pt[2]).setColor(0.6F, 0.9F, 1F, 0.95F * pulse);
                        }
                    }
                    u = nu; v = nv;
                }
            }
        }
    }

    private static float[] onFace(int axis, float d, float u, float v) {
        return switch (axis) {
            case 0 -> new float[]{d, u, v};
            case 1 -> new float[]{u, d, v};
            default -> new float[]{u, v, d};
        };
    }

    /**
     * Aether tendrils: twisting ribbons spiralling out from the artifact, growing in
     * early in the opening and fading out near its end. Full quality draws a dark
     * translucent ribbon with a red core; low quality draws only the red cores.
     */
    private static void tendrils(PoseStack pose, MultiBufferSource buffer, float p, float time,
                                 boolean lowPerf) {
        // Rises over p from 0 to 0.40 and falls to zero between 0.80 and 0.90, which matches where
        // tethering ends.
        float grow = Mth.clamp(p / 0.40F, 0F, 1F) * (1F - Mth.clamp((p - 0.80F) / 0.10F, 0F, 1F));
        if (grow <= 0) return;
        PoseStack.Pose pp = pose.last();
        // Pass 0: dark ribbons (skipped in low quality). Pass 1: red cores.
        int n = lowPerf ? 3 : 9;
        int segs = lowPerf ? 8 : 18;
        // Low quality starts at pass 1, so the dark ribbons are skipped.
        for (int pass = lowPerf ? 1 : 0; pass < 2; pass++) {
            var vc = buffer.getBuffer(pass == 0 ? RenderType.entityTranslucent(WHITE)
                    : RenderType.lightning());
            for (int t = 0; t < n; t++) {
                float base = (float) (Math.PI * 2) * t / n + time * 0.03F;
                float reach = (1.4F + 0.6F * Mth.sin(t * 2.1F)) * grow;
                Vec3 prev = null;
                for (int s = 0; s <= segs; s++) {
                    float u = (float) s / segs;
                    float ang = base + u * (2.4F + 0.6F * Mth.sin(time * 0.05F + t))
                            * (t % 2 == 0 ? 1 : -1);
                    float rad = 0.25F + reach * u;
                    float lift = Mth.sin(time * 0.11F + t + u * 5F) * 0.35F * u;
                    Vec3 pt = new Vec3(lift, 1.0 + Mth.cos(ang) * rad, Mth.sin(ang) * rad);
                    if (prev != null) {
                        float w = 0.09F * (1F - u) + 0.015F;
                        float a = (1F - u * 0.8F) * grow;
                        if (pass == 1) {
                            // red core
                            ribbon(vc, pp.pose(), prev, pt, w * 0.55F, new float[]{
                                    1f, 0.15f, 0.10f, 0.85F * a});
                        } else {
                            // near-black translucent ribbon
                            darkRibbon(vc, pp, prev, pt, w, new float[]{
                                    0.08f, 0.0f, 0.0f, 0.55F * a});
                        }
                    }
                    prev = pt;
                }
            }
        }
    }

    /** A segment from {@code a} to {@code b} drawn as two crossed quads of the given width. */
    private static void ribbon(VertexConsumer vc, Matrix4f m, Vec3 a, Vec3 b, float width,
                               float[] color) {
        Vec3 axis = b.subtract(a);
        // Segments that are almost zero length are skipped, because normalize would otherwise give
        // no usable direction.
        if (axis.lengthSqr() < 1.0E-8) return;
        axis = axis.normalize();
        // The reference axis is switched when the segment is nearly vertical, so that the cross
        // product does not collapse to zero.
        Vec3 ref = Math.abs(axis.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 s1 = axis.cross(ref).normalize().scale(width);
        Vec3 s2 = axis.cross(s1).normalize().scale(width);
        for (Vec3 sp : new Vec3[]{s1, s2}) {
            quad(vc, m, a.subtract(sp), b.subtract(sp), b.add(sp), a.add(sp), color, color);
        }
    }

    /** Like {@link #ribbon}, but with the full vertex format entityTranslucent needs. */
    private static void darkRibbon(VertexConsumer vc, PoseStack.Pose p, Vec3 a, Vec3 b,
                                   float width, float[] c) {
        Vec3 axis = b.subtract(a);
        if (axis.lengthSqr() < 1.0E-8) return;
        axis = axis.normalize();
        Vec3 ref = Math.abs(axis.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 s1 = axis.cross(ref).normalize().scale(width);
        Vec3 s2 = axis.cross(s1).normalize().scale(width);
        for (Vec3 sp : new Vec3[]{s1, s2}) {
            Vec3[] q = {a.subtract(sp), b.subtract(sp), b.add(sp), a.add(sp)};
            for (int i : new int[]{0, 1, 2, 3, 3, 2, 1, 0}) {
                vc.addVertex(p, (float) q[i].x, (float) q[i].y, (float) q[i].z)
                        .setColor(c[0], c[1], c[2], c[3]).setUv(0.5F, 0.5F)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0)
                        .setNormal(p, 0, 1, 0);
            }
        }
    }

    private static void quad(VertexConsumer vc, Matrix4f m, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                             float[] c0, float[] c1) {
        Vec3[] q = {a, b, c, d};
        float[][] col = {c0, c1, c1, c0};
        for (int i : new int[]{0, 1, 2, 3, 3, 2, 1, 0}) {
            vc.addVertex(m, (float) q[i].x, (float) q[i].y, (float) q[i].z)
                    .setColor(col[i][0], col[i][1], col[i][2], col[i][3]);
        }
    }

    /**
     * Orb opening effect: violet light bolts radiating from the artifact and fading
     * out toward their tips, plus a glowing billboard at the centre.
     */
    private static void orbLight(PoseStack pose, MultiBufferSource buffer, float p, float time,
                                 int seed, boolean lowPerf) {
        // fades in at the start of the opening and out near its end
        float k = Mth.clamp(p / 0.15F, 0F, 1F) * (1F - Mth.clamp((p - 0.82F) / 0.08F, 0F, 1F));
        if (k <= 0) return;
        VertexConsumer vc = buffer.getBuffer(RenderType.lightning());
        Matrix4f m = pose.last().pose();
        // The seed comes from the entity id, so each machine keeps its own stable bolt pattern
        // between frames; bolt count and draw order are fixed per frame, which keeps the random
        // sequence aligned.
        RandomSource rnd = RandomSource.create((long) seed * 7919L);
        Vec3 c = new Vec3(0, 1.0, 0);
        // In low-performance mode no bolts are drawn and only the centre glow is left.
        for (int i = 0; i < (lowPerf ? 0 : 16); i++) {
            double ang = rnd.nextDouble() * Math.PI * 2 + time * (0.02 + rnd.nextDouble() * 0.03);
            // Bolts point mostly around the x axis, with only a little spread along x.
            Vec3 dir = new Vec3((rnd.nextDouble() - 0.5) * 0.5, Math.cos(ang), Math.sin(ang)).normalize();
            float flick = 0.6F + 0.4F * Mth.sin(time * (0.7F + rnd.nextFloat()) + i * 1.3F);
            float reach = (1.2F + rnd.nextFloat() * 3.0F) * k * flick;
            float w = 0.05F + rnd.nextFloat() * 0.08F;
            Vec3 tip = c.add(dir.scale(reach));
            // two crossed quads per bolt, tapering toward the tip
            Vec3 a2 = dir.cross(new Vec3(1, 0, 0)).normalize().scale(w);
            // The second sweep vector is a fixed x offset, not perpendicular to the bolt, so the
            // two quads are not at right angles to each other.
            Vec3 b2 = new Vec3(w, 0, 0);
            for (Vec3 sd : new Vec3[]{a2, b2}) {
                // The tip end is narrowed to 0.2 of the width, and its alpha is 0, so each bolt
                // tapers and fades out toward the tip.
                quad(vc, m, c.subtract(sd), tip.subtract(sd.scale(0.2)), tip.add(sd.scale(0.2)), c.add(sd),
                        new float[]{0.75F, 0.35F, 1F, 0.70F * k * flick},
                        new float[]{0.5F, 0.1F, 0.9F, 0F});
            }
        }
        // camera-facing glow at the centre
        pose.pushPose();
        pose.translate(0F, 1F, 0F);
        // The machine yaw is undone here because the outer pose still carries the rotation by
        // -drawYaw; without this the camera-facing glow would turn away with the machine.
        pose.mulPose(Axis.YP.rotationDegrees(drawYaw));
        pose.mulPose(Minecraft.getInstance().getEntityRenderDispatcher().cameraOrientation());
        FxDraw.quad(buffer.getBuffer(RenderType.eyes(
                        MelmeLixMod.id("textures/misc/soft_glow.png"))),
                pose.last(), 1.6F * k, new float[]{0.7F, 0.3F, 1F, 0.8F * k}, 0xF000F0);
        pose.popPose();
    }

    @Override
    public ResourceLocation getTextureLocation(CollectorMachineEntity entity) { return WHITE; }

    @Override
    public boolean shouldRender(CollectorMachineEntity e, Frustum f,
                                double cx, double cy, double cz) {
        // Drawn out to 96 blocks, a squared distance of 9216, whatever the frustum shows.
        return e.distanceToSqr(cx, cy, cz) < 96 * 96;
    }
}
