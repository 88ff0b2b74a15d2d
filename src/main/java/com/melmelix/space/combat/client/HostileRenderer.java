/*
 * Draws each hostile ship from the mesh stored for its kind, and draws nothing when that kind has
 * no mesh. render blends rotation, warp and time for the partial tick, then applies orientation,
 * the death tumble and the warp stretch to one pushed pose. It draws mesh layer 0 with cutout and
 * layer 1 as translucent glass, and outside the shader shadow pass it adds layer 2 as a pulsing
 * emissive glow, an emissive shell when the shield flashes or the ship warps, and one plume per
 * nozzle. Every mesh draw and every plume gets the same sway and phase, so the layers and the
 * nozzles bend together.
 */
package com.melmelix.space.combat.client;

import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.space.combat.Faction;
import com.melmelix.space.combat.HostileKind;
import com.melmelix.space.combat.HostileShipEntity;
import com.melmelix.space.ship.SpaceshipEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * Renders hostile ships from their {@link HostileMesh}: solid, glass and glow layers, a shield/warp
 * flash shell and thrust plumes. Beasts get a travelling-wave sway on their mesh.
 */
public class HostileRenderer extends EntityRenderer<HostileShipEntity> {

    public HostileRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // A radius of zero draws no ground shadow under the ship.
        shadowRadius = 0.0f;
    }

    @Override public boolean shouldRender(HostileShipEntity e, Frustum f, double x, double y, double z) {
        // Widens the bounding box by 0.6 of the kind's length plus 3 blocks on every side before
        // the frustum test. For example, a length of 20 adds 15, so mesh parts or plumes outside
        // the hitbox are not culled.
        return e.shouldRender(x, y, z) && f.isVisible(e.getBoundingBox().inflate(e.kind().length * 0.6 + 3.0));
    }

    @Override public ResourceLocation getTextureLocation(HostileShipEntity e) {
        HostileMesh mesh = HostileMesh.get(e.kind());
        // Kinds without a mesh report the missing-texture sprite.
        return mesh != null ? mesh.texture : MissingTextureAtlasSprite.getLocation();
    }

    @Override
    public void render(HostileShipEntity e, float yaw, float p, PoseStack ps, MultiBufferSource src, int light) {
        HostileKind kind = e.kind();
        HostileMesh mesh = HostileMesh.get(kind);
        // The method returns before the pose is pushed, so the stack stays balanced and
        // super.render is skipped.
        if (mesh == null) return;
        // rotLerp wraps across ±180° for yaw, while pitch uses a plain lerp.
        float yRot = Mth.rotLerp(p, e.yRotO, e.getYRot());
        float xRot = Mth.lerp(p, e.xRotO, e.getXRot());
        // Time in ticks plus the partial tick drives the pulse, flicker and sway.
        float t = e.tickCount + p;
        float warp = e.warp(p);
        boolean beast = kind.role == HostileKind.Role.BEAST;

        ps.pushPose();
        ps.translate(0, e.getBbHeight() * 0.5f, 0);
        // Beasts bank at only 35% of the ship's bank angle.
        ps.mulPose(SpaceshipEntity.rotation(yRot, xRot, e.bank(p) * (beast ? 0.35f : 1f)));

        // DEATH TUMBLE — roll about the nose plus some pitch; beasts tumble far less
        if (e.dying()) {
            float tum = e.tumble(p);
            ps.mulPose(Axis.ZP.rotationDegrees(tum * (beast ? 0.12f : 1f)));
            ps.mulPose(Axis.XP.rotationDegrees(tum * (beast ? 0.05f : 0.35f)));
        }

        // WARP — flatten sideways and stretch along the length
        if (warp > 0f) {
            // The stretch grows with the square of warp. At warp 0.5 the length scales by 2.75 and
            // the width by 0.825, and at warp 1 by 8 and 0.65.
            float s = 1f + warp * warp * 7f;
            ps.scale(1f - warp * 0.35f, 1f - warp * 0.35f, s);
        }

        float sway = beast ? 1.6f : 0f;     // organic wing/tail waggle; 0 = inanimate machine, rigid
        // The sway phase advances 0.11 radians per tick and is shared with the plumes.
        float phase = t * 0.11f;
        int hurt = e.hurtTime();
        // A hurtTime above zero selects the red damage overlay.
        int overlay = OverlayTexture.pack(OverlayTexture.u(0f), OverlayTexture.v(hurt > 0));
        // Block and sky light are each raised to at least 9, so a hull in darkness (block 2, sky
        // 0) is lit as 9/9.
        int lit = LightTexture.pack(Math.max(LightTexture.block(light), 9), Math.max(LightTexture.sky(light), 9));
        PoseStack.Pose last = ps.last();

        VertexConsumer solid = src.getBuffer(RenderType.entityCutoutNoCull(mesh.texture));
        // Layer 0 is drawn in colour -1, which is opaque white, so the texture is untinted.
        mesh.draw(last, solid, 0, -1, lit, overlay, sway, phase);
        VertexConsumer glass = src.getBuffer(RenderType.entityTranslucent(mesh.texture));
        // The glass layer skips the hurt overlay, so only the solid hull flashes red.
        mesh.draw(last, glass, 1, -1, lit, OverlayTexture.NO_OVERLAY, sway, phase);

        // GLOW + FLASH SHELL + PLUMES — skipped during the shader shadow pass
        if (!ShaderCompat.shadowPass()) {
            // Flag 8 pulses between 0.2 and 1.0 at rate 1.4, flag 4 pulses between 0.4 and 1.0 at
            // rate 0.9, and otherwise the glow holds at 1.
            float pulse = e.flag(8) ? 0.6f + 0.4f * Mth.sin(t * 1.4f)
                    : e.flag(4) ? 0.7f + 0.3f * Mth.sin(t * 0.9f) : 1f;
            // Dying overrides any flag with a fast flicker between 0.05 and 0.65.
            if (e.dying()) pulse = 0.35f + 0.3f * Mth.sin(t * 2.7f);
            // Warp brightens the glow. Pulse 0.4 plus warp 0.3 gives 0.7, so g = 178, and the
            // clamp keeps g within 0–255.
            int g = (int) (255 * Mth.clamp(pulse + warp, 0f, 1f));
            VertexConsumer emit = src.getBuffer(RenderType.entityTranslucentEmissive(mesh.texture));
            // The glow is grey-scaled by g at full brightness (0xF000F0), so it is unaffected by
            // world light.
            mesh.draw(last, emit, 2, 0xFF000000 | (g << 16) | (g << 8) | g, 0xF000F0,
                    OverlayTexture.NO_OVERLAY, sway, phase);

            // SHIELD FLASH / WARP FLASH — brief partial inflation in the faction tint, fading in ~half a second
            boolean fx = !LowPerf.on();
            int flash = e.shieldFlash();
            if ((flash > 0 || warp > 0f) && fx) {
                // shieldFlash counts down in ticks, so alpha fades over 10 ticks to a peak of
                // 0.55, and warp can raise it to 0.8. With flash 5, p 0.5 and warp 0.5: 0.45 ×
                // 0.55 ≈ 0.25, warp gives 0.4, and the larger value, 0.4, wins.
                float a = Math.max(Mth.clamp((flash - p) / 10f, 0f, 1f) * 0.55f, warp * 0.8f);
                int tint = kind.faction.tint;
                // Alpha goes in the top byte and the faction tint's RGB is kept.
                int argb = ((int) (a * 255f) << 24) | (tint & 0xFFFFFF);
                ps.pushPose();
                // The inner push/pop keeps this enlarged shell scale from reaching the plumes.
                ps.scale(1.06f, 1.1f, 1.03f);
                VertexConsumer puff = src.getBuffer(RenderType.entityTranslucentEmissive(mesh.texture));
                // The shell reuses layer 0's geometry, drawn emissive in the tinted colour.
                mesh.draw(ps.last(), puff, 0, argb, 0xF000F0, OverlayTexture.NO_OVERLAY, sway, phase);
                ps.popPose();
            }

            // thrust plumes run behind the LowPerf dial and stop once the ship is dying
            if (fx && !e.dying()) plumes(e, kind, mesh, ps, src, t, sway, phase);
        }

        // Pops the pose pushed at the start, so super.render works in the unrotated entity space.
        ps.popPose();
        super.render(e, yaw, p, ps, src, light);
    }

    /**
     * Thrust plumes drawn through LateGlow, one per mesh nozzle. Boost makes them longer and wider.
     */
    private static void plumes(HostileShipEntity e, HostileKind kind, HostileMesh mesh, PoseStack ps,
                               MultiBufferSource src, float t, float sway, float phase) {
        // Flag 1 selects the longer and wider boosted plume.
        boolean boost = e.flag(1);
        int tint = plumeTint(kind.faction);
        // Splits the faction plume colour into channels for the ribbon vertices.
        int r = (tint >> 16) & 0xFF, g = (tint >> 8) & 0xFF, b = tint & 0xFF;
        int n = 0;
        for (float[] nz : mesh.nozzles) {
            // Flicker runs from 0.7 to 1.0. Each nozzle is offset by 1.9 radians, so nozzles do
            // not flicker in step.
            float flick = 0.85f + 0.15f * Mth.sin(t * 2.1f + n++ * 1.9f);
            // Nozzle entries are read as x, y, z, size. A size of 1 gives a length of 9 × flick
            // when boosted and 4.5 × flick otherwise, with a width of 0.95 or 0.8.
            float len = nz[3] * (boost ? 9f : 4.5f) * flick;
            float w = nz[3] * (boost ? 0.95f : 0.8f);
            float nx = nz[0];
            if (sway != 0f) {   // the nozzle rides with the tail it hangs from
                // The weight is 0 for nozzles forward of 0.6 of the half-length and grows toward
                // the tail. With halfLength 10, a nozzle at z = -10 gets (6+10)/16 = 1.
                float back = Math.max(0f, (mesh.halfLength * 0.6f - nz[2]) / (mesh.halfLength * 1.6f));
                // Sideways offset is a sine travelling along z with the shared phase, scaled by
                // sway and the squared weight.
                nx += (float) Math.sin(nz[2] * 0.16f - phase) * sway * back * back;
            }
            ps.pushPose();
            // Nozzle z is negated and nudged 0.03 before the plume is drawn along +z.
            ps.translate(nx, nz[1], -nz[2] + 0.03f);
            // Each plume is an outer ribbon in the faction colour at alpha 185, plus a near-white
            // core at half the length and 45% of the width at alpha 215.
            LateGlow.energy(ps, src, RenderType.lightning(), (p, buf) -> {
                ribbon(buf, p, len, w, r, g, b, 185);
                ribbon(buf, p, len * 0.5f, w * 0.45f, 255, 250, 245, 215);
            });
            ps.popPose();
        }
    }

    /**
     * Chitauri and Kree have their own colours, and every other faction gets orange.
     */
    private static int plumeTint(Faction f) {
        return switch (f) {
            case CHITAURI -> 0xB070FF;
            case KREE -> 0x50F0B0;
            default -> 0xFFA040;
        };
    }

    /** Two crossed, double-sided quads tapering along z and fading to transparent at the tip. */
    private static void ribbon(VertexConsumer c, Matrix4f m, float len, float w, int r, int g, int b, int a) {
        // Pass 0 builds the quad spread along x and pass 1 the one along y, crossing at the axis.
        for (int f = 0; f < 2; f++) {
            float wx = f == 0 ? w : 0f;
            float wy = f == 0 ? 0f : w;
            c.addVertex(m, -wx, -wy, 0).setColor(r, g, b, a);
            c.addVertex(m, wx, wy, 0).setColor(r, g, b, a);
            // The tip narrows to 20% of the base width and fades to alpha 0.
            c.addVertex(m, wx * 0.2f, wy * 0.2f, len).setColor(r, g, b, 0);
            c.addVertex(m, -wx * 0.2f, -wy * 0.2f, len).setColor(r, g, b, 0);

            // The same quad repeated in reverse winding makes the ribbon visible from both sides.
            c.addVertex(m, -wx * 0.2f, -wy * 0.2f, len).setColor(r, g, b, 0);
            c.addVertex(m, wx * 0.2f, wy * 0.2f, len).setColor(r, g, b, 0);
            c.addVertex(m, wx, wy, 0).setColor(r, g, b, a);
            c.addVertex(m, -wx, -wy, 0).setColor(r, g, b, a);
        }
    }
}
