package com.melmelix.rider.chain.client;

import com.melmelix.rider.chain.ChainManifest;
import com.melmelix.rider.chain.ChainNet;
import com.melmelix.rider.chain.HellChainItem;
import com.melmelix.rider.moves.kit1.SpiritUnleashed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** The Chain's client-side state as received from the server, plus shared spin and hand helpers. */
public final class ChainClientState {

    /** A rider's lasso state, as last received. */
    public record Lasso(int phase, int target, Vec3 end, int duration, float power,
                         long start, int flags) {
        public boolean launching() {
            return (flags & 1) != 0;
        }

        /** Never ready while flag bit 1 or 2 is set. */
        public boolean launchReady() {
            // Bits 1 and 2 (mask 3) block readiness whatever the phase.
            if ((flags & 3) != 0) {
                return false;
            }
            // Phases 1, 3 and 4 are ready only with a target; a negative target means none.
            if (target >= 0 && (phase == 1 || phase == 3 || phase == 4)) {
                return true;
            }
            // Phase 6 is always ready; phase 2 only with flag bit 4.
            return phase == 6 || (phase == 2 && (flags & 4) != 0);
        }

    }

    /** entity id to that rider's lasso state. */
    public static final Map<Integer, Lasso> LASSO = new ConcurrentHashMap<>();

    private ChainClientState() {
    }

    static void onState(ChainNet.StatePayload p) {
        Minecraft mc = Minecraft.getInstance();
        // Payloads that arrive with no level loaded are dropped.
        if (mc.level == null) return;
        if (p.has()) {
            // Stores the tick the state began: current game time minus the age the server
            // reported.
            ChainManifest.CLIENT.put(p.entity(), mc.level.getGameTime() - p.age());
        } else {
            // Losing the Chain also drops its lasso state.
            ChainManifest.CLIENT.remove(p.entity());
            LASSO.remove(p.entity());
        }
    }

    static void onLasso(ChainNet.LassoPayload p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // Phase 0 means no lasso, so the entry is removed instead of stored.
        if (p.phase() == 0) {
            LASSO.remove(p.owner());
            return;
        }
        // start is stamped with local game time, so age() counts from arrival, not from the server
        // send.
        LASSO.put(p.owner(), new Lasso(p.phase(), p.target(), new Vec3(p.x(), p.y(), p.z()),
                p.duration(), p.power(), mc.level.getGameTime(), p.flags()));
    }

    static void clear() {
        ChainManifest.CLIENT.clear();
        LASSO.clear();
        HANDS.clear();
    }

    /** Is this rider carrying the Chain in the main hand? */
    public static boolean held(Player p) {
        return p.getMainHandItem().getItem() instanceof HellChainItem;
    }

    /** Is this rider gathering the coils right now? */
    public static boolean spinning(Player p) {
        return p.isUsingItem() && p.getUseItem().getItem() instanceof HellChainItem;
    }

    /**
     * Spin progress taken from the item's own use ticks, scaled by
     * {@link SpiritUnleashed#lassoSpin}; 0 when the rider is not spinning.
     */
    public static float spinTicks(Player p, float partial) {
        return spinning(p)
                ? (p.getTicksUsingItem() + partial) * SpiritUnleashed.lassoSpin(p)
                : 0.0F;
    }

    public static Lasso lasso(Player p) {
        return LASSO.get(p.getId());
    }

    /** Game ticks since the lasso state arrived, plus the partial tick. */
    public static float age(Lasso l, float partial) {
        Minecraft mc = Minecraft.getInstance();
        // With no level, age is 0 rather than a stale value.
        return mc.level == null ? 0.0F : (mc.level.getGameTime() - l.start()) + partial;
    }

    /** Smoothstep out to the held spread. */
    public static float spinRadius(float spinTicks) {
        // Smoothstep over 24 ticks: radius runs 0.55 to 2.5. At 12 ticks t = 0.5, k = 0.5, radius
        // 1.525.
        float t = Mth.clamp(spinTicks / 24.0F, 0.0F, 1.0F);
        float k = t * t * (3.0F - 2.0F * t);
        return 0.55F + k * 1.95F;
    }

    /** Spin angle: accelerating over the first 26 ticks, constant speed after. */
    public static float spinAngle(float spinTicks) {
        float ramp = 26.0F;
        if (spinTicks < ramp) {
            // Speed ramps linearly from 0.14 to 0.55 per tick; this is its integral. At 13 ticks:
            // 1.82 + 1.3325 = 3.1525.
            return 0.14F * spinTicks + 0.41F * spinTicks * spinTicks / (2.0F * ramp);
        }
        // Matches the ramp branch at 26 ticks (3.64 + 5.33 = 8.97), then grows 0.55 per tick.
        return 0.14F * spinTicks + 0.41F * (ramp / 2.0F + (spinTicks - ramp));
    }

    /** Spin strength 0..1, reached after 36 ticks. */
    public static float spinPower(float spinTicks) {
        // At 18 ticks power is 0.5.
        return Mth.clamp(spinTicks / 36.0F, 0.0F, 1.0F);
    }

    /** A rider's last recorded hand point and the frame it was recorded in. */
    private record Hand(Vec3 pos, long frame) {
    }

    private static final Map<Integer, Hand> HANDS = new ConcurrentHashMap<>();

    /** Render frames seen, advanced once per frame, used to expire a hand that went quiet. */
    static long frame;

    static void hand(Player p, Vec3 world) {
        HANDS.put(p.getId(), new Hand(world, frame));
    }

    /**
     * The hand point the whip is tied to: the recorded hand if it is fresh, else the active
     * whip's hand, else an offset from the eye in first person, else an estimate from the body.
     */
    public static Vec3 hand(Player p, float partial) {
        Hand h = HANDS.get(p.getId());
        // A point recorded this frame or the previous one counts as fresh; anything older falls
        // through to estimates.
        if (h != null && h.frame() >= frame - 1) {
            return h.pos();
        }
        Minecraft mc = Minecraft.getInstance();

        WhipClient.Whip whip = WhipClient.active(p);
        if (whip != null && held(p)) {
            return WhipClient.hand(p, whip, partial);
        }
        if (p == mc.player && mc.options.getCameraType().isFirstPerson()) {
            Vec3 eye = p.getEyePosition(partial);
            Vec3 look = p.getViewVector(partial);
            Vec3 right = look.cross(new Vec3(0, 1, 0));
            // Looking straight up or down makes look cross up near zero, so a fixed x axis stands
            // in.
            right = right.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : right.normalize();
            Vec3 up = right.cross(look).normalize();
            // Spinning lifts the hand point above the line of sight; otherwise it sits below.
            boolean spin = spinning(p);
            return eye.add(look.scale(0.45)).add(right.scale(0.32)).add(up.scale(spin ? 0.35 : -0.32));
        }
        // Body yaw is interpolated by partial tick to match the rendered body.
        float yaw = Mth.lerp(partial, p.yBodyRotO, p.yBodyRot) * Mth.DEG_TO_RAD;
        Vec3 feet = p.getPosition(partial);
        // Spinning, the Chain is raised above the head.
        double up = spinning(p) ? 2.05 : 1.0;
        // Offsets 0.36 sideways and 0.2 forward in the body's yaw frame.
        return feet.add(-Mth.cos(yaw) * 0.36 - Mth.sin(yaw) * 0.2, up,
                -Mth.sin(yaw) * 0.36 + Mth.cos(yaw) * 0.2);
    }

    /** The aim point of the entity with this id, or null if there is none. */
    public static Vec3 targetCentre(int id, float partial) {
        Minecraft mc = Minecraft.getInstance();
        // A negative id means no target and yields null without a lookup.
        Entity e = mc.level == null || id < 0 ? null : mc.level.getEntity(id);
        return e == null ? null : ChainWrapFit.aim(e, partial);
    }

}
