// Stand-in for the host's LevelRenderer: only the members this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.phys.AABB;

public class LevelRenderer {
    private final Minecraft minecraft;
    private final SectionRenderDispatcher sectionRenderDispatcher = new SectionRenderDispatcher();

    public LevelRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Full sky light, no block light: nothing here tracks light. */
    public static int getLightColor(BlockAndTintGetter level, BlockPos pos) {
        return LightTexture.pack(0, 15);
    }

    /**
     * Draws nothing here, unlike Minecraft, which adds the box's edges as lines.
     */
    public static void renderLineBox(PoseStack pose, VertexConsumer consumer, AABB box, float r, float g, float b,
                                     float a) {
    }

    public SectionRenderDispatcher getSectionRenderDispatcher() {
        return sectionRenderDispatcher;
    }

    /**
     * Always true here, while Minecraft checks whether the section holding that position is built.
     */
    public boolean isSectionCompiled(BlockPos pos) {
        return true;
    }

    public void allChanged() {
    }
}
