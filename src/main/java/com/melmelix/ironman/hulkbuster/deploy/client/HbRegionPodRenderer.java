/*
 * Draws one region pod each frame from the entity's continuous clock. It places the pod in
 * body-local space, either at its popped-out offset or on its flight curve, and tips local up onto
 * the flame axis. It then draws the armour region, the sealing shell and, once burning, a booster
 * plume. A shared per-entity animator keeps the armour rig in the parked pose.
 */
package com.melmelix.ironman.hulkbuster.deploy.client;

import com.melmelix.ironman.hulkbuster.HulkbusterAction;
import com.melmelix.ironman.hulkbuster.client.HbPodDraw;
import com.melmelix.ironman.hulkbuster.client.HulkbusterAnimator;
import com.melmelix.ironman.hulkbuster.deploy.HbRegion;
import com.melmelix.ironman.hulkbuster.deploy.HbRegionPodEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class HbRegionPodRenderer extends EntityRenderer<HbRegionPodEntity> {

    /**
     * Per-pod animators keyed by entity id; entries for entities no longer in
     * the level are pruned once the map grows past 24.
     */
    private static final Map<Integer, HulkbusterAnimator> ANIMS = new HashMap<>();

    public HbRegionPodRenderer(EntityRendererProvider.Context context) {
        super(context);
        // No shadow is cast at the entity position, since the pod is drawn away from it.
        this.shadowRadius = 0.0F;
    }

    @Override
    public ResourceLocation getTextureLocation(HbRegionPodEntity entity) {
        return HbPodDraw.POD;
    }

    @Override
    public void render(HbRegionPodEntity e, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        // On the client this is the extrapolated clock plus the partial tick, and every phase
        // function below reads it.
        float t = e.time(partial);
        HbRegion r = e.region();
        HulkbusterAnimator anim = ANIMS.computeIfAbsent(e.getId(), id -> new HulkbusterAnimator());
        // The prune checks ids against this entity's level, and it runs on every render while 25
        // or more pods are still tracked.
        if (ANIMS.size() > 24) ANIMS.keySet().removeIf(id -> e.level().getEntity(id) == null);
        HulkbusterAnimator.Input in = new HulkbusterAnimator.Input();
        /* Drive the rig in the parked pose, clocked by the entity's tick count. */
        in.ageTicks = e.tickCount + partial;
        in.onGround = true;
        in.action = HulkbusterAction.PARKED.ordinal();
        in.actionTicks = e.tickCount + partial;
        in.bodyYaw = e.suitYaw();
        anim.update(in);

        float seal = e.seal(t);
        float k = e.fly(t);
        Vec3 axis = e.axis(t);

        Vec3 at;
        // A positive flight fraction means ignition has passed. Before that the pod sits at its
        // pop offset, which reaches POP_DIST along the region's fan once pop() saturates.
        if (k > 0.0F) {
            at = e.path(k);
        } else {
            float p = e.pop(t) * HbRegionPodEntity.POP_DIST;
            at = new Vec3(r.cx + r.fanX * p, r.cy + r.fanY * p, r.cz + r.fanZ * p);
        }

        pose.pushPose();
        // Order matters: yaw first so the body-local offset turns with the suit, then the
        // translation, then the axis rotation about the pod's own centre.
        pose.mulPose(Axis.YP.rotationDegrees(180.0F - e.suitYaw()));
        pose.translate(at.x, at.y, at.z);
        pose.mulPose(new Quaternionf().rotationTo(0.0F, 1.0F, 0.0F,
                (float) axis.x, (float) axis.y, (float) axis.z));
        pose.pushPose();
        // Undoes the region centre so region and shell geometry, positioned around the suit
        // origin, lands on the point translated to above.
        pose.translate(-r.cx, -r.cy, -r.cz);
        if (seal < 0.98F) {
            // The armour region shows until the shell has almost sealed.
            HbPodDraw.region(
                    pose, buffers, light, anim, r, 0, seal < 0.4F);
        }
        float burn = e.burn(t);
        HbPodDraw.shell(pose, buffers, light,
                r.cx, r.cy, r.cz, r.sx, r.sy, r.sz,
                1.0F - seal, seal, true, burn);
        pose.popPose();

        if (burn > 0.02F) {
            // One centred booster plume behind the shell, longer with speed.
            float tail = r.sy * 0.5F + 0.1F + Math.min(r.sx, r.sz) * 0.5F * 0.42F + 0.08F;
            // This is the chord over the next 0.01 of flight times 100. It falls towards zero as k
            // nears 1, because the lookahead clamps there.
            float speed = k > 0.0F
                    ? (float) e.path(Math.min(1.0F, k + 0.01F)).distanceTo(e.path(k)) * 100.0F : 0.0F;
            // With burn 1 and speed 150, the third size argument is 0.6 + 1.2 + min(2, 3) = 3.8
            // and the fourth is 0.22. The plume points along local -Y, opposite the flame axis.
            HbPodDraw.jet(pose, buffers,
                    new Vector3f(0.0F, -tail, 0.0F), new Vector3f(0.0F, -1.0F, 0.0F),
                    0.6F + 1.2F * burn + Math.min(2.0F, speed * 0.02F), 0.16F + 0.06F * burn, burn);
        }

        pose.popPose();
        super.render(e, yaw, partial, pose, buffers, light);
    }

    @Override
    public boolean shouldRender(HbRegionPodEntity e, Frustum frustum,
                                double x, double y, double z) {
        return true; // the pod is drawn far from its entity position
    }
}
