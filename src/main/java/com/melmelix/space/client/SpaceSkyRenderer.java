package com.melmelix.space.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.MeshDraw;
import com.melmelix.space.SpaceSystem;
import com.melmelix.space.galaxy.Galaxy;
import com.melmelix.space.galaxy.client.GalaxySky;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The sky of space, as seen from a point in space: the galaxy backdrops and neighbours, nebulae
 * and drifting stars ({@link DeepSky}), the jump gates ({@link GalaxySky}), the star and the
 * bodies of the galaxy as discs on the sky sphere, the asteroid belt ({@link Asteroids}) and
 * Asgard's far view ({@link AsgardFar}). Used by the space dimension and by every sky that looks
 * out into space (airless worlds, high altitude, the ship interiors).
 */
public final class SpaceSkyRenderer {

    private SpaceSkyRenderer() {}

    /** Radius of the sky sphere things are projected onto. */
    private static final float S = 40.0F;

    private static final ResourceLocation GLOW = MelmeLixMod.id("textures/environment/space/glow.png");
    private static final ResourceLocation BODY = MelmeLixMod.id("textures/environment/space/body.png");
    /** Three rock variants side by side. */
    private static final ResourceLocation ROCKS = MelmeLixMod.id("textures/environment/space/asteroids.png");

    /**
     * The cube faces px, nx, py, ny, pz, nz, each as {normal, u, v} with u × v = -normal: seen
     * from inside, u runs right and v up across the face.
     */
    public static final float[][][] FACES = {
            {{1, 0, 0}, {0, 0, 1}, {0, 1, 0}},
            {{-1, 0, 0}, {0, 0, -1}, {0, 1, 0}},
            {{0, 1, 0}, {1, 0, 0}, {0, 0, 1}},
            {{0, -1, 0}, {1, 0, 0}, {0, 0, -1}},
            {{0, 0, 1}, {-1, 0, 0}, {0, 1, 0}},
            {{0, 0, -1}, {1, 0, 0}, {0, 1, 0}},
    };

    /** The asteroid texture. */
    public static ResourceLocation rocks() {
        return ROCKS;
    }

    /** Additive blending: colour adds onto what is behind. */
    public static void additive() {
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
    }

    /** A camera-facing card centred on (x, y, z), {@code w} by {@code h} half-extents. */
    public static void sprite(BufferBuilder b, Matrix4f m, float x, float y, float z, Vector3f left, Vector3f up,
            float w, float h, float r, float g, float bl, float a) {
        float lx = left.x * w, ly = left.y * w, lz = left.z * w;
        float ux = up.x * h, uy = up.y * h, uz = up.z * h;
        b.addVertex(m, x + lx - ux, y + ly - uy, z + lz - uz).setUv(0, 1).setColor(r, g, bl, a);
        b.addVertex(m, x - lx - ux, y - ly - uy, z - lz - uz).setUv(1, 1).setColor(r, g, bl, a);
        b.addVertex(m, x - lx + ux, y - ly + uy, z - lz + uz).setUv(1, 0).setColor(r, g, bl, a);
        b.addVertex(m, x + lx + ux, y + ly + uy, z + lz + uz).setUv(0, 0).setColor(r, g, bl, a);
    }

    /**
     * Draws the sky of space around {@code viewer} (a position in space). {@code pose} holds the
     * view rotation only; {@code fade} scales the whole sky (1 in space, less where an atmosphere
     * shows through).
     */
    public static void render(PoseStack pose, Camera camera, float partialTick, float fade, Vec3 viewer) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || fade <= 0.001F) return;
        double t = level.getGameTime() + partialTick;
        Matrix4f m = pose.last().pose();
        Vector3f left = new Vector3f(camera.getLeftVector());
        Vector3f up = new Vector3f(camera.getUpVector());

        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1, 1, 1, 1);

        DeepSky.backdrop(m, viewer, t, fade, 0F);
        DeepSky.galaxies(m, viewer, fade);
        DeepSky.nebulae(m, left, up, viewer, t, fade);
        DeepSky.drift(m, left, up, viewer, fade, 0F);

        Galaxy here = Galaxy.at(viewer);
        for (GalaxySky.Gate gate : GalaxySky.gates(here, viewer)) {
            GalaxySky.gate(m, left, up, viewer, t, fade, S, gate, here);
        }

        bodies(m, left, up, viewer, t, fade, here);

        RenderSystem.defaultBlendFunc();
        Asteroids.draw(m, viewer, t, fade);
        RenderSystem.disableCull();
        AsgardFar.draw(m, left, up, viewer, fade, 1F, 0F, new float[] {0F, 0F, 0F});

        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.depthMask(true);
        RenderSystem.setShaderColor(1, 1, 1, 1);
    }

    /**
     * The galaxy's star as a glow and its bodies as discs, sized by their true angular size and
     * never smaller than a point. The body the viewer stands at the centre of is left out.
     */
    private static void bodies(Matrix4f m, Vector3f left, Vector3f up, Vec3 viewer, double t, float fade,
            Galaxy here) {
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        for (SpaceSystem.Body b : SpaceSystem.bodies(here)) {
            Vec3 rel = SpaceSystem.position(b, t).subtract(viewer);
            double d = rel.length();
            double size = SpaceSystem.size(b);
            if (d <= size) continue;
            float k = (float) (S / d);
            float x = (float) rel.x * k, y = (float) rel.y * k, z = (float) rel.z * k;
            float r = ((b.color >> 16) & 0xFF) / 255F, g = ((b.color >> 8) & 0xFF) / 255F, bl = (b.color & 0xFF) / 255F;
            float half = Math.max((float) (size * k), 0.05F);
            boolean star = b.parent == null;
            if (star) additive();
            else RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderTexture(0, star ? GLOW : BODY);
            BufferBuilder buf = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.POSITION_TEX_COLOR);
            // A star shines well past its disc.
            sprite(buf, m, x, y, z, left, up, star ? half * 3F : half, star ? half * 3F : half, r, g, bl, fade);
            MeshDraw.draw(buf);
        }
        RenderSystem.defaultBlendFunc();
    }
}
