/*
 * Defines a cuff-and-gauge cuboid mesh, bakes it into parts, and draws them with whatever buffer
 * the caller supplies. createLayer builds the mesh on a 128 by 64 texture, and bake turns it into
 * a model. The constructor then looks up "device", "cuff" and "gauge" by the names createLayer
 * gives them, so a rename in one place must be matched in the other or the lookup fails.
 * renderToBuffer draws only the device root, which carries the other two parts.
 */
package com.melmelix.gamma.client;

import com.melmelix.MelmeLixMod;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/** The Gamma Device, held on the left arm. Plain cuboids. */
public class GammaDeviceModel extends Model {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(MelmeLixMod.id("gamma_device"), "main");

    public static final ResourceLocation TEXTURE =
            MelmeLixMod.id("textures/entity/gamma/device.png");

    public static final ResourceLocation GLOW =
            MelmeLixMod.id("textures/entity/gamma/device_glow.png");

    /**
     * UV sheet size passed to LayerDefinition.create; every texOffs in createLayer is laid out
     * against these 128 by 64 pixels.
     */
    public static final int TEX_WIDTH = 128;
    public static final int TEX_HEIGHT = 64;

    /**
     * Root of the baked tree; rendering it also renders the cuff and, inside that, the gauge.
     */
    public final ModelPart device;

    public GammaDeviceModel(ModelPart meshRoot) {
        // Default render-type factory for Model; GammaDeviceLayer picks its own buffers and passes
        // them to renderToBuffer.
        super(RenderType::entityCutoutNoCull);
        this.device = meshRoot.getChild("device");
        // The cuff is halved, and the gauge halved again inside it.
        ModelPart cuff = device.getChild("cuff");
        // Part scale also applies to child parts, so the gauge's own 0.5 compounds to 0.25, and
        // its 10-unit box draws 2.5 units tall.
        cuff.xScale = cuff.yScale = cuff.zScale = 0.5F;
        var g = cuff.getChild("gauge");
        // The gauge's offset is applied inside the halved cuff space, so (6.6, 12.4, -0.6) lands
        // at (3.3, 6.2, -0.3) relative to the arm.
        g.xScale = g.yScale = g.zScale = 0.5F;
    }

    public static GammaDeviceModel bake() {
        // Each call bakes a fresh part tree, so the scales set in the constructor apply only to
        // that instance.
        return new GammaDeviceModel(createLayer().bakeRoot());
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // An empty part with a zero pose that serves as the common parent, so one render call
        // draws the whole device.
        PartDefinition device = root.addOrReplaceChild("device", CubeListBuilder.create(), PartPose.ZERO);

        // The cuff around the forearm, with the gauge as its child.
        device.addOrReplaceChild("cuff", CubeListBuilder.create()
                        // sleeve
                        .texOffs(0, 0).addBox(-2.6F, 8.4F, -4.6F, 9.2F, 9.4F, 9.2F)
                        // top and bottom bands
                        .texOffs(19, 20).addBox(-3.0F, 8.0F, -5.0F, 10.0F, 1.4F, 10.0F)
                        .texOffs(60, 20).addBox(-3.0F, 16.8F, -5.0F, 10.0F, 1.4F, 10.0F)
                        // rings
                        .texOffs(0, 38).addBox(-2.9F, 14.6F, -4.9F, 9.8F, 2.2F, 9.8F)
                        .texOffs(41, 38).addBox(-2.85F, 9.8F, -4.85F, 9.7F, 1.2F, 9.7F)
                        .texOffs(81, 38).addBox(-2.85F, 12.2F, -4.85F, 9.7F, 1.2F, 9.7F)
                        // front panel details and back bars
                        .texOffs(71, 51).addBox(0.4F, 9.6F, -5.4F, 2.0F, 1.6F, 0.6F)
                        .texOffs(78, 51).addBox(2.2F, 12.0F, -5.4F, 2.0F, 1.6F, 0.6F)
                        .texOffs(0, 51).addBox(-0.4F, 9.4F, -6.0F, 4.4F, 5.6F, 1.4F)
                        .texOffs(23, 51).addBox(0.2F, 10.0F, -6.4F, 3.2F, 4.4F, 0.6F)
                        .texOffs(41, 51).addBox(-0.6F, 9.0F, -6.2F, 4.8F, 0.6F, 1.8F)
                        .texOffs(56, 51).addBox(-0.6F, 15.0F, -6.2F, 4.8F, 0.6F, 1.8F)
                        .texOffs(85, 51).addBox(-0.6F, 9.8F, 4.6F, 5.2F, 0.8F, 0.8F)
                        .texOffs(98, 51).addBox(-0.6F, 11.4F, 4.6F, 5.2F, 0.8F, 0.8F)
                        .texOffs(111, 51).addBox(-0.6F, 13.0F, 4.6F, 5.2F, 0.8F, 0.8F)
                        // side port
                        .texOffs(0, 59).addBox(4.6F, 9.0F, -5.6F, 2.6F, 1.0F, 1.0F)
                        .texOffs(13, 51).addBox(6.6F, 9.0F, -5.6F, 1.0F, 1.0F, 3.2F),
                PartPose.ZERO).addOrReplaceChild("gauge", CubeListBuilder.create()
                        .texOffs(89, 0).addBox(0.0F, -5.0F, -3.6F, 2.6F, 10.0F, 7.2F)
                        .texOffs(38, 0).addBox(0.0F, -3.6F, -5.0F, 2.6F, 7.2F, 10.0F)
                        .texOffs(65, 0).addBox(0.0F, -4.4F, -4.4F, 2.4F, 8.8F, 8.8F)
                        // gauge face
                        .texOffs(0, 20).addBox(2.6F, -4.2F, -4.2F, 0.6F, 8.4F, 8.4F)
                        // top knob
                        .texOffs(32, 51).addBox(0.4F, -6.4F, -1.2F, 1.6F, 1.6F, 2.4F),
                PartPose.offset(6.6F, 12.4F, -0.6F));

        return LayerDefinition.create(mesh, TEX_WIDTH, TEX_HEIGHT);
    }

    public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {
        // The colour is packed ARGB; the layer passes opaque white for the base pass and a grey
        // tint for the glow pass.
        this.device.render(pose, buffer, light, overlay, color);
    }
}
