package com.melmelix.rider.judgement.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ModRenderTypes;
import com.melmelix.client.ShaderCompat;
import com.melmelix.rider.client.FlameOnLayer;
import com.melmelix.rider.judgement.PenanceTimeline;
import com.melmelix.rider.zarathos.ZarathosPalette;
import com.melmelix.rider.zarathos.client.ZarathosTex;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Client effects of the penance stare: hands of flame on the victim, rising
 * souls, the judging eyes, and the ash left after judgement. Drawn after
 * entities through LateGlow's deferral.
 */
public final class PenanceFx {
    /** The eye decal texture, two frames side by side. */
    static final ResourceLocation EYE =
        MelmeLixMod.id("textures/entity/rider/penance/eye.png");
    /** The ash texture: four cells, three for flakes and one for embers. */
    static final ResourceLocation ASH =
        MelmeLixMod.id("textures/entity/rider/penance/ash.png");

    private PenanceFx() {}

    /** Base crumble length in ticks; the ash lingers 40 ticks beyond it. */
    private static final int ASH_TICKS = 52;

    /** One crumbling body: geometry frozen at the moment judgement fell. */
    private record Ash(int entity, Vec3 feet, float w, float h, long start, int seed, boolean angelic) {}

    private static final List<Ash> ASHES = new CopyOnWriteArrayList<>();

    /** The victim died: start its crumble, in the caster's palette. */
    static void ash(StareClient.Stare s) {
        if (s.victimFeet == null) return;
        // One ash per entity: a repeated death restarts the crumble instead of stacking a second
        // body.
        ASHES.removeIf(a -> a.entity == s.victim);
        // Width and height are floored at 0.3 and 0.4 so tiny or zero-sized victims still leave a
        // visible heap; the seed mixes victim id and stare start so replays of the same victim
        // scatter differently.
        ASHES.add(new Ash(s.victim, s.victimFeet, Math.max(0.3f, s.victimW), Math.max(0.4f, s.victimH),
                StareClient.now(), s.victim * 31 + (int) s.start,
                ZarathosPalette.on(s.casterEntity())));
    }


    /** True while the entity is crumbling into ash. */
    static boolean ashen(int entity) {
        if (ASHES.isEmpty()) return false;
        long now = StareClient.now();
        // The window opens one tick after the start, so the victim is still drawn on the tick
        // judgement lands, and closes with the ash itself at ASH_TICKS + 40 = 92 ticks.
        for (Ash a : ASHES) if (a.entity == entity && now - a.start >= 1 && now - a.start <= ASH_TICKS + 40) return true;
        return false;
    }

    static void onStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES
            || ShaderCompat.shadowPass()) return;
        // Early out before touching the level or camera when nothing is staring and no ash
        // remains.
        if (!StareClient.any() && ASHES.isEmpty()) return;
        if (!LateGlow.deferring()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            // Leaving the world drops every ash; their start ticks would be meaningless in the
            // next level.
            ASHES.clear();
            return;
        }
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        boolean low = LowPerf.on();
        boolean pack = LateGlow.emissive();
        long now = StareClient.now();
        // Expired ash is pruned here, and so is ash dated more than 5 ticks in the future, which
        // happens when the clock jumps backwards.
        ASHES.removeIf(a -> now - a.start > ASH_TICKS + 40 || now < a.start - 5);

        // Penance stares whose caster is still tracked, within 96 blocks of the camera.
        for (StareClient.Stare s : new ArrayList<>(StareClient.all())) {
            if (!s.penance() || StareClient.of(s.caster) == null) continue;
            Entity caster = s.casterEntity();
            // Tracking refreshes the victim's eye and feet for this partial tick before they are
            // read below.
            s.track(partial);
            if (caster == null || s.victimEye == null
                || caster.distanceToSqr(cam) > 96.0 * 96.0) continue;

            List<StareFx.Quad> flames = new ArrayList<>();
            List<StareFx.Quad> beams = new ArrayList<>();
            List<StareFx.Quad> flares = new ArrayList<>();
            List<StareFx.Quad> souls = new ArrayList<>();
            List<StareFx.Quad> eyes = new ArrayList<>();
            // The lists are filled now, on the render thread, and captured by the deferred draw,
            // so each stare owns its own set.
            stare(s, caster, partial, cam, low, flames, beams, flares, souls, eyes);
            boolean angelic = ZarathosPalette.on(caster);
            LateGlow.defer((mat, buf) -> {
                // Eyes first, as decals.
                if (!eyes.isEmpty()) {
                    // Eyes are drawn before the glow layers so the additive passes land on top of
                    // them.
                    StareFx.draw(mat, buf.getBuffer(ModRenderTypes.decal(ZarathosTex.of(angelic, EYE))), eyes, false, false);
                }
                StareFx.draw(mat, buf.getBuffer(StareFx.glow(ZarathosTex.of(angelic, StareFx.SOULS), pack)), souls, true, pack);
                StareFx.draw(mat, buf.getBuffer(StareFx.glow(ZarathosTex.of(angelic, StareFx.RING), pack)), flares, true, pack);
                StareFx.draw(mat, buf.getBuffer(StareFx.glow(ZarathosTex.of(angelic, StareFx.BEAM), pack)), beams, true, pack);
                StareFx.draw(mat, buf.getBuffer(StareFx.glow(ZarathosTex.of(angelic, FlameOnLayer.FLAMES), pack)), flames, true, pack);
            });
        }

        // Ash: the crumbling body, in the caster's own hues.
        for (Ash a : ASHES) {
            if (a.feet.distanceToSqr(cam) > 96.0 * 96.0) continue;
            List<StareFx.Quad> flakes = new ArrayList<>();
            List<StareFx.Quad> embers = new ArrayList<>();
            // Age carries the partial tick so the crumble moves smoothly between ticks.
            crumble(a, (now - a.start) + partial, cam, low, flakes, embers);
            LateGlow.defer((mat, buf) -> {
                StareFx.draw(mat, buf.getBuffer(ModRenderTypes.decal(ZarathosTex.of(a.angelic, ASH))), flakes, false, false);
                StareFx.draw(mat, buf.getBuffer(StareFx.glow(ZarathosTex.of(a.angelic, ASH), pack)), embers, true, pack);
            });
        }
    }

    /** Hands of flame, souls and the judging eyes for one stare. */
    private static void stare(StareClient.Stare s, Entity caster, float partial, Vec3 cam, boolean low,
                              List<StareFx.Quad> flames, List<StareFx.Quad> beams, List<StareFx.Quad> flares,
                              List<StareFx.Quad> souls, List<StareFx.Quad> eyes) {
        float p = s.u(partial);
        float fade = s.fade(partial);
        float t = StareClient.now() + partial;
        int step = (int) Math.floor(t / 2f); // flame cadence: 10 fps

        Vec3 vEye = s.victimEye;
        Vec3 vFeet = s.victimFeet;
        float vw = s.victimW;
        float vh = s.victimH;
        Vec3 cEye = caster.getEyePosition(partial);
        Vec3 line = vEye.subtract(cEye);
        // A caster standing inside the victim's eye gives a zero line; the view vector stands in
        // so normalize never divides by zero.
        Vec3 lineN = line.lengthSqr() < 1.0E-4 ? caster.getViewVector(partial) : line.normalize();
        Vec3 flat = new Vec3(lineN.x, 0, lineN.z);
        // Looking straight up or down leaves no horizontal part; +Z is used so right is still
        // defined.
        flat = flat.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : flat.normalize();
        Vec3 right = new Vec3(-flat.z, 0, flat.x);
        // The dissolved body is gone: no hands reach for it, no orb rolls through it,
        // and the eyes must not linger on empty air.
        boolean gone = ashen(s.victim);

        // 1) Hands of flame forming on the chest and shoulders.
        float grip = PenanceTimeline.reach(p) * fade;
        // Hands appear only past p = 0.0385 and once the grip reaches 5%, so nothing pops in at
        // full size.
        if (grip > 0.05f && p > 0.0385f && !gone) {
            double sy = Math.min(vEye.y - vFeet.y, vh) * 0.80; // shoulder height
            double sw = Math.min(0.55, vw * 0.45);            // shoulder spread
            for (int side = -1; side <= 1; side += 2) {
                Vec3 hand = vFeet.add(0, sy, 0)
                    .add(right.scale(sw * side))
                    .subtract(flat.scale(vw * 0.30)); // just off the surface, toward the caster
                int n = low ? 2 : 3;
                for (int i = 0; i < n; i++) {
                    // Each fist of flame orbits and breathes on its own phase.
                    double a = i * Mth.TWO_PI / n + t * 0.07 + side;
                    Vec3 at = hand.add(Math.cos(a) * 0.10, -0.06, Math.sin(a) * 0.10);
                    float h = (0.30f + 0.10f * Mth.sin(step * 1.3f + i * 2.1f + side)) * (0.6f + 0.4f * grip);
                    // Half the sheet's width per flame, one of eight frames down it.
                    int f = Math.floorMod(step + i * 3 + side, 8);
                    float v0 = f / 8f, v1 = (f + 1) / 8f;
                    flames.add(StareFx.upright(at, cam, h * 0.55f, h, 0, 0,
                        (i % 2) * 0.5f, v0, (i % 2) * 0.5f + 0.5f, v1, 0.80f * grip));
                }
            }
        }

        // 2) Souls spiralling up around the victim.
        float soulK = PenanceTimeline.smooth(0.32f, 0.40f, p)
            * (1f - PenanceTimeline.smooth(0.72f, 0.80f, p)) * fade;
        if (soulK > 0.02f && !gone) {
            float size = Mth.clamp(vh / 1.8f, 0.6f, 3.0f);
            int n = low ? 3 : 6;
            for (int i = 0; i < n; i++) {
                // At t * 0.02 the cycle repeats every 50 ticks; the i / n offset spreads the souls
                // evenly through it.
                float life = StareFx.frac(t * 0.02f + (float) i / n); // 50-tick rise
                float a = i * Mth.TWO_PI / n + t * (0.10f + 0.03f * (i % 3)) + life * 2.5f;
                float rad = (0.32f + 0.50f * vw) * (0.6f + 0.4f * soulK);
                Vec3 at = new Vec3(vFeet.x + Math.cos(a) * rad, vFeet.y + vh * (0.10 + 1.20 * life),
                    vFeet.z + Math.sin(a) * rad);
                float sz = (0.34f + 0.10f * (i % 3)) * size;
                // One of eight frames across the sheet.
                int f = Math.floorMod(step + i * 3, 8);
                souls.add(StareFx.upright(at, cam, sz * 0.66f, sz * (1f + 0.3f * Mth.sin(t * 0.9f + i * 1.7f)),
                    0, 0, f / 8f, 0, (f + 1) / 8f, 1f, 0.90f * soulK * Mth.sin(Mth.PI * life)));
            }
        }

        // 3) The judging eyes: two small decals on the victim's face.
        float dead = PenanceTimeline.smooth(0.8f - 0.03f, 0.8f, p) * fade;
        if (dead > 0.02f && !gone) {
            float es = Mth.clamp(vw * 0.24f, 0.10f, 0.50f);
            float spread = Mth.clamp(vw * 0.21f, 0.09f, 0.60f);
            // Pushed far enough toward the caster to clear the head model.
            Vec3 face = vEye.subtract(flat.scale(vw * 0.5 * 0.84 + 0.012));
            // Two-frame flicker, with the frames swapped between the eyes.
            int f = Math.floorMod(step / 2, 2);
            for (int side = -1; side <= 1; side += 2) {
                // Corners are built relative to the camera, the same frame the other quads are in.
                Vec3 at = face.add(right.scale(spread * side)).subtract(cam);
                Vec3 a = right.scale(es * 0.5);
                Vec3 b = new Vec3(0, es * 0.5, 0);
                eyes.add(new StareFx.Quad(new float[]{
                    (float) (at.x - a.x + b.x), (float) (at.y + b.y), (float) (at.z - a.z + b.z),
                    (float) (at.x + a.x + b.x), (float) (at.y + b.y), (float) (at.z + a.z + b.z),
                    (float) (at.x + a.x - b.x), (float) (at.y - b.y), (float) (at.z + a.z - b.z),
                    (float) (at.x - a.x - b.x), (float) (at.y - b.y), (float) (at.z - a.z - b.z)}, (f ^ (side > 0 ? 1 : 0)) * 0.5f, 0, (f ^ (side > 0 ? 1 : 0)) * 0.5f + 0.5f, 1, dead));
            }
        }
    }

    /** Deterministic per-sample hash in [0,1) - the crumble must not flicker between frames. */
    private static float hash(int n) {
        n = (n << 13) ^ n;
        // Multiplying and masking in int wraps on overflow, which is the intended mixing; the sign
        // bit is cleared and the result divided by 2^31 to land in [0,1).
        return ((n * (n * n * 15731 + 789221) + 1376312589) & 0x7fffffff) / 2.147483648E9f;
    }

    /**
     * The judgement ash: the body breaks into flakes that let go from the top
     * down, fall and drift to the ground, while every seventh particle is an
     * ember that rises and fades.
     */
    private static void crumble(Ash a, float age, Vec3 cam, boolean low,
                                List<StareFx.Quad> flakes, List<StareFx.Quad> embers) {
        // Count scales with body area against a 0.6 by 1.8 reference (1.08), clamped to 40..420,
        // or 40..160 on low settings; a default-sized body gives 170.
        int n = (int) Mth.clamp((low ? 70 : 170) * a.w * a.h / 1.08f, 40, low ? 160 : 420);
        // Everything fades out over the last 24 ticks of the ash.
        float end = PenanceTimeline.clamp01((ASH_TICKS + 40 - age) / 24f);
        float fs = Mth.clamp(0.13f * (float) Math.sqrt(a.w * a.h / 1.08f), 0.10f, 0.34f);
        for (int i = 0; i < n; i++) {
            int k = a.seed * 131 + i * 7;
            float hy = hash(k);                  // 0 = feet .. 1 = top
            float hx = hash(k + 1) - 0.5f;
            float hz = hash(k + 2) - 0.5f;
            // The body stays a body: spread peaks mid-torso, thins toward the edges.
            float girth = 0.55f + 0.45f * Mth.sin(Mth.PI * Mth.clamp(hy * 0.9f + 0.08f, 0, 1));
            double x = hx * a.w * girth, z = hz * a.w * girth;
            double y = hy * a.h;
            // Particles let go high-first with some stagger.
            float delay = 2f + (1f - hy) * 20f + hash(k + 3) * 7f;
            float t = age - delay;
            boolean ember = (i % 7) == 0;
            // Before a particle lets go it stays in place, still inside the body outline.
            float alpha = end;
            if (t > 0) {
                if (ember) {
                    // Embers rise, sway and fade.
                    y += 0.035 * t + 0.0006 * t * t;
                    x += 0.020 * t * (hash(k + 4) - 0.5) + 0.05 * Math.sin(t * 0.3 + i);
                    z += 0.020 * t * (hash(k + 5) - 0.5);
                    alpha *= PenanceTimeline.clamp01(1f - t / 26f);
                } else {
                    // Flakes fall, drift sideways and settle just above the ground.
                    double fall = 0.012 * t * t + 0.01 * t;
                    // Drift stops growing after 30 ticks so flakes settle instead of sliding away.
                    double drift = Math.min(t, 30f) * (0.012 + 0.020 * hash(k + 4));
                    x += drift * (0.6 + 0.4 * hash(k + 5)) + 0.04 * Math.sin(t * 0.35 + i);
                    z += drift * (hash(k + 6) - 0.5) * 0.8;
                    y -= fall;
                    // Flakes that reach the ground rest at a per-particle height so the heap does
                    // not z-fight the floor, lower the further they drifted.
                    if (y < 0.02 + 0.10 * hash(k + 7)) y = 0.02 + 0.10 * hash(k + 7) * Math.max(0.3, 1 - drift);
                }
            }
            // Fully faded particles are skipped so no empty quads are emitted.
            if (alpha <= 0.02f) continue;
            Vec3 at = a.feet.add(x, y, z);
            float size = fs * (0.7f + 0.6f * hash(k + 8));
            // Flakes use the first three cells of the sheet, embers the fourth.
            int frame = ember ? 3 : (i % 3);
            StareFx.Quad q = StareFx.billboard(at, cam, size * 0.5f, size * 0.5f,
                frame / 4f, 0, (frame + 1) / 4f, 1f, ember ? alpha * (0.6f + 0.4f * Mth.sin(age * 0.8f + i)) : alpha);
            (ember ? embers : flakes).add(q);
        }
    }
}
