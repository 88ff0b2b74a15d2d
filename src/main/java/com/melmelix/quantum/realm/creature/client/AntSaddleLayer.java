package com.melmelix.quantum.realm.creature.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.quantum.realm.creature.QuantumAntEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Draws a saddle over a saddled {@link QuantumAntEntity}. The tack is rendered on the "body" segment
 * so it rides the thorax and its bob.
 */
public class AntSaddleLayer extends RenderLayer<QuantumAntEntity, QuantumAntModel> {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(MelmeLixMod.id("quantum_ant_saddle"), "main");
    public static final ResourceLocation TEXTURE = MelmeLixMod.id("textures/entity/quantum/quantum_ant_saddle.png");

    private final ModelPart saddle;

    public AntSaddleLayer(RenderLayerParent<QuantumAntEntity, QuantumAntModel> parent, EntityRendererProvider.Context context) {
        super(parent);
        // LAYER must already be registered through Layers before any renderer is built, or baking
        // has no definition to use.
        this.saddle = context.bakeLayer(LAYER);
    }

    /**
     * A flat tack laid on the thorax: a seat plate over the back, a small rear bow, and two cinches
     * that run down the sides to the underside, on a 64x64 sheet.
     */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // The boxes are placed in body-space coordinates, because render applies the root and body
        // transforms before drawing; PartPose.ZERO keeps them exactly there.
        root.addOrReplaceChild(
            "saddle",
            CubeListBuilder.create()
                // main seat plate laid flat across the back
                .texOffs(0, 0).addBox(-5.0F, -7.0F, -4.5F, 10.0F, 1.0F, 10.0F)
                // raised rear bow rising from the hump
                .texOffs(0, 11).addBox(-3.5F, -8.0F, -2.5F, 7.0F, 1.0F, 6.0F)
                // scrolled nose swell over the forward slope
                .texOffs(28, 11).addBox(-3.5F, -10.0F, 3.5F, 7.0F, 2.0F, 2.0F)
                .texOffs(46, 11).addBox(-1.5F, -10.0F, -3.5F, 3.0F, 2.0F, 1.0F)
                // mirrored cheek cinches running from the plate down the sides to the underside
                .texOffs(0, 20).addBox(5.5F, -7.0F, -0.5F, 1.0F, 12.0F, 2.0F)
                .texOffs(6, 20).addBox(-6.5F, -7.0F, -0.5F, 1.0F, 12.0F, 2.0F)
                // belly girth strap joining the depending ends
                .texOffs(12, 20).addBox(-6.5F, 5.0F, -0.5F, 13.0F, 1.0F, 2.0F)
                // belly drops terminating the cinches under the underside
                .texOffs(42, 20).addBox(6.5F, 0.0F, 0.0F, 1.0F, 3.0F, 1.0F)
                .texOffs(46, 20).addBox(-7.5F, 0.0F, 0.0F, 1.0F, 3.0F, 1.0F),
            PartPose.ZERO
        );
        // Every texOffs above must fit within this 64x64 sheet.
        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, QuantumAntEntity entity, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // A saddle on an invisible ant would float on its own, so it is skipped together with the
        // unsaddled case.
        if (!entity.isSaddled() || entity.isInvisible()) {
            return;
        }
        ModelPart root = getParentModel().root();
        // Guards against a parent model with no "body" segment, which getChild would otherwise
        // reject.
        if (!root.hasChild("body")) {
            return;
        }
        // The push and pop pair keep the root and body transforms from leaking into layers drawn
        // later.
        pose.pushPose();
        // Root first and then body, in the same nesting order as the model, so the saddle follows
        // the thorax bob set in setupAnim.
        root.translateAndRotate(pose);
        root.getChild("body").translateAndRotate(pose);
        // The overlay uses a whiteness of 0 and the entity's hurt state, so the saddle flashes red
        // along with the ant.
        saddle.render(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE)), light, LivingEntityRenderer.getOverlayCoords(entity, 0.0F));
        pose.popPose();
    }

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Layers {

        private Layers() {
        }

        @SubscribeEvent
        public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
            // This is registered apart from CreatureClient, but on the same mod bus and client
            // side.
            event.registerLayerDefinition(LAYER, AntSaddleLayer::createLayer);
        }
    }
}
