package com.melmelix.quantum.realm.chronopolis.client;

import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * The translucent hex-tiled shield around Chronopolis: a cylindrical wall rising into a
 * quarter-sphere dome, faded with distance from the camera and, unless low-performance
 * mode is on, crossed by a slow band of brightness sweeping from the foot to the crown.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class ChronoShieldClient {
    private ChronoShieldClient() {}

    private static final net.minecraft.resources.ResourceLocation HEX =
            com.melmelix.MelmeLixMod.id("textures/environment/chrono_shield_hex.png");
    private static final double VIEW = 6000.0;
    private static final double FOOT = -192;
    private static final double SPRING = -192 + 260;
    private static final double TILE_U = 16;    // blocks per hex tile around the circumference
    private static final double TILE_V = 28;    // blocks per hex tile along the arc
    // wall colour: pale blue
    private static final float CR = 0.55f, CG = 0.80f, CB = 1.0f;

    // quad buffer filled by shell() during one frame
    private static com.mojang.blaze3d.vertex.BufferBuilder buf;

    private static org.joml.Matrix4f pose;
    private static net.minecraft.world.phys.Vec3 cam;
    private static double far;
    private static double time;
    private static boolean low;

    @SubscribeEvent
    public static void onStage(net.neoforged.neoforge.client.event.RenderLevelStageEvent event) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // under a shaderpack the hull is drawn after entities, otherwise at LateGlow's stage
        boolean pack = com.melmelix.client.ShaderCompat.shaderPackOn();
        // The stage checked depends on whether a shader pack is on, so the shield draws at most
        // once per frame.
        var want = pack ? net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage.AFTER_ENTITIES : com.melmelix.client.LateGlow.stage();
        if (event.getStage() != want
                || mc.level == null
                || !com.melmelix.quantum.realm.QuantumRealm.isLevel(mc.level)
                || !com.melmelix.quest.StoryMode.clientOff) return;
        if (com.melmelix.client.ShaderCompat.shadowPass()) return;
        cam = event.getCamera().getPosition();
        // skip entirely when the camera is far from the shield's centre
        double dc = Math.hypot(cam.x - 5376.5, cam.z - -5935.5);
        if (dc > VIEW) return;
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        time = mc.level.getGameTime() + partial;
        // The 0.9 factor keeps pulled-in vertices just inside the far plane.
        far = mc.gameRenderer.getDepthFar() * 0.9;
        low = com.melmelix.client.LowPerf.on();

        pose = com.melmelix.client.LateGlow.basePose(event).last().pose();
        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
        // additive without a shaderpack, plain source-over with one
        if (pack) com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
        else com.mojang.blaze3d.systems.RenderSystem.blendFunc(com.mojang.blaze3d.platform.GlStateManager.SourceFactor.SRC_ALPHA, com.mojang.blaze3d.platform.GlStateManager.DestFactor.ONE);
        // Depth writes are off so the translucent shell does not hide what lies behind it, while
        // the depth test still lets terrain cover it.
        com.mojang.blaze3d.systems.RenderSystem.depthMask(false);
        com.mojang.blaze3d.systems.RenderSystem.disableCull();          // visible from inside and outside
        com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();      // the world still occludes the hull
        com.mojang.blaze3d.systems.RenderSystem.setShader(net.minecraft.client.renderer.GameRenderer::getPositionTexColorShader);
        com.mojang.blaze3d.systems.RenderSystem.setShaderTexture(0, HEX);

        buf = com.mojang.blaze3d.vertex.Tesselator.getInstance().begin(
                com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS,
                com.mojang.blaze3d.vertex.DefaultVertexFormat.POSITION_TEX_COLOR);
        // dimmer hull under a shaderpack
        shell(pack ? 0.55F : 1.0f);
        com.melmelix.client.MeshDraw.draw(buf);
        // Cleared so vertex() cannot write into a builder that has already been drawn.
        buf = null;

        com.mojang.blaze3d.systems.RenderSystem.depthMask(true);
        com.mojang.blaze3d.systems.RenderSystem.enableCull();
        com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
        com.mojang.blaze3d.systems.RenderSystem.disableBlend();
    }

    private static void shell(float strength) {
        double r = 1096.0;              // shield radius
        int N = low ? 96 : 192;
        int wallRows = 4;           // rows up the wall
        int domeRows = low ? 10 : 20;   // rows over the dome
        double circ = 2 * Math.PI * r;
        // A whole number of tiles around the ring makes u land on a whole number at i = N, so the
        // hex pattern meets itself with no seam. At r = 1096, 6886.4 / 16 rounds to 430.
        double tilesRound = Math.max(1, Math.round(circ / TILE_U));   // whole tiles: no seam
        double wallArc = SPRING - FOOT;             // blocks from foot to spring
        double domeArc = r * Math.PI / 2;           // quarter circle, spring to zenith
        double total = wallArc + domeArc;

        // arc position of the bright band sweeping from below the foot to past the crown
        double waveS = ((time * 0.9) % (total + 400.0)) - 200.0;

        for (int i = 0; i < N; i++) {
            double a0 = 2 * Math.PI * i / N;
            double a1 = 2 * Math.PI * (i + 1) / N;
            double u0 = tilesRound * i / N;
            double u1 = tilesRound * (i + 1) / N;
            for (int j = 0; j < wallRows + domeRows; j++) {
                double s0 = arcAt(j, wallRows, domeRows, wallArc, domeArc);
                double s1 = arcAt(j + 1, wallRows, domeRows, wallArc, domeArc);
                vertex(a0, s0, u0, r, wallArc, strength, waveS);
                vertex(a1, s0, u1, r, wallArc, strength, waveS);
                vertex(a1, s1, u1, r, wallArc, strength, waveS);
                vertex(a0, s1, u0, r, wallArc, strength, waveS);
            }
        }
    }

    /** Arc length from the wall foot at the given row: rows spaced evenly up the wall,
     *  then evenly over the dome. */
    private static double arcAt(int row, int wallRows, int domeRows, double wallArc, double domeArc) {
        // Row wallRows falls exactly on the spring, so the wall and dome rows share one ring of
        // vertices.
        if (row <= wallRows) return wallArc * row / wallRows;
        return wallArc + domeArc * (row - wallRows) / domeRows;
    }

    private static void vertex(double a, double s, double u, double r, double wallArc, float strength, double waveS) {
        double x, y, z;
        if (s <= wallArc) {
            x = 5376.5 + r * Math.cos(a);
            z = -5935.5 + r * Math.sin(a);
            y = FOOT + s;
        } else {
            // Arc length over radius gives the elevation in radians, reaching pi/2 at the crown,
            // where cos goes to 0 and the ring closes to a point.
            double e = (s - wallArc) / r;           // elevation above the spring
            double ce = Math.cos(e);
            x = 5376.5 + r * Math.cos(a) * ce;
            z = -5935.5 + r * Math.sin(a) * ce;
            y = SPRING + r * Math.sin(e);
        }
        double dx = x - cam.x, dy = y - cam.y, dz = z - cam.z;
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // fades with distance from 160 to 1660 blocks, never below the floor
        float alpha = (float) Mth.clamp(1.0 - (d - 160.0) / 1500.0, 0.16, 1.0) * 0.55f;
        // brighter right next to the camera
        alpha += (float) Math.max(0.0, 1.0 - d / 60.0) * 0.35f;
        if (!low) {
            double ws = (s - waveS) / 60.0;
            alpha += (float) (0.35 * Math.exp(-ws * ws));   // the sweeping band
            // Adding a * 40 gives a shimmer that changes around the ring.
            alpha *= 0.9f + 0.1f * (float) Math.sin(time * 0.05 + a * 40);
        }
        alpha = Mth.clamp(alpha * strength, 0f, 1f);

        // pull vertices beyond the far plane back inside it
        if (d > far && d > 1e-3) {
            // Scaling the offset keeps its direction, so a distant part of the hull keeps its
            // place on screen instead of being clipped.
            double k = far / d;
            dx *= k; dy *= k; dz *= k;
        }
        buf.addVertex(pose, (float) dx, (float) dy, (float) dz)
            .setUv((float) u, (float) (s / TILE_V))
            .setColor(CR, CG, CB, alpha);
    }
}
