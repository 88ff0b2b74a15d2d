package com.melmelix.mystic.arts.client.portal;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The environment of a remote place: time of day, weather, ambient light and the dimension's
 * {@link DimensionSpecialEffects}, used to compute sky, fog and lightmap colours and to draw the
 * sky, celestial bodies and clouds. When a {@link ClientLevel} for the place is available (see
 * {@link SceneWorld}) the dimension's own sky renderer and lightmap adjustment are used; otherwise
 * everything falls back to the overworld-style formulas and a drawn gradient dome.
 */
final class SceneEnv {

    private static final ResourceLocation SUN =
            ResourceLocation.withDefaultNamespace("textures/environment/sun.png");
    private static final ResourceLocation MOON =
            ResourceLocation.withDefaultNamespace("textures/environment/moon_phases.png");
    private static final ResourceLocation CLOUDS =
            ResourceLocation.withDefaultNamespace("textures/environment/clouds.png");

    /** The remote environment. */
    float timeOfDay;
    long dayTime = 6000L;
    float rain;
    float thunder;
    float ambient;
    /** The dimension's cloud height; NaN when the dimension type could not be resolved, in which
     *  case no clouds are drawn. */
    float cloudHeight = Float.NaN;
    int moonPhase;
    boolean known;
    /** The dimension type currently bound to {@link #effects}; the lookup runs only when it changes. */
    String dimType = "";
    DimensionSpecialEffects effects;

    /** The place's dimension; null means no world is fetched. */
    ResourceKey<Level> dim;
    /** The remote place's world (see {@link SceneWorld}), refreshed on every {@link #world()} call;
     *  null when unavailable. */
    private ClientLevel world;

    /** True once the last {@link #drawSky} ran the sky through the dimension's renderer. */
    boolean customSky;

    void accept(float[] env, String dimType) {
        if (env == null || env.length < 5) return;
        this.timeOfDay = env[0];
        this.rain = Mth.clamp(env[1], 0F, 1F);
        this.thunder = Mth.clamp(env[2], 0F, 1F);
        this.ambient = Mth.clamp(env[3], 0F, 1F);
        // Phases wrap into 0..7, and a negative phase is mapped forward too: -1 becomes 7, 9
        // becomes 1. The moon quad uses this to pick one of 4x2 texture cells.
        this.moonPhase = Math.floorMod((int) env[4], 8);
        // Optional absolute day time; when absent or NaN the last value is kept.
        if (env.length > 6 && !Float.isNaN(env[6])) dayTime = Math.max(0L, (long) env[6]);
        this.known = true;
        // Effects are looked up only when the dimension type string changes, or when the last
        // lookup left them null. While the type stays unresolvable, the registry is queried again
        // on every call.
        if (!dimType.equals(this.dimType) || effects == null) {
            this.dimType = dimType;
            // An unresolvable dimension type leaves effects null, so the overworld formulas apply.
            effects = null;
            cloudHeight = Float.NaN;
            Minecraft mc = Minecraft.getInstance();
            ResourceLocation id = ResourceLocation.tryParse(dimType);
            if (mc.level != null && id != null) {
                try {
                    var type = mc.level.registryAccess()
                            .registryOrThrow(Registries.DIMENSION_TYPE).get(id);
                    if (type != null) effects = DimensionSpecialEffects.forType(type);
                } catch (RuntimeException ex) {
                    effects = null;
                }
            }
            if (effects != null) cloudHeight = effects.getCloudHeight();
        }
    }

    /** The remote world, available only while the environment is known, the effects are resolved
     *  and a dimension is set. */
    ClientLevel world() {
        // The world is fetched again on every call, and the result replaces the cached field used
        // by lightMap.
        world = known && effects != null && dim != null
                ? SceneWorld.level(dim, dimType, dayTime, rain, thunder)
                : null;
        return world;
    }

    boolean constantAmbient() {
        return effects != null && effects.constantAmbientLight();
    }

    boolean normalSky() {
        return effects == null || effects.skyType() == DimensionSpecialEffects.SkyType.NORMAL;
    }

    // ---- the sky gradient ----

    float skyDarken() {
        // cos(2πt) is 1 at t = 0, so a time of 0 is the brightest point. This value runs from 0.2
        // at darkest to 1.0 at full day in clear weather. Full rain and thunder each scale the day
        // part by 11/16.
        float f = 1.0F - (Mth.cos(timeOfDay * ((float) Math.PI * 2F)) * 2.0F + 0.2F);
        f = 1.0F - Mth.clamp(f, 0.0F, 1.0F);
        f *= 1.0F - rain * 5.0F / 16.0F;
        f *= 1.0F - thunder * 5.0F / 16.0F;
        return f * 0.8F + 0.2F;
    }

    /** Day brightness: 1 at noon, 0 at midnight. */
    float dayBright() {
        // For example, t = 0.25 gives cos 0 → 0.5. The factor of 2 makes the clamp saturate over
        // much of the day and night.
        return Mth.clamp(Mth.cos(timeOfDay * ((float) Math.PI * 2F)) * 2.0F + 0.5F, 0.0F, 1.0F);
    }

    /** The sky tint in [0,1]: brightness-scaled and desaturated by rain and thunder. */
    float[] skyColour(int biomeSky) {
        float b = dayBright();
        float r = ((biomeSky >> 16) & 0xFF) / 255F * b;
        float g = ((biomeSky >> 8) & 0xFF) / 255F * b;
        float bl = (biomeSky & 0xFF) / 255F * b;
        if (rain > 0) {
            float grey = (r * 0.3F + g * 0.59F + bl * 0.11F) * 0.6F;
            float k = 1F - rain * 0.75F;
            r = r * k + grey * (1 - k);
            g = g * k + grey * (1 - k);
            bl = bl * k + grey * (1 - k);
        }
        if (thunder > 0) {
            float grey = (r * 0.3F + g * 0.59F + bl * 0.11F) * 0.2F;
            float k = 1F - thunder * 0.75F;
            r = r * k + grey * (1 - k);
            g = g * k + grey * (1 - k);
            bl = bl * k + grey * (1 - k);
        }
        return new float[]{r, g, bl};
    }

    // ---- fog and light ----

    /** Light-level brightness curve, lifted toward 1 by the ambient light. */
    private static float brightness(float ambient, int level) {
        float f = level / 15F;
        // For 0 < f < 1 the denominator 4 - 3f stays above 1. At 0 ambient, level 15 gives 1 and
        // level 7 gives about 0.467 / 2.6 ≈ 0.18. Full ambient forces 1 at every level.
        return Mth.lerp(ambient, f / (4 - 3 * f), 1);
    }

    /** Gamma curve: 1 - (1 - x)^4. */
    private static float notGamma(float x) {
        float inv = 1 - x;
        return 1 - inv * inv * inv * inv;
    }

    /**
     * The fog colour from the biome fog colour at this time of day: the dimension's
     * brightness-dependent blend, pulled toward the sky colour by render distance, then darkened by
     * weather.
     */
    float[] fogColour(int biomeFog, float[] sky) {
        Vec3 base = Vec3.fromRGB24(biomeFog);
        float b = dayBright();
        Vec3 f;
        try {
            f = effects != null
                    ? effects.getBrightnessDependentFogColor(base, b)
                    : base.multiply(b * 0.94F + 0.06F, b * 0.94F + 0.06F, b * 0.91F + 0.09F);
        } catch (RuntimeException ex) {
            f = base;
        }
        float r = (float) f.x, g = (float) f.y, bl = (float) f.z;
        if (normalSky()) {
            int rd = Minecraft.getInstance().options.getEffectiveRenderDistance();
            // The pull toward the sky colour shrinks as render distance grows. At 2 chunks k is
            // about 1 - 0.297^0.25 ≈ 0.26. At 32 chunks the power base is 1, so k is 0.
            float k = 1 - (float) Math.pow(0.25F + 0.75F * rd / 32F, 0.25);
            r += (sky[0] - r) * k;
            g += (sky[1] - g) * k;
            bl += (sky[2] - bl) * k;
        }
        if (rain > 0) {
            r *= 1 - rain * 0.5F;
            g *= 1 - rain * 0.5F;
            bl *= 1 - rain * 0.4F;
        }
        if (thunder > 0) {
            r *= 1 - thunder * 0.5F;
            g *= 1 - thunder * 0.5F;
            bl *= 1 - thunder * 0.5F;
        }
        return new float[]{Mth.clamp(r, 0, 1), Mth.clamp(g, 0, 1), Mth.clamp(bl, 0, 1)};
    }

    /**
     * The 16x16 lightmap texels for this environment, as ABGR ints indexed by
     * {@code block + sky * 16}: sky and block light mixed, passed through the dimension's
     * {@link DimensionSpecialEffects#adjustLightmapColors} when a world is available, then gamma.
     */
    int[] lightMap(float gamma) {
        return lightMap(gamma, 0F);
    }

    /**
     * As {@link #lightMap(float)} with night vision folded in: each texel below full brightness is
     * lerped toward its colour scaled to a maximum component of 1, by the night vision scale.
     */
    int[] lightMap(float gamma, float nightVision) {
        int[] out = new int[16 * 16];
        float darken = skyDarken();
        float skyFactor = darken * 0.95F + 0.05F;
        Vector3f skyTint = new Vector3f(darken, darken, 1.0F)
                .lerp(new Vector3f(1.0F, 1.0F, 1.0F), 0.35F);
        boolean bright = effects != null && effects.forceBrightLightmap();
        Vector3f c = new Vector3f();
        Vector3f grey = new Vector3f(0.75F, 0.75F, 0.75F);
        for (int sky = 0; sky < 16; sky++) {
            for (int block = 0; block < 16; block++) {
                float s = brightness(ambient, sky) * skyFactor;
                float bl = brightness(ambient, block) * 1.5F;
                c.set(bl, bl * ((bl * 0.6F + 0.4F) * 0.6F + 0.4F), bl * (bl * bl * 0.6F + 0.4F));
                if (bright) {
                    c.lerp(new Vector3f(0.99F, 1.12F, 1.0F), 0.25F);
                } else {
                    c.add(new Vector3f(skyTint).mul(s));
                    c.lerp(grey, 0.04F);
                }
                if (world != null && effects != null) {
                    try {
                        // The world field is checked here but only set by world(), so the
                        // dimension adjustment applies only after a world() call such as the one
                        // in lightTexture.
                        effects.adjustLightmapColors(world, 1.0F, darken, 1.5F, s, block, sky, c);
                    } catch (RuntimeException | LinkageError ex) {
                        // A failing effect leaves the remaining texels unadjusted.
                        world = null;
                    }
                }
                clamp(c);
                if (nightVision > 0F) {
                    float max = Math.max(c.x, Math.max(c.y, c.z));
                    // A zero maximum is skipped to avoid dividing by zero. A maximum of 1 is
                    // skipped because the scaled colour would equal the colour itself. For
                    // example, (0.2, 0.4, 0.5) scales to (0.4, 0.8, 1.0).
                    if (max < 1.0F && max > 0.0F)
                        c.lerp(new Vector3f(c).mul(1.0F / max), nightVision);
                }
                Vector3f lifted = new Vector3f(notGamma(c.x), notGamma(c.y), notGamma(c.z));
                c.lerp(lifted, Math.max(0.0F, gamma));
                c.lerp(grey, 0.04F);
                clamp(c);
                // The int is packed as alpha, blue, green, red from the high byte down, which is
                // the ABGR order NativeImage.setPixelRGBA stores.
                out[block + sky * 16] = 0xFF000000
                        | ((int) (c.z * 255F) << 16) | ((int) (c.y * 255F) << 8) | (int) (c.x * 255F);
            }
        }
        return out;
    }

    private static void clamp(Vector3f c) {
        c.set(Mth.clamp(c.x, 0.0F, 1.0F), Mth.clamp(c.y, 0.0F, 1.0F), Mth.clamp(c.z, 0.0F, 1.0F));
    }

    /** The lightmap as a texture, repainted only when its inputs change. */
    private DynamicTexture lightTex;
    private int lightKey = Integer.MIN_VALUE;

    DynamicTexture lightTexture() {
        Minecraft mc = Minecraft.getInstance();
        float gamma = mc.options.gamma().get().floatValue();
        float nv = 0F;
        try {
            if (mc.player != null && mc.player.hasEffect(MobEffects.NIGHT_VISION))
                nv = GameRenderer.getNightVisionScale(mc.player, 1.0F);
        } catch (RuntimeException ex) {
            nv = 0F;
        }
        // Fingerprint of everything the texels depend on; with a world present the game time
        // (in steps of 5 ticks) is included so animated dimension effects get repainted.
        world();
        // The beat steps once every 5 game ticks, so animated lightmap effects repaint about four
        // times a second and not every frame. Without a world the beat stays 0.
        long beat = world != null && mc.level != null ? mc.level.getGameTime() / 5L : 0L;
        // This is a hash and not an exact key. Products wrap in int arithmetic, so two different
        // inputs can collide and keep a stale texture. The skyDarken rounding to 1/400 and gamma
        // to 1/100 sets how small a change still triggers a repaint.
        int key = (int) (beat * 486187739L) + Math.round(skyDarken() * 400F) * 31
                + Math.round(gamma * 100F) * 7919 + Math.round(ambient * 64F) * 104729
                + (effects != null && effects.forceBrightLightmap() ? 1 : 0)
                + Math.round(nv * 20F) * 1299709;
        if (lightTex == null) {
            lightTex = new DynamicTexture(16, 16, false);
            // A new texture must always be painted once, so the key is reset to a value the hash
            // is not expected to produce.
            lightKey = Integer.MIN_VALUE;
        }
        if (key != lightKey) {
            lightKey = key;
            NativeImage img = lightTex.getPixels();
            if (img != null) {
                int[] map = lightMap(gamma, nv);
                for (int y = 0; y < 16; y++)
                    for (int x = 0; x < 16; x++)
                        img.setPixelRGBA(x, y, map[x + y * 16]);
                lightTex.upload();
            }
        }
        return lightTex;
    }

    void close() {
        if (lightTex != null) {
            lightTex.close();
            lightTex = null;
        }
    }

    // ---- the sky ----

    /** Draws the sky around the origin. */
    void drawSky(Matrix4f view, Matrix4f proj, float radius, float[] sky, float[] fog) {
        drawSky(view, proj, radius, sky, fog, 0, 0, 0, 0F);
    }

    /** As {@link #drawSky(Matrix4f, Matrix4f, float, float[], float[])}, with the camera position
     *  and partial tick handed to the dimension's own sky renderer. */
    void drawSky(Matrix4f view, Matrix4f proj, float radius, float[] sky, float[] fog,
                 double ex, double ey, double ez, float partial) {
        customSky = false;
        ClientLevel lvl = world();
        if (lvl != null && effects != null) {
            Minecraft mc = Minecraft.getInstance();
            boolean drew = false;
            try {
                // Camera yaw and pitch derived from the view's forward axis.
                float lx = -view.m02(), ly = -view.m12(), lz = -view.m22();
                float yaw = (float) (Mth.atan2(-lx, lz) * (180F / (float) Math.PI));
                float pitch = (float) (-Math.asin(Mth.clamp(ly, -1F, 1F)) * (180F / (float) Math.PI));
                SceneWorld.CAMERA.put(new Vec3(ex, ey, ez), yaw, pitch);
                RenderSystem.disableDepthTest();
                RenderSystem.depthMask(false);
                RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
                float fr = fog[0], fg = fog[1], fb = fog[2];
                // Game time masked to 30 bits so it fits the tick int.
                int ticks = mc.level == null ? 0 : (int) (mc.level.getGameTime() & 0x3FFFFFFF);
                // Copies of the matrices, since the renderer may mutate them.
                drew = effects.renderSky(lvl, ticks, partial,
                        new Matrix4f(view), SceneWorld.CAMERA, new Matrix4f(proj), false,
                        () -> {
                            RenderSystem.setShaderFogStart(Float.MAX_VALUE);
                            RenderSystem.setShaderFogColor(fr, fg, fb, 1F);
                        });
            } catch (RuntimeException | LinkageError failure) {
                // A failing sky renderer marks the dimension broken and falls back to the gradient.
                SceneWorld.broken(dim);
                world = null;
                drew = false;
            }
            // Restore state the dimension's renderer may have changed.
            VertexBuffer.unbind();
            RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.disableCull();
            RenderSystem.depthMask(true);
            RenderSystem.setShaderFogColor(fog[0], fog[1], fog[2], 1F);
            if (drew) {
                customSky = true;
                // On success the gradient, sun, moon and stars are skipped. customSky also
                // suppresses drawClouds for this frame.
                return;
            }
        }

        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableBlend();
        RenderSystem.setShaderFogStart(Float.MAX_VALUE);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        // The gradient dome first, from fog colour at the horizon to sky colour overhead; then the
        // sunrise ring, sun, moon and stars on top.
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR);
        // Elevations are in radians, from just below the horizon to the zenith. Each entry in mix
        // is the sky weight at the matching elevation. Both arrays must be the same length.
        float[] el = {-0.35F, -0.02F, 0.085F, 0.19F, 0.4F, 0.8F, (float) (Math.PI / 2)};
        float[] mix = {0, 0, 0.1F, 0.52F, 0.8F, 0.92F, 1};
        int slices = 20;
        for (int i = 0; i < slices; i++) {
            float a0 = (float) (Math.PI * 2) * i / slices, a1 = (float) (Math.PI * 2) * (i + 1) / slices;
            for (int k = 0; k + 1 < el.length; k++) {
                // The four corners are emitted in order around each band cell to form one quad.
                // The bands below the horizon stay pure fog colour.
                dome(b, view, a0, el[k], radius, fog, sky, mix[k]);
                dome(b, view, a1, el[k], radius, fog, sky, mix[k]);
                dome(b, view, a1, el[k + 1], radius, fog, sky, mix[k + 1]);
                dome(b, view, a0, el[k + 1], radius, fog, sky, mix[k + 1]);
            }
        }
        MeshData dome = b.build();
        if (dome != null) BufferUploader.drawWithShader(dome);

        // Without a known environment, or in a non-normal sky, only the gradient is drawn.
        if (!normalSky() || !known) return;
        RenderSystem.enableBlend();
        float[] rise = sunrise();
        if (rise != null) {
            RenderSystem.defaultBlendFunc();
            float sunAngle = timeOfDay * ((float) Math.PI * 2F);
            Matrix4f m = new Matrix4f(view)
                    .rotateX((float) (Math.PI / 2))
                    .rotateZ(Mth.sin(sunAngle) < 0.0F ? (float) Math.PI : 0.0F)
                    .rotateZ((float) (Math.PI / 2));
            BufferBuilder fan = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLE_FAN,
                    DefaultVertexFormat.POSITION_COLOR);
            fan.addVertex(m, 0.0F, 100.0F, 0.0F).setColor(rise[0], rise[1], rise[2], rise[3]);
            for (int i = 0; i <= 16; i++) {
                float a = i * (float) (Math.PI * 2) / 16.0F, sn = Mth.sin(a), cs = Mth.cos(a);
                fan.addVertex(m, sn * 120.0F, cs * 120.0F, -cs * 40.0F * rise[3])
                        .setColor(rise[0], rise[1], rise[2], 0.0F);
            }
            MeshData glow = fan.build();
            if (glow != null) BufferUploader.drawWithShader(glow);
        }

        // Additive blending with source alpha lets the sun, moon and stars brighten the sky
        // without darkening it.
        RenderSystem.blendFuncSeparate(
                GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        // Sun and moon fade with rain; stars brighten with darkness.
        float clear = 1.0F - rain;
        Matrix4f m = new Matrix4f(view).rotateY(-(float) (Math.PI / 2)).rotateX(timeOfDay * ((float) Math.PI * 2F));
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, clear);
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderTexture(0, SUN);
        BufferBuilder q = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        float s = 30.0F;
        q.addVertex(m, -s, 100.0F, -s).setUv(0.0F, 0.0F);
        q.addVertex(m, s, 100.0F, -s).setUv(1.0F, 0.0F);
        q.addVertex(m, s, 100.0F, s).setUv(1.0F, 1.0F);
        q.addVertex(m, -s, 100.0F, s).setUv(0.0F, 1.0F);
        MeshData sun = q.build();
        if (sun != null) BufferUploader.drawWithShader(sun);

        RenderSystem.setShaderTexture(0, MOON);
        // The moon texture is a 4 by 2 grid of phases. For example, phase 5 is column 1, row 1,
        // which gives u 0.25..0.5 and v 0.5..1.
        int col = moonPhase % 4, row = (moonPhase / 4) % 2;
        float u0 = col / 4.0F, v0 = row / 2.0F, u1 = (col + 1) / 4.0F, v1 = (row + 1) / 2.0F;
        s = 20.0F;
        q = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        // The moon sits opposite the sun, at -100 on the same rotation, so the two cross the sky
        // half a day apart.
        q.addVertex(m, -s, -100.0F, s).setUv(u1, v1);
        q.addVertex(m, s, -100.0F, s).setUv(u0, v1);
        q.addVertex(m, s, -100.0F, -s).setUv(u0, v0);
        q.addVertex(m, -s, -100.0F, -s).setUv(u1, v0);
        MeshData moon = q.build();
        if (moon != null) BufferUploader.drawWithShader(moon);

        float f = 1.0F - (Mth.cos(timeOfDay * ((float) Math.PI * 2F)) * 2.0F + 0.25F);
        f = Mth.clamp(f, 0.0F, 1.0F);
        // Stars appear only when cos(2πt) < 0.375, and reach 0.5 brightness at the darkest point
        // under a clear sky.
        float starLight = f * f * 0.5F * clear;
        if (starLight > 0.0F && GameRenderer.getPositionShader() != null) {
            RenderSystem.setShaderColor(starLight, starLight, starLight, starLight);
            VertexBuffer vb = stars();
            vb.bind();
            vb.drawWithShader(m, proj, GameRenderer.getPositionShader());
            VertexBuffer.unbind();
        }
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    /** Sunrise/sunset ring colour and alpha, null when the sun is far from the horizon. */
    private float[] sunrise() {
        float c = Mth.cos(timeOfDay * ((float) Math.PI * 2F));
        // The ring shows only while the cosine is within ±0.4 of zero, near the two horizon
        // crossings.
        if (c < -0.4F || c > 0.4F) return null;
        float k = c / 0.4F * 0.5F + 0.5F;
        float a = 1.0F - (1.0F - Mth.sin(k * (float) Math.PI)) * 0.99F;
        return new float[]{k * 0.3F + 0.7F, k * k * 0.7F + 0.2F, 0.2F, a * a};
    }

    private static void dome(BufferBuilder b, Matrix4f view, float az, float el, float r, float[] fog, float[] sky, float t) {
        float ce = Mth.cos(el);
        b.addVertex(view, Mth.cos(az) * ce * r, Mth.sin(el) * r, Mth.sin(az) * ce * r)
                .setColor(Mth.lerp(t, fog[0], sky[0]), Mth.lerp(t, fog[1], sky[1]), Mth.lerp(t, fog[2], sky[2]), 1.0F);
    }

    private static VertexBuffer stars;

    /** The star field from a fixed seed, built once. */
    private static VertexBuffer stars() {
        // The star buffer is static and shared by all instances. close() never frees it.
        if (stars != null) return stars;
        RandomSource rand = RandomSource.create(10842L);
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION);
        for (int i = 0; i < 1500; i++) {
            float x = rand.nextFloat() * 2.0F - 1.0F, y = rand.nextFloat() * 2.0F - 1.0F, z = rand.nextFloat() * 2.0F - 1.0F;
            float size = 0.15F + rand.nextFloat() * 0.1F;
            float len = x * x + y * y + z * z;
            // Only points inside the unit sphere and away from its centre are kept. This keeps the
            // directions evenly spread and avoids normalising near-zero vectors. Skipped points
            // still consume their random draws.
            if (len <= 0.010000001F || len >= 1.0F) continue;
            Vector3f at = new Vector3f(x, y, z).normalize(100.0F);
            float roll = (float) (rand.nextDouble() * Math.PI * 2.0);
            Quaternionf rot = new Quaternionf()
                    .rotateTo(new Vector3f(0, 0, -1), at).rotateZ(roll);
            b.addVertex(new Vector3f(at).add(new Vector3f(size, -size, 0).rotate(rot)));
            b.addVertex(new Vector3f(at).add(new Vector3f(size, size, 0).rotate(rot)));
            b.addVertex(new Vector3f(at).add(new Vector3f(-size, size, 0).rotate(rot)));
            b.addVertex(new Vector3f(at).add(new Vector3f(-size, -size, 0).rotate(rot)));
        }
        VertexBuffer vb = new VertexBuffer(VertexBuffer.Usage.STATIC);
        vb.bind();
        vb.upload(b.buildOrThrow());
        VertexBuffer.unbind();
        stars = vb;
        return vb;
    }

    private static final int CLOUD_REACH = 384, CLOUD_CELLS = 12;

    /** The cloud layer: the cloud texture on a flat grid, tinted by daylight and weather, drifting. */
    void drawClouds(Matrix4f view, double eyeX, double eyeY, double eyeZ, float partial) {
        Minecraft mc = Minecraft.getInstance();
        // The dimension's own sky renderer owns the clouds when it drew this frame.
        if (customSky) return;
        if (!known || !normalSky() || Float.isNaN(cloudHeight)
                || mc.level == null || mc.options.getCloudsType() == CloudStatus.OFF) return;

        // Daylight brightness tinted grey by rain and thunder.
        float b = dayBright();
        float r = 1F, g = 1F, bl = 1F;
        if (rain > 0) {
            float grey = 0.6F, k = 1F - rain * 0.95F;
            r = g = bl = k + grey * (1 - k);
        }
        r *= b * 0.9F + 0.1F;
        g *= b * 0.9F + 0.1F;
        bl *= b * 0.85F + 0.15F;
        if (thunder > 0) {
            float grey = (r * 0.3F + g * 0.59F + bl * 0.11F) * 0.2F, k = 1F - thunder * 0.95F;
            r = r * k + grey * (1 - k);
            g = g * k + grey * (1 - k);
            bl = bl * k + grey * (1 - k);
        }

        // The small 0.33 offset lifts the grid a little above the dimension's cloud height.
        float y = (float) (cloudHeight + 0.33 - eyeY);
        // Drift from game time (wrapped at 240000 ticks) plus the partial tick.
        double drift = (mc.level.getGameTime() % 240000L + partial) * 0.03;
        float reach = CLOUD_REACH;
        int n = CLOUD_CELLS;
        float cell = reach * 2 / n, texel = 0.00032552084F; // 1/3072
        // The % operator keeps the sign of its operand, so negative eye positions give negative
        // offsets. The texture coordinates still tile under repeat wrapping.
        float u0 = (float) ((eyeX + drift) * texel % 1.0), v0 = (float) (eyeZ * texel % 1.0);

        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, CLOUDS);
        // Nearest filtering keeps the cloud texels sharp.
        mc.getTextureManager().getTexture(CLOUDS).setFilter(false, false);
        BufferBuilder q = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_TEX_COLOR);
        for (int i = 0; i < n; i++) for (int j = 0; j < n; j++) {
            float x0 = -reach + i * cell, z0 = -reach + j * cell;
            for (int k = 0; k < 4; k++) {
                float x = x0 + ((k == 1 || k == 2) ? cell : 0);
                float z = z0 + (k >= 2 ? cell : 0);
                float d = Mth.sqrt(x * x + z * z);
                // Alpha fades out with distance so the square edge of the grid is not visible.
                float a = 0.8F * Mth.clamp(1F - (d - reach * 0.45F) / (reach * 0.5F), 0F, 1F);
                q.addVertex(view, x, y, z).setUv(u0 + x * texel, v0 + z * texel).setColor(r, g, bl, a);
            }
        }
        MeshData clouds = q.build();
        if (clouds != null) BufferUploader.drawWithShader(clouds);
        RenderSystem.disableBlend();
        RenderSystem.depthMask(true);
    }
}
