/*
 * Draws an Ultron unit each frame by choosing a clip name from its wreck, death or action state,
 * sampling that clip into per-bone rotation and position arrays, and cross-fading from the last
 * drawn pose when the state key changes. Standing live units also get a hover or idle layer, a
 * walk layer and a head turn. Bone matrices are then built once and reused for the base pass, a
 * glow pass and world-space plasma effects. The scratch arrays are shared by every entity this
 * renderer draws, while blend state is kept per entity.
 */
package com.melmelix.ultron.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.quantum.realm.chronopolis.client.TyrantModel;
import com.melmelix.ultron.UltronUnitEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Ultron units rendered from the baked model: clip-sampled animation with a
 * short cross-fade between actions, idle/hover and walk layered over the
 * standing pose with head turn, procedural glow, and plasma effects for
 * weapon charge and jets. Client-only.
 */
public class UnitRenderer<T extends UltronUnitEntity> extends EntityRenderer<T> {

    /**
     * Cross-fade length in ticks, eased by smoothstep: 0.75 ticks after a change the raw 0.25
     * becomes 0.15625, and at 1.5 ticks it is 0.5.
     */
    private static final float BLEND = 3f;
    private static final float GLOW_PUSH = 0.03f;
    /**
     * Indices into the glow array; slot 0 is only ever zeroed by the fill.
     */
    private static final int G_FACE = 1, G_CORE = 2, G_RING = 3, G_VENT = 4, G_WEAPON = 5;

    /**
     * Selects clip names, wind-up lengths, muzzle sockets, effects and shadow radius; the code
     * handles 0, 1 and 2, and any other value falls to the default branches.
     */
    private final int kind;
    private final ResourceLocation tex, glowTex;
    /**
     * Weak keys let a unit's blend state go once the entity is no longer referenced elsewhere.
     */
    private final Map<T, State> states = new WeakHashMap<>();
    /**
     * Scratch buffers with three floats per bone, reallocated only when the model's bone count
     * changes.
     */
    private float[] rot = new float[0], pos = new float[0];
    private Matrix4f[] mats = new Matrix4f[0];
    private final float[] glow = new float[6];

    public UnitRenderer(EntityRendererProvider.Context ctx, int kind) {
        super(ctx);
        this.kind = kind;
        String s = UMesh.UNITS[kind];
        this.tex = MelmeLixMod.id("textures/entity/ultron/" + s + ".png");
        this.glowTex = MelmeLixMod.id("textures/entity/ultron/" + s + "_glow.png");
        this.shadowRadius = kind == 2 ? 0.9f : kind == 1 ? 0.35f : 0.45f;
    }

    /**
     * Holds the current state key and when it began, the pose snapshot being blended from, and the
     * last pose drawn outside the shadow pass.
     */
    private static final class State {
        int action = -1;
        float since;
        float[] fromRot, fromPos, lastRot, lastPos;
    }

    @Override
    protected boolean shouldShowName(T entity) { return false; }

    @Override
    public ResourceLocation getTextureLocation(T entity) { return tex; }

    /**
     * Wreck takes precedence over death, and death over action; actions 1 to 4 map by kind, 10 and
     * up are kind-specific, and unmapped actions fall back to stand. For example, kind 1 with
     * action 4 gives "stand".
     */
    private String clip(T u) {
        if (u.wreck()) return "wreck";
        if (u.isDeadOrDying()) return "die";
        int a = u.action();
        return switch (a) {
            case 1 -> "hit";
            case 2 -> kind == 0 ? "hold" : kind == 2 ? "guard" : "stand";
            case 3 -> "shut";
            case 4 -> kind == 1 ? "stand" : kind == 0 ? "deploy" : "stagger";
            default -> switch (kind) {
                case 0 -> switch (a) {
                    case 10 -> "aim_wind";
                    case 11 -> "shoot";
                    case 12 -> "melee_wind";
                    case 13 -> "melee";
                    case 14 -> "leap_wind";
                    case 15 -> "leap";
                    default -> "stand";
                };
                case 1 -> switch (a) {
                    case 10 -> "aim_wind";
                    case 11 -> "shoot";
                    case 12 -> "dive_wind";
                    case 13 -> "dive";
                    case 14 -> "hit";
                    default -> "stand";
                };
                default -> switch (a) {
                    case 10 -> "slam_wind";
                    case 11 -> "slam";
                    case 12 -> "cannon_wind";
                    case 13 -> "cannon";
                    case 14 -> "stomp_wind";
                    case 15 -> "stomp";
                    case 16 -> "guard";
                    case 17 -> "stagger";
                    default -> "stand";
                };
            };
        };
    }

    /**
     * Returns wind-up progress from 0 to 1 over a length in ticks chosen by kind and action. For
     * kind 2 with action 12, 14 ticks gives 14/28 = 0.5.
     */
    private float charge(T u, float t) {
        if (!u.winding()) return 0f;
        float len = switch (kind) {
            case 0 -> u.action() == 10 ? 14 : u.action() == 12 ? 10 : 12;
            case 1 -> u.action() == 10 ? 16 : 18;
            default -> u.action() == 12 ? 28 : u.action() == 10 ? 24 : 20;
        };
        return Mth.clamp(t / Math.max(1, len), 0f, 1f);
    }

    @Override
    public void render(T u, float yaw, float pt, PoseStack pose, MultiBufferSource src, int light) {
        TyrantModel.Data d = UMesh.unit(kind);
        if (d == null) return;
        int nb = d.bones();
        if (rot.length != nb * 3) {
            rot = new float[nb * 3]; pos = new float[nb * 3]; mats = new Matrix4f[nb];
            for (int i = 0; i < nb; i++) mats[i] = new Matrix4f();
        }
        boolean shadow = ShaderCompat.shadowPass();
        boolean lite = LowPerf.on();

        float time = u.tickCount + pt;
        boolean dying = u.isDeadOrDying() && !u.wreck();
        // Dying units play the death clip from their death timer rather than the action timer.
        float at = dying ? u.deathTime + pt : u.actionTime(pt);
        String name = clip(u);
        // Cleared so no values from the previous entity remain before sampling.
        Arrays.fill(rot, 0f); Arrays.fill(pos, 0f);
        TyrantModel.sample(d.clips.get(name), at, 1f, rot, pos);

        // Wreck and dying get negative keys distinct from action ids, so entering either state
        // starts a new blend.
        int akey = u.wreck() ? -2 : dying ? -3 : u.action();
        State st = states.computeIfAbsent(u, k -> new State());
        if (st.action != akey) {
            // Entering the wreck state stores no snapshot, so it snaps to the wreck pose without
            // fading.
            st.fromRot = st.lastRot != null && !u.wreck() ? st.lastRot.clone() : null;
            st.fromPos = st.lastPos != null && !u.wreck() ? st.lastPos.clone() : null;
            st.action = akey; st.since = time;
        }
        float blend = Mth.clamp((time - st.since) / BLEND, 0f, 1f);
        blend = blend * blend * (3f - 2f * blend);
        // The length check skips blending if the snapshot came from a different bone count.
        if (blend < 1f && st.fromRot != null && st.fromRot.length == rot.length) {
            for (int i = 0; i < rot.length; i++) {
                rot[i] = st.fromRot[i] + (rot[i] - st.fromRot[i]) * blend;
                pos[i] = st.fromPos[i] + (pos[i] - st.fromPos[i]) * blend;
            }
        }
        // Recorded only outside the shadow pass, so an extra shadow draw does not replace the
        // snapshot used for blending.
        if (!shadow) { st.lastRot = rot.clone(); st.lastPos = pos.clone(); }

        boolean live = !u.wreck() && !dying;
        if (live && name.equals("stand")) {
            if (kind == 1) {
                // The entity id offsets the clip time so neighbouring units do not move in step.
                TyrantModel.sample(d.clips.get("hover"), time + u.getId() * 7, 1f, rot, pos);
            } else {
                TyrantModel.sample(d.clips.get("idle"), time + u.getId() * 13, 1f, rot, pos);
                // Walk weight is speed × 1.4 capped at 1, then scaled by the blend, so the walk
                // fades in after a transition. A speed of 0.5 gives 0.7 at full blend.
                float ww = Math.min(1f, u.walkAnimation.speed(pt) * 1.4f) * blend;
                TyrantModel.sample(d.clips.get("walk"),
                        u.walkAnimation.position(pt) * (kind == 2 ? 0.07f : 0.09f), ww, rot, pos);
            }
            if (kind != 1) {
                // Head yaw relative to the body is clamped to ±50° and applied at 80% on the head
                // bone's second axis; pitch is clamped to ±30° and applied at 60% on its first
                // axis.
                float ny = Mth.clamp(Mth.wrapDegrees(
                        Mth.rotLerp(pt, u.yHeadRotO, u.yHeadRot) - Mth.rotLerp(pt, u.yBodyRotO, u.yBodyRot)),
                        -50f, 50f);
                float nx = Mth.clamp(Mth.lerp(pt, u.xRotO, u.getXRot()), -30f, 30f);
                int hb = d.bone("head") * 3;
                rot[hb + 1] -= ny * 0.8f;
                rot[hb] += nx * 0.6f;
            }
        }
        TyrantModel.matrices(d, rot, pos, mats);

        float bodyYaw = Mth.rotLerp(pt, u.yBodyRotO, u.yBodyRot);
        float scale = d.scale * u.getScale();
        pose.pushPose();
        pose.mulPose(Axis.YP.rotationDegrees(-bodyYaw));
        pose.scale(scale, scale, scale);
        // The hurt tint is shown only while the unit is live.
        int ov = OverlayTexture.pack(OverlayTexture.u(0f), OverlayTexture.v(u.hurtTime > 0 && live));
        TyrantModel.render(d, pose, mats, src.getBuffer(RenderType.entityCutoutNoCull(tex)),
                light, ov, null, 0, -1, !lite);

        float eye = u.power(pt), ch = charge(u, u.actionTime(pt));
        if (u.wreck()) {
            // The product of two slow sines passes 0.9 only briefly, so a wreck's eyes flash at
            // 0.55 and are otherwise dark.
            float r = Mth.sin(time * 0.37f + u.getId()) * Mth.sin(time * 0.091f + u.getId() * 3.1f);
            eye = r > 0.9f ? 0.55f : 0f;
        }
        // The glow pass is skipped in shadow passes and when the glow is practically off.
        if (!shadow && eye > 0.004f) {
            Arrays.fill(glow, 0f);
            glow[G_FACE] = eye;
            // The core pulses between 80% and 100% of eye power and adds 40% of the charge.
            glow[G_CORE] = eye * (0.8f + 0.2f * Mth.sin(time * 0.15f)) + ch * 0.4f;
            glow[G_RING] = eye * 0.85f;
            glow[G_VENT] = eye * (0.65f + 0.35f * Mth.sin(time * (kind == 1 ? 0.9f : 0.4f)));
            // The weapon glows at no less than 30% of eye power and rises with the charge.
            glow[G_WEAPON] = Math.max(0.3f * eye, ch * (0.85f + 0.15f * Mth.sin(time * 1.9f)));
            // Each channel is capped at 1; the loop starts at 1 because slot 0 is unused.
            for (int i = 1; i < glow.length; i++) glow[i] = Math.min(1f, glow[i]);
            TyrantModel.render(d, pose, mats, src.getBuffer(RenderType.eyes(glowTex)),
                    LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, glow, GLOW_PUSH, -1, !lite);
        }
        pose.popPose();

        // World-space effects are skipped in shadow passes, in low-performance mode and for dead
        // or wrecked units.
        if (shadow || lite || !live) return;

        // ---- effects in world space ------------------------------------------
        UltronPlasma.Ctx fx = UltronPlasma.ctx(pose, src, u.getPosition(pt));
        int seed = u.getId() * 31;
        // The charge effect appears at the socket of the attack being wound up; kinds 0 and 2
        // switch sockets when action is 12.
        String muzzle = kind == 0
                ? (u.action() == 12 ? "palm_l" : "palm_r")
                : kind == 1 ? "muzzle"
                : (u.action() == 12 ? "muzzle" : "palm_r");
        Vec3 mp = place(d, muzzle, bodyYaw, scale);
        if (ch > 0.05f && mp != null)
            fx.charge(mp, ch, time, seed, 0, kind == 2 ? 0.75f : kind == 1 ? 0.3f : 0.45f);

        if (kind == 1) {
            float thrust = eye * (0.55f + 0.12f * Mth.sin(time * 0.157f + u.getId()));
            // s takes −1 and +1, mirroring the vane offset on x; +1 uses vane_l.
            for (int s = -1; s <= 1; s += 2) {
                String v = s > 0 ? "vane_l" : "vane_r";
                Vec3 t = point(d, v, 8.75f * s, 8.6f, -1.25f, bodyYaw, scale);
                Vec3 b = point(d, v, 8.75f * s, 2.6f, -1.25f, bodyYaw, scale);
                if (t != null && b != null)
                    fx.flame(t, b, 0.075f, thrust, time, seed + s * 7, 0);
            }
        } else if (kind == 2) {
            // Jet strength mixes 35% of eye power with 45% of the charge.
            float jet = eye * 0.35f + ch * 0.45f;
            Vec3 a = point(d, "cannon", -9f, 55.3f, -0.5f, bodyYaw, scale);
            Vec3 b = point(d, "cannon", -9f, 50.8f, -0.5f, bodyYaw, scale);
            if (a != null && b != null)
                fx.flame(a, b, 0.08f, jet, time, seed + 3, 0);
        }
    }

    /**
     * Transforms a bone-space offset by the bone's matrix, then applies model scale and body yaw
     * to give an offset from the entity's position. Returns null if the bone index is out of range
     * or names a different bone.
     */
    private Vec3 point(TyrantModel.Data d, String b, float x, float y, float z, float bodyYaw, float scale) {
        int bi = d.bone(b);
        if (bi >= mats.length || !d.names[bi].equals(b)) return null;
        Vector3f v = mats[bi].transformPosition(new Vector3f(x, y, z));
        v.mul(scale).rotateY(-bodyYaw * Mth.DEG_TO_RAD);
        return new Vec3(v.x, v.y, v.z);
    }

    /**
     * Same scaling and yaw as point, applied to a named socket; returns null when the socket
     * lookup yields nothing.
     */
    private Vec3 place(TyrantModel.Data d, String socket, float bodyYaw, float scale) {
        Vector3f v = TyrantModel.socket(d, mats, socket);
        if (v == null) return null;
        v.mul(scale).rotateY(-bodyYaw * Mth.DEG_TO_RAD);
        return new Vec3(v.x, v.y, v.z);
    }
}
