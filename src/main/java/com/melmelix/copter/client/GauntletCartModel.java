package com.melmelix.copter.client;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * The Gauntlet cart: a bed with side walls, a panel, tilted fingers and four wheels, all under one
 * {@code cart} part. 64x64 texture.
 *
 * {@link #FLOOR} is the height of the bed's top face.
 */
public final class GauntletCartModel {

    /** Top face of the bed, in model pixels: 24 - 3 - 4. */
    public static final float FLOOR = 17;

    /**
     * The root holds the single "cart" part, and the renderer draws the whole tree through it.
     */
    public final ModelPart root;

    public GauntletCartModel(ModelPart root) {
        this.root = root;
    }

    public static LayerDefinition createLayer() {
        final MeshDefinition mesh = new MeshDefinition();
        final PartDefinition root = mesh.getRoot();

        final PartDefinition cart = root.addOrReplaceChild("cart", CubeListBuilder.create()
                // bed + side walls
                .texOffs(0, 0).addBox(-6, FLOOR, -7, 12, 3, 14)
                    .texOffs(0, 17).addBox(-7, 14, -6, 2, 4, 12)
                    .addBox(5, 14, -6, 2, 4, 12)
                 // end panel and its knob
                .texOffs(28, 17).addBox(-7, 12, 7, 14, 6, 3)
                    .texOffs(40, 33).addBox(-1, 14, 10, 2, 2, 1)
                 // side housing + the block on top of it
                .texOffs(0, 33).addBox(7, 14, -5, 3, 3, 6)
                    .texOffs(0, 42).addBox(8, 13, -3, 1, 1, 1), PartPose.ZERO);

        // fingers along the front edge, tilted back over the bed
        cart.addOrReplaceChild("fingers", CubeListBuilder.create()
                        .texOffs(18, 33).addBox(-6, -6, -1, 3, 6, 2)
                            .addBox(-3, -6, -1, 3, 6, 2)
                            .addBox(0, -6, -1, 3, 6, 2)
                            .addBox(3, -6, -1, 3, 6, 2)
                            // one small cube on each finger
                            .texOffs(46, 33).addBox(-5, -5, -1.5f, 1, 1, 1)
                            .texOffs(54, 33).addBox(-2, -5, -1.5f, 1, 1, 1)
                            .texOffs(58, 33).addBox(1, -5, -1.5f, 1, 1, 1)
                            .texOffs(50, 33).addBox(4, -5, -1.5f, 1, 1, 1), PartPose.offsetAndRotation(0,
                        18, -7.5f, -0.3f, 0, 0));

        // wheels at the four corners
        for (int i = 0; i < 4; i++) {
            // Even i is on the left, odd on the right; i 0 and 1 are at the front, 2 and 3 at the
            // back.
            final float x = i % 2 == 0 ? -7.5f : 7.5f;
            final float z = i < 2 ? -4.5f : 4.5f;

            cart.addOrReplaceChild("wheel" + i, CubeListBuilder.create()
                            .texOffs(28, 33).addBox(-1, -2, -2, 2, 4, 4), PartPose.offset(x, 22, z));
        }

        return LayerDefinition.create(mesh, 64, 64);
    }
}
