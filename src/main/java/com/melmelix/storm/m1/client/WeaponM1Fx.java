/*
 * Renders the visual effects of every active weapon M1 play held in WeaponM1Poses.PLAYS, keyed by
 * entity id. On each level render stage, onStage draws the thrown item at the after-particles
 * stage. At LateGlow's stage it then draws the swing trail, the charge arcs and the toss streak
 * into the ENERGY buffer. All timing uses ticks since WeaponM1Poses.base plus the partial tick,
 * read through Play.since and Play.landed. weaponAt turns a sampled pose array into grip and head
 * world points for the trail and arcs. tossPos moves the thrown weapon from origin to turn and
 * back to the live hand position.
 */
package com.melmelix.storm.m1.client;

import com.melmelix.client.LateGlow;
import com.melmelix.client.LightningColours;
import com.melmelix.client.LightningDraw;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ModRenderTypes;
import com.melmelix.client.ShaderCompat;
import com.melmelix.client.StormArtsFx;
import com.melmelix.storm.m1.WeaponM1Anim;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Per-weapon-M1 effects: swing trail, charge arcs and the thrown weapon. */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class WeaponM1Fx {

    /** Grip-to-head length in model pixels and rest turn in degrees, per weapon. */
    private static final float MJ_LEN = 9f, SB_LEN = 13f;
    /**
     * In weaponAt the turn is scaled by (1 - aim), so these angles apply fully at aim 0 and shrink
     * to nothing at aim 1.
     */
    private static final float MJ_TURN = 115f, SB_TURN = 150f;

    private WeaponM1Fx() {}

    /**
     * The weapon's grip (index 0) and head (index 1) in world coordinates for
     * one sampled arm pose.
     */
    static Vec3[] weaponAt(LivingEntity e, float[] v, int weapon, float partial) {
        // o mirrors the twist, yaw and roll for a left main arm, so one pose table serves both
        // sides.
        boolean right = e.getMainArm() == HumanoidArm.RIGHT;
        float o = right ? 1f : -1f;
        // v[21] multiplies every pose term below, so at 0 the pitch falls back to -0.4 and the
        // twist, yaw, roll and lift terms vanish.
        float w = v[21];
        float twist = v[0] * o * w;
        float c = v[13] * w;
        // The arm pivot sits 5 model pixels from the body centre, swung around by the twist, and
        // is raised by 2 + 3.2 * c pixels.
        float px = right ? -Mth.cos(twist) * 5f : Mth.cos(twist) * 5f;
        float pz = right ? Mth.sin(twist) * 5f : -Mth.sin(twist) * 5f;
        float py = 2f + 3.2f * c;
        float xr = Mth.lerp(w, -0.4f, v[3]);
        float yr = v[4] * o * w;
        float zr = v[5] * o * w;
        Vector3f hand = new Vector3f(right ? -1f : 1f, 9f, 0f);
        // Worked case: Mjolnir at aim 0 gives turn 115 degrees, so the head sits at hand + (0,
        // 9cos115, -9sin115), about (0, -3.80, -8.16) pixels.
        float aim = Mth.clamp(v[14] * w, 0f, 1f);
        float turn = (1f - aim) * (weapon == 0 ? MJ_TURN : SB_TURN) * Mth.DEG_TO_RAD;
        float len = weapon == 0 ? MJ_LEN : SB_LEN;
        Vector3f head = new Vector3f(hand).add(0, Mth.cos(turn) * len, -Mth.sin(turn) * len);
        // JOML's rotationZYX turns a vector about X first, then Y, then Z, so pitch is applied
        // before yaw and roll. Both points are then moved to the pivot.
        Quaternionf q = new Quaternionf().rotationZYX(zr, yr, xr);
        q.transform(hand).add(px, py, pz);
        q.transform(head).add(px, py, pz);
        // Index 0 is the grip and index 1 is the head; trail and charge depend on this order.
        return new Vec3[] { toWorld(e, hand, partial), toWorld(e, head, partial) };
    }

    /** Model-space pixels to a world position, turned by the body yaw. */
    private static Vec3 toWorld(LivingEntity e, Vector3f m, float partial) {
        float s = e.getScale();
        // Pixels are divided by 16 into blocks and scaled with the entity. x is negated, and y is
        // measured down from 1.501 blocks because model y grows downward.
        double x = -m.x / 16.0 * s;
        double y = (1.501 - m.y / 16.0) * s;
        double z = m.z / 16.0 * s;
        float yaw = Mth.rotLerp(partial, e.yBodyRotO, e.yBodyRot);
        // The offset is turned about the vertical axis by 180 minus the interpolated body yaw; at
        // yaw 180 the angle is 0 and the offset is unchanged.
        double th = (180.0F - yaw) * Mth.DEG_TO_RAD;
        double cx = x * Math.cos(th) + z * Math.sin(th);
        double cz = -x * Math.sin(th) + z * Math.cos(th);
        return e.getPosition(partial).add(cx, y, cz);
    }

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        // With no plays nothing is requested or drawn, so the glow pass is only requested while
        // some play exists.
        if (WeaponM1Poses.PLAYS.isEmpty())
            return;
        LateGlow.request();
        // thrown weapons draw after particles
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES && !ShaderCompat.shadowPass()) {
            drawTossed(event);
        }
        // Trail, arcs and streak draw only at LateGlow's chosen stage and never in a shadow pass.
        if (event.getStage() != LateGlow.stage() || ShaderCompat.shadowPass())
            return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null)
            return;
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        // The same clock is used as in drawTossed and by Play.since, in ticks with a fractional
        // part.
        float nowF = (mc.level.getGameTime() - WeaponM1Poses.base) + partial;
        Vec3 cam = event.getCamera().getPosition();
        PoseStack pose = new PoseStack();
        // without a shader pack, apply the event's model-view when the global
        // one is left at identity
        if (!ShaderCompat.shaderPackOn()
            && new Matrix4f(RenderSystem.getModelViewMatrix()).equals(new Matrix4f(), 1.0E-4F))
            pose.mulPose(new Matrix4f(event.getModelViewMatrix()));
        MultiBufferSource.BufferSource buffer = mc.renderBuffers().bufferSource();
        // Anything already batched is flushed first, so it draws before LateGlow.begin and outside
        // the energy pass.
        buffer.endBatch();
        // The value begin returns is handed back to end in the finally block, so the glow state is
        // restored even if drawing throws.
        boolean solid = LateGlow.begin();
        try {
            VertexConsumer vc = buffer.getBuffer(ModRenderTypes.ENERGY);
            Matrix4f m = pose.last().pose();
            boolean low = LowPerf.on();
            boolean firstPerson = mc.options.getCameraType().isFirstPerson();
            for (Map.Entry<Integer, WeaponM1Poses.Play> e : WeaponM1Poses.PLAYS.entrySet()) {
                Entity who = mc.level.getEntity(e.getKey());
                if (!(who instanceof LivingEntity l))
                    continue;
                WeaponM1Poses.Play pl = e.getValue();
                LightningColours.Palette c = pl.weapon == 0 ? LightningColours.mjolnir() : LightningColours.stormbreaker();
                // For the local player in first person, the trail is skipped and the charge arcs
                // are lifted above the hand.
                boolean own = l == mc.player && firstPerson;
                if (!own)
                    trail(m, vc, l, pl, nowF, partial, cam, c, low);
                charge(m, vc, l, pl, nowF, partial, cam, c, low, own);
                streak(m, vc, l, pl, nowF, partial, cam, c, low);
            }
            // The energy batch is flushed inside the try, so it draws before LateGlow.end runs.
            buffer.endBatch(ModRenderTypes.ENERGY);
        } finally {
            LateGlow.end(solid);
        }
    }

    /** The swing trail: a fading ribbon behind the head with jittered bolts. */
    private static void trail(Matrix4f m, VertexConsumer vc, LivingEntity l, WeaponM1Poses.Play pl,
        float nowF, float partial, Vec3 cam, LightningColours.Palette c, boolean low) {
        WeaponM1Anim.Step s = pl.stepDef;
        float since = pl.since(nowF);
        float landed = pl.landed(nowF);
        float t, from, until;
        // Leap steps use the landed clock, with a window from -0.5 to impact + 3. Other steps use
        // a window of hit - 2.3 to hit + 3, centred on release for tosses and on impact otherwise.
        // For impact 8 that window is 5.7 to 11.
        if (s.leaps()) {
            // leaps trail only once landed
            if (landed < 0)
                return;
            t = landed;
            from = -0.5f;
            until = s.impact + 3f;
        } else {
            t = since;
            float hit = s.toss() ? s.release : s.impact;
            from = hit - 2.3f;
            until = hit + 3f;
        }
        if (t < from || t > until)
            return;
        // Fade stays 1 until the hit time (until - 3) and then drops linearly to 0 over 3 ticks;
        // at hit + 1.5 it is 0.5.
        float fade = Mth.clamp(1f - (t - (until - 3f)) / 3f, 0f, 1f);
        int n = low ? 6 : 12;
        float span = 2.2f;
        List<Vec3> outer = new ArrayList<>();
        List<Vec3> inner = new ArrayList<>();
        float[] alpha = new float[n + 1];
        for (int i = 0; i <= n; i++) {
            // The n + 1 samples reach 2.2 ticks into the past, never before the window start; with
            // n = 12 they are about 0.183 ticks apart.
            float at = Math.max(from, t - span * i / n);
            // Leaps keep since fixed and vary the landed time. Other steps vary the step time and
            // pass -1 as the landed time.
            float[] v = s.leaps() ? WeaponM1Anim.sample(s, since, at)
                : WeaponM1Anim.sample(s, at, -1f);
            Vec3[] hh = weaponAt(l, v, pl.weapon, partial);
            outer.add(hh[1].subtract(cam));
            // The inner edge sits 45% of the way from grip to head.
            inner.add(hh[0].add(hh[1].subtract(hh[0]).scale(0.45)).subtract(cam));
            // Alpha falls linearly from the current fade at the newest sample to 0 at the oldest.
            alpha[i] = (1f - (float) i / n) * fade;
        }
        ribbon(m, vc, outer, inner, alpha, c, pl.weapon == 0 ? 0.45f : 0.55f);
        // jittered bolts along the ribbon's outer edge
        RandomSource r = RandomSource.create(l.getId() * 7919L
            + (long) (nowF * (low ? 0.25f : 1f)) * 131L);
        int strands = low ? 1 : 2;
        for (int k = 0; k < strands; k++) {
            List<Vector3f> pts = new ArrayList<>();
            double j = 0.05 + 0.03 * k;
            for (int i = 0; i <= n; i++) {
                Vec3 o = outer.get(i);
                Vec3 in = inner.get(i);
                // Strand 0 lies 85% of the way out from the inner edge and strand 1 lies on the
                // outer edge, with Gaussian jitter of 0.05 and 0.08 blocks.
                Vec3 p = in.add(o.subtract(in).scale(0.85 + 0.15 * k));
                pts.add(new Vector3f((float) (p.x + r.nextGaussian() * j),
                    (float) (p.y + r.nextGaussian() * j),
                    (float) (p.z + r.nextGaussian() * j)));
            }
            LightningDraw.bolt(m, vc, pts,
                (k == 0 ? 0.05f : 0.035f) * (pl.weapon == 0 ? 1f : 1.3f), 0.95f * fade, c.core, c.halo);
        }
    }

    /** Arcs around the weapon head while the last step charges. */
    private static void charge(Matrix4f m, VertexConsumer vc, LivingEntity l, WeaponM1Poses.Play pl,
        float nowF, float partial, Vec3 cam, LightningColours.Palette c, boolean low, boolean own) {
        WeaponM1Anim.Step s = pl.stepDef;
        // Arcs appear only on the step with index 3.
        if (s.index != 3)
            return;
        float since = pl.since(nowF);
        // A leap charges from tick 5 until a landing time is set; other steps charge from tick 6
        // to half a tick past impact.
        boolean on = s.leaps() ? (pl.landAt < 0 && since >= 5f)
            : (since >= 6f && since <= s.impact + 0.5f);
        if (!on)
            return;
        float[] v = WeaponM1Anim.sample(s, since, pl.landed(nowF));
        Vec3 head = weaponAt(l, v, pl.weapon, partial)[1].subtract(cam);
        if (own)
            head = head.add(0, 0.4, 0); // first person: float over the held hand
        // The seed is fixed per frame, so each arc keeps its shape for 2 ticks, or 6 in low
        // performance mode.
        int frame = (int) (nowF / (low ? 6f : 2f)); // strobe-rate flicker
        int arcs = low ? 1 : 3;
        for (int k = 0; k < arcs; k++) {
            RandomSource r = RandomSource.create(l.getId() * 613L + frame * 37L + k * 11L);
            Vec3 out = head.add((r.nextDouble() - 0.5) * 1.2,
                (r.nextDouble() - 0.2) * 0.9, (r.nextDouble() - 0.5) * 1.2);
            LightningDraw.bolt(m, vc, StormArtsFx.jag(r, head, out, 0.2f), 0.04f, 0.85f, c.core, c.halo);
        }
    }

    /** A jittered bolt along the thrown weapon's recent path. */
    private static void streak(Matrix4f m, VertexConsumer vc, LivingEntity l, WeaponM1Poses.Play pl,
        float nowF, float partial, Vec3 cam, LightningColours.Palette c, boolean low) {
        WeaponM1Anim.Step s = pl.stepDef;
        // Only toss steps whose origin has been set have a streak.
        if (!s.toss() || pl.origin == null)
            return;
        float tt = pl.since(nowF) - s.release;
        // tt counts ticks since release; the streak shows only while 0 < tt < out + back.
        if (tt <= 0f || tt >= s.out + s.back)
            return;
        int n = low ? 4 : 8;
        List<Vector3f> pts = new ArrayList<>();
        RandomSource r = RandomSource.create(l.getId() * 31L + (long) (nowF * (low ? 0.25f : 1f)));
        for (int i = 0; i <= n; i++) {
            // Points trail up to 2 ticks back, clamped at release. The newest point gets no
            // jitter, so the bolt stays attached to the weapon.
            float at = Math.max(0f, tt - 2f * i / n);
            Vec3 p = tossPos(l, pl, at, partial).subtract(cam);
            double j = i == 0 ? 0.0 : 0.08;
            pts.add(new Vector3f((float) (p.x + r.nextGaussian() * j),
                (float) (p.y + r.nextGaussian() * j), (float) (p.z + r.nextGaussian() * j)));
        }
        LightningDraw.bolt(m, vc, pts, pl.weapon == 0 ? 0.06f : 0.08f, 0.9f, c.core, c.halo);
    }

    /** Where the tossed weapon is, phase 0..1 out, 1..2 back (world position). */
    static Vec3 tossPos(LivingEntity l, WeaponM1Poses.Play pl, float tt, float partial) {
        float phase = WeaponM1Anim.tossPhase(pl.stepDef, tt);
        if (phase <= 1f)
            return lerp(pl.origin, pl.turn, phase);
        // The return leg ends at the hand's current position, so the weapon follows a moving
        // thrower; min keeps phases past 2 at the hand.
        return lerp(pl.turn, WeaponM1Poses.hand(l, partial), Math.min(1f, phase - 1f));
    }

    private static Vec3 lerp(Vec3 a, Vec3 b, float f) {
        return new Vec3(Mth.lerp(f, a.x, b.x), Mth.lerp(f, a.y, b.y), Mth.lerp(f, a.z, b.z));
    }

    /** A two-sided ribbon from inner to outer, transparent along the inner edge. */
    private static void ribbon(Matrix4f m, VertexConsumer vc, List<Vec3> outer, List<Vec3> inner,
        float[] alpha, LightningColours.Palette c, float a) {
        // Each segment's quad is emitted twice with opposite winding, so the ribbon shows from
        // both sides. Inner vertices get alpha 0, and outer vertices get the per-sample alpha
        // times a.
        for (int i = 0; i + 1 < outer.size(); i++) {
            Vec3 o0 = outer.get(i);
            Vec3 o1 = outer.get(i + 1);
            Vec3 i0 = inner.get(i);
            Vec3 i1 = inner.get(i + 1);
            float a0 = a * alpha[i];
            float a1 = a * alpha[i + 1];
            vc.addVertex(m, (float) i0.x, (float) i0.y, (float) i0.z).setColor(c.halo[0], c.halo[1], c.halo[2], 0f);
            vc.addVertex(m, (float) i1.x, (float) i1.y, (float) i1.z).setColor(c.halo[0], c.halo[1], c.halo[2], 0f);
            vc.addVertex(m, (float) o1.x, (float) o1.y, (float) o1.z).setColor(c.halo[0], c.halo[1], c.halo[2], a1);
            vc.addVertex(m, (float) o0.x, (float) o0.y, (float) o0.z).setColor(c.halo[0], c.halo[1], c.halo[2], a0);
            vc.addVertex(m, (float) o0.x, (float) o0.y, (float) o0.z).setColor(c.halo[0], c.halo[1], c.halo[2], a0);
            vc.addVertex(m, (float) o1.x, (float) o1.y, (float) o1.z).setColor(c.halo[0], c.halo[1], c.halo[2], a1);
            vc.addVertex(m, (float) i1.x, (float) i1.y, (float) i1.z).setColor(c.halo[0], c.halo[1], c.halo[2], 0f);
            vc.addVertex(m, (float) i0.x, (float) i0.y, (float) i0.z).setColor(c.halo[0], c.halo[1], c.halo[2], 0f);
        }
    }

    /**
     * Renders each thrown weapon's item along its toss path, spinning, with
     * the global model-view set to identity while drawing.
     */
    private static void drawTossed(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null)
            return;
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        float nowF = (mc.level.getGameTime() - WeaponM1Poses.base) + partial;
        Vec3 cam = event.getCamera().getPosition();
        // collect first so the model-view swap only happens when there is
        // something to draw
        List<Object[]> todo = new ArrayList<>();
        for (Map.Entry<Integer, WeaponM1Poses.Play> e : WeaponM1Poses.PLAYS.entrySet()) {
            WeaponM1Poses.Play pl = e.getValue();
            if (!pl.stepDef.toss() || pl.origin == null)
                continue;
            Entity who = mc.level.getEntity(e.getKey());
            if (!(who instanceof LivingEntity l))
                continue;
            float tt = pl.since(nowF) - pl.stepDef.release;
            // Drawing starts half a tick after release, later than the streak, and ends at the
            // same time.
            if (tt <= 0.5f || tt >= pl.stepDef.out + pl.stepDef.back)
                continue;
            // The item drawn is the entity's current main-hand stack, and nothing is drawn when
            // the hand is empty.
            ItemStack stack = l.getMainHandItem();
            if (stack.isEmpty())
                continue;
            todo.add(new Object[] { l, pl, tt, stack });
        }
        if (todo.isEmpty())
            return;
        // The global model-view is reset to identity so only the event's matrix in each PoseStack
        // applies. The finally block pops and reapplies it.
        Matrix4fStack mv = RenderSystem.getModelViewStack();
        mv.pushMatrix();
        mv.identity();
        RenderSystem.applyModelViewMatrix();
        MultiBufferSource.BufferSource buffer = mc.renderBuffers().bufferSource();
        try {
            for (Object[] o : todo) {
                LivingEntity l = (LivingEntity) o[0];
                WeaponM1Poses.Play pl = (WeaponM1Poses.Play) o[1];
                float tt = (float) o[2];
                ItemStack stack = (ItemStack) o[3];
                Vec3 pos = tossPos(l, pl, tt, partial);
                // The facing comes from the position a quarter tick ahead; when that offset is
                // almost zero it falls back to the look direction.
                Vec3 ahead = tossPos(l, pl, tt + 0.25f, partial).subtract(pos);
                if (ahead.lengthSqr() < 1e-6)
                    ahead = l.getLookAngle();
                // For a flight direction of (0, 0, 1), both yaw and pitch are 0.
                float yaw = (float) (Mth.atan2(ahead.x, ahead.z) * Mth.RAD_TO_DEG);
                float pitch = (float) (Mth.atan2(ahead.y,
                    Math.sqrt(ahead.x * ahead.x + ahead.z * ahead.z)) * Mth.RAD_TO_DEG);
                PoseStack pose = new PoseStack();
                pose.mulPose(new Matrix4f(event.getModelViewMatrix()));
                // camera-relative offset, taken in double precision
                Vec3 at = pos.subtract(cam);
                pose.translate(at.x, at.y, at.z);
                // Light is sampled at the block containing the weapon's world position.
                int light = LevelRenderer.getLightColor(mc.level, BlockPos.containing(pos));
                if (pl.weapon == 0) {
                    // Mjolnir: facing the flight direction, tumbling about Z
                    pose.mulPose(Axis.YP.rotationDegrees(yaw - 90f));
                    pose.mulPose(Axis.ZP.rotationDegrees(pitch));
                    // Mjolnir tumbles 62 degrees per tick of flight, and Stormbreaker's spin below
                    // is 70 degrees per tick.
                    pose.mulPose(Axis.ZP.rotationDegrees(-(tt + 0f) * 62f));
                    pose.scale(1.1f, 1.1f, 1.1f);
                    pose.translate(0f, 3f / 16f, 0f);
                } else {
                    // Stormbreaker: laid flat, spinning about Y
                    pose.mulPose(Axis.YP.rotationDegrees(yaw - 90f - tt * 70f));
                    pose.mulPose(Axis.XP.rotationDegrees(90f));
                    pose.scale(1.1f, 1.1f, 1.1f);
                    pose.translate(-0.006250024f, -11f / 16f, 0f);
                }
                mc.getItemRenderer().renderStatic(stack, ItemDisplayContext.NONE, light,
                    OverlayTexture.NO_OVERLAY, pose, buffer, mc.level, l.getId());
            }
            buffer.endBatch();
        } finally {
            mv.popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }
}
