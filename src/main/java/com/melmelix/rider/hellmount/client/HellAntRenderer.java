/*
 * Draws the quantum ant with a hellfire look. The constructor wraps every layer except the saddle
 * in HellRenderers.FleshOnly and adds a HellLayer driven by HellAntTex.LOOK. Both render and
 * getTextureLocation call HellAntTex.ensure(), which builds the derived sheets the first time it
 * is needed.
 */
package com.melmelix.rider.hellmount.client;

import com.melmelix.quantum.realm.creature.QuantumAntEntity;
import com.melmelix.quantum.realm.creature.client.AntSaddleLayer;
import com.melmelix.quantum.realm.creature.client.QuantumAntRenderer;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class HellAntRenderer extends QuantumAntRenderer implements HellRenderers.Hell {

    public HellAntRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, false);
        // every layer except the saddle is wrapped in FleshOnly
        layers.replaceAll(l -> l instanceof AntSaddleLayer ? l : new HellRenderers.FleshOnly<>(this, l));
        addLayer(new HellLayer<>(this, model.root(), HellAntTex.LOOK));
    }

    @Override
    public void render(QuantumAntEntity e, float yaw, float partial,
                       PoseStack pose, MultiBufferSource buffers, int light) {
        // This builds the sheets, if they are not built yet, before the parent draws the layers
        // that may sample them.
        HellAntTex.ensure();
        super.render(e, yaw, partial, pose, buffers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(QuantumAntEntity e) {
        ResourceLocation own = super.getTextureLocation(e);
        // If building fell back to blank sheets, the parent's texture is returned unchanged, so
        // the ant still shows its normal skin.
        return HellAntTex.ensure() ? HellAntTex.LOOK.texture(e, own) : own;
    }
}
