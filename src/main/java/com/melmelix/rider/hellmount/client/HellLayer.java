package com.melmelix.rider.hellmount.client;

import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ModRenderTypes;
import com.melmelix.client.ShaderCompat;
import com.melmelix.rider.client.FlameOnLayer;
import com.melmelix.rider.client.MuzzleFlame;
import com.melmelix.rider.hellmount.HellMount;
import com.melmelix.rider.zarathos.client.ZarathosTex;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.animal.camel.Camel;
import net.minecraft.world.entity.animal.horse.AbstractHorse;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** The Hellfire treatment layered onto a hellforged mount: glowing
 *  cracks, then a molten glow through them, then flames at the look's
 *  anchors on the parent model (muzzle jets and flame sheets). */
public class HellLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    private static final int FULL_BRIGHT = 0xF000F0;

    private final ModelPart root;
    private final HellLook look;
    private final Vector3f tmp = new Vector3f();

    public HellLayer(RenderLayerParent<T, M> parent, ModelPart root, HellLook look) {
        super(parent);
        this.root = root;
        this.look = look;
    }

    /** Smoothstep of x between a and b. */
    static float smooth(float a, float b, float x) {
        float t = Mth.clamp((x - a) / (b - a), 0f, 1f);
        return t * t * (3 - 2 * t);
    }

    /** Crack brightness: hellfire ramps from 0.35 to full by 0.5 and fades
     *  out by 0.75; soulfire ramps up to 0.9 and goes dark at 0.5. */
    static float crackGlow(float p, boolean on) {
        // Both branches meet at 1.0 when p is 0.5, so the build-up passes into the fade without a
        // jump.
        if (on) return p < 0.5f ? 0.35f + 0.65f * (p / 0.5f)
                : Mth.clamp(1f - (p - 0.5f) / 0.25f, 0f, 1f);
        return p < 0.5f ? 0.9f * (p / 0.5f) : 0f;
    }

    /** A short flash centered at 0.5: full strength for hellfire, softer
     *  for soulfire. */
    static float burst(float p, boolean on) {
        float d = (p - 0.5f) / 0.07f;
        return (on ? 1f : 0.6f) * (float) Math.exp(-d * d);
    }

    /** Crack-sheet stage 0-3 from progress. */
    static int stage(float p, boolean on) {
        float t = on ? p / 0.45f : p / 0.5f;
        // Hellfire reaches the last build-up sheet sooner. At p = 0.3 hellfire gives t = 0.667, so
        // stage 2, and stage 3 begins at p = 0.3375.
        return Mth.clamp((int) (t * 4), 0, 3);
    }

    /** Flame size along the lifecycle. Soulfire rises between 0.55 and
     *  0.95; hellfire rises between 0.42 and 0.62 and flares around 0.64. */
    static float flameScale(float p, boolean on) {
        if (!on) return smooth(0.55f, 0.95f, p);
        float d = (p - 0.64f) / 0.10f;
        // Past 0.62 the smoothstep is 1, so the peak at p = 0.64 is 1.6. Callers that need at most
        // 1 clamp it themselves.
        return smooth(0.42f, 0.62f, p) * (1f + 0.6f * (float) Math.exp(-d * d));
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, T entity,
                       float limbSwing, float limbSwingAmount, float partial, float age,
                       float netHeadYaw, float headPitch) {
        // Skipped in the shadow pass so the glow and flames cast no shadows.
        if (ShaderCompat.shadowPass() || entity.isInvisible()) return;
        float p = HellMount.progress(entity, partial);
        // No progress means no part of the treatment is drawn at all.
        if (p <= 0f) return;
        boolean on = HellMount.isHellfire(entity);
        M model = getParentModel();

        // Cracks: the build-up and the burst share one crack sheet; a
        // strong burst switches to the last sheet.
        float bu = burst(p, on);
        float ck = Math.max(crackGlow(p, on), bu);
        if (ck > 0.01f) {
            // Index 4 is used whenever the burst tops 0.35, so cracks must hold at least five
            // sheets. For hellfire that is p within about 0.072 of 0.5; for soulfire, within about
            // 0.051.
            int s = bu > 0.35f ? 4 : stage(p, on);
            // Grey level packed into RGB with opaque alpha; the clamp keeps g inside one byte so
            // it cannot spill into the next channel.
            int g = Mth.clamp((int) (255 * ck), 0, 255);
            model.renderToBuffer(pose,
                    buffers.getBuffer(RenderType.eyes(ZarathosTex.cur(look.cracks[s]))),
                    FULL_BRIGHT, OverlayTexture.NO_OVERLAY, 0xFF000000 | (g << 16) | (g << 8) | g);
        }

        // Molten glow from the halfway point, with an uneven flicker.
        if (p >= 0.5f) {
            float k = on ? smooth(0.5f, 0.8f, p) : smooth(0.5f, 0.9f, p);
            // The two sines keep the factor between 0.64 and 1.0, and their unrelated rates keep
            // the flicker from looking periodic.
            k *= 0.82f + 0.12f * Mth.sin(age * 0.21f) + 0.06f * Mth.sin(age * 1.13f);
            int g = Mth.clamp((int) (255 * k), 0, 255);
            if (g > 2) model.renderToBuffer(pose,
                    buffers.getBuffer(RenderType.eyes(ZarathosTex.cur(look.glow))),
                    FULL_BRIGHT, OverlayTexture.NO_OVERLAY, 0xFF000000 | (g << 16) | (g << 8) | g);
        }

        float fk = flameScale(p, on);
        if (fk > 0.01f) flames(pose, buffers, entity, fk, p, on, age, limbSwing, limbSwingAmount, partial);
    }

    /** Exhale strength: breathing at rest, stride when moving, plus boosts
     *  for rearing or mouth animation, dashing, anger and recent hurt. */
    static float puff(LivingEntity e, float partial, float age, float limbSwing, float speed) {
        float run = Mth.clamp(speed * 1.6f, 0f, 1f);         // gait weight rises with speed
        float stride = Math.max(0f, Mth.sin(limbSwing * 0.6662f)); // exhale on push-off
        float k = 0.45f + 0.65f * MuzzleFlame.breath(age, e.getId()) * (1f - run)
                + run * (0.4f + 0.6f * stride);
        if (e instanceof AbstractHorse h) {
            k += 1.4f * Math.max(h.getStandAnim(partial), h.getMouthAnim(partial));
        } else if (e instanceof Camel c && c.isDashing()) {
            k += 0.8f;
        } else if (e instanceof Wolf w && w.isAngry()) {
            k += 0.5f;
        }
        // Adds up to 0.6, shrinking as hurtTime counts down; subtracting partial makes the decay
        // smooth between ticks.
        if (e.hurtTime > 0) k += 0.6f * Math.max(0f, (e.hurtTime - partial) / 10f);
        return k;
    }

    /** Places every anchor on the parent model, then draws a muzzle jet or
     *  a flame sheet at each placed anchor. */
    private void flames(PoseStack pose, MultiBufferSource buffers, T entity, float fk, float p,
                        boolean on, float age, float limbSwing, float speed, float partial) {
        HellLook.Anchor[] anchors = look.anchors;
        boolean low = LowPerf.on();
        boolean pack = ShaderCompat.shaderPackOn();
        int n = anchors.length;
        float[] xs = new float[n], ys = new float[n], zs = new float[n], sc = new float[n];
        float[] dir = new float[n * 3];
        boolean[] use = new boolean[n];
        Vector3f d = new Vector3f();
        for (int i = 0; i < n; i++) {
            HellLook.Anchor a = anchors[i];
            // Low performance mode skips kind 1 and 4 anchors and every
            // odd kind 0 anchor.
            if (low && (a.kind() == 1 || a.kind() == 4 || (a.kind() == 0 && (i & 1) == 1))) continue;
            // Each anchor is placed inside its own push/pop, so one anchor's part transforms never
            // leak into the next.
            pose.pushPose();
            boolean ok = place(pose, a.path());
            if (ok) {
                Matrix4f m = pose.last().pose();
                // Anchor offsets are in model pixels; dividing by 16 converts them to blocks.
                m.transformPosition(a.x() / 16f, a.y() / 16f, a.z() / 16f, tmp);
                xs[i] = tmp.x;
                ys[i] = tmp.y;
                zs[i] = tmp.z;
                // The anchor's chained scale.
                sc[i] = (float) Math.sqrt(
                        m.m00() * m.m00() + m.m01() * m.m01() + m.m02() * m.m02());
                if (a.muzzle()) {
                    m.transformDirection(a.dx(), a.dy(), a.dz(), d);
                    float l = d.length();
                    // A zero-length direction is left as it is rather than divided by zero.
                    if (l > 1e-6f) d.div(l);
                    dir[i * 3] = d.x;
                    dir[i * 3 + 1] = d.y;
                    dir[i * 3 + 2] = d.z;
                }
                use[i] = true;
            }
            pose.popPose();
        }
        // Flame atlas drawn late: emissive translucent under shader packs,
        // plasma glow otherwise.
        VertexConsumer vc = LateGlow.sorted(buffers, pack
                ? RenderType.entityTranslucentEmissive(ZarathosTex.cur(FlameOnLayer.FLAMES))
                : ModRenderTypes.plasmaGlow(ZarathosTex.cur(FlameOnLayer.FLAMES)));
        float run = Mth.clamp(speed * 1.6f, 0f, 1f);
        // Trail offset toward the previous tick's position, capped at 0.7.
        float wx = (float) (entity.xo - entity.getX());
        float wy = (float) (entity.yo - entity.getY());
        float wz = (float) (entity.zo - entity.getZ());
        float wl = Mth.sqrt(wx * wx + wy * wy + wz * wz);
        if (wl > 0.7f) {
            wx *= 0.7f / wl;
            wy *= 0.7f / wl;
            wz *= 0.7f / wl;
        }
        float pf = puff(entity, partial, age, limbSwing, speed);

        for (int i = 0; i < n; i++) {
            if (!use[i]) continue;
            HellLook.Anchor a = anchors[i];

        if (a.muzzle()) {
            float flick = 0.85f + 0.10f * Mth.sin(age * 0.9f + i * 1.7f)
                    + 0.05f * Mth.sin(age * 2.3f + i);
            // Jets take fk capped at 1, so the hellfire flare of up to 1.6 only enlarges the flame
            // sheets.
            float k = pf * flick * Math.min(fk, 1f) * (a.kind() == 4 ? 0.8f : 1f);
            // Animated frame row, offset per anchor.
            int frame = Math.floorMod((int) (age * 0.75f) + i * 3, 8);
            float v0 = frame / 8f, v1 = (frame + 1) / 8f;
            float c = pack ? 1f : 0.95f;
            float ka = pack ? 0.9f : 1f;
            MuzzleFlame.jet(vc, null, xs[i], ys[i], zs[i],
                    dir[i * 3], dir[i * 3 + 1], dir[i * 3 + 2],
                    wx, wy, wz, k,
                    a.w() / 16f * sc[i], a.h() / 16f * sc[i],
                    0f, 0.5f, v0, v1, c, c, c, ka);
        } else {
            float lick = 1f + 0.16f * Mth.sin(age * 0.9f + i * 1.7f) + 0.07f * Mth.sin(age * 2.3f + i * 0.6f);
            float w = a.w() / 16f * sc[i];
            float h = a.h() / 16f * sc[i] * lick;
            float intensity;
            int col;
            switch (a.kind()) {
                case 1 -> {
                    // Kind 1 sheets appear from p = 0.4 and reach full strength at p = 0.9. For
                    // soulfire they are also scaled by fk.
                    intensity = 0.9f * Mth.clamp(p * 2f - 0.8f, 0f, 1f) * (on ? 1f : fk);
                    col = 0;
                }
                case 2 -> {
                    // Grows taller with speed.
                    h *= fk * (1f + 1.1f * run);
                    w *= 0.9f + 0.2f * fk;
                    intensity = 0.85f;
                    col = 1;
                }
                default -> {
                    h *= fk;
                    w *= 0.75f + 0.25f * Math.min(fk, 1.2f);
                    intensity = 1f;
                    col = i & 1;
                }
            }
            // Sheets too short or too faint are dropped before emitting any vertices.
            if (h < 0.01f || intensity <= 0.01f) continue;
            // Sheet frames play slower than the jet frames, offset per anchor.
            int frame = Math.floorMod((int) (age * 0.6f) + i * 3, 8);
            sheet(vc, xs[i], ys[i], zs[i], w, h, frame, col, intensity, pack);
        }
        }
    }

    /** Walks the part path from the root, applying each part's transform.
     *  Fails on a missing or hidden part, since visibility doesn't
     *  propagate down the hierarchy. */
    private boolean place(PoseStack pose, String[] path) {
        ModelPart cur = root;
        // The root is checked too, since a hidden root hides every anchor.
        if (!cur.visible) return false;
        cur.translateAndRotate(pose);
        for (String name : path) {
            if (!cur.hasChild(name)) return false;
            cur = cur.getChild(name);
            if (!cur.visible) return false;
            cur.translateAndRotate(pose);
        }
        return true;
    }

    /** One flame quad, half the atlas wide (column col) and one eighth
     *  tall (frame f), facing outward from the entity origin in xz and
     *  rising from just below the anchor. */
    private static void sheet(VertexConsumer vc, float x, float y, float z, float w, float h,
                              int f, int col, float k, boolean pack) {
        float len = (float) Math.sqrt(x * x + z * z);
        // Sideways direction perpendicular to the anchor's bearing; falls
        // back to +x when the anchor sits on the vertical axis.
        float rx = len < 1e-4f ? 1f : -z / len, rz = len < 1e-4f ? 0f : x / len;
        float hx = rx * w * 0.5f, hz = rz * w * 0.5f;
        // The quad starts a quarter of its height below the anchor, so the flame base overlaps the
        // surface.
        float yb = y - h * 0.25f, yt = yb + h;
        float u0 = col * 0.5f, u1 = u0 + 0.5f;
        float v0 = f / 8f, v1 = (f + 1) / 8f;

        // Under a shader pack the fade goes into alpha; otherwise into the
        // color with full alpha.
        float r, g, b, a;
        if (pack) {
            r = g = b = 1f;
            a = Mth.clamp(k * 0.9f, 0f, 1f);
        } else {
            r = g = b = Mth.clamp(k, 0f, 1f);
            a = 1f;
        }

        // Vertices go top-left, top-right, bottom-right, bottom-left to form one quad.
        vertex(vc, x - hx, yt, z - hz, u0, v0, r, g, b, a);
        vertex(vc, x + hx, yt, z + hz, u1, v0, r, g, b, a);
        vertex(vc, x + hx, yb, z + hz, u1, v1, r, g, b, a);
        vertex(vc, x - hx, yb, z - hz, u0, v1, r, g, b, a);
    }

    private static void vertex(VertexConsumer vc, float x, float y, float z,
                               float u, float v, float r, float g, float b, float a) {
        vc.addVertex(x, y, z).setColor(r, g, b, a).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL_BRIGHT)
                .setNormal(0f, 1f, 0f);
    }
}
