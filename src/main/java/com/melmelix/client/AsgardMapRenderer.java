/*
 * Draws a flat, full-bright textured sheet for an AsgardMapEntity. The sheet is either the palace
 * plan (when sheet() is 1) or the world map. The pose is turned by the entity's yaw before
 * drawing. On the world map it also places a pulsing marker at the local player's position,
 * converted from world X/Z into the sheet's local coordinates. The marker is two filled discs
 * built by ring().
 */
package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.world.asgard.AsgardMapEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

/** Renders world-map and palace-plan entities. World map: the "you are here" position blips live. */
public class AsgardMapRenderer extends EntityRenderer<AsgardMapEntity> {

    private static final ResourceLocation MAP = MelmeLixMod.id("textures/entity/asgard_map.png");
    private static final ResourceLocation PLAN = MelmeLixMod.id("textures/entity/palace_plan.png");
    private static final ResourceLocation WHITE = MelmeLixMod.id("textures/misc/white.png");

    public AsgardMapRenderer(EntityRendererProvider.Context ctx) { super(ctx); }

    @Override
    public void render(AsgardMapEntity e, float yaw, float partial, PoseStack pose, MultiBufferSource buf, int light) {
        boolean plan = e.sheet() == 1;
        // Half-extents in blocks. The map is 38.4 by 32, a 1.2 ratio that matches its 6300 by 5250
        // world span. The plan is 24 by 18.
        float hx = (float) (plan ? 12.0 : 19.2);
        float hy = (float) (plan ? 9.0 : 16.0);
        // Packed full-bright light, so the incoming light argument is not used for the sheet.
        int lit = 0x00F000F0; // self-lit parchment
        pose.pushPose();
        pose.mulPose(Axis.YP.rotationDegrees(-e.getYRot()));
        PoseStack.Pose p = pose.last();

        VertexConsumer vc = buf.getBuffer(RenderType.entityCutoutNoCull(plan ? PLAN : MAP));
        // Corners go around the perimeter, and texture v=0 sits at +hy, so the image's top is at
        // the quad's top.
        FxDraw.vertex(vc, p, -hx, -hy, 0, 0, 1, 1, 1, 1, 1, lit);
        FxDraw.vertex(vc, p, hx, -hy, 0, 1, 1, 1, 1, 1, 1, lit);
        FxDraw.vertex(vc, p, hx, hy, 0, 1, 0, 1, 1, 1, 1, lit);
        FxDraw.vertex(vc, p, -hx, hy, 0, 0, 0, 1, 1, 1, 1, lit);

        // live "YOU ARE HERE" blips for the world map
        var mc = Minecraft.getInstance();
        Player viewer = mc.player;
        // Only a viewer in the same level gets a blip, since their coordinates would mean nothing
        // on another level's map.
        if (!plan && viewer != null && viewer.level() == e.level()) {
            // world position mapped onto the sheet's 0..1 texture space
            double u = (viewer.getX() + 3150.0) / 6300.0;
            double v = (viewer.getZ() + 3150.0) / 5250.0;
            if (u >= 0 && u <= 1 && v >= 0 && v <= 1) {
                float mx = (float) (-hx + u * 2 * hx);
                // v=0 lands at +hy, the top edge, matching the texture orientation used above.
                float my = (float) (hy - v * 2 * hy);
                float t = viewer.tickCount + partial;
                // Low-perf mode uses a fixed 0.36; otherwise the radius swings between 0.24 and
                // 0.40.
                float r = LowPerf.on() ? 0.36f : 0.32f + 0.08f * Mth.sin(t * 0.25f);
                VertexConsumer dot = buf.getBuffer(RenderType.entityCutoutNoCull(WHITE));
                // The larger dark disc is drawn first, so the red disc over it leaves a 0.12-wide
                // dark rim.
                ring(dot, p, mx, my, r + 0.12f, 0.20f, 0.08f, 0.05f);
                ring(dot, p, mx, my, r, 0.85f, 0.12f, 0.10f);
            }
        }
        pose.popPose();
        super.render(e, yaw, partial, pose, buf, light);
    }

    /**
     * Draws a filled disc as 12 wedges. Each wedge is a quad whose fourth vertex repeats the
     * centre. All vertices sit at z 0.01, just above the sheet, and use UV 0,0 of the white
     * texture, so the colour comes from R, G, B.
     */
    private static void ring(VertexConsumer vc, PoseStack.Pose p, float x, float y, float r,
                             float R, float G, float B) {
        final int n = 12;
        for (int i = 0; i < n; i++) {
            float a0 = i * ((float) Math.PI * 2) / n;
            float a1 = (i + 1) * ((float) Math.PI * 2) / n;
            FxDraw.vertex(vc, p, x, y, 0.01f, 0, 0, R, G, B, 1, 0xF000F0);
            FxDraw.vertex(vc, p, x + Mth.cos(a0) * r, y + Mth.sin(a0) * r, 0.01f, 0, 0, R, G, B, 1, 0xF000F0);
            FxDraw.vertex(vc, p, x + Mth.cos(a1) * r, y + Mth.sin(a1) * r, 0.01f, 0, 0, R, G, B, 1, 0xF000F0);
            FxDraw.vertex(vc, p, x, y, 0.01f, 0, 0, R, G, B, 1, 0xF000F0);
        }
    }

    @Override
    public ResourceLocation getTextureLocation(AsgardMapEntity entity) {
        return entity.sheet() == 1 ? PLAN : MAP;
    }
}
