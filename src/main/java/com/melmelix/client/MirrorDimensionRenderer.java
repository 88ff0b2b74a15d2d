package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.sanctum.MirrorRealmEntity;
import com.melmelix.sanctum.SanctumClientState;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

/**
 * Renders the Mirror Sanctum's pocket universe while the camera is near a
 * {@link MirrorRealmEntity}: the sky, the ground plane, the drifting sanctum
 * pieces, rings of towers built by {@link MirrorCity}, and floating glass
 * facets and shards.
 *
 * <ul>
 *   <li>the geometry splits apart as the realm's split value rises;</li>
 *   <li>the pieces and towers orbit and drift on slow sine clocks;</li>
 *   <li>glass facets and shards are placed by hashing their index, so their
 *       layout is deterministic while their motion follows the clock;</li>
 *   <li>the ground is a tiled street texture.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class MirrorDimensionRenderer {
    private static final ResourceLocation SKY =
            MelmeLixMod.id("textures/environment/mirror_sky.png");
    private static final ResourceLocation STREETS =
            MelmeLixMod.id("textures/environment/mirror_streets.png");

    private static final float GROUND = -45f;

    private static List<BakedBlocks> pieces;
    private static final FrustumIntersection view = new FrustumIntersection();
    private static List<Vec3> centres;
    private static BakedBlocks[] towers;
    private static BakedBlocks[] farTowers;
    private static final List<BakedBlocks.Instance> SCENE = new ArrayList<>();
    private static final List<BakedBlocks.Ghost> GHOSTS = new ArrayList<>();

    private MirrorDimensionRenderer() {}

    /**
     * Bakes the sanctum pieces and the tower meshes lazily, on first use after start or after
     * free(). The pieces and centres lists stay index-aligned, so piece i uses centres.get(i).
     */
    private static void ensure() {
        if (pieces == null) {
            pieces = new ArrayList<>();
            centres = new ArrayList<>();
            for (MirrorCity.Piece p : MirrorCity.sanctum()) {
                pieces.add(BakedBlocks.bake(p.blocks()));
                centres.add(p.centre());
            }
        }
        // Both tower arrays are filled in the same loop with five kinds each, so tower() can index
        // either array with kind 0..4.
        if (towers == null) {
            towers = new BakedBlocks[5];
            farTowers = new BakedBlocks[5];
            for (int i = 0; i < towers.length; i++) {
                towers[i] = BakedBlocks.bake(MirrorCity.tower(i));
                // distant silhouettes come back as solid boxes instead
                farTowers[i] = BakedBlocks.bake(MirrorCity.solid(MirrorCity.tower(i)));
            }
        }
    }

    /**
     * Frees pieces and centres together, and both tower arrays together, because ensure() and
     * tower() rely on each pair being non-null at the same time.
     */
    private static void free() {
        if (pieces != null) {
            pieces.forEach(BakedBlocks::close);
            pieces = null;
            centres = null;
        }
        if (towers != null) {
            for (BakedBlocks t : towers) {
                t.close();
            }
            for (BakedBlocks t : farTowers) {
                t.close();
            }
            towers = null;
            farTowers = null;
        }
    }

    /**
     * Smoothstep on a clamped input, with flat ends at 0 and 1. For example, k = 0.25 gives
     * 0.15625 and k = 0.5 gives 0.5.
     */
    private static float smooth(float k) {
        k = Mth.clamp(k, 0f, 1f);
        return k * k * (3f - 2f * k);
    }

    /** Cheap deterministic 0..1 noise. */
    private static float hash(int i, int salt) {
        // Takes the fractional part of a scaled sine, so the result lies in [0, 1). The same (i,
        // salt) always gives the same value, which keeps the layouts fixed from frame to frame.
        return Mth.frac(Mth.sin(i * 12.9898f + salt * 78.233f) * 43758.5453f);
    }

    /**
     * The mode's continuous "how split" value: easing in over 90 ticks in
     * mode 1, fully split in mode 2, and not split otherwise.
     */
    private static float split(MirrorRealmEntity r, float partial) {
        // In mode 1, modeTicks = 45 gives an input of 0.5, so the split is 0.5. The split reaches
        // 1 at 90 ticks.
        float base = switch (r.mode()) {
            case MirrorRealmEntity.SPLIT -> smooth((r.modeTicks() + partial) / 90f);
            case MirrorRealmEntity.SHATTER -> 1f;
            default -> 0f;
        };
        return base;
    }

    private static float shatter(MirrorRealmEntity r, float partial) {
        // The shatter ramps linearly over 16 ticks of mode 2. For example, modeTicks = 8 gives
        // 0.5.
        return r.mode() == MirrorRealmEntity.SHATTER
                ? Mth.clamp((r.modeTicks() + partial) / 16f, 0f, 1f)
                : 0f;
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        free();
        // The lists are cleared along with the meshes so no instance keeps a reference to a closed
        // mesh.
        SCENE.clear();
        GHOSTS.clear();
    }

    /** Ticks without a realm present; the baked meshes are freed after 1200. */
    private static int idle;

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        if (SanctumClientState.realm(Minecraft.getInstance().level) != null) {
            idle = 0;
        } else if (++idle > 1200 && (pieces != null || towers != null)) {
            free();
        }
    }

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        RenderLevelStageEvent.Stage stage = event.getStage();
        if (stage != RenderLevelStageEvent.Stage.AFTER_SKY
                && stage != RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS
                && stage != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        // Only stages after the sky, solid blocks and translucent blocks draw anything; every
        // other stage returns at once.
        MirrorRealmEntity realm = current();
        // nothing is drawn into a shader pack's shadow pass
        if (realm == null || ShaderCompat.shadowPass()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        Matrix4f mv = event.getModelViewMatrix();
        Matrix4f proj = event.getProjectionMatrix();
        // The clock freezes under a low-performance profile, so the city
        // holds one settled pose.
        float age = LowPerf.on() ? 0f : realm.tickCount + partial;
        // k is the split in 0..1 and s is the shatter in 0..1. Every helper below fades, grows or
        // shrinks its geometry from these two values.
        float k = split(realm, partial);
        float s = shatter(realm, partial);
        Vec3 c = realm.position();

        if (stage == RenderLevelStageEvent.Stage.AFTER_SKY) {
            sky(mv, age, k, s);
            ground(mv, cam, c, age, k);
        } else if (stage == RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS) {
            // The solid stage rebuilds SCENE and GHOSTS and sets the frustum. The translucent
            // stage then reuses that same frame's lists, so these two stages must keep this order.
            ensure();
            view.set(proj);
            SCENE.clear();
            GHOSTS.clear();
            sanctum(realm, mv, cam, age, k, s);
            city(mv, cam, c, age, k, s);
            // opaque pass of everything collected this frame
            BakedBlocks.drawAll(SCENE, proj, false);
        } else if (stage == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            // ensure() runs here too, because onTick or onLogout may have freed the meshes since
            // the solid stage.
            ensure();
            BakedBlocks.drawAll(SCENE, proj, true);
            BakedBlocks.drawGhosts(GHOSTS, proj);
            glass(mv, cam, c, age, k, s);
        }
    }

    private static void sky(Matrix4f mv, float age, float k, float s) {
        // The sky fades in with the split and out with the shatter. Below 1% alpha it is skipped
        // entirely.
        float a = Math.max(k, 0f) * (1f - s);
        if (a <= 0.01f) {
            return;
        }
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderColor(1f, 1f, 1f, a);
        // Two layers at slightly different scales and speeds, so the
        // roiling sky never repeats as one locked rotation.
        WestviewSkyEffects.cubeMap(mv, SKY, age * 0.05f, 1.0f);
        // The second, tinted layer is blended additively with SRC_ALPHA and ONE, and only when its
        // alpha 0.22·a is above 0.03, which means a above about 0.136.
        if (0.22f * a > 0.03f && !LowPerf.on()) {
            RenderSystem.blendFunc(
                    GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE);
            RenderSystem.setShaderColor(0.8f, 0.9f, 1f, 0.22f * a);
            WestviewSkyEffects.cubeMap(mv, SKY, -age * 0.08f + 30f, 0.97f);
        }
        // Restores the default colour, blend, cull and depth-mask state so later rendering is
        // unaffected.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
    }

    private static void ground(Matrix4f mv, Vec3 cam, Vec3 c, float age, float k) {
        if (k <= 0.01f) {
            return;
        }
        Matrix4f m = new Matrix4f(mv);
        // the floor rises up from far below as the city splits
        m.translate((float) (c.x - cam.x),
                (float) (c.y + GROUND - cam.y - (1f - k) * 200f),
                (float) (c.z - cam.z));
        m.rotateY(age * 0.0006f);
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderTexture(0, STREETS);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        BufferBuilder b = Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        float r = 300f;
        // the texture repeats every 64 blocks
        float rep = r / 32f;
        b.addVertex(m, -r, 0f, -r).setUv(0f, 0f);
        b.addVertex(m, -r, 0f, r).setUv(0f, rep);
        b.addVertex(m, r, 0f, r).setUv(rep, rep);
        b.addVertex(m, r, 0f, -r).setUv(rep, 0f);
        MeshDraw.draw(b);
        RenderSystem.enableCull();
    }

    private static void sanctum(MirrorRealmEntity realm, Matrix4f mv, Vec3 cam,
                                float age, float k, float s) {
        // At a shatter of about 1 the scale 1 − s is about 0, so nothing would be visible.
        if (s >= 0.999f) {
            return;
        }
        BlockPos o = realm.sanctumOrigin();
        Vec3 mid = new Vec3(0.5, 1.0, 24.5);
        for (int i = 0; i < pieces.size(); i++) {
            Vec3 ce = centres.get(i);
            float h1 = hash(i, 1), h2 = hash(i, 2);
            // the drift direction: outward from the chamber's centre line
            Vec3 out = new Vec3(ce.x - mid.x, 0, ce.z - mid.z);
            // A piece centred on the chamber's line has no horizontal offset to normalize. It gets
            // ±z instead, alternating by index, so normalize never divides by zero.
            out = out.lengthSqr() < 1e-4 ? new Vec3(0, 0, i % 2 == 0 ? 1 : -1) : out.normalize();
            boolean high = ce.y > 24;
            // Pieces spread 16–28 blocks with the split, plus up to 45 more with the shatter.
            float dist = (16f + 12f * h1) * k + 45f * s;
            float up = ((high ? 9f : -4f) + 5f * h2) * k + 14f * s * (h2 - 0.5f);
            float yaw = age * 0.0012f * (i % 2 == 0 ? 1 : -1) * k;
            float bob = Mth.sin(age * 0.02f + i) * 1.2f * k;
            // each piece tilts about a horizontal axis across its drift direction
            float fold = ((high ? 55f : 30f) * (h1 > 0.5f ? 1 : -1)
                    + Mth.sin(age * 0.011f + i * 1.7f) * 6f) * k
                    + s * 160f * (h2 - 0.5f);
            // Transforms apply right to left on the vertices: each piece is first moved to its own
            // centre, scaled, folded, shifted outward, then orbited about mid, then placed
            // relative to the camera.
            Matrix4f m = new Matrix4f(mv);
            m.translate((float) (o.getX() - cam.x), (float) (o.getY() - cam.y), (float) (o.getZ() - cam.z));
            // orbit about the chamber's centre, drift outward, then fold in place
            m.translate((float) mid.x, (float) mid.y, (float) mid.z);
            m.rotateY(yaw);
            m.translate((float) -mid.x, (float) -mid.y, (float) -mid.z);
            m.translate((float) (out.x * dist), up + bob, (float) (out.z * dist));
            m.translate((float) ce.x, (float) ce.y, (float) ce.z);
            // The axis (−out.z, 0, out.x) is horizontal and perpendicular to the drift direction,
            // so each piece tips outward or inward.
            m.rotate(fold * Mth.DEG_TO_RAD, (float) -out.z, 0f, (float) out.x);
            // during the shatter every piece shrinks as it flies out
            float sc = 1f - s;
            m.scale(sc);
            m.translate((float) -ce.x, (float) -ce.y, (float) -ce.z);
            BakedBlocks mesh = pieces.get(i);
            // The visibility test uses this frame's frustum, which is set in onStage before this
            // method is called.
            if (mesh.visible(m, sc, view)) {
                SCENE.add(new BakedBlocks.Instance(mesh, m, false));
            }
        }
    }

    /**
     * A little chromatic-aberration look: two tinted ghost copies offset a
     * short way to either side.
     */
    private static void fringes(BakedBlocks mesh, Matrix4f m, float a) {
        // The offsets are along the tower's local x, after its lean, spin and scale. The ghost
        // alpha follows the tower's scale, so the fringes fade during the shatter.
        Matrix4f left = new Matrix4f(m).translate(0.35f, 0f, 0f);
        Matrix4f right = new Matrix4f(m).translate(-0.35f, 0f, 0f);
        GHOSTS.add(new BakedBlocks.Ghost(mesh, left, 1f, 0.35f, 0.45f, 0.16f * a));
        GHOSTS.add(new BakedBlocks.Ghost(mesh, right, 0.35f, 0.85f, 1f, 0.16f * a));
    }

    /**
     * The skyline: four rings of instanced towers around the realm, sharing
     * five baked tower meshes. The inner ring lies flat while the split is
     * low and tilts up as it rises.
     */
    private static void city(Matrix4f mv, Vec3 cam, Vec3 c, float age, float k, float s) {
        // the city fades in once the split passes a threshold
        float g = smooth((k - 0.15f) / 0.85f);
        if (g <= 0.01f || s >= 0.999f) {
            return;
        }
        float sc = 1f - s;
        // A step of 2 draws every other tower, which halves each ring under the low-performance
        // profile.
        int step = LowPerf.on() ? 2 : 1;
        // inner ring (radius 58), with prism fringes
        for (int i = 0; i < 12; i += step) {
            float a = i * Mth.PI / 6f + age * 0.0009f;
            float lean = Mth.lerp(g, -85f, 22f + 14f * Mth.sin(age * 0.004f + i));
            // The inner ring starts at radius 58 and widens with the shatter. Once s passes 0.55
            // the radius reaches 80, and tower() switches it to the solid far meshes.
            tower(i % 5, mv, cam, c, a, 58f + 40f * s, -32f, lean, i * 0.7f, sc, false, true);
        }
        // upside-down ring hanging overhead
        for (int i = 0; i < 12; i += step) {
            float a = i * Mth.PI / 6f + Mth.PI / 12f - age * 0.0007f;
            float lean = 180f + 18f * Mth.sin(age * 0.005f + i * 1.3f);
            tower((i + 2) % 5, mv, cam, c, a, 50f + 40f * s, 82f + (1f - g) * 60f, lean, i * 1.1f, sc, false, false);
        }
        // ring of towers lying sideways and spinning, farther out
        for (int i = 0; i < 8; i += step) {
            float a = i * Mth.PI / 4f + age * 0.0005f;
            // At radius 84 or more, this ring always uses the far meshes.
            tower((i + 1) % 5, mv, cam, c, a, 84f + 40f * s,
                    26f + 6f * Mth.sin(age * 0.006f + i) - (1f - g) * 40f, 90f * g, age * 0.004f + i, sc, false, false);
        }
        // outermost ring, mirrored
        for (int i = 0; i < 12; i += step) {
            float a = i * Mth.PI / 6f + Mth.PI / 12f + age * 0.0009f;
            float lean = Mth.lerp(g, -85f, -18f - 12f * Mth.sin(age * 0.004f + i));
            tower((i + 3) % 5, mv, cam, c, a, 92f + 40f * s, -32f, lean, i * 0.9f, sc, true, false);
        }
    }

    /** Stage one instanced tower at polar position {@code a} around the realm. */
    private static void tower(int kind, Matrix4f mv, Vec3 cam, Vec3 c, float a, float r,
                              float dy, float lean, float spin, float scale,
                              boolean mirrored, boolean fringe) {
        Matrix4f m = new Matrix4f(mv);
        // The tower is placed at polar angle a and radius r around the realm. The camera is
        // subtracted here, so the view matrix stays near the origin.
        m.translate((float) (c.x + Mth.cos(a) * r - cam.x), (float) (c.y + dy - cam.y),
                (float) (c.z + Mth.sin(a) * r - cam.z));
        // lean about a horizontal axis perpendicular to the radial direction
        m.rotate(lean * Mth.DEG_TO_RAD, -Mth.sin(a), 0f, Mth.cos(a));
        // Spin is about the tower's own, already leaned, Y axis.
        m.rotateY(spin);
        // mirrored towers are flipped on x
        m.scale(mirrored ? -scale : scale, scale, scale);
        // far rings draw the solid silhouette; near rings the full mesh
        BakedBlocks mesh = r >= 80f ? farTowers[kind] : towers[kind];
        if (!mesh.visible(m, scale, view)) {
            return;
        }
        SCENE.add(new BakedBlocks.Instance(mesh, m, mirrored));
        // prism-fringe ghosts only within range
        if (fringe && !LowPerf.on() && mesh.distance(m) < 70f) {
            fringes(mesh, m, scale);
        }
    }

    /**
     * Floating glass: large spinning triangular facets with glowing edges,
     * and small orbiting coloured shards. Placement is hashed from each
     * index, so the counts are fixed while the motion follows the clock.
     */
    private static void glass(Matrix4f mv, Vec3 cam, Vec3 c, float age, float k, float s) {
        float a = k;
        if (a <= 0.01f) {
            return;
        }
        Matrix4f m = new Matrix4f(mv).translate(
                (float) (c.x - cam.x), (float) (c.y - cam.y), (float) (c.z - cam.z));
        RenderSystem.enableBlend();
        // Additive blending with depth writes off lets the glass glow without hiding anything
        // drawn after it.
        RenderSystem.blendFunc(
                GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE);
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder b = Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        // ── the large facets: each tumbles and drifts along a slow orbit ──
        for (int i = 0; i < 14; i++) {
            float h1 = hash(i, 11), h2 = hash(i, 12), h3 = hash(i, 13);
            float rad = 26f + 22f * h1 + 50f * s;
            float size = 16f + 18f * h2;
            // A step of 2.399 rad, about the golden angle, spreads the 14 facets evenly around the
            // orbit without lining them up.
            float ang = i * 2.399f + age * 0.0015f * (h3 > 0.5f ? 1 : -1);
            float hy = (h3 - 0.4f) * 40f;
            Matrix4f pm = new Matrix4f(m)
                    .translate(Mth.cos(ang) * rad, hy, Mth.sin(ang) * rad)
                    .rotateY(ang + h1 * 3f)
                    .rotateX(h2 * 2f + age * 0.002f)
                    .rotateZ(h3 * 2f);
            // a triangle standing in for one facet of the prism
            float[][] tri = {{0f, size, 0f}, {-size * 0.87f, -size * 0.5f, 0f},
                    {size * 0.87f, -size * 0.5f, 0f}};
            float fill = 0.05f * a * (1f - s);
            b.addVertex(pm, tri[0][0], tri[0][1], 0f).setColor(0.85f, 0.95f, 1f, fill);
            b.addVertex(pm, tri[1][0], tri[1][1], 0f).setColor(0.95f, 0.85f, 1f, fill);
            b.addVertex(pm, tri[2][0], tri[2][1], 0f).setColor(0.85f, 1f, 0.95f, fill);
            // The buffer is in QUADS mode, so each triangle repeats its last vertex to make a
            // degenerate fourth corner.
            b.addVertex(pm, tri[2][0], tri[2][1], 0f).setColor(0.85f, 1f, 0.95f, fill); // pad
            // edges in slowly cycling hues — the spectrum creeping around the rim
            for (int e = 0; e < 3; e++) {
                // Each edge starts its hue a third of the way around the cycle from the previous
                // one, so all three edges show different colours.
                edge(b, pm, tri[e], tri[(e + 1) % 3], 0.18f, age * 0.01f + i * 0.3f + e * 0.33f,
                        0.5f * a * (1f - s));
            }
        }
        // ── orbiting coloured shards, driven by age ──
        int shards = LowPerf.on() ? 35 : 140;
        for (int i = 0; i < shards; i++) {
            float h1 = hash(i, 21), h2 = hash(i, 22), h3 = hash(i, 23);
            // The shatter adds up to 60 to the radius, scaled by h2, so the shards scatter
            // unevenly.
            float rad = 6f + 30f * h1 + 60f * s * h2;   // the shatter scatters them out
            float sz = 0.3f + 0.7f * h2;
            float ang = i * 0.731f + age * (0.002f + 0.004f * h3) * (h2 > 0.5f ? 1 : -1);
            float hy = (h3 - 0.35f) * 34f + Mth.sin(age * 0.02f + i) * 1.5f;
            Matrix4f sm = new Matrix4f(m)
                    .translate(Mth.cos(ang) * rad, hy, Mth.sin(ang) * rad)
                    .rotateY(age * 0.03f + i)
                    .rotateX(age * 0.02f + h1 * 6.0f);
            float[] col = hue(h1 + age * 0.004f);        // each shard drifts through the spectrum over time
            // Shard alpha pulses between 0.25 and 0.6 times a, and the shatter halves it at most.
            float al = (0.25f + 0.35f * Math.max(0f, Mth.sin(age * 0.08f + i)))
                    * a * (1f - s * 0.5f);
            // shard = a small bright triangle
            b.addVertex(sm, 0f, sz, 0f).setColor(col[0], col[1], col[2], al);
            b.addVertex(sm, -sz * 0.7f, -sz * 0.4f, 0f).setColor(1f, 1f, 1f, al * 0.6f);
            b.addVertex(sm, sz * 0.6f, -sz * 0.5f, 0f).setColor(col[2], col[0], col[1], al);
            // This is the same padding to a four-vertex quad as for the facets.
            b.addVertex(sm, sz * 0.6f, -sz * 0.5f, 0f).setColor(col[2], col[0], col[1], al); // pad
        }
        MeshDraw.draw(b);
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    /** A glowing edge line between two vertices (drawn as a thin quad). */
    private static void edge(BufferBuilder b, Matrix4f m, float[] p, float[] q, float w, float hue, float a) {
        float dx = q[0] - p[0], dy = q[1] - p[1];
        float len = Mth.sqrt(dx * dx + dy * dy);
        if (len < 0.001f) {
            return;
        }
        // (nx, ny) is the in-plane normal of the edge scaled to w, so the quad is 2w thick,
        // centred on the line. Edges shorter than 0.001 are skipped to avoid dividing by zero.
        float nx = -dy / len * w, ny = dx / len * w;
        float[] c0 = hue(hue), c1 = hue(hue + 0.5f);
        b.addVertex(m, p[0] - nx, p[1] - ny, 0f).setColor(c0[0], c0[1], c0[2], a);
        b.addVertex(m, q[0] - nx, q[1] - ny, 0f).setColor(c1[0], c1[1], c1[2], a);
        b.addVertex(m, q[0] + nx, q[1] + ny, 0f).setColor(c1[0], c1[1], c1[2], a);
        b.addVertex(m, p[0] + nx, p[1] + ny, 0f).setColor(c0[0], c0[1], c0[2], a);
    }

    /** Bright RGB for a hue 0..1 (kept high so prism edges glow once blended additively). */
    static float[] hue(float h) {
        // Maps any input onto [0, 6) so hues wrap. For example, h = 0 gives r = 1 and g = b = 0,
        // which maps to (1, 0.55, 0.55).
        h = Mth.frac(h) * 6f;
        float r = Mth.clamp(Math.abs(h - 3f) - 1f, 0f, 1f);
        float g = Mth.clamp(2f - Math.abs(h - 2f), 0f, 1f);
        float b = Mth.clamp(2f - Math.abs(h - 4f), 0f, 1f);
        return new float[] {0.55f + 0.45f * r, 0.55f + 0.45f * g, 0.55f + 0.45f * b};
    }

    // ---- Fog over the pocket universe ------
    // While a realm is active the fog range is fixed and the colour tinted.
    @SubscribeEvent
    public static void onFog(ViewportEvent.RenderFog event) {
        MirrorRealmEntity realm = current();
        // Mode 0 leaves the normal fog and fog colour untouched.
        if (realm != null && realm.mode() != MirrorRealmEntity.WHOLE) {
            event.setNearPlaneDistance(40f);
            event.setFarPlaneDistance(240f);
            // NeoForge applies the new near and far fog distances only when the event is
            // cancelled.
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onFogColour(ViewportEvent.ComputeFogColor event) {
        MirrorRealmEntity realm = current();
        if (realm != null && realm.mode() != MirrorRealmEntity.WHOLE) {
            event.setRed(0.74f);
            event.setGreen(0.79f);
            event.setBlue(0.86f);
        }
    }

    /** How strongly the realm is showing: the split, faded out by the shatter. */
    static float strength(float partial) {
        MirrorRealmEntity realm = current();
        if (realm == null) {
            return 0f;
        }
        // Multiplies split by (1 − shatter). For example, a split of 1 at half shatter gives 0.5.
        return split(realm, partial) * (1f - shatter(realm, partial));
    }

    /** The Y of the realm's ground plane. */
    static double floorY() {
        MirrorRealmEntity realm = SanctumClientState.realm(Minecraft.getInstance().level);
        return realm == null ? 280.0 : realm.position().y + GROUND;
    }

    /** The mirror-dimension replica the camera is close enough to see, if any. */
    static MirrorRealmEntity current() {
        Minecraft mc = Minecraft.getInstance();
        MirrorRealmEntity realm = SanctumClientState.realm(mc.level);
        if (realm == null) {
            return null;
        }
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        // only within 110 blocks of the realm
        return cam.distanceToSqr(realm.position()) < 110f * 110f ? realm : null;
    }
}
