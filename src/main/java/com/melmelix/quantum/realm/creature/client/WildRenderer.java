package com.melmelix.quantum.realm.creature.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/**
 * Generic renderer for creatures with optional skin variants. Variant skins
 * are named after the base skin — {@code skin.png}, {@code skin_1.png},
 * {@code skin_2.png}… — and picked by a stable UUID hash, so a given creature
 * always wears the same one. Each variant has its own glow mask
 * ({@code _glow.png}).
 */
public class WildRenderer<T extends Mob, M extends EntityModel<T>> extends MobRenderer<T, M> {

    private final ResourceLocation[] textures;
    private final ResourceLocation[] glows;
    private final float scale;

    public WildRenderer(EntityRendererProvider.Context ctx, M model, ResourceLocation texture, ResourceLocation glow, float shadowRadius, float scale) {
        this(ctx, model, texture, glow, shadowRadius, scale, 1);
    }

    /**
     * @param texture base skin
     * @param glow glow mask of the base skin
     *             ({@code …/skin.png → …/skin_glow.png})
     * @param shadowRadius shadow radius
     * @param scale uniform model scale
     * @param morphs number of skin variants (1 = no variants)
     */
    public WildRenderer(EntityRendererProvider.Context ctx, M model, ResourceLocation texture, ResourceLocation glow, float shadowRadius, float scale, int morphs) {
        super(ctx, model, shadowRadius);
        this.textures = morphs(texture, morphs, ".png");
        this.glows = morphs(glow, morphs, "_glow.png");
        this.scale = scale;
        addLayer(new GlowLayer<T, M>(
                this,
                e -> glows[morph(e, glows.length)],
                // Untinted glow.
                e -> 0xFFFFFFFF));
    }

    /** {@code skin}, {@code skin_1}, {@code skin_2}… — one family. */
    static ResourceLocation[] morphs(ResourceLocation first, int n, String ext) {
        // At least one slot, so n of 0 or below still yields just the base skin.
        ResourceLocation[] out = new ResourceLocation[Math.max(1, n)];
        out[0] = first;
        String path = first.getPath();
        // Assumes the path ends in ext; a shorter path throws, and a path with another ending
        // loses its last ext.length() characters. Example: "tex/skin_glow.png" with "_glow.png"
        // gives stem "tex/skin", then "tex/skin_1_glow.png".
        String stem = path.substring(0, path.length() - ext.length());
        for (int i = 1; i < out.length; i++)
            out[i] = ResourceLocation.fromNamespaceAndPath(first.getNamespace(), stem + "_" + i + ext);
        return out;
    }

    /** Stable hash pick: the same creature always wears the same variant. */
    static int morph(Entity e, int n) {
        // floorMod keeps the index in 0..n-1 even for a negative hash. The texture and glow arrays
        // share one length, so both lookups pick the same variant.
        return n <= 1 ? 0 : Math.floorMod(e.getUUID().hashCode(), n);
    }

    @Override
    public ResourceLocation getTextureLocation(T entity) {
        return textures[morph(entity, textures.length)];
    }

    @Override
    protected void scale(T entity, PoseStack pose, float partialTick) {
        // Skips the pose multiply when the scale is exactly 1.
        if (scale != 1.0F)
            pose.scale(scale, scale, scale);
    }

    @Override
    protected boolean shouldShowName(T entity) {
        return entity.hasCustomName();
    }
}
