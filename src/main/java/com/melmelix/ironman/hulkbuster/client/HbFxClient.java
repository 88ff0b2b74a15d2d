package com.melmelix.ironman.hulkbuster.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.asgard.trial.fx.client.FxPass;
import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.ironman.hulkbuster.HulkbusterNet;
import com.melmelix.ironman.hulkbuster.moves.HulkbusterMovesConfig;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client-side effect player for the Hulkbuster move FX. Each payload carries a kind, two vectors and a scalar;
 * the handler registered for the kind replays it as dust puffs, sparks, glows, ground cracks or a camera jolt.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class HbFxClient {
    private HbFxClient() {}

    // ======================================================================
    // Dispatch
    // ======================================================================

    /** A decoded FX call. */
    @FunctionalInterface public interface Handler {
        void spawn(ClientLevel level, Vec3 a, Vec3 b, float size);
    }

    private static final Handler[] HANDLERS = new Handler[128];

    /** Register the handler for {@code kind}. */
    public static void register(int kind, Handler handler) { HANDLERS[kind] = handler; }

    /** Plays a received payload; false when there is no level or no handler for its kind. */
    public static boolean receive(HulkbusterNet.FxPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        int kind = payload.kind();
        // Unknown or out-of-range kinds from the network are ignored here rather than throwing.
        if (mc.level == null || kind < 0 || kind >= HANDLERS.length || HANDLERS[kind] == null) return false;
        HANDLERS[kind].spawn(mc.level, payload.a(), payload.b(), payload.size());
        return true;
    }

    // ======================================================================
    // Intensity / LOD
    // ======================================================================

    /** Global FX intensity from the config, reduced in low-performance mode. */
    public static float intensity() {
        return (float) HulkbusterMovesConfig.get(HulkbusterMovesConfig.FX_INTENSITY)
                * (LowPerf.on() ? 0.4f : 1f);
    }

    /** LOD factor from camera distance: 1 nearby, fading to 0.2 far off. Multiplies particle counts. */
    public static float lod(Vec3 at) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.gameRenderer == null || mc.gameRenderer.getMainCamera() == null) return 1f;
        double d = mc.gameRenderer.getMainCamera().getPosition().distanceTo(at);
        // Full LOD out to 24 blocks, then linear down to the 0.2 floor at 96 blocks. For example,
        // at 60 blocks it is 1 − 36/90 = 0.6.
        return Mth.clamp(1f - (float) (d - 24) / 90f, 0.2f, 1f);
    }

    /** Particle count for {@code base}, scaled by global intensity and LOD. 0 means spawn nothing. */
    public static int count(Vec3 at, float base, int minVisible) {
        float k = intensity() * lod(at);
        if (k <= 0f) return 0;
        // When intensity is above zero, at least minVisible particles spawn even if scaling would
        // round the count lower.
        return Math.max(minVisible, Math.round(base * k));
    }

    private static int budget() { return HulkbusterMovesConfig.get(HulkbusterMovesConfig.PARTICLE_BUDGET); }

    // ======================================================================
    // Screen jolt
    // ======================================================================

    /**
     * Jolt the pilot's camera with strength falling off linearly with distance to {@code at}; nothing beyond
     * {@code range}.
     */
    public static void shake(Vec3 at, float amount, double range, int ticks) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || amount <= 0) return;
        double d = Math.sqrt(mc.player.distanceToSqr(at));
        if (d > range) return;
        float k = (float) (1.0 - d / range);
        // The jolt always lasts at least 4 ticks. Strength falls off linearly: at half the range
        // it is half the amount.
        HulkbusterPilotClient.jolt(Math.max(4, ticks), amount * k);
    }

    // ======================================================================
    // Particle layer — dust, sparks
    // ======================================================================
    //
    // Puffs and sparks are simulated here and drawn by this class: puffs as billboards after particles,
    // sparks as streaks in the deferred glow pass.

    /** A billboarded dust sprite, aging toward the end of its life. */
    private static final class Puff {
        double x, y, z, vx, vy, vz;
        float size, grow, r, g, b, a, rot, spin, drag, lift;
        int age, life, light, frame;
    }

    /** A streak stretched along its velocity, fading from its hot colour to its cold one. */
    private static final class Spark {
        double x, y, z, vx, vy, vz;
        float w, grav;
        int age, life;
        float[] hot, cold;
    }

    private static final java.util.List<Puff> PUFFS = new java.util.ArrayList<>();
    private static final java.util.List<Spark> SPARKS_LIVE = new java.util.ArrayList<>();

    private static final net.minecraft.util.RandomSource RNG = net.minecraft.util.RandomSource.create();

    /** Shared budget check; when full, the oldest puff or spark makes room for the new one. */
    private static boolean full() {
        // Each glow counts as four slots because one glow callback can emit many quads, so glows
        // tighten the budget faster than puffs or sparks.
        return PUFFS.size() + SPARKS_LIVE.size() + GLOWS.size() * 4 >= budget();
    }

    public static void puff(ClientLevel level, Vec3 pos, Vec3 vel, float size, float grow, int life,
            float[] rgb, float a, float lift) {
        // When the budget is full, a puff evicts the oldest puff. If there are no puffs to evict
        // it is dropped, even when sparks or glows are filling the budget.
        if (full()) { if (!PUFFS.isEmpty()) PUFFS.remove(0); else return; }
        Puff p = new Puff();
        p.x = pos.x; p.y = pos.y; p.z = pos.z;
        p.vx = vel.x; p.vy = vel.y; p.vz = vel.z;
        p.size = size; p.grow = grow; p.life = Math.max(2, life);
        p.r = rgb[0]; p.g = rgb[1]; p.b = rgb[2]; p.a = a;
        p.rot = RNG.nextFloat() * Mth.TWO_PI;
        p.spin = (RNG.nextFloat() - 0.5f) * 0.06f;
        p.drag = 0.90f; p.lift = lift;
        p.frame = RNG.nextInt(4);
        p.light = net.minecraft.client.renderer.LevelRenderer.getLightColor(level,
                BlockPos.containing(pos.x, pos.y + 0.5, pos.z));
        PUFFS.add(p);
    }

    /** A short-lived streak. {@code gravity} pulls it down; its colour fades from {@code hot} to {@code cold}. */
    public static void spark(Vec3 pos, Vec3 vel, int life, float width, float[] hot, float[] cold, float gravity) {
        // Sparks only evict sparks. A full budget made up of puffs and glows drops the new spark.
        if (full()) { if (!SPARKS_LIVE.isEmpty()) SPARKS_LIVE.remove(0); else return; }
        Spark s = new Spark();
        s.x = pos.x; s.y = pos.y; s.z = pos.z;
        s.vx = vel.x; s.vy = vel.y; s.vz = vel.z;
        s.life = Math.max(2, life); s.w = width; s.hot = hot; s.cold = cold; s.grav = gravity;
        SPARKS_LIVE.add(s);
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.isPaused()) return;
        ClientLevel level = mc.level;
        // Staged FX tickers; finished ones are removed.
        for (int i = TICKERS.size() - 1; i >= 0; i--) {
            // The age is read and then bumped, so a ticker's first call sees age 0.
            int t = TICKER_AGE.get(i)[0]++;
            if (!TICKERS.get(i).tick(level, t)) { TICKERS.remove(i); TICKER_AGE.remove(i); }
        }
        // Puffs: drift with drag, grow and spin; lift is added to the vertical speed.
        var pi = PUFFS.iterator();
        while (pi.hasNext()) {
            Puff p = pi.next();
            if (++p.age >= p.life) { pi.remove(); continue; }
            p.x += p.vx; p.y += p.vy; p.z += p.vz;
            p.vx *= p.drag; p.vz *= p.drag;
            // Vertical speed has its own damping (0.88) instead of the horizontal drag. The
            // constant lift is then added, so a negative lift makes dust settle and a positive
            // lift makes steam rise.
            p.vy = p.vy * 0.88 + p.lift;
            // Growth slows as the puff ages. For example, with grow 0.05 at age 12 of 24 the size
            // gains 0.025 that tick.
            p.size += p.grow * (1f - (float) p.age / p.life);
            p.rot += p.spin;
        }
        // Sparks: gravity and air drag.
        var si = SPARKS_LIVE.iterator();
        while (si.hasNext()) {
            Spark s = si.next();
            if (++s.age >= s.life) { si.remove(); continue; }
            s.x += s.vx; s.y += s.vy; s.z += s.vz;
            s.vx *= 0.9; s.vz *= 0.9;
            s.vy = s.vy * 0.92 - s.grav;
        }
        long t = level.getGameTime();
        // Glows are a timed list independent of their own callback result. Anything older than 400
        // ticks is dropped, so a callback that never returns false still expires.
        GLOWS.removeIf(g -> t - g.born > 400);
        // Crack life is in seconds, so the tick difference is divided by 20 before it is compared.
        CRACKS_LIVE.removeIf(c -> (t - c.born) / 20f > c.life);
    }

    @SubscribeEvent
    public static void onLogout(net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut event) {
        // All FX state is static, so it must be cleared on logout. Otherwise effects and tickers
        // from one world would keep running in the next.
        PUFFS.clear(); SPARKS_LIVE.clear(); GLOWS.clear(); CRACKS_LIVE.clear();
        TICKERS.clear(); TICKER_AGE.clear();
    }

    /** Draw the sprite layer (puffs, cracks) after particles and queue the glow layer after entities. */
    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn during a shader shadow pass, which would otherwise duplicate the
        // effects into shadow maps.
        if (mc.level == null || com.melmelix.client.ShaderCompat.shadowPass()) return;
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES
                && (!PUFFS.isEmpty() || !CRACKS_LIVE.isEmpty())) drawSprites(event, mc);
        // Sparks, glows and crack rims are only queued while LateGlow is deferring.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES && LateGlow.deferring()
                && (!SPARKS_LIVE.isEmpty() || !GLOWS.isEmpty() || !CRACKS_LIVE.isEmpty())) deferGlows(event, mc);
    }

    private static void drawSprites(RenderLevelStageEvent event, Minecraft mc) {
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        org.joml.Vector3f left = new org.joml.Vector3f(event.getCamera().getLeftVector());
        org.joml.Vector3f up = new org.joml.Vector3f(event.getCamera().getUpVector());
        com.mojang.blaze3d.vertex.PoseStack pose = FxPass.begin(event);
        try {
            net.minecraft.client.renderer.MultiBufferSource.BufferSource buf = FxPass.buffers();
            com.mojang.blaze3d.vertex.PoseStack.Pose last = pose.last();

            // Ground cracks first, under the dust: quads lying on the surface, faded by age.
            if (!CRACKS_LIVE.isEmpty()) {
                com.mojang.blaze3d.vertex.VertexConsumer vc = buf.getBuffer(RenderType.entityTranslucent(CRACK_TEX));
                long t = mc.level.getGameTime();
                for (Crack crack : CRACKS_LIVE) {
                    float age = (t - crack.born + partial) / 20f;
                    // The alpha fades in over the first 1/6 second and fades out over the last 35%
                    // of the life. For example, with life 4 s, at 3.3 s the alpha is
                    // clamp(0.7/1.4) = 0.5.
                    float a = Mth.clamp(age * 6f, 0f, 1f) * Mth.clamp((crack.life - age) / (crack.life * 0.35f), 0f, 1f);
                    drawCrack(vc, last, crack, cam, a, false);
                }
                // The crack batch is flushed before the dust so the dust draws over the cracks.
                buf.endBatch();
            }

            if (!PUFFS.isEmpty()) {
                com.mojang.blaze3d.vertex.VertexConsumer vc = buf.getBuffer(RenderType.entityTranslucent(DUST_TEX));
                for (Puff p : PUFFS) {
                    float u = (p.age + partial) / p.life;
                    // The alpha ramps in over the first 1/8 of the life, then fades quadratically.
                    // At u = 0.5, p.a × 1 × 0.5 × 0.8 = 0.4·p.a.
                    float a = p.a * Mth.clamp(u * 8f, 0f, 1f) * (1f - u) * (1f - u * 0.4f);
                    // Nearly invisible puffs are skipped to save vertices.
                    if (a < 0.01f) continue;
                    // Positions are extrapolated from the last tick with the current velocity, not
                    // with drag, to interpolate between ticks.
                    float x = (float) (p.x + p.vx * partial - cam.x);
                    float y = (float) (p.y + p.vy * partial - cam.y);
                    float z = (float) (p.z + p.vz * partial - cam.z);
                    float s = p.size * 0.5f;
                    // Billboard square rotated about the view axis, built in the stage's camera frame.
                    float c = Mth.cos(p.rot) * s, sn = Mth.sin(p.rot) * s;
                    float ax = left.x * c + up.x * sn, ay = left.y * c + up.y * sn, az = left.z * c + up.z * sn;
                    float bx = -left.x * sn + up.x * c, by = -left.y * sn + up.y * c, bz = -left.z * sn + up.z * c;
                    // The dust texture is four frames wide, so each frame covers 0.25 of U.
                    float u0 = p.frame * 0.25f, u1 = u0 + 0.25f;
                    spriteVertex(vc, last, x - ax - bx, y - ay - by, z - az - bz, u1, 1f, p, a);
                    spriteVertex(vc, last, x + ax - bx, y + ay - by, z + az - bz, u0, 1f, p, a);
                    spriteVertex(vc, last, x + ax + bx, y + ay + by, z + az + bz, u0, 0f, p, a);
                    spriteVertex(vc, last, x - ax + bx, y - ay + by, z - az + bz, u1, 0f, p, a);
                }
                buf.endBatch();
            }
        } finally {
            // end() runs in finally so the pass state is restored even if drawing throws.
            FxPass.end();
        }
    }

    private static void spriteVertex(com.mojang.blaze3d.vertex.VertexConsumer vc,
            com.mojang.blaze3d.vertex.PoseStack.Pose pose, float x, float y, float z,
            float u, float v, Puff p, float a) {
        vc.addVertex(pose.pose(), x, y, z)
                .setColor(p.r, p.g, p.b, a)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(p.light)
                .setNormal(pose, 0f, 1f, 0f);
    }

    private static void drawCrack(com.mojang.blaze3d.vertex.VertexConsumer vc,
            com.mojang.blaze3d.vertex.PoseStack.Pose pose, Crack c, Vec3 cam, float a, boolean glow) {
        for (float[] s : c.segs) {
            float x0 = (float) (s[0] - cam.x), z0 = (float) (s[1] - cam.z);
            float x1 = (float) (s[2] - cam.x), z1 = (float) (s[3] - cam.z);
            // The crack is lifted 0.015 above the ground to avoid z-fighting with the block
            // surface.
            float y = (float) (s[4] - cam.y) + 0.015f;
            float dx = x1 - x0, dz = z1 - z0;
            float len = Mth.sqrt(dx * dx + dz * dz);
            // Degenerate segments are skipped because dividing by len would produce NaN.
            if (len < 0.001f) continue;
            float w = s[5] * 0.5f; // half the crack width
            // This is the perpendicular in the XZ plane, scaled to the half width.
            float nx = -dz / len * w, nz = dx / len * w;
            // The tile index selects one of four 0.25-wide columns of the crack texture.
            float u0 = s[6] * 0.25f, u1 = u0 + 0.25f;
            // Glow mode uses full-bright light. Otherwise the light sampled when the segment was
            // created is used, stored as a float in the segment array.
            int light = glow ? 0x00F000F0 : (int) s[7];
            // In glow mode the fade goes into colour and alpha stays 1, which suits additive
            // drawing. In normal mode the colour is white and the fade goes into alpha.
            float col = glow ? a : 1f, al = glow ? 1f : a;
            crackVertex(vc, pose, x0 - nx, y, z0 - nz, u0, 0f, col, al, light, glow);
            crackVertex(vc, pose, x1 - nx, y, z1 - nz, u0, 1f, col, al, light, glow);
            crackVertex(vc, pose, x1 + nx, y, z1 + nz, u1, 1f, col, al, light, glow);
            crackVertex(vc, pose, x0 + nx, y, z0 + nz, u1, 0f, col, al, light, glow);
        }
    }

    private static void crackVertex(com.mojang.blaze3d.vertex.VertexConsumer vc,
            com.mojang.blaze3d.vertex.PoseStack.Pose pose, float x, float y, float z, float u, float v,
            float col, float a, int light, boolean glow) {
        // Glow mode carries the fade in an orange tint; otherwise white with the fade in alpha.
        float r = glow ? col : 1f, g = glow ? col * 0.55f : 1f, b = glow ? col * 0.20f : 1f;
        vc.addVertex(pose.pose(), x, y, z).setColor(r, g, b, a).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, 0f, 1f, 0f);
    }

    /**
     * Snapshot sparks, glows and cracks and hand them to {@link LateGlow} to draw later in the frame. Glows whose
     * callback reports them finished are dropped.
     */
    private static void deferGlows(RenderLevelStageEvent event, Minecraft mc) {
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        long t = mc.level.getGameTime();
        // Snapshot sparks as camera-relative streaks: interpolated head, tail trailing back along the velocity.
        java.util.List<float[]> sparks = new java.util.ArrayList<>(SPARKS_LIVE.size());
        for (Spark s : SPARKS_LIVE) {
            float u = (s.age + partial) / s.life;
            // The colour reaches the cold colour at about 77% of the life, since u is scaled by
            // 1.3 and clamped.
            float[] c = mix(s.hot, s.cold, Mth.clamp(u * 1.3f, 0f, 1f));
            double x = s.x + s.vx * partial, y = s.y + s.vy * partial, z = s.z + s.vz * partial;
            sparks.add(new float[]{ (float) (x - cam.x), (float) (y - cam.y), (float) (z - cam.z),
                    (float) (x - s.vx * 1.6 - cam.x), (float) (y - s.vy * 1.6 - cam.y), (float) (z - s.vz * 1.6 - cam.z),
                    s.w * (1f - u * 0.5f), c[0], c[1], c[2], 1f - u * u });
        }
        // The glow list is copied so that removal from GLOWS inside the callback does not break
        // this iteration.
        java.util.List<G> glows = new java.util.ArrayList<>(GLOWS);
        java.util.List<Crack> cracks = new java.util.ArrayList<>(CRACKS_LIVE);
        // The emissive flag is captured now so the buffer choice matches the state at defer time.
        boolean emissive = LateGlow.emissive();
        LateGlow.defer((pose, buffers) -> {
            com.mojang.blaze3d.vertex.VertexConsumer vc = buffers.getBuffer(emissive
                    ? RenderType.eyes(WHITE) : LateGlow.glowType());
            org.joml.Matrix4f m = pose.last().pose();
            for (float[] s : sparks) streak(vc, m, s, emissive);
            var it = glows.iterator();
            while (it.hasNext()) {
                G g = it.next();
                float age = (t - g.born + partial);
                // Finished glows are removed from the live list. The local copy is left unchanged
                // for this frame.
                if (!g.glow.draw(vc, m, cam, age, emissive)) GLOWS.remove(g);
            }
            if (!cracks.isEmpty()) {
                // Hot rim over fresh cracks, flaring in quickly and fading within about 1.6 seconds.
                com.mojang.blaze3d.vertex.VertexConsumer cg = buffers.getBuffer(RenderType.eyes(CRACK_GLOW_TEX));
                for (Crack c : cracks) {
                    float age = (t - c.born + partial) / 20f;
                    // The rim flares in over 1/8 second and fades out by 1.6 seconds, scaled by
                    // the crack strength capped at 1.
                    float hot = c.strength * Mth.clamp(1f - age / 1.6f, 0f, 1f) * Mth.clamp(age * 8f, 0f, 1f);
                    if (hot > 0.01f) drawCrack(cg, pose.last(), c, cam, hot, true);
                }
            }
        });
    }

    private static float[] mix(float[] a, float[] b, float k) {
        return new float[]{ a[0] + (b[0] - a[0]) * k, a[1] + (b[1] - a[1]) * k, a[2] + (b[2] - a[2]) * k };
    }

    /** One spark as a camera-facing streak quad, narrowing toward the tail. */
    private static void streak(com.mojang.blaze3d.vertex.VertexConsumer vc, org.joml.Matrix4f m,
            float[] s, boolean emissive) {
        Vector3f p0 = new Vector3f(s[0], s[1], s[2]);
        Vector3f p1 = new Vector3f(s[3], s[4], s[5]);
        Vector3f dir = new Vector3f(p1).sub(p0);
        // A zero-length streak gets a tiny vertical direction so that the cross product is
        // defined.
        if (dir.lengthSquared() < 1e-8f) dir.set(0f, 0.01f, 0f);
        // Crossing with the camera-relative position makes the width face the camera. The result
        // is NaN if the streak points straight at the camera, and the next line catches that.
        Vector3f side = new Vector3f(dir).cross(p0).normalize().mul(s[6]);
        if (!Float.isFinite(side.x)) return;
        float[] c = {s[7], s[8], s[9]};
        quad(vc, m, p0.x - side.x, p0.y - side.y, p0.z - side.z,
                p1.x - side.x * 0.3f, p1.y - side.y * 0.3f, p1.z - side.z * 0.3f,
                p1.x + side.x * 0.3f, p1.y + side.y * 0.3f, p1.z + side.z * 0.3f,
                p0.x + side.x, p0.y + side.y, p0.z + side.z,
                c, s[10], 0f, emissive);
    }

    /** A camera-facing disc fading from its centre to the rim; fewer segments in low-performance mode. */
    public static void flare(VertexConsumer vc, Matrix4f m, Vec3 rel, float r, float[] c, float a, boolean emissive) {
        if (a <= 0.005f) return;
        Vector3f p = new Vector3f((float) rel.x, (float) rel.y, (float) rel.z);
        Vector3f toCam = new Vector3f(p).negate();
        if (toCam.lengthSquared() < 1e-6f) return;
        toCam.normalize();
        Vector3f right = new Vector3f(toCam).cross(0f, 1f, 0f);
        // When looking straight up or down, the cross product with world up vanishes, so the X
        // axis is used instead.
        if (right.lengthSquared() < 1e-6f) right.set(1f, 0f, 0f);
        right.normalize().mul(r);
        Vector3f up = new Vector3f(toCam).cross(right).normalize().mul(r);
        int n = LowPerf.on() ? 6 : 12;
        for (int i = 0; i < n; i++) {
            float a0 = (float) (Math.PI * 2 * i / n), a1 = (float) (Math.PI * 2 * (i + 1) / n);
            // Each segment is emitted as a quad with the centre repeated, forming a triangle fan
            // in a quad buffer. Alpha is full at the centre and 0 at the rim.
            vertex(vc, m, p.x, p.y, p.z, c, a, emissive);
            vertex(vc, m, p.x, p.y, p.z, c, a, emissive);
            vertex(vc, m, p.x + right.x * Mth.cos(a0) + up.x * Mth.sin(a0),
                    p.y + right.y * Mth.cos(a0) + up.y * Mth.sin(a0),
                    p.z + right.z * Mth.cos(a0) + up.z * Mth.sin(a0), c, 0f, emissive);
            vertex(vc, m, p.x + right.x * Mth.cos(a1) + up.x * Mth.sin(a1),
                    p.y + right.y * Mth.cos(a1) + up.y * Mth.sin(a1),
                    p.z + right.z * Mth.cos(a1) + up.z * Mth.sin(a1), c, 0f, emissive);
        }
    }

    /**
     * A flat ring band of width {@code w} in camera-relative coordinates, centred at {@code rel} and spanning the
     * angles {@code a0..a1}; brightest at the outer edge.
     */
    public static void groundRing(VertexConsumer vc, Matrix4f m, Vec3 rel, float r, float w,
            float[] c, float a, float a0, float a1, boolean emissive) {
        if (a <= 0.005f || r <= 0.01f) return;
        // The segment count follows the arc length times 1.5, clamped between 8 and 64 (24 in
        // low-performance mode). For example, a full circle at radius 5 gives 47.
        int n = Math.max(8, Math.min(LowPerf.on() ? 24 : 64, (int) (((a1 - a0) * r) * 1.5f)));
        float y  = (float) rel.y;
        float rin= Math.max(0f, r - w);
        for (int i = 0; i < n; i++) {
            float t0 = a0 + (a1 - a0) * i / n;
            float t1 = a0 + (a1 - a0) * (i + 1) / n;
            float c0 = Mth.cos(t0), s0 = Mth.sin(t0);
            float c1 = Mth.cos(t1), s1 = Mth.sin(t1);
            quad4(vc, m,
                    (float) rel.x + c0 * rin, y, (float) rel.z + s0 * rin,
                    (float) rel.x + c1 * rin, y, (float) rel.z + s1 * rin,
                    (float) rel.x + c1 * r, y, (float) rel.z + s1 * r,
                    (float) rel.x + c0 * r, y, (float) rel.z + s0 * r,
                    c, a * 0.25f, a * 0.25f, a, a, emissive);
        }
    }

    /**
     * A vertical band at {@code rel}, radius {@code r}, height {@code h}, spanning the angles {@code a0..a1}.
     */
    public static void wall(VertexConsumer vc, Matrix4f m, Vec3 rel, float r, float h,
            float[] c, float a, float a0, float a1, boolean emissive) {
        if (a <= 0.005f || r <= 0.01f) return;
        int n = Math.max(8, Math.min(LowPerf.on() ? 20 : 56, (int) (((a1 - a0) * r) * 1.2f)));
        float y0 = (float) rel.y, y1 = y0 + h;
        for (int i = 0; i < n; i++) {
            float t0 = a0 + (a1 - a0) * i / n;
            float t1 = a0 + (a1 - a0) * (i + 1) / n;
            float x0 = (float) rel.x + Mth.cos(t0) * r, z0 = (float) rel.z + Mth.sin(t0) * r;
            float x1 = (float) rel.x + Mth.cos(t1) * r, z1 = (float) rel.z + Mth.sin(t1) * r;
            // The bottom edge is opaque and the top edge fades to 0.
            quad4(vc, m, x0, y0, z0, x1, y0, z1, x1, y1, z1, x0, y1, z0, c, a, a, 0f, 0f, emissive);
        }
    }

    /** A beam between two camera-relative points, brightest along its centre line and fading to its edges. */
    public static void beam(VertexConsumer vc, Matrix4f m, Vec3 a, Vec3 b, float w,
            float[] c, float alpha, boolean emissive) {
        Vector3f p0 = new Vector3f((float) a.x, (float) a.y, (float) a.z);
        Vector3f p1 = new Vector3f((float) b.x, (float) b.y, (float) b.z);
        Vector3f dir = new Vector3f(p1).sub(p0);
        if (dir.lengthSquared() < 1e-8f || alpha <= 0.005f) return;
        // The side direction is perpendicular to both the beam and the view ray to its midpoint,
        // so the beam faces the camera.
        Vector3f side = new Vector3f(dir).cross(new Vector3f(p0).add(p1).mul(0.5f)).normalize().mul(w);
        if (!Float.isFinite(side.x)) return;
        // Two half-quads are used: alpha is 0 at the outer edges and full on the centre line.
        quad4(vc, m, p0.x - side.x, p0.y - side.y, p0.z - side.z,
                p1.x - side.x,   p1.y - side.y,   p1.z - side.z,
                p1.x,            p1.y,            p1.z,
                p0.x,            p0.y,            p0.z,
                c, 0f, 0f, alpha, alpha, emissive);
        quad4(vc, m, p0.x,          p0.y,          p0.z,
                p1.x,            p1.y,            p1.z,
                p1.x + side.x,   p1.y + side.y,   p1.z + side.z,
                p0.x + side.x,   p0.y + side.y,   p0.z + side.z,
                c, alpha, alpha, 0f, 0f, emissive);
    }

    // ------ quad + vertex helpers ------

    public static void quad(VertexConsumer vc, Matrix4f m, float x0, float y0, float z0,
                      float x1, float y1, float z1, float x2, float y2, float z2,
                      float x3, float y3, float z3, float[] c, float a0, float a1, boolean emissive) {
        // a0 is on corners 0 and 3 and a1 on corners 1 and 2, so alpha varies across the quad from
        // one edge to the other.
        quad4(vc, m, x0, y0, z0, x1, y1, z1, x2, y2, z2, x3, y3, z3, c, a0, a1, a1, a0, emissive);
    }

    /** A quad with per-corner alpha, emitted in both windings so it shows from either side. */
    public static void quad4(VertexConsumer vc, Matrix4f m, float x0, float y0, float z0, float x1,
                       float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3,
                       float[] c, float a0, float a1, float a2, float a3, boolean emissive) {
        vertex(vc, m, x0, y0, z0, c, a0, emissive);
        vertex(vc, m, x1, y1, z1, c, a1, emissive);
        vertex(vc, m, x2, y2, z2, c, a2, emissive);
        vertex(vc, m, x3, y3, z3, c, a3, emissive);
        // The reversed copy avoids relying on backface culling state.
        vertex(vc, m, x3, y3, z3, c, a3, emissive);
        vertex(vc, m, x2, y2, z2, c, a2, emissive);
        vertex(vc, m, x1, y1, z1, c, a1, emissive);
        vertex(vc, m, x0, y0, z0, c, a0, emissive);
    }

    public static void vertex(VertexConsumer vc, Matrix4f m, float x, float y, float z, float[] c, float a, boolean emissive) {
        // Alpha is premultiplied into the colour with output alpha fixed at 1, which suits
        // additive glow types.
        a = Mth.clamp(a, 0f, 1f);
        if (emissive) {
            // The emissive render type needs UV, overlay, light and normal. The plain glow type is
            // given only position and colour.
            vc.addVertex(m, x, y, z).setColor(c[0] * a, c[1] * a, c[2] * a, 1f)
                    .setUv(0.5f, 0.5f).setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(0x00F000F0)
                    .setNormal(0f, 1f, 0f);
        } else {
            vc.addVertex(m, x, y, z).setColor(c[0] * a, c[1] * a, c[2] * a, 1f);
        }
    }

    // ======================================================================
    // Ground / surface sampling
    // ======================================================================

    /** Shared sprite textures (in this mod's assets). */
    public static final net.minecraft.resources.ResourceLocation DUST_TEX =
            MelmeLixMod.id("textures/misc/hb_dust.png");
    public static final net.minecraft.resources.ResourceLocation CRACK_TEX =
            MelmeLixMod.id("textures/misc/ground_crack.png");
    /** Emissive variant of the crack texture, drawn over fresh cracks. */
    public static final net.minecraft.resources.ResourceLocation CRACK_GLOW_TEX =
            MelmeLixMod.id("textures/misc/ground_crack_glow.png");
    private static final ResourceLocation WHITE = MelmeLixMod.id("textures/misc/white.png");

    /**
     * Top of the highest solid collision shape in the column from three blocks above to five below
     * {@code (x, y, z)}, or NaN if none found.
     */
    public static double groundY(net.minecraft.client.multiplayer.ClientLevel level, double x, double y, double z) {
        net.minecraft.core.BlockPos.MutableBlockPos p = new net.minecraft.core.BlockPos.MutableBlockPos();
        int bx = Mth.floor(x), bz = Mth.floor(z), by = Mth.floor(y);
        // The scan runs from top to bottom, so the topmost solid block within +3..−5 is found.
        // Partial shapes such as slabs give their real top height.
        for (int yy = by + 3; yy >= by - 5; yy--) {
            p.set(bx, yy, bz);
            net.minecraft.world.level.block.state.BlockState s = level.getBlockState(p);
            if (s.isAir() || s.getCollisionShape(level, p).isEmpty()) continue;
            return yy + s.getCollisionShape(level, p).max(net.minecraft.core.Direction.Axis.Y);
        }
        return Double.NaN;
    }

    /** The block just under the ground surface at {@code (x, z)}, or air if no ground was found. */
    public static net.minecraft.world.level.block.state.BlockState groundBlock(net.minecraft.client.multiplayer.ClientLevel level,
            double x, double y, double z) {
        double gy = groundY(level, x, y, z);
        if (Double.isNaN(gy)) return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        // The sample is taken half a block below the surface so that it lands inside the block
        // being stood on.
        return level.getBlockState(net.minecraft.core.BlockPos.containing(x, gy - 0.5, z));
    }

    /** Dust tint for a ground block: its map colour blended with the base dust colour and brightened slightly. */
    public static float[] dustColour(ClientLevel level, BlockState s, BlockPos pos) {
        // The clone stops callers from mutating the shared base colour.
        if (s.isAir()) return DUST_BASE.clone();
        int col = s.getMapColor(level, pos).col;
        float r = (col >> 16 & 0xff) / 255f, g = (col >> 8 & 0xff) / 255f, b = (col & 0xff) / 255f;
        float k = 0.55f;
        // The colour is 55% map colour and 45% base colour, brightened by 10% and capped at 1.
        return new float[]{ Math.min(1f, (r * k + DUST_BASE[0] * (1f - k)) * 1.1f),
                Math.min(1f, (g * k + DUST_BASE[1] * (1f - k)) * 1.1f),
                Math.min(1f, (b * k + DUST_BASE[2] * (1f - k)) * 1.1f) };
    }

    /** A block particle of {@code s}; nothing for air. */
    public static void debris(ClientLevel level, BlockState s, Vec3 at, Vec3 vel) {
        if (s.isAir()) return;
        level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, s), at.x, at.y, at.z, vel.x, vel.y, vel.z);
    }

    // ======================================================================
    // Crack decals — seeded zigzag networks stamped per impact
    // ======================================================================

    /** One crack: per-segment (x0,z0,x1,z1,y,width,tile,light). Endpoints are absolute coordinates. */
    private static final class Crack {
        final java.util.List<float[]> segs = new java.util.ArrayList<>();
        long born; float life; float strength;
    }

    private static final java.util.List<Crack> CRACKS_LIVE = new java.util.ArrayList<>();

    private static void addSeg(net.minecraft.client.multiplayer.ClientLevel level, Crack c,
            double x0, double z0, double x1, double z1, double y, float w, int tile) {
        double gy = groundY(level, (x0 + x1) * 0.5, y, (z0 + z1) * 0.5);
        // Segments that would lie over a drop or a ledge far from the impact are dropped. This can
        // leave a branch with gaps.
        if (Double.isNaN(gy) || Math.abs(gy - y) > 2.5) return; // no ground, or too far from the impact height
        int light = net.minecraft.client.renderer.LevelRenderer.getLightColor(level,
                net.minecraft.core.BlockPos.containing((x0 + x1) * 0.5, gy + 0.2, (z0 + z1) * 0.5));
        // Light is stored as a float. Packed light values fit in float precision.
        c.segs.add(new float[]{ (float) x0, (float) z0, (float) x1, (float) z1, (float) gy, w, tile, light });
    }

    // ======================================================================
    // FX handlers
    // ======================================================================

    private static long now() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level == null ? 0 : mc.level.getGameTime();
    }

    public static final float[] HOT = {1.0f, 0.95f, 0.8f};
    public static final float[] SPARK_HOT = {1.0f, 0.86f, 0.45f};
    public static final float[] ORANGE = {1.0f, 0.58f, 0.22f};
    public static final float[] SPARK_COLD = {0.85f, 0.22f, 0.06f};
    public static final float[] PRESSURE = {0.75f, 0.82f, 0.90f};
    /** Base dust colour: used alone over air and blended with the block's map colour otherwise. */
    private static final float[] DUST_BASE = {0.62f, 0.55f, 0.46f};

    private static double rnd() { return RNG.nextDouble() - 0.5; }

    // --- kind handlers ------------------------------------------------------

    /** Metal-impact sparks + a colour flare at the contact point. */
    private static void sparks(ClientLevel level, Vec3 at, Vec3 normal, float size) {
        int n = count(at, 14f * size, 3);
        Vec3 up = normal.lengthSqr() < 1e-6 ? new Vec3(0, 1, 0) : normal.normalize();
        for (int i = 0; i < n; i++) {
            Vec3 v = up.scale(0.25 + RNG.nextDouble() * 0.55)
                    .add(rnd() * 0.6, RNG.nextDouble() * 0.35, rnd() * 0.6);
            boolean white = RNG.nextInt(4) == 0;
            spark(at.add(rnd() * 0.3, rnd() * 0.3, rnd() * 0.3), v, 6 + RNG.nextInt(10),
                    white ? 0.05f : 0.035f, white ? HOT : SPARK_HOT, SPARK_COLD, 0.035f);
        }
        flash(at, ORANGE, 0.5f + 0.4f * size, 4);
    }

    /**
     * Ground dust kicked along the impact direction (or all around when there is none), plus debris of the
     * surface block. Puffs are tinted from the sampled block colour. {@code size} scales area and counts.
     */
    private static void dust(ClientLevel level, Vec3 at, Vec3 dir, float size) {
        net.minecraft.core.BlockPos pos = net.minecraft.core.BlockPos.containing(at.x, at.y - 0.5, at.z);
        net.minecraft.world.level.block.state.BlockState ground = groundBlock(level, at.x, at.y, at.z);
        float[] col = dustColour(level, ground, pos);
        int n = count(at, 10f * size, 2);
        boolean radial = dir.lengthSqr() < 1e-4;
        for (int i = 0; i < n; i++) {
            double ang = RNG.nextDouble() * Math.PI * 2;
            Vec3 out = radial
                    ? new Vec3(Math.cos(ang), 0, Math.sin(ang))
                    : dir.normalize().add(rnd() * 0.9, 0, rnd() * 0.9).normalize();
            double sp = 0.06 + RNG.nextDouble() * 0.12 * size;
            puff(level, at.add(rnd() * 0.8 * size, 0.1 + RNG.nextDouble() * 0.3, rnd() * 0.8 * size),
                    out.scale(sp).add(0, 0.02 + RNG.nextDouble() * 0.04, 0),
                    0.7f + RNG.nextFloat() * 0.6f * size, 0.05f + 0.03f * size, 24 + RNG.nextInt(20),
                    shade(col, 0.85f + RNG.nextFloat() * 0.25f), 0.6f, -0.002f);
        }
        int d = count(at, 6f * size, 1);
        for (int i = 0; i < d; i++) {
            double ang = RNG.nextDouble() * Math.PI * 2;
            debris(level, ground, at.add(rnd(), 0.2, rnd()),
                    new Vec3(Math.cos(ang) * 0.2, 0.25 + RNG.nextDouble() * 0.2, Math.sin(ang) * 0.2));
        }
    }

    private static float[] shade(float[] c, float k) {
        return new float[]{ Math.min(1f, c[0] * k), Math.min(1f, c[1] * k), Math.min(1f, c[2] * k) };
    }

    /**
     * Staged pressure rings spreading over the ground from the point, each kicking up dust and debris as it
     * passes. {@code b.x} radius, {@code b.y} ring count, {@code b.z} ticks per ring.
     */
    private static void rings(ClientLevel level, Vec3 c, Vec3 b, float strength) {
        float radius = (float) b.x;
        int rings = Math.max(1, (int) b.y);
        int ticks = Math.max(4, (int) b.z);
        net.minecraft.world.level.block.state.BlockState ground = groundBlock(level, c.x, c.y, c.z);
        float[] col = dustColour(level, ground, net.minecraft.core.BlockPos.containing(c.x, c.y - 0.5, c.z));
        for (int ringIndex = 0; ringIndex < rings; ringIndex++) {
            final int k = ringIndex;
            // Ring k starts after k × ticks × 0.28 ticks. For example, with ticks 20, ring 2
            // starts at tick 11.
            final int delay = Math.round(k * ticks * 0.28f);     // later rings start later
            final int life = Math.round(ticks * (1f + 0.2f * k));
            // The alpha of each ring steps down by 0.05. From the seventh ring on it is 0 or
            // negative, and those rings are drawn at alpha clamp 0.
            final float rMax = radius * (1f - 0.13f * k);        // and reach less far
            final float alpha = (0.32f - 0.05f * k) * Math.min(1f, strength);
            // Ring glow: a ground band plus a low wall.
            glow((vc, m, cam, age, emissive) -> {
                float t = age - delay;
                if (t < 0) return true;
                // The glow outlives the ticker by 6 ticks so the fading band is still visible
                // after the dust stops.
                if (t > life + 6) return false;
                float u = Mth.clamp(t / life, 0f, 1f);
                // This is a cubic ease-out, so the ring moves fast at first and slows toward rMax.
                float r = rMax * (1f - (1f - u) * (1f - u) * (1f - u));
                float a = alpha * (1f - u) * Mth.clamp(t / 2f, 0f, 1f);
                Vec3 rel = c.subtract(cam).add(0, 0.12, 0);
                groundRing(vc, m, rel, r, 0.35f + 0.03f * radius, PRESSURE, a, 0f, Mth.TWO_PI, emissive);
                wall(vc, m, rel, r, 0.9f + 0.6f * strength * (1f - u), PRESSURE, a * 0.45f, 0f, Mth.TWO_PI, emissive);
                return true;
            });
            // One-element arrays let the lambdas keep mutable state between ticks.
            final float[] lastR = {0f};
            ticker((lv, age) -> {
                int t = age - delay;
                if (t < 0) return true;
                if (t > life) return false;
                float u = (float) t / life;
                float r = rMax * (1f - (1f - u) * (1f - u) * (1f - u)); // ease out
                float r0 = lastR[0]; lastR[0] = r;
                // The dust count follows the area swept this tick, roughly ring growth times
                // radius. Later rings get 60%.
                int n = count(c, (r - r0) * r * 2.5f * (k == 0 ? 1f : 0.6f) * strength, 0);
                // At most 30 puffs are spawned per ring per tick, regardless of radius.
                n = Math.min(n, 30);
                for (int i = 0; i < n; i++) {
                    double ang = RNG.nextDouble() * Math.PI * 2;
                    double rr = r0 + (r - r0) * RNG.nextDouble();
                    double x = c.x + Math.cos(ang) * rr, z = c.z + Math.sin(ang) * rr;
                    double gy = groundY(lv, x, c.y, z);
                    if (Double.isNaN(gy)) continue;
                    Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                    puff(lv, new Vec3(x, gy + 0.15, z), out.scale(0.12 + 0.12 * (1f - u)).add(0, 0.05, 0),
                            1.1f + RNG.nextFloat() * 1.0f + 0.05f * radius, 0.07f, 26 + RNG.nextInt(22),
                            shade(col, 0.8f + RNG.nextFloat() * 0.3f), 0.72f, -0.0015f);
                    if (RNG.nextInt(3) == 0) {
                        net.minecraft.world.level.block.state.BlockState gb =
                                lv.getBlockState(net.minecraft.core.BlockPos.containing(x, gy - 0.5, z));
                        debris(lv, gb, new Vec3(x, gy + 0.1, z),
                                out.scale(0.15 + RNG.nextDouble() * 0.2)
                                        .add(0, 0.25 + RNG.nextDouble() * 0.35 * strength, 0));
                    }
                }
                return true;
            });
        }
        // Impact flashes and the camera jolt.
        flash(c.add(0, 0.4, 0), ORANGE, 2.5f + radius * 0.25f, 7);
        flash(c.add(0, 0.3, 0), HOT, 1.4f + radius * 0.1f, 5);
        shake(c, 0.6f + 0.5f * strength, 14.0 + radius * 2.5, 12 + (int) (6f * strength));
    }

    /**
     * Shockwave expanding over time along an arc: each tick a growing arc ring + dust along the advancing crest.
     * {@code b} points along the cone and its length is the range; the scalar is the half-angle in degrees.
     */
    private static void cone(ClientLevel level, Vec3 a, Vec3 b, float halfDeg) {
        float len = (float) b.length();
        if (len < 0.1f) return;
        Vec3 dir = b.scale(1.0 / len);
        // The yaw is measured in the XZ plane from +X, matching cos/sin for x/z below.
        float yaw0 = (float) Math.atan2(dir.z, dir.x);
        float half = halfDeg * Mth.DEG_TO_RAD;
        final int life = 9;
        net.minecraft.world.level.block.state.BlockState ground0 = groundBlock(level, a.x, a.y, a.z);
        float[] col = dustColour(level, ground0, net.minecraft.core.BlockPos.containing(a.x, a.y - 0.5, a.z));
        glow((vc, m, cam, age, emissive) -> {
            if (age > life + 4) return false;
            float u = Mth.clamp(age / life, 0f, 1f);
            float r = len * (1f - (1f - u) * (1f - u));
            float al = 0.6f * (1f - u);
            Vec3 rel = a.subtract(cam).add(0, 0.12, 0);
            groundRing(vc, m, rel, r, 0.8f, PRESSURE, al, yaw0 - half, yaw0 + half, emissive);
            wall(vc, m, rel, r, 1.2f, PRESSURE, al * 0.5f, yaw0 - half, yaw0 + half, emissive);
            return true;
        });
        final float[] lastR = {0f};
        ticker((lv, age) -> {
            if (age > life) return false;
            float u = (float) age / life;
            float r = len * (1f - (1f - u) * (1f - u));
            float r0 = lastR[0]; lastR[0] = r;
            // The count is based on the arc area swept this tick, capped at 18 per tick.
            int n = Math.min(18, count(a, (r - r0) * r * half * 1.2f, 0));
            for (int i = 0; i < n; i++) {
                double ang = yaw0 + (RNG.nextDouble() * 2 - 1) * half;
                double rr = r0 + (r - r0) * RNG.nextDouble();
                double x = a.x + Math.cos(ang) * rr, z = a.z + Math.sin(ang) * rr;
                double gy = groundY(lv, x, a.y, z);
                if (Double.isNaN(gy)) continue;
                Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                puff(lv, new Vec3(x, gy + 0.15, z), out.scale(0.18).add(0, 0.06, 0),
                        0.9f + RNG.nextFloat() * 0.7f, 0.06f, 22 + RNG.nextInt(16),
                        shade(col, 0.8f + RNG.nextFloat() * 0.3f), 0.6f, -0.0015f);
                if (RNG.nextInt(2) == 0) {
                    debris(lv, lv.getBlockState(net.minecraft.core.BlockPos.containing(x, gy - 0.5, z)), new Vec3(x, gy + 0.1, z),
                            out.scale(0.25).add(0, 0.3 + RNG.nextDouble() * 0.3, 0));
                }
            }
            return true;
        });
        shake(a, 0.5f, 18.0, 10);
    }

    /**
     * Ground cracks around an impact: a random-walk network of branches with occasional side forks.
     * {@code b.x} radius, {@code b.y} seed, {@code b.z} lifetime seconds.
     */
    private static void cracks(ClientLevel level, Vec3 a, Vec3 b, float strength) {
        float radius = (float) b.x;
        // The RNG is seeded from the payload seed and the position, so every client builds the
        // same crack pattern for the same impact.
        net.minecraft.util.RandomSource r = net.minecraft.util.RandomSource.create((long) b.y * 31 + (long) (a.x * 7) + (long) (a.z * 13));
        Crack c = new Crack();
        c.born = now();
        // The life is at least 1 second. The fade-out in drawSprites divides by life.
        c.life = (float) Math.max(1, b.z);
        c.strength = Math.min(1f, strength);
        int branches = 5 + r.nextInt(4);
        // The budget caps the segment count, which is checked both per branch and per step.
        // Sub-branch segments can overshoot it by up to 3.
        int budget = LowPerf.on() ? 30 : 90;
        addSeg(level, c, a.x - 0.9, a.z, a.x + 0.9, a.z, a.y, 1.8f, 2); // central segment
        for (int i = 0; i < branches && c.segs.size() < budget; i++) {
            // Branches are spread evenly around the circle with up to 0.6 of a slot of jitter.
            double ang = (i + r.nextDouble() * 0.6) * Math.PI * 2 / branches;
            double x = a.x, z = a.z, len = radius * (0.55 + r.nextDouble() * 0.45);
            double w = 1.0;
            for (double d = 0; d < len && c.segs.size() < budget; d += 0.8) {
                ang += (r.nextDouble() - 0.5) * 0.7;
                double nx = x + Math.cos(ang) * 0.8, nz = z + Math.sin(ang) * 0.8;
                addSeg(level, c, x, z, nx, nz, a.y, (float) Math.max(0.35, w), r.nextInt(2));
                // Occasional sub-branch.
                if (r.nextInt(5) == 0 && d > 1.0) {
                    double fa = ang + (r.nextBoolean() ? 0.9 : -0.9);
                    double fx = nx, fz = nz;
                    for (int k = 0; k < 3; k++) {
                        double gx = fx + Math.cos(fa) * 0.7, gz = fz + Math.sin(fa) * 0.7;
                        addSeg(level, c, fx, fz, gx, gz, a.y, (float) Math.max(0.3, w * 0.6), r.nextInt(2));
                        fx = gx; fz = gz; fa += (r.nextDouble() - 0.5) * 0.6;
                    }
                }
                // The width tapers by 7% per 0.8-block step, with a floor of 0.35 at the addSeg
                // call.
                x = nx; z = nz; w *= 0.93;
            }
        }
        if (!c.segs.isEmpty()) {
            CRACKS_LIVE.add(c);
            // At most 12 crack networks are kept alive, and the oldest is dropped first.
            if (CRACKS_LIVE.size() > 12) CRACKS_LIVE.remove(0);
        }
    }

    /** A dust column with debris thrown up. {@code b.x} spread, {@code b.y} height, the scalar scales counts. */
    private static void plume(ClientLevel level, Vec3 a, Vec3 b, float strength) {
        net.minecraft.world.level.block.state.BlockState ground = groundBlock(level, a.x, a.y, a.z);
        float[] col = dustColour(level, ground, net.minecraft.core.BlockPos.containing(a.x, a.y - 0.5, a.z));
        float spread = (float) b.x;
        float height = (float) b.y;
        int n = count(a, 18f * strength, 3);
        for (int i = 0; i < n; i++) {
            double ang = RNG.nextDouble() * Math.PI * 2;
            double sp = RNG.nextDouble() * 0.12 * spread;
            puff(level, a.add(rnd() * spread, 0.2 + RNG.nextDouble() * 0.5, rnd() * spread),
                    new Vec3(Math.cos(ang) * sp, 0.12 + RNG.nextDouble() * 0.1 * height, Math.sin(ang) * sp),
                    1.0f + RNG.nextFloat() * spread * 0.6f, 0.08f, 34 + RNG.nextInt(24),
                    shade(col, 0.75f + RNG.nextFloat() * 0.3f), 0.7f, -0.004f);
        }
        int d = count(a, 22f * strength, 4);
        for (int i = 0; i < d; i++) {
            double ang = RNG.nextDouble() * Math.PI * 2;
            double out = RNG.nextDouble() * 0.25;
            debris(level, ground, a.add(rnd() * spread, 0.3, rnd() * spread),
                    new Vec3(Math.cos(ang) * out, 0.45 + RNG.nextDouble() * 0.12 * height, Math.sin(ang) * out));
        }
    }

    /** A short repulsor burst from {@code a} along {@code dir}: beams, flares and blue sparks. */
    private static void palm(ClientLevel level, Vec3 a, Vec3 dir, float strength) {
        Vec3 d = dir.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : dir.normalize();
        final int life = 7;
        glow((vc, m, cam, age, emissive) -> {
            // A short blast, not a swept beam: a stubby beam inside a growing muzzle flare, both fading fast.
            if (age > life) return false;
            // The alpha falls off quadratically over 7 ticks. The beam length and flare size grow
            // with sqrt(u), so they expand fastest at the start.
            float u = age / life;
            float k = (1f - u) * (1f - u);
            Vec3 rel = a.subtract(cam);
            Vec3 tip = rel.add(d.scale(1.2 + 2.2 * strength * Math.sqrt(u)));
            beam(vc, m, rel, tip, 0.45f * strength * (1f - u * 0.5f),
                    BLUE, 0.75f * k, emissive);
            beam(vc, m, rel, rel.add(d.scale(0.9 + 1.2 * strength * u)),
                    0.2f * strength, BLUE_CORE, k, emissive);
            flare(vc, m, rel, 0.7f + 1.3f * strength * (float) Math.sqrt(u), BLUE, 0.9f * k, emissive);
            flare(vc, m, rel, 0.35f + 0.4f * strength, BLUE_CORE, k, emissive);
            return true;
        });
        int n = count(a, 8f * strength, 2);
        for (int i = 0; i < n; i++) {
            spark(a, d.scale(0.4 + RNG.nextDouble() * 0.5).add(rnd() * 0.4, rnd() * 0.4, rnd() * 0.4),
                    5 + RNG.nextInt(5), 0.03f, BLUE_CORE, BLUE, 0f);
        }
    }

    private static final float[] STEAM_COL = new float[]{0.92f, 0.93f, 0.95f};
    public static final float[] BLUE = {0.55f, 0.85f, 1.00f};     // repulsor cool cyan
    public static final float[] BLUE_CORE = {0.90f, 0.97f, 1.00f};

    /** Vent steam drifting off the focus point. size scales the count. */
    private static void steam(ClientLevel level, Vec3 a, Vec3 dir, float size) {
        int n = count(a, 5f * size, 1);
        Vec3 d = dir.lengthSqr() < 1e-6 ? new Vec3(0, 1, 0) : dir.normalize();
        for (int i = 0; i < n; i++) {
            puff(level, a.add(rnd() * 0.2, rnd() * 0.2, rnd() * 0.2),
                    d.scale(0.12 + RNG.nextDouble() * 0.1)
                            .add(rnd() * 0.05, 0.02, rnd() * 0.05),
                    0.3f + RNG.nextFloat() * 0.25f, 0.05f, 12 + RNG.nextInt(10),
                    STEAM_COL, 0.45f, 0.004f);
        }
    }

    /** Repulsor charge-up motes collapsing onto {@code a}; rgb = colour. */
    private static void charge(ClientLevel level, Vec3 a, Vec3 rgb, float strength) {
        float[] c = {(float) rgb.x, (float) rgb.y, (float) rgb.z};
        int n = count(a, 6f * strength, 1);
        for (int i = 0; i < n; i++) {
            Vec3 off = new Vec3(rnd(), rnd(), rnd()).normalize().scale(1.0 + RNG.nextDouble() * 1.2);
            spark(a.add(off), off.scale(-0.18), 6, 0.03f, BLUE_CORE, c, 0f);
        }
        flash(a, c, 0.5f + 0.6f * strength, 6);
    }

    /** A fading blue beam from {@code a} to {@code b} with a light smoke stream along it; the scalar is the width. */
    private static void trail(ClientLevel level, Vec3 a, Vec3 b, float width) {
        final int life = 9;
        glow((vc, m, cam, age, emissive) -> {
            if (age > life) return false;
            float k = 1f - age / life;
            beam(vc, m, a.subtract(cam), b.subtract(cam), width * (0.6f + 0.4f * k), BLUE, 0.7f * k, emissive);
            beam(vc, m, a.subtract(cam), b.subtract(cam), width * 0.3f, BLUE_CORE, k, emissive);
            return true;
        });
        int n = count(a, (float) a.distanceTo(b) * 0.8f, 1);
        for (int i = 0; i < n; i++) {
            Vec3 p = a.add(b.subtract(a).scale(RNG.nextDouble()));
            puff(level, p, new Vec3(rnd() * 0.03, 0.01, rnd() * 0.03),
                    0.5f + RNG.nextFloat() * 0.4f, 0.04f, 16 + RNG.nextInt(12),
                    new float[]{0.55f, 0.56f, 0.60f}, 0.4f, 0.002f);
        }
    }

	private static final class G {
		final Glow glow;
		final long born;

		G(Glow glow, long born) {
			this.glow = glow;
			this.born = born;
		}
	}

    // ======================================================================
    // Glows: short-lived draw callbacks rendered in the deferred pass until they report done or age out.
    // ======================================================================

    @FunctionalInterface public interface Glow { boolean draw(com.mojang.blaze3d.vertex.VertexConsumer vc, org.joml.Matrix4f m,
            Vec3 cam, float ageTicks, boolean emissive); }

    private static final java.util.List<G> GLOWS = new java.util.ArrayList<>();
    
    public static void glow(Glow glow) {
        // The number of glows is capped at about 200, and the oldest is dropped first.
        if (GLOWS.size() > 200) GLOWS.remove(0);
        GLOWS.add(new G(glow, now()));
    }
    
    /** An expanding point flash — fades ease-out, flares in over its first instants. */
    public static void flash(Vec3 at, float[] rgb, float radius, int life) {
        glow((vc, m, cam, age, emissive) -> {
            if (age > life) return false;
            float u = age / life;
            // The flash fades in over the first 0.6 tick, then fades out quadratically.
            float k = (1f - u) * (1f - u) * Mth.clamp(age / 0.6f, 0f, 1f);
            float r = radius * (0.55f + 0.45f * (float) Math.sqrt(u));
            flare(vc, m, at.subtract(cam), r, rgb, 0.9f * k, emissive);
            flare(vc, m, at.subtract(cam), r * 0.4f, HOT, k, emissive);
            return true;
        });
    }

    private interface Ticker { boolean tick(ClientLevel level, int age); }
    private static final java.util.List<Ticker> TICKERS = new java.util.ArrayList<>();
    private static final java.util.List<int[]> TICKER_AGE = new java.util.ArrayList<>();

    /** A per-tick task: returns true to keep ticking, false when finished. For staged/eased FX. */
    private static void ticker(Ticker t) { TICKERS.add(t); TICKER_AGE.add(new int[]{0}); }

    // Built-in kinds; the other Hulkbuster FX clients add theirs after.
    static {
        register(20, HbFxClient::sparks);
        register(21, HbFxClient::dust);
        register(22, HbFxClient::rings);
        // For this kind, the b vector carries an RGB colour rather than a direction.
        register(23, (level, at, rgb, radius) -> flash(at, new float[]{(float) rgb.x, (float) rgb.y, (float) rgb.z}, radius, 6));
        register(24, HbFxClient::cone);
        register(25, HbFxClient::cracks);
        register(26, HbFxClient::plume);
        register(27, HbFxClient::palm);
        register(28, HbFxClient::steam);
        // For the shake kind, b.x is the range and b.y is the tick count.
        register(29, (level, at, b, strength) -> shake(at, strength, b.x, (int) b.y));
        register(30, HbFxClient::charge);
        register(31, HbFxClient::trail);
        // These other clients register their own kinds after the built-ins. Registering a kind
        // again replaces the earlier handler.
        HbMoveSetFxClient.register();
        HbFeelFxClient.register();
        HbHardwareFxClient.register();
    }
}
