package com.melmelix.gamma.moves.client;

import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.gamma.GammaForm;
import com.melmelix.gamma.beast.BeastRegistry;
import com.melmelix.gamma.moves.Rip;
import com.melmelix.gamma.moves.RipChunkEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Draws a Rip chunk as the blocks it was torn from: every cell renders its sampled
 * BlockState through the block renderer.
 *
 *  - HELD: follows the owner's held point and turns with the owner's body yaw, with a
 *          slight roll sway.
 *  - THROWN: tumbles end over end about the horizontal axis given by the throw yaw,
 *          with speed lines trailing its flight.
 *  - SHATTERED: every cell becomes debris that bursts outward from where it stood,
 *          falls and shrinks away, with a starburst flash at the start.
 */
public class RipChunkRenderer extends EntityRenderer<RipChunkEntity> {

    /**
     * Packed light with block and sky light both at 15, so glow vertices ignore world lighting.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;
    /**
     * The starburst is drawn only while the shatter age is below this many ticks, and k in
     * starburst runs 0..1 over it.
     */
    private static final int BURST_TICKS = 9;

    public RipChunkRenderer(EntityRendererProvider.Context context) {
        super(context);
        // No shadow disc, because the chunk's shape comes from its cells rather than the entity
        // box.
        this.shadowRadius = 0.0F;
    }

    /** Chunks are never culled. */
    @Override
    public boolean shouldRender(RipChunkEntity e, Frustum f,
                                double x, double y, double z) {
        return true;
    }

    /** Real block models carry their own atlas UVs in each quad. */
    @Override
    public ResourceLocation getTextureLocation(RipChunkEntity e) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(RipChunkEntity e, float entityYaw, float partialTicks,
                       PoseStack pose, MultiBufferSource buffers, int packedLight) {
        List<RipChunkEntity.Cell> cells = e.cells();
        if (cells.isEmpty()) return;
        float age = e.tickCount + partialTicks;
        int st = e.state();
        BlockRenderDispatcher blocks = Minecraft.getInstance().getBlockRenderer();
        // Glow effects (starburst, speed lines) are skipped during the shader shadow pass.
        boolean shadow = ShaderCompat.shadowPass();

        // ---- SHATTERED: cells fly outward from their own positions and break apart ----
        if (st == 3) {
            // Clamped at zero so the debris and burst maths never see a negative age.
            float sa = Math.max(0f, e.shatterAge(partialTicks));
            debris(e, cells, sa, pose, buffers, blocks, packedLight);
            if (!shadow && sa < BURST_TICKS) starburst(e, sa, pose, buffers);
            return;
        }

        // ---- HELD / THROWN: the whole chunk rides as a unit --------------------------
        Vec3 epos = e.getPosition(partialTicks);
        Vec3 centre = epos;
        float yaw = 0f;
        float spin = 0f;
        Entity ownerEnt = e.level().getEntity(e.ownerId());
        if (ownerEnt instanceof Player p) {
            float bodyYaw = Mth.rotLerp(partialTicks, p.yBodyRotO, p.yBodyRot);
            if (st == 1 && GammaForm.active(p)) {
                // Held by an active owner: sit at the owner's held point, turned with the body.
                centre = Rip.heldPoint(p, partialTicks);
                yaw = bodyYaw - e.yaw0();
            } else if (st == 0) {
                // Ease toward the owner's body yaw over the first 10 ticks.
                yaw = Mth.wrapDegrees(bodyYaw - e.yaw0()) * Mth.clamp(age / 10f, 0f, 1f);
            }
        }
        if (st == 2) {
            // Tumble end over end about the horizontal axis set by the throw yaw.
            yaw = e.yawThrown() - e.yaw0();
            spin = age * 13f;
        }

        // Offset from the entity's own position to the rendered centre.
        pose.pushPose();
        pose.translate(centre.x - epos.x, centre.y - epos.y, centre.z - epos.z);
        // Light is sampled at the rendered centre, not the entity position, so a held chunk is lit
        // where it is drawn.
        int light = LevelRenderer.getLightColor(e.level(), BlockPos.containing(centre));
        if (spin != 0f) {
            // The tumble axis is (cos, 0, sin) of the throw yaw, so it always lies in the
            // horizontal plane.
            float pr = e.yawThrown() * (float) (Math.PI / 180f);
            pose.mulPose(new Quaternionf().rotateAxis(spin * (float) (Math.PI / 180f),
                    Mth.cos(pr), 0f, Mth.sin(pr)));
        } else if (st == 1) {
            // A held chunk sways with a slight roll.
            pose.mulPose(Axis.ZP.rotationDegrees(Mth.sin(age * 0.21f) * 1.5f));
        }
        // Yaw is applied after the tumble in code, so it acts first on the cells and the tumble
        // axis stays fixed in world space.
        pose.mulPose(Axis.YP.rotationDegrees(-yaw));
        for (RipChunkEntity.Cell c : cells) {
            pose.pushPose();
            // The half-block shift centres each unit block model on its cell offset.
            pose.translate(c.dx() - 0.5f, c.dy() - 0.5f, c.dz() - 0.5f);
            blocks.renderSingleBlock(c.state(), pose, buffers, light, OverlayTexture.NO_OVERLAY);
            pose.popPose();
        }
        pose.popPose();

        // ---- THROWN: speed lines trailing the chunk's flight ----
        if (st == 2 && !shadow) speedLines(e, age, partialTicks, pose, buffers);
    }

    // ---- demolition debris -----------------------------------------------------------
    /** Each cell bursts outward from where it stood, tumbling, falling and shrinking away. */
    private static void debris(RipChunkEntity e, List<RipChunkEntity.Cell> cells, float t,
                               PoseStack pose, MultiBufferSource buffers,
                               BlockRenderDispatcher blocks, int light) {
        // Debris lives 34 ticks of shatter age, and after that nothing is drawn.
        float k = Mth.clamp(t / 34f, 0f, 1f);
        if (k >= 1f) return;
        // The debris keeps a touch of the chunk's velocity.
        Vec3 carry = e.clientVel().scale(0.18);
        boolean low = LowPerf.on();
        // The same seed every frame gives each piece the same direction, speed and spin, so the
        // debris stays stable and only t moves it. The draws must keep their order and count, or
        // every later piece changes.
        RandomSource rnd = RandomSource.create((long) e.getId() * 7919L);
        for (int i = 0; i < cells.size(); i++) {
            RipChunkEntity.Cell c = cells.get(i);
            // Low-performance mode: one piece per cell instead of two.
            for (int part = 0; part < (low ? 1 : 2); part++) {
                Vec3 out = new Vec3(c.dx(), c.dy(), c.dz());
                // A cell at the centre has no outward direction: use a seeded random one.
                out = out.lengthSqr() < 1e-3 ? new Vec3(rnd.nextFloat() - 0.5f, 1, rnd.nextFloat() - 0.5f) : out;
                out = out.normalize();
                double speed = (part == 0 ? 0.28 : 0.42) + rnd.nextFloat() * 0.25;
                // The upward kick of 0.22 to 0.52 blocks per tick is set against the 0.045·t²
                // fall. For example, a kick of 0.3 reaches its peak near t≈3.3.
                Vec3 v = out.scale(speed).add(carry)
                        .add((rnd.nextFloat() - 0.5) * 0.2, 0.22 + rnd.nextFloat() * 0.3,
                                (rnd.nextFloat() - 0.5) * 0.2);
                // Start inside the chunk's old footprint, then follow the ballistic path.
                Vec3 at = new Vec3(c.dx(), c.dy(), c.dz()).scale(0.7)
                        .add(v.scale(t)).add(0, -0.045 * t * t, 0);
                float base = part == 0 ? 0.78f : 0.4f;
                // The exponent 0.8 makes pieces shrink slowly at first and then faster. At k=0.5 a
                // main piece is about 0.78·0.57≈0.45.
                float size = base * (float) Math.pow(1f - k, 0.8);   // shrinks toward the end of life
                // This skip comes after all of the piece's position draws but before its spin
                // draws, so later pieces draw different random values from frames where nothing is
                // skipped.
                if (size < 0.03f) continue;
                float ax = rnd.nextFloat() - 0.5f, ay = rnd.nextFloat() - 0.5f, az = rnd.nextFloat() - 0.5f;
                float len = Mth.sqrt(ax * ax + ay * ay + az * az);
                float spin = (8f + rnd.nextFloat() * 16f) * t * (float) (Math.PI / 180f);
                pose.pushPose();
                pose.translate(at.x, at.y, at.z);
                // A near-zero random axis cannot be normalised, so the piece is drawn unrotated.
                if (len > 0.001f)
                    pose.mulPose(new Quaternionf().rotateAxis(spin, ax / len, ay / len, az / len));
                pose.scale(size, size, size);
                // The model is scaled first and then centred, so each piece shrinks about its own
                // centre rather than a corner.
                pose.translate(-0.5f, -0.5f, -0.5f);
                blocks.renderSingleBlock(c.state(), pose, buffers, light, OverlayTexture.NO_OVERLAY);
                pose.popPose();
            }
        }
    }

    /** Short impact flash: dark rim → amber → pale gold → white core. */
    private void starburst(RipChunkEntity e, float t, PoseStack pose, MultiBufferSource buffers) {
        float k = t / BURST_TICKS;                      // 0..1 over the burst
        // The ease-out runs from 1.4 at k=0 to 4.2 at k=1, growing fastest at the start.
        float grow = 1.4f + 2.8f * (1f - (1f - k) * (1f - k));   // fast outward pop
        // Alpha stays full for the first 55% of the burst and then fades linearly to zero at k=1.
        float alpha = k < 0.55f ? 1f : (1f - (k - 0.55f) / 0.45f);
        pose.pushPose();
        // Camera orientation billboards the flash, and the +1.4 z offset pushes it toward the
        // viewer so it sits in front of the debris.
        pose.mulPose(this.entityRenderDispatcher.cameraOrientation());
        pose.translate(0f, 0f, 1.4f);
        Matrix4f m = pose.last().pose();
        VertexConsumer vc = buffers.getBuffer(RenderType.textBackground());
        RandomSource rnd = RandomSource.create((long) e.getId() * 31L + 7L);
        int points = 13;
        // Spike radii are seeded per entity, so the burst shape stays stable across frames.
        float[] rad = new float[points * 2];
        for (int i = 0; i < rad.length; i++)
            rad[i] = (i % 2 == 0) ? 0.85f + rnd.nextFloat() * 0.3f : 0.42f + rnd.nextFloat() * 0.12f;
        float spin = rnd.nextFloat() * Mth.TWO_PI;
        // The layers step z by 0.02 so later, brighter layers draw in front of the ones before
        // them.
        star(m, vc, rad, spin, grow * 1.13f, 0f,    0x16120E, alpha);   // dark rim
        star(m, vc, rad, spin, grow,         0.02f, 0xFFC83A, alpha);   // amber
        star(m, vc, rad, spin, grow * 0.62f, 0.04f, 0xFFF6D8, alpha);   // pale gold
        star(m, vc, rad, spin + 0.12f, grow * 0.30f, 0.06f, 0xFFFFFF, alpha);   // white core, counter-spun
        // Radial streaks around the burst.
        int lines = 12;
        for (int i = 0; i < lines; i++) {
            float a = spin + (Mth.TWO_PI * i) / lines + (rnd.nextFloat() - 0.5f) * 0.2f;
            float r0 = grow * (1.05f + 0.25f * k);
            float r1 = r0 + grow * (0.35f + rnd.nextFloat() * 0.45f);
            float w = 0.06f + 0.05f * rnd.nextFloat();
            float ca = Mth.cos(a), sa = Mth.sin(a);
            // This is the perpendicular in the billboard plane, scaled to the streak's half-width.
            float px = -sa * w, py = ca * w;
            tri(vc, m, ca * r0 - px, sa * r0 - py, 0.05f, alpha * 0.9f,
                       ca * r0 + px, sa * r0 + py, 0.05f, alpha * 0.9f,
                       ca * r1,      sa * r1,      0.05f, 0f, 0xFFFFFF);
        }
        pose.popPose();
    }

    private static void star(Matrix4f m, VertexConsumer vc, float[] rad, float spin, float scale,
                             float z, int rgb, float alpha) {
        // This is a fan from the origin. Index i+1 wraps with % n so the last wedge closes onto
        // the first radius.
        int n = rad.length;
        for (int i = 0; i < n; i++) {
            float a0 = spin + (Mth.TWO_PI * i) / n;
            float a1 = spin + (Mth.TWO_PI * (i + 1)) / n;
            float r0 = rad[i] * scale, r1 = rad[(i + 1) % n] * scale;
            tri(vc, m, 0, 0, z, alpha,
                       Mth.cos(a0) * r0, Mth.sin(a0) * r0, z, alpha,
                       Mth.cos(a1) * r1, Mth.sin(a1) * r1, z, alpha, rgb);
        }
    }

    // ---- speed lines -----------------------------------------------------------------
    /** White streaks on a ring around the chunk, trailing opposite its velocity. */
    private void speedLines(RipChunkEntity e, float age, float partialTicks,
                            PoseStack pose, MultiBufferSource buffers) {
        Vec3 v = e.clientVel();
        if (v.lengthSqr() < 0.25) return;             // no lines on a crawl
        Vec3 back = v.normalize().scale(-1);
        Vec3 cam = this.entityRenderDispatcher.camera.getPosition();
        Vec3 epos = e.getPosition(partialTicks);
        // The reference axis is switched when back is near vertical so the cross product does not
        // collapse.
        Vec3 ref = Math.abs(back.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 u = back.cross(ref).normalize();
        Vec3 w = back.cross(u).normalize();
        VertexConsumer vc = buffers.getBuffer(RenderType.textBackground());
        Matrix4f m = pose.last().pose();
        RandomSource rnd = RandomSource.create((long) e.getId() * 131L);
        int lines = LowPerf.on() ? 5 : 9;
        for (int i = 0; i < lines; i++) {
            float a = rnd.nextFloat() * Mth.TWO_PI;
            double off = 1.0 + rnd.nextFloat() * 0.9;                 // ring offset from the chunk
            double len = (2.5 + rnd.nextFloat() * 4.0)
                    * Mth.clamp((float) v.length() / 3f, 0.4f, 1.2f);   // lines scale with speed
            // The flicker is 0..0.8 blocks of pulsing back offset. The per-line phase i·2.1 keeps
            // the lines out of step.
            double flick = (Mth.sin(age * 1.7f + i * 2.1f) * 0.5 + 0.5) * 0.8;
            Vec3 s = u.scale(Mth.cos(a) * off).add(w.scale(Mth.sin(a) * off))
                    .add(back.scale(0.6 + flick));
            Vec3 t = s.add(back.scale(len));
            // Crossing the line direction with the camera-to-line vector gives a width that faces
            // the viewer. The vertices are relative to the entity, so epos is added before
            // subtracting the camera.
            Vec3 side = t.subtract(s).cross(epos.add(s).subtract(cam));
            // When the line points at the camera the cross product vanishes, so u is used instead.
            side = side.lengthSqr() < 1e-6 ? u : side.normalize();
            double hw = 0.05 + rnd.nextFloat() * 0.04;
            Vec3 sa = s.add(side.scale(hw));
            Vec3 sb = s.subtract(side.scale(hw));
            tri(vc, m, (float) sa.x, (float) sa.y, (float) sa.z, 0.85f,
                       (float) sb.x, (float) sb.y, (float) sb.z, 0.85f,
                       (float) t.x,  (float) t.y,  (float) t.z,  0f, 0xFFFFFF);
        }
    }

    /** Emits the triangle as two degenerate quads, one per winding, at full brightness. */
    private static void tri(VertexConsumer vc, Matrix4f m,
                            float x0, float y0, float z0, float a0,
                            float x1, float y1, float z1, float a1,
                            float x2, float y2, float z2, float a2, int rgb) {
        // The quads are (0,1,2,2) and (0,2,1,1). Each repeats a vertex to form a triangle, and the
        // opposite windings keep the triangle visible whichever way culling faces.
        v(vc, m, x0, y0, z0, rgb, a0); v(vc, m, x1, y1, z1, rgb, a1); v(vc, m, x2, y2, z2, rgb, a2);
        v(vc, m, x2, y2, z2, rgb, a2); v(vc, m, x0, y0, z0, rgb, a0); v(vc, m, x2, y2, z2, rgb, a2);
        v(vc, m, x1, y1, z1, rgb, a1); v(vc, m, x1, y1, z1, rgb, a1);
    }

    private static void v(VertexConsumer vc, Matrix4f m, float x, float y, float z, int rgb, float a) {
        vc.addVertex(m, x, y, z)
                .setColor((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF,
                        Mth.clamp(Math.round(a * 255f), 0, 255))
                .setLight(FULL_BRIGHT);
    }

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
            event.registerEntityRenderer(BeastRegistry.RIP_CHUNK.get(), RipChunkRenderer::new);
        }
    }
}
