/*
 * Draws the beam dummy as a player model and adds its light effects on top. render draws the beam
 * when beam() is non-zero, otherwise the charge glow while charging() is positive. The beam's
 * length is limited by RANGE, the rival's distance, the advancing front, terrain and any BeamCut
 * interception, and it is drawn as three camera-facing ribbons with flares at both ends. All
 * effect geometry is made relative to the interpolated body position, since the entity pose matrix
 * is already centred on the entity. Model raises the arms from the same beam and charging state.
 */
package com.melmelix.npc.beam.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.npc.beam.BeamNpcEntity;
import com.melmelix.power.BeamCut;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Renders the beam dummy with the player model and draws its beam from the hand, or the glow of
 * its charge-up.
 */
public class BeamNpcRenderer extends HumanoidMobRenderer<BeamNpcEntity, PlayerModel<BeamNpcEntity>> {

    private static final ResourceLocation SKIN =
            MelmeLixMod.id("textures/entity/npc/beam_dummy.png");

    /** Longest beam drawn; terrain can stop it sooner. */
    private static final double RANGE = 48.0D;

    public BeamNpcRenderer(EntityRendererProvider.Context context) {
        // This bakes the vanilla player layer with the wide-arm model (slim is false) and a 0.5
        // shadow radius.
        super(context, new Model(context.bakeLayer(ModelLayers.PLAYER)), 0.5f);
    }

    @Override
    public ResourceLocation getTextureLocation(BeamNpcEntity entity) {
        return SKIN;
    }

    @Override
    public boolean shouldRender(BeamNpcEntity e, Frustum frustum,
                                double x, double y, double z) {
        // The beam is long; never cull the dummy while it fires or is still charging.
        return e.beam() != 0 || e.charging() > 0 || super.shouldRender(e, frustum, x, y, z);
    }

    @Override
    public void render(BeamNpcEntity e, float yaw, float partial, PoseStack pose,
                       MultiBufferSource source, int light) {
        // The body is drawn first; the effects then go into the separate lightning buffer. A
        // positive charging value is ignored while beam is non-zero.
        super.render(e, yaw, partial, pose, source, light);
        int beam = e.beam();
        if (beam != 0) {
            beam(e, beam, partial, pose, source);
        } else if (e.charging() > 0) {
            charge(e, partial, pose, source);
        }
    }

    /** The charge-up: a bright core forming at the dummy's hand, swelling as the wind-up completes. */
    private static void charge(BeamNpcEntity e, float partial, PoseStack pose, MultiBufferSource source) {
        Minecraft mc = Minecraft.getInstance();
        Vec3 camera = mc.gameRenderer.getMainCamera().getPosition();
        Vec3 body = e.getPosition(partial);
        Vec3 eye = e.getEyePosition(partial);
        Vec3 look = e.getViewVector(partial);
        float bodyYaw = Mth.rotLerp(partial, e.yBodyRotO, e.yBodyRot) * Mth.DEG_TO_RAD;
        // side is the horizontal unit vector to the body's right. For example, yaw 0 (facing +Z)
        // gives (-1, 0, 0), which matches the arm that Model raises.
        Vec3 side = new Vec3(-Mth.cos(bodyYaw), 0.0D, -Mth.sin(bodyYaw));
        // The hand point is 0.3 below the eye, 0.36 to the side and 0.75 forward along the look
        // vector; beam uses the same point for kinds other than 3.
        Vec3 hand = eye.subtract(0.0D, 0.3D, 0.0D).add(side.scale(0.36D)).add(look.scale(0.75D));
        // charging() is read as ticks remaining, so progress climbs from 0 to 1 over the last 10
        // ticks. For example, charging 5 at partial 0 gives 1 - 5/10 = 0.5, and any value of 10 or
        // more clamps to 0.
        float progress = Mth.clamp(1.0F - (e.charging() - partial) / 10.0F, 0.0F, 1.0F);
        float time = e.tickCount + partial;
        // The glow swells and shrinks by up to 15%, and the wobble speeds up from 1.5 to 4.5
        // radians per tick as progress rises.
        float pulse = 1.0F + 0.15F * Mth.sin(time * (1.5F + 3.0F * progress));
        VertexConsumer vc = source.getBuffer(RenderType.lightning());
        Matrix4f m = pose.last().pose();
        // The blue outer glow grows from radius 0.25 to 1.0; the white core below grows from 0.10
        // to 0.45 and is more opaque.
        flare(vc, m, body, camera, hand, (0.25F + 0.75F * progress) * pulse, new float[]{0.60F, 0.85F, 1.0F}, 0.5F);
        flare(vc, m, body, camera, hand, (0.10F + 0.35F * progress) * pulse, new float[]{1.0F, 1.0F, 1.0F}, 0.9F);
    }

    private static void beam(BeamNpcEntity e, int kind, float partial, PoseStack pose,
                             MultiBufferSource source) {
        Minecraft mc = Minecraft.getInstance();
        Vec3 camera = mc.gameRenderer.getMainCamera().getPosition();
        Vec3 body = e.getPosition(partial);
        Vec3 eye = e.getEyePosition(partial);
        Vec3 look = e.getViewVector(partial);
        float bodyYaw = Mth.rotLerp(partial, e.yBodyRotO, e.yBodyRot) * Mth.DEG_TO_RAD;
        Vec3 side = new Vec3(-Mth.cos(bodyYaw), 0.0D, -Mth.sin(bodyYaw));
        Vec3 from = kind == 3
                ? eye.subtract(0.0D, 0.5D, 0.0D).add(look.scale(0.3D))   // from under the jaw
                : eye.subtract(0.0D, 0.3D, 0.0D).add(side.scale(0.36D)).add(look.scale(0.75D));

        Entity target = e.rival();
        // With a rival, the beam stops half a block past the eye-to-eye distance, so a rival 10
        // blocks away gives 10.5. Without one it runs up to RANGE.
        double maxLen = target == null
                ? RANGE
                : Math.min(RANGE, target.getEyePosition(partial).distanceTo(eye) + 0.5D);
        float with = e.front();
        // A negative front means no front cap. The 4 * partial term eases the cap at 4 blocks per
        // tick between updates, so front 12 at partial 0.5 caps at 14.
        if (with >= 0.0F) {
            // Cap the length at the beam's advancing front, eased forward within the tick.
            maxLen = Math.min(maxLen, with + 4.0D * partial);
        }
        // The end point follows the eye's look line while drawing starts at from, so the ribbon
        // joins the hand to a point on the eye line.
        Vec3 raw = eye.add(look.scale(maxLen));
        // The clip tests block colliders only and ignores fluids, so water does not stop the beam;
        // the dummy itself is the context entity.
        BlockHitResult hit = e.level().clip(new ClipContext(
                eye, raw, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e));
        Vec3 end = hit.getType() == HitResult.Type.MISS ? raw : hit.getLocation();

        // Whatever BeamCut finds in the way cuts the beam short at that point.
        BeamCut.Cut chain = BeamCut.intercept(e.level(), eye, end, e);
        // chain is null when nothing intercepts, and the terrain or range end then stands.
        if (chain != null) {
            end = chain.point();
        }

        VertexConsumer vc = source.getBuffer(RenderType.lightning());
        Matrix4f m = pose.last().pose();
        float time = e.tickCount + partial;
        // surge scales every width and the end flares by up to 12%.
        float surge = 1.0F + 0.12F * Mth.sin(time * 1.3F);

        // Core, body and outer aura.
        float[] widths = switch (kind) {
            case 3 -> new float[]{0.12F, 0.28F, 0.55F};
            case 4 -> new float[]{0.05F, 0.12F, 0.24F};
            default -> new float[]{0.07F, 0.18F, 0.38F};
        };
        float[] alphas = {0.9F, 0.55F, 0.22F};
        // Each layer is split into 12 segments so colour can vary along the length. Only kind 5
        // actually changes with position, but every kind takes the same path.
        int segments = 12;
        for (int layer = 0; layer < widths.length; layer++) {
            for (int i = 0; i < segments; i++) {
                float t0 = i / (float) segments;
                float t1 = (i + 1) / (float) segments;
                Vec3 p0 = from.lerp(end, t0);
                Vec3 p1 = from.lerp(end, t1);
                float[] c0 = colour(kind, layer, time, t0);
                float[] c1 = colour(kind, layer, time, t1);
                float width = widths[layer] * surge;
                // Both ends of a segment get the same width, so each layer is a uniform strip; the
                // layers are drawn core first.
                quad(vc, m, body, camera, p0, p1, width, width, c0, c1, alphas[layer]);
            }
        }
        // Muzzle bloom where it leaves the hand, and a flash on whatever it strikes.
        float[] core = colour(kind, 1, time, 0.0F);
        flare(vc, m, body, camera, from, 0.30F * surge, core, 0.8F);
        float[] flash = colour(kind, 1, time, 1.0F);
        // A CLASH cut draws three stacked flares; any other cut, or no cut, gets the two smaller
        // end flares.
        if (chain != null && chain.kind() == BeamCut.Kind.CLASH) {
            // A clash: a larger, throbbing burst at the meeting point.
            float burst = 1.0F + 0.18F * Mth.sin(time * 2.1F) + 0.08F * Mth.sin(time * 5.3F);
            flare(vc, m, body, camera, end, 1.9F * burst, new float[]{0.85F, 0.90F, 1.0F}, 0.35F);
            flare(vc, m, body, camera, end, 1.15F * burst, new float[]{1.0F, 1.0F, 1.0F}, 0.7F);
            flare(vc, m, body, camera, end, 0.60F * burst, new float[]{1.0F, 1.0F, 1.0F}, 1.0F);
        } else {
            flare(vc, m, body, camera, end, 0.90F * surge, flash, 0.7F);
            flare(vc, m, body, camera, end, 0.40F * surge, new float[]{1.0F, 1.0F, 1.0F}, 0.9F);
        }
    }

    /** The beam's colour at one point of one layer; the innermost layer is washed towards white. */
    private static float[] colour(int kind, int layer, float time, float t) {
        float[] c = switch (kind) {
            case 5 -> {
                // The hue scrolls with time and shifts 0.8 of the colour wheel along the beam. The
                // double modulo maps negative remainders into 0..1, so -0.3 becomes -0.3 + 1 =
                // 0.7.
                int rgb = Mth.hsvToRgb((((time * 0.025F - t * 0.8F) % 1.0F) + 1.0F) % 1.0F, 0.65F, 1.0F);
                // This unpacks the 0xRRGGBB int into three channels from 0 to 1.
                yield new float[]{((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f};
            }
            case 4 -> new float[]{0.62F, 0.90F, 1.0F};
            case 3 -> new float[]{0.55F, 0.85F, 1.0F};
            default -> new float[]{0.72F, 0.32F, 1.0F};
        };
        // Layer 0 maps each channel into 0.75..1.0, so the default purple (0.72, 0.32, 1.0)
        // becomes (0.93, 0.83, 1.0).
        if (layer == 0) {
            // The core keeps the hue but washes towards white.
            return new float[]{0.75F + c[0] * 0.25F, 0.75F + c[1] * 0.25F, 0.75F + c[2] * 0.25F};
        }
        return c;
    }

    /** A flat ribbon between two points, oriented to face the camera. */
    private static void quad(VertexConsumer vc, Matrix4f m, Vec3 origin, Vec3 camera,
                             Vec3 p0, Vec3 p1, float w0, float w1, float[] c0, float[] c1, float a) {
        Vec3 along = p1.subtract(p0);
        Vec3 toward = p0.add(p1).scale(0.5D).subtract(camera);
        // Crossing the segment direction with the camera-to-midpoint vector gives a width axis
        // perpendicular to both, so the strip faces the viewer.
        Vec3 side = along.cross(toward);
        // When the camera looks straight along the segment the cross product vanishes, and world
        // up is used instead of normalising a zero vector.
        side = side.lengthSqr() < 1.0e-8 ? new Vec3(0.0D, 1.0D, 0.0D) : side.normalize();
        Vec3 s0 = side.scale(w0);
        Vec3 s1 = side.scale(w1);
        // Points are shifted by origin (the body position) to match the entity-centred pose
        // matrix.
        Vec3 a0 = p0.subtract(origin);
        Vec3 a1 = p1.subtract(origin);
        // Each group of four vertices is one quad in the lightning type's quad mode.
        vertex(vc, m, a0.subtract(s0), c0, a);
        vertex(vc, m, a1.subtract(s1), c1, a);
        vertex(vc, m, a1.add(s1), c1, a);
        vertex(vc, m, a0.add(s0), c0, a);
        // Both sides, so a grazing view never loses the ribbon.
        vertex(vc, m, a0.add(s0), c0, a);
        vertex(vc, m, a1.add(s1), c1, a);
        vertex(vc, m, a1.subtract(s1), c1, a);
        vertex(vc, m, a0.subtract(s0), c0, a);
    }

    /** A little camera-facing starburst: bright at its core, fading to nothing at the rim. */
    private static void flare(VertexConsumer vc, Matrix4f m, Vec3 origin, Vec3 camera,
                              Vec3 at, float radius, float[] c, float peak) {
        Vec3 toward = camera.subtract(at);
        // If the camera sits on the point there is no direction to face, so nothing is drawn.
        if (toward.lengthSqr() < 1.0e-6) {
            return;
        }
        toward = toward.normalize();
        // The helper axis switches to X when the view is nearly vertical, so its cross product
        // with toward stays far from zero.
        Vec3 helper = Math.abs(toward.y) > 0.95D ? new Vec3(1.0D, 0.0D, 0.0D) : new Vec3(0.0D, 1.0D, 0.0D);
        Vec3 ax = helper.cross(toward).normalize();
        // ax and ay span the plane facing the camera, and the rim points are laid out in it.
        Vec3 ay = toward.cross(ax).normalize();
        Vec3 c0 = at.subtract(origin);
        // There are 14 wedges, each a quad with the centre repeated, so it forms a triangle fading
        // from peak alpha at the centre to 0 at the rim.
        int points = 14;
        for (int i = 0; i < points; i++) {
            float a0 = Mth.TWO_PI * i / points;
            float a1 = Mth.TWO_PI * (i + 1) / points;
            Vec3 e0 = c0.add(ax.scale(Mth.cos(a0) * radius)).add(ay.scale(Mth.sin(a0) * radius));
            Vec3 e1 = c0.add(ax.scale(Mth.cos(a1) * radius)).add(ay.scale(Mth.sin(a1) * radius));
            vertex(vc, m, c0, c, peak);
            vertex(vc, m, e0, c, 0.0F);
            vertex(vc, m, e1, c, 0.0F);
            vertex(vc, m, c0, c, peak);
            // Both sides, so it shows from either direction.
            vertex(vc, m, c0, c, peak);
            vertex(vc, m, e1, c, 0.0F);
            vertex(vc, m, e0, c, 0.0F);
            vertex(vc, m, c0, c, peak);
        }
    }

    private static void vertex(VertexConsumer vc, Matrix4f m, Vec3 p, float[] c, float alpha) {
        // Each vertex gets only position and colour, which is all the lightning vertex format
        // carries.
        vc.addVertex(m, (float) p.x, (float) p.y, (float) p.z).setColor(c[0], c[1], c[2], alpha);
    }

    /** The player model, with the aim arm raised in step with the held beam. */
    static final class Model extends PlayerModel<BeamNpcEntity> {
        Model(ModelPart root) {
            super(root, false);
        }

        @Override
        public void setupAnim(BeamNpcEntity e, float limbSwing, float limbSwingAmount,
                              float age, float headYaw, float headPitch) {
            // Limb swing is passed as zero, so the dummy never shows a walking swing.
            super.setupAnim(e, 0, 0, age, headYaw, headPitch);
            int beam = e.beam();
            // Head pitch is converted to radians and added to -HALF_PI, so pitch 0 points the arm
            // straight forward and tilting the head tilts the aim.
            float pitch = headPitch * Mth.DEG_TO_RAD;
            // Kind 3 takes precedence over the aim pose and matches the beam that starts under the
            // jaw.
            if (beam == 3) {
                // Both arms raised and spread.
                rightArm.xRot = 0.35F;
                leftArm.xRot = 0.35F;
                rightArm.zRot = 0.35F;
                leftArm.zRot = -0.35F;
            } else if (beam != 0 || e.charging() > 0) {
                // Right arm thrust forward along the look direction while firing or charging.
                rightArm.xRot = -Mth.HALF_PI + pitch;
                rightArm.yRot = head.yRot;
                rightArm.zRot = 0.0F;
            }
            // The sleeves copy the arms after the overrides; otherwise the outer skin layer would
            // stay in the pose from before them.
            rightSleeve.copyFrom(rightArm);
            leftSleeve.copyFrom(leftArm);
        }
    }
}
