package com.melmelix.watcher.client;

import com.melmelix.watcher.WatcherNet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

/**
 * Registered on the client bus only, so none of this runs on a dedicated server.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class MindRipPose {

    /* Phase boundaries in elapsed ticks. */
    static final float KNEEL = 25f;
    static final float REACH = 70f;
    static final float GRIP = 95f;
    static final float RIP = 110f;
    static final float HOLD = 135f;
    static final float END = 150f;

    private MindRipPose() {}

    /**
     * Returns elapsed time in ticks (50 ms each), clamped to the rip's length rip[1]; -1 when no
     * rip is known for the entity or the entry has expired.
     */
    static float time(LivingEntity e) {
        long[] rip = WatcherNet.RIPS.get(e.getId());
        if (rip == null) return -1f;
        long elapsed = System.currentTimeMillis() - rip[0];
        // Entries are dropped a full second after their length runs out, so the last pose can
        // settle before the map forgets them.
        if (elapsed > rip[1] + 1000L) {
            WatcherNet.RIPS.remove(e.getId());
            return -1f;
        }
        // Example: 3,000 ms elapsed of a 7,500 ms rip gives 60 ticks, inside the reach phase.
        return Math.min(elapsed, rip[1]) / 50f;
    }

    public static void animate(HumanoidModel<?> m, LivingEntity e, float age) {
        if (!(e instanceof Player)) return;
        float t = time(e);
        if (t < 0f) return;

        /* Eased blend so the pose eases in and out. */
        float k;
        // Blend weight k ramps 0 to 1 over the kneel, holds at 1, then falls back to 0 between
        // HOLD and END.
        if (t < KNEEL)   k = ease(t / KNEEL);
        else if (t > HOLD) k = 1f - ease((t - HOLD) / (END - HOLD));
        else             k = 1f;
        // Near-zero weight would leave the vanilla pose untouched anyway, so the work is skipped.
        if (k <= 0.001f) return;

        // A small tremor runs only between REACH and RIP, the straining part of the dig.
        float quake = (t > REACH && t < RIP) ? Mth.sin(age * 2.3f) * 0.04f : 0f;

        /* Drop the whole body from standing to a half-kneel. */
        m.body.y = Mth.lerp(k, m.body.y, 3.2f);
        m.head.y = Mth.lerp(k, m.head.y, 4.2f);
        m.rightArm.y = Mth.lerp(k, m.rightArm.y, 5.2f);
        m.leftArm.y = Mth.lerp(k, m.leftArm.y, 5.2f);
        m.rightLeg.y = Mth.lerp(k, m.rightLeg.y, 12.2f);
        m.leftLeg.y = Mth.lerp(k, m.leftLeg.y, 12.2f);
        /* Legs come forward so they sit under a kneel, not straight down. */
        m.rightLeg.z = Mth.lerp(k, m.rightLeg.z, 4.0f);
        m.leftLeg.z = Mth.lerp(k, m.leftLeg.z, 4.0f);
        /* One leg forward, the other back: a kneeling stance. */
        set(m.rightLeg, k, 0.55f, 0f, 0.08f);
        set(m.leftLeg, k, -0.8f, -0.1f, -0.05f);

        /* Hunch forward while digging; rear back as the rip lifts. */
        float hunch;
        if (t < REACH) hunch = 0.35f + 0.25f * ease((t - KNEEL) / (REACH - KNEEL));
        else if (t < RIP) hunch = 0.60f - 0.90f * ease((t - GRIP) / (RIP - GRIP));
        else hunch = -0.30f + 0.30f * ease((t - RIP) / (HOLD - RIP));
        // The floor of -0.30 caps how far the body can rear back, whatever the phase curve gives.
        m.body.xRot = Mth.lerp(k, m.body.xRot, Math.max(-0.30f, hunch) + quake * 0.5f);
        m.head.xRot = Mth.lerp(k, m.head.xRot, t < RIP ? 0.55f : -0.25f);

        /* Arms: reach down, then the right arm snaps overhead during the
         * rip while the left falls back, and the right lowers at the end. */
        float raise = t < KNEEL ? 0f : ease((t - KNEEL) / (REACH - KNEEL));
        float strain = t < GRIP ? 0f : ease((t - GRIP) / (RIP - GRIP));
        float limp = t < HOLD ? 0f : ease((t - HOLD) / (END - HOLD));
        float lift = -1.15f * raise;
        // Once HOLD passes, limp pulls the raised right arm from -2.75 down to -0.5 radians.
        float r = Mth.lerp(strain, lift + quake, -2.75f) * (1f - limp) + (-0.5f) * limp;
        float l = Mth.lerp(strain, lift - quake, -0.35f);
        set(m.rightArm, k, r, -0.12f * raise * (1f - strain), 0.12f + 0.10f * strain);
        set(m.leftArm, k, l, 0.12f * raise * (1f - strain), -0.12f - 0.25f * strain);
    }

    /**
     * Each rotation moves k of the way from the model's current value, so at k = 0.5 the part sits
     * halfway between the vanilla and the scripted pose.
     */
    private static void set(ModelPart p, float k, float x, float y, float z) {
        p.xRot = Mth.lerp(k, p.xRot, x);
        p.yRot = Mth.lerp(k, p.yRot, y);
        p.zRot = Mth.lerp(k, p.zRot, z);
    }

    /**
     * Smoothstep with the input clamped, so out-of-phase times give 0 or 1 instead of
     * overshooting.
     */
    private static float ease(float x) {
        x = Mth.clamp(x, 0f, 1f);
        return x * x * (3f - 2f * x);
    }

    @SubscribeEvent
    public static void onRenderPlayer(RenderPlayerEvent.Pre e) {
        /* While the local player is part of a rip, other players who are
         * also part of one are not drawn. This fires for every player each
         * frame, so the empty case is guarded first. */
        Minecraft mc = Minecraft.getInstance();
        Player self = mc.player;
        Player other = e.getEntity();
        // The local player is never hidden from their own view.
        if (self == null || other == self || WatcherNet.RIPS.isEmpty()) return;
        if (WatcherNet.RIPS.containsKey(self.getId())
                && WatcherNet.RIPS.containsKey(other.getId())) {
            // Only players who are both in a rip are hidden; everyone else still renders normally.
            e.setCanceled(true);
        }
    }

}
