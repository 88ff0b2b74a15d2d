/*
 * Each renderer subclasses the stock renderer for its animal, bakes the model layer again and
 * installs a model built from that root, then adds a HellLayer given the same root, so the layer
 * and the model share one part tree. Texture lookups pass the stock texture through the matching
 * HellLook, which turns it into the hell skin. HellMountClient builds one of each in its AddLayers
 * handler and draws with them in place of the stock render while an entity's progress is above
 * zero. The Hell marker keeps that swap from catching these renderers' own renders.
 */
package com.melmelix.rider.hellmount.client;

import com.melmelix.rider.hellmount.HellMount;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.CamelModel;
import net.minecraft.client.model.ChestedHorseModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HorseModel;
import net.minecraft.client.model.LlamaModel;
import net.minecraft.client.model.PigModel;
import net.minecraft.client.model.StriderModel;
import net.minecraft.client.model.WolfModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.AbstractHorseRenderer;
import net.minecraft.client.renderer.entity.CamelRenderer;
import net.minecraft.client.renderer.entity.ChestedHorseRenderer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LlamaRenderer;
import net.minecraft.client.renderer.entity.PigRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.StriderRenderer;
import net.minecraft.client.renderer.entity.UndeadHorseRenderer;
import net.minecraft.client.renderer.entity.WolfRenderer;
import net.minecraft.client.renderer.entity.layers.HorseArmorLayer;
import net.minecraft.client.renderer.entity.layers.HorseMarkingLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.animal.camel.Camel;
import net.minecraft.world.entity.animal.horse.AbstractChestedHorse;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.animal.horse.Llama;

/**
 * Hell renderers for rideable animals: the stock models with a {@link HellLayer} on top.
 * {@link HellMountClient} builds them and swaps them in for burning mounts.
 */
public final class HellRenderers {

    private HellRenderers() {
    }

    /**
     * Marks hell renderers, so the render swap leaves their renders alone.
     */
    public interface Hell {
    }

    /** Renders the wrapped layer only while the entity is less than half way into hell form. */
    public static final class FleshOnly<T extends LivingEntity, M extends EntityModel<T>>
            extends RenderLayer<T, M> {
        /**
         * The layer to draw or skip; FleshOnly only gates it and adds no drawing of its own.
         */
        private final RenderLayer<T, M> inner;

        public FleshOnly(RenderLayerParent<T, M> parent, RenderLayer<T, M> inner) {
            super(parent);
            this.inner = inner;
        }

        @Override
        public void render(com.mojang.blaze3d.vertex.PoseStack pose,
                           net.minecraft.client.renderer.MultiBufferSource buffers, int light, T entity,
                           float limbSwing, float limbSwingAmount, float partial, float age,
                           float netHeadYaw, float headPitch) {
            // The test is strictly below 0.5, the same point at which HellMountClient fires the
            // ignition burst: at progress 0.4 the inner layer draws, at 0.5 it is gone.
            if (HellMount.progress(entity, partial) < 0.5F) {
                inner.render(pose, buffers, light, entity, limbSwing, limbSwingAmount, partial, age,
                        netHeadYaw, headPitch);
            }
        }
    }

    /**
     * The texture the entity's currently registered renderer uses; serves as the base of the hell skin.
     */
    static ResourceLocation vanillaTexture(LivingEntity e) {
        // Asks the render dispatcher for whatever renderer it holds for this entity instead of
        // using a superclass method, so the result is that renderer's texture.
        EntityRenderer<? super LivingEntity> r =
                Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(e);
        // HorseR passes this texture to HellLook.HORSE as the base of the hell skin.
        return r.getTextureLocation(e);
    }

    /** Horses: stock horse model, markings hidden under flame, armour. */
    public static final class HorseR extends AbstractHorseRenderer<Horse, HorseModel<Horse>>
            implements Hell {
        public HorseR(EntityRendererProvider.Context ctx) {
            // The layer is baked once here and the root is handed to the private constructor, so
            // the model and the HellLayer get the same ModelPart instance.
            this(ctx, ctx.bakeLayer(ModelLayers.HORSE));
        }

        private HorseR(EntityRendererProvider.Context ctx, ModelPart root) {
            // 1.1 is the scale argument of the horse base renderer.
            super(ctx, new HorseModel<>(root), 1.1F);
            // Markings are wrapped in FleshOnly, so they vanish once the body is half way into
            // hell form.
            addLayer(new FleshOnly<>(this, new HorseMarkingLayer(this)));
            // Armour is not wrapped and stays visible at any progress.
            addLayer(new HorseArmorLayer(this, ctx.getModelSet()));
            // Added last, so the hell layer is drawn after the markings and armour.
            addLayer(new HellLayer<>(this, root, HellLook.HORSE));
        }

        @Override
        public ResourceLocation getTextureLocation(Horse e) {
            // The base texture comes from vanillaTexture, not from a superclass call.
            return HellLook.HORSE.texture(e, vanillaTexture(e));
        }
    }

    /** Donkey / mule: chested-horse model. */
    public static final class ChestedR extends ChestedHorseRenderer<AbstractChestedHorse> implements Hell {
        public ChestedR(EntityRendererProvider.Context ctx, float scale, ModelLayerLocation layer) {
            // The superclass builds its own model from the layer; the lines below replace it.
            super(ctx, scale, layer);
            ModelPart root = ctx.bakeLayer(layer);
            // Swapping in a model over a freshly baked root gives the HellLayer below the same
            // part tree that this model poses.
            this.model = new ChestedHorseModel<>(root);
            addLayer(new HellLayer<>(this, root, HellLook.DONKEY));
        }

        @Override
        public ResourceLocation getTextureLocation(AbstractChestedHorse e) {
            // The stock chested-horse texture is the base that HellLook.DONKEY turns into the hell
            // skin.
            return HellLook.DONKEY.texture(e, super.getTextureLocation(e));
        }
    }

    /** Skeleton / zombie horses, each with its own look. */
    public static final class UndeadR extends UndeadHorseRenderer implements Hell {
        /**
         * Kept per instance because skeleton and zombie horses share this class but use different
         * looks.
         */
        private final HellLook look;

        public UndeadR(EntityRendererProvider.Context ctx, ModelLayerLocation layer, HellLook look) {
            super(ctx, layer);
            this.look = look;
            ModelPart root = ctx.bakeLayer(layer);
            // Same model swap as ChestedR, so the model and the HellLayer share the root.
            this.model = new HorseModel<>(root);
            addLayer(new HellLayer<>(this, root, look));
        }

        @Override
        public ResourceLocation getTextureLocation(net.minecraft.world.entity.animal.horse.AbstractHorse e) {
            // The stock undead texture goes through this instance's own look.
            return look.texture(e, super.getTextureLocation(e));
        }
    }

    /** Llama / trader llama. */
    public static final class LlamaR extends LlamaRenderer implements Hell {
        public LlamaR(EntityRendererProvider.Context ctx, ModelLayerLocation layer) {
            super(ctx, layer);
            ModelPart root = ctx.bakeLayer(layer);
            // The model is rebuilt over the fresh root, as in the other renderers, for both llama
            // layers.
            this.model = new LlamaModel<>(root);
            addLayer(new HellLayer<>(this, root, HellLook.LLAMA));
        }

        @Override
        public ResourceLocation getTextureLocation(Llama e) {
            // Both llama types use HellLook.LLAMA.
            return HellLook.LLAMA.texture(e, super.getTextureLocation(e));
        }
    }

    /** Camel. */
    public static final class CamelR extends CamelRenderer implements Hell {
        public CamelR(EntityRendererProvider.Context ctx) {
            super(ctx, ModelLayers.CAMEL);
            ModelPart root = ctx.bakeLayer(ModelLayers.CAMEL);
            // Camel model rebuilt over the root that the hell layer also gets.
            this.model = new CamelModel(root);
            addLayer(new HellLayer<>(this, root, HellLook.CAMEL));
        }

        @Override
        public ResourceLocation getTextureLocation(Camel e) {
            // The stock camel texture is the base for HellLook.CAMEL.
            return HellLook.CAMEL.texture(e, super.getTextureLocation(e));
        }
    }

    /** Pig. */
    public static final class PigR extends PigRenderer implements Hell {
        public PigR(EntityRendererProvider.Context ctx) {
            super(ctx);
            ModelPart root = ctx.bakeLayer(ModelLayers.PIG);
            // The pig layer is baked here because the superclass constructor takes no layer
            // argument.
            this.model = new PigModel(root);
            addLayer(new HellLayer<>(this, root, HellLook.PIG));
        }

        @Override
        public ResourceLocation getTextureLocation(Pig e) {
            // The stock pig texture is the base for HellLook.PIG.
            return HellLook.PIG.texture(e, super.getTextureLocation(e));
        }
    }

    /** Strider. */
    public static final class StriderR extends StriderRenderer implements Hell {
        public StriderR(EntityRendererProvider.Context ctx) {
            super(ctx);
            ModelPart root = ctx.bakeLayer(ModelLayers.STRIDER);
            // The strider layer is baked here as well and shared between the model and the hell
            // layer.
            this.model = new StriderModel(root);
            addLayer(new HellLayer<>(this, root, HellLook.STRIDER));
        }

        @Override
        public ResourceLocation getTextureLocation(net.minecraft.world.entity.monster.Strider e) {
            // The stock strider texture is the base for HellLook.STRIDER.
            return HellLook.STRIDER.texture(e, super.getTextureLocation(e));
        }
    }

    /** Wolf. */
    public static final class WolfR extends WolfRenderer implements Hell {
        public WolfR(EntityRendererProvider.Context ctx) {
            super(ctx);
            ModelPart root = ctx.bakeLayer(ModelLayers.WOLF);
            // The wolf model is rebuilt over the root that the HellLayer also receives.
            this.model = new WolfModel<>(root);
            addLayer(new HellLayer<>(this, root, HellLook.WOLF));
        }

        @Override
        public ResourceLocation getTextureLocation(Wolf e) {
            // Whatever wolf texture the stock renderer picks for this entity is the base handed to
            // HellLook.WOLF.
            return HellLook.WOLF.texture(e, super.getTextureLocation(e));
        }
    }
}
