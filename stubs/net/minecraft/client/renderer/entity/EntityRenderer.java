// Stand-in for the host's EntityRenderer: only the members this mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher entityRenderDispatcher;
    private final Font font;
    protected float shadowRadius;
    protected float shadowStrength = 1.0F;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
        this.font = context.getFont();
    }

    /**
     * Abstract in the real class; here it falls back to the missing texture.
     */
    public ResourceLocation getTextureLocation(T entity) {
        return MissingTextureAtlasSprite.getLocation();
    }

    /**
     * Never culls, unlike the real frustum and distance check.
     */
    public boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ) {
        return true;
    }

    public void render(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        if (shouldShowName(entity)) renderNameTag(entity, entity.getDisplayName(), pose, buffers, light, partialTick);
    }

    public Vec3 getRenderOffset(T entity, float partialTick) {
        return Vec3.ZERO;
    }

    protected void renderNameTag(T entity, Component name, PoseStack pose, MultiBufferSource buffers, int light,
                                 float partialTick) {
    }

    protected boolean shouldShowName(T entity) {
        return false;
    }

    /**
     * The real light levels come from the world; here block light is 0 and sky light 15.
     */
    protected int getBlockLightLevel(T entity, BlockPos pos) {
        return 0;
    }

    protected int getSkyLightLevel(T entity, BlockPos pos) {
        return 15;
    }

    protected float getShadowRadius(T entity) {
        return shadowRadius;
    }

    public Font getFont() {
        return font;
    }

    public final int getPackedLightCoords(T entity, float partialTick) {
        BlockPos pos = entity.blockPosition();
        return LightTexture.pack(getBlockLightLevel(entity, pos), getSkyLightLevel(entity, pos));
    }
}
