package com.melmelix.quantum.realm.client;

import com.melmelix.client.ShaderCompat;
import com.melmelix.client.SkyDraw;
import com.melmelix.quantum.realm.QuantumRealm;
import com.melmelix.quantum.realm.QuantumRegion;
import com.melmelix.quantum.realm.QuantumRegions;
import com.melmelix.quantum.realm.epicenter.client.EpicenterSky;
import com.melmelix.quantum.realm.skyrift.client.SkyRiftFx;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The Quantum Realm's sky, fog and light. Every colour here is a blend of the region profiles around
 * the camera, weighted by {@link QuantumRegions}. The live weights ease toward their target over real
 * time rather than snapping to it, and snap outright after a jump too far to ease (a teleport) or a
 * stalled frame. On top of the dome the sky layers, the Little Nebula ({@link EpicenterSky}) and the
 * Skyrift tear ({@link SkyRiftFx}) are drawn.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public class QuantumSky extends DimensionSpecialEffects {
    public QuantumSky() {
        super(Float.NaN, true, SkyType.NONE, false, false);
    }

    /** The colours a storm pulls the horizon and zenith toward. */
    private static final float[]  STORM_HZ = {0.42f, 0.05f, 0.04f};
    private static final float[]  STORM_ZN = {0.12f, 0.01f, 0.02f};

    /** The vortex's height and radius. */
    public static final double VORTEX_Y = 560, VORTEX_R = 307;
    /** Live per-region weights ({@link QuantumRegion#ALL} order), eased toward the current target. */
    private static float[] weights = new float[QuantumRegion.ALL.length];
    /** The frame the weights were last advanced for -- they are a per-frame state, read many times. */
    private static long weightsFrame = -1;
    /** The running spin of the sky's star shells, and the tick time it was last advanced at. */
    private static float spin, spinAt = Float.NaN;
    /** Where the smoothing last stood; a jump too far to ease (a teleport) is snapped to instead. */
    private static double lastX = Double.NaN, lastZ;
    private static long lastNanos;

    /** How far the camera may move between updates before the blend snaps to its target. */
    private static final float SNAP_M = 48f;
    /** Seconds for the gap to a new target to close by e (~63%). */
    private static final float TAU = 0.9f;
    /** The three bands the sky dome is painted in. */
    private static final int HORIZON = 0, ZENITH = 1, BELOW = 2;

    /** The weight vector at the camera for the current frame, so every consumer of it agrees. */
    static float[] weights() {
        Minecraft mc = Minecraft.getInstance();
        // Quarter-tick frame key: game time times 4 plus the partial tick scaled to 0..3, so the
        // weights advance at most four times per tick however many callers ask. With no level the
        // key is -1, which matches the initial weightsFrame and so reuses the last weights.
        long frame = mc.level == null ? -1 :
                mc.level.getGameTime() * 4 + (long) (mc.getTimer().getGameTimeDeltaPartialTick(false) * 4f);
        if (frame != weightsFrame) {
            Vec3 c = mc.gameRenderer.getMainCamera().getPosition();
            float[] target = QuantumRegions.weights(c.x, c.z);
            long now = System.nanoTime();
            // With no previous position, moved is MAX_VALUE, so the first call always takes the
            // snap branch.
            double moved = Double.isNaN(lastX) ? Double.MAX_VALUE : Math.hypot(c.x - lastX, c.z - lastZ);
            float dt = (now - lastNanos) / 1_000_000_000f;
            // A teleport (or a first frame, or a resize) snaps rather than crawls; so does a stalled
            // frame, so tabbing out does not replay a long eased slide when you tab back.
            if (moved > SNAP_M || dt > 2f || dt < 0f || weights.length != target.length) {
                // The target array itself becomes the live array and is mutated in place by later
                // easing; weights.length also follows the target's length from here on.
                weights = target;
            } else {
                // Frame-rate-independent easing: the fraction of the gap closed this frame.
                float k = 1 - (float) Math.exp(-dt / TAU);
                float sum = 0;
                for (int i = 0; i < target.length; i++) {
                    weights[i] += (target[i] - weights[i]) * k;
                    sum += weights[i];
                }
                // Renormalise so the weights keep summing to 1 after the lerp.
                if (sum > 1e-4f) for (int i = 0; i < target.length; i++) weights[i] /= sum;
            }
            lastX = c.x;
            lastZ = c.z;
            lastNanos = now;
            weightsFrame = frame;
        }
        return weights;
    }

    /** The blended colour of one dome band. */
    static float[] colour(int which, float[] w) {
        float[] out = new float[3];
        QuantumSkyProfiles.Profile[] ps = QuantumSkyProfiles.all();
        // Bounded by both lengths, so a profile list and a weight vector of different sizes do not
        // index out of range.
        for (int i = 0; i < ps.length && i < w.length; i++) {
            // A band is any value other than HORIZON or ZENITH, so both BELOW and any unknown
            // index read the below colour.
            if (w[i] <= 0) continue;
            float[] c = which == HORIZON ? ps[i].horizon : which == ZENITH ? ps[i].zenith : ps[i].below;
            out[0] += c[0] * w[i];
            out[1] += c[1] * w[i];
            out[2] += c[2] * w[i];
        }
        return out;
    }

    /** Blend a per-region triple of colours by weight. */
    static float[] blend(float[][] table, float[] w) {
        float[] out = new float[3];
        // This loop walks table.length and assumes w is at least as long as the table.
        for (int i = 0; i < table.length; i++) {
            out[0] += table[i][0] * w[i];
            out[1] += table[i][1] * w[i];
            out[2] += table[i][2] * w[i];
        }
        return out;
    }

    /** Blend a per-region scalar by weight. */
    static float blend(float[] table, float[] w) {
        float out = 0;
        // Same precondition as the triple blend: w must be at least as long as the table.
        for (int i = 0; i < table.length; i++) out += table[i] * w[i];
        return out;
    }

    /** The weighted pulse offset of the regions' own pulse periods. */
    static float pulse(float ticks, float[] w) {
        float p = 0;
        QuantumSkyProfiles.Profile[] ps = QuantumSkyProfiles.all();
        for (int i = 0; i < ps.length && i < w.length; i++)
            p += w[i] * (ps[i].pulse <= 0 ? 0 : Mth.sin(ticks * Mth.TWO_PI / ps[i].pulse));
        return p;
    }

    private static float ticks() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level == null ? 0 : mc.level.getGameTime() + mc.getTimer().getGameTimeDeltaPartialTick(false);
    }

    /** Fog colour: the live horizon haze, storm-tinted and pulsing. */
    public static float[] fog() {
        float[] w = weights();
        float[] hz = colour(HORIZON, w);
        // The horizon colour is adjusted in place, with the same array passed as both input and
        // output.
        QuantumSkyGeom.horizonColour(w, hz, hz);
        float[] f = storm(hz, STORM_HZ);
        // Scales brightness by up to ±6%. Each channel is capped at 1, but negatives are not
        // clamped.
        float p = 1 + 0.06f * pulse(ticks(), w);
        return new float[]{Math.min(1, f[0] * p), Math.min(1, f[1] * p), Math.min(1, f[2] * p)};
    }

    /**
     * Sky tint: the mean of the horizon and zenith colours. Off the render thread the last computed
     * value is returned; on it, the value is recomputed once per weights frame.
     */
    static float[] skyColour() {
        float[] c = skyColourNow;
        // Other threads only ever receive a value the render thread has published through the
        // volatile field. The fixed fallback in computeSkyColour is used only before the first
        // publish.
        return c != null && !RenderSystem.isOnRenderThread() ? c
                : c != null && skyColourFrame == weightsFrame ? c
                : computeSkyColour();
    }

    /** The last computed sky colour. */
    private static volatile float[] skyColourNow;
    /** The {@link #weightsFrame} that {@link #skyColourNow} was computed for. */
    private static long skyColourFrame = Long.MIN_VALUE;

    private static float[] computeSkyColour() {
        // Off the render thread, return a fixed dark violet instead of touching the live state.
        if (!RenderSystem.isOnRenderThread()) return new float[]{0.08f, 0.05f, 0.12f};
        float[] w = weights();
        // Record the frame before publishing, so the cache check in skyColour matches this value.
        skyColourFrame = weightsFrame;
        // A storm pulls both the horizon and the zenith toward its own colours.
        float[] hz = colour(HORIZON, w), zn = storm(colour(ZENITH, w), STORM_ZN);
        QuantumSkyGeom.horizonColour(w, hz, hz);
        hz = storm(hz, STORM_HZ);
        // The horizon is storm-tinted only after horizonColour, so the geometry tweak sees the
        // calm colour.
        float[] out = {Mth.clamp((hz[0] + zn[0]) * 0.5f, 0, 1),
                Mth.clamp((hz[1] + zn[1]) * 0.5f, 0, 1),
                Mth.clamp((hz[2] + zn[2]) * 0.5f, 0, 1)};
        skyColourNow = out;
        return out;
    }

    /**
     * Pull a colour toward the storm palette by {@link QuantumStormClient#intensity}, and add a
     * red-leaning lightning {@link QuantumStormClient#flash}.
     */
    static float[] storm(float[] c, float[] to) {
        float k = QuantumStormClient.intensity(Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false));
        // The flash is scaled by at least 0.35, so lightning still shows when the storm intensity
        // is near zero.
        float fl = QuantumStormClient.flash() * Math.max(0.35f, k);
        // Returns the caller's own array unchanged when there is nothing to apply. Callers that
        // mutate the result, such as renderSky, therefore mutate whatever colour returned, which
        // is a fresh array.
        if (k <= 0.001f && fl <= 0.001f) return c;
        float[] o = new float[3];
        for (int i = 0; i < 3; i++)
            o[i] = Mth.lerp(k * 0.85f, c[i], to[i]) + fl * (i == 0 ? 0.55f : 0.25f);
        return o;
    }

    @Override
    public net.minecraft.world.phys.Vec3 getBrightnessDependentFogColor(net.minecraft.world.phys.Vec3 fogColor, float brightness) {
        float[] f = fog();
        return new net.minecraft.world.phys.Vec3(f[0], f[1], f[2]);
    }

    @Override
    public boolean isFoggyAt(int x, int y) { return false; }

    @Override
    public float[] getSunriseColor(float timeOfDay, float partialTicks) { return null; } // no vanilla sunrise

    @Override
    public void adjustLightmapColors(ClientLevel level, float partialTicks, float skyDarken, float blockLightRedFlicker, float skyLight, int pixelX, int pixelY, Vector3f colors) {
        float[] w = weights();
        // The lightmap pixel coordinates run 0..15 for sky light (Y) and block light (X), mapped
        // here to 0..1.
        float sky = pixelY / 15f, block = pixelX / 15f;
        // One weighted mean per tint lever.
        float warm = 0, violet = 0, green = 0, grey = 0;
        QuantumSkyProfiles.Profile[] ps = QuantumSkyProfiles.all();
        for (int i = 0; i < ps.length && i < w.length; i++) {
            warm += w[i] * ps[i].warm;
            violet += w[i] * ps[i].violet;
            green += w[i] * ps[i].green;
            grey += w[i] * ps[i].grey;
        }
        grey = Math.min(1, grey);
        // The tint scales with the brighter of the sky and block light.
        float k = Math.max(sky, block);
        // The block light breathes a few percent with the regions' pulse.
        float breathe = 1 + 0.08f * pulse(ticks(), w) * block;
        float r = colors.x(), g = colors.y(), b = colors.z();
        // The small additive constants lift pure black, so unlit areas are never fully black.
        r = (r * (1 + 0.10f * warm * k - 0.12f * violet * k - 0.18f * green * k)) * breathe + 0.02f;
        g = (g * (1 - 0.10f * warm * k - 0.08f * violet * k + 0.06f * green * k)) * breathe + 0.02f;
        b = (b * (1 - 0.30f * warm * k + 0.12f * violet * k - 0.10f * green * k)) * breathe + 0.03f;

        // Ambient: each region's own light colour, plus the colour it falls to at low sky light,
        // weighted by the region's weight and ambient strength.
        float ar = 0, ag = 0, ab = 0, st = 0, dim = 0;
        float fr = 0, fg = 0, fb = 0;
        for (int i = 0; i < ps.length && i < w.length; i++) {
            if (w[i] <= 0 || ps[i].ambientStrength <= 0) continue;
            float[] c = ps[i].ambientColour();
            float k2 = w[i] * ps[i].ambientStrength;
            ar += c[0] * k2;
            ag += c[1] * k2;
            ab += c[2] * k2;
            st += k2;
            dim += w[i] * ps[i].ambientDim;
            float ks = ps[i].fall[0] * ps[i].fallStrength * k2, kg = ps[i].fall[1] * ps[i].fallStrength * k2, kb = ps[i].fall[2] * ps[i].fallStrength * k2;
            fr += ks;
            fg += kg;
            fb += kb;
        }
        if (st > 1e-3f) {
            // Example: at full block light, open is 0.25, so only a quarter of the ambient tint
            // and the dimming applies.
            float open = 1 - 0.75f * block; // block light weakens the ambient
            float f = Math.min(1, st) * open;
            float shade = 1 - dim * open;
            // Crossfade from the ambient colour at full sky light to the fall colour as it drops.
            float up = 0.42f + 0.58f * sky * sky, low = 1 - 0.45f * sky * sky;
            // Dividing by st turns the strength-weighted sums into a mean colour.
            float tr = (ar * up + fr * low) / st, tg = (ag * up + fg * low) / st, tb = (ab * up + fb * low) / st;
            // Normalised to its brightest channel once that exceeds 1, so the tint never brightens.
            float top = Math.max(1, Math.max(tr, Math.max(tg, tb)));
            float amb = f;
            r = Mth.lerp(amb, r, r * tr / top) * shade;
            g = Mth.lerp(amb, g, g * tg / top) * shade;
            b = Mth.lerp(amb, b, b * tb / top) * shade;
        }
        // Grey desaturates toward the mean of the channels.
        float lum = (r + g + b) / 3f;
        colors.set(Math.min(1, Mth.lerp(grey * 0.6f, r, lum + 0.05f)),
                Math.min(1, Mth.lerp(grey * 0.6f, g, lum + 0.05f)),
                Math.min(1, Mth.lerp(grey * 0.6f, b, lum + 0.08f)));
    }

    /**
     * Draws the dome (through {@link QuantumSkyLayers} with a shader pack on, else {@link SkyDraw}),
     * then the sky layers, the Little Nebula and the Skyrift tear blended over it.
     */
    @Override
    public boolean renderSky(ClientLevel level, int ticks, float partialTick, Matrix4f modelViewMatrix, Camera camera, Matrix4f projectionMatrix, boolean isFoggy, Runnable setupFog) {
        float[] w = weights();
        float t = ticks + partialTick;
        PoseStack pose = new PoseStack();
        pose.mulPose(modelViewMatrix);
        Matrix4f m = pose.last().pose();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.disableBlend();
        float p = 1 + 0.06f * pulse(t, w);
        float[] hz = storm(colour(HORIZON, w), STORM_HZ), zn = storm(colour(ZENITH, w), STORM_ZN), bl = colour(BELOW, w);
        for (int i = 0; i < 3; i++) {
            hz[i] = Math.min(1, hz[i] * p);
            zn[i] = Math.min(1, zn[i] * p);
        }
        if (ShaderCompat.shaderPackOn()) QuantumSkyLayers.dome(m, hz, zn, bl);
        else SkyDraw.dome(m, hz, zn, bl);
        // Everything after the dome is blended over it.
        RenderSystem.enableBlend();
        // The star shells drift at a slowly varying speed, held still by the Still Hour region.
        float still = w[QuantumRegion.STILL_HOUR.ordinal()];
        // Clamped to 0..4 ticks, so a stall or a backward jump in t cannot make the spin leap.
        float dt = Float.isNaN(spinAt) ? 0 : Mth.clamp(t - spinAt, 0, 4);
        spinAt = t;
        // Wrapped to one turn so the float keeps its precision over long sessions. When the Still
        // Hour weight is 1, the spin freezes.
        spin = (spin + dt * 0.012f * (Mth.sin(t * 0.0021f) + 0.6f * Mth.sin(t * 0.0057f + 1.3f)) * (1 - still)) % Mth.TWO_PI;
        Vec3 cam = camera.getPosition();
        QuantumSkyLayers.back(m, cam, t, w, spin);
        QuantumSkyLayers.draw(m, cam, t, w);
        // The Little Nebula.
        EpicenterSky.draw(m, cam, t);
        // The Skyrift tear.
        SkyRiftFx.sky(m, camera);
        QuantumSkyLayers.front(m, cam, t, w);
        // Restores the render state changed above, in reverse, so later world rendering starts
        // from the defaults.
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        return true;
    }

    /** Writes the RGB colour for a hue in [0,1] into the caller's array. */
    static void hue(float h, float[] out) {
        out[0] = 0.55f + 0.45f * Mth.sin(Mth.TWO_PI * h);
        out[1] = 0.55f + 0.45f * Mth.sin(Mth.TWO_PI * (h + 0.333f));
        out[2] = 0.55f + 0.45f * Mth.sin(Mth.TWO_PI * (h + 0.667f));
    }

    @SubscribeEvent
    public static void onFog(ViewportEvent.RenderFog event) {
        ClientLevel level = Minecraft.getInstance().level;
        // Only terrain fog in open air is replaced. Fluid and other fog types keep vanilla
        // distances.
        if (level == null || !QuantumRealm.isLevel(level) || event.getMode() != FogRenderer.FogMode.FOG_TERRAIN || event.getType() != FogType.NONE) return;
        float[] w = weights();
        float reach = 0, near = 0;
        QuantumSkyProfiles.Profile[] ps = QuantumSkyProfiles.all();
        for (int i = 0; i < ps.length && i < w.length; i++) {
            reach += w[i] * ps[i].fogFar;
            near += w[i] * ps[i].fogNear;
        }
        // The fog's far distance never goes beyond 110% of the vanilla far plane.
        float far = Math.min(reach, event.getFarPlaneDistance() * 1.1f);
        far *= (1 - 0.55f * QuantumStormClient.intensity((float) event.getPartialTick())); // a storm pulls the fog in
        // Outside Chronopolis the fog starts closer to the eye.
        float thick = 1 - Math.min(1, w[QuantumRegion.CHRONOPOLIS.ordinal()]);
        // The near distance is a fraction of far. Fully outside Chronopolis, the fraction is 0.4
        // times the profile's near value.
        event.setNearPlaneDistance(far * near * (1 - 0.6f * thick));
        event.setFarPlaneDistance(far);
        event.setCanceled(true); // apply these fog distances in place of vanilla's
    }

    @SubscribeEvent
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || !QuantumRealm.isLevel(level)) return;
        // Only when the camera is not inside a fluid.
        if (event.getCamera().getFluidInCamera() != FogType.NONE) return;
        float[] f = fog();
        event.setRed(f[0]);
        event.setGreen(f[1]);
        event.setBlue(f[2]);
    }

}
