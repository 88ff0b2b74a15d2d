/*
 * Draws the starfighter entity each frame, either as a first-person cockpit view or as the
 * exterior model with its hull, gear, glow, glass and exhaust flames. Yaw and pitch are
 * interpolated by partial tick and applied with the ship's bank inside one pushed pose, and every
 * exterior branch reaches the matching pop. The gear part's y offset is rewritten on each frame
 * before it is drawn. The flame geometry is built by two static helpers that write raw coloured
 * vertices into a consumer passed to them.
 */
package com.melmelix.space.ship.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.space.ship.SpaceshipEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * Renders the starfighter: hull, landing gear, emissive parts, glass and the
 * engine flames. The ship wobbles and tints red while it is hurt.
 */
public class SpaceshipRenderer extends EntityRenderer<SpaceshipEntity> {
    private static final ResourceLocation TEX = MelmeLixMod.id("textures/entity/starfighter/starfighter.png");
    private final SpaceshipModel model;

    public SpaceshipRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 1.6F;
        this.model = new SpaceshipModel(SpaceshipModel.createLayer().bakeRoot());
        SpaceshipClient.init();
    }

    // Frustum test uses a padded box so the flames and wings aren't culled early.
    @Override
    public boolean shouldRender(SpaceshipEntity ship, Frustum camera, double cx, double cy, double cz) {
        return ship.shouldRender(cx, cy, cz) && camera.isVisible(ship.getBoundingBox().inflate(3.0));
    }

    @Override
    public void render(SpaceshipEntity ship, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buf, int light) {
        // rotLerp takes the short way across the ±180 wrap, so going from 170 to -170 passes
        // through 180 rather than sweeping through 0.
        float yaw = Mth.rotLerp(partialTick, ship.yRotO, ship.getYRot());
        float pitch = Mth.lerp(partialTick, ship.xRotO, ship.getXRot());
        // hurtTime counts down, so subtracting the partial tick smooths the wobble between ticks;
        // zero or less means the ship is not hurt.
        float hurt = ship.hurtTime() - partialTick;

        // Landing effects draw before the ship's rotation is applied.
        LandingFx.render(ship, pose, buf, partialTick);

        // First-person cockpit view replaces the exterior model.
        if (CockpitRenderer.active(ship) && CockpitRenderer.render(ship, partialTick, pose, buf, light)) {
            // The cockpit path never pushed a pose, so nothing is popped here; if
            // CockpitRenderer.render returns false, the exterior model is drawn instead.
            super.render(ship, entityYaw, partialTick, pose, buf, light);
            return;
        }

        pose.pushPose();
        pose.translate(0f, 0.75f, 0f);
        pose.mulPose(SpaceshipEntity.rotation(yaw, pitch, ship.bank(partialTick)));
        // Hurt wobble around the forward axis.
        if (hurt > 0) {
            // Oscillating swing that shrinks as hurt runs down: at hurt 5 it is sin(8)·5·0.5,
            // about 2.5 degrees.
            pose.mulPose(Axis.ZP.rotationDegrees(Mth.sin(hurt * 1.6f) * hurt * 0.5f));
        }
        // Flips x and y for the model's coordinate system; the next translate runs in the flipped
        // frame, so the model sits a further 0.75 up along the rotated axis from the pivot.
        pose.scale(-1, -1, 1);
        pose.translate(0f, -0.75f, 0f);

        // v(hurt > 0) selects the red hurt row of the overlay texture.
        int overlay = OverlayTexture.pack(OverlayTexture.u(0), OverlayTexture.v(hurt > 0));
        VertexConsumer solid = buf.getBuffer(RenderType.entityCutoutNoCull(TEX));

        model.hull.render(pose, solid, light, overlay);

        // Landing gear slides up into the hull as it retracts.
        float gearState = ship.gear(partialTick);
        if (gearState > 0.02f) {
            // Full deployment (1) gives y 0, and 0.5 gives -3.5; at 0.02 or below the gear is not
            // drawn.
            model.gear.y = -(1f - gearState) * 7f;
            model.gear.render(pose, solid, light, overlay);
        }

        int engines = ship.engines();
        boolean running = ship.powered();

        // Emissive parts (dimmed when unpowered), then the translucent glass.
        if (!ShaderCompat.shadowPass()) {
            // ARGB tint: full white when powered, a dim grey-blue otherwise.
            int tint = running ? 0xFFFFFFFF : 0xFF404850;
            VertexConsumer glow = buf.getBuffer(RenderType.entityTranslucentEmissive(TEX));
            // 0xF000F0 is the packed maximum block and sky light, so the glow ignores world
            // lighting.
            model.glow.render(pose, glow, 0xF000F0, OverlayTexture.NO_OVERLAY, tint);
        }
        VertexConsumer glass = buf.getBuffer(RenderType.entityTranslucent(TEX));
        model.glass.render(pose, glass, light, OverlayTexture.NO_OVERLAY);

        // Exhaust plume, skipped in low-performance mode and the shadow pass.
        if (running && !LowPerf.on() && !ShaderCompat.shadowPass()) {
            float t = ship.tickCount + partialTick;
            float burn = 0f;
            // Bit 1 marks thrust and bit 0x20 marks boost.
            if ((engines & 1) != 0) {
                // Boost gives the long afterburner flame, otherwise cruise flame.
                burn = (engines & 0x20) != 0 ? 3.8f : 1.3f;
            } else if (ship.getControllingPassenger() != null && !ship.onGround()) {
                // A faint idle flame while a pilot holds the ship airborne without thrust.
                burn = 0.35f;
            }
            if (burn > 0f) {
                for (int side = -1; side <= 1; side += 2) {
                    // Ranges from 0.76 to 1.0; the side term puts the two engines out of phase.
                    float flicker = 0.88f + 0.12f * Mth.sin(t * 2.3f + side);
                    float len = burn * flicker;
                    // Cruise (1.3) gives 0.20, boost (3.8) gives 0.26, and idle (0.35) gives
                    // 0.174.
                    float body = 0.16f + 0.04f * Math.min(1f, burn) + (burn > 3f ? 0.06f : 0f);
                    pose.pushPose();
                    // Nozzle positions in sixteenths of a block, mirrored left and right by side.
                    pose.translate(side * 9f / 16f, 0.65625f, 2.40625f);
                    LateGlow.energy(pose, buf, RenderType.lightning(),
                            (m, vc) -> flame(m, vc, len, body));
                    pose.popPose();
                }
            }
        }

        pose.popPose();
        super.render(ship, entityYaw, partialTick, pose, buf, light);
    }

    /**
     * An engine jet: two crossed tapered ribbons that fade along their length,
     * plus a glowing core disc at the nozzle.
     */
    private static void flame(Matrix4f m, VertexConsumer vc, float len, float w) {
        // Wide outer plume first, then a shorter, half-width, brighter inner core.
        ribbon(vc, m, len, w, 90, 200, 255, 200);
        ribbon(vc, m, len * 0.55f, w * 0.5f, 235, 250, 255, 230);
        // core disc at the origin
        float cw = w * 1.7f;
        int seg = 8;
        for (int i = 0; i < seg; i++) {
            // Eight 45-degree wedges, each opaque at the centre and fading to zero alpha at the
            // rim of radius 1.7·w.
            float a0 = Mth.TWO_PI * i / seg, a1 = Mth.TWO_PI * (i + 1) / seg;
            float x0 = Mth.cos(a0) * cw, y0 = Mth.sin(a0) * cw, x1 = Mth.cos(a1) * cw, y1 = Mth.sin(a1) * cw;
            // Each wedge is written as a degenerate quad and then the same quad in reverse order,
            // so it shows from both sides.
            vc.addVertex(m, 0, 0, 0.02f).setColor(150, 235, 255, 150);
            vc.addVertex(m, x0, y0, 0.02f).setColor(120, 220, 255, 0);
            vc.addVertex(m, x1, y1, 0.02f).setColor(120, 220, 255, 0);
            vc.addVertex(m, x1, y1, 0.02f).setColor(120, 220, 255, 0);
            vc.addVertex(m, x1, y1, 0.02f).setColor(120, 220, 255, 0);
            vc.addVertex(m, x1, y1, 0.02f).setColor(120, 220, 255, 0);
            vc.addVertex(m, x0, y0, 0.02f).setColor(120, 220, 255, 0);
            vc.addVertex(m, 0, 0, 0.02f).setColor(150, 235, 255, 150);
        }
    }

    private static void ribbon(VertexConsumer vc, Matrix4f m, float len, float w, int r, int g, int b, int a) {
        for (int k = 0; k < 2; k++) {
            // k = 0 gives a horizontal ribbon and k = 1 a vertical one, crossing along the jet
            // axis.
            float wx = k == 0 ? w : 0f, wy = k == 0 ? 0f : w;
            vc.addVertex(m, -wx, -wy, 0).setColor(r, g, b, a);
            vc.addVertex(m, wx, wy, 0).setColor(r, g, b, a);
            // The tip narrows to 20% of the base width and is fully transparent, so the flame
            // fades along its length.
            vc.addVertex(m, wx * 0.2f, wy * 0.2f, len).setColor(r, g, b, 0);
            vc.addVertex(m, -wx * 0.2f, -wy * 0.2f, len).setColor(r, g, b, 0);
            // The second four vertices repeat the quad with reversed winding, so the ribbon is
            // visible from both faces.
            vc.addVertex(m, -wx * 0.2f, -wy * 0.2f, len).setColor(r, g, b, 0);
            vc.addVertex(m, wx * 0.2f, wy * 0.2f, len).setColor(r, g, b, 0);
            vc.addVertex(m, wx, wy, 0).setColor(r, g, b, a);
            vc.addVertex(m, -wx, -wy, 0).setColor(r, g, b, a);
        }
    }

    @Override
    public ResourceLocation getTextureLocation(SpaceshipEntity entity) { return TEX; }
}
