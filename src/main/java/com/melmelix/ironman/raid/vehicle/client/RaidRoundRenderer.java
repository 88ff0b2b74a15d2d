package com.melmelix.ironman.raid.vehicle.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LowPerf;
import com.melmelix.ironman.raid.vehicle.RaidRoundEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * A bare tracer streak for {@link RaidRoundEntity}: a luminous slash aligned
 * with the round's motion, whose length grows with speed and age up to a cap.
 *
 * <p>Nothing textured is drawn — the streak is a crossed pair of tapered ribbons
 * around a bright core, drawn through {@link VehicleGlow}.
 */
public class RaidRoundRenderer extends EntityRenderer<RaidRoundEntity> {
    public RaidRoundRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public boolean shouldRender(RaidRoundEntity e, Frustum frustum, double x, double y, double z) {
        // The box expands back along the velocity so the streak trailing behind
        // the round is not culled.
        return e.shouldRenderAtSqrDistance(e.distanceToSqr(x, y, z))
                && frustum.isVisible(e.getBoundingBox().expandTowards(e.velocity().scale(-1.0)).inflate(0.5));
    }

    @Override
    public void render(RaidRoundEntity e, float yaw, float partial,
                       PoseStack pose, MultiBufferSource buffer, int light) {
        Vec3 motion = e.velocity();
        // A nearly still round has no direction to aim along, and atan2 of zeros would give an
        // arbitrary heading.
        if (motion.lengthSqr() < 1.0e-6) {
            return;
        }

        boolean warhead = e.kind() == 1;
        // Tracer length grows with speed and age, capped per round kind.
        float speed = (float) motion.length();
        // Example: at 1.5 blocks per tick a plain round reaches its 4.5 cap after 3 ticks, so a
        // fresh round starts short.
        float length = Math.min(warhead ? 3.0f : 4.5f, (e.tickCount + partial) * speed);
        // Shells get a wider streak and core.
        float width = warhead ? 0.16f : 0.08f;
        float core = warhead ? 0.07f : 0.035f;
        // Green and blue differ by kind while red is always 255, so warheads read more orange.
        int red = 255, green = warhead ? 150 : 214, blue = warhead ? 60 : 110;

        // The flag is read once outside the lambda so both passes in a frame agree.
        boolean baked = LowPerf.on();

        pose.pushPose();
        // Orient local +Z to the travel direction.
        pose.mulPose(Axis.YP.rotation((float) Mth.atan2(motion.x, motion.z)));
        // Pitch uses the horizontal length, so a straight-up shot gives -90 degrees instead of
        // dividing by zero.
        pose.mulPose(Axis.XP.rotation((float) -Mth.atan2(motion.y,
                Math.sqrt(motion.x * motion.x + motion.z * motion.z))));

        VehicleGlow.glow(pose, buffer, (pose2, vc) -> {
            // Low-performance mode keeps the pale core and drops the coloured halo.
            if (!baked) {
                streak(vc, pose2, length, width, red, green, blue, 0x78);
            }
            // The core is 0.85 of the length so the coloured halo tail shows past it.
            streak(vc, pose2, length * 0.85f, core, 0xFF, 0xFA, 0xE1, 0xF0);
        });
        pose.popPose();
    }

    /** A tapered cross: two ribbons, so the streak is visible from every angle. */
    private static void streak(VertexConsumer vc, Matrix4f pose, float length, float wide,
                               int red, int green, int blue, int alpha) {
        // The ribbons run along -Z, so the streak trails behind the travel direction set by the
        // pose.
        quad(vc, pose, -wide, 0, 0, wide, 0, 0, wide, 0, -length, -wide, 0, -length, red, green, blue, alpha);
        quad(vc, pose, 0, -wide, 0, 0, wide, 0, 0, wide, -length, 0, -wide, -length, red, green, blue, alpha);
    }

    private static void quad(VertexConsumer vc, Matrix4f pose,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz,
                             int red, int green, int blue, int alpha) {
        // Integer division: alpha 0x78 (120) fades to 20, and 0xF0 (240) fades to 40.
        int tail = alpha / 6;
        // Both windings, with the trailing edge faded to a sixth of the alpha.
        vc.addVertex(pose, ax, ay, az).setColor(red, green, blue, alpha);
        vc.addVertex(pose, bx, by, bz).setColor(red, green, blue, alpha);
        vc.addVertex(pose, cx, cy, cz).setColor(red, green, blue, tail);
        vc.addVertex(pose, dx, dy, dz).setColor(red, green, blue, tail);
        // The second winding repeats the vertices in reverse so the ribbon shows from both sides
        // whatever the culling state.
        vc.addVertex(pose, dx, dy, dz).setColor(red, green, blue, tail);
        vc.addVertex(pose, cx, cy, cz).setColor(red, green, blue, tail);
        vc.addVertex(pose, bx, by, bz).setColor(red, green, blue, alpha);
        vc.addVertex(pose, ax, ay, az).setColor(red, green, blue, alpha);
    }

    @Override
    public ResourceLocation getTextureLocation(RaidRoundEntity e) {
        // A plain white texture is returned only to meet the contract; the streak itself samples
        // no texture.
        return MelmeLixMod.id("textures/misc/white.png");
    }
}
