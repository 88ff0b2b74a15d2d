/*
 * Draws the two chapter-six boss kinds, 0 and 1, each frame. It builds per-bone rotation angles,
 * blends them from the last drawn pose after an act change, and renders the baked model twice:
 * once with its base texture and once with a full-bright glow texture. render resets the shared
 * pose "moods" (lift, pitch, roll, spin, squash, fade, demon, wind) and then calls gressil or
 * abigor. These fill the angle and scale arrays and set the moods as side effects, which render
 * then reads when it builds the pose transform. State that must persist between frames is stored
 * on the entity: actSeen, poseWas, poseNow, funnel and funnelAt.
 */
package com.melmelix.flashback.hellfire.ch6.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.client.wrap.LimbWrap;
import com.melmelix.flashback.hellfire.ch6.Ch6BossEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Arrays;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;

public class Ch6BossRenderer extends EntityRenderer<Ch6BossEntity> {

    /**
     * Indexed by kind: 0 is gressil and 1 is abigor. The order must match rigs, GLOW and SIZE.
     */
    private static final ResourceLocation[] TEX = {
            tex("gressil"), tex("abigor")
    };

    /**
     * Emissive layers for the same kinds, drawn in the eyes pass at full brightness.
     */
    private static final ResourceLocation[] GLOW = {
            tex("gressil_glow"), tex("abigor_glow")
    };

    /**
     * Base uniform scale per kind. render multiplies it by fade each frame.
     */
    private static final float[] SIZE = {1.20f, 1.10f};

    /** почему не рывком: новая поза подъезжает из запомненной за BLEND тиков */
    private static final float BLEND = 5f;

    /**
     * Builds a mod-namespaced texture path under the ch6 hellfire folder.
     */
    private static ResourceLocation tex(String name) {
        return MelmeLixMod.id("textures/entity/hellfire/ch6/" + name + ".png");
    }

    /**
     * One rig per kind, indexed the same way as TEX.
     */
    private final BossRig[] rigs;

    /** общие "настроения" позы, каждый акт льёт в свой*/
    private float lift, pitch, roll, spin, squash, fade;
    /**
     * Only the abigor path sets these flags. render reads them only for kind 1, to toggle the
     * demon bone and the tail bones.
     */
    private boolean demon, wind;

    public Ch6BossRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // A zero radius turns off the vanilla ground shadow for both bosses.
        this.shadowRadius = 0f;
        this.rigs = new BossRig[]{
                new BossRig(ctx.bakeLayer(GressilModel.LAYER), GressilModel.BONES),
                new BossRig(ctx.bakeLayer(AbigorModel.LAYER), AbigorModel.BONES)
        };
    }

    @Override
    public boolean shouldRender(Ch6BossEntity e, Frustum frustum, double x, double y, double z) {
        // Kind 2 is never drawn. The distance check compares squared values (48400) so no square
        // root is needed, and the frustum is ignored.
        return e.kind() != 2 && e.distanceToSqr(x, y, z) < 220d * 220d;
    }

    @Override
    public void render(Ch6BossEntity e, float entityYaw, float t, PoseStack pose, MultiBufferSource buffers, int light) {
        int kind = e.kind();
        // Also guards the rigs index, because render can be reached without shouldRender.
        if (kind > 1) return;

        BossRig rig = rigs[kind];
        int n = rig.size();
        // Fresh arrays every frame. Angles start at 0 radians and scales at 1, so any bone an act
        // does not touch keeps its rest pose and full size.
        float[] ang = new float[n];
        float[] sc = new float[n];
        Arrays.fill(sc, 1f);
        // aa is the age of the current act with partial tick, used for act timing. time is a
        // continuous clock used for idle cycles.
        float aa = e.actAge(t);
        float time = e.tickCount + t;

        int act = e.act();
        // These fields live on the renderer, which is shared by every boss. Resetting them first
        // stops one boss's spin or fade from carrying over into the next draw.
        lift = pitch = roll = spin = 0f;
        fade = 1f;
        squash = 1f;
        wind = false;
        demon = false;

        if (kind == 0) gressil(rig, act, aa, time, e, ang, sc);
        else abigor(rig, act, aa, time, e, ang, sc);

        // A new act marker means the act changed. The pose drawn last frame becomes the blend
        // source.
        if (e.actSeen != e.actAt()) {
            e.actSeen = e.actAt();
            e.poseWas = e.poseNow == null ? null : e.poseNow.clone();
        }
        // Blends only while the rig is the same size and the act is younger than BLEND, using
        // smoothstep. For example, aa=1 gives k=0.2, then 0.04*2.6=0.104, so the pose is about 10%
        // of the way to the new one.
        if (e.poseWas != null && e.poseWas.length == n && aa < BLEND) {
            float k = Mth.clamp(aa / BLEND, 0f, 1f);
            k = k * k * (3f - 2f * k);
            for (int i = 0; i < n; i++) ang[i] = Mth.lerp(k, e.poseWas[i], ang[i]);
        }
        // Stores the blended pose, not the raw one, so a later act change starts from what was
        // actually on screen.
        e.poseNow = ang;

        rig.apply(ang, sc);
        if (kind == 1) {
            rig.show("demon", demon);
            // The funnel tail bones are hidden in low-performance mode even when wind is on.
            boolean funnel = wind && !LowPerf.on();
            rig.show("tail1", funnel);
            rig.show("tail2", funnel);
            rig.show("tail3", funnel);
        }

        pose.pushPose();
        // Lift is in blocks and is applied before any rotation, so it always moves straight up or
        // down.
        pose.translate(0, lift, 0);

        // Interpolates yaw between ticks and adds the act's extra spin on top.
        pose.mulPose(Axis.YP.rotationDegrees(-Mth.rotLerp(t, e.yRotO, e.getYRot()) + spin));
        // Pitch and roll pivot around half the bounding-box height, so the body tilts about its
        // middle instead of its feet.
        if (pitch != 0f || roll != 0f) {
            float h = e.getBbHeight() * 0.5f;
            pose.translate(0, h, 0);
            pose.mulPose(Axis.XP.rotationDegrees(pitch));
            pose.mulPose(Axis.ZP.rotationDegrees(roll));
            pose.translate(0, -h, 0);
        }

        // fade shrinks the whole model and squash stretches only Y. For example, abigor act 9 at
        // k=0.5 gives s=1.10*0.5=0.55 and Y=0.55*2.1=1.155.
        float s = SIZE[kind] * fade;
        pose.scale(s, s * squash, s);
        // The usual entity-model flip. The model is turned to face forward, mirrored upright, and
        // shifted so the model origin meets the ground.
        pose.mulPose(Axis.YP.rotationDegrees(180f));
        pose.scale(-1f, -1f, 1f);
        pose.translate(0, -1.501f, 0);

        // Shows the red damage tint while the boss is hurt or dying.
        int overlay = OverlayTexture.pack(0f, e.hurtTime > 0 || e.deathTime > 0);
        // Block light is floored at 5 so the boss is never drawn fully black, while sky light is
        // kept as given.
        int lit = LightTexture.pack(Math.max(LightTexture.block(light), 5), LightTexture.sky(light));

        LimbWrap.captureCustom(e, rig.root, "", pose);
        // The cutout no-cull type draws the faces from both sides.
        rig.root.render(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(TEX[kind])), lit, overlay, 0xFFFFFFFF);

        // The glow pass is skipped while the shader shadow pass is drawing.
        if (!ShaderCompat.shadowPass()) {
            float enrage = e.rage();
            // Pulses between 0.64 and 1.0. Higher rage speeds up the pulse.
            float emit = 0.82f + 0.18f * Mth.sin(time * (0.12f + 0.1f * enrage));
            // Gressil glows only above rage 0.6 and reaches full glow at 1.3. For example, rage
            // 0.95 gives 0.5*emit. Abigor always glows, between about 0.95 and 1.0.
            float egress = (kind == 0) ? Mth.clamp((enrage - 0.6f) / 0.7f, 0f, 1f) * emit : 0.85f + 0.15f * emit;
            // Skips a pass that would be nearly invisible.
            if (egress > 0.02f) {
                // The brightness becomes a grey tint. 0x00F000F0 is the packed full-bright light
                // value.
                int c = (int) (Mth.clamp(egress, 0f, 1f) * 255f);
                rig.root.render(pose, buffers.getBuffer(RenderType.eyes(GLOW[kind])),
                        0x00F000F0, OverlayTexture.NO_OVERLAY, FastColor.ARGB32.color(255, c, c, c));
            }
        }
        pose.popPose();
        // The base renderer still draws its extras, such as the name tag.
        super.render(e, entityYaw, t, pose, buffers, light);
    }

    /**
     * Lift for gressil's kneeling acts 11 to 13. It equals act 9's final lift, so those acts start
     * from the same height.
     */
    private static final float KNEEL = -0.39f;

    /* ======================================================= Гресил */

    private static float rad(float deg) {
        return deg * (float) (Math.PI / 180);
    }

    /**
     * Smoothstep from `from` over len ticks. It gives 0 before the start and 1 after the end, for
     * example ramp(24,22,4)=0.5.
     */
    private static float ramp(float a, float from, float len) {
        float k = Mth.clamp((a - from) / len, 0f, 1f);
        return k * k * (3f - 2f * k);
    }

    /**
     * Bones the rig lacks are skipped silently. This lets the same bone names be passed for either
     * model without a check at each call.
     */
    private static void set(BossRig rig, float[] ang, String bone, float deg) {
        int i = rig.bone(bone);
        if (i >= 0) ang[i] = rad(deg);
    }

    /**
     * Starts from an idle breathing pose with every limb in degrees. Each act case overrides only
     * the limbs it moves, and all of them are then written into ang in radians.
     */
    private void gressil(BossRig rig, int act, float a, float t, Ch6BossEntity e,
                         float[] ang, float[] sc) {
        float breath = Mth.sin(t * 0.060f);

        float body = 4f + breath * 1.0f;
        float head = 0f, jaw = 0f, ridge = 0f;
        float al = -6f, ar = -6f;
        float al2 = 5f, ar2 = -5f;
        float fl = -10f, fr = -10f;
        float ll = 0f, lr = 0f;
        float sl = 0f, sr = 0f;

        switch (act) {
            // Act 8 strides faster and wider than act 1. Each shin bends only while its leg swings
            // back, because of max(0,…) on opposite signs of the stride.
            case 1, 8 -> {
                boolean run = act == 8;
                float st = Mth.sin(t * (run ? 0.75f : 0.36f));
                float amp = run ? 34f : 22f;
                ll = st * amp;
                lr = -st * amp;
                sl = Math.max(0f, -st) * amp * 0.9f;
                sr = Math.max(0f, st) * amp * 0.9f;
                al = -8f - st * amp * 0.7f;
                ar = -8f + st * amp * 0.7f;
                body = run ? 28f : 10f + Math.abs(st) * 3f;
                head = run ? 0f : st * 4f;
                if (run) jaw = 22f;
                if (run) {
                    ar = -62f;
                    fr = -64f;
                    al = 26f + st * 12f;
                    ridge = -10f;
                }
                // abs(cos) bounces twice per stride cycle, peaking between footfalls.
                lift = Math.abs(Mth.cos(t * (run ? 0.75f : 0.36f))) * (run ? 0.07f : 0.03f);
            }

            case 2 -> {
                // Over 62 ticks the body rises from 2.75 blocks below, starting from the -150
                // degree arm pose. The right arm starts 8 ticks later.
                float k = ramp(a, 0f, 62f);
                lift = (1f - k) * -2.75f + Mth.sin(a * 1.3f) * 0.03f * (1f - k);
                body = (1f - k) * 30f + 6f;
                al = Mth.lerp(k, -150f, -8f);
                ar = Mth.lerp(ramp(a, 8f, 60f), -150f, -8f);
                fl = Mth.lerp(k, -40f, -10f);
                fr = Mth.lerp(k, -40f, -10f);
                jaw = 4f + 16f * k;
                ridge = -14f * (1f - k);
            }

            case 3 -> {
                // Ticks 0 to 12 raise the arms and ticks 22 to 26 bring them down. For example, at
                // a=24 after a full rise, strike=0.5 gives arm=lerp(0.5,-168,-78)=-123.
                float rise = ramp(a, 0f, 12f);
                float strike = ramp(a, 22f, 4f);
                float arm = Mth.lerp(strike, Mth.lerp(rise, -6f, -168f), -78f);
                al = ar = arm;
                fl = fr = Mth.lerp(strike, Mth.lerp(rise, -10f, -24f), -8f);
                body = Mth.lerp(strike, 4f - 14f * rise, 62f);
                al2 = 5f - 8f * rise;
                ar2 = -5f + 8f * rise;
                ll = -70f * strike;
                lr = -70f * strike;
                sl = sr = 120f * strike;
                jaw = 22f * rise;
                lift = -0.52f * strike;
            }

            case 4 -> {
                float wind = ramp(a, 0f, 12f);
                float swing = ramp(a, 14f, 7f);
                // Spin winds to 40 degrees, swings to -150, then eases back to 0 over ticks 26 to
                // 36.
                spin = Mth.lerp(swing, 40f * wind, -150f) * (1f - ramp(a, 26f, 10f));
                ar = -70f * wind;
                ar2 = Mth.lerp(swing, -10f, -70f);
                fr = -20f;
                al = 20f * wind;
                body = 12f;
                jaw = 16f * wind;
            }

            case 5 -> {
                float rise = ramp(a, 0f, 9f);
                // The right leg lifts until tick 9 and plants during ticks 11 to 14. The small
                // lift dip fades out by tick 20.
                float seat = ramp(a, 11f, 3f);
                lr = Mth.lerp(seat, -58f * rise, 6f);
                sr = 74f * rise * (1f - seat);
                body = Mth.lerp(seat, -6f * rise, 16f);
                al = ar = -8f - 20f * rise * (1f - seat);
                al2 = 4f + 20f * rise;
                ar2 = -4f - 20f * rise;
                jaw = 14f * rise;
                lift = -0.05f * seat * (1f - ramp(a, 14f, 6f));
            }

            case 6 -> {
                float lunge = ramp(a, 0f, 9f);
                // The lunge takes 9 ticks, and from tick 12 the right arm settles into a raised
                // hold with a small jaw chatter.
                float hold = ramp(a, 12f, 8f);
                ar = Mth.lerp(hold, -80f * lunge, -112f);
                fr = Mth.lerp(hold, -10f, -30f);
                ar2 = -4f + 10f * hold;
                body = Mth.lerp(hold, 6f + 22f * lunge, 2f);
                jaw = 4f + 26f * hold + Mth.sin(a * 2.0f) * 2f * hold;
                al = -8f + 20f * hold;
                al2 = 4f + 20f * hold;
            }

            case 7 -> {
                // A 6-tick swing from -150 to -30 degrees, with spin that eases out between ticks
                // 12 and 22.
                float wind = ramp(a, 0f, 6f);
                ar = Mth.lerp(wind, -150f, -30f);
                fr = -10f - 30f * (1f - wind);
                body = Mth.lerp(wind, -8f, 30f);
                spin = -40f * wind * (1f - ramp(a, 12f, 10f));
                jaw = 20f;
            }

            case 9 -> {
                // Lowers into the kneel over 12 ticks. The final leg angles equal those of acts 11
                // to 13, so the blend between them barely moves the legs.
                float k = ramp(a, 0f, 12f);
                float toss = Mth.sin(t * 0.11f) * 3f;
                lift = -0.39f * k;
                body = 6f + 30f * k + toss;
                ll = -76f * k;
                sl = 80f * k;
                lr = 8f * k;
                sr = 84f * k;
                al = -8f - 30f * k;
                fl = -10f - 20f * k;
                ar = -8f + 16f * k + toss;
                head = toss * 2f;
                jaw = 4f + 14f * k + breath * 5f;
                ridge = 8f * k;
            }

            case 10 -> {
                // Rises over 8 ticks and relaxes between ticks 44 and 56. The shake scales with k,
                // so it fades in and out with the pose.
                float k = ramp(a, 0f, 8f) * (1f - ramp(a, 44f, 12f));
                float shake = Mth.sin(a * 2.4f) * 2f * k;
                body = 6f - 16f * k;
                jaw = 4f + 30f * k + shake;
                head = shake * 2f;
                al = ar = -8f + 26f * k;
                al2 = 4f + 34f * k;
                ar2 = -4f - 34f * k;
                fl = fr = -10f - 40f * k;
                ridge = -16f * k + shake;
            }

            case 11 -> {
                float k = ramp(a, 0f, 8f);
                // Kneels from the start, with a slow strain wobble on the body, arms and jaw.
                float strain = Mth.sin(a * 0.9f) * 4f;
                lift = KNEEL;
                body = 20f + strain;
                ll = -76f;
                sl = 80f;
                lr = 8f;
                sr = 84f;
                al = ar = -8f + 14f * k;
                al2 = 4f - 16f * k + strain;
                ar2 = -4f + 16f * k - strain;
                fl = fr = -10f - 50f * k;
                jaw = 26f + strain;
                head = strain * 2f;
            }

            case 12 -> {
                // A fixed kneel with arms raised, while one sine drives a struggle in the arms,
                // head and body.
                float fight = Mth.sin(a * 1.1f) * 12f;
                lift = KNEEL;
                body = -8f + fight * 0.6f;
                ll = -76f;
                sl = 80f;
                lr = 8f;
                sr = 84f;
                al = -120f + fight;
                ar = -110f - fight;
                al2 = 30f;
                ar2 = -30f;
                fl = fr = -30f;
                jaw = 34f;
                head = fight;
                ridge = -14f + fight * 0.5f;
            }

            case 13 -> {
                // Linear over 62 ticks: the body sinks 0.9 blocks below the kneel and the arms
                // lower.
                float k = Mth.clamp(a / 62f, 0f, 1f);
                lift = KNEEL - 0.9f * k;
                body = -8f + 40f * k;
                ll = -76f;
                sl = 80f;
                lr = 8f;
                sr = 84f;
                al = -120f + 100f * k;
                ar = -110f + 96f * k;
                jaw = 34f;
                // Groups shrink in turn. Each starts 0.17 of k after the one before it and takes
                // 0.30 of k, so group 4 (body) runs from 0.68 to 0.98.
                String[][] wave = {
                        {"fore_l", "fore_r", "shin_l", "shin_r"},
                        {"arm_l2", "arm_r2", "leg_l", "leg_r"},
                        {"tail_l", "tail_r", "jaw"},
                        {"head"},
                        {"body"}
                };
                for (int i = 0; i < wave.length; i++) {
                    float p = 1f - ramp(k, i * 0.17f, 0.30f);
                    for (String b : wave[i]) {
                        int bi = rig.bone(b);
                        // The scale is floored at 0.001 so a bone never collapses to exactly zero.
                        if (bi >= 0) sc[bi] = Math.max(0.001f, p);
                    }
                }
                fade = 1f - 0.25f * k;
            }

            case 14 -> {
                // Three phases: dig (ticks 0 to 8), heave (ticks 9 to 17) and throw (ticks 20 to
                // 25). The nested lerps hand each phase's end value to the next.
                float dig = ramp(a, 0f, 8f);
                float heave = ramp(a, 9f, 8f);
                float throwk = ramp(a, 20f, 5f);
                float arm = Mth.lerp(throwk, Mth.lerp(heave, -50f * dig, -170f), -60f);
                al = ar = arm;
                fl = fr = -10f - 30f * dig * (1f - heave);
                body = Mth.lerp(throwk, Mth.lerp(heave, 6f + 50f * dig, -10f), 30f);
                float low = dig * (1f - heave);
                ll = lr = -62f * low;
                sl = sr = 110f * low;
                jaw = 18f * heave;
                lift = -0.45f * low;
            }

            case 15 -> {
                // Snaps in within 5 ticks and fades out between ticks 26 and 42.
                float k = ramp(a, 0f, 5f) * (1f - ramp(a, 26f, 16f));
                body = 6f - 30f * k;
                al = ar = -8f - 60f * k;
                al2 = 4f + 40f * k;
                ar2 = -4f - 40f * k;
                jaw = 30f * k;
                head = Mth.sin(a * 1.4f) * 8f * k;
                lr = -24f * k;
                sr = 30f * k;
            }

            default -> {
            }
        }

        set(rig, ang, "body", body);
        set(rig, ang, "head", head);
        set(rig, ang, "jaw", jaw);
        set(rig, ang, "arm_l", al);
        set(rig, ang, "arm_r", ar);
        set(rig, ang, "arm_l2", al2);
        set(rig, ang, "arm_r2", ar2);
        set(rig, ang, "fore_l", fl);
        set(rig, ang, "fore_r", fr);
        set(rig, ang, "leg_l", ll);
        set(rig, ang, "leg_r", lr);
        set(rig, ang, "shin_l", sl);
        set(rig, ang, "shin_r", sr);

        // The tails follow the legs at 75%, clamped to -62 to 40 degrees, and sway in opposite
        // directions. ridge adds a lean from the act.
        float sway = Mth.sin(t * 0.080f) * 1.5f + ridge * 0.3f;
        set(rig, ang, "tail_l", Mth.clamp(ll * 0.75f, -62f, 40f) + sway);
        set(rig, ang, "tail_r", Mth.clamp(lr * 0.75f, -62f, 40f) - sway);
    }

    /**
     * A hovering idle that bobs. rate controls how fast the funnel accumulator turns and is set by
     * each act.
     */
    private void abigor(BossRig rig, int act, float a, float t, Ch6BossEntity e,
                        float[] ang, float[] sc) {
        float bob = Mth.sin(t * 0.090f);

        float body = 6f + bob * 2f;
        float head = Mth.sin(t * 0.050f) * 6f;
        float cloak = 10f + bob * 6f;
        float al = -6f + bob * 3f;
        float ar = -6f - bob * 3f;
        float al2 = 14f;
        float ar2 = -14f;
        float fl = -16f, fr = -16f;
        float ll = -10f + bob * 4f;
        float lr = 6f - bob * 4f;
        float rate = 1f;

        // The default hover height. Act 6 overrides it and act 11 adds to it.
        lift = 0.30f + bob * 0.10f;

        switch (act) {
            // A fixed pose with no timing. Only rate, which is 3 here, gives it motion through the
            // funnel.
            case 1 -> {
                body = 58f;
                cloak = 64f;
                ar = 50f;
                al = 50f;
                al2 = 10f;
                ar2 = -10f;
                fr = -6f;
                fl = -6f;
                head = 0f;
                rate = 3f;
                ll = 46f;
                lr = 54f;
            }

            case 2 -> {
                // Builds up over 12 ticks, with a shake that grows with k and a funnel speed that
                // rises to 5.
                float k = ramp(a, 0f, 12f);
                float shake = Mth.sin(a * 1.6f) * 2.5f * k;
                body = 6f - 14f * k;
                al = ar = -6f - 30f * k;
                al2 = 14f + 70f * k + shake;
                ar2 = -14f - 70f * k - shake;
                fl = fr = -16f - 20f * k;
                cloak = 10f + 62f * k + shake * 3f;
                head = 0f;
                rate = 1f + 4f * k;
            }

            case 3 -> {
                // The strike runs over ticks 0 to 11, then returns home during ticks 14 to 18.
                // Spin fades out between ticks 22 and 32.
                float strike = ramp(a, 0f, 11f);
                float home = ramp(a, 14f, 4f);
                ar = Mth.lerp(home, -100f * strike, -40f);
                ar2 = Mth.lerp(home, 40f * strike, -80f);
                fr = Mth.lerp(home, -70f * strike - 16f, -4f);
                spin = Mth.lerp(home, 30f * strike, -30f) * (1f - ramp(a, 22f, 10f));
                body = 6f + 12f * home;
                cloak = 10f + 30f * home;
            }

            case 4 -> {
                // Gathers over 12 ticks, then bursts during ticks 20 to 24 into a pose thrown
                // backward with the cloak flared.
                float gather = ramp(a, 0f, 12f);
                float burst = ramp(a, 20f, 4f);
                body = Mth.lerp(burst, -20f * gather, 86f);
                al = ar = Mth.lerp(burst, -6f - 80f * gather, 60f);
                al2 = 14f - 10f * burst;
                ar2 = -14f + 10f * burst;
                cloak = Mth.lerp(burst, 10f, 80f);
                rate = 1f + 5f * burst;
                head = 0f;
                ll = Mth.lerp(burst, -30f * gather, 70f);
                lr = Mth.lerp(burst, -14f * gather, 78f);
            }

            case 5 -> {
                // The only act that sets roll. It tilts 6 degrees while the head turns.
                float turn = ramp(a, 0f, 10f);
                al = ar = -6f - 44f * turn;
                al2 = 14f - 44f * turn;
                ar2 = -14f + 44f * turn;
                fl = fr = -16f - 74f * turn;
                head = 16f * turn + Mth.sin(t * 0.070f) * 5f;
                roll = 6f * turn;
                body = 2f;
            }

            case 6 -> {
                // Tilts forward 26 degrees and drops 0.2 blocks. The funnel slows to 0.15, and
                // wind is off for this act.
                float wind = ramp(a, 0f, 8f);
                float wave = Mth.sin(a * 0.8f) * 10f;
                lift = -0.20f * wind;
                pitch = 26f * wind;
                body = 30f * wind;
                al = -6f - 40f * wind + wave;
                ar = -6f - 40f * wind - wave;
                al2 = 14f + 40f * wind;
                ar2 = -14f - 40f * wind;
                fl = fr = -16f - 30f * wind;
                cloak = 4f;
                head = wave;
                rate = 0.15f;
                ll = -50f * wind + wave * 0.5f;
                lr = -30f * wind - wave * 0.5f;
            }

            case 7, 8 -> {
                float flail = Mth.sin(a * 1.3f) * 26f;
                // Spin grows linearly with act age, faster in act 8, which also pulses the
                // vertical squash by ±12%.
                spin = a * (act == 8 ? 34f : 16f);
                pitch = 30f + Mth.sin(a * 0.4f) * 20f;
                al = -100f + flail;
                ar = -100f - flail;
                al2 = 40f;
                ar2 = -40f;
                fr = -40f;
                fl = -40f;
                cloak = 70f;
                head = flail * 0.6f;
                rate = 6f;
                ll = 20f + flail;
                lr = 20f - flail;
                if (act == 8) squash = 1f + 0.12f * Mth.sin(a * 1.9f);
            }

            case 9 -> {
                // Over 20 ticks the boss shrinks to near nothing while stretching to 3.2 times its
                // height and spinning fast.
                float k = Mth.clamp(a / 20f, 0f, 1f);
                spin = a * 44f;
                fade = Math.max(0.001f, 1f - k);
                squash = 1f + 2.2f * k;
                rate = 8f;
                cloak = 80f;
                ar = -150f;
                al = -150f;
            }

            case 10 -> {
                float k = ramp(a, 0f, 10f);
                ar = -6f - 160f * k;
                fr = -16f + 10f * k;
                al = -6f - 30f * k;
                al2 = 14f + 30f * k;
                body = 6f - 12f * k;
                head = 0f;
                cloak = 10f + 30f * k;
                rate = 2.5f;
            }

            case 11 -> {
                // Runs act 9 in reverse over 44 ticks. Spin decays quadratically from 1400 degrees
                // and lift drops from 0.8 extra.
                float k = ramp(a, 0f, 44f);
                fade = 0.05f + 0.95f * k;
                spin = (1f - k) * (1f - k) * 1400f;
                rate = 1f + 6f * (1f - k);
                al2 = 14f + 60f * (1f - k);
                ar2 = -14f - 60f * (1f - k);
                cloak = 10f + 50f * (1f - k);
                lift += 0.8f * (1f - k);
            }

            default -> {
            }
        }

        set(rig, ang, "body", body);
        set(rig, ang, "head", head);
        set(rig, ang, "cloak", cloak);
        set(rig, ang, "arm_l", al);
        set(rig, ang, "arm_r", ar);
        set(rig, ang, "arm_l2", al2);
        set(rig, ang, "arm_r2", ar2);
        set(rig, ang, "fore_l", fl);
        set(rig, ang, "fore_r", fr);
        set(rig, ang, "leg_l", ll);
        set(rig, ang, "leg_r", lr);

        // These acts show the demon bone and animate the jaw below.
        demon = act == 1 || act == 2 || act == 3 || act == 4 || act == 10
                || act == 7 || act == 8 || act == 9;
        // Wind is off only for acts 5 and 6, and render hides the funnel tails then.
        wind = act != 6 && act != 5;

        set(rig, ang, "jaw", demon ? 14f + 8f * Mth.sin(t * 0.50f) : 0f);

        // Maps cloak 10 to 70 degrees onto 0 to 1. For example, cloak 40 gives fury 0.5, which
        // speeds the flap and raises the tails and hair.
        float fury = Mth.clamp((cloak - 10f) / 60f, 0f, 1f);
        float flap = Mth.sin(t * (0.3f + 0.5f * fury));
        set(rig, ang, "tail_l", Mth.clamp(ll * 0.7f, -40f, 60f) + 30f * fury + flap * (2f + 6f * fury));
        set(rig, ang, "tail_r", Mth.clamp(lr * 0.7f, -40f, 60f) + 34f * fury - flap * (2f + 6f * fury));

        set(rig, ang, "hair_b", 4f + 44f * fury + flap * (2f + 5f * fury));
        set(rig, ang, "hair_l", 2f + 26f * fury - flap * (1.5f + 4f * fury));
        set(rig, ang, "hair_r", 2f + 26f * fury + flap * (1.5f + 4f * fury));

        // Adds rate*0.5 for each tick that has passed on the entity's clock since the last frame.
        // max(0,…) makes a clock that moved backward add nothing.
        e.funnel += rate * 0.5f * Math.max(0f, t - e.funnelAt);
        e.funnelAt = t;
        // The three tail rings turn at 0.36, 0.30 and 0.24 of the accumulated funnel angle.
        for (int i = 1; i <= 3; i++) {
            int bi = rig.bone("tail" + i);
            if (bi >= 0) ang[bi] = e.funnel * (0.42f - 0.06f * i);
        }
    }

    @Override
    public ResourceLocation getTextureLocation(Ch6BossEntity entity) {
        // Clamped so that kind 2 still maps to a valid texture.
        return TEX[Math.min(1, entity.kind())];
    }
}
