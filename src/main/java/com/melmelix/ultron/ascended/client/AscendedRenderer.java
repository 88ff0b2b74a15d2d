/*
 * Draws the ascended entity each frame. It poses one shared VisionRig from the current action and
 * its elapsed time, then draws the body. On top of that it layers glows, ribbons, blades, a
 * shield, clash effects and beam effects, placed from the rig's sockets. Socket positions and
 * effect positions are offsets from the entity's interpolated position, so raycast end points are
 * converted back by subtracting that position. During a shader shadow pass only the body is drawn,
 * and low performance mode drops the palm, ribbon, afterimage and aura effects.
 */
package com.melmelix.ultron.ascended.client;

import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.RibbonDraw;
import com.melmelix.client.ShaderCompat;
import com.melmelix.ultron.ascended.AscendedUltronEntity;
import com.melmelix.ultron.client.UltronPlasma;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class AscendedRenderer extends EntityRenderer<AscendedUltronEntity> {

    /**
     * One rig is shared by every entity this renderer draws. Each pose call overwrites its
     * sockets, scale and body yaw, so those values hold only within a single render call.
     */
    private final VisionRig rig = new VisionRig();

    public AscendedRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0.6F;
    }

    @Override
    protected boolean shouldShowName(AscendedUltronEntity e) {
        return false;
    }

    @Override
    public ResourceLocation getTextureLocation(AscendedUltronEntity e) {
        return VisionRig.TEX;
    }

    /** Keep rendering while a beam is active, even when the body itself is culled. */
    @Override
    public boolean shouldRender(AscendedUltronEntity e, Frustum f,
            double cx, double cy, double cz) {
        // Matches beams(), which draws nothing when beam() is zero, so a beam reaching into view
        // keeps the entity rendering.
        return e.beam() != 0 || super.shouldRender(e, f, cx, cy, cz);
    }

    /**
     * How much the palms are lit for a given action. Actions not listed
     * leave the palms faint.
     */
    static float handEnergy(int action, float t) {
        return switch (action) {
            // Ramps from 0 to 1 over 12 units of action time; for example t = 6 gives 0.5.
            case AscendedUltronEntity.A_TK_RAISE -> Mth.clamp(t / 12f, 0, 1);
            case AscendedUltronEntity.A_TK_HOLD, AscendedUltronEntity.A_SPLIT,
                    AscendedUltronEntity.A_VISION, AscendedUltronEntity.A_WELL, AscendedUltronEntity.A_CROWN,
                    AscendedUltronEntity.A_METEOR_LIFT -> 1f;
            // Fades from 1 to 0 over 10 units; t = 4 gives 0.6, and Math.max stops it going below
            // zero after t = 10.
            case AscendedUltronEntity.A_TK_THROW, AscendedUltronEntity.A_METEOR_THROW -> Math.max(0, 1f - t / 10f);
            case AscendedUltronEntity.A_STRIKE_WIND, AscendedUltronEntity.A_STRIKE_A,
                    AscendedUltronEntity.A_STRIKE_B, AscendedUltronEntity.A_STRIKE_C,
                    AscendedUltronEntity.A_BLADE_WIND, AscendedUltronEntity.A_BLADE_1,
                    AscendedUltronEntity.A_BLADE_2, AscendedUltronEntity.A_BLADE_3 -> 0.7f;
            // Wind-ups ramp over 18 units; t = 9 gives 0.5.
            case AscendedUltronEntity.A_PULSE_WIND, AscendedUltronEntity.A_OMEGA_WIND,
                    AscendedUltronEntity.A_NOVA_WIND -> Mth.clamp(t / 18f, 0, 1);
            // Fades over 12 units; t = 3 gives 0.75.
            case AscendedUltronEntity.A_PULSE, AscendedUltronEntity.A_NOVA -> Math.max(0, 1f - t / 12f);
            case AscendedUltronEntity.A_DRAIN, AscendedUltronEntity.A_COMPRESS, AscendedUltronEntity.A_RELEASE -> 1f;
            // 0.12 is above the 0.05 threshold in render, so faint palm halos still show unless
            // low performance mode is on.
            default -> 0.12f;
        };
    }

    @Override
    public void render(AscendedUltronEntity e, float entityYaw, float pt,
            PoseStack pose, MultiBufferSource buffers, int light) {
        int act = e.action();
        float t = e.actionTime(pt);
        boolean blendIdle = act == AscendedUltronEntity.A_IDLE || act == AscendedUltronEntity.A_DRIFT_L
                || act == AscendedUltronEntity.A_DRIFT_R;
        // If posing fails, nothing is drawn, not even the body. Idle and the two drift actions ask
        // the rig to blend.
        if (!rig.pose(e, AscBody.clip(act), AscBody.clipTime(act, t), pt, blendIdle)) return;
        // Runs after pose so it acts on the pose just computed.
        if (act == AscendedUltronEntity.A_HUSK) rig.husk();

        // A continuous clock in ticks plus partial tick, fed to every sine wobble and plasma call
        // below.
        float gt = e.tickCount + pt;
        boolean cloaked = e.flag(1);
        boolean broken = e.flag(64);
        boolean low = LowPerf.on();
        float pw = e.power();
        // Kneel and fall scale power down over 120 units: t = 60 gives 0.5, and the 0.1 floor is
        // reached at t = 108.
        float grow = (act == AscendedUltronEntity.A_KNEEL || act == AscendedUltronEntity.A_FALL)
                ? Math.max(0.1f, 1.0f - t / 120f) : 1f;            // power fades out over these actions
        pw *= grow;
        float hand = handEnergy(act, t);                           // how lit the hands are

        // shell tint, eye brightness and the gold overlay that grows with power and the broken flag
        float red = e.handedOff() && act == AscendedUltronEntity.A_SEIZED ? 0.6f
                : e.flag(16) ? 0.55f : 1f;
        // pw = 0 gives 0.75 and pw = 1 gives full brightness, capped there.
        float eyeMul = Math.min(1f, 0.75f + 0.25f * pw);
        // pw = 1.5 gives 0.3, capped at 0.7 from about pw = 2.17. The broken bit adds a further
        // 0.1 to 0.4 on a slow sine, so the total can reach 1.1.
        float lightning = Mth.clamp((pw - 1f) * 0.6f, 0, 0.7f)
                + (broken ? 0.25f + 0.15f * Mth.sin(gt * 0.6f) : 0f);

        rig.draw(e, pose, buffers, light,
                cloaked ? 0.38f : 1f, eyeMul, red, lightning, gt);
        // Everything below is effect geometry, which is skipped while shadows are being rendered.
        if (ShaderCompat.shadowPass()) return;
        Quaternionf camQ = this.entityRenderDispatcher.cameraOrientation();
        // Normalizes effect sizes to the rig: a rig scale of 1.2 gives s = 1, and a scale of 2.4
        // doubles every effect size.
        float s = rig.scale / 1.2f;
        // Socket 0 is used as the stone, 3 as the chest, 1 as the right palm and 2 as the left
        // palm. They are offsets from base, as the raycasts below confirm with base.add(stone).
        Vec3 stone = rig.socket(0);
        Vec3 chest = rig.socket(3);
        Vec3 palmR = rig.socket(1);
        Vec3 palmL = rig.socket(2);
        Vec3 base = e.getPosition(pt);
        UltronPlasma.Ctx plasma = UltronPlasma.ctx(pose, buffers, base);

        // ---- stone glow, scaled by charge and power ----
        float emulRaw = act == AscendedUltronEntity.A_LANCE_WIND ? 1f + Mth.clamp(t / 24f, 0, 1)
                : act == AscendedUltronEntity.A_LANCE || act == AscendedUltronEntity.A_OMEGA ? 2f
                : e.flag(16) ? 1.6f : 1f;
        // The raw multiplier is scaled by power clamped to 0.3 to 2.2. For example, t = 12 in the
        // lance wind-up gives 1.5, and with pw = 3 this becomes 1.5 × 2.2 = 3.3.
        float emul = emulRaw * Math.max(0.3f, Math.min(2.2f, pw));
        // Reads the unscaled power, so a husk keeps its stone halo while power is above 0.1.
        if (act != AscendedUltronEntity.A_HUSK || e.power() > 0.1f)
            AscBody.halo(pose, buffers, camQ, stone, 0.32f * s * emul, 1f, 0.8f, 0.25f, 0.8f);

        // ---- charge collecting at the stone (and the chest) ----
        if (act == AscendedUltronEntity.A_LANCE_WIND) {
            float ramp = Mth.clamp(t / 24f, 0, 1);
            plasma.charge(stone, ramp, gt, e.getId(), 1);
        } else if (act == AscendedUltronEntity.A_OMEGA_WIND) {
            // The omega wind-up ramps over 60 units. The chest charge runs at 80% of the stone
            // charge and uses its own id offset and final argument.
            plasma.charge(stone, Mth.clamp(t / 60f, 0, 1), gt, e.getId(), 1);
            plasma.charge(chest, Mth.clamp(t / 60f, 0, 1) * 0.8f, gt, e.getId() + 1, 0);
        }

        // ---- palm glow and the lightning threads around each palm ----
        if (!low && hand > 0.05f) {
            float flick = 1f + 0.2f * Mth.sin(gt * 1.3f);
            AscBody.halo(pose, buffers, camQ, palmR, 0.34f * s * hand * flick, 1f, 0.75f, 0.22f, 0.80f * hand);
            AscBody.halo(pose, buffers, camQ, palmL, 0.34f * s * hand * flick, 1f, 0.75f, 0.22f, 0.80f * hand);
            float out = hand, sc = s; Vec3 lp = palmL, rp = palmR;
            LateGlow.energy(pose, buffers, RenderType.lightning(), (m, vc) -> {
                threads(vc, m, rp, gt, 0.0f, out, sc);
                // The 2.1 radian phase keeps the left palm's threads out of step with the right
                // palm's.
                threads(vc, m, lp, gt, 2.1f, out, sc);
            });
        }

        // ---- blades extending outward from both palms ----
        if (act >= AscendedUltronEntity.A_BLADE_WIND && act <= AscendedUltronEntity.A_BLADE_3) {
            // Blades grow during the wind-up: t = 4 gives half length, 0.8 × s.
            float draw = act == AscendedUltronEntity.A_BLADE_WIND ? Mth.clamp(t / 8f, 0, 1) : 1f;
            // approximate elbow positions, used to aim each blade along the forearm
            Vec3 hipR = rig.socket(3).add(palmR.subtract(chest).scale(0.4));
            Vec3 hipL = rig.socket(3).add(palmL.subtract(chest).scale(0.4));
            // Once fully drawn, each blade is 1.6 × s long, measured outward from the palm.
            Vec3 edgeR = palmR.add(palmR.subtract(hipR).normalize().scale(1.6 * s * draw));
            Vec3 edgeL = palmL.add(palmL.subtract(hipL).normalize().scale(1.6 * s * draw));
            plasma.blade(palmR, edgeR, 1f, gt, e.getId(), 1);
            plasma.blade(palmL, edgeL, 1f, gt, e.getId() + 7, 1);
        }

        // ---- shield held in front of the chest ----
        if (e.flag(32)) {
            // A pitch of zero keeps the direction horizontal, so the shield faces the synced yaw
            // and stands 1.2 × s ahead of the chest.
            Vec3 fwd = Vec3.directionFromRotation(0, e.shieldYaw());
            Vec3 c = chest.add(fwd.scale(1.2 * s));
            plasma.shield(c, fwd, 1.4f * s, 0.9f, gt, e.getId(), 1);
        }

        if (!low) {
            // ---- three ribbons trailing down from the feet ----
            Vec3 leg = new Vec3(0, 0.15, 0);
            // The flicker runs between 0.4 and 1.0, so ribbon length varies from 0.32 × s to 0.8 ×
            // s.
            float flick = 0.7f + 0.3f * Mth.sin(gt * 0.6f);
            float wsc = s;
            LateGlow.energy(pose, buffers, RenderType.lightning(), (m, vc) -> {
                for (int i = 0; i < 3; i++) {
                    double a = gt * 0.05 + i * Math.PI * 2 / 3;
                    Vec3 top = leg.add(Math.cos(a) * 0.22 * wsc, 0, Math.sin(a) * 0.22 * wsc);
                    Vec3 bot = top.add(0, -0.8 * flick * wsc, 0);
                    RibbonDraw.ribbon(vc, m, top, bot, 0.06f * wsc, 1f, 0.75f, 0.25f, 0.25f);
                }
            });
            // ---- fading afterimages behind the body while phased ----
            if (cloaked) {
                // A step of 0.5 backward along the rig's body yaw puts the three afterimages at
                // 0.5, 1.0 and 1.5. Their last ribbon argument falls as 0.12, 0.06 and 0.04.
                Vec3 back = Vec3.directionFromRotation(0, rig.bodyYaw).scale(-0.5);
                LateGlow.energy(pose, buffers, RenderType.lightning(), (m, vc) -> {
                    for (int i = 1; i <= 3; i++) {
                        Vec3 w = back.scale(i);
                        RibbonDraw.ribbon(vc, m, w.add(0, 0.2, 0), w.add(0, 2.2 * wsc, 0), 0.3f * wsc, 1f, 0.95f, 0.8f, 0.12f / i);
                    }
                });
            }
            // ---- chest aura at high power ----
            if (pw > 1.2f || act == AscendedUltronEntity.A_RELEASE) {
                // Power 1.7 gives burst 0.7, a halo of about (1.66 ± 0.2) × s and a final argument
                // of 0.36. Burst is capped at 1.5.
                float burst = Mth.clamp(pw - 1f, 0, 1.5f);
                AscBody.halo(pose, buffers, camQ, chest, (1.1f + 0.8f * burst + 0.2f * Mth.sin(gt * 0.4f)) * s,
                        1f, 0.8f, 0.3f, 0.22f + 0.2f * burst);
            }
            if (act == AscendedUltronEntity.A_DRAIN || act == AscendedUltronEntity.A_COMPRESS)
                plasma.charge(chest, 0.8f, gt, e.getId() + 3, 1);
        }

        // Clash and beam effects still draw in low performance mode.
        clash(e, plasma, pt, gt, stone, chest, palmL, palmR, base, s);
        beams(e, pose, buffers, plasma, base, gt, stone, chest, act, t, s);
    }

    /**
     * Effects for an ongoing clash with another entity, positioned from that
     * entity's location and the synced clash meter and beat.
     */
    private static void clash(AscendedUltronEntity e, UltronPlasma.Ctx p, float pt, float gt,
            Vec3 stone, Vec3 chest, Vec3 palmL, Vec3 palmR, Vec3 base, float s) {
        int kind = e.clashKind();
        // Kind zero means no clash is in progress.
        if (kind == 0) return;
        Entity other = e.level().getEntity(e.clashWith());
        // If the other entity is not loaded on this client, nothing is drawn.
        if (other == null) return;
        // Aims at 62% of the other entity's height. It is converted to an offset from base, like
        // the sockets.
        Vec3 far = other.getPosition(pt).add(0, other.getBbHeight() * 0.62, 0).subtract(base);
        float meter = e.clashMeter();
        int beat = e.clashBeat();
        // Beat 2 and above count as locked, and beat 4 counts as a win, which enlarges the locked
        // effects.
        boolean locked = beat >= 2;
        boolean victory = beat == 4;
        switch (kind) {
            case 1 -> {
                // both palms push into the tie; beams once the clash is locked
                Vec3 mid = palmL.lerp(palmR, 0.5);
                if (!locked) {
                    p.charge(palmR, 0.7f, gt, e.getId(), 1);
                    p.charge(palmL, 0.7f, gt, e.getId() + 1, 1);
                } else {
                    // contact point slides with the meter
                    Vec3 hit = mid.lerp(far, 0.5 - 0.25 * (meter - 0.5));
                    float win = victory ? 1.5f : 1f;
                    p.beam(palmR, hit, 0.22f * s * win, 0.9f, gt, e.getId(), 1);
                    p.beam(palmL, hit, 0.22f * s * win, 0.9f, gt, e.getId() + 1, 1);
                    // The impact grows as the meter moves away from 0.5; a meter of 0.9 gives 0.9
                    // × s before the win factor.
                    p.impact(hit, far.subtract(mid).normalize(), (0.7f + 0.5f * Math.abs(meter - 0.5f)) * s * win, 1f, gt, e.getId(), 1);
                    // The negated direction makes the sparks point back toward the palms.
                    p.sparks(hit, far.subtract(mid).normalize().scale(-1), victory ? 12 : 6, 0.6f * s * win, 1f, gt, e.getId(), 1);
                    if (victory) p.nova(hit, 0.9f * s, 0.6f, gt, e.getId() + 4, 0);
                }
            }
            case 2 -> {
                p.charge(stone, 0.9f, gt, e.getId(), 1);
            }
            case 5 -> {
                p.streak(palmR, palmR.add(chest.subtract(palmR).scale(0.6)), 0.25f * s, 0.5f, 1);
            }
            case 8 -> {
                // stone beam meeting the other's beam; the meeting point follows the meter
                Vec3 barrel = stone.lerp(far, Mth.clamp(0.75 - 0.6 * meter, 0.1, 0.95));
                boolean hot = victory;
                float win = hot ? 1.4f : 1f;
                p.charge(stone, 0.6f, gt, e.getId() + 5, 1);
                // Before the lock only the stone charge shows. Returning here ends the whole
                // method, which is safe because nothing follows the switch.
                if (!locked) return;
                p.beam(stone, barrel, 0.6f * s * win, 1f, gt, e.getId(), 1);
                // The other entity's beam starts at its aim point and meets the stone beam at the
                // same barrel point.
                p.beam(far, barrel, 0.5f, 1f, gt, e.getId() + 2, 2);
                p.impact(barrel, far.subtract(stone).normalize(), 1.5f * s * win, 1f, gt, e.getId(), 1);
                p.sparks(barrel, new Vec3(0, 1, 0), hot ? 14 : 8, 0.8f * win, 1f, gt, e.getId() + 3, 1);
            }
            // Every kind not listed above lands here, including 3, 4, 6 and 7. All of them charge
            // the right palm, and kind 3 also adds a streak.
            default -> {
                p.charge(palmR, 1f, gt, e.getId(), 1);
                if (kind == 3) {
                    // streak trailing away from the other entity
                    Vec3 dir = far.subtract(chest).normalize().scale(-2.5 * s);
                    p.streak(chest, chest.add(dir), 0.6f * s, 0.7f, 1);
                }
            }
        }
    }

    /**
     * Three thin lightning threads orbiting a point.
     */
    private static void threads(
            VertexConsumer v, Matrix4f m, Vec3 center, float gt, float phase, float mul, float s
    ) {
        for (int k = 0; k < 3; k++) {
            // Each thread spans 0.8 radians of an orbit 0.32 × s wide. The vertical term runs 1.3
            // times faster, so the path bobs instead of staying flat.
            double a = gt * 0.15 + phase + k * Math.PI * 2 / 3;
            Vec3 p1 = center.add(Math.cos(a) * 0.32 * s,
                    Math.sin(a * 1.3) * 0.18 * s, Math.sin(a) * 0.32 * s);
            Vec3 p2 = center.add(Math.cos(a + 0.8) * 0.32 * s,
                    Math.sin((a + 0.8) * 1.3) * 0.18 * s, Math.sin(a + 0.8) * 0.32 * s);
            RibbonDraw.ribbon(v, m, p1, p2, 0.022f * s, 1f, 0.85f, 0.35f, 0.8f * mul);
        }
    }

    /**
     * Draws the active beam attack from the synced beam kind, count and
     * direction. End points are raycast client-side.
     */
    private static void beams(
            AscendedUltronEntity e, PoseStack pose, MultiBufferSource buffers, UltronPlasma.Ctx p,
            Vec3 base, float gt, Vec3 stone, Vec3 chest,
            int act, float t, float s
    ) {
        int beam = e.beam();
        // Beam kind 0 means no beam. Kinds 1 and 2 are handled explicitly, and every other nonzero
        // value draws the ground ring.
        if (beam == 0) return;
        int count = e.beamCount();
        float yaw = e.beamYaw(), pitch = e.beamPitch();

        if (beam == 1) {                                    // single beam from the stone
            Vec3 dir = Vec3.directionFromRotation(pitch, yaw);
            // Raycasts up to 50 blocks from the stone's world position and converts the hit back
            // to an offset from base.
            Vec3 far = end(e, base.add(stone), dir, 50).subtract(base);
            // A count of zero is the charging phase, which shows only an aim line.
            if (count == 0) {
                // flickering aim line while charging
                float tt = Mth.clamp(t / 24f, 0, 1);
                // The line hides while the sine is below −0.4, which gives a flicker. Its width
                // and strength ramp over 24 units.
                if (Mth.sin(gt * 3f) > -0.4f)
                    LateGlow.energy(pose, buffers, RenderType.lightning(),
                            (m, vc) -> RibbonDraw.ribbon(vc, m, stone, far, 0.02f + 0.02f * tt, 1f, 0.85f, 0.3f, 0.35f + 0.4f * tt));
            } else {
                // A count of 2 widens the beam and its impact by half.
                float win = (count == 2 ? 1.5f : 1f) * s;
                p.beam(stone, far, 0.55f * win, 1f, gt, e.getId(), 1);
                p.impact(far, far.subtract(stone).normalize(), 0.9f * win, 1f, gt, e.getId(), 1);
            }
        } else if (beam == 2) {                             // large beam between stone and chest
            Vec3 dir = Vec3.directionFromRotation(pitch, yaw);
            // The aim line and raycast start 40% of the way from stone to chest. The fired beam
            // starts at the stone and is joined by a thinner chest beam to the same end.
            Vec3 origin = stone.lerp(chest, 0.4);
            Vec3 far = end(e, base.add(origin), dir, 80).subtract(base);
            if (count == 0) {
                // aim line that thickens as the charge builds
                float ramp = Mth.clamp((t - 20f) / 40f, 0, 1);
                LateGlow.energy(pose, buffers, RenderType.lightning(),
                        (m, vc) -> RibbonDraw.ribbon(vc, m, origin, far, 0.04f + 0.10f * ramp,
                                1f, 0.8f, 0.3f, 0.25f + 0.40f * ramp));
            } else {
                p.beam(stone, far, 1.6f * s, 1f, gt, e.getId() + 3, 1);
                p.beam(chest, far, 0.6f * s, 0.8f, gt, e.getId() + 5, 0);
                p.impact(far, far.subtract(origin).normalize(), 2.4f * s, 1f, gt, e.getId(), 1);
            }
        } else {                                            // ring of beams along the ground
            // The sign of the count selects warning lines or live beams, and its magnitude gives
            // the number of spokes; −3 means three warning lines.
            int tiers = Math.abs(count);
            boolean cast = count < 0;                       // negative count = warning lines only
            // Floor height in world y. The origin is then placed 0.6 above it and expressed
            // relative to base.
            double gy = floorUnder(e, base);
            Vec3 origin = new Vec3(0, gy + 0.6 - base.y, 0);
            for (int i = 0; i < tiers; i++) {
                // Spokes are spread evenly from the synced yaw, so four tiers sit at yaw, yaw +
                // 90, yaw + 180 and yaw + 270. With zero tiers the loop never runs.
                float a = yaw + i * 360f / tiers;
                Vec3 dir = Vec3.directionFromRotation(0, a);
                Vec3 far = end(e, base.add(origin), dir, 60).subtract(base);
                if (cast) {
                    LateGlow.energy(pose, buffers, RenderType.lightning(),
                            (m, vc) -> RibbonDraw.ribbon(vc, m, origin, far, 0.04f, 1f, 0.8f, 0.3f, 0.3f + 0.2f * Mth.sin(gt)));
                } else {
                    p.beam(origin, far, 0.45f, 1f, gt, e.getId() + i, 1);
                }
            }
            // The beam from chest to ring origin is drawn in both the warning phase and the live
            // phase.
            p.beam(chest, origin, 0.3f, 0.7f, gt, e.getId() + 11, 1);
        }
    }

    private static Vec3 end(AscendedUltronEntity e, Vec3 from, Vec3 dir, double len) {
        // Hits only block collision shapes, ignores fluids and passes the entity itself to the
        // context.
        HitResult hit = e.level().clip(new ClipContext(from, from.add(dir.scale(len)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e));
        // Returns a world position: the full-length end on a miss, otherwise the hit point.
        return hit.getType() == HitResult.Type.MISS ? from.add(dir.scale(len)) : hit.getLocation();
    }

    static double floorUnder(AscendedUltronEntity e, Vec3 p) {
        // Searches 24 blocks straight down. On a miss the floor is taken as 3 below the start
        // point.
        HitResult hit = e.level().clip(new ClipContext(p, p.add(0, -24, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e));
        return hit.getType() == HitResult.Type.MISS ? p.y - 3 : hit.getLocation().y;
    }
}
