package com.melmelix.flashback.hellfire.finale.client;

import com.melmelix.client.MeshDraw;
import com.melmelix.client.SkyDraw;
import com.melmelix.flashback.hellfire.story.StoryNet;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The Finale's sky. {@link StoryNet#clientMood} picks a mood row, and the colours,
 * fog and light values ease toward it rather than cutting. Outside the mood range
 * the vanilla sky stands.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class FinaleSky {

    private FinaleSky() {
    }

    /** Story moods handled by this sky, as values of {@link StoryNet#clientMood}. */
    public static final int DAWN = 20;
    public static final int DUSK = 21;
    public static final int SWAMP = 22;
    public static final int NIGHT = 23;
    public static final int ASCENSION = 24;
    public static final int LEGION = 25;
    public static final int DAYBREAK = 26;
    public static final int BLACK = 27;

    /**
     * Per mood: sky zenith/horizon/below (r,g,b), fog start/end, lightmap darkness,
     * sky tint rgb, star alpha, fire-body amount, fire redness (0 violet to 1 red),
     * ember amount.
     */
    private static final float[][] MOODS = {
            // DAWN
            {0.62f, 0.56f, 0.50f, 0.30f, 0.36f, 0.48f, 0.40f, 0.36f, 0.34f, 50f, 230f, 0.22f,
                    1.02f, 0.98f, 0.95f, 0.00f, 0.00f, 0.00f, 0.00f},
            // DUSK: faint stars and some embers.
            {0.56f, 0.36f, 0.26f, 0.14f, 0.14f, 0.26f, 0.22f, 0.16f, 0.16f, 40f, 200f, 0.50f,
                    1.06f, 0.88f, 0.86f, 0.20f, 0.00f, 0.00f, 0.25f},
            // SWAMP: close fog, no stars.
            {0.17f, 0.21f, 0.20f, 0.05f, 0.07f, 0.09f, 0.08f, 0.10f, 0.10f, 2f, 40f, 0.72f,
                    0.84f, 0.98f, 0.96f, 0.00f, 0.00f, 0.00f, 0.00f},
            // NIGHT: stars and full embers.
            {0.075f, 0.085f, 0.150f, 0.012f, 0.014f, 0.035f, 0.030f, 0.035f, 0.060f, 36f, 250f,
                    0.79f, 0.70f, 0.84f, 1.22f, 0.22f, 0.00f, 0.00f, 1.00f},
            // ASCENSION: a violet fire body with embers.
            {0.20f, 0.07f, 0.24f, 0.04f, 0.01f, 0.07f, 0.08f, 0.03f, 0.10f, 26f, 150f, 0.74f,
                    0.98f, 0.80f, 1.14f, 0.20f, 0.70f, 0.00f, 0.30f},
            // LEGION: a full red fire body, no stars.
            {0.42f, 0.08f, 0.06f, 0.07f, 0.01f, 0.03f, 0.14f, 0.03f, 0.03f, 22f, 130f, 0.70f,
                    1.16f, 0.76f, 0.76f, 0.00f, 1.00f, 1.00f, 0.00f},
            // DAYBREAK: faint stars, no embers.
            {0.66f, 0.50f, 0.42f, 0.20f, 0.24f, 0.40f, 0.34f, 0.28f, 0.28f, 40f, 220f, 0.42f,
                    1.04f, 0.95f, 0.92f, 0.15f, 0.00f, 0.00f, 0.00f},
            // BLACK: everything off, fog right at the camera.
            {0.00f, 0.00f, 0.00f, 0.00f, 0.00f, 0.00f, 0.00f, 0.00f, 0.00f, 0.5f, 6f, 0.96f,
                    0.8f, 0.8f, 0.9f, 0.00f, 0.00f, 0.00f, 0.00f},
    };

    /**
     * Starts at NIGHT's row but is overwritten on the first tick with a mood, because primed is
     * false.
     */
    private static final float[] NOW = MOODS[NIGHT - DAWN].clone();
    private static boolean primed;
    private static float spin;

    /** A row applies while the story names one; everywhere else the sky is the game's. */
    public static boolean on() {
        int m = StoryNet.clientMood;
        // Moods 20 to 27 map to rows 0 to 7; any other value leaves the vanilla sky.
        return m >= DAWN && m < DAWN + MOODS.length;
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        if (!on()) {
            // Clearing primed makes the next mood snap straight to its row instead of easing from
            // the last one left.
            primed = false;
            return;
        }
        if (Minecraft.getInstance().isPaused()) {
            // Paused ticks freeze both the easing and the ring spin.
            return;
        }
        float[] t = MOODS[StoryNet.clientMood - DAWN];
        if (!primed) {
            System.arraycopy(t, 0, NOW, 0, t.length);
            primed = true;
        }
        for (int i = 0; i < NOW.length; i++) {
            // Each tick closes 3.5% of the gap, so about 20 ticks close half of it and about 130
            // close 99%.
            NOW[i] += (t[i] - NOW[i]) * 0.035f;
        }
        // Unbounded, but only used as an angle inside cos and sin.
        spin += 0.004f;
    }

    /** Sky band colours (zenith, horizon, below). */
    public static float[][] colours() {
        return new float[][]{{NOW[0], NOW[1], NOW[2]}, {NOW[3], NOW[4], NOW[5]},
                {NOW[6], NOW[7], NOW[8]}};
    }

    /** Fog start and end. */
    public static float[] fog() {
        return new float[]{NOW[9], NOW[10]};
    }

    /**
     * Blend a lightmap sample toward the mood. The darkness factor drains light where
     * skylight is high and blocklight low, and the mood's tint is applied the same way;
     * with {@code shaderClock} set the darkening is skipped.
     */
    public static void lightmap(int pixelX, int pixelY, Vector3f colors,
                                boolean shaderClock) {
        // Lightmap coordinates run 0 to 15; 15 maps to 1.
        float sky = pixelY / 15f;
        float block = pixelX / 15f;
        float dark = shaderClock ? 0f : NOW[11];
        // Full only at skylight 15 and blocklight 0; torchlight keeps its colour. Example: dark
        // 0.79 at sky 1, block 0 leaves red and green at 21% and blue at about 33%.
        float k = dark * sky * (1f - block);
        float r = colors.x * (1f - k);
        float g = colors.y * (1f - k);
        // Blue drains at 85% of the rate so dark areas lean blue.
        float b = colors.z * (1f - k * 0.85f);
        float tint = sky * (1f - block);
        r = Mth.clamp(r * Mth.lerp(tint, 1f, NOW[12]), 0f, 1f);
        g = Mth.clamp(g * Mth.lerp(tint, 1f, NOW[13]), 0f, 1f);
        // A small blue lift keeps skylit areas from going fully black under heavy darkness.
        b = Mth.clamp(b * Mth.lerp(tint, 1f, NOW[14]) + 0.02f * dark * sky, 0f, 1f);
        colors.set(r, g, b);
    }

    /** The time of day a mood wants. */
    public static long time(int mood) {
        // Values follow the vanilla 24000-tick day; every mood but DAWN, DUSK and DAYBREAK gets
        // 18000.
        return switch (mood) {
            case DAWN -> 23200L;
            case DUSK -> 12700L;
            case DAYBREAK -> 23600L;
            default -> 18000L;
        };
    }

    /** A glowing band around the horizon, brightest toward azimuth pi. */
    private static void ember(Matrix4f m, float k) {
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR);
        int seg = 48;
        // The last elevation is pi/8, 22.5 degrees; its alpha of 0 lets the band fade into the
        // plain sky at the top edge.
        float[] elev = {0f, 0.075f, 0.20f, 0.3926991f};
        // seg + 1 columns so the last quad's right edge at 2 pi has its own colour entry equal to
        // azimuth 0.
        float[][][] col = new float[seg + 1][elev.length][];
        for (int i = 0; i <= seg; i++) {
            float az = Mth.TWO_PI * i / seg;
            // The cosine of half the offset from pi squares to 1 at pi and 0 at azimuth 0, so the
            // glow runs from 0.35 to full weight around the horizon.
            float toward = Mth.cos((az - Mth.PI) * 0.5f);
            float w = k * (0.35f + 0.65f * toward * toward)
                    * (0.6f + 0.4f * Mth.sin(az * 7f + 1.3f) * Mth.sin(az * 3f));
            for (int e = 0; e < elev.length; e++) {
                // The square root of the elevation fraction blends zenith into horizon colour, so
                // elevation 0 uses NOW[0..2] and pi/2 would give NOW[3..5].
                float t = (float) Math.sqrt(elev[e] / (Mth.HALF_PI));
                float r = NOW[0] + (NOW[3] - NOW[0]) * t;
                float g = NOW[1] + (NOW[4] - NOW[1]) * t;
                float bl = NOW[2] + (NOW[5] - NOW[2]) * t;
                float a = e == 0 ? 0.45f : e == 1 ? 1f : e == 2 ? 0.50f : 0f;
                // Mostly red is added; each channel is capped at 1.
                col[i][e] = new float[]{Math.min(1f, r + 0.36f * w * a),
                        Math.min(1f, g + 0.04f * w * a), Math.min(1f, bl + 0.025f * w * a)};
            }
        }
        // Radius 99 sits just inside the fire discs at 95 to 97 units.
        float rad = 99f;
        for (int i = 0; i < seg; i++) {
            float azStart = Mth.TWO_PI * i / seg;
            float azEnd = Mth.TWO_PI * (i + 1) / seg;
            for (int e = 0; e < elev.length - 1; e++) {
                Vector3f pointA = SkyDraw.dir(azStart, elev[e]).mul(rad);
                Vector3f pointB = SkyDraw.dir(azEnd, elev[e]).mul(rad);
                Vector3f pointC = SkyDraw.dir(azEnd, elev[e + 1]).mul(rad);
                Vector3f pointD = SkyDraw.dir(azStart, elev[e + 1]).mul(rad);
                float[] colorA = col[i][e];
                float[] colorB = col[i + 1][e];
                float[] colorC = col[i + 1][e + 1];
                float[] colorD = col[i][e + 1];
                b.addVertex(m, pointA.x, pointA.y, pointA.z).setColor(colorA[0], colorA[1],
                        colorA[2], 1f);
                b.addVertex(m, pointB.x, pointB.y, pointB.z).setColor(colorB[0], colorB[1],
                        colorB[2], 1f);
                b.addVertex(m, pointC.x, pointC.y, pointC.z).setColor(colorC[0], colorC[1],
                        colorC[2], 1f);
                b.addVertex(m, pointD.x, pointD.y, pointD.z).setColor(colorD[0], colorD[1],
                        colorD[2], 1f);
            }
        }
        MeshDraw.draw(b);
    }

    /**
     * Draw the mood sky: stars, horizon embers and the fire body with its rings of
     * dots, each only when the mood has enough of it.
     */
    public static void sky(Matrix4f m, float[][] stars) {
        // Below 0.03 a layer is skipped, so a fading mood drops it once nearly invisible.
        if (NOW[15] > 0.03f) {
            SkyDraw.stars(m, stars, NOW[15]);
        }
        if (NOW[18] > 0.03f) {
            ember(m, NOW[18]);
        }
        float w = NOW[16];
        if (w > 0.03f) {
            float red = NOW[17];
            // Two rings of dots turn slowly around the body, in opposite directions.
            Vector3f c = SkyDraw.dir(Mth.PI, 0.72f);
            float[] outer = {Mth.lerp(red, 0.34f, 0.6f) * w, Mth.lerp(red, 0.12f, 0.1f) * w,
                    Mth.lerp(red, 0.5f, 0.08f) * w};
            float[] mid = {Mth.lerp(red, 0.6f, 0.95f) * w, Mth.lerp(red, 0.32f, 0.3f) * w,
                    Mth.lerp(red, 0.9f, 0.2f) * w};
            float[] core = {w, Mth.lerp(red, 0.86f, 0.8f) * w,
                    Mth.lerp(red, 1f, 0.7f) * w};
            // Discs go back to front by distance, 97, 96, 95.5, 95, so the core draws over the
            // rings and outer glow.
            SkyDraw.disc(m, new Vector3f(c).mul(97f), 30f, outer);
            for (int ring = 0; ring < 2; ring++) {
                int n = ring == 0 ? 7 : 11;
                float rad = ring == 0 ? 0.16f : 0.27f;
                for (int i = 0; i < n; i++) {
                    float a = i * Mth.TWO_PI / n
                            + spin * (ring == 0 ? 1f : -0.6f);
                    // Azimuth spread is 1.25 times elevation spread, making each ring oval.
                    Vector3f p = SkyDraw.dir(Mth.PI + Mth.cos(a) * rad * 1.25f,
                            0.72f + Mth.sin(a) * rad);
                    SkyDraw.disc(m, p.mul(96f), ring == 0 ? 4.5f : 3f,
                            ring == 0 ? mid : outer);
                }
            }
            SkyDraw.disc(m, new Vector3f(c).mul(95.5f), 14f, mid);
            SkyDraw.disc(m, new Vector3f(c).mul(95f), 6f, core);
        }
    }
}
