package com.melmelix.storm.m1.client;

import com.melmelix.storm.charge.MjolnirBusy;
import com.melmelix.storm.m1.M1Net;
import com.melmelix.storm.m1.WeaponM1Anim;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Client side of M1 weapon attacks: combo playback, first-person transforms
 *  and the third-person model posing hooks.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class WeaponM1Poses {
    /** One playing combo step. Times are client game ticks; `landAt` stays
     *  -1 until a leaping step has landed.
     */
    static final class Play {
        final int weapon, step;
        final WeaponM1Anim.Step stepDef;
        long start;
        long landAt = -1;
        final List<long[]> stops = new ArrayList<>();
        /** Toss line start and end points. */
        Vec3 origin, turn;
        /** Tap-window buffer flag (a press queued a chain). */
        boolean buffered;
        /** Whether this play was started by the local player. */
        final boolean local;

        Play(int weapon, int step, long start, boolean local) {
            this.weapon = weapon;
            this.step = step;
            this.stepDef = WeaponM1Anim.STEPS[weapon][step];
            this.start = start;
            base = start;
            this.local = local;
        }

        /** Ticks spent inside stop windows that began at or after `from`. */
        float frozen(float nowF, float from) {
            float f = 0;
            for (long[] st : stops) {
                if (st[0] - base < from) continue;
                f += Mth.clamp(nowF - (st[0] - base), 0, st[1]);
            }
            return f;
        }

        /**
         * Elapsed step time with stop windows removed, so the animation holds still during a stop
         * and never goes below zero.
         */
        float since(float nowF) {
            return Math.max(0, nowF - (start - base) - frozen(nowF, start - base));
        }

        /**
         * Same as since, measured from landing; -1 means not landed yet, and samplers read that
         * value.
         */
        float landed(float nowF) {
            return landAt < 0 ? -1 : Math.max(0, nowF - (landAt - base) - frozen(nowF, landAt - base));
        }

        boolean stopping(float nowF) {
            for (long[] st : stops)
                if (nowF >= st[0] - base && nowF < st[0] - base + st[1]) return true;
            return false;
        }

        /** Whether the step has finished; a leap ends after landing, or after
         *  a fallback margin when no landing arrived.
         */
        boolean over(float nowF) {
            if (stepDef.leaps()) {
                float l = landed(nowF);
                // With no landing, the leap ends 30 ticks past airMax so a lost landing message
                // cannot leave the play stuck.
                return l >= 0 ? l > stepDef.end : since(nowF) > stepDef.airMax + 30;
            }
            return since(nowF) > stepDef.end;
        }
    }

    /**
     * Keyed by entity id and holding at most one play per entity; a new step replaces the old one.
     */
    static final Map<Integer, Play> PLAYS = new HashMap<>();
    /** Tick at which the local player's last step ended. */
    static long lastEnd = -1000;
    /** Tick until which the local player rests after a finisher. */
    static long restUntil;
    /** Last finished local step, or -1 after a finisher or an end. */
    static int lastStep = -1;
    /** Recent game tick that the float clock counts from. */
    static long base;

    static {
        // Entities with a playing step count as busy.
        MjolnirBusy.addClient(p -> PLAYS.containsKey(p.getId()));
    }

    private WeaponM1Poses() {
    }

    /** Game-time clock counted from base, fractional inside a tick. */
    static float nowF(float partial) {
        ClientLevel level = Minecraft.getInstance().level;
        return level == null ? 0 : (level.getGameTime() - base) + partial;
    }

    static Play play(Entity e) {
        return e == null ? null : PLAYS.get(e.getId());
    }

    static Play local(LocalPlayer p) {
        Play pl = PLAYS.get(p.getId());
        return pl != null && pl.local ? pl : null;
    }

    /** Starts a step for the local player immediately. */
    static void playLocal(LocalPlayer p, int weapon, int step) {
        long now = p.level().getGameTime();
        PLAYS.put(p.getId(), new Play(weapon, step, now, true));
    }

    public static void receive(M1Net.FxMsg m) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        long now = level.getGameTime();
        float[] v = m.v();
        boolean self = mc.player != null && mc.player.getId() == m.entity();

        Play pl = PLAYS.get(m.entity());
        switch (m.kind()) {
            case 0 -> {
                if (v.length < 2) return;
                // Weapon and step come from float message values and are clamped so they always
                // index WeaponM1Anim.STEPS.
                int w = Mth.clamp((int) v[0], 0, 1);
                int step = Mth.clamp((int) v[1], 0, 3);
                // Skip the server echo of a step that is already playing locally.
                if (self && pl != null && pl.local && pl.weapon == w
                        && pl.step == step && now - pl.start <= 8) return;
                PLAYS.put(m.entity(), new Play(w, step, now, self));
            }
            case 1 -> {
                // Only the first landing counts, and only for a leaping step.
                if (pl != null && pl.stepDef.leaps() && pl.landAt < 0) pl.landAt = now;
            }
            case 2 -> {
                if (pl != null && v.length > 0) {
                    // Stop length is rounded to whole ticks with a minimum of one, so a zero or
                    // negative value still makes a window.
                    pl.stops.add(new long[]{now, Math.max(1, Math.round(v[0]))});
                }
            }
            case 3 -> {
                PLAYS.remove(m.entity());
                if (self) {
                    lastStep = -1;
                    lastEnd = now;
                }
            }
            case 4 -> {
                // Layout: weapon, step, toss start xyz, toss end xyz.
                if (v.length < 8) return;
                int w = Mth.clamp((int) v[0], 0, 1);
                int step = Mth.clamp((int) v[1], 0, 3);
                if (pl == null || pl.weapon != w || pl.step != step) {
                    // No matching play yet: start one backdated to the release point.
                    var s = WeaponM1Anim.STEPS[w][step];
                    // The start is pushed back by the release time so since() lands at the toss
                    // release right away: release 6 at tick 100 gives start 94.
                    pl = new Play(w, step, now - (long) s.release, self);
                    PLAYS.put(m.entity(), pl);
                }
                pl.origin = new Vec3(v[2], v[3], v[4]);
                pl.turn = new Vec3(v[5], v[6], v[7]);
            }
            default -> {
            }
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || PLAYS.isEmpty()) return;
        // Clock is whole ticks here, unlike the render-time callers, so stop windows and landing
        // are judged on tick boundaries.
        long now = level.getGameTime();
        Iterator<Map.Entry<Integer, Play>> it = PLAYS.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            Play pl = e.getValue();
            Entity who = level.getEntity(e.getKey());
            // Drops plays whose entity is gone, dead or not a living entity, and plays dated in
            // the future, which only a level change can produce.
            if (!(who instanceof LivingEntity l) || !l.isAlive() || now < pl.start) {
                it.remove();
                continue;
            }
            float since = pl.since(now - base);
            WeaponM1Anim.Step s = pl.stepDef;
            // The local toss line is computed once, on the first tick past release, unless the
            // server already sent one.
            if (s.toss() && pl.origin == null && since >= s.release) tossLine(pl, l);
            // Landing needs at least three ticks past the leap point; remote players have no
            // reliable ground flag, so they land only on the airMax + 2 timeout or a server
            // message.
            if (s.leaps() && pl.landAt < 0 && since > s.leap + 3
                    && ((pl.local && l.onGround()) || since >= s.airMax + 2)) {
                pl.landAt = now;
            }
            // A buffered press chains into the next step once the chain point
            // is reached and a tossed hammer has been caught.
            if (pl.local && who instanceof LocalPlayer lp) {
                // A leaping step can only chain after landing: 99 stands in for "landed" and 0 for
                // "airborne", so the chain point is compared against that flag rather than elapsed
                // time.
                float at = s.leaps() ? (pl.landAt >= 0 ? 99 : 0) : since;
                boolean caught = !s.toss() || since >= s.caught();
                // Index 3 is the last step, so it never chains; a chain is also held back while a
                // stop window is running.
                if (pl.buffered && s.index < 3 && at >= s.chain && caught
                        && !pl.stopping(now - base)) {
                    lastStep = s.index;
                    lastEnd = now;
                    // Replacing the value through the entry keeps the iterator valid; continue
                    // skips the over() check so the fresh step is not ended at once.
                    e.setValue(new Play(pl.weapon, s.index + 1, now, true));
                    continue;
                }
            }
            if (pl.over(now - base)) {
                it.remove();
                if (pl.local) {
                    lastEnd = now;
                    // Ending on the finisher resets the combo to -1 and starts an eight-tick rest
                    // instead of recording a step to continue from.
                    lastStep = s.index >= 3 ? -1 : s.index;
                    if (s.index >= 3) restUntil = now + 8;
                }
            }
        }
    }

    /** Computes the toss line from the hand to where the look ray ends. */
    static void tossLine(Play pl, LivingEntity l) {
        Vec3 eye = l.getEyePosition();
        Vec3 look = l.getLookAngle();
        Vec3 far = eye.add(look.scale(pl.stepDef.range));
        var hr = l.level().clip(new ClipContext(eye, far,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, l));
        // A miss uses full range; a hit stops half a block short of the surface but never closer
        // than 1.5 blocks.
        double dist = hr.getType() == HitResult.Type.MISS
                ? pl.stepDef.range : Math.max(1.5, hr.getLocation().distanceTo(eye) - 0.5);
        pl.origin = hand(l, 1);
        pl.turn = eye.add(look.scale(dist));
    }

    /** Approximate item-in-hand position from the arm pose. */
    static Vec3 hand(LivingEntity l, float partial) {
        float yaw = Mth.lerp(partial, l.yRotO, l.getYRot()) * Mth.DEG_TO_RAD;
        double sign = l.getMainArm() == HumanoidArm.RIGHT ? 1 : -1;
        // The right-hand vector comes from yaw and is mirrored for left-handed entities, so the
        // offset always goes toward the main arm.
        Vec3 right = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw)).scale(sign);
        Vec3 face = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        return l.getEyePosition(partial).add(0, -0.45, 0)
                .add(right.scale(0.35)).add(face.scale(0.25));
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        PLAYS.clear();
        lastStep = -1;
        lastEnd = -1000;
        restUntil = 0;
    }

    /** Sends a press to the server. */
    static void send(int step) {
        PacketDistributor.sendToServer(new M1Net.PressMsg(step));
    }

    /** The sampler output for an entity's current combo step, or null. */
    static float[] sampleFor(LivingEntity e, float partial) {
        Play pl = PLAYS.get(e.getId());
        if (pl == null) return null;
        float nowF = nowF(partial);
        return WeaponM1Anim.sample(pl.stepDef, pl.since(nowF), pl.landed(nowF));
    }

    /**
     * Poses the humanoid model in third person for the current step;
     * returns false when nothing is playing or the weight is zero.
     */
    public static boolean animate(HumanoidModel<?> model, LivingEntity entity, float ageInTicks) {
        // Only the fraction of ageInTicks is used as the partial tick for the shared clock.
        float partial = ageInTicks - (int) ageInTicks;
        float[] v = sampleFor(entity, partial);
        // Index 21 of the sample is the blend weight; every channel is lerped from the vanilla
        // pose by it.
        if (v == null || v[21] <= 0) return false;
        float w = v[21];
        boolean right = entity.getMainArm() == HumanoidArm.RIGHT;
        float o = right ? 1 : -1;
        ModelPart wa = right ? model.rightArm : model.leftArm;
        ModelPart fa = right ? model.leftArm : model.rightArm;
        ModelPart rear = right ? model.rightLeg : model.leftLeg;
        ModelPart lead = right ? model.leftLeg : model.rightLeg;

        // Yaw-like and roll channels are mirrored by o so that left-handed entities pose
        // mirror-image.
        float twist = v[0] * o;
        model.body.yRot = Mth.lerp(w, model.body.yRot, twist);
        model.body.xRot = Mth.lerp(w, model.body.xRot, v[1]);
        // Move the shoulder pivots around the body with the twist.
        model.rightArm.z = Mth.lerp(w, model.rightArm.z,  Mth.sin(twist) * 5);
        model.rightArm.x = Mth.lerp(w, model.rightArm.x, -Mth.cos(twist) * 5);
        model.leftArm.z = Mth.lerp(w, model.leftArm.z, -Mth.sin(twist) * 5);
        model.leftArm.x = Mth.lerp(w, model.leftArm.x,  Mth.cos(twist) * 5);
        float shiver = 0;
        Play pl = PLAYS.get(entity.getId());
        if (pl != null && pl.stopping(nowF(partial))) {
            // The shiver is applied in opposite directions to the two arms so a stop reads as
            // strain.
            shiver = Mth.sin(ageInTicks * 7.3f) * 0.035f;
        }
        blend(wa, v[3] + shiver, v[4] * o, v[5] * o, w);
        blend(fa, v[6] - shiver, v[7] * o, v[8] * o, w);

        rear.xRot = Mth.lerp(w, rear.xRot, v[9]);
        lead.xRot = Mth.lerp(w, lead.xRot, v[10]);
        rear.zRot = Mth.lerp(w, rear.zRot, v[11] * o);
        lead.zRot = Mth.lerp(w, lead.zRot, v[12] * o);
        rear.yRot = Mth.lerp(w, rear.yRot, 0);
        lead.yRot = Mth.lerp(w, lead.yRot, 0);

        // Head pitch is added on top of the look pose instead of replacing it.
        model.head.xRot += v[2] * w;
        // Channel 13 is a crouch amount; it moves the pivots toward fixed crouch offsets, scaled
        // by the weight.
        float c = v[13] * w;
        if (c > 0) {
            model.body.y = Mth.lerp(c, model.body.y, 3.2f);
            model.head.y = Mth.lerp(c, model.head.y, 4.2f);
            model.rightArm.y = Mth.lerp(c, model.rightArm.y, 5.2f);
            model.leftArm.y = Mth.lerp(c, model.leftArm.y, 5.2f);
            model.rightLeg.z = Mth.lerp(c, model.rightLeg.z, 4.0f);
            model.leftLeg.z = Mth.lerp(c, model.leftLeg.z, 4.0f);
            model.rightLeg.y = Mth.lerp(c, model.rightLeg.y, 12.2f);
            model.leftLeg.y = Mth.lerp(c, model.leftLeg.y, 12.2f);
        }
        return true;
    }

    private static void blend(ModelPart part, float x, float y, float z, float w) {
        part.xRot = Mth.lerp(w, part.xRot, x);
        part.yRot = Mth.lerp(w, part.yRot, y);
        part.zRot = Mth.lerp(w, part.zRot, z);
    }

    /** Aim weight of the entity's current step, from 0 to 1. */
    public static float aim(LivingEntity entity) {
        float[] v = sampleFor(entity, Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false));
        return v == null ? 0 : Mth.clamp(v[14] * v[21], 0, 1);
    }

    /** Whether the main arm's item is hidden while the hammer is tossed,
     *  from just after release until it is caught.
     */
    public static boolean hidden(LivingEntity entity, HumanoidArm arm) {
        Play pl = PLAYS.get(entity.getId());
        if (pl == null || !pl.stepDef.toss() || arm != entity.getMainArm()) return false;
        float since = pl.since(nowF(Minecraft.getInstance().getTimer()
                .getGameTimeDeltaPartialTick(false)));
        // Hidden from half a tick after release until the catch tick.
        return since >= pl.stepDef.release + 0.5f && since < pl.stepDef.caught();
    }

    /** Scales the pose to zero while the arm's item is hidden.
     */
    public static boolean hide(LivingEntity entity, HumanoidArm arm, PoseStack pose) {
        if (!hidden(entity, arm)) return false;
        pose.scale(0, 0, 0);
        return true;
    }

    /**
     * Applies the current step's first-person transform to the main hand,
     * rotating around the hand's position.
     */
    public static void firstPerson(Player player, InteractionHand hand, float partial, PoseStack ps) {
        if (hand != InteractionHand.MAIN_HAND) return;
        float[] v = sampleFor(player, partial);
        if (v == null) return;
        float w = v[21];
        float side = player.getMainArm() == HumanoidArm.RIGHT ? 1 : -1;
        float sx = side * 0.45f, sy = -0.62f, sz = -0.35f;
        // The hand offset is applied first; the rotations then run around the shoulder point (sx,
        // sy, sz), which is translated there and back.
        ps.translate(v[18] * side * w, v[19] * w, v[20] * w);
        ps.translate(sx, sy, sz);
        // Yaw and roll are mirrored by side; pitch is not.
        ps.mulPose(Axis.YP.rotationDegrees(-v[15] * side * w));
        ps.mulPose(Axis.XP.rotationDegrees(v[16] * w));
        ps.mulPose(Axis.ZP.rotationDegrees(v[17] * side * w));
        ps.translate(-sx, -sy, -sz);
        // The hand is hidden through a zero scale so the later transforms stay valid.
        if (hidden(player, player.getMainArm())) ps.scale(0, 0, 0);
    }
}
