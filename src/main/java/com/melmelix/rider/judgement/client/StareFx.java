/*
 * Draws the Judgement Stare effects once per frame, in the stage after entities. onStage collects
 * every drawable stare and calls stare for each one. stare turns the stare's timeline progress
 * into camera-relative quads, sorted into five lists by texture. The quad builders only produce
 * corner arrays and carry the strength value through unchanged. The lists are then handed to a
 * LateGlow.defer callback, which sends each list to draw with a matching render type.
 */
package com.melmelix.rider.judgement.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ModRenderTypes;
import com.melmelix.client.ShaderCompat;
import com.melmelix.rider.client.FlameOnLayer;
import com.melmelix.rider.judgement.StareTimeline;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/** Client visuals of the Judgement Stare. They are drawn deferred through {@link LateGlow}
 *  ({@link ModRenderTypes#glowDecal} or the emissive entity type) and built only from
 *  {@code judgement/{souls,silhouette,beam,ring}.png} plus the rider flame texture. */
public final class StareFx {

    static final ResourceLocation SOULS = MelmeLixMod.id("textures/entity/rider/judgement/souls.png");
    static final ResourceLocation SILHOUETTE = MelmeLixMod.id("textures/entity/rider/judgement/silhouette.png");
    static final ResourceLocation BEAM = MelmeLixMod.id("textures/entity/rider/judgement/beam.png");
    static final ResourceLocation RING = MelmeLixMod.id("textures/entity/rider/judgement/ring.png");

    /**
     * Frame counts for the animation strips. Souls, beams and silhouettes pick their frame as a
     * column in u, as f/N to (f+1)/N. The grip flames use SOUL_FRAMES to pick a row in v of the
     * flame texture instead.
     */
    private static final int SOUL_FRAMES = 8;
    private static final int SIL_FRAMES = 4;
    private static final int BEAM_FRAMES = 4;

    /** Camera-relative quad corners (x, y, z for four vertices), uv rectangle and strength. */
    record Quad(float[] p, float u0, float v0, float u1, float v1, float k) {}

    private StareFx() {}

    static void onStage(RenderLevelStageEvent event) {
        // Nothing is queued outside AFTER_ENTITIES or during a shadow pass. Nothing is queued
        // either when no stare exists or when LateGlow is not deferring, because the drawing
        // happens only inside the deferred callback.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES
                || ShaderCompat.shadowPass() || !StareClient.any() || !LateGlow.deferring()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        boolean low = LowPerf.on();

        // One list per texture and render type. stare fills them, and the deferred lambda captures
        // them and reads them later, so they must stay untouched after this method returns.
        List<Quad> souls = new ArrayList<>();
        List<Quad> sils = new ArrayList<>();
        List<Quad> beams = new ArrayList<>();
        List<Quad> rings = new ArrayList<>();
        List<Quad> flames = new ArrayList<>();

        // Iterates over a copy of StareClient.all(), so the loop does not walk the live
        // collection. Penance stares, stares without a StareClient entry and stares with a missing
        // entity are skipped. So are casters more than 96 blocks from the camera, since 96 * 96 =
        // 9216 is compared against the squared distance.
        for (StareClient.Stare s : new ArrayList<>(StareClient.all())) {
            if (StareClient.of(s.caster) == null || s.penance()) continue;
            Entity caster = s.casterEntity(), victim = s.victimEntity();
            if (caster == null || victim == null || caster.distanceToSqr(cam) > 96 * 96) continue;
            stare(s, caster, victim, partial, cam, low, souls, sils, beams, rings, flames);
        }
        // If every list is empty, no deferred pass is queued.
        if (souls.isEmpty() && sils.isEmpty() && beams.isEmpty() && rings.isEmpty() && flames.isEmpty()) return;

        // pack is read once here, so all four glow lists use the same render type and colour
        // encoding. Silhouettes go first, on the plain decal type with glow=false. The sils guard
        // only avoids asking for an unused buffer, because draw does nothing with an empty list.
        boolean pack = LateGlow.emissive();
        LateGlow.defer((ps, b) -> {
            if (!sils.isEmpty()) draw(ps, b.getBuffer(ModRenderTypes.decal(SILHOUETTE)), sils, false, false);
            draw(ps, b.getBuffer(glow(SOULS, pack)), souls, true, pack);
            draw(ps, b.getBuffer(glow(RING, pack)), rings, true, pack);
            draw(ps, b.getBuffer(glow(BEAM, pack)), beams, true, pack);
            draw(ps, b.getBuffer(glow(FlameOnLayer.FLAMES, pack)), flames, true, pack);
        });
    }

    /**
     * Picks the emissive translucent entity type when pack is set and glowDecal otherwise. draw
     * encodes colour to match: alpha for pack, grey brightness for the decal.
     */
    static RenderType glow(ResourceLocation tex, boolean pack) {
        return pack ? RenderType.entityTranslucentEmissive(tex) : ModRenderTypes.glowDecal(tex);
    }

    // ------------------------------------------------------------------ composition

    private static void stare(StareClient.Stare s, Entity caster, Entity victim, float partial, Vec3 cam,
                              boolean low,
                              List<Quad> souls, List<Quad> sils, List<Quad> beams, List<Quad> rings, List<Quad> flames) {
        // time counts ticks including the partial tick. step changes once every 2 ticks, so frame
        // choice and flicker jump in steps instead of gliding; for example time 13.4 gives step 6.
        float u = s.u(partial);
        float fade = s.fade(partial);
        float time = StareClient.now() + partial;
        int step = (int) Math.floor(time / 2f);

        Vec3 vPos = victim.getPosition(partial);
        // The minimum height of 0.5 and width of 0.4 keep effects visible on tiny entities. vMid
        // sits at 55% of the victim's height.
        float vh = Math.max(0.5f, victim.getBbHeight());
        float vw = Math.max(0.4f, victim.getBbWidth());
        Vec3 vMid = vPos.add(0, vh * 0.55, 0);
        Vec3 vEye = victim.getEyePosition(partial);
        Vec3 cEye = caster.getEyePosition(partial);
        Vec3 line = vEye.subtract(cEye);
        // If the two eye points are under 0.01 blocks apart, the line has no usable direction, so
        // the caster's view vector is used instead.
        Vec3 lineN = line.lengthSqr() < 1.0E-4 ? caster.getViewVector(partial) : line.normalize();
        // size is the height relative to 1.8, clamped to 0.6..3. A 1.8-tall victim gives 1, a
        // 0.5-tall one gives 0.6, and a 7.2-tall one gives 3.
        float size = Mth.clamp(vh / 1.8f, 0.6f, 3f);

        // Later code treats a burst value strictly between 0 and 1 as the final burst being in
        // progress.
        float burst = StareTimeline.smooth(0.80f, 0.92f, u);

        // (1) flames circling the gripping hand just in front of the victim's eyes; gone once the burst starts
        float grip = StareTimeline.reach(u) * (u < 0.80f ? 1f : 0f) * fade;
        if (grip > 0.05f && u > 0.07f) {
            // The hand sits between the victim's and the caster's eyes, half the victim's width
            // plus 0.08 out from the eyes, and 0.12 lower.
            Vec3 hand = vEye.subtract(lineN.scale(vw * 0.5 + 0.08)).add(0, -0.12, 0);
            int n = low ? 2 : 4;
            for (int i = 0; i < n; i++) {
                // n flames sit on a 0.12-radius circle that turns 0.07 radians per tick. Odd and
                // even flames use the right and left halves of the texture, and f picks the row.
                // For example i=1 and step=6 give f=1, so v runs 0.125..0.25 and u runs 0.5..1.
                double a = i * Mth.TWO_PI / n + time * 0.07;
                Vec3 at = hand.add(Math.cos(a) * 0.12, -0.05, Math.sin(a) * 0.12);
                float h = (0.32f + 0.1f * Mth.sin(step * 1.3f + i * 2.1f)) * (0.6f + 0.4f * grip);
                int f = Math.floorMod(step + i * 3, SOUL_FRAMES);
                float v0 = f / (float) SOUL_FRAMES, v1 = (f + 1) / (float) SOUL_FRAMES;
                flames.add(upright(at, cam, h * 0.55f, h, 0, 0, i % 2 * 0.5f, v0, i % 2 * 0.5f + 0.5f, v1, 0.85f * grip));
            }
        }

        // (2) two beams from the caster's eyes to the victim's eyes, with a flare ring where each one hits
        float eyes = StareTimeline.eyes(u) * fade * (u < 0.83f ? 1f : 0f);
        if (eyes > 0.04f) {
            // Living casters use their interpolated head yaw, so the beams follow the head rather
            // than the body.
            float yaw = caster instanceof LivingEntity le ? Mth.lerp(partial, le.yHeadRotO, le.yHeadRot)
                    : caster.getViewYRot(partial);
            float pitch = caster.getViewXRot(partial);
            Vec3 look = Vec3.directionFromRotation(pitch, yaw);
            Vec3 right = look.cross(new Vec3(0, 1, 0));
            // Looking straight up or down makes the cross product vanish, so the x axis stands in
            // for right. up then completes the basis.
            right = right.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : right.normalize();
            Vec3 up = right.cross(look).normalize();
            Vec3 vRight = lineN.cross(new Vec3(0, 1, 0));
            vRight = vRight.lengthSqr() < 1.0E-4 ? right : vRight.normalize();
            // The two hit points are pushed apart sideways across the line of sight, by at most
            // 0.09. A victim 0.6 wide gets 0.072.
            float spread = Math.min(0.09f, vw * 0.12f);
            int f = Math.floorMod(step, BEAM_FRAMES);
            for (int side = -1; side <= 1; side += 2) {
                // beam origin just in front of one of the caster's eyes
                Vec3 socket = cEye.add(look.scale(0.27)).add(right.scale(0.105 * side)).add(up.scale(0.035));
                Vec3 hit = vEye.add(vRight.scale(-spread * side));
                float w = (0.06f + 0.018f * Mth.sin(step * 2.7f + side)) * (0.6f + 0.4f * eyes);
                // hit is passed as the ribbon's tip, so v=0 lies at the victim end of the beam.
                // The flare ring at the hit has a half-size of 0.11 to 0.21, scaled by the eyes
                // value.
                beams.add(ribbon(hit, socket, cam, w, f / (float) BEAM_FRAMES, 0, (f + 1) / (float) BEAM_FRAMES, 1f, eyes));
                float fl = 0.16f + 0.05f * Mth.sin(step * 3.1f + side);
                rings.add(billboard(hit, cam, fl * eyes, fl * eyes, 0, 0, 1, 1, 0.9f * eyes));
            }
        }

        // (2b) expanding pulse rings around the victim, then the larger rings of the final burst
        boolean longForm = s.longForm();
        float pr = StareTimeline.pulseRing(u, longForm);
        if (pr >= 0f) {
            // A negative pr means no pulse ring is showing. The strength falls as (1-pr)^1.5, so
            // pr=0.5 gives about 0.354. With pr=0.5, vw=0.6 and size=1, the radius is
            // (0.4+1.1)*0.84*1 = 1.26. The size term only enlarges the ring once size is above
            // 1.25.
            float k = (float) Math.pow(1f - pr, 1.5) * fade;
            float rad = (0.4f + 2.2f * pr) * (0.6f + vw * 0.4f) * Math.max(1f, size * 0.8f);
            rings.add(flat(vMid, cam, rad, 0.9f * k));
            if (!low) rings.add(across(vMid, lineN, cam, (0.3f + 1.5f * pr) * size, 0.8f * k));
        }
        // The burst rings fade as burst grows. At 1 they are gone, so they appear only while the
        // burst is in progress. The horizontal ring grows from 0.6 to 6.1 times max(1, size*0.7).
        if (burst > 0 && burst < 1f) {
            float k = (1f - burst) * fade;
            rings.add(flat(vMid, cam, (0.6f + 5.5f * burst) * Math.max(1f, size * 0.7f), k));
            rings.add(across(vMid, lineN, cam, (0.5f + 3.0f * burst) * size, 0.8f * k));
        }

        // (3) souls spiralling up around the victim, and banded silhouettes standing over it
        float soulK = StareTimeline.souls(u) * fade;
        float pulse = StareTimeline.pulse(u, longForm);
        if (soulK > 0.02f || (burst > 0 && burst < 1f)) {
            // From u=0.80 onward, the burst fade can hold the souls up after their own strength
            // has dropped.
            float k = Math.max(soulK, (1f - burst) * (u >= 0.80f ? 1f : 0f) * fade);
            int n = low ? 3 : 7;
            for (int i = 0; i < n; i++) {
                // Each soul's life cycles from 0 to 1 about every 45 ticks (1/0.022), staggered by
                // i/n. Its height rises from 10% to 125% of the victim's height. lk uses
                // sin(PI*life), so a soul fades in at the bottom and out at the top. During the
                // burst, souls are pushed 6*burst outward, and the three i%3 groups are lifted by
                // 0, 1 and 2 times burst.
                float life = frac(time * 0.022f + (float) i / n);
                float a = i * Mth.TWO_PI / n + time * (0.11f + 0.03f * (i % 3)) + life * 2.5f;
                float rad = (0.30f + 0.45f * vw) * (0.55f + 0.45f * soulK) + 0.25f * pulse + 6.0f * burst;
                double y = vPos.y + vh * (0.10 + 1.15 * life) + 2.0 * burst * (i % 3) / 2.0;
                Vec3 at = new Vec3(vPos.x + Math.cos(a) * rad, y, vPos.z + Math.sin(a) * rad);
                float sz = (0.36f + 0.12f * (i % 3)) * size;
                float stretch = 1.0f + 0.35f * Mth.sin(time * 0.9f + i * 1.7f);
                float lk = k * Mth.sin(Mth.PI * life);
                int f = Math.floorMod(step + i * 3, SOUL_FRAMES);
                souls.add(upright(at, cam, sz * 0.66f, sz * stretch, 0, 0,
                        f / (float) SOUL_FRAMES, 0, (f + 1) / (float) SOUL_FRAMES, 1f, 0.95f * lk));
            }
            // The silhouettes circle slowly and move outward with the pulse and the burst. Their
            // frame advances every 4 ticks, since step/2 is used. With ns=2 the second
            // silhouette's alpha is scaled by 0.85, from 1 - 0.3*1/2.
            int ns = low ? 1 : 2;
            for (int i = 0; i < ns; i++) {
                float a = i * Mth.TWO_PI / ns + time * 0.045f;
                float rad = 0.12f + 0.35f * soulK + 0.45f * pulse + 3.0f * burst;
                Vec3 at = vPos.add(Math.cos(a) * rad, 0, Math.sin(a) * rad);
                float h = vh * (1.05f + 0.08f * pulse);
                float w = h * 0.5f;
                int f = Math.floorMod(step / 2 + i, SIL_FRAMES);
                float alpha = 0.5f * k * (1f - 0.3f * i / ns);
                int bands = low ? 4 : 8;
                for (int b = 0; b < bands; b++) {
                    // each band shears on its own over time, so the silhouette wavers
                    float shear = (0.08f * Mth.sin(time * 0.55f + b * 0.95f + i * 2.0f)
                            + 0.12f * pulse * Mth.sin(b * 2.3f + i)) * h;
                    // The band fractions double as v coordinates, so the texture rows stay aligned
                    // with the slices. For example band 2 of 8 covers 0.25..0.375.
                    float y0 = (float) b / bands, y1 = (float) (b + 1) / bands;
                    sils.add(band(at, cam, w, h, y0, y1, shear,
                            f / (float) SIL_FRAMES, (f + 1) / (float) SIL_FRAMES, alpha));
                }
            }
        }
    }

    // ------------------------------------------------------------------ quad builders

    /** Vertical w×h quad turned toward the camera about the y axis, bottom centre at {@code at}, offset by dx/dy. */
    static Quad upright(Vec3 at, Vec3 cam, float w, float h, float dx, float dy,
                        float u0, float v0, float u1, float v1, float k) {
        Vec3 to = cam.subtract(at);
        // r is the horizontal perpendicular to the direction to the camera. With the camera
        // straight above or below, it has no length and the x axis is used instead. dx and dy
        // shift the quad along world x and y.
        Vec3 r = new Vec3(to.z, 0, -to.x);
        r = r.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : r.normalize();
        Vec3 base = at.subtract(cam).add(dx, dy, 0);
        Vec3 hw = r.scale(w * 0.5);
        // The corners run top-left, top-right, bottom-right, bottom-left, which matches the uv
        // order that draw assigns.
        return new Quad(new float[]{
                (float) (base.x - hw.x), (float) (base.y + h), (float) (base.z - hw.z),
                (float) (base.x + hw.x), (float) (base.y + h), (float) (base.z + hw.z),
                (float) (base.x + hw.x), (float) (base.y), (float) (base.z + hw.z),
                (float) (base.x - hw.x), (float) (base.y), (float) (base.z - hw.z)
        }, u0, v0, u1, v1, k);
    }

    /** A horizontal slice of an upright w×h quad from fraction y0 (top) to y1 (bottom), shifted sideways
     *  by {@code shear} — stacked slices make the silhouette. */
    static Quad band(Vec3 at, Vec3 cam, float w, float h, float y0, float y1, float shear,
                     float u0, float u1, float k) {
        Vec3 to = cam.subtract(at);
        Vec3 r = new Vec3(to.z, 0, -to.x);
        r = r.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : r.normalize();
        // The shear moves the base along r, so in the camera's view it is a sideways shift that
        // leaves the heights unchanged.
        Vec3 base = at.subtract(cam).add(r.scale(shear));
        Vec3 hw = r.scale(w * 0.5);
        float top = h * (1f - y0), bot = h * (1f - y1);
        return new Quad(new float[]{
                (float) (base.x - hw.x), (float) (base.y + top), (float) (base.z - hw.z),
                (float) (base.x + hw.x), (float) (base.y + top), (float) (base.z + hw.z),
                (float) (base.x + hw.x), (float) (base.y + bot), (float) (base.z + hw.z),
                (float) (base.x - hw.x), (float) (base.y + bot), (float) (base.z - hw.z)
        }, u0, y0, u1, y1, k);
    }

    /** Camera-facing quad with half-sizes w and h centered at {@code at}. */
    static Quad billboard(Vec3 at, Vec3 cam, float w, float h, float u0, float v0, float u1, float v1, float k) {
        // w and h are half-sizes, and up is rebuilt from r and to, so the quad faces the camera on
        // both axes.
        Vec3 to = cam.subtract(at).normalize();
        Vec3 r = to.cross(new Vec3(0, 1, 0));
        r = r.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : r.normalize();
        Vec3 up = r.cross(to).normalize();
        return square(at.subtract(cam), r.scale(w), up.scale(h), u0, v0, u1, v1, k);
    }

    /** Horizontal square of half-size {@code rad} centered at {@code at}. */
    static Quad flat(Vec3 at, Vec3 cam, float rad, float k) {
        // The half-axes lie along world x and z, so the square lies flat and never turns toward
        // the camera.
        return square(at.subtract(cam), new Vec3(rad, 0, 0), new Vec3(0, 0, rad), 0f, 0f, 1f, 1f, k);
    }

    /** Square of half-size {@code rad} centered at {@code at}, facing along {@code line}. */
    static Quad across(Vec3 at, Vec3 line, Vec3 cam, float rad, float k) {
        // r and up are both perpendicular to line, so the square stands across the line of sight.
        // A vertical line falls back to the x axis.
        Vec3 r = line.cross(new Vec3(0, 1, 0));
        r = r.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : r.normalize();
        Vec3 up = r.cross(line).normalize();
        return square(at.subtract(cam), r.scale(rad), up.scale(rad), 0f, 0f, 1f, 1f, k);
    }

    /** A strip {@code w} wide from {@code tip} to {@code foot}, turned to face the camera; v runs from tip to foot. */
    static Quad ribbon(Vec3 tip, Vec3 foot, Vec3 cam, float w,
                       float u0, float v0, float u1, float v1, float k) {
        Vec3 along = tip.subtract(foot);
        Vec3 mid = tip.add(foot).scale(0.5);
        // side is perpendicular to both the strip's direction and the direction to the camera.
        // This turns the strip to face the viewer about its own axis.
        Vec3 side = along.cross(cam.subtract(mid));
        side = side.lengthSqr() < 1.0E-8 ? new Vec3(0, 1, 0) : side.normalize().scale(w * 0.5);
        Vec3 t = tip.subtract(cam), f = foot.subtract(cam);
        return new Quad(new float[]{
                (float) (t.x - side.x), (float) (t.y - side.y), (float) (t.z - side.z),
                (float) (t.x + side.x), (float) (t.y + side.y), (float) (t.z + side.z),
                (float) (f.x + side.x), (float) (f.y + side.y), (float) (f.z + side.z),
                (float) (f.x - side.x), (float) (f.y - side.y), (float) (f.z - side.z)
        }, u0, v0, u1, v1, k);
    }

    /** An arbitrary flat quad from a camera-relative center and two half-axes. */
    static Quad square(Vec3 c, Vec3 a, Vec3 b, float u0, float v0, float u1, float v1, float k) {
        // The corners are -a+b, +a+b, +a-b and -a-b, in the same order that draw pairs with
        // (u0,v0), (u1,v0), (u1,v1) and (u0,v1).
        return new Quad(new float[]{
                (float) (c.x - a.x + b.x), (float) (c.y - a.y + b.y), (float) (c.z - a.z + b.z),
                (float) (c.x + a.x + b.x), (float) (c.y + a.y + b.y), (float) (c.z + a.z + b.z),
                (float) (c.x + a.x - b.x), (float) (c.y + a.y - b.y), (float) (c.z + a.z - b.z),
                (float) (c.x - a.x - b.x), (float) (c.y - a.y - b.y), (float) (c.z - a.z - b.z)
        }, u0, v0, u1, v1, k);
    }

    // ------------------------------------------------------------------ draw

    /** Emit one vertex consumer's quads at full brightness, skipping near-invisible ones. Glow without
     *  {@code pack}: opaque grey scaled by the quad's strength, for additive blending. Otherwise the
     *  strength goes into alpha over white; with {@code pack} glow each quad is also emitted with
     *  reversed winding so it shows from both sides. */
    static void draw(PoseStack ps, VertexConsumer vc, List<Quad> quads, boolean glow, boolean pack) {
        PoseStack.Pose last = ps.last();
        for (Quad q : quads) {
            if (q.k <= 0.01f) continue;
            int c;
            // Glow without pack with k=0.5 gives g=127, i.e. 0xFF7F7F7F. With pack, k=0.5 gives
            // alpha 115, from 0.5*230. Silhouettes use k*255 as alpha.
            if (glow && !pack) {
                int g = Mth.clamp((int) (q.k * 255f), 0, 255);
                c = (0xFF << 24) | (g << 16) | (g << 8) | g;
            } else {
                int a = Mth.clamp((int) (q.k * (glow ? 230 : 255)), 0, 255);
                c = (a << 24) | 0xFFFFFF;
            }
            float[] p = q.p;
            float[] us = {q.u0, q.u1, q.u1, q.u0}, vs = {q.v0, q.v0, q.v1, q.v1};
            int verts = glow && pack ? 8 : 4; // pack: second pass in reverse order for the back face
            for (int j = 0; j < verts; j++) {
                // For j from 4 to 7, i goes 3, 2, 1, 0, which repeats the quad with reversed
                // winding. The normal is always straight up, since the light is full-bright.
                int i = j < 4 ? j : 7 - j;
                vc.addVertex(last, p[i * 3], p[i * 3 + 1], p[i * 3 + 2]).setColor(c)
                        .setUv(us[i], vs[i]).setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(LightTexture.FULL_BRIGHT).setNormal(last, 0f, 1f, 0f);
            }
        }
    }

    /**
     * Uses floor, so negative inputs still land in [0,1). For example frac(-0.25) is 0.75.
     */
    static float frac(float x) { return x - (float) Math.floor(x); }
}
