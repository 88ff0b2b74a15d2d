package com.melmelix.space.planet.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LowPerf;
import com.melmelix.client.MeshDraw;
import com.melmelix.space.SpaceSystem;
import com.melmelix.space.client.SpaceSkyRenderer;
import com.melmelix.space.planet.PlanetPhysics;
import com.melmelix.space.planet.Planets;
import com.melmelix.space.transfer.SpaceTransfer;
import com.melmelix.space.transfer.client.HighAltitudeSky;
import com.melmelix.world.asgard.gen.Noise;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Sky effects for the planet dimensions.
 *
 *   - AIRLESS bodies: the space sky (stars, bodies) seen from the body's orbital
 *     position, tilted toward its anchor.
 *   - GAS giants: a gradient dome coloured by latitude bands, plus horizontal
 *     cloud decks at 820/560/300, fading into space at high altitude, with
 *     depth-dependent fog and client-side lightning.
 *   - VENUS: a gradient dome and thick haze.
 *
 * Other bodies keep the vanilla sky.
 */
public class PlanetSky extends DimensionSpecialEffects {

    final SpaceSystem.Body body;

    PlanetSky(SpaceSystem.Body body, float cloudLevel, SkyType skyType) {
        super(cloudLevel, true, skyType, false, false);
        this.body = body;
    }

    static boolean airless(SpaceSystem.Body b) {
        return !Planets.hasSky(b);
    }

    static boolean gas(SpaceSystem.Body b) {
        return Planets.kind(b) == Planets.Kind.GAS;
    }

    /**
     * True when this class draws the whole sky and sets the fog colour itself;
     * vanilla clouds are skipped for these bodies.
     */
    static boolean custom(SpaceSystem.Body b) {
        return airless(b) || gas(b) || b == SpaceSystem.Body.VENUS;
    }

    @Override
    public Vec3 getBrightnessDependentFogColor(Vec3 daylightColour, float brightness) {
        // Custom skies keep the fog colour as given; the rest dim it with brightness.
        if (airless(body)) return Vec3.ZERO;
        // Returned unchanged, so onFogColor's horizon colour is not dimmed a second time.
        if (custom(body)) return daylightColour;
        return daylightColour.multiply(brightness * 0.94f + 0.06f, brightness * 0.94f + 0.06f,
                brightness * 0.91f + 0.09f);
    }

    @Override
    public boolean isFoggyAt(int cx, int cz) {
        return false;
    }

    @Override
    public float[] getSunriseColor(float dayTime, float partialTicks) {
        // Custom skies have no sunrise glow.
        return custom(body) ? null : super.getSunriseColor(dayTime, partialTicks);
    }

    @Override
    public boolean renderSky(ClientLevel level, int ticks, float partialTick, Matrix4f modelView,
            Camera camera, Matrix4f projection, boolean foggy, Runnable blockedBreakFram) {
        if (!custom(body)) return false;
        double time = level.getGameTime() + partialTick;
        Vec3 cam = camera.getPosition();

        if (airless(body)) {
            PoseStack pose = new PoseStack();
            pose.mulPose(modelView);
            pose.mulPose(lift(body, time));
            SpaceSkyRenderer.render(pose, camera, partialTick, 1f, SpaceSystem.position(body, time));
            return true;
        }

        // Gas/venus: gradient dome; gas giants add the space sky and weather decks.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

        float[][] sky = colours(body, cam.x, cam.y, cam.z, level.getSkyDarken(partialTick)); // zenith, horizon, below
        dome(modelView, sky[0], sky[1], sky[2]);
        if (gas(body)) {
            float space = HighAltitudeSky.spaceFade(cam.y) * 0.6f
                    + Mth.clamp((float) (cam.y - 820.0) / 160.0f, 0f, 0.4f);
            if (space > 0.01f) {
                // High up: stars show through the sky.
                PoseStack starPose = new PoseStack();
                starPose.mulPose(modelView);
                SpaceSkyRenderer.render(starPose, camera, partialTick, Math.min(1f, space),
                        SpaceTransfer.spacePoint(body, cam.x, cam.y, cam.z, time));
                // The stars' pass may change render state; decks need blending again.
                RenderSystem.depthMask(false);
                RenderSystem.disableCull();
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
            }
            decks(modelView, body, cam, time);
        }

        // Restore vanilla sky state for the rest of the frame.
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.depthMask(true);
        return true;
    }

    @Override
    public boolean renderClouds(ClientLevel level, int ticks, float partialTick, PoseStack poseStack,
            double camX, double camY, double camZ, Matrix4f modelViewMatrix, Matrix4f projectionMatrix) {
        // Returning true tells the renderer the clouds are handled, which suppresses vanilla
        // clouds.
        return custom(body); // custom skies never show vanilla's clouds
    }

    @Override
    public boolean renderSnowAndRain(ClientLevel level, int ticks, float partialTick, LightTexture lightTexture,
            double x, double y, double z) {
        return true; // vanilla rain and snow are never drawn
    }

    // Vanilla rain particles and sounds are suppressed.
    @Override
    public boolean tickRain(ClientLevel level, int ticks, Camera camera) {
        return true;
    }

    // The body the sky tilts toward: a moon's parent, otherwise the sun.
    static SpaceSystem.Body anchor(SpaceSystem.Body b) {
        return b.isMoon() ? b.parent : SpaceSystem.Body.SUN;
    }

    /**
     * The space sky's tilt: rotates about the horizontal axis perpendicular to the
     * anchor's bearing so the anchor's elevation becomes 30° plus 0.4× its true
     * elevation, clamped to [15°, 50°].
     */
    static Quaternionf lift(SpaceSystem.Body b, double time) {
        // Vector from this body to its anchor; only its bearing and elevation matter here, not its
        // length.
        Vec3 rel = SpaceSystem.position(anchor(b), time).subtract(SpaceSystem.position(b, time));
        double horizontal = Math.sqrt(rel.x * rel.x + rel.z * rel.z);
        // With the anchor straight above or below there is no horizontal bearing to build the tilt
        // axis from, so the sky is left untilted.
        if (horizontal < 1e-6) return new Quaternionf();
        double elevation = Math.atan2(rel.y, horizontal);
        // Example: a true elevation of 10° gives 30° + 4° = 34°; a true elevation of -60° gives
        // 6°, which is clamped up to 15°.
        double tilt = Mth.clamp(Math.toRadians(30.0) + 0.4 * elevation,
                Math.toRadians(15.0), Math.toRadians(50.0));
        // A horizontal unit vector perpendicular to the anchor's bearing (x, z), so rotating about
        // it changes only the anchor's elevation.
        Vector3f axis = new Vector3f(
                (float) (-rel.z / horizontal), 0f, (float) (rel.x / horizontal));
        // Rotates by the difference, so the anchor lands at the clamped tilt rather than being
        // tilted by it.
        return new Quaternionf().rotateAxis((float) (tilt - elevation), axis);
    }

    private static float[] lerp(float[] a, float[] b, float t) {
        t = Mth.clamp(t, 0f, 1f);
        return new float[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t};
    }

    private static float[] rgb(int hex) {
        return new float[]{((hex >> 16) & 0xFF) / 255f, ((hex >> 8) & 0xFF) / 255f, (hex & 0xFF) / 255f};
    }

    private static float[] scale(float[] c, float k) {
        return new float[]{c[0] * k, c[1] * k, c[2] * k};
    }

    /**
     * Band colour at a position, shared by the dome and the decks: alternating
     * stripes 180 blocks wide along z, blended toward the other colour at the
     * stripe edges, and tinted where a storm is.
     */
    static float[] band(SpaceSystem.Body b, double x, double z) {
        int[] palette = switch (b) {
            case JUPITER -> new int[]{0xEEDCB8, 0xB8805A};
            case SATURN -> new int[]{0xEAD8A0, 0xC8A870};
            default -> new int[]{0xA8DCE2, 0x86C4CE};
        };
        // Each stripe spans 180 blocks of z; cell is the fraction 0..1 across the current stripe,
        // and stays in that range for negative z because floor is used.
        double lat = z / 180.0;
        double cell = lat - Math.floor(lat);
        // Even stripe indices take the first palette colour, odd ones the second; for example z =
        // -10 falls in stripe -1 and takes the second.
        boolean dark = ((int) Math.floor(lat) & 1) == 0;
        float[] c = rgb(dark ? palette[0] : palette[1]);
        // 0 at both stripe edges and 1 at the centre; at the edges the weight is 0.55, so the
        // colour is only 55% of the way to its own hue.
        float mix = (float) Math.sin(cell * Math.PI); // stripe edge → centre
        c = lerp(rgb(dark ? palette[1] : palette[0]), c, 0.55f + 0.45f * mix);
        double storm = PlanetPhysics.storm(b, x, z);
        // Storm strength is scaled by 2.2, so the storm tint is at full strength once storm
        // reaches about 0.45.
        if (storm > 0) c = lerp(c, rgb(0xC0583A), (float) Math.min(1.0, storm * 2.2));
        return c;
    }

    /** Zenith, horizon and below-horizon colours. */
    static float[][] colours(SpaceSystem.Body b, double x, double y, double z, float daylight) {
        if (b == SpaceSystem.Body.VENUS) {
            float k = 0.25f + 0.75f * daylight; // night still glows
            float[] horizon = scale(rgb(0xF0B060), k);
            float[] zenith = scale(rgb(0xD08A3C), k);
            return new float[][]{zenith, horizon, scale(horizon, 0.8f)};
        }
        float[] band = band(b, x, z);
        float boom = Lightning.flash;
        float[] zenith, horizon;
        if (y > 820) {
            // Fades to near-black space over the 160 blocks above the top deck, reaching full fade
            // at y = 980.
            float fade = Mth.clamp((float) (y - 820.0) / 160.0f, 0f, 1f);
            zenith = lerp(scale(band, 0.75f), new float[]{0.02f, 0.03f, 0.08f}, fade);
            horizon = lerp(band, scale(band, 0.6f), fade);
        } else if (y > 560) {                  // between the top decks
            // Goes from 0.95 of the band just above the 560 deck to 0.75 just below the 820 deck;
            // at y = 690 it is about 0.85.
            zenith = lerp(scale(band, 0.95f), scale(band, 0.75f), (float) (y - 560.0) / 260.0f);
            horizon = band;
        } else if (y > 300) {                  // between the lower decks
            float t = (float) (560.0 - y) / 260.0f;
            zenith = lerp(scale(band, 0.8f), scale(band, 0.45f), t);
            horizon = lerp(scale(band, 0.9f), scale(band, 0.5f), t);
        } else {                               // the soup
            // Below 300 the colours sink toward the body's sea colour over 250 blocks; from y = 50
            // down they are fully the sea colour.
            float t = Mth.clamp((float) (300.0 - y) / 250.0f, 0f, 1f);
            float[] sea = switch (b) {
                case URANUS -> rgb(0x18383E);
                case SATURN -> rgb(0x3A2C18);
                default -> rgb(0x3A1C12);
            };
            zenith = lerp(scale(band, 0.45f), sea, t);
            horizon = lerp(scale(band, 0.5f), scale(sea, 1.2f), t);
        }
        // Lightning is read from the shared flash value, so the dome and the fog colour brighten
        // together.
        if (boom > 0) {
            zenith = lerp(zenith, new float[]{0.95f, 0.95f, 1f}, boom * 0.6f);
            horizon = lerp(horizon, new float[]{0.95f, 0.95f, 1f}, boom * 0.5f);
        }
        return new float[][]{zenith, horizon, scale(horizon, 0.75f)};
    }

    // Dome: a gradient shell of radius 80 around the camera, coloured by elevation.
    private static void dome(Matrix4f m, float[] zenith, float[] horizon, float[] below) {
        boolean low = LowPerf.on();
        int segments = low ? 16 : 40;
        // Ring elevations in radians, from straight down to straight up.
        float[] lat = {-(float) Math.PI / 2f, -0.3f, -0.05f, 0f, 0.12f, 0.35f, 0.7f, (float) Math.PI / 2f};
        float[][] col = new float[lat.length][];
        for (int i = 0; i < lat.length; i++) {
            float a = lat[i];
            // Below the horizon the colour reaches the below colour at -0.3 rad and then stays
            // there, since lerp clamps t. Above it, the 0.6 power pulls the colour toward the
            // zenith quickly; at 0.12 rad the weight is already about 0.28.
            col[i] = a < 0f ? lerp(horizon, below, -a / 0.3f)
                    : lerp(horizon, zenith, (float) Math.pow(Math.sin(a), 0.6));
        }
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder buf = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        float r = 80f;
        for (int ring = 0; ring + 1 < lat.length; ring++) {
            float a0 = lat[ring], a1 = lat[ring + 1];
            float[] c0 = col[ring], c1 = col[ring + 1];
            float y0 = Mth.sin(a0) * r, h0 = Mth.cos(a0) * r;
            float y1 = Mth.sin(a1) * r, h1 = Mth.cos(a1) * r;
            for (int i = 0; i < segments; i++) {
                float t0 = (float) (Math.PI * 2) * i / segments;
                float t1 = (float) (Math.PI * 2) * (i + 1) / segments;
                float s0 = Mth.sin(t0), k0 = Mth.cos(t0);
                float s1 = Mth.sin(t1), k1 = Mth.cos(t1);
                // Each quad is wound the same way for every ring; culling is disabled by the
                // caller, so the inside of the shell is visible.
                buf.addVertex(m, h0 * s0, y0, -h0 * k0).setColor(c0[0], c0[1], c0[2], 1f);
                buf.addVertex(m, h0 * s1, y0, -h0 * k1).setColor(c0[0], c0[1], c0[2], 1f);
                buf.addVertex(m, h1 * s1, y1, -h1 * k1).setColor(c1[0], c1[1], c1[2], 1f);
                buf.addVertex(m, h1 * s0, y1, -h1 * k0).setColor(c1[0], c1[1], c1[2], 1f);
            }
        }
        MeshDraw.draw(buf);
    }

    // Weather decks: horizontal cloud layers at fixed heights, built as rings
    // around the camera and projected onto a shell of radius 50. Cover is FBM
    // noise drifting with the wind; colour follows the bands, alpha fades toward
    // the horizon and lightning brightens them.
    static final double[] DECK_Y = {820, 560, 300};
    private static final float[] DECK_A = {0.45f, 0.9f, 0.92f};
    private static final float[] DECK_SHADE = {1.08f, 1.0f, 0.62f};

    private static void decks(Matrix4f m, SpaceSystem.Body b, Vec3 eye, double time) {
        boolean low = LowPerf.on();
        int rings = low ? 10 : 18;   // radial rings, dense near the camera
        int segments = low ? 20 : 40;
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder buf = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        // Back to front: the deck farthest in height is drawn first so alpha stacks correctly.
        Integer[] order = {0, 1, 2};
        // Sorts by descending distance from the eye height, so the nearest deck is drawn last and
        // blends over the others.
        Arrays.sort(order, (p, q) -> Double.compare(
                Math.abs(DECK_Y[q] - eye.y), Math.abs(DECK_Y[p] - eye.y)));
        float boom = Lightning.flash;
        for (int di : order) {
            double dh = DECK_Y[di] - eye.y;
            // A deck within 6 blocks of the eye is skipped; with dh near 0 every ring radius is
            // near 0, and its projection onto the shell would collapse.
            if (Math.abs(dh) < 6) continue; // you'd be standing in it
            for (int ring = 0; ring < rings; ring++) {
                double r0 = ring(ring, rings, dh), r1 = ring(ring + 1, rings, dh);
                for (int i = 0; i < segments; i++) {
                    double a0 = 2 * Math.PI * i / segments, a1 = 2 * Math.PI * (i + 1) / segments;
                    deckVertex(buf, m, b, eye, dh, r0, a0, di, time, boom);
                    deckVertex(buf, m, b, eye, dh, r0, a1, di, time, boom);
                    deckVertex(buf, m, b, eye, dh, r1, a1, di, time, boom);
                    deckVertex(buf, m, b, eye, dh, r1, a0, di, time, boom);
                }
            }
        }
        MeshDraw.draw(buf);
    }

    // Radial distance of ring i of n: cubic, so rings crowd near the camera,
    // from |dh|·0.02 out to |dh|·60.02.
    private static double ring(int i, int n, double dh) {
        double t = (double) i / n;
        // With dh = 100 and n = 18 the rings run from 2 blocks out to 6002; ring 9 sits at about
        // 752.
        return Math.abs(dh) * 0.02 + Math.abs(dh) * 60 * t * t * t;
    }

    private static void deckVertex(BufferBuilder buf, Matrix4f m, SpaceSystem.Body b, Vec3 eye,
            double dh, double r, double angle, int deck, double time, float boom) {
        double east = Math.cos(angle) * r, north = Math.sin(angle) * r;
        double wx = eye.x + east, wz = eye.z + north;
        Vec3 wind = PlanetPhysics.wind(b, wx, DECK_Y[deck], wz);
        // Noise drifts downwind over time, stretched more along x than z.
        double adv = time * 0.8;
        double tx = (wx - wind.x * adv * 25.0) / 140.0;
        double tz = (wz - wind.z * adv * 25.0) / 60.0;
        // The deck index offsets the noise coordinates and the seed, so the three decks never
        // share a cloud pattern.
        double n = Noise.fbm(tx + deck * 37.1, tz - deck * 11.3, 9900 + deck, 3);
        // Cover is 0 for noise below 0.32 and 1 above 0.62, so even clear patches keep 35% of the
        // deck's alpha.
        float cover = (float) Noise.smoothstep(0.32, 0.62, n);
        float[] c = band(b, wx, wz);
        float shade = DECK_SHADE[deck] * (0.85f + 0.3f * (float) n);
        float alpha = DECK_A[deck] * (0.35f + 0.65f * cover);
        // Edge fade: the deck thins toward the horizon.
        double l = Math.sqrt(r * r + dh * dh);
        // Alpha is 1 until the slant angle to the point drops below about 9.6° (sine of 1/6), then
        // falls toward 0 at the horizon.
        float edge = (float) Mth.clamp(Math.abs(dh) / l * 6.0, 0.0, 1.0);
        alpha *= edge;
        // Scales each point onto a shell of radius 50, so even decks thousands of blocks away stay
        // inside the view distance and keep their direction.
        float k = 50f / (float) l;
        buf.addVertex(m, (float) east * k, (float) dh * k, (float) north * k)
                .setColor(Math.min(1f, c[0] * shade + boom * 0.3f),
                        Math.min(1f, c[1] * shade + boom * 0.3f),
                        Math.min(1f, c[2] * shade + boom * 0.35f), alpha);
    }


    static SpaceSystem.Body here() {
        ClientLevel level = Minecraft.getInstance().level;
        return level == null ? null : Planets.body(level.dimension());
    }

    /**
     * Gas-giant fog far plane: far above the top deck, closer with each layer
     * down, and thick within 30 blocks of any deck.
     */
    static float gasFog(double y) {
        // Below 300 the far plane shrinks from 160 to 48 over 250 blocks; at y = 175 it is 104.
        float far = y > 820 ? 1200f : y > 560 ? 420f : y > 300 ? 240f
                : Mth.lerp(Mth.clamp((float) (300.0 - y) / 250.0f, 0f, 1f), 160f, 48f);
        // Near a deck, the fog closes in.
        for (double deck : DECK_Y) {
            double d = Math.abs(y - deck);
            // Within 30 blocks of a deck the far plane is 18 + 3·d, so 18 blocks when the eye is
            // inside the deck and 108 at the 30-block edge; there this is always below every
            // layer's value, which keeps the join continuous.
            if (d < 30) far = Math.min(far, (float) (18 + d * 3));
        }
        return far;
    }

    @EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
    public static final class Events {

        private Events() {
        }

        @SubscribeEvent
        public static void onFog(ViewportEvent.RenderFog event) {
            SpaceSystem.Body b = here();
            if (b == null || event.getMode() != FogRenderer.FogMode.FOG_TERRAIN
                    || event.getType() != FogType.NONE) return;
            float far = event.getFarPlaneDistance();
            if (airless(b)) {
                // Pushes the fog start to at least 2048 blocks, far beyond the terrain, so airless
                // bodies have in effect no fog.
                event.setNearPlaneDistance(Math.max(far, 512) * 4);
                event.setFarPlaneDistance(Math.max(far, 512) * 5);
            } else if (b == SpaceSystem.Body.VENUS) {
                // Thick haze near the surface, thinning with height above 300.
                double y = event.getCamera().getPosition().y;
                // 110 blocks at y = 300 or below, growing 1.2 per block above; it never exceeds
                // the vanilla far plane once that is at least 110.
                float v = (float) Mth.clamp(110 + Math.max(0, y - 300) * 1.2, 110, Math.max(far, 110));
                event.setNearPlaneDistance(0);
                event.setFarPlaneDistance(v);
            } else if (gas(b)) {
                // Depth-dependent fog, thick around each deck.
                float v = gasFog(event.getCamera().getPosition().y);
                // Dense fog of under 100 blocks starts at the eye; otherwise it starts at 15% of
                // the far plane.
                event.setNearPlaneDistance(v < 100 ? 0 : v * 0.15f);
                event.setFarPlaneDistance(v);
            } else if (b == SpaceSystem.Body.MARS) {
                event.setNearPlaneDistance(far * 0.25f); // dust haze at range
                event.setFarPlaneDistance(far * 0.9f);
            } else return;
            // Cancelling is required for the changed distances to apply; bodies that fall through
            // the return leave vanilla fog alone.
            event.setCanceled(true);
        }

        @SubscribeEvent
        public static void onFogColor(ViewportEvent.ComputeFogColor event) {
            SpaceSystem.Body b = here();
            if (b == null || event.getCamera().getFluidInCamera() != FogType.NONE
                    || !custom(b)) return;
            float[] c;
            if (airless(b)) {
                c = new float[]{0f, 0f, 0f};
            } else {
                Vec3 p = event.getCamera().getPosition();
                ClientLevel level = Minecraft.getInstance().level;
                // Fog matches the dome's horizon colour so terrain fades into the sky.
                c = colours(b, p.x, p.y, p.z, level.getSkyDarken((float) event.getPartialTick()))[1];
            }
            event.setRed(c[0]);
            event.setGreen(c[1]);
            event.setBlue(c[2]);
        }
    }

    /** Client-side lightning flashes and delayed thunder on gas giants. */
    @EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
    public static final class Lightning {

        static float flash;
        private static int thunderIn = -1;

        private Lightning() {
        }

        @SubscribeEvent
        public static void onTick(ClientTickEvent.Post event) {
            Minecraft mc = Minecraft.getInstance();
            SpaceSystem.Body b = here();
            // Decays before the early return, so a flash still fades out after the player leaves a
            // gas giant or pauses.
            flash *= 0.8f; // decays each tick
            if (flash < 0.01f) flash = 0;
            if (b == null || !gas(b) || mc.player == null || mc.isPaused()) {
                thunderIn = -1;
                return;
            }
            Vec3 p = mc.player.position();
            double storm = PlanetPhysics.storm(b, p.x, p.z);
            // Strikes are rarer above 600.
            double deck = p.y < 600 ? 1.0 : 0.4;
            // Odds are 1 in odds per tick: about 1 in 500 on most gas giants and 1 in 1600 on
            // Uranus, lower when storm raises the rate, and 2.5× rarer above 600. They are floored
            // at 40, and nextInt needs odds to be at least 1.
            int odds = (int) Math.max(40, (b == SpaceSystem.Body.URANUS ? 1600 : 500)
                    * (1.0 - storm * 0.9) / deck);
            if (mc.level.random.nextInt(odds) == 0) {
                flash = 0.6f + mc.level.random.nextFloat() * 0.4f;
                // Thunder follows the flash after 8-37 ticks.
                thunderIn = 8 + mc.level.random.nextInt(30);
            }
            // A new strike restarts the countdown, so only the last flash of a quick series is
            // heard.
            if (thunderIn > 0 && --thunderIn == 0) {
                mc.level.playLocalSound(p.x, p.y, p.z, SoundEvents.LIGHTNING_BOLT_THUNDER,
                        SoundSource.WEATHER, 0.5f + mc.level.random.nextFloat() * 0.5f,
                        0.6f + mc.level.random.nextFloat() * 0.3f, false);
            }
        }
    }

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Registration {

        private Registration() {
        }

        @SubscribeEvent
        public static void skies(RegisterDimensionSpecialEffectsEvent event) {
            for (SpaceSystem.Body body : SpaceSystem.Body.values()) {
                if (Planets.key(body) == null) continue; // no dimension
                // Only Neptune gets a cloud height.
                float clouds = body == SpaceSystem.Body.NEPTUNE ? 400f : Float.NaN;
                // Custom bodies set SkyType NONE, so vanilla's own sky pass has nothing left to
                // draw.
                SkyType type = custom(body) ? SkyType.NONE : SkyType.NORMAL;
                event.register(MelmeLixMod.id(body.name().toLowerCase(Locale.ROOT)),
                        new PlanetSky(body, clouds, type));
            }
        }
    }
}
