package com.melmelix.mischief.loki.client;

import com.melmelix.MelmeLixMod;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;

/**
 * Model layers for Loki's staff, his cape and the drop pod.
 */
public final class LokiArtModels {
    private LokiArtModels() {}

    // ── The staff and the cape ──

    public static final ModelLayerLocation STAFF =
            new ModelLayerLocation(MelmeLixMod.id("loki_staff"), "main");
    public static final ModelLayerLocation CAPE =
            new ModelLayerLocation(MelmeLixMod.id("loki_cape"), "main");
    /** 64×64. */
    public static final ResourceLocation STAFF_TEXTURE =
            MelmeLixMod.id("textures/entity/loki/staff.png");
    /** 64×32. */
    public static final ResourceLocation CAPE_TEXTURE =
            MelmeLixMod.id("textures/entity/loki/cape.png");

    /**
     * The staff model: a shaft with a crowned head, a gem and two
     * curled horns.
     */
    public static LayerDefinition staff() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition r = mesh.getRoot();
        // One root part with no offset; the boxes run from the butt at
        // y 8 up to the tip at y -27.
        PartDefinition staff = r.addOrReplaceChild("staff", CubeListBuilder.create()
                        // end cap (y 7–8)
                        .texOffs(34, 6).addBox(-0.5F, 7.0F, -0.5F, 1.0F, 1.0F, 1.0F)
                        // lower collar (y 5–7)
                        .texOffs(56, 0).addBox(-1.0F, 5.0F, -1.0F, 2.0F, 2.0F, 2.0F)
                        // the shaft (y -8..5)
                        .texOffs(0, 0).addBox(-1.0F, -8.0F, -1.0F, 2.0F, 13.0F, 2.0F)
                        // wrap band (y 2..3)
                        .texOffs(38, 5).addBox(-1.0F, 2.0F, -1.0F, 2.0F, 1.0F, 2.0F, new CubeDeformation(0.30F))
                        // wrap band (y -3..-2)
                        .texOffs(34, 8).addBox(-1.0F, -3.0F, -1.0F, 2.0F, 1.0F, 2.0F, new CubeDeformation(0.30F))
                        // the head's socket (y -11..-8) and crossbar (y -12..-11)
                        .texOffs(8, 0).addBox(-1.5F, -11.0F, -1.5F, 3.0F, 3.0F, 3.0F)
                        .texOffs(8, 6).addBox(-3.0F, -12.0F, -1.0F, 6.0F, 1.0F, 2.0F)
                        // the point, tapering to its tip (top at -27)
                        .texOffs(24, 6).addBox(-2.0F, -19.0F, -0.5F, 4.0F, 2.0F, 1.0F)
                        .texOffs(46, 4).addBox(-1.5F, -22.0F, -0.5F, 3.0F, 3.0F, 1.0F)
                        .texOffs(54, 4).addBox(-1.0F, -25.0F, -0.5F, 2.0F, 3.0F, 1.0F)
                        .texOffs(60, 4).addBox(-0.5F, -27.0F, -0.5F, 1.0F, 2.0F, 1.0F)
                        .texOffs(46, 0).addBox(-1.0F, -17.0F, -1.5F, 2.0F, 1.0F, 3.0F),
                PartPose.offset(0.0F, 0.0F, 0.0F));
        // The gem in the head (y -16..-12), a part of its own.
        staff.addOrReplaceChild("gem", CubeListBuilder.create()
                        .texOffs(20, 0).addBox(-1.5F, -16.0F, -1.0F, 3.0F, 4.0F, 2.0F),
                PartPose.offset(0.0F, 0.0F, 0.0F));
        // Two curled horns off the crossbar, each in two jointed segments.
        PartDefinition horn_r1 = staff.addOrReplaceChild("horn_r1", CubeListBuilder.create()
                .texOffs(30, 0).addBox(-0.5F, -5.0F, -0.5F, 1.0F, 5.0F, 1.0F),
                PartPose.offsetAndRotation(-2.5F, -12.0F, 0.0F, 0.0F, 0.0F, -0.35F));
        // The child pivot sits at the top of horn_r1 (y -5), so the second segment bends from the
        // first one's tip.
        horn_r1.addOrReplaceChild("horn_r2", CubeListBuilder.create()
                        .texOffs(38, 0).addBox(-0.5F, -4.0F, -0.5F, 1.0F, 4.0F, 1.0F),
                PartPose.offsetAndRotation(0.0F, -5.0F, 0.0F, 0.0F, 0.0F, 0.95F));
        PartDefinition horn_l1 = staff.addOrReplaceChild("horn_l1", CubeListBuilder.create()
                .texOffs(34, 0).addBox(-0.5F, -5.0F, -0.5F, 1.0F, 5.0F, 1.0F),
                PartPose.offsetAndRotation(2.5F, -12.0F, 0.0F, 0.0F, 0.0F, 0.35F));
        horn_l1.addOrReplaceChild("horn_l2", CubeListBuilder.create()
                        .texOffs(42, 0).addBox(-0.5F, -4.0F, -0.5F, 1.0F, 4.0F, 1.0F),
                PartPose.offsetAndRotation(0.0F, -5.0F, 0.0F, 0.0F, 0.0F, -0.95F));
        // The texture size must match STAFF_TEXTURE's 64×64, or the UVs will be stretched.
        return LayerDefinition.create(mesh, 64, 64);
    }

    /**
     * The cape: one flat panel hung just behind the body.
     */
    public static LayerDefinition cape() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition r = mesh.getRoot();
        r.addOrReplaceChild("cape", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-5.0F, 0.0F, 0.0F, 10.0F, 21.0F, 1.0F),
                PartPose.offset(0.0F, 0.0F, 2.05F));
        // 64×32 must match CAPE_TEXTURE.
        return LayerDefinition.create(mesh, 64, 32);
    }

    // ── The drop pod ──

    public static final ModelLayerLocation POD =
            new ModelLayerLocation(MelmeLixMod.id("loki_drop_pod"), "main");
    /** 128×128. */
    public static final ResourceLocation POD_TEXTURE =
            MelmeLixMod.id("textures/entity/loki/drop_pod.png");
    /** Glow overlay for the pod, on the same 128×128 layout. */
    public static final ResourceLocation POD_GLOW =
            MelmeLixMod.id("textures/entity/loki/drop_pod_glow.png");

    /**
     * The drop pod: a base disc, a body topped by a collar, a dome and a
     * spike, four corner braces, and four petals, one per side.
     */
    public static LayerDefinition pod() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition r = mesh.getRoot();

        // The pivot is the disc's centre on the ground (y 0); everything
        // else rises up the Y axis.
        PartDefinition pod = r.addOrReplaceChild("pod", CubeListBuilder.create()
                .texOffs(40, 29).addBox(-9.0F, -4.0F, -9.0F, 18.0F, 4.0F, 18.0F)
                .texOffs(0, 0).addBox(-5.0F, -26.0F, -5.0F, 10.0F, 22.0F, 10.0F)
                .texOffs(24, 51).addBox(-7.0F, -29.0F, -7.0F, 14.0F, 3.0F, 14.0F)
                .texOffs(32, 68).addBox(-4.0F, -34.0F, -4.0F, 8.0F, 5.0F, 8.0F)
                .texOffs(104, 20).addBox(-1.0F, -39.0F, -1.0F, 2.0F, 5.0F, 2.0F)
                .texOffs(104, 0).addBox(-8.0F, -22.0F, -8.0F, 2.0F, 18.0F, 2.0F)
                .texOffs(112, 0).addBox(-8.0F, -22.0F, 6.0F, 2.0F, 18.0F, 2.0F)
                .texOffs(120, 0).addBox(6.0F, -22.0F, -8.0F, 2.0F, 18.0F, 2.0F)
                .texOffs(112, 20).addBox(6.0F, -22.0F, 6.0F, 2.0F, 18.0F, 2.0F),
                PartPose.offset(0.0F, 0.0F, 0.0F));

        // Four petals, each hinged on the top of the base disc at its side.
        pod.addOrReplaceChild("petal_n", CubeListBuilder.create()
                .texOffs(80, 51).addBox(-7.0F, -15.0F, -2.0F, 14.0F, 15.0F, 2.0F)
                .texOffs(64, 68).addBox(-5.0F, -23.0F, -2.0F, 10.0F, 8.0F, 2.0F),
                PartPose.offset(0.0F, -4.0F, -7.0F));
        pod.addOrReplaceChild("petal_s", CubeListBuilder.create()
                .texOffs(0, 68).addBox(-7.0F, -15.0F, 0.0F, 14.0F, 15.0F, 2.0F)
                .texOffs(88, 68).addBox(-5.0F, -23.0F, 0.0F, 10.0F, 8.0F, 2.0F),
                PartPose.offset(0.0F, -4.0F, 7.0F));
        pod.addOrReplaceChild("petal_w", CubeListBuilder.create()
                .texOffs(40, 0).addBox(-2.0F, -15.0F, -7.0F, 2.0F, 15.0F, 14.0F)
                .texOffs(0, 32).addBox(-2.0F, -23.0F, -5.0F, 2.0F, 8.0F, 10.0F),
                PartPose.offset(-7.0F, -4.0F, 0.0F));
        pod.addOrReplaceChild("petal_e", CubeListBuilder.create()
                .texOffs(72, 0).addBox(0.0F, -15.0F, -7.0F, 2.0F, 15.0F, 14.0F)
                .texOffs(0, 50).addBox(0.0F, -23.0F, -5.0F, 2.0F, 8.0F, 10.0F),
                PartPose.offset(7.0F, -4.0F, 0.0F));
        // 128×128 must match both POD_TEXTURE and POD_GLOW, since they share one UV layout.
        return LayerDefinition.create(mesh, 128, 128);
    }
}
