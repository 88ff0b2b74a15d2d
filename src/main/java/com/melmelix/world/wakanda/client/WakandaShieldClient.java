package com.melmelix.world.wakanda.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.MeshDraw;
import com.melmelix.client.ShaderCompat;
import com.melmelix.quest.StoryMode;
import com.melmelix.world.wakanda.WakandaPlace;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * The energy shield over the Wakanda city: an elliptical wall rising from
 * FOOT, capped by a dome, covered in a hex grid texture. It fades with
 * distance from the camera and a bright band climbs the shell over time.
 * <p>
 * With a shader pack it draws after entities with normal blending; otherwise
 * it draws additively at the late glow stage.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class WakandaShieldClient {

    private WakandaShieldClient() {}

    /** The hex grid texture of the shield. */
    private static final ResourceLocation HEX = MelmeLixMod.id("textures/environment/wakanda_shield_hex.png");
    /** Horizontal draw range from the city centre; beyond it nothing is drawn. */
    private static final double VIEW = 3600.0d;
    /** Height of the foot of the wall. */
    private static final double FOOT = -64.0d;
    /** Height where the wall meets the dome. */
    private static final double CROWN = 150.0d;
    /** How far the dome rises above CROWN. */
    private static final double RISE = 620.0d;
    /** Texture scale in blocks per tile. */
    private static final double TILE_U = 16.0d;
    private static final double TILE_V = 28.0d;
    private static final float CR = 0.62f;
    private static final float CG = 0.72f;
    private static final float CB = 1.0f;

    // Per-frame state shared by the drawing helpers.
    private static BufferBuilder buf;
    private static Matrix4f pose;
    private static Vec3 cam;
    /** Distance past which vertices are pulled in to stay inside the far plane. */
    private static double far;
    private static double time;
    /** The city center the shield is on, in world block space. */
    private static double cx;
    private static double cz;
    private static boolean low;
    private static boolean broken;

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (broken || mc.level == null || StoryMode.clientOff || !WakandaPlace.isSurface(mc.level)) {
            return;
        }
        boolean pack = ShaderCompat.shaderPackOn();
        RenderLevelStageEvent.Stage want = pack ? RenderLevelStageEvent.Stage.AFTER_ENTITIES : LateGlow.stage();
        // The shield is drawn at only one stage per frame and never into the shadow map.
        if (event.getStage() != want || ShaderCompat.shadowPass()) {
            return;
        }

        cam = event.getCamera().getPosition();
        cx = WakandaPlace.ox() + 0.5d;
        cz = WakandaPlace.oz() + 0.5d;
        if (Math.hypot(cam.x - cx, cam.z - cz) > VIEW) {
            return;
        }
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        time = mc.level.getGameTime() + partial;
        far = mc.gameRenderer.getDepthFar() * 0.9d;
        low = LowPerf.on();
        pose = LateGlow.basePose(event).last().pose();

        RenderSystem.enableBlend();
        if (pack) {
            RenderSystem.defaultBlendFunc();
        } else {
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        }
        // With depth writes off, the translucent shell does not hide things drawn after it, but it
        // is still depth tested against terrain.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableDepthTest();
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, HEX);
        try {
            buf = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            // Alpha is halved with a shader pack, where normal blending would look heavier than
            // additive.
            shell(pack ? 0.5f : 0.9f);
            MeshDraw.draw(buf);
        } catch (RuntimeException e) {
            // A failure switches the shield off for good instead of breaking
            // the world render every frame.
            broken = true;
            LogUtils.getLogger().warn("Wakanda: the city shield's drawing failed; switched off", e);
        } finally {
            buf = null;
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
        }
    }

    /**
     * The whole hull. Walks the arc length up the vertical wall and then over the
     * dome, in rows, and around the ellipse in columns.
     */
    private static void shell(float k) {
        double a = 1512.0d;
        double b = 1112.0d;
        int na = low ? 128 : 256;
        int wallRows = 4;
        int domeRows = low ? 10 : 20;
        // Ramanujan's circumference of the shell's widest ellipse (the horizontal cross-section),
        // walked around at constant rate for U;
        double h = (a - b) * (a - b) / ((a + b) * (a + b));
        double round = Math.PI * (a + b) * (1.0d + 3.0d * h / (10.0d + Math.sqrt(4.0d - 3.0d * h)));
        // At least one tile keeps the U coordinate from collapsing to zero around the ellipse.
        // Rounding to a whole number of tiles makes the texture meet itself where the ring wraps.
        double tilesRound = Math.max(1L, Math.round(round / TILE_U));
        // Arc length up the wall, and over the quarter-circle dome (R*(pi/2)).
        double wallArc = CROWN - FOOT;
        double domeArc = RISE * (Math.PI / 2.0d);
        double total = wallArc + domeArc;
        // A bright band climbs the shell and starts over.
        double band = (time * 0.9d) % (total + 400.0d) - 200.0d;
        for (int i = 0; i < na; i++) {
            double a0 = (2.0d * Math.PI * i) / na;
            double a1 = (2.0d * Math.PI * (i + 1)) / na;
            double u0 = tilesRound * i / na;
            double u1 = tilesRound * (i + 1) / na;
            for (int j = 0; j < wallRows + domeRows; j++) {
                double s0 = arcAt(j, wallRows, domeRows, wallArc, domeArc);
                double s1 = arcAt(j + 1, wallRows, domeRows, wallArc, domeArc);
                vertex(a0, s0, u0, k, band, wallArc);
                vertex(a1, s0, u1, k, band, wallArc);
                vertex(a1, s1, u1, k, band, wallArc);
                vertex(a0, s1, u0, k, band, wallArc);
            }
        }
    }

    /**
     * Arc length from the foot — the wall first, then the dome, even rows each.
     */
    private static double arcAt(int j, int wallRows, int domeRows, double wallArc, double domeArc) {
        // Row wallRows lands exactly on wallArc, so the wall and dome share that ring of vertices.
        if (j <= wallRows) {
            return wallArc * j / wallRows;
        }
        return wallArc + domeArc * (j - wallRows) / domeRows;
    }

    /**
     * One hull vertex relative to the camera, with hex texture and faded colour. UV v is the arc length so a tile
     * spans 28 blocks.
     */
    private static void vertex(double ang, double s, double u, float k, double band, double wallArc) {
        double x, y, z;
        if (s <= wallArc) { // vertical wall
            x = cx + 1512.0d * Math.cos(ang);
            z = cz + 1112.0d * Math.sin(ang);
            y = FOOT + s;
        } else { // dome
            // The dome angle in radians is the arc length divided by the radius. At the top of the
            // dome, with e at pi/2, the cosine drops to zero and the ring closes at CROWN+RISE.
            double e = (s - wallArc) / RISE;
            double c = Math.cos(e);
            x = cx + 1512.0d * Math.cos(ang) * c;
            z = cz + 1112.0d * Math.sin(ang) * c;
            y = CROWN + RISE * Math.sin(e);
        }
        double dx = x - cam.x;
        double dy = y - cam.y;
        double dz = z - cam.z;
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Fades with distance and brightens very close to the camera.
        float alpha = (float) Mth.clamp(1.0d - (d - 160.0d) / 1500.0d, 0.14d, 1.0d) * 0.5f;
        // Within 60 blocks up to 0.35 more is added. At 30 blocks away, for example, that is
        // 0.175.
        alpha += (float) Math.max(0.0d, 1.0d - d / 60.0d) * 0.35f;
        if (!low) {
            // The climbing band and a faint shimmer around the hull.
            double t = (s - band) / 60.0d;
            alpha += (float) (0.3d * Math.exp(-t * t));
            alpha *= 0.9f + 0.1f * (float) Math.sin(time * 0.05d + ang * 40.0d);
        }
        alpha = Mth.clamp(alpha * k, 0.0f, 1.0f);

        // A vertex beyond 90% of the far plane is pulled in along its own ray, so its direction is
        // kept while it stays on screen. The d check avoids dividing by zero.
        if (d > far && d > 0.001d) {
            double q = far / d;
            dx *= q;
            dy *= q;
            dz *= q;
        }
        buf.addVertex(pose, (float) dx, (float) dy, (float) dz)
                .setUv((float) u, (float) (s / TILE_V))
                .setColor(CR, CG, CB, alpha);
    }
}
