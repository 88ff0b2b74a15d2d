/*
 * Draws a boss entity as a bone-animated mesh, then layers glow and energy effects on top. The
 * action id picks an animation clip, a cross-fade length and motion settings, which UltronAnimator
 * turns into per-bone rotations and positions; TyrantModel then builds bone matrices from those.
 * The matrices are reused for the base mesh, up to two emissive passes, and socket lookups that
 * anchor the hand orbs, mouth embers and blast beam. A shader shadow pass draws only the base
 * mesh. Low-performance mode drops the halos and arcs but not the beam.
 */
package com.melmelix.quantum.realm.chronopolis.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.RibbonDraw;
import com.melmelix.client.ShaderCompat;
import com.melmelix.quantum.realm.chronopolis.ChronoGuardianEntity;
import com.melmelix.ultron.client.UMesh;
import com.melmelix.ultron.client.UltronAnimator;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Renders the Tyrant mesh posed by the action's animation clip, an emissive
 * glow pass, and socket-anchored effects (hand orbs and arcs, breath embers,
 * the blast beam).
 */
public class TyrantRenderer extends EntityRenderer<ChronoGuardianEntity> {
    public static final ResourceLocation TEX =
            MelmeLixMod.id("textures/entity/chrono_tyrant/tyrant.png");
    public static final ResourceLocation GLOW =
            MelmeLixMod.id("textures/entity/chrono_tyrant/tyrant_glow.png");
    /**
     * Soft round texture used for every camera-facing halo quad drawn by halo().
     */
    private static final ResourceLocation HALO =
            MelmeLixMod.id("textures/misc/soft_glow.png");
    /**
     * Offset passed to the main glow pass; the core-overflow pass passes twice this value.
     */
    private static final float GLOW_PUSH = 0.03f;
    /**
     * Per-bone scratch buffers, three floats per bone for rotation and position plus one matrix
     * per bone. They are reallocated in render only when the mesh's bone count changes and
     * otherwise reused every frame.
     */
    private float[] rot = new float[0], pos = new float[0];
    private Matrix4f[] mats = new Matrix4f[0];
    /**
     * Channel weights handed to the glow passes; render rewrites indices 1 to 5 each frame and
     * zeroes the whole array before the overflow pass.
     */
    private final float[] glow = new float[6];

    public TyrantRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0.7f;
    }

    @Override
    protected boolean shouldShowName(ChronoGuardianEntity e) {
        return false;
    }

    @Override
    public ResourceLocation getTextureLocation(ChronoGuardianEntity e) {
        return TEX;
    }

    @Override
    public boolean shouldRender(ChronoGuardianEntity e, Frustum frustum, double x, double y, double z) {
        // During ACT_BLAST the frustum test is skipped, so the entity and its beam still draw when
        // its bounding box is off-screen.
        return e.action() == ChronoGuardianEntity.ACT_BLAST || super.shouldRender(e, frustum, x, y, z);
    }

    /** action id → animation clip name. */
    private static String clip(int action) {
        // Any action not listed, ACT_IDLE among them, plays "stand"; ACT_IGNITE also falls to the
        // default, but render replaces its clip with its own step and shudder segments.
        return switch (action) {
            case ChronoGuardianEntity.ACT_DORMANT -> "dormant";
            case ChronoGuardianEntity.ACT_WAKE -> "wake";
            case ChronoGuardianEntity.ACT_ROAR -> "roar";
            case ChronoGuardianEntity.ACT_SLAM_WIND -> "slam_wind";
            case ChronoGuardianEntity.ACT_SLAM -> "slam";
            case ChronoGuardianEntity.ACT_SWIPE -> "swipe";
            case ChronoGuardianEntity.ACT_CHARGE_WIND -> "charge_wind";
            case ChronoGuardianEntity.ACT_CHARGE -> "charge";
            case ChronoGuardianEntity.ACT_STUN -> "stun";
            case ChronoGuardianEntity.ACT_BLAST_WIND -> "blast_wind";
            case ChronoGuardianEntity.ACT_BLAST -> "blast";
            case ChronoGuardianEntity.ACT_QUAKE_WIND -> "quake_wind";
            case ChronoGuardianEntity.ACT_QUAKE -> "quake";
            case ChronoGuardianEntity.ACT_STAGGER -> "stagger";
            case ChronoGuardianEntity.ACT_DOWN -> "down";
            case ChronoGuardianEntity.ACT_WAIT -> "wait";
            case ChronoGuardianEntity.ACT_ENOUGH -> "enough";
            case ChronoGuardianEntity.ACT_LEAVE -> "leave";
            case ChronoGuardianEntity.ACT_STASIS -> "awake_dark";
            case ChronoGuardianEntity.ACT_AWAKE -> "awake_step";
            case ChronoGuardianEntity.ACT_AWAKE_POINT -> "gesture_point";
            case ChronoGuardianEntity.ACT_AWAKE_OPEN -> "gesture_open";
            case ChronoGuardianEntity.ACT_AWAKE_LEAN -> "lean_in";
            case ChronoGuardianEntity.ACT_AWAKE_FIST -> "gesture_fist";
            case ChronoGuardianEntity.ACT_AWAKE_DOWN -> "look_down";
            default -> "stand";
        };
    }

    /** Per-clip cross-fade — snappy into strikes, slow settle into rest. */
    private static float blendTicks(int action) {
        // Wind-ups, ACT_ROAR and any other unlisted action get the 5-tick default; ACT_IGNITE and
        // the awake gestures share the slow 9-tick settle.
        return switch (action) {
            case ChronoGuardianEntity.ACT_SLAM, ChronoGuardianEntity.ACT_SWIPE, ChronoGuardianEntity.ACT_CHARGE,
                    ChronoGuardianEntity.ACT_BLAST, ChronoGuardianEntity.ACT_QUAKE, ChronoGuardianEntity.ACT_STAGGER -> 2.5f;
            case ChronoGuardianEntity.ACT_STUN, ChronoGuardianEntity.ACT_DOWN -> 3f;
            case ChronoGuardianEntity.ACT_IDLE, ChronoGuardianEntity.ACT_WAIT, ChronoGuardianEntity.ACT_ENOUGH,
                    ChronoGuardianEntity.ACT_LEAVE, ChronoGuardianEntity.ACT_IGNITE, ChronoGuardianEntity.ACT_AWAKE,
                    ChronoGuardianEntity.ACT_AWAKE_POINT, ChronoGuardianEntity.ACT_AWAKE_OPEN, ChronoGuardianEntity.ACT_AWAKE_LEAN,
                    ChronoGuardianEntity.ACT_AWAKE_FIST, ChronoGuardianEntity.ACT_AWAKE_DOWN -> 9f;
            default -> 5f;
        };
    }

    /** Eye position of the nearest non-spectator player (<24 blocks), if any. */
    private static net.minecraft.world.phys.Vec3 watched(
            ChronoGuardianEntity e, float pt) {
        net.minecraft.world.entity.player.Player best = null;
        // Squared radius, compared against squared distances so no square root is taken; a player
        // at exactly 24 blocks is excluded by the strict less-than.
        double bd = 24 * 24;
        for (net.minecraft.world.entity.player.Player p : e.level().players()) {
            double dd = p.distanceToSqr(e);
            if (dd < bd && !p.isSpectator()) { bd = dd; best = p; }
        }
        // Returns null when no eligible player is in range, which render passes straight to the
        // look setting.
        return best == null ? null : best.getEyePosition(pt);
    }

    /** Breathing amplitude per action: none, full, or a light default. */
    private static float breath(int action) {
        // A case missing from both explicit lists, such as ACT_SLAM or ACT_AWAKE, gets the light
        // 0.35 amplitude.
        return switch (action) {
            case ChronoGuardianEntity.ACT_WAIT, ChronoGuardianEntity.ACT_ENOUGH, ChronoGuardianEntity.ACT_LEAVE -> 1.0f;
            case ChronoGuardianEntity.ACT_IDLE, ChronoGuardianEntity.ACT_BLAST_WIND -> 1.0f;
            case ChronoGuardianEntity.ACT_DORMANT, ChronoGuardianEntity.ACT_DOWN, ChronoGuardianEntity.ACT_STASIS,
                    ChronoGuardianEntity.ACT_IGNITE -> 0f;
            default -> 0.35f;
        };
    }

    /** Hand-orb/spark energy from the action: ramps through wind-ups,
     *  full while blasting. */
    private static float handEnergy(ChronoGuardianEntity e, float t) {
        // t is ticks into the current action. For example, ACT_BLAST_WIND at t=15 gives 0.5,
        // ACT_SLAM_WIND at t=8 gives 0.5·0.5 = 0.25, and ACT_ENOUGH stays 0 until t=8, then
        // reaches 1 at t=18.
        return switch (e.action()) {
            case ChronoGuardianEntity.ACT_SLAM_WIND, ChronoGuardianEntity.ACT_QUAKE_WIND ->
                    0.5f * net.minecraft.util.Mth.clamp(t / 16f, 0f, 1f);
            case ChronoGuardianEntity.ACT_BLAST_WIND -> net.minecraft.util.Mth.clamp(t / 30f, 0f, 1f);
            case ChronoGuardianEntity.ACT_BLAST -> 1.0f;
            case ChronoGuardianEntity.ACT_LEAVE -> 0.7f;
            case ChronoGuardianEntity.ACT_ENOUGH -> net.minecraft.util.Mth.clamp((t - 8f) / 10f, 0f, 1f);
            default -> 0f;
        };
    }

    @Override
    public void render(ChronoGuardianEntity e, float yaw, float pt, PoseStack pose,
                       MultiBufferSource bufs, int light) {
        // Without primed mesh data nothing is drawn at all, not even in a shadow pass.
        var d = UMesh.prime();
        if (d == null) return;
        int nb = d.bones();
        // Resizing keys on rot alone because all three buffers are always reallocated together.
        if (rot.length != nb * 3) {
            rot = new float[nb * 3]; pos = new float[nb * 3];
            mats = new Matrix4f[nb];
            for (int i = 0; i < nb; i++) mats[i] = new Matrix4f();
        }
        // In a shader shadow pass only the base mesh is drawn; glow and effects are skipped below.
        boolean shadow = ShaderCompat.shadowPass();
        boolean lowPerf = LowPerf.on();
        float tick = e.tickCount + pt;
        float t = e.actionTime(pt);
        int action = e.action();
        String clipName = clip(action);
        float clipT = t;
        // The token identifies the animation segment to the animator; a token change is what
        // triggers a cross-fade, so by default it is just the action id.
        int token = action;
        // action 20: step, then a shudder clip from t=30 to t=70, then step
        // again; distinct tokens make each segment cross-fade
        if (action == ChronoGuardianEntity.ACT_IGNITE) {
            // Example: at t=45 the shudder clip plays at clipT=15. Before t=30 and from t=70
            // onward the step clip plays with the unshifted t, under tokens action·100 and
            // action·100+2.
            if (t >= 30f && t < 70f) {
                clipName = "awake_shudder"; clipT = t - 30f; token = action * 100 + 1;
            } else {
                clipName = "awake_step";
                token = action * 100 + (t < 30f ? 0 : 2);
            }
        }
        // Every action id at or above ACT_AWAKE counts as calm, which covers the awake gestures;
        // ACT_IGNITE only turns calm after t=54, partway through its shudder.
        boolean calm = action == ChronoGuardianEntity.ACT_IDLE || action == ChronoGuardianEntity.ACT_WAIT
                || action == ChronoGuardianEntity.ACT_ENOUGH
                || action >= ChronoGuardianEntity.ACT_AWAKE || (action == ChronoGuardianEntity.ACT_IGNITE && t > 54f);
        boolean walking = action == ChronoGuardianEntity.ACT_IDLE || action == ChronoGuardianEntity.ACT_IGNITE
                || action == ChronoGuardianEntity.ACT_AWAKE;
        boolean dormant = action == ChronoGuardianEntity.ACT_STASIS || action == ChronoGuardianEntity.ACT_DORMANT;
        // Ground-bound, no hover; dormant states suppress lean, and ACT_STASIS and ACT_DOWN ignore
        // flinches.
        var mo = UltronAnimator.Motion.of(e).air(false).hover(0f)
                .walk(walking)
                .servo(breath(action))
                .lean(dormant ? 0f : 1f)
                .flinchScale(action == ChronoGuardianEntity.ACT_STASIS || action == ChronoGuardianEntity.ACT_DOWN ? 0f : 1f)
                // calm actions track the nearest player and breathe
                .look(calm ? watched(e, pt) : null).breath(calm ? 1f : 0f);
        // Fills rot and pos for every bone; the shadow flag is passed through so the animator
        // knows which pass is running.
        UltronAnimator.of(e).pose(d, e, token, clipName, clipT,
                blendTicks(action), pt, mo, shadow, rot, pos);
        // Converts the posed rot/pos into world-shaped bone matrices in mats, which both the mesh
        // passes and place() read.
        TyrantModel.matrices(d, rot, pos, mats);
        // rotLerp interpolates across the ±180° wrap, so a turn from 179° to -179° moves 2° rather
        // than 358°.
        float bodyYaw = Mth.rotLerp(pt, e.yBodyRotO, e.yBodyRot);
        // Mesh unit scale times entity scale; socket positions in place() use the same factor so
        // effects line up with the drawn mesh.
        float s = d.scale * e.getScale();

        pose.pushPose();
        pose.mulPose(Axis.YP.rotationDegrees(-bodyYaw));
        pose.scale(s, s, s);
        // The hurt/death flag selects the red tint row of the overlay texture while the entity is
        // hurt or dying.
        int overlay = OverlayTexture.pack(OverlayTexture.u(0f), OverlayTexture.v(
                e.hurtTime > 0 || e.deathTime > 0));
        TyrantModel.render(d, pose, mats, bufs.getBuffer(RenderType.entityCutoutNoCull(TEX)),
                light, overlay, null, 0f, -1, !lowPerf);
        float power = e.power(pt);
        float core = e.coreGlow(pt);
        float hand = handEnergy(e, t);
        // Each channel mixes boss power with a slow sine of the frame tick. For example, at
        // power=1 and hand=0.5, channel 4 swings between 0.5 and 1.1 and channel 5 is 0.5.
        if (!shadow) {
            float flicker = 0.9f + 0.1f * Mth.sin(tick * 0.18f);
            glow[1] = Math.min(1f, power * (0.92f + 0.08f * Mth.sin(tick * 0.31f)));
            glow[2] = Math.min(1f, core);
            glow[3] = power * flicker * 0.9f;
            glow[4] = power * (0.6f + 0.3f * Mth.sin(tick * 0.11f))
                    + 0.4f * hand;
            glow[5] = Math.max(0.3f * power, hand);
            TyrantModel.render(d, pose, mats,
                    bufs.getBuffer(RenderType.eyes(GLOW)), 15728880,
                    OverlayTexture.NO_OVERLAY, glow, GLOW_PUSH, -1, !lowPerf);
            // core above 1: extra pass carrying only the overflow in channel 2
            if (core > 1f) {
                // Zeroing is needed because the array still holds the first pass's channels; the
                // next frame rewrites indices 1 to 5 before use.
                java.util.Arrays.fill(glow, 0f);
                glow[2] = core - 1f;
                TyrantModel.render(d, pose, mats,
                        bufs.getBuffer(RenderType.eyes(GLOW)), 15728880,
                        OverlayTexture.NO_OVERLAY, glow, 2f * GLOW_PUSH,
                        -1, !lowPerf);
            }
        }
        pose.popPose();
        // The pose pushed above is already popped, so the effects below draw in the entity's
        // unrotated local frame and rely on place() to apply yaw and scale.
        if (shadow) return;

        // socket positions in the entity's local frame
        Vec3 chest = place(d, "chest", bodyYaw, s);
        Vec3 palmL = place(d, "palm_l", bodyYaw, s);
        Vec3 palmR = place(d, "palm_r", bodyYaw, s);
        place(d, "eyes", bodyYaw, s);
        // Effect size scale, independent of the mesh unit scale s.
        float sc = e.getScale() * 0.78f;
        if (!lowPerf) {
            var cam = entityRenderDispatcher.cameraOrientation();
            // k rises from 0 at core=0.95 to 1 at core=1.45; for example, core=1.2 gives k=0.5, a
            // halo of half-size 0.275·sc at alpha 0.3.
            if (core > 0.95f) {          // core kindles white
                float k = net.minecraft.util.Mth.clamp((core - 0.95f) * 2f, 0f, 1f);
                halo(pose, bufs, cam, chest, 0.55f * k * sc, 1f, 0.1f, 0.06f, 0.6f * k);
            }
            // BREATH: a stream of embers drifting out of the mouth
            float breathGate = (action == ChronoGuardianEntity.ACT_BLAST ? 0.7f : 0f)
                    + (action == ChronoGuardianEntity.ACT_ENOUGH ? 1f : 0f)
                    + (action == ChronoGuardianEntity.ACT_BLAST_WIND ? 0.7f : 0f)
                    + (action == ChronoGuardianEntity.ACT_ROAR ? 1f : 0f);
            // Example: ACT_ROAR at power 1 and t=4 gives 1·1·0.5 = 0.5; the gate then scales every
            // ember's alpha.
            breathGate *= power * net.minecraft.util.Mth.clamp(t / 8f, 0f, 1f);
            if (breathGate > 0.02f) {
                Vec3 mouth = place(d, "mouth", bodyYaw, s);
                // Identity check against the constant place() returns when the mouth socket is
                // missing.
                if (mouth != Vec3.ZERO) {
                    Vec3 dir = new Vec3(0, 0, 1).yRot(-bodyYaw * net.minecraft.util.Mth.DEG_TO_RAD);
                    // Horizontal vector perpendicular to the facing, used to sway embers sideways.
                    Vec3 side = new Vec3(dir.z, 0, -dir.x);
                    halo(pose, bufs, cam, mouth.add(dir.scale(0.05 * sc)),
                            0.16f * sc, 1f, 0.08f, 0.05f, 0.8f * breathGate);
                    for (int i = 0; i < 6; i++) {
                        // Each of the six embers has a phase in [0,1) offset by 1/6, so they leave
                        // the mouth in a staggered loop; phase drives distance, rise, size and
                        // colour.
                        float ph = (tick * 0.045f + i / 6f) % 1f;
                        float drift = net.minecraft.util.Mth.sin(tick * 0.13f + i * 2.4f)
                                * (0.06f + 0.3f * ph) * (i % 2 == 0 ? 1f : -1f);
                        Vec3 at = mouth.add(dir.scale((0.10 + 0.55 * ph) * sc))
                                .add(side.scale(drift * sc))
                                .add(0, (0.22 * ph * ph + 0.03 * net.minecraft.util.Mth.sin(tick * 0.2f + i)) * sc, 0);
                        // sin(ph·π) is 0 at spawn and at the end of travel and peaks at ph=0.5, so
                        // embers fade in and out.
                        float fade = net.minecraft.util.Mth.sin(ph * Mth.PI);
                        halo(pose, bufs, cam, at, (0.07f + 0.16f * ph) * sc, 1f,
                                0.07f + 0.25f * (1f - ph), 0.04f + 0.2f * (1f - ph), 0.75f * fade * breathGate);
                    }
                }
            }
            if (hand > 0.02f) {
                // Throb varies the outer halo size by ±20% while the inner core stays steady.
                float throb = 1f + 0.2f * Mth.sin(tick * 1.7f);
                // the left palm stays dark during action 17
                boolean leftOrb = action != ChronoGuardianEntity.ACT_ENOUGH;
                halo(pose, bufs, cam, palmR, 0.50f * hand * throb * sc, 1f, 0.1f, 0.06f, 0.9f * hand);
                halo(pose, bufs, cam, palmR, 0.20f * hand * sc, 1f, 0.74f, 0.68f, hand);
                if (leftOrb) {
                    halo(pose, bufs, cam, palmL, 0.50f * hand * throb * sc, 1f, 0.1f, 0.06f, 0.9f * hand);
                    halo(pose, bufs, cam, palmL, 0.20f * hand * sc, 1f, 0.74f, 0.68f, hand);
                }
                // electric arcs from the palms; during the blast, tendrils
                // from both palms into the chest
                float h = hand;
                boolean lifting = action == ChronoGuardianEntity.ACT_BLAST && e.phase() >= 2;
                // The arc and tendril drawing is handed to LateGlow as a callback taking a matrix
                // and a vertex consumer; h is copied so the lambda captures an effectively final
                // value.
                LateGlow.energy(pose, bufs, RenderType.lightning(), (m, vc) -> {
                    arcs(vc, m, palmR, tick, 3.1f, h, sc);
                    if (leftOrb) {
                        arcs(vc, m, palmL, tick, 7.7f, h, sc);
                    }
                    if (lifting) {
                        RibbonDraw.tendril(vc, m, palmR, chest, 0.035f, tick, 1f, 0.16f, 0.09f, 0.7f);
                        RibbonDraw.tendril(vc, m, palmL, chest, 0.035f, tick + 9f, 1f, 0.16f, 0.09f, 0.7f);
                    }
                });
            }
        }
        // the blast beam: chest to the first block hit along the beam's aim
        if (action == ChronoGuardianEntity.ACT_BLAST && e.phase() >= 2) {
            // The beam origin is 1.71 up and 0.47 forward along the beam yaw from the interpolated
            // position; the ray runs 36 blocks, hits block colliders only, ignores fluids, and
            // excludes the entity itself.
            net.minecraft.world.phys.Vec3 base = e.getPosition(pt);
            net.minecraft.world.phys.Vec3 f = net.minecraft.world.phys.Vec3.directionFromRotation(0f, e.beamYaw());
            net.minecraft.world.phys.Vec3 from = base.add(0, 1.71, 0).add(f.scale(0.47));
            net.minecraft.world.phys.Vec3 aim = net.minecraft.world.phys.Vec3.directionFromRotation(
                    e.beamPitch(), e.beamYaw());
            var hr = e.level().clip(new net.minecraft.world.level.ClipContext(
                    from, from.add(aim.scale(36)),
                    net.minecraft.world.level.ClipContext.Block.COLLIDER,
                    net.minecraft.world.level.ClipContext.Fluid.NONE, e));
            // On a miss the beam takes its full 36-block length.
            net.minecraft.world.phys.Vec3 to = hr.getType() == net.minecraft.world.phys.HitResult.Type.MISS
                    ? from.add(aim.scale(36)) : hr.getLocation();
            // LOCAL frame: the pose origin is e.getPosition(pt)
            Vec3 a = chest, bb = to.subtract(base);
            // Subtracting base from the world-space end point puts it in the same local frame as
            // the chest socket, which is where the drawn beam starts.
            float throb = 1f + 0.18f * Mth.sin(tick * 2.1f);
            Matrix4f m = pose.last().pose();
            var vc = bufs.getBuffer(RenderType.lightning());
            // the beam: outer band → red body → white core
            RibbonDraw.ribbon(vc, m, a, bb, 0.50f * throb, 1f, 0.06f, 0.04f, 0.35f);
            RibbonDraw.ribbon(vc, m, a, bb, 0.25f * throb, 1f, 0.16f, 0.09f, 0.7f);
            RibbonDraw.ribbon(vc, m, a, bb, 0.09f, 1f, 0.78f, 0.72f, 1f);
            RibbonDraw.tendril(vc, m, a, bb, 0.06f, tick, 1f, 0.12f, 0.07f, 0.5f);
            // flares at the source and at the impact point
            Vec3 dn = bb.subtract(a).normalize();
            // The source flare spans from 0.2 behind to 0.6 ahead of the chest along the beam; the
            // impact flare mirrors this at the end point and is wider.
            RibbonDraw.ribbon(vc, m, a.subtract(dn.scale(0.2)), a.add(dn.scale(0.6)), 0.7f * throb, 1f, 0.22f, 0.14f, 0.6f);
            RibbonDraw.ribbon(vc, m, bb.subtract(dn.scale(0.6)), bb.add(dn.scale(0.2)), 1.0f * throb, 1f, 0.1f, 0.06f, 0.55f);
        }
    }

    /**
     * Mutates the socket vector in place: scale by s, then rotate by the body yaw negated to match
     * the mesh rotation, then copy into a Vec3.
     */
    private Vec3 place(TyrantModel.Data d, String name, float bodyYaw, float s) {
        var v = TyrantModel.socket(d, mats, name);
        if (v == null) return Vec3.ZERO;
        v.mul(s).rotateY(-bodyYaw * net.minecraft.util.Mth.DEG_TO_RAD);
        return new Vec3(v.x, v.y, v.z);
    }

    /** Camera-facing glow quad at a local position; deferred when late
     *  glow rendering is active. */
    private static void halo(PoseStack pose, MultiBufferSource bufs,
                             org.joml.Quaternionf cam, Vec3 at, float half,
                             float r, float g, float b, float a) {
        // Near-invisible or near-zero-size quads are skipped before any pose push.
        if (a <= 0.01f || half <= 0.01f) return;
        a = Math.min(1f, a);
        // Colour is premultiplied by alpha before drawing.
        float[] rgba = {r * a, g * a, b * a, a};
        pose.pushPose();
        pose.translate(at.x, at.y, at.z);
        pose.mulPose(cam);
        // When deferring, the draw is handed to LateGlow together with the current pose entry
        // instead of being issued immediately.
        if (com.melmelix.client.LateGlow.deferring()) {
            var pm = pose.last();
            com.melmelix.client.LateGlow.defer(pm, (p, bs) ->
                    com.melmelix.client.FxDraw.quad(
                            bs.getBuffer(RenderType.eyes(HALO)), p.last(),
                            half, rgba, 15728880));
        } else {
            com.melmelix.client.FxDraw.quad(bufs.getBuffer(RenderType.eyes(HALO)),
                    pose.last(), half, rgba, 15728880);
        }
        pose.popPose();
    }

    /** Electric arcs from a palm: short jagged tendrils in hashed
     *  directions that re-roll every two ticks. */
    private static void arcs(com.mojang.blaze3d.vertex.VertexConsumer vc, Matrix4f m,
                             Vec3 at, float tick, float seed, float k, float sc) {
        // Integer step changes once every two ticks, so the hashed directions hold steady between
        // re-rolls.
        int step = (int) (tick * 0.5f);
        for (int i = 0; i < 4; i++) {
            // The seed keeps the two palms' arcs different: 3.1 for the right, 7.7 for the left.
            float h = seed + step * 1.37f + i * 2.11f;
            double ax = Math.sin(h * 12.9898) * 43758.5453,
                   ay = Math.sin(h * 78.233) * 12543.123,
                   az = Math.sin(h * 39.425) * 27183.77;
            // Each component is the fractional part of a scaled sine minus 0.5, giving
            // pseudo-random values in [-0.5, 0.5). After normalizing, the arc length is
            // (0.35+0.35k)·sc, for example 0.7·sc at full energy.
            Vec3 d = new Vec3(ax - Math.floor(ax) - 0.5,
                    ay - Math.floor(ay) - 0.5, az - Math.floor(az) - 0.5)
                    .normalize().scale((0.35 + 0.35 * k) * sc);
            // Offsetting the tendril's time by five per arc keeps the four arcs from flickering in
            // unison.
            RibbonDraw.tendril(vc, m, at, at.add(d), 0.02f * sc, tick + i * 5f,
                    1f, 0.2f, 0.12f, 0.8f * k);
        }
    }
}
