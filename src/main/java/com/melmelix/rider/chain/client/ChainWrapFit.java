package com.melmelix.rider.chain.client;

import com.melmelix.client.wrap.LimbWrap;
import com.melmelix.flashback.hellfire.ch6.Ch6BossEntity;
import com.melmelix.rider.chain.ChainConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Fits a chain wrap as a helix around the trunk of a caught entity. The coil
 * cinches in from a loose clearance to a tight one over a short window and is
 * revealed progressively from its start.
 */
final class ChainWrapFit {

    /** Half the thickness of a chain link, blocks. */
    private static final float HALF_LINK = 0.087890625f;
    /** Spacing between coil turns along the trunk, blocks. */
    private static final float TURN_PITCH = 2.5f * HALF_LINK;

    /** Per caster: the entity being wrapped and when the bind began, so the coil can
     * cinch in instead of spawning as a finished tube. */
    private static final Map<Integer, long[]> CAUGHT = new HashMap<>();

    private ChainWrapFit() {}

    /**
     * The wrap polyline for one caster onto one entity, or {@code null} when there
     * is no target, the target is excluded, or its rig has no limb to wrap.
     *
     * @param owner the caster, keying the cinch clock
     * @param hand  the hand position the wrap starts facing
     * @param now   current tick, used for the cinch clock
     */
    static List<Vec3> wrap(int owner, Entity target, Vec3 hand, float partialTick, long now) {
        // Kind 2 of this boss is never wrapped.
        if (target == null || target instanceof Ch6BossEntity boss && boss.kind() == 2) {
            return null;
        }
        long[] caught = CAUGHT.get(owner);
        // The cinch clock restarts whenever this caster catches a different entity.
        if (caught == null || caught[0] != target.getId()) {
            caught = new long[] {target.getId(), now};
            CAUGHT.put(owner, caught);
        }
        float age = (now - caught[1]) + partialTick;
        float wind = (float) ChainConfig.get(ChainConfig.WRAP_CINCH_TICKS, 6.0);
        float grip = wind <= 0f ? 1f : Mth.clamp(age / wind, 0f, 1f);
        // Ease-out cubic: grip reaches 0.875 at half the wind time, so the coil tightens fast and
        // then settles.
        grip = 1f - (1f - grip) * (1f - grip) * (1f - grip);

        LimbWrap.Rig rig = LimbWrap.rig(target, partialTick);
        LimbWrap.Limb limb = rig.first(LimbWrap.Kind.TRUNK, 0);
        if (limb == null) {
            List<LimbWrap.Limb> all = rig.plan(1);
            if (all.isEmpty()) {
                return null;
            }
            limb = all.get(0);
        }
        // The slice of the trunk the wrap covers; upright and lying trunks use
        // slightly different slices.
        boolean upright = Math.abs(limb.b.y - limb.a.y) > 0.6f * limb.length();
        float headOnly0 = upright ? 0.22f : 0.18f;
        float headOnly1 = upright ? 0.86f : 0.82f;
        float headOnlySpan = limb.length() * (headOnly1 - headOnly0);
        float maxTurns = (float) ChainConfig.get(ChainConfig.WRAP_MAX_TURNS, 5.0);
        // At least 1.25 turns even on short trunks; the config value only raises the upper bound.
        float turnsAsked = Mth.clamp(headOnlySpan / TURN_PITCH, 1.25f, Math.max(1.25f, maxTurns));
        // Cap the coiled run to what the turn count covers and centre it within
        // the original slice.
        headOnlySpan = Math.min(headOnlySpan, turnsAsked * TURN_PITCH * 1.15f);
        float centre = (headOnly0 + headOnly1) * 0.5f;
        float half = headOnlySpan / Math.max(0.001f, limb.length()) * 0.5f;
        headOnly0 = centre - half;
        headOnly1 = centre + half;

        // Start the helix at the angle facing the hand, measured around the
        // trunk at the start of the slice.
        Vector3f nearest = limb.centre(headOnly0, new Vector3f());
        float ox = (float) (hand.x - rig.origin.x) - nearest.x;
        float oy = (float) (hand.y - rig.origin.y) - nearest.y;
        float oz = (float) (hand.z - rig.origin.z) - nearest.z;
        float du = ox * limb.u.x + oy * limb.u.y + oz * limb.u.z;
        float dv = ox * limb.v.x + oy * limb.v.y + oz * limb.v.z;
        // The offsets are divided by the cross-section half-extents, floored at 0.05, so the angle
        // matches the helix on an elliptical trunk.
        float phase = (float) Math.atan2(dv / Math.max(0.05f, limb.hv), du / Math.max(0.05f, limb.hu));

        // Surface clearance: a configured margin in link halves, plus a loose extra
        // that shrinks as the cinch grips.
        float tight = (float) ChainConfig.get(ChainConfig.WRAP_MARGIN, 0.85) * HALF_LINK;
        // Loose clearance is at least 0.25 blocks or half the larger half-extent, and it shrinks
        // to zero as grip reaches 1.
        float attached = tight + (1f - grip) * Math.max(0.25f, 0.5f * Math.max(limb.hu, limb.hv));
        // Points per turn come to roughly one per 0.05 blocks of circumference, and never fewer
        // than 14.
        float turnLen = Math.max(14f, limb.girth(attached) / 0.05f);
        int segs = Mth.clamp((int) (turnsAsked * turnLen), 24, 420);
        // Reveal starts at 15% and finishes once grip reaches 0.8, before the cinch ends.
        float revealT = Mth.clamp(0.15f + 0.85f * grip * 1.25f, 0f, 1f);
        // At least two points are kept so the result is always a drawable line.
        int liveSegs = Math.max(2, (int) (segs * revealT));

        // Generate the full wrap, then keep only the revealed prefix.
        List<Vector3f> live = new ArrayList<>(segs);
        LimbWrap.helix(limb, headOnly0, headOnly1, turnsAsked, phase, attached, segs, null, live);
        int n = liveSegs;
        // Keep every point just below the top of the body.
        double top = rig.top() - (double) HALF_LINK;
        List<Vec3> out = new ArrayList<>(n);
        for (int s = 0; s < n; s++) {
            Vector3f d = live.get(s);
            out.add(new Vec3(rig.origin.x + d.x, Math.min(rig.origin.y + d.y, top), rig.origin.z + d.z));
        }
        return out;
    }

    static void release(int owner) {
        CAUGHT.remove(owner);
    }

    static void clear() {
        CAUGHT.clear();
    }

    /** Where a flight or a grab visually ends: the centre of the caught body. */
    static Vec3 aim(Entity target, float partialTick) {
        LimbWrap.Rig rig = LimbWrap.rig(target, partialTick);
        Vec3 c = rig.centre();
        // Keep the aim just below the body's top, but not below its origin.
        double top = rig.top() - 0.1;
        // The centre is lowered only when it lies above top, and never below the rig origin.
        return c.y > top ? new Vec3(c.x, Math.max(rig.origin.y, top), c.z) : c;
    }
}
