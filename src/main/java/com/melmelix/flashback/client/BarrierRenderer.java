package com.melmelix.flashback.client;

import com.melmelix.client.LateGlow;
import com.melmelix.client.MeshDraw;
import com.melmelix.client.ShaderCompat;
import com.melmelix.flashback.Barriers;
import com.melmelix.flashback.Flashback;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Draws the edge of the playable area near the player in the flashback dimension.
 *
 * <p>Drawn as a faint fence along the boundary rather than a floor square.</p>
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class BarrierRenderer
{
    private BarrierRenderer()
    {
    }

    /** How close you have to be before the edge is drawn at all. */
    static final int NEAR = 6;
    /**
     * Cells scanned on each side of the player, which makes a 17 × 17 square.
     */
    private static final int R = 8;

    /**
     * 17 × 17 cells with at most two faces each is 578 faces, or 1734 ints, so 1944 leaves
     * headroom.
     */
    private static final int[] FACES = new int[1944]; // three ints per face: x, z, axis
    private static int faces;
    private static double baseY;

    @SubscribeEvent
    public static void onClientTick(final ClientTickEvent.Post event)
    {
        // Cleared first, so any early return below leaves nothing to draw.
        faces = 0;

        final Minecraft mc = Minecraft.getInstance();
        final LocalPlayer p = mc.player;

        if (p == null || mc.level == null || !Flashback.isLevel(mc.level) || p.isSpectator())
        {
            return;
        }

        final int px = Mth.floor(p.getX());
        final int pz = Mth.floor(p.getZ());

        // Saved for the render pass, which sets the fence's height range from it.
        baseY = p.getY();

        for (int x = px - R; x <= px + R; x++)
        {
            for (int z = pz - R; z <= pz + R; z++)
            {
                // A face wherever the play state changes between neighbouring cells.
                final boolean in = Barriers.inPlay(x, z);

                // A change between x and x+1 puts the face on the line x+1.
                if (in != Barriers.inPlay(x + 1, z))
                {
                    add(x + 1, z, 0); // a wall running north-south
                }
                if (in != Barriers.inPlay(x, z + 1))
                {
                    add(x, z + 1, 1); // one running east-west
                }
            }
        }
    }

    private static void add(final int x, final int z, final int axis)
    {
        // Stores a face only if all three of its ints fit. Beyond that, faces are silently
        // dropped.
        if (faces * 3 + 2 < FACES.length)
        {
            FACES[faces * 3] = x;
            FACES[faces * 3 + 1] = z;
            FACES[faces * 3 + 2] = axis;
            faces++;
        }
    }

    @SubscribeEvent
    public static void onStage(final RenderLevelStageEvent event)
    {
        // Drawn only at LateGlow's stage and never in a shader pack's shadow pass.
        if (faces == 0 || event.getStage() != LateGlow.stage() || ShaderCompat.shadowPass())
        {
            return;
        }

        final Minecraft mc = Minecraft.getInstance();
        final LocalPlayer p = mc.player;

        if (p == null)
        {
            return;
        }

        final float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        final Vec3 eye = p.getPosition(partial);
        final Vec3 cam = event.getCamera().getPosition();
        final Matrix4f m = LateGlow.basePose(event).last().pose();
        // Wrapping at 24000 keeps the float small enough to stay precise for the pulse.
        final float time = (float) (mc.level.getGameTime() % 24000L) + partial;

        RenderSystem.enableBlend();
        // SRC_ALPHA/ONE is additive, so the faint grid only brightens what's behind it.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.enableDepthTest();
        // Depth is tested but not written, so overlapping translucent faces don't hide one
        // another. This is restored after the draw.
        RenderSystem.depthMask(false);
        // Both sides of a face are visible, whichever side the player is on.
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        final BufferBuilder b = Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);

        // From slightly under your feet to well above your head.
        final int y0 = Mth.floor(baseY) - 3;
        final int y1 = Mth.floor(baseY) + 6;

        for (int i = 0; i < faces; i++)
        {
            final int fx = FACES[i * 3];
            final int fz = FACES[i * 3 + 1];
            final int axis = FACES[i * 3 + 2];

            // Centre of the face, for the distance fade.
            final double cx = axis == 0 ? fx : fx + 0.5;
            final double cz = axis == 0 ? fz + 0.5 : fz;

            final double d = Math.sqrt(
                    (cx - eye.x) * (cx - eye.x) + (cz - eye.z) * (cz - eye.z));

            // Fades linearly with horizontal distance: d = 0 gives 1, d = 3 gives 0.5, and d of 6
            // or more is skipped.
            final float k = (float) Mth.clamp(1 - d / NEAR, 0, 1);

            if (k <= 0)
            {
                continue;
            }

            // It breathes slightly, enough to say "this is live" without asking for attention.
            final float pulse = 0.85f + 0.15f * Mth.sin(time * 0.15f + fx * 0.7f + fz * 0.4f);
            final float fill = 0.07f * k * pulse;
            final float line = 0.55f * k * pulse;

            // Face origin relative to the camera.
            final float ax = (float) (fx - cam.x);
            final float az = (float) (fz - cam.z);

            // A face spans one cell edge: along z for axis 0, along x for axis 1.
            final float bx = axis == 0 ? ax : ax + 1;
            final float bz = axis == 0 ? az + 1 : az;
            final float ya = (float) (y0 - cam.y);
            final float yb = (float) (y1 - cam.y);

            // 1. vertical field,
            quad(b, m, ax, ya, az, bx, yb, bz, fill);

            // 2. vertical edge line at the face's start,
            final float w = 0.035f;
            if (axis == 0)
            {
                quad(b, m, ax, ya, az, ax, yb, az + w, line);
            }
            else
            {
                quad(b, m, ax, ya, az, ax + w, yb, az, line);
            }

            // 3. horizontal lines at each block height, fading away from eye level.
            for (int y = y0; y <= y1; y++)
            {
                final float yy = (float) (y - cam.y);
                // Zero at 6.5 blocks from eye height. For example, a line 3 blocks away gets about
                // 0.54.
                final float fadeY = 1 - Math.abs((float) y - (float) eye.y) / 6.5f;

                if (fadeY <= 0)
                {
                    continue;
                }

                quad(b, m, ax, yy, az, bx, yy + w, bz, line * fadeY);
            }
        }

        // All faces go out in one draw call.
        MeshDraw.draw(b);

        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        // Blend and cull go back to their defaults so later rendering is unaffected.
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    // Same colour for every vertex; only alpha varies.
    private static void quad(final BufferBuilder b, final Matrix4f m, final float x0, final float y0,
                             final float z0, final float x1, final float y1, final float z1, final float alpha)
    {
        final float r = 0.30f;
        final float g = 0.68f;
        final float bl = 1.0f;

        b.addVertex(m, x0, y0, z0).setColor(r, g, bl, alpha);
        b.addVertex(m, x1, y0, z1).setColor(r, g, bl, alpha);
        b.addVertex(m, x1, y1, z1).setColor(r, g, bl, alpha);
        b.addVertex(m, x0, y1, z0).setColor(r, g, bl, alpha);
    }
}
