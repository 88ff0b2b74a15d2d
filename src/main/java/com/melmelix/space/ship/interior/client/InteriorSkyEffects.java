package com.melmelix.space.ship.interior.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.MeshDraw;
import com.melmelix.space.SpaceSystem;
import com.melmelix.space.client.SpaceSkyRenderer;
import com.melmelix.space.ship.SpaceshipEntity;
import com.melmelix.space.ship.interior.InteriorNetwork;
import com.melmelix.space.ship.interior.ShipInteriors;
import com.melmelix.space.transfer.SpaceTransfer;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The interior world's sky. {@code ships} uses {@link DimensionSpecialEffects.SkyType#NONE}; this
 * replaces the sky with {@link SpaceSkyRenderer} turned into the helm's attitude, or, inside an
 * atmosphere, with a procedural sky dome. Nav contacts are drawn on top as glints.
 *
 * The attitude comes from the helm link, banked by {@link InteriorFeel}.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public class InteriorSkyEffects extends DimensionSpecialEffects {
    /** Latest helm echo, the one before it, and when the latest arrived. */
    private static InteriorNetwork.View view;
    private static InteriorNetwork.View prev;
    private static long at;

    /**
     * Nav contacts around the ship from the last burst, seven floats each [dx,dy,dz,vx,vy,vz,r],
     * plus when it arrived. {@code null} until a non-empty burst lands.
     */
    private static InteriorNetwork.Contacts seen;
    private static long seenAt;

    public InteriorSkyEffects() {
        // The NaN cloud height and SkyType.NONE keep vanilla from drawing clouds or its own sky,
        // so renderSky below paints the whole backdrop.
        super(Float.NaN, false, SkyType.NONE, false, false);
    }

    static void receive(InteriorNetwork.View v) {
        prev = view;
        view = v;
        at = Util.getMillis();
        // InteriorFeel is passed both the previous and the new view, so it can react to the change
        // between two echoes.
        InteriorFeel.view(prev, v);
    }

    static void contacts(InteriorNetwork.Contacts c) {
        // An empty burst clears the contacts at once instead of keeping an empty set that fades
        // out.
        seen = c.count() == 0 ? null : c;
        seenAt = Util.getMillis();
    }

    /**
     * Contact glints in the (already helm-oriented) sky: each contact becomes a point on a fixed
     * display radius, sized by its radius over distance and colored by kind, with a streak along
     * its sideways motion. Contacts fade out 1.5 s after the last burst.
     */
    private static void drawContacts(Matrix4f m) {
        InteriorNetwork.Contacts c = seen;
        long now = Util.getMillis();
        // Contacts older than 1500 ms are dropped; the fade below reaches zero at the same moment.
        if (c == null || now - seenAt > 1500L) return;
        // Milliseconds are turned into 20-per-second ticks, the unit the per-contact velocities
        // are multiplied by.
        float ticks = (now - seenAt) / 50.0F;
        // Full strength until 900 ms, then a linear fall to zero at 1500 ms; at 1200 ms
        // (1500-1200)/600 gives 0.5.
        float fade = Mth.clamp((1500L - (now - seenAt)) / 600.0F, 0.0F, 1.0F);
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        // Additive blending: overlapping glints brighten each other instead of covering each
        // other.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE); // glow
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        float[] d = c.data();
        for (int i = 0; i < c.count(); i++) {
            // Extrapolate to now: straight-line drift since the last burst.
            Vector3f at = new Vector3f(d[i * 7] + d[i * 7 + 3] * ticks, d[i * 7 + 1] + d[i * 7 + 4] * ticks, d[i * 7 + 2] + d[i * 7 + 5] * ticks);
            // The 6-unit floor avoids dividing by a near-zero distance and stops very close
            // contacts from blowing up in size.
            float dist = Math.max(6.0F, at.length());
            Vector3f dir = new Vector3f(at).div(dist);
            Vector3f right = new Vector3f(dir).cross(0.0F, 1.0F, 0.0F);
            // For a contact straight above or below, crossing with the vertical gives a zero
            // vector, so any horizontal axis is used instead.
            if (right.lengthSquared() < 1.0E-4F) right.set(1.0F, 0.0F, 0.0F);
            right.normalize();
            Vector3f up = new Vector3f(right).cross(dir).normalize();
            int kind = c.kinds()[i];
            float r = 90.0F;
            // Apparent size is the radius over distance on the 90-unit display sphere; radius 10
            // at distance 90 gives 10*0.55*90/90 = 5.5, kept within 0.3..7.
            float size = Mth.clamp(d[i * 7 + 6] * 0.55F * r / dist, 0.3F, 7.0F);
            // Closer contacts are brighter: 1.0 up to 75 units, falling to a 0.25 floor from 300
            // units on, then scaled by the fade.
            float near = Mth.clamp(1.25F - dist / 300.0F, 0.25F, 1.0F) * fade;
            // Kind 0 is cyan, kind 2 orange, and every other kind red.
            float cr = kind == 0 ? 0.43F : 1.0F, cg = kind == 0 ? 0.86F : kind == 2 ? 0.5F : 0.35F, cb = kind == 0 ? 1.0F : 0.27F;
            Vector3f p = new Vector3f(dir).mul(r);
            // Four-point glint: colored halo plus a bright core.
            glint(b, m, p, right, up, size, size, cr, cg, cb, 0.55F * near);
            glint(b, m, p, right, up, size * 0.4F, size * 0.4F, 1.0F, 0.95F, 0.9F, 0.9F * near);
            // Velocity streak (if it actually moves): a tapered quad trailing behind it.
            Vector3f v = new Vector3f(d[i * 7 + 3], d[i * 7 + 4], d[i * 7 + 5]);
            float along = v.dot(dir);
            // Motion toward or away from the viewer does not move a point on the sky, so only the
            // sideways part draws a streak.
            v.sub(new Vector3f(dir).mul(along)); // tangential only
            float sp = v.length();
            if (sp > 0.05F) {
                v.div(sp);
                // Streak length scales with sideways speed over distance and is capped at six
                // glint sizes.
                float len = Mth.clamp(sp * 14.0F * r / dist, 0.0F, size * 6.0F);
                Vector3f side = new Vector3f(v).cross(dir).normalize().mul(size * 0.22F);
                Vector3f tail = new Vector3f(p).sub(new Vector3f(v).mul(len));
                b.addVertex(m, p.x + side.x, p.y + side.y, p.z + side.z).setColor(cr, cg, cb, 0.5F * near);
                b.addVertex(m, p.x - side.x, p.y - side.y, p.z - side.z).setColor(cr, cg, cb, 0.5F * near);
                // The tail vertex is given twice, so the quad collapses into a triangle that
                // tapers to a transparent point.
                b.addVertex(m, tail.x, tail.y, tail.z).setColor(cr, cg, cb, 0.0F);
                b.addVertex(m, tail.x, tail.y, tail.z).setColor(cr, cg, cb, 0.0F);
            }
        }
        MeshDraw.draw(b);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
    }

    /** A 4-spoke glint: color at the center, fading to transparent at the spoke tips. */
    private static void glint(BufferBuilder b, Matrix4f m, Vector3f p, Vector3f right, Vector3f up, float w, float h, float r, float g, float bl, float a) {
        float[][] tips = {{w, 0}, {0, h}, {-w, 0}, {0, -h}};
        for (int i = 0; i < 4; i++) {
            // The modulo wraps the last spoke back to the first tip, closing the star.
            float[] t0 = tips[i], t1 = tips[(i + 1) % 4];
            b.addVertex(m, p.x, p.y, p.z).setColor(r, g, bl, a);
            b.addVertex(m, p.x + right.x * t0[0] + up.x * t0[1], p.y + right.y * t0[0] + up.y * t0[1], p.z + right.z * t0[0] + up.z * t0[1]).setColor(r, g, bl, 0.0F);
            b.addVertex(m, p.x + right.x * t1[0] + up.x * t1[1], p.y + right.y * t1[0] + up.y * t1[1], p.z + right.z * t1[0] + up.z * t1[1]).setColor(r, g, bl, 0.0F);
            // With the center given twice, each quad becomes one triangle between two adjacent
            // spoke tips.
            b.addVertex(m, p.x, p.y, p.z).setColor(r, g, bl, a); // quad closes to the center again
        }
    }

    static InteriorNetwork.View latest() {
        return view;
    }

    @Override
    public Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float brightness) {
        return Vec3.ZERO; // never tint the sky
    }

    @Override
    public boolean isFoggyAt(int x, int y) {
        return false;
    }

    @Override
    public float[] getSunriseColor(float timeOfDay, float partialTicks) {
        return null;
    }

    @Override
    public boolean renderSky(ClientLevel level, int ticks, float partialTick, Matrix4f modelViewMatrix, Camera camera, Matrix4f projectionMatrix, boolean isFoggy, Runnable setupFog) {
        InteriorNetwork.View v = view;
        float yaw = 0, pitch = 0;
        // Time since the last helm echo, in ticks.
        float since = (Util.getMillis() - at) / 50.0F;
        // Kind 2 carries no usable attitude or position, so the sky stays unrotated and falls back
        // to the default origin.
        if (v != null && v.kind() != 2) {
            // Glide between the last two helm views over two ticks; a change of kind is not animated.
            float k = Mth.clamp(since / 2.0F, 0.0F, 1.0F);
            InteriorNetwork.View p = prev != null && prev.kind() == v.kind() ? prev : v;
            // wrapDegrees takes the short way round: from 350 to 10 the yaw moves +20, not -340.
            yaw = p.yaw() + Mth.wrapDegrees(v.yaw() - p.yaw()) * k;
            pitch = Mth.lerp(k, p.pitch(), v.pitch());
        }
        Quaternionf toWorld = SpaceshipEntity.rotation(yaw, pitch, InteriorFeel.bank(partialTick))
                .mul(new Quaternionf(SpaceshipEntity.rotation(180.0F, 0.0F, 0.0F)).conjugate());
        PoseStack pose = new PoseStack();
        pose.mulPose(modelViewMatrix);
        // The inverse rotation is applied to the scene so the sky turns opposite to the ship's
        // attitude.
        pose.mulPose(new Quaternionf(toWorld).conjugate());
        if (v != null && v.kind() == 1) {
            // Inside an atmosphere: draw the planet's own sky dome instead of space.
            atmosphere(pose.last().pose(), v);
        } else {
            // Aim the sky camera along the world-space look direction.
            Vector3f look = toWorld.transform(new Vector3f(camera.getLookVector()));
            float[] a = SpaceTransfer.angles(new Vec3(look.x, look.y, look.z));
            CAM.aim(a[0], a[1]);
            double t = (double) level.getGameTime() + partialTick;
            // Where the helm says the ship is, extrapolated up to six ticks; otherwise a point
            // above Earth.
            float ahead = net.minecraft.util.Mth.clamp(since, 0f, 6f);
            Vec3 orig = v != null && v.kind() != 2
                    ? new Vec3(v.x() + v.vx() * ahead, v.y() + v.vy() * ahead, v.z() + v.vz() * ahead)
                    : SpaceSystem.position(SpaceSystem.Body.EARTH, t).add(0, 5000, 0);
            SpaceSkyRenderer.render(pose, CAM, partialTick, 1.0F, orig);
        }
        // Nav contacts, in the same helm-oriented frame.
        if (v != null && v.kind() != 2) drawContacts(pose.last().pose());
        // Returning true tells the game the sky has been drawn and nothing more is needed.
        return true;
    }

    /**
     * A procedural full-sky sphere: elevation bands from the ground below through the horizon fog
     * up to the zenith, colored from the sky and fog colors the server sent, scaled by its light.
     */
    private static void atmosphere(Matrix4f m, InteriorNetwork.View v) {
        // The 0.05 floor keeps a dark sky from going fully black.
        float light = Mth.clamp(v.light(), 0.05F, 1.0F);
        float[] sky = rgb(v.sky(), light), fog = rgb(v.fog(), light);
        // The ground is a darkened fog color with a 0.03 lift per channel, so it never goes fully
        // black.
        float[] ground = {fog[0] * 0.35F + 0.03F, fog[1] * 0.33F + 0.03F, fog[2] * 0.30F + 0.03F};
        // Elevation bands, degrees → color.
        float[] els = {-90, -20, -4, 0, 6, 20, 45, 90};
        // cols pairs one-to-one with els, and both must have the same length; each band blends
        // from cols[i] to cols[i+1].
        float[][] cols = {ground, ground, mix(ground, fog, 0.6F), fog, mix(fog, sky, 0.45F),
                mix(fog, sky, 0.8F), sky, mix(sky, new float[]{sky[0] * 0.8F, sky[1] * 0.85F, sky[2]}, 1.0F)};
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        int seg = 24;
        float r = 100F;
        // Seven bands between eight elevations, each made of 24 quads around the horizon.
        for (int i = 0; i + 1 < els.length; i++) {
            float e0 = els[i] * Mth.DEG_TO_RAD, e1 = els[i + 1] * Mth.DEG_TO_RAD;
            for (int j = 0; j < seg; j++) {
                float a0 = j * Mth.TWO_PI / seg, a1 = (j + 1) * Mth.TWO_PI / seg;
                vertex(b, m, r, e0, a0, cols[i]);
                vertex(b, m, r, e0, a1, cols[i]);
                vertex(b, m, r, e1, a1, cols[i + 1]);
                vertex(b, m, r, e1, a0, cols[i + 1]);
            }
        }
        com.melmelix.client.MeshDraw.draw(b);
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
    }

    /** One dome sample: azimuth {@code az} around the vertical, elevation {@code el} above the horizon. */
    private static void vertex(BufferBuilder b, Matrix4f m, float r, float el, float az, float[] c) {
        float h = Mth.cos(el) * r;
        b.addVertex(m, Mth.cos(az) * h, Mth.sin(el) * r, Mth.sin(az) * h).setColor(c[0], c[1], c[2], 1.0F);
    }

    /**
     * c is packed 0xRRGGBB; any bits above the low 24 are ignored.
     */
    private static float[] rgb(int c, float light) {
        return new float[]{
                ((c >> 16) & 0xFF) / 255.0F * light,
                ((c >> 8) & 0xFF) / 255.0F * light,
                (c & 0xFF) / 255.0F * light};
    }

    private static float[] mix(float[] a, float[] b, float k) {
        return new float[]{Mth.lerp(k, a[0], b[0]), Mth.lerp(k, a[1], b[1]), Mth.lerp(k, a[2], b[2])};
    }

    // No clouds, no weather.

    public boolean renderClouds(ClientLevel level, int ticks, float partialTick, PoseStack poseStack, double camX, double camY, double camZ, Matrix4f modelViewMatrix, Matrix4f projectionMatrix) {
        // Returning true here, and in the two methods below, skips the vanilla clouds, rain and
        // snow, and rain ticks.
        return true;
    }

    public boolean renderSnowAndRain(ClientLevel level, int ticks, float partialTick, LightTexture lightTexture, double camX, double camY, double camZ) {
        return true;
    }

    public boolean tickRain(ClientLevel level, int ticks, Camera camera) {
        return true;
    }

    /** A separate {@link Camera} aimed for {@link SpaceSkyRenderer}, so the main camera is left alone. */
    private static final class SkyCam extends Camera {
        void aim(float yaw, float pitch) {
            setRotation(yaw, pitch);
        }
    }

    /**
     * One shared camera is reused every frame; aim() overwrites its rotation before each use.
     */
    private static final SkyCam CAM = new SkyCam();

    /** Whether the given level is the ship interior level. */
    static boolean here(ClientLevel level) {
        return level != null && level.dimension() == ShipInteriors.LEVEL;
    }

    /** Pushes terrain fog far out so it doesn't paint over the sky. */
    @SubscribeEvent
    public static void onFog(ViewportEvent.RenderFog event) {
        if (!here(Minecraft.getInstance().level)) return;
        if (event.getMode() != FogRenderer.FogMode.FOG_TERRAIN
                || event.getType() != FogType.NONE) return;
        // A 256 floor keeps fog distant at short render distances; at 256 fog spans 1024 to 1280.
        float fade = Math.max(event.getFarPlaneDistance(), 256f);
        event.setNearPlaneDistance(fade * 4.0F);
        event.setFarPlaneDistance(fade * 5.0F);
        // The event has to be canceled for the new plane distances to take effect.
        event.setCanceled(true);
    }

    /** Black fog, unless the camera is inside a fluid. */
    @SubscribeEvent
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        if (!here(Minecraft.getInstance().level)) return;
        // Inside a fluid the normal fluid fog color is left as it is.
        if (event.getCamera().getFluidInCamera() != FogType.NONE) return;
        event.setRed(0F);
        event.setGreen(0F);
        event.setBlue(0F);
    }

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {
        }

        @SubscribeEvent
        public static void skies(RegisterDimensionSpecialEffectsEvent event) {
            event.register(MelmeLixMod.id("ships"), new InteriorSkyEffects());
        }
    }
}
