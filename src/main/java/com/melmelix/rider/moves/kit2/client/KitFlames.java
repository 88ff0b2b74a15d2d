package com.melmelix.rider.moves.kit2.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.rider.zarathos.ZarathosPalette;
import com.melmelix.rider.zarathos.client.ZarathosTex;

/**
 * Flame tongues: callers queue tongues (world-space foot, height, direction) during a frame and
 * {@link #flush} hands the batch to LateGlow, which draws each tongue as one textured quad from foot
 * to tip, turned toward the camera around the tongue's own axis.
 */
public final class KitFlames {

    /** Tongue sprite sheet; the angelic palette is swapped in through {@link ZarathosTex#of}. */
    public static final net.minecraft.resources.ResourceLocation TEX =
            MelmeLixMod.id("textures/entity/rider/kit/tongues.png");
    /** Sprite grid: columns = tongue VARIANTS, rows = animation FRAMES. */
    public static final int VARIANTS = 4, FRAMES = 8;
    /** Upper bound on tongues queued per frame. */
    private static final int MAX = 3000;

    /**
     * Fields: camera-relative foot (x, y, z), height h, unit direction (ux, uy, uz), hash seed,
     * alpha capped at 1, and the palette flag captured when the tongue was queued.
     */
    private record T(float x, float y, float z, float h, float ux, float uy, float uz, int seed, float alpha,
                     boolean angelic) {}

    private static final java.util.List<T> QUEUE = new java.util.ArrayList<>();
    private static net.minecraft.world.phys.Vec3 cam = net.minecraft.world.phys.Vec3.ZERO;
    private static float time;
    /** Palette flag stamped onto each queued tongue; reset by {@link #begin}, set by callers via {@link #palette}. */
    private static boolean angelic;

    private KitFlames() {}

    static void begin(net.minecraft.world.phys.Vec3 cameraPos, float t) {
        QUEUE.clear();
        cam = cameraPos;
        time = t;
        // Default palette; callers override before queueing.
        angelic = false;
    }

    /** Set the flame palette from the entity being rendered. */
    public static void palette(net.minecraft.world.entity.Entity owner) {
        angelic = ZarathosPalette.on(owner);
    }

    /** Set the flame palette from an already-resolved flag. */
    public static void palette(boolean on) { angelic = on; }

    static net.minecraft.world.phys.Vec3 camera() { return cam; }
    static float time() { return time; }

    /** Spacing multiplier for callers: 1.9 in low-performance mode, 1.0 otherwise. */
    public static float step() { return com.melmelix.client.LowPerf.on() ? 1.9F : 1.0F; }

    /** Queue one upright tongue with its foot at {@code foot} (world space) and height {@code h}. */
    public static void tongue(net.minecraft.world.phys.Vec3 foot, float h, int seed, float alpha) {
        tongue(foot, h, seed, alpha, 0f, 1f, 0f);
    }

    /** Queue one tongue leaning along (dx, dy, dz). Skipped when too short, too faint, without a direction,
     *  or when the queue is full. */
    public static void tongue(net.minecraft.world.phys.Vec3 foot, float h, int seed, float alpha,
                              float dx, float dy, float dz) {
        // Once MAX tongues are queued, later tongues in the same frame are dropped silently rather
        // than replacing earlier ones.
        if (h < 0.03f || alpha < 0.02f || QUEUE.size() >= MAX) return;
        float dl = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A zero direction cannot be normalised and would divide by zero below, so the tongue is
        // dropped.
        if (dl < 1e-5f) return;
        // The foot is stored relative to the camera passed to begin, so the draw pose needs no
        // camera translation. A tongue queued before begin uses the previous frame's camera.
        QUEUE.add(new T((float) (foot.x - cam.x), (float) (foot.y - cam.y), (float) (foot.z - cam.z),
                h, dx / dl, dy / dl, dz / dl, seed, Math.min(1f, alpha), angelic));
    }

    /** Hands the queued tongues to LateGlow as a deferred draw; discards them when LateGlow is not deferring
     *  or during a shadow pass. */
    static void flush() {
        if (QUEUE.isEmpty()) return;
        // Outside a deferred pass, or in a shadow pass, the tongues are cleared rather than kept,
        // so they never carry over into the next frame.
        if (!com.melmelix.client.LateGlow.deferring() || com.melmelix.client.ShaderCompat.shadowPass()) {
            QUEUE.clear(); return;
        }
        // Snapshot — tongues queued after this belong to the next frame.
        java.util.List<T> batch = new java.util.ArrayList<>(QUEUE);
        QUEUE.clear();
        // The time is captured now because the deferred lambda may run after begin has already
        // replaced it.
        final float t = time;
        com.melmelix.client.LateGlow.defer((ps, mb) -> {
            boolean em = com.melmelix.client.LateGlow.emissive();
            // The animation frame advances once per 2 time units; for example t = 7.3 gives bucket
            // 3.
            int bucket = (int) Math.floor(t / 2.0f);
            // Two passes: normal palette first, angelic second; each pass opens its buffer on first use.
            for (int zi = 0; zi < 2; zi++) {
                boolean forceAngelic = zi == 1;
                net.minecraft.client.renderer.RenderType rt = null;
                com.mojang.blaze3d.vertex.VertexConsumer vc = null;
                for (T q : batch) {
                    // Each pass draws only tongues of its own palette, so every palette needs at
                    // most one getBuffer call per flush.
                    if (q.angelic != forceAngelic) continue;
                    if (vc == null) {
                        net.minecraft.resources.ResourceLocation tx = ZarathosTex.of(forceAngelic, TEX);
                        rt = em ? net.minecraft.client.renderer.RenderType.entityTranslucentEmissive(tx)
                                : com.melmelix.client.ModRenderTypes.glowDecal(tx);
                        vc = mb.getBuffer(rt);
                    }
                    draw(vc, ps.last(), q, bucket, em);
                }
            }
        });
    }

    private static void draw(com.mojang.blaze3d.vertex.VertexConsumer vc,
                             com.mojang.blaze3d.vertex.PoseStack.Pose pose, T q, int bucket, boolean em) {
        // Per-tongue variant column, animation phase and mirror flip, all derived from the seed.
        int hs = q.seed * 0x9E3779B1;
        // Different bit ranges of the same product pick the variant, the frame offset and the
        // flip, so these three choices vary separately per seed.
        int variant = Math.floorMod(hs >>> 7, VARIANTS);
        int frame = Math.floorMod(bucket + (hs >>> 13), FRAMES);
        boolean flip = ((hs >>> 17) & 1) == 1;
        // Side axis: tongue direction crossed with the direction toward the camera.
        float sx = q.uy * -q.z - q.uz * -q.y;
        float sy = q.uz * -q.x - q.ux * -q.z;
        float sz = q.ux * -q.y - q.uy * -q.x;
        float sl = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
        // When the tongue points straight at or away from the camera, the side axis is zero and
        // the quad would be degenerate, so nothing is drawn.
        if (sl < 1e-5f) return;
        // With h = 2 the half-width is 0.5, so the quad is 1 wide and 2 tall.
        float ww = q.h * 0.5f * 0.5f;                // half-width is a quarter of the height
        sx = sx / sl * ww; sy = sy / sl * ww; sz = sz / sl * ww;
        float tx = q.x + q.ux * q.h, ty = q.y + q.uy * q.h, tz = q.z + q.uz * q.h;  // tip
        float u0 = variant / (float) VARIANTS, u1 = (variant + 1) / (float) VARIANTS;
        // Swapping u0 and u1 mirrors the sprite horizontally while keeping the same cell.
        if (flip) { float tu = u0; u0 = u1; u1 = tu; }
        float v0 = frame / (float) FRAMES, v1 = (frame + 1) / (float) FRAMES;
        int a = net.minecraft.util.Mth.clamp((int) (q.alpha * 255f), 0, 255);
        // Emissive path fades by alpha; otherwise the alpha is folded into an opaque grey level.
        int col = em ? (a << 24) | 0xFFFFFF : a * 0x01010101 | 0xFF000000;
        // Vertex order runs foot-left, foot-right, tip-right, tip-left. v1 is at the foot, so the
        // sprite's bottom row sits on the ground.
        vertex(vc, pose, q.x - sx, q.y - sy, q.z - sz, u0, v1, col);
        vertex(vc, pose, q.x + sx, q.y + sy, q.z + sz, u1, v1, col);
        vertex(vc, pose, tx + sx, ty + sy, tz + sz, u1, v0, col);
        vertex(vc, pose, tx - sx, ty - sy, tz - sz, u0, v0, col);
    }

    /** One full-bright vertex with no overlay and an up-facing normal. */
    private static void vertex(com.mojang.blaze3d.vertex.VertexConsumer vc,
                               com.mojang.blaze3d.vertex.PoseStack.Pose pose, float x, float y, float z,
                               float u, float v, int col) {
        vc.addVertex(pose.pose(), x, y, z).setColor(col).setUv(u, v)
                .setOverlay(net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY)
                .setLight(15728880 /* FULL_BRIGHT */)
                .setNormal(pose, 0, 1, 0);
    }

    /** Deterministic integer mixer for per-tongue variety. */
    public static int hash(int id, int salt) {
        // Multiplications and xor-shifts mix id and salt so that nearby ids give unrelated bits.
        // The int arithmetic wraps around.
        int x = id * 0x27D4EB2D ^ salt * 0x165667B1;
        x ^= x >>> 15;
        x *= 0x85EBCA77;
        x ^= x >>> 13;
        return x;
    }

    /** Bits 8..23 of a {@link #hash} value as a float in [0,1]. */
    public static float unit(int h) { return ((h >>> 8) & 0xFFFF) / 65535.0f; }
}
