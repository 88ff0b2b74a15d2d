package com.melmelix.ironman.lab.computer.client.fab;

import com.melmelix.ironman.design.SuitDesignData;
import com.melmelix.ironman.fab.FabBuild;
import com.melmelix.ironman.fab.client.FabGantryRender;
import com.melmelix.ironman.fab.client.FabLooks;
import com.melmelix.ironman.lab.computer.client.EnergyTheme;
import com.melmelix.ironman.lab.gantry.client.GantryPreview;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.math.Axis;

import net.minecraft.client.gui.GuiGraphics;

/**
 * The Fab App's build preview: the gantry wireframe with the build inside it, drawn in a scissored pane.
 */
final class FabPreview {
    /** Fixed full-bright light. */
    private static final int LIGHT = 0x00F000F0;

    private static final float PITCH = 18F;

    /** View span in blocks. */
    private static final float VIEW_BLOCKS = 3.6F;

    /**
     * Draw the gantry and the build in scissors over the given pane, turned by {@code yaw}.
     */
    void draw(GuiGraphics g, SuitDesignData design, FabBuild build, int x, int y, int w, int h, float yaw, float t) {
        g.enableScissor(x, y, x + w, y + h);
        var pose = g.pose();
        pose.pushPose();
        // Pixels per block: the pane's height must fit VIEW_BLOCKS, and its width must fit 2.8
        // blocks, whichever is tighter. For example, h = 180 and w = 200 give min(50, 71.4) = 50.
        float k = Math.min(h / VIEW_BLOCKS, w / 2.8F);
        // The origin sits 78% of the way down the pane, so the build stands above it. A z of 300
        // lifts the model in front of the flat GUI.
        pose.translate(x + w / 2F, y + h * 0.78F, 300F);
        // Y is negated because model space points up while screen space points down.
        pose.scale(k, -k, k);
        pose.mulPose(Axis.XP.rotationDegrees(PITCH));
        pose.mulPose(Axis.YP.rotationDegrees(yaw));
        var buffers = g.bufferSource();
        // The gantry wireframe first, then the build under item lighting.
        int wire = 0xA0000000 | EnergyTheme.mix(EnergyTheme.accent(), 0xFFFFFF, 0.35F);
        GantryPreview.drawPreview(pose, buffers, LIGHT, t, wire);
        // This flush draws the wireframe under the current lighting before the lighting is
        // switched for the build.
        g.flush();
        Lighting.setupForEntityInInventory();
        FabGantryRender.preview(pose, buffers, LIGHT, design == null ? null : FabLooks.look(design.id()),
                build, t);
        g.flush();
        // Restores the GUI item lighting so later item icons render as normal.
        Lighting.setupFor3DItems();
        pose.popPose();
        g.disableScissor();
    }

    /**
     * The deck height in model units.
     */
    static float deck() {
        return 0.375F;
    }
}
