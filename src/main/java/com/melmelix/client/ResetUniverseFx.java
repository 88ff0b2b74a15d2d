package com.melmelix.client;

import com.melmelix.gauntlet.GemType;
import com.melmelix.network.ResetUniversePayload;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;

/** The client side of Reset Universe: the confirm screen, and the timed sky veil, rings, beam,
 *  flash, fog tint and camera shake driven by the server's packets. Nothing is drawn in the
 *  shadow pass, and the heavier parts thin out in low-performance mode. */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class ResetUniverseFx {

    /**
     * Set only by a stage-1 packet; cleared by any other stage above zero, by logging out, or by a
     * tick with no level loaded.
     */
    private static boolean active;
    /** Ticks since the effect started. */
    private static int age;
    /**
     * Compared against the level's dimension id string; while it does not match, the sky beam is
     * drawn in place of the world beam.
     */
    private static String dimension = "";
    private static Vec3 origin = Vec3.ZERO;

    /** The veil's stars, generated once from a fixed seed. */
    private static final float[][] STARS;
    static {
        // A fixed seed gives every client the same star field on every run.
        net.minecraft.util.RandomSource r = net.minecraft.util.RandomSource.create(24225L);
        STARS = new float[420][]; // azimuth, elevation, size, brightness
        for (int i = 0; i < STARS.length; i++) {
            // Taking asin of a uniform y in [-1, 1] spreads the stars evenly over the sphere
            // instead of bunching them at the poles.
            float y = r.nextFloat() * 2f - 1f;
            STARS[i] = new float[] {
                    r.nextFloat() * Mth.TWO_PI, (float) Math.asin(y),
                    0.12f + r.nextFloat() * 0.30f, 0.35f + r.nextFloat() * 0.65f };
        }
    }

    private ResetUniverseFx() {}

    /**
     * Stage 0 only opens the confirm screen and leaves any running effect alone.
     */
    public static void receive(ResetUniversePayload payload) {
        switch (payload.stage()) {
            case 0 -> confirm();
            case 1 -> {
                active = true;
                // The server's age lets a client that joins late pick up mid-effect; a negative
                // age is clamped so the timeline never starts before tick 0.
                age = Math.max(0, payload.age());
                dimension = payload.dimension();
                origin = new Vec3(payload.x(), payload.y(), payload.z());
            }
            default -> active = false;
        }
    }

    /** Asks the player to confirm; the answer is sent to the server either way, then the
     *  previous screen comes back. */
    private static void confirm() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // The current screen, which may be null, is kept so that either answer returns the player
        // to it.
        net.minecraft.client.gui.screens.Screen back = mc.screen;
        mc.setScreen(new net.minecraft.client.gui.screens.ConfirmScreen(yes -> {
            net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                    new com.melmelix.network.ResetUniverseConfirmPayload(yes));
            mc.setScreen(back);
        }, Component.translatable("screen.melmelix.reset_universe.title")
                .withStyle(net.minecraft.ChatFormatting.DARK_RED),
                Component.translatable("screen.melmelix.reset_universe.message"),
                Component.translatable("screen.melmelix.reset_universe.yes")
                        .withStyle(net.minecraft.ChatFormatting.RED),
                CommonComponents.GUI_CANCEL));
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        if (!active) return;
        // Losing the level also ends the effect, so it does not resume stale on the next world.
        if (net.minecraft.client.Minecraft.getInstance().level == null) { active = false; return; }
        age++;
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        active = false;
    }

    /**
     * All timings below are in ticks with the partial tick added, so the animation stays smooth
     * between ticks.
     */
    private static float time(float partial) { return age + partial; }

    /**
     * Smoothstep: a clamped input with zero slope at both ends; for example ease(0.5) = 0.5 and
     * ease(0.25) ≈ 0.156.
     */
    private static float ease(float x) {
        x = Mth.clamp(x, 0f, 1f);
        return x * x * (3f - 2f * x);
    }

    /** Eases 0 → 1 between ticks 30 and 120. */
    private static float veil(float t) { return ease((t - 30f) / 90f); }

    /** Rises 0 → 1 over the first 12 ticks. */
    private static float beam(float t) { return Mth.clamp(t / 12f, 0f, 1f); }

    /** Rises 0 → 1 between ticks 150 and 190. */
    private static float flash(float t) { return Mth.clamp((t - 150f) / 40f, 0f, 1f); }

    /**
     * Compares against the dimension id as "namespace:path".
     */
    private static boolean here(net.minecraft.client.Minecraft mc) {
        return mc.level != null && mc.level.dimension().location().toString().equals(dimension);
    }

    /** The wobble of the veil's edge around the sky, in degrees (up to ±5°). */
    private static float ripple(float az, float t) {
        // The amplitudes add up to at most 2.8 + 1.5 + 0.7 = 5°; whole-number azimuth factors make
        // the wobble close seamlessly at 2π.
        return 2.8f * Mth.sin(az * 5f + t * 0.13f)
                + 1.5f * Mth.sin(az * 11f - t * 0.21f)
                + 0.7f * Mth.sin(az * 23f + t * 0.37f);
    }

    /** 0 = uncovered, 1 = fully under the veil; the edge is a 4° soft blend. */
    private static float cover(float elDeg, float az, float edge, float t) {
        // For example, 2° above the rippled edge gives 2/4 + 0.5 = 1, and 2° below gives 0.
        return Mth.clamp((elDeg - edge - ripple(az, t)) / 4f + 0.5f, 0f, 1f);
    }

    // --- the sky --------------------------------------------------------------------------------

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        // Nothing is drawn during a shader pack's shadow pass, since it would land in the shadow
        // map.
        if (!active || ShaderCompat.shadowPass()) return;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.level == null) return;
        // The sky effects run in every dimension; the world beam appears only when the player is
        // in the origin's dimension.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            sky(event.getModelViewMatrix(), mc, time(mc.getTimer().getGameTimeDeltaPartialTick(false)));
        } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES && here(mc)) {
            worldBeam(event, mc, time(mc.getTimer().getGameTimeDeltaPartialTick(false)));
        }
    }

    private static void sky(Matrix4f m, net.minecraft.client.Minecraft mc, float t) {
        boolean low = LowPerf.on();
        // Low-performance mode freezes the animated waves at t = 0, while the timeline itself
        // still runs on t.
        float tt = low ? 0 : t;
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        float v = veil(t);
        // With v = 0.5 the edge sits at 0°, the horizon, so the veil has come halfway down.
        float edge = 92f - 184f * v; // 92° above the horizon at the start, 92° below at the end

        if (v > 0) {
            veilDome(m, edge, tt, low);
            veilStars(m, edge, tt, low);
        }

        // additive blending for everything that glows
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        // The hem is shown only while the edge is moving; when the veil is full the edge lies out
        // of sight below the horizon.
        if (v > 0 && v < 1) hem(m, edge, tt, low);

        // two rings sweep down the sky, starting at ticks 20 and 80
        for (int at : new int[] {20, 80}) {
            float u = (t - at) / 45f;
            if (u > 0f && u < 1f) {
                // Ease-out of u: each ring starts at the zenith, 90°, and slows as it reaches
                // -14°, fading linearly as it goes.
                ring(m, 90f - 104f * (1f - (1f - u) * (1f - u)), 1f - u, low);
            }
        }

        // the beam: drawn in the sky from another dimension or from more than 160 blocks away
        float b = beam(t) * (1f - 0.6f * flash(t));
        if (b > 0) {
            // This fixed azimuth is used when the origin is in another dimension and the true
            // direction is unknown.
            float az = 0.6f;
            boolean show = !here(mc);
            if (!show && mc.player != null) {
                double dx = origin.x - mc.player.getX();
                double dz = origin.z - mc.player.getZ();
                // Squared distances avoid a square root; closer than 160 blocks, the world beam
                // from AFTER_PARTICLES is shown instead.
                show = dx * dx + dz * dz > 160.0 * 160.0;
                // atan2(dx, -dz) sets north, -z, to azimuth 0 and must match the convention
                // SkyDraw.dir uses.
                az = (float) Math.atan2(dx, -dz);
            }
            if (show) skyBeam(m, az, b, t, low);
            // The burst is drawn whether or not the beam is.
            burst(m, b, t, low);
        }

        // Restores the render state changed at the start so later sky and world passes are not
        // affected.
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
    }

    /** The veil: a dome in shifting indigo-violet that covers the sky above `edge`. */
    private static void veilDome(Matrix4f m, float edge, float t, boolean low) {
        int slices = low ? 32 : 112;
        int rings = low ? 16 : 56;
        BufferBuilder b = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        int quads = 0;
        for (int r = 0; r < rings; r++) {
            float e0 = -Mth.HALF_PI + Mth.PI * r / rings;
            float e1 = -Mth.HALF_PI + Mth.PI * (r + 1) / rings;
            // Rings more than 8° below the edge are skipped because the soft blend plus ripple
            // cannot reach them: the ripple is up to 5° and the blend half-width 2°.
            if (Math.toDegrees(e1) < edge - 8f) continue; // wholly below the veil's edge
            for (int i = 0; i < slices; i++) {
                float a0 = Mth.TWO_PI * i / slices;
                float a1 = Mth.TWO_PI * (i + 1) / slices;
                veilPoint(b, m, a0, e0, edge, t);
                veilPoint(b, m, a1, e0, edge, t);
                veilPoint(b, m, a1, e1, edge, t);
                veilPoint(b, m, a0, e1, edge, t);
                quads++;
            }
        }
        // An empty mesh is only built and thrown away, so the builder is always closed without a
        // draw call.
        if (quads > 0) MeshDraw.draw(b); else b.build();
    }

    private static void veilPoint(BufferBuilder b, Matrix4f m, float az, float el, float edge, float t) {
        float elDeg = (float) Math.toDegrees(el);
        // Alpha stops at 0.97 so the sky behind still shows faintly.
        float a = cover(elDeg, az, edge, t) * 0.97f;
        // two traveling waves of color in the indigo-violet range
        float n = 0.5f + 0.25f * Mth.sin(az * 3f + el * 2f + t * 0.010f)
                + 0.25f * Mth.sin(az * 7f - el * 5f - t * 0.017f);
        float red = 0.04f + 0.26f * n;     // 0.04-0.30
        float green = 0.015f + 0.05f * n;  // 0.015-0.065
        float blue = 0.12f + 0.32f * n;    // 0.12-0.44
        // Radius 100 puts the dome just outside the stars at 99 and the bands at 98, so the layers
        // keep their order.
        Vector3f p = SkyDraw.dir(az, el).mul(100f);
        b.addVertex(m, p.x, p.y, p.z).setColor(red, green, blue, a);
    }

    /** Stars inside the veil, showing as far as it covers them. */
    private static void veilStars(Matrix4f m, float edge, float t, boolean low) {
        BufferBuilder b = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        int n = 0;
        // Low mode keeps every third star, about 140 of the 420.
        for (int i = 0; i < STARS.length; i += low ? 3 : 1) {
            float[] s = STARS[i];
            float a = cover((float) Math.toDegrees(s[1]), s[0], edge, t);
            if (a <= 0) continue;
            // Adding the index i puts each star's twinkle out of phase with the others.
            float twinkle = low ? 1f : 0.75f + 0.25f * Mth.sin(t * 0.2f + i);
            Vector3f c = SkyDraw.dir(s[0], s[1]).mul(99f);
            for (Vector3f p : SkyDraw.billboard(c, s[2])) {
                b.addVertex(m, p.x, p.y, p.z).setColor(0.92f, 0.88f, 1f, a * s[3] * twinkle);
            }
            n++;
        }
        if (n > 0) MeshDraw.draw(b); else b.build();
    }

    /** The veil's glowing lower border, cycling through the gem colors around the sky and
     *  pulsing along it. Drawn with the additive blend set by the caller. */
    private static void hem(Matrix4f m, float edge, float t, boolean low) {
        int segs = low ? 72 : 180;
        GemType[] stones = GemType.values();
        BufferBuilder b = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        for (int i = 0; i < segs; i++) {
            float a0 = Mth.TWO_PI * i / segs;
            float a1 = Mth.TWO_PI * (i + 1) / segs;
            float e0 = edge + ripple(a0, t);
            float e1 = edge + ripple(a1, t);
            float g0 = low ? 0.8f : 0.6f + 0.4f * Mth.sin(a0 * 17f + t * 0.9f);
            float g1 = low ? 0.8f : 0.6f + 0.4f * Mth.sin(a1 * 17f + t * 0.9f);
            // Goes through the gem colors three times around the circle. a0 stays below 2π, so the
            // index stays below 3·length before the modulo.
            float[] c0 = rgb(stones[(int) (a0 / Mth.TWO_PI * stones.length * 3)
                    % stones.length].color());
            float[] c1 = rgb(stones[(int) (a1 / Mth.TWO_PI * stones.length * 3)
                    % stones.length].color());
            // the glow fading in up to the edge
            band(b, m, a0, a1, e0 - 2f, e1 - 2f, e0, e1, c0, c1, 0f, 0f, g0, g1);
            // and fading out above it
            band(b, m, a0, a1, e0, e1, e0 + 3.2f, e1 + 3.2f, c0, c1, g0, g1, 0f, 0f);
        }
        MeshDraw.draw(b);
    }

    /** A ring around the sky at elevation `el` (degrees): violet below the line, white above,
     *  both fading with `strength`. */
    private static void ring(Matrix4f m, float el, float strength, boolean low) {
        int segs = low ? 48 : 128;
        float[] white = {0.95f, 0.90f, 1f};
        float[] violet = {0.7f, 0.45f, 1f};
        // For example, strength 1 gives h = 2.5°, and strength 0 gives 5.5°.
        float h = 2.5f + 3f * (1f - strength); // the ring widens as it fades
        BufferBuilder b = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        for (int i = 0; i < segs; i++) {
            float a0 = Mth.TWO_PI * i / segs;
            float a1 = Mth.TWO_PI * (i + 1) / segs;
            // the violet band below the line
            band(b, m, a0, a1, el - h, el - h, el, el, violet, violet, 0f, 0f, strength, strength);
            // the white band above it, twice as tall, fading upward
            band(b, m, a0, a1, el, el, el + h * 2f, el + h * 2f, white, white, strength, strength, 0f, 0f);
        }
        MeshDraw.draw(b);
    }

    private static void skyBeam(Matrix4f m, float az, float strength, float t, boolean low) {
        float[] c = hue(t * 0.01f + 0.75f, 0.35f);
        // This is a half-width in azimuth radians; about 1°, breathing by ±25% unless low.
        float w = (low ? 1.2f : 1f + 0.25f * Mth.sin(t * 0.7f)) * (float) Math.toRadians(1.0); // half-width of about a degree, in radians
        BufferBuilder b = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        int steps = 24;
        for (int k = 0; k < steps; k++) {
            // Runs from 4° below the horizon up to 89°, in 24 steps of 3.875°.
            float e0 = (float) Math.toRadians(-4.0 + 93.0 * k / steps);
            float e1 = (float) Math.toRadians(-4.0 + 93.0 * (k + 1) / steps);
            // a narrow core and, unless low, a wider faint shell
            for (int layer = 0; layer < (low ? 1 : 2); layer++) {
                float ww = w * (layer == 0 ? 1f : 3f);
                float a = strength * (layer == 0 ? 0.95f : 0.35f);
                // Dividing by cos(elevation) keeps the on-screen width roughly steady toward the
                // zenith, since azimuth lines converge there; the 0.05 floor caps the spread at
                // 20×.
                float w0 = ww / Math.max(0.05f, Mth.cos(e0));
                float w1 = ww / Math.max(0.05f, Mth.cos(e1));
                point(b, m, az - w0, e0, c, a);
                point(b, m, az + w0, e0, c, a);
                point(b, m, az + w1, e1, c, a);
                point(b, m, az - w1, e1, c, a);
            }
        }
        MeshDraw.draw(b);
    }

    /** A widening fan of light at the zenith: bright at the center, fading to a hue-cycling rim. */
    private static void burst(Matrix4f m, float strength, float t, boolean low) {
        int segs = low ? 24 : 64;
        // The radius grows by 0.25 per tick from 4 and stops at 34 by tick 120.
        float radius = 4f + Math.min(30f, t * 0.25f);
        float[] core = {1f, 0.95f, 1f};
        BufferBuilder b = Tesselator.getInstance().begin(
                VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
        float top = 100f;
        for (int i = 0; i < segs; i++) {
            float a0 = Mth.TWO_PI * i / segs;
            float a1 = Mth.TWO_PI * (i + 1) / segs;
            float r0 = radius * (low ? 1f : 0.85f + 0.15f * Mth.sin(a0 * 9f + t * 0.5f));
            float r1 = radius * (low ? 1f : 0.85f + 0.15f * Mth.sin(a1 * 9f + t * 0.5f));
            float[] rim = hue(a0 / Mth.TWO_PI + t * 0.005f, 0.6f);
            b.addVertex(m, 0f, top, 0f).setColor(core[0], core[1], core[2], strength);
            // The rim vertices are set 0.5 below the apex, so the fan is a very flat cone; rim
            // alpha 0 makes the color fade outward.
            b.addVertex(m, Mth.cos(a0) * r0, top - 0.5f, Mth.sin(a0) * r0).setColor(rim[0], rim[1], rim[2], 0f);
            b.addVertex(m, Mth.cos(a1) * r1, top - 0.5f, Mth.sin(a1) * r1).setColor(rim[0], rim[1], rim[2], 0f);
        }
        MeshDraw.draw(b);
    }

    /** One sky quad between two azimuths and two elevation bounds (degrees), each corner with
     *  its own color and alpha. Elevations are kept just off the poles. */
    private static void band(BufferBuilder b, Matrix4f m, float a0, float a1,
                             float lo0, float lo1, float hi0, float hi1,
                             float[] c0, float[] c1, float gLo0, float gLo1, float gHi0, float gHi1) {
        // Clamping to ±89.9° keeps a vertex off the poles, where every azimuth meets at one point.
        point(b, m, a0, (float) Math.toRadians(Mth.clamp(lo0, -89.9f, 89.9f)), c0, gLo0);
        point(b, m, a1, (float) Math.toRadians(Mth.clamp(lo1, -89.9f, 89.9f)), c1, gLo1);
        point(b, m, a1, (float) Math.toRadians(Mth.clamp(hi1, -89.9f, 89.9f)), c1, gHi1);
        point(b, m, a0, (float) Math.toRadians(Mth.clamp(hi0, -89.9f, 89.9f)), c0, gHi0);
    }

    private static void point(BufferBuilder b, Matrix4f m, float az, float el, float[] c, float a) {
        Vector3f p = SkyDraw.dir(az, el).mul(98f);
        b.addVertex(m, p.x, p.y, p.z).setColor(c[0], c[1], c[2], a);
    }

    private static float[] rgb(int c) {
        return new float[] { ((c >> 16) & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f, (c & 0xFF) / 255f };
    }

    private static float[] hue(float h, float s) {
        // The double modulo wraps negative hues into [0, 1); for example, -0.25 becomes 0.75.
        return rgb(Mth.hsvToRgb(((h % 1f) + 1f) % 1f, s, 1f));
    }

    // --- the beam in the world ------------------------------------------------------------------

    /** The beam rising from the origin, drawn as nested glowing prisms up to 1400 blocks high. */
    private static void worldBeam(RenderLevelStageEvent event, net.minecraft.client.Minecraft mc, float t) {
        float strength = beam(t);
        if (strength <= 0) return;
        Vec3 cam = event.getCamera().getPosition();
        PoseStack pose = new PoseStack();
        // The event's model-view is copied so the pose does not share that matrix.
        pose.mulPose(new Matrix4f(event.getModelViewMatrix()));
        // the pose already carries the view, so the shared model-view is cleared while drawing
        Matrix4fStack mv = RenderSystem.getModelViewStack();
        mv.pushMatrix();
        // Without clearing it, the view transform would be applied twice: once through the pose
        // and once through the shared stack.
        mv.identity();
        RenderSystem.applyModelViewMatrix();
        MultiBufferSource.BufferSource buffer = mc.renderBuffers().bufferSource();
        try {
            Matrix4f m = pose.last().pose();
            // Positions are relative to the camera in float, which avoids precision loss at large
            // world coordinates.
            float x = (float) (origin.x - cam.x);
            float y0 = (float) (origin.y - cam.y);
            float z = (float) (origin.z - cam.z);
            // The beam climbs with strength, reaching its full 1400 blocks at tick 12.
            float y1 = y0 + 1400f * strength;
            boolean low = LowPerf.on();
            float[] c = hue(t * 0.01f + 0.75f, 0.35f);
            VertexConsumer vc = buffer.getBuffer(RenderType.lightning());
            float pulse = low ? 1f : 1f + 0.15f * Mth.sin(t * 0.9f);
            prism(vc, m, x, y0, y1, z, 0.55f * pulse, 1f, 1f, 1f, 0.95f * strength);
            if (!low) {
                prism(vc, m, x, y0, y1, z, 1.6f * pulse, c[0], c[1], c[2], 0.45f * strength);
                prism(vc, m, x, y0, y1, z, 3.6f * pulse, c[0] * 0.7f, c[1] * 0.5f, c[2], 0.18f * strength);
            } else {
                prism(vc, m, x, y0, y1, z, 2f, c[0], c[1], c[2], 0.35f * strength);
            }
            // The batch is drawn right away, while the cleared model-view is still in place.
            buffer.endBatch(RenderType.lightning());
        } finally {
            // The finally block restores the shared stack even if drawing throws.
            mv.popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }

    /** An open eight-sided tube from y0 to y1 around (x, z), dimmer at the top. */
    private static void prism(VertexConsumer vc, Matrix4f m, float x, float y0, float y1, float z,
                              float r, float red, float green, float blue, float a) {
        for (int i = 0; i < 8; i++) {
            float a0 = Mth.TWO_PI * i / 8f;
            float a1 = Mth.TWO_PI * (i + 1) / 8f;
            float x0 = x + Mth.cos(a0) * r, z0 = z + Mth.sin(a0) * r;
            float x1 = x + Mth.cos(a1) * r, z1 = z + Mth.sin(a1) * r;
            vc.addVertex(m, x0, y0, z0).setColor(red, green, blue, a);
            vc.addVertex(m, x1, y0, z1).setColor(red, green, blue, a);
            vc.addVertex(m, x1, y1, z1).setColor(red, green, blue, a * 0.6f);
            vc.addVertex(m, x0, y1, z0).setColor(red, green, blue, a * 0.6f);
        }
    }

    // --- fog and camera -------------------------------------------------------------------------

    @SubscribeEvent
    public static void onFog(ViewportEvent.ComputeFogColor event) {
        if (!active) return;
        float t = time((float) event.getPartialTick());
        float k = veil(t) * 0.65f;
        if (k <= 0) return;
        event.setRed(Mth.lerp(k, event.getRed(), 0.16f));
        event.setGreen(Mth.lerp(k, event.getGreen(), 0.05f));
        event.setBlue(Mth.lerp(k, event.getBlue(), 0.30f));
    }

    private static final int[] IMPACTS = {20, 80};
    private static final int IMPACT_WIDTH = 30;

    /** Shakes the camera: a fading jolt at each impact tick (harder at 80), and a light steady
     *  tremor after tick 30. Weaker in low-performance mode. */
    @SubscribeEvent
    public static void onAngles(ViewportEvent.ComputeCameraAngles event) {
        if (!active) return;
        float t = time((float) event.getPartialTick());
        float s = 0f;
        for (int at : IMPACTS) {
            float u = (t - at) / IMPACT_WIDTH;
            // Overlapping impacts keep the stronger one instead of adding together; the second
            // impact peaks 30% harder.
            if (u >= 0f && u < 1f) s = Math.max(s, (1f - u) * (at == 80 ? 1.3f : 1f));
        }
        // After tick 30 the shake never drops below 0.18, so the tremor continues under the fading
        // jolts.
        if (t > 30f) s = Math.max(s, 0.18f);
        if (s <= 0) return;
        float amp = s * (LowPerf.on() ? 0.9f : 1.8f);
        // Mixing sines of unrelated frequencies keeps the shake from looking periodic.
        event.setPitch(event.getPitch() + (Mth.sin(t * 2.3f) * 0.6f + Mth.sin(t * 3.7f + 1.3f) * 0.4f) * amp);
        event.setYaw(event.getYaw() + (Mth.sin(t * 2.9f + 0.4f) * 0.5f + Mth.sin(t * 4.1f) * 0.3f) * amp);
        event.setRoll(event.getRoll() + Mth.sin(t * 1.9f + 2.0f) * 0.6f * amp);
    }

    /** A pale flash over the whole screen, building up from tick 150. */
    @SubscribeEvent
    public static void onGui(RenderGuiEvent.Post event) {
        if (!active) return;
        float f = flash(time(net.minecraft.client.Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false)));
        // Squaring makes the flash ramp slowly at first and then fast; for example, f = 0.5 gives
        // alpha 63.
        int alpha = (int) (f * f * 255f);
        if (alpha > 0) {
            var g = event.getGuiGraphics();
            // Alpha goes in the top byte of ARGB over a fixed pale RGB.
            g.fill(0, 0, g.guiWidth(), g.guiHeight(), (alpha << 24) | 0xF4EEFF);
        }
    }
}
