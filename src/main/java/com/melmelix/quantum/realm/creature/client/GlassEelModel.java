package com.melmelix.quantum.realm.creature.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.earth10005.client.FaceUvCube;
import com.melmelix.quantum.realm.creature.GlassEelEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Glass eel: a body of four chained segments ending in a tail fin, a head, and a lower jaw. The
 * spine bends into one traveling wave that runs faster and taller with speed. Rendered on the
 * translucent path.
 */
public class GlassEelModel extends EntityModel<GlassEelEntity> {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(MelmeLixMod.id("glass_eel"), "main");
    public static final ResourceLocation TEXTURE = MelmeLixMod.id("textures/entity/quantum/glass_eel.png");
    public static final ResourceLocation GLOW = MelmeLixMod.id("textures/entity/quantum/glass_eel_glow.png");

    private final ModelPart root;
    private final ModelPart head;
    private final ModelPart jaw;
    private final ModelPart tailfin;
    // The spine as an ordered chain: seg0 hangs off the root and each later segment nests under the
    // one before it, so bends accumulate toward the tail.
    private final ModelPart[] segs = new ModelPart[4];

    public GlassEelModel(ModelPart root) {
        // The translucent render type is what lets the glass body show what lies behind it.
        super(RenderType::entityTranslucentCull);
        this.root = root;
        this.head = root.getChild("head");
        this.jaw = head.getChild("jaw");
        segs[0] = root.getChild("seg0");
        for (int i = 1; i < 4; i++) {
            // Each segment is looked up under the one before it, so the mesh must nest seg1 to
            // seg3 in that order.
            segs[i] = segs[i - 1].getChild("seg" + i);
        }
        this.tailfin = segs[3].getChild("tailfin");
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        FaceUvCube.parts(root, "glasseelmodel");
        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public void setupAnim(GlassEelEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        Anim.reset(root);
        // The S-wave rides the spine, faster and taller as it moves. The amplitude uses a clamped
        // speed; the frequency follows limbSwingAmount directly.
        float speed = Math.min(1.0F, limbSwingAmount * 2.0F);
        // Frequency is not clamped; for example limbSwingAmount 1 gives 0.75 rad per tick, while
        // amp stops at 0.65 once the amount reaches 0.5.
        float freq = 0.25F + limbSwingAmount * 0.5F;
        float amp = 0.25F + speed * 0.4F;
        float phase = ageInTicks * freq;

        // Head and every body knuckle bend by a delayed, larger slice of the wave, so each segment
        // trails the one ahead and the deflection builds toward the fluke.
        head.yRot = Mth.sin(phase) * 0.12F * amp;
        for (int i = 0; i < 4; i++) {
            // Each segment lags 0.9 rad more than the last, so segment 3 trails by 3.6 rad and the
            // fin by 4.5 rad.
            segs[i].yRot = Mth.sin(phase - (i + 1) * 0.9F) * 0.45F * amp;
        }
        tailfin.yRot = Mth.sin(phase - 4.5F) * 0.6F * amp;

        // Lower jaw with a slow gulp; the head follows the tracked pitch.
        jaw.xRot = 0.15F + Math.max(0.0F, Mth.sin(ageInTicks * 0.3F)) * 0.25F;
        // Degrees are converted to radians; this overwrites the pitch part only, while yRot from
        // the wave stays.
        head.xRot = headPitch * ((float) Math.PI / 180F);
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
        root.render(pose, buffer, packedLight, packedOverlay, color);
    }

}
