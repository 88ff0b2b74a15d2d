/*
 * Poses a player with an entry in Ch6Net.ACTS by blending from one Ch6Shots pose to another over a
 * set duration. pose() turns the entry into 21 values: 19 blended pose fields, a blend weight and
 * a body yaw. animate() writes joint angles into a humanoid model, adding tremor, step and
 * breathing motion. onRenderPre lifts and tilts the whole player through the pose stack, and
 * onRenderPost undoes that push, with PUSHED pairing the two by entity id.
 */
package com.melmelix.flashback.hellfire.ch6.client;

import com.melmelix.flashback.hellfire.Ch6Shots;
import com.melmelix.flashback.hellfire.ch6.Ch6Net;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

import org.joml.Quaternionf;

@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class BurnPose
{
    /**
     * Holds ids whose pose stack was pushed in the Pre handler, so the Post handler pops only for
     * those and the stack stays balanced.
     */
    private static final Set<Integer> PUSHED = new HashSet<>();

    private BurnPose()
    {
    }

    private static float[] pose(LivingEntity e)
    {
        if (Ch6Net.ACTS.isEmpty() || !(e instanceof Player))
        {
            return null;
        }

        // Entry layout as read here: [0] target act, [1] previous act, [2] start time in ms, [3]
        // duration in ms, [4] target yaw, [5] start yaw; an act of 0 or less means no pose.
        double[] a = Ch6Net.ACTS.get(e.getUUID());

        if (a == null)
        {
            return null;
        }

        int act = (int) a[0];
        int before = (int) a[1];
        // Started 500 ms ago with a 1000 ms duration gives k = 0.5; the max(1, ...) keeps a zero
        // duration from dividing by zero.
        float k = (float)((System.currentTimeMillis() - a[2])
            / Math.max(1, a[3]));

        // A finished blend toward no pose drops the entry; an entry with a positive act stays and
        // holds its final pose.
        if (k >= 1F && act <= 0)
        {
            Ch6Net.ACTS.remove(e.getUUID());
            return null;
        }

        k = Mth.clamp(k, 0F, 1F);
        // Smoothstep easing, so k = 0.25 becomes 0.15625 and the blend starts and ends slowly.
        k = k * k * (3F - 2F * k);

        // When one side has no act, both ends use the other act, so the pose holds still and only
        // the weight changes.
        float[] from = Ch6Shots.pose(before > 0 ? before : act);
        float[] to = Ch6Shots.pose(act > 0 ? act : before);
        float[] out = new float[21];

        for (int i = 0; i < 19; i++)
        {
            out[i] = Mth.lerp(k, from[i], to[i]);
        }

        // Weight fades out when leaving a pose, fades in when entering one from none, and stays 1
        // between two acts.
        out[19] = act <= 0 ? 1F - k
            : (before <= 0 ? k : 1F);
        // rotLerp turns the short way around the circle.
        out[20] = Mth.rotLerp(k, (float) a[5], (float) a[4]);

        return out;
    }

    public static boolean acting(LivingEntity e)
    {
        return !Ch6Net.ACTS.isEmpty()
            && Ch6Net.ACTS.containsKey(e.getUUID());
    }

    public static void animate(HumanoidModel<?> m, LivingEntity e, float age)
    {
        // Returns without changes when age is zero or less.
        if (age <= 0F)
        {
            return;
        }

        float[] q = pose(e);

        if (q == null)
        {
            return;
        }

        float w = q[19];
        float tr = q[17];
        float step = q[18];
        // Two mixed-frequency jitters scaled by the tremor field, plus a step sway and a slow head
        // heave.
        float j1 = (Mth.sin(age * 2.9F) * 0.6F + Mth.sin(age * 4.7F + 1.3F) * 0.4F) * tr;
        float j2 = (Mth.sin(age * 3.4F + 0.7F) * 0.6F + Mth.sin(age * 5.3F) * 0.4F) * tr;
        float walk = Mth.sin(age * 0.42F) * step;
        float heave = Mth.sin(age * 0.16F) * 0.04F;

        part(m.head, w, q[0] + j1 * 0.06F + heave, j2 * 0.05F, 0F);
        part(m.rightArm, w, q[3] + j1 * 0.1F, q[4], q[5] + j2 * 0.06F);
        part(m.leftArm, w, q[6] + j2 * 0.1F, q[7], q[8] - j1 * 0.06F);
        part(m.rightLeg, w, q[9] + walk + j2 * 0.02F, 0F, q[11]);
        part(m.leftLeg, w, q[12] - walk + j1 * 0.02F, 0F, q[14]);
        // The body is pulled toward zero rotation as the weight grows.
        part(m.body, w, 0F, 0F, 0F);
        // Copied after the head is set so the hat layer follows it.
        m.hat.copyFrom(m.head);
    }

    private static void part(ModelPart p, float w, float x, float y, float z)
    {
        // A weight of 0 keeps the angles already on the model and a weight of 1 replaces them with
        // the target.
        p.xRot = Mth.lerp(w, p.xRot, x);
        p.yRot = Mth.lerp(w, p.yRot, y);
        p.zRot = Mth.lerp(w, p.zRot, z);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderPre(RenderPlayerEvent.Pre event)
    {
        Player p = event.getEntity();
        float[] q = pose(p);

        if (q == null)
        {
            return;
        }

        float w = q[19];
        float yaw = q[20];

        // Yaw is pinned only past half weight, so during a fade the body keeps its own facing
        // until the pose dominates.
        if (w > 0.5F)
        {
            p.yBodyRot = yaw;
            p.yBodyRotO = yaw;
            p.yHeadRot = yaw;
            p.yHeadRotO = yaw;
        }

        float lie = q[15] * w;
        float lift = q[16] * w;
        float age = p.tickCount + event.getPartialTick();
        float tr = q[17] * w;

        // Adds a slow sway and a tremor-scaled shake to the lean angle.
        lie += Mth.sin(age * 0.16F) * 0.02F * w
            + Mth.sin(age * 3.1F) * 0.012F * tr;

        event.getPoseStack().pushPose();
        // Recorded right after the push so the Post handler pops exactly once.
        PUSHED.add(p.getId());

        // The axis (cos a, 0, sin a) is horizontal and at right angles to the facing direction, so
        // a lean of lie radians tips the body forward or back about the raised origin.
        float a = p.yBodyRot * (float) (Math.PI / 180D);
        float fx = -Mth.sin(a);
        float fz = Mth.cos(a);

        event.getPoseStack().translate(0F, lift, 0F);
        event.getPoseStack().mulPose(new Quaternionf().rotationAxis(lie,
            fz, 0F, -fx));
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderPost(RenderPlayerEvent.Post event)
    {
        // remove() is true only for an id pushed in Pre, so a player who got no push is never
        // popped.
        if (PUSHED.remove(event.getEntity().getId()))
        {
            event.getPoseStack().popPose();
        }
    }
}
