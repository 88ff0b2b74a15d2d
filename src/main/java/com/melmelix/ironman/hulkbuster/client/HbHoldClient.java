package com.melmelix.ironman.hulkbuster.client;

import com.melmelix.ironman.hulkbuster.HulkbusterAction;
import com.melmelix.ironman.hulkbuster.HulkbusterNet;
import com.melmelix.ironman.hulkbuster.anim.HbRig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

/**
 * Makes a held entity follow its pilot's hand on every client.
 *
 * The server only relays which entity is held, by whom and in which mode. Each frame the hold
 * point is computed from the pilot's animated rig (or the tracked hand point for modes 2/3) and
 * the held entity is drawn shifted there with a pose-stack offset, popped again after rendering.
 * Mode 5 pins the entity lying across the pilot's palm.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class HbHoldClient {

    private HbHoldClient() {}

    /** held entityId → (server pilotId, mode). */
    private record Hold(int pilot, int mode) {}
    private static final Map<Integer, Hold> HELD = new HashMap<>();
    /**
     * Entities whose pose was pushed in onPre, so onPost pops exactly once per push and never on a
     * stack it did not touch.
     */
    private static final Set<Integer> PUSHED = new HashSet<>();

    /** The server relays which entity is held and how; mode 0 releases it. */
    public static void receive(HulkbusterNet.HoldPayload p) {
        // Mode 0 is a release, never stored, so held() only reports entities with a live hold.
        if (p.mode() == 0) HELD.remove(p.entityId());
        else HELD.put(p.entityId(), new Hold(p.pilotId(), p.mode()));
    }

    public static boolean held(Entity e) { return HELD.containsKey(e.getId()); }

    /** World position to draw the held entity at, or null when it should stay where it is. */
    static Vec3 where(LivingEntity e, float partial) {
        Hold h = HELD.get(e.getId());
        if (h == null) return null;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return null;
        Entity pe = mc.level.getEntity(h.pilot());

        // Only follow while the pilot is known here and still piloting.
        HulkbusterPilotClient.State st = pe == null ? null : HulkbusterPilotClient.state(pe);
        // A pilot that is unknown here or no longer piloting leaves the entity drawn where it
        // really is.
        if (st == null || !st.piloting) return null;

        // Modes 2/3 follow the tracked hand point directly, pushed out in front of it.
        if ((h.mode() == 3 || h.mode() == 2) && pe instanceof Player pl) {
            Vec3 palm = HbHands.point(pl, h.mode() == 3 ? 1 : 0, partial);
            if (palm != null) {
                float yaw = HbHands.yaw(pl, partial) * Mth.DEG_TO_RAD;
                // Pushes the entity half its width plus 0.2 out in front of the palm, e.g. width
                // 0.6 gives 0.5 blocks.
                double out = e.getBbWidth() * 0.5 + 0.2;
                return palm.add(-Mth.sin(yaw) * out,
                        -e.getBbHeight() * 0.5,
                        Mth.cos(yaw) * out);
            }
            // No hand point this frame: fall back to the rig offset below.
        }

        HulkbusterAction a = HulkbusterAction.of(st.action);
        // Clamped at zero so a frame that lands before actionStart still samples the rig at its
        // first tick.
        float ticks = Math.max(0, pe.tickCount + partial - st.actionStart);
        float[] p;
        switch (h.mode()) {
            case 2 -> p = HbRig.fist(a, ticks, st.strength, true);
            case 3 -> p = HbRig.fist(a, ticks, st.strength, false);
            default -> p = HbRig.grip(a, ticks, st.strength);
        }
        if (p == null) return null;                       // leave it in place if the rig gives no point

        // Body axes from the pilot's body yaw (falling back to its view yaw), so the rig-local
        // offset lands relative to the way the suit faces.
        float yaw = Float.isNaN(st.anim.bodyYaw) ? pe.getYRot() : st.anim.bodyYaw;
        float yr = yaw * Mth.DEG_TO_RAD;
        // Yaw 0 gives forward (0, 1) on x and z, matching the game's convention that yaw 0 faces
        // +Z.
        double fx = -Mth.sin(yr), fz = Mth.cos(yr);   // forward
        // Right is forward turned a quarter turn, so forward (0, 1) gives right (-1, 0).
        double rx = -fz, rz = fx;   // right
        Vec3 root = pe.getPosition(partial);
        // Mode 4 hangs the entity lower under the hold point; the others centre it on the point.
        double drop = (h.mode() == 4) ? e.getBbHeight() * 0.9 : e.getBbHeight() * 0.5;
        // Rig point p is read as [forward, up, right] in blocks relative to the pilot's
        // interpolated position.
        return new Vec3(root.x + fx * p[0] + rx * p[2],
                root.y + p[1] - drop,
                root.z + fz * p[0] + rz * p[2]);
    }

    /** Mode 5: lay the held entity across the pilot's palm, rotated to the hand's heading, and
     *  keep its own body yaw on top. Returns whether a pose was pushed. */
    private static boolean pinned(RenderLivingEvent.Pre<?, ?> e, LivingEntity le, Hold h) {
        Minecraft mc = Minecraft.getInstance();
        Entity pe = mc.level == null ? null : mc.level.getEntity(h.pilot());
        if (!(pe instanceof Player pl)) return false;
        float partial = e.getPartialTick();
        Vec3 palm = HbHands.point(pl, 1, partial);
        if (palm == null) return false;

        float yaw = HbHands.yaw(pl, partial) * Mth.DEG_TO_RAD;
        double fx = -Mth.sin(yaw), fz = Mth.cos(yaw);
        double rx = -fz, rz = fx;                                      // hand's right

        // Shift along the hand's right by the entity's length so it lies across the palm,
        // and lift it by part of its width.
        Vec3 cur = le.getPosition(partial);
        double len = le.getBbHeight();
        double lift = le.getBbWidth() * 0.45;
        // With an entity height of 2, top is 1.05 + 0.24 = 1.29 and sink is -0.71, which moves it
        // to the hand's left.
        double top = 1.05f + 0.12 * len;
        double sink = top - len;
        Vec3 aim = new Vec3(
                palm.x + rx * sink, cur.y + lift, palm.z + rz * sink);
        Vec3 shift = aim.subtract(cur);
        // Leaving the pose stack untouched here means nothing is added to PUSHED, so onPost pops
        // nothing.
        if (shift.lengthSqr() > 36.0) return false;                    // give up past 6 blocks

        PoseStack ps = e.getPoseStack();
        ps.pushPose();
        ps.translate(shift.x, shift.y, shift.z);
        // Turn to the hand's heading and lay the model down flat.
        ps.mulPose(Axis.YP.rotation((float) Math.atan2(-rx, -rz)));
        ps.mulPose(Axis.XP.rotationDegrees(-90.0f));
        // Re-apply the entity's own body yaw.
        ps.mulPose(Axis.YP.rotationDegrees(Mth.rotLerp(partial, le.yBodyRotO, le.yBodyRot)));
        // Recorded only after pushPose has run, so onPost balances exactly this push.
        PUSHED.add(le.getId());
        return true;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)   // apply after other pose mods
    public static void onPre(RenderLivingEvent.Pre<?, ?> e) {
        // Cheap early exit on the common frame when nothing is held.
        if (HELD.isEmpty()) return;
        LivingEntity le = e.getEntity();
        Hold pin = HELD.get(le.getId());
        // Mode 5 never falls through to where(); a false return from pinned() means the entity is
        // drawn unshifted.
        if (pin != null && pin.mode() == 5) { pinned(e, le, pin); return; }    // palm pin
        Vec3 target = where(le, e.getPartialTick());
        if (target == null) return;

        Vec3 cur = le.getPosition(e.getPartialTick());
        // Very large entities are never drawn below their own position.
        if (le.getBbHeight() > 6.0f || le.getBbWidth() > 5.0f) {
            // Clamping only y keeps the horizontal follow while never sinking a big model into the
            // ground.
            target = new Vec3(target.x, Math.max(target.y, cur.y), target.z);
        }
        Vec3 shift = target.subtract(cur);
        // Skip the offset when the target is too far away (8 blocks for very wide entities, else 4).
        if (shift.lengthSqr() > (le.getBbWidth() > 5f ? 64 : 16)) return;

        e.getPoseStack().pushPose();
        e.getPoseStack().translate(shift.x, shift.y, shift.z);
        PUSHED.add(le.getId());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)  // pop after the model has rendered
    public static void onPost(RenderLivingEvent.Post<?, ?> e) {
        // Removing the id also clears it, so a push is never popped twice across frames.
        if (!PUSHED.isEmpty() && PUSHED.remove(e.getEntity().getId())) {
            e.getPoseStack().popPose();
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut e) {
        // Entity ids are per-world, so stale holds would otherwise attach to unrelated entities
        // after reconnecting.
        HELD.clear(); PUSHED.clear();
    }
}
