package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.container.ContainerKind;
import com.melmelix.ronan.CelestialEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class CelestialRenderer extends MobRenderer<CelestialEntity, CelestialModel> {
    private static final ResourceLocation SKIN = MelmeLixMod.id("textures/entity/celestial/celestial.png");
    private static final ResourceLocation LIGHTS = MelmeLixMod.id("textures/entity/celestial/celestial_glow.png");
    private static final ResourceLocation GLOW = MelmeLixMod.id("textures/misc/soft_glow.png");
    private static final int SHAFTS = 160;

    private final ContainerRenderer containers;

    public CelestialRenderer(EntityRendererProvider.Context context) {
        super(context, new CelestialModel(CelestialModel.createLayer().bakeRoot()), 4.0F);
        this.containers = new ContainerRenderer(context);
        // Glow layer: the glow texture drawn full bright, dimmed by the entity's light level
        addLayer(new RenderLayer<>(this) {
            @Override
            public void render(PoseStack pose, MultiBufferSource buffer, int light, CelestialEntity e,
                               float limb, float limbAmount, float partial,
                               float age, float headYaw, float headPitch) {
                float l = e.lights(partial);
                if (l <= 0.01F) return;
                // The glow brightness is converted to a grey vertex tint from 0 to 255. Below 0.01
                // nothing is drawn at all.
                int v = Mth.clamp((int) (l * 255.0F), 0, 255);
                getParentModel().renderToBuffer(pose,
                        buffer.getBuffer(RenderType.eyes(LIGHTS)),
                        LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                        0xFF000000 | v << 16 | v << 8 | v);
            }
        });
    }

    @Override
    public ResourceLocation getTextureLocation(CelestialEntity entity) {
        return SKIN;
    }

    @Override
    public void render(CelestialEntity e, float yaw, float partial, PoseStack pose,
            MultiBufferSource buffer, int light) {
        // The body sinks into the ground; once it is fully below, the model is
        // not drawn but still animated so the stone point keeps tracking it.
        float sink = e.sink(partial);
        // The shadow is removed as soon as the body has sunk more than one block, because
        // otherwise it would float on the ground above the buried model.
        shadowRadius = sink > 1.0F ? 0.0F : 4.0F;
        Quaternionf lean = leanTurn(e, partial);
        float pivot = (float) e.leanPivot();
        // Past this depth the model is skipped. setupAnim still runs, so the rightArm and staff
        // bones that stonePoint reads keep following the animation.
        if (sink < 37.95F) {
            pose.pushPose();
            pose.translate(0.0F, -sink, 0.0F);
            // the lean tilts the whole body about the pivot height, applied after the sink
            if (lean != null) pose.rotateAround(lean, 0.0F, pivot, 0.0F);
            super.render(e, yaw, partial, pose, buffer, light);
            pose.popPose();
        } else {
            // Limb swing and head angles are zero here. Only the age value drives the pose while
            // the model is hidden.
            getModel().setupAnim(e, 0.0F, 0.0F, e.tickCount + partial, 0.0F, 0.0F);
        }
        Vec3 origin = e.getPosition(partial);
        // the stone's position relative to the origin, with lean and sink applied;
        // the beams start from here
        Vec3 head = leaned(stonePoint(e, partial, -25.0F), lean, pivot)
                .add(0.0, -sink, 0.0);
        // publish the stone's world position for client-side consumers
        e.clientOrb = origin.add(head);
        float age = e.tickCount + partial;
        if (e.hasStone()) stone(head, 1.6F, age, pose, buffer);
        orbAndStone(e, head, partial, pose, buffer, light);
        beam(e, head, partial, pose, buffer);
        skyBeam(e, head, partial, pose, buffer);
        clearingBeam(e, head, partial, pose, buffer);
        lastLight(e, partial, pose, buffer);
        // The lunge effects are skipped during a shader shadow pass. The other effects above are
        // still drawn in that pass.
        if (!ShaderCompat.shadowPass()) lunge(e, head, lean, pivot, partial, pose, buffer);
    }

    /**
     * His body's lean as a rotation, or null while it is upright. The axis lies
     * horizontally, perpendicular to the interpolated body yaw.
     */
    private static Quaternionf leanTurn(CelestialEntity e, float partial) {
        float a = e.lean(partial);
        // Returning null for a near-zero lean lets callers skip the rotation entirely. Both
        // leaned() and render() accept null to mean upright.
        if (Math.abs(a) < 0.001F) return null;
        float yaw = Mth.rotLerp(partial, e.yBodyRotO, e.yBodyRot) * Mth.DEG_TO_RAD;
        // The axis (-cos yaw, 0, -sin yaw) is horizontal and perpendicular to the body's facing,
        // so the lean tips the body forward or back along its heading.
        return new Quaternionf().rotationAxis(a, -Mth.cos(yaw), 0.0F, -Mth.sin(yaw));
    }

    /**
     * The same turn applied to a single point, rotated about the pivot height.
     */
    private static Vec3 leaned(Vec3 p, Quaternionf lean, float pivot) {
        if (lean == null) return p;
        // The point is shifted down by the pivot height before rotating and back up afterwards.
        // This turns it about the pivot height, the same way rotateAround does for the body.
        Vector3f v = lean.transform(new Vector3f(
                (float) p.x, (float) p.y - pivot, (float) p.z));
        return new Vec3(v.x, v.y + pivot, v.z);
    }

    /**
     * The lunge: while charging, a telegraph ribbon toward the target and a
     * swelling glow at the grip; once launched, a fading purple sheet along the
     * path and a sweeping arc where it arrives.
     */
    private void lunge(CelestialEntity e, Vec3 head, Quaternionf lean, float pivot, float partial,
                       PoseStack pose, MultiBufferSource buffer) {
        boolean low = LowPerf.on();
        Vec3 origin = e.getPosition(partial);
        float t = e.tickCount + partial;
        if (e.lungeCharging() && e.stage() == CelestialEntity.STAGE_FIGHT) {
            float at = e.actionTicks() + partial;
            float k = Mth.clamp(at / 60.0F, 0.0F, 1.0F);
            Vec3 grip = leaned(stonePoint(e, partial, 0.0F), lean, pivot);
            // tell ramps from 0 to 1 over ticks 46 to 49 of the charge, just before the charge
            // completes at tick 60. Once tell is above zero, the telegraph stops flickering and
            // widens.
            float tell = Mth.clamp((at - 60.0F + 14.0F) / 3.0F, 0.0F, 1.0F);
            if (k > 0.5F) {
                // The ribbon fades in between k = 0.5 and k = 0.8, which is ticks 30 to 48 of the
                // charge.
                float on = Mth.clamp((k - 0.5F) / 0.3F, 0.0F, 1.0F);
                float flick = tell > 0.0F ? 1.0F : 0.55F + 0.45F * Mth.sin(t * 1.7F);
                Vec3 from = new Vec3(0.0, e.getBbHeight() * 0.5, 0.0);
                Vec3 to = e.lungeTo().subtract(origin);
                VertexConsumer vc = buffer.getBuffer(RenderType.lightning());
                RibbonDraw.ribbon(vc, pose.last().pose(), from, to, 0.18F + 0.3F * tell, 0.8F,
                        0.4F + 0.5F * tell, 1.0F, (0.35F + 0.5F * tell) * on * flick);
            }
            float pulse = 0.85F + 0.15F * Mth.sin(t * (0.4F + 1.2F * k));
            glow(grip, (2.0F + 7.0F * k + 6.0F * tell) * pulse,
                    new float[]{0.7F, 0.3F, 1.0F, 0.5F + 0.4F * k}, pose, buffer);
            if (!low) stone(head, 1.6F + 2.4F * k + 2.0F * tell, t, pose, buffer);
            return;
        }
        int lt = e.lungeTicks();
        if (lt < 0) return;
        Vec3 from = e.lungeFrom();
        Vec3 to = e.lungeTo();
        double len = from.distanceTo(to);
        if (len < 0.001) return;
        Vec3 dir = to.subtract(from).scale(1.0 / len);
        float lt2 = lt + partial;
        // the front travels 24 blocks per tick
        float arrive = (float) (len / 24.0);
        double front = Math.min(len, lt2 * 24.0);
        float fade = Mth.clamp(1.0F - (lt2 - arrive - 6.0F) / 50.0F, 0.0F, 1.0F);
        if (fade <= 0.0F || front <= 0.0) return;
        // The smoothstep curve gives the fade a gentle start and end instead of a linear drop.
        fade = fade * fade * (3.0F - 2.0F * fade);
        float s = e.getScale() / 16.0F;
        // The pitch is clamped to ±80 degrees so the tilted "up" vector never lines up with the
        // horizontal forward direction.
        float leanA = Mth.clamp(e.lungePitch() * Mth.DEG_TO_RAD, -1.3962634F, 1.3962634F);
        double hd = Math.hypot(dir.x, dir.z);
        // For a near-vertical path, the horizontal direction is unreliable, so +Z is used instead.
        Vec3 fwd = hd > 0.05 ? new Vec3(dir.x / hd, 0.0, dir.z / hd) : new Vec3(0.0, 0.0, 1.0);
        Vec3 up = new Vec3(0.0, 1.0, 0.0).scale(Math.cos(leanA)).subtract(fwd.scale(Math.sin(leanA)));
        // the sheet's width axis: "up" made perpendicular to the path
        Vec3 span = up.subtract(dir.scale(up.dot(dir)));
        // If "up" ends up parallel to the path, the projection collapses to near zero. A
        // horizontal perpendicular is used instead so that normalize() has a real length to work
        // with.
        if (span.lengthSqr() < 0.0001) span = new Vec3(-fwd.z, 0.0, fwd.x);
        span = span.normalize();
        double mid = e.getBbHeight() * 0.42;
        double sheet = e.getBbHeight() * 0.36;
        Vec3 a = from.add(0.0, mid, 0.0).subtract(origin);
        Vec3 b = from.add(dir.scale(front)).add(0.0, mid, 0.0).subtract(origin);
        // The tail is pulled forward over the 56 ticks after arrival, but never past 85% of the
        // path, so a stretch of the sheet always remains until the fade removes it.
        float tailCut = Mth.clamp((lt2 - arrive) / 56.0F, 0.0F, 1.0F);
        Vec3 tail = a.lerp(b, tailCut * 0.85F);
        VertexConsumer vc = buffer.getBuffer(RenderType.lightning());
        Matrix4f m = pose.last().pose();
        int n = low ? 3 : 12;
        for (int i = 0; i < n; i++) {
            float f0 = (float) i / n;
            float f1 = (float) (i + 1) / n;
            Vec3 p0 = tail.lerp(b, f0);
            Vec3 p1 = tail.lerp(b, f1);
            // Alpha and width both grow toward the front: at the tail the sheet is 0.08 alpha and
            // 45% width, and at the front it is 0.40 alpha and full width.
            float al0 = fade * (0.08F + 0.32F * f0);
            float al1 = fade * (0.08F + 0.32F * f1);
            double w0 = sheet * (0.45 + 0.55 * f0);
            double w1 = sheet * (0.45 + 0.55 * f1);
            Vec3 lo0 = p0.subtract(span.scale(w0));
            Vec3 hi0 = p0.add(span.scale(w0));
            Vec3 lo1 = p1.subtract(span.scale(w1));
            Vec3 hi1 = p1.add(span.scale(w1));
            // two quads per segment, opaque along the centre line, clear at the edges
            float[][] q = {{(float) lo0.x, (float) lo0.y, (float) lo0.z, 0.0F},
                    {(float) lo1.x, (float) lo1.y, (float) lo1.z, 0.0F},
                    {(float) p1.x, (float) p1.y, (float) p1.z, al1},
                    {(float) p0.x, (float) p0.y, (float) p0.z, al0}};
            float[][] q2 = {{(float) p0.x, (float) p0.y, (float) p0.z, al0},
                    {(float) p1.x, (float) p1.y, (float) p1.z, al1},
                    {(float) hi1.x, (float) hi1.y, (float) hi1.z, 0.0F},
                    {(float) hi0.x, (float) hi0.y, (float) hi0.z, 0.0F}};
            for (float[][] quad : new float[][][]{q, q2}) {
                // both windings, so the quad shows from either side
                for (int k : new int[]{0, 1, 2, 3, 3, 2, 1, 0}) {
                    vc.addVertex(m, quad[k][0], quad[k][1], quad[k][2]).setColor(0.7F, 0.3F, 1.0F, quad[k][3]);
                }
            }
            if (!low) {
                RibbonDraw.ribbon(vc, m, p0, p1, 2.6F * s, 0.75F, 0.35F, 1.0F, 0.55F * fade * (0.3F + 0.7F * f1));
            }
            RibbonDraw.ribbon(vc, m, p0, p1, 0.8F * s, 1.0F, 0.9F, 1.0F, fade * (0.35F + 0.65F * f1));
        }
        if (lt2 >= arrive - 0.5F) {
            // the arrival arc, opening around the front
            float c = Mth.clamp((lt2 - arrive + 0.5F) / 3.0F, 0.0F, 1.0F);
            Vec3 centre = b;
            Vec3 side = dir.cross(span).normalize();
            double r = e.getBbHeight() * 0.62;
            int seg = low ? 10 : 28;
            // The constant is a full sweep of about 207 degrees, opened gradually by c during the
            // first 3 ticks around arrival.
            double sweep = 3.6128315516282616 * c;
            Vec3 prevOut = null;
            Vec3 prevIn = null;
            for (int i = 0; i <= seg; i++) {
                double ang = -sweep * 0.5 + sweep * i / seg;
                Vec3 radial = side.scale(Math.cos(ang)).add(dir.scale(Math.sin(ang)));
                // Thickness is zero at both ends of the arc and greatest in the middle. The -0.5
                // on the inner radius keeps a thin band of arc visible even at the ends.
                float thick = (float) Math.sin(Math.PI * i / seg);
                Vec3 out = centre.add(radial.scale(r));
                Vec3 in = centre.add(radial.scale(r - 5.0 * s * thick - 0.5));
                if (prevOut != null) {
                    float al = 0.75F * fade;
                    float[][] q = {{(float) prevIn.x, (float) prevIn.y, (float) prevIn.z, 0.0F},
                            {(float) in.x, (float) in.y, (float) in.z, 0.0F},
                            {(float) out.x, (float) out.y, (float) out.z, al},
                            {(float) prevOut.x, (float) prevOut.y, (float) prevOut.z, al}};
                    for (int k : new int[]{0, 1, 2, 3, 3, 2, 1, 0}) {
                        vc.addVertex(m, q[k][0], q[k][1], q[k][2]).setColor(0.85F, 0.55F, 1.0F, q[k][3]);
                    }
                    if (!low) {
                        RibbonDraw.ribbon(vc, m, prevOut, out, 0.5F * s, 1.0F, 0.95F, 1.0F, fade * thick);
                    }
                }
                prevOut = out;
                prevIn = in;
            }
        }
        // The glow at the front stays at full strength until arrival, then follows the sheet's
        // fade.
        float hot = lt2 <= arrive ? 1.0F : fade;
        glow(b, (8.0F + 4.0F * Mth.sin(t * 1.1F)) * s * hot,
                new float[]{0.75F, 0.35F, 1.0F, 0.8F * hot}, pose, buffer);
    }

    /**
     * A point along the staff, in model pixels from its bone, as a position
     * relative to the entity: follows the right arm and the staff bone.
     */
    private Vec3 stonePoint(CelestialEntity e, float partial, float along) {
        PoseStack ps = new PoseStack();
        float s = e.getScale();
        ps.scale(s, s, s);
        ps.mulPose(Axis.YP.rotationDegrees(
                180.0F - Mth.rotLerp(partial, e.yBodyRotO, e.yBodyRot)));
        ps.scale(-1.0F, -1.0F, 1.0F);
        // These steps match the standard living-entity model transform: flip to model space and
        // drop by 1.501. Without them the bone positions would not line up with the drawn model.
        ps.translate(0.0F, -1.501F, 0.0F);
        getModel().rightArm.translateAndRotate(ps);
        getModel().staff.translateAndRotate(ps);
        Vector3f p = ps.last().pose().transformPosition(
                new Vector3f(0.0F, along / 16.0F, 0.0F));
        return new Vec3(p.x, p.y, p.z);
    }

    private void glow(Vec3 at, float size, float[] rgba, PoseStack pose,
            MultiBufferSource buffer) {
        pose.pushPose();
        pose.translate(at.x, at.y, at.z);
        pose.mulPose(entityRenderDispatcher.cameraOrientation());
        VertexConsumer vc = buffer.getBuffer(RenderType.eyes(GLOW));
        FxDraw.quad(vc, pose.last(), size, rgba, LightTexture.FULL_BRIGHT);
        // a smaller, near-white core on top
        if (!LowPerf.on()) {
            FxDraw.quad(vc, pose.last(), size * 0.4F,
                    new float[]{1.0F, 0.9F, 1.0F, rgba[3]}, LightTexture.FULL_BRIGHT);
        }
        pose.popPose();
    }

    /**
     * The stone itself: a bright white-purple core under a wide violet corona,
     * flickering slightly.
     */
    private void stone(Vec3 at, float size, float time, PoseStack pose,
            MultiBufferSource buffer) {
        if (LowPerf.on()) {
            glow(at, size * 1.8F, new float[]{0.75F, 0.35F, 1.0F, 0.9F}, pose, buffer);
            return;
        }
        float flicker = 0.9F + 0.1F * Mth.sin(time * 0.9F);
        glow(at, size * 2.4F * flicker, new float[]{0.6F, 0.15F, 1.0F, 0.75F}, pose, buffer);
        glow(at, size * 1.0F * flicker, new float[]{0.9F, 0.6F, 1.0F, 1.0F}, pose, buffer);
    }

    /**
     * The orb artifact, scaled and slowly spinning. A negative open value draws
     * it with the world light; otherwise it is drawn full bright.
     */
    private void orb(Vec3 at, float scale, float open, float time, PoseStack pose,
            MultiBufferSource buffer, int light) {
        if (scale <= 0.01F) return;
        pose.pushPose();
        pose.translate(at.x, at.y, at.z);
        pose.scale(scale, scale, scale);
        pose.mulPose(Axis.YP.rotationDegrees(time * 1.5F));
        containers.drawArtifact(ContainerKind.ORB, pose, buffer,
                open >= 0.0F ? LightTexture.FULL_BRIGHT : light, open, time);
        pose.popPose();
    }

    /**
     * The orb at its spot and the stone travelling between it and his hand:
     * in stage 0 the stone rises from the orb to the hand, in stage 3 it
     * returns from the hand into the orb.
     */
    private void orbAndStone(CelestialEntity e, Vec3 head, float partial, PoseStack pose,
                             MultiBufferSource buffer, int light) {
        Vec3 spotW = e.orbAt();
        if (spotW == null) return;
        // world target to entity-local, the space the pose stack draws in
        Vec3 spot = spotW.subtract(e.getPosition(partial));
        float t = e.phaseTicks() + partial;
        float age = e.tickCount + partial;
        if (e.stage() == CelestialEntity.STAGE_RISE) {
            // The orb appears at phase tick 74. It is closed until tick 268, then opens over ticks
            // 268 to 290.
            if (t < 74.0F) return;
            float open = t < 268.0F ? -1.0F
                    : Mth.clamp((t - 280.0F + 12.0F) / 22.0F, 0.0F, 1.0F);
            // the orb sinks and shrinks away after the stone has left it
            float gone = Mth.clamp((t - 340.0F) / 16.0F, 0.0F, 1.0F);
            orb(spot.add(0.0, -gone * 0.8, 0.0), 1.5F * (1.0F - gone), open, age,
                    pose, buffer, light);
            // the stone rises from the orb to the hand (eased), growing as it goes
            if (t >= 280.0F && t < 340.0F) {
                // The stone waits at the orb from tick 280 to 296, then travels for 44 ticks,
                // reaching the hand exactly at tick 340, when the orb starts to vanish.
                float k = Mth.clamp((t - 296.0F) / 44.0F, 0.0F, 1.0F);
                k = k * k * (3.0F - 2.0F * k);
                stone(spot.add(0.0, 0.1, 0.0).lerp(head, k),
                        0.25F + 1.35F * k, age, pose, buffer);
            }
            return;
        }
        if (e.stage() == CelestialEntity.STAGE_FALLEN && t >= 50.0F) {
            float k = Mth.clamp((t - 50.0F) / 60.0F, 0.0F, 1.0F);
            // The orb reaches full size after a quarter of the return, which is 15 ticks. It stays
            // open until k = 0.55, closes by k = 1, and is then drawn with world light.
            float grow = Math.min(1.0F, k * 4.0F);
            float open = k < 0.55F ? 1.0F : k < 1.0F ? 1.0F - (k - 0.55F) / 0.45F : -1.0F;
            orb(spot, 1.5F * grow, open, age, pose, buffer, light);
            // The stone finishes its trip at k = 0.6, before the orb closes. Its size shrinks from
            // 1.6, its size in the hand, to 0.25, the size it had when it left the orb.
            if (k < 0.6F) {
                float m = Mth.clamp(k / 0.6F, 0.0F, 1.0F);
                m = m * m * (3.0F - 2.0F * m);
                stone(head.lerp(spot.add(0.0, 0.5, 0.0), m),
                        1.6F - 1.35F * m, age, pose, buffer);
            }
        }
    }

    /**
     * The piercing light: a beam from the stone toward the aim point, stopped
     * at the first block it hits, with a glow at the end.
     */
    private void beam(CelestialEntity e, Vec3 head, float partial, PoseStack pose,
                      MultiBufferSource buffer) {
        Vec3 aim = e.beamAt();
        if (aim == null) return;
        Vec3 origin = e.getPosition(partial);
        Vec3 from = origin.add(head);
        Vec3 dir = aim.subtract(from);
        // If the aim point is within 0.01 blocks of the stone, there is no usable direction, and
        // normalizing it would fail.
        if (dir.lengthSqr() < 1.0E-4) return;
        // cast up to 200 blocks and end the beam on the surface it hits
        Vec3 end = e.level().clip(new ClipContext(from, from.add(dir.normalize().scale(200.0)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e)).getLocation();
        float t = e.tickCount + partial;
        float pulse = 0.85F + 0.15F * Mth.sin(t * 1.3F);
        Vec3 a = head;
        Vec3 b = end.subtract(origin);
        VertexConsumer vc = buffer.getBuffer(RenderType.lightning());
        Matrix4f m = pose.last().pose();
        if (LowPerf.on()) {
            RibbonDraw.ribbon(vc, m, a, b, 0.5F, 0.85F, 0.55F, 1.0F, 0.9F);
            glow(b, 2.6F, new float[]{0.7F, 0.25F, 1.0F, 0.85F}, pose, buffer);
            return;
        }
        RibbonDraw.ribbon(vc, m, a, b, 1.1F * pulse, 0.55F, 0.1F, 0.9F, 0.5F);
        RibbonDraw.ribbon(vc, m, a, b, 0.5F * pulse, 0.85F, 0.55F, 1.0F, 0.8F);
        RibbonDraw.ribbon(vc, m, a, b, 0.18F, 1.0F, 0.95F, 1.0F, 1.0F);
        for (int i = 0; i < 3; i++) {
            RibbonDraw.tendril(vc, m, a, b, 0.12F, t + i * 7, 0.75F, 0.3F, 1.0F, 0.7F);
        }
        glow(b, 2.6F * pulse, new float[]{0.7F, 0.25F, 1.0F, 0.85F}, pose, buffer);
    }

    /**
     * The clearing column: a 600-block beam straight up from the stone, its
     * width and alpha driven by MoragSkyEffects.clearingBeam().
     */
    private void clearingBeam(CelestialEntity e, Vec3 head, float partial, PoseStack pose,
                              MultiBufferSource buffer) {
        if (!e.hasStone()) return;
        float on = MoragSkyEffects.clearingBeam();
        if (on <= 0.0F) return;
        float t = e.tickCount + partial;
        float beat = 0.85F + 0.15F * Mth.sin(t * 0.9F); // slow width breath
        float w = 2.4F * beat * on;
        Vec3 top = head.add(0.0, 600.0, 0.0);
        VertexConsumer vc = buffer.getBuffer(RenderType.lightning());
        Matrix4f m = pose.last().pose();
        if (LowPerf.on()) {
            RibbonDraw.ribbon(vc, m, head, top, w, 0.85F, 0.5F, 1.0F, 0.85F * on);
        } else {
            RibbonDraw.ribbon(vc, m, head, top, w * 2.4F, 0.5F, 0.1F, 0.9F, 0.4F * on);  // wide soft aura
            RibbonDraw.ribbon(vc, m, head, top, w, 0.85F, 0.5F, 1.0F, 0.8F * on);        // body
            RibbonDraw.ribbon(vc, m, head, top, w * 0.3F, 1.0F, 0.95F, 1.0F, 1.0F * on); // thin core
        }
        glow(head, 5.0F * beat * on, new float[]{0.7F, 0.25F, 1.0F, 0.9F * on}, pose, buffer);
    }

    /**
     * The sky beam of ultimate kind 1: a 420-block column from the stone that
     * fades in and widens as the ultimate runs on.
     */
    private void skyBeam(CelestialEntity e, Vec3 head, float partial, PoseStack pose,
                         MultiBufferSource buffer) {
        if (e.stage() != CelestialEntity.STAGE_ULT || e.ultKind() != CelestialEntity.ULT_METEOR) return;
        float u = e.ultTicks() + partial;
        if (u < 44.0F) return;
        // The beam begins fading in at tick 44 and reaches full strength at tick 52. Width and
        // pulse speed keep growing until tick 440.
        float on = Mth.clamp((u - 50.0F + 6.0F) / 8.0F, 0.0F, 1.0F);
        float k = Mth.clamp(u / 440.0F, 0.0F, 1.0F);
        float beat = 0.75F + 0.25F * Mth.sin(u * (0.25F + 0.5F * k));
        float w = (0.9F + 2.2F * k) * beat * on;
        Vec3 top = head.add(0.0, 420.0, 0.0);
        VertexConsumer vc = buffer.getBuffer(RenderType.lightning());
        Matrix4f m = pose.last().pose();
        if (LowPerf.on()) {
            RibbonDraw.ribbon(vc, m, head, top, w, 0.8F, 0.45F, 1.0F, 0.85F * on);
        } else {
            RibbonDraw.ribbon(vc, m, head, top, w * 2.2F, 0.5F, 0.1F, 0.9F, 0.35F * on);
            RibbonDraw.ribbon(vc, m, head, top, w, 0.8F, 0.45F, 1.0F, 0.75F * on);
            RibbonDraw.ribbon(vc, m, head, top, w * 0.3F, 1.0F, 0.95F, 1.0F, on);
        }
        glow(head, (3.0F + 3.0F * k) * beat, new float[]{0.7F, 0.25F, 1.0F, 0.9F}, pose, buffer);
    }

    /**
     * The judgment: shafts of light standing on the ground around the slam
     * point, revealed by an expanding front while charging, then flaring and
     * fading after the blast, with a low wall along the front.
     */
    private void lastLight(CelestialEntity e, float partial, PoseStack pose,
            MultiBufferSource buffer) {
        boolean charging = e.stage() == CelestialEntity.STAGE_ULT && e.ultKind() == CelestialEntity.ULT_FINAL && e.ultTicks() >= 34;
        int blast = e.blastTicks();
        if (!charging && blast < 0) return;
        float flare = 0.0F;
        float front;
        float bright;
        if (charging) {
            float k = Mth.clamp((e.ultTicks() + partial - 34.0F) / 406.0F, 0.0F, 1.0F);
            // Raising k to the power 0.7 makes the front move fast at first and slow toward the
            // rim. It reaches the full 150-block radius when ultTicks hits 440 (34 + 406), which
            // matches the largest shaft distance of 6 + 144.
            front = 150.0F * (float) Math.pow(k, 0.7);
            bright = 0.7F;
        } else {
            float b = blast + partial;
            front = 150.0F;
            // After the blast, the shafts and wall fade linearly over 70 ticks. Flare also lets
            // shafts that were never revealed stand at their full height and widens every shaft by
            // up to double.
            flare = Mth.clamp(1.0F - b / 70.0F, 0.0F, 1.0F);
            bright = flare;
            if (bright <= 0.0F) return;
        }
        Vec3 origin = e.getPosition(partial);
        Vec3 c = e.slamAt();
        float t = e.tickCount + partial;
        VertexConsumer vc = buffer.getBuffer(RenderType.lightning());
        Matrix4f m = pose.last().pose();
        boolean low = LowPerf.on();
        // each shaft gets a fixed angle, distance and height from its hash;
        // it only appears once the front has passed it
        for (int i = 0; i < SHAFTS; i += low ? 2 : 1) {
            float h1 = hash(i * 3 + 1);
            float h2 = hash(i * 3 + 2);
            float h3 = hash(i * 3 + 3);
            float a = h1 * ((float) Math.PI * 2.0F);
            // Distance runs from 6 to 150 blocks. Taking the square root of h2 spreads the shafts
            // evenly over the disc's area instead of crowding them near the centre. For example,
            // h2 = 0.25 gives 6 + 144 * 0.5 = 78 blocks.
            float d = 6.0F + 144.0F * Mth.sqrt(h2);
            if (d > front) continue;
            // A shaft grows to full height over the 16 blocks after the front passes it. During
            // the blast, flare keeps it standing even where grown would be small.
            float grown   = Mth.clamp((front - d) / 16.0F, 0.0F, 1.0F);
            float height = (22.0F + 70.0F * h3) * Math.max(grown, flare);
            if (height < 0.5F) continue;
            double x = c.x + Mth.cos(a) * d;
            double z = c.z + Mth.sin(a) * d;
            // Each shaft stands on the top non-leaf motion-blocking block. Its base is converted
            // to coordinates relative to the entity's origin.
            int gy = e.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    Mth.floor(x), Mth.floor(z));
            Vec3 base = new Vec3(x, gy, z).subtract(origin);
            Vec3 tip  = base.add(0.0, height, 0.0);
            float flick;
            flick = low ? 1.0F : 0.8F + 0.2F * Mth.sin(t * 0.7F + i);
            float w = (0.35F + 0.5F * hash(i * 7 + 5)) * flick * (1.0F + flare);
            if (low) {
                RibbonDraw.ribbon(vc, m, base, tip, w * 1.2F, 0.8F, 0.4F, 1.0F, 0.85F * bright);
            } else {
                RibbonDraw.ribbon(vc, m, base, tip, w * 2.4F, 0.55F, 0.1F, 0.95F, 0.3F * bright);
                RibbonDraw.ribbon(vc, m, base, tip, w, 0.85F, 0.5F, 1.0F, 0.8F * bright);
                // the white core stops short of the tip
                RibbonDraw.ribbon(vc, m, base, tip.subtract(0.0, height * 0.3, 0.0),
                        w * 0.35F, 1.0F, 0.95F, 1.0F, bright);
            }
        }
        // the wall: a ring of quads on the ground along the front, fading upward
        if (charging || flare > 0.0F) {
            // Use at least 48 segments, and about 0.8 per block of radius beyond that, so the ring
            // stays round as it widens. For example, front = 150 gives 120 segments.
            int seg = Math.max(48, (int) (front * 0.8F));
            float wall = low ? 6.0F : 5.0F + 3.0F * Mth.sin(t * 0.4F);
            for (int i = 0; i < seg; i++) {
                float a0 = i * (float) Math.PI * 2.0F / seg;
                float a1 = (i + 1) * (float) Math.PI * 2.0F / seg;
                double x0 = c.x + Mth.cos(a0) * front, z0 = c.z + Mth.sin(a0) * front;
                double x1 = c.x + Mth.cos(a1) * front, z1 = c.z + Mth.sin(a1) * front;
                // stand each end on the ground beneath it
                float y0 = (float) e.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        Mth.floor(x0), Mth.floor(z0)) - (float) origin.y;
                float y1 = (float) e.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        Mth.floor(x1), Mth.floor(z1)) - (float) origin.y;
                float ax = (float) (x0 - origin.x), az = (float) (z0 - origin.z);
                float bx = (float) (x1 - origin.x), bz = (float) (z1 - origin.z);
                float al = 0.7F * bright;
                // Each wall quad starts one block below the ground, so uneven terrain does not
                // open gaps under it. Alpha goes from al at the foot to zero at the top of the
                // wall.
                float[][] q = {{ax, y0 - 1f, az, al}, {bx, y1 - 1f, bz, al},
                        {bx, y1 + wall, bz, 0f}, {ax, y0 + wall, az, 0f}};
                for (int k : new int[]{0, 1, 2, 3, 3, 2, 1, 0}) {
                    vc.addVertex(m, q[k][0], q[k][1], q[k][2]).setColor(0.75F, 0.3F, 1.0F, q[k][3]);
                }
            }
        }
    }

    /** A deterministic pseudo-random value in [0, 1) for the given index. */
    private static float hash(int i) {
        // Multiply, xor-shift, multiply, xor-shift: the same index always gives the same value, so
        // every shaft keeps its angle, distance and height from frame to frame and between
        // clients. Only the low 24 bits are kept, so dividing by 2^24 gives a value in [0, 1) that
        // can never reach 1.
        int x = i * -1640531535;
        x ^= x >>> 15; x *= -2048144777; x ^= x >>> 13;
        return (x & 0xFFFFFF) / (float) 0x1000000;
    }
}
