package com.melmelix.quantum.turret.client;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;

/**
 * Procedural turret geometry. Each part is baked into a {@link ModelPart} in pixels with its
 * pivot at the model origin, so {@link TurretRenderer} places the parts by their pivot
 * coordinates: head at y=29px, barrel at y=12/z=-13 inside the head.
 *
 * <p>Texture: 256×512 skin ({@code textures/entity/chrono_turret.png}) with the same layout
 * used by {@code chrono_turret_glow.png}.
 */
final class TurretMesh {

    /**
     * Must match the skin and glow texture size, or texOffs coordinates will map wrongly.
     */
    static final int TEX_W = 256;
    static final int TEX_H = 512;
    /** Head pivot, pixels above the base. */
    static final float HEAD_Y = 29f;
    /** Barrel pivot, pixels above the head origin. */
    static final float BARREL_Y = 12f;
    /** Barrel pivot, pixels along z from the head origin (forward is −z). */
    static final float BARREL_Z = -13f;
    /** Barrel nozzle tip, pixels from the barrel pivot. */
    static final float MUZZLE = 44f;

    private TurretMesh() {}

    /** Plinth, rim, four corner posts, central column with cross slabs, and cap. */
    static ModelPart base() {
        MeshDefinition mesh = new MeshDefinition();
        CubeListBuilder b = CubeListBuilder.create();
        // Boxes use negative y because model space is y-down; the renderer flips y when drawing.
        b.texOffs(0, 0).addBox(-20, -6, -20, 40, 6, 40); // plinth
        b.texOffs(0, 46).addBox(-21, -8, -21, 42, 2, 42); // rim
        // Each post gets its own texture offset so the four faces do not share pixels.
        b.texOffs(0, 281).addBox(-23, -9, -23, 9, 9, 9); // four corner posts
        b.texOffs(36, 281).addBox(14, -9, -23, 9, 9, 9);
        b.texOffs(72, 281).addBox(-23, -9, 14, 9, 9, 9);
        b.texOffs(108, 281).addBox(14, -9, 14, 9, 9, 9);
        b.texOffs(0, 132).addBox(-11, -26, -11, 22, 18, 22); // column
        b.texOffs(168, 46).addBox(-2, -26, -13, 4, 18, 26); // slab along z...
        b.texOffs(0, 259).addBox(-13, -26, -2, 26, 18, 4); // ...and along x (a cross)
        b.texOffs(88, 132).addBox(-15, -29, -15, 30, 3, 30); // cap
        // Every part is one child at the origin with a zero pose; placement is done entirely by
        // the renderer's pose stack.
        mesh.getRoot().addOrReplaceChild("m", b, PartPose.ZERO);
        return LayerDefinition.create(mesh, TEX_W, TEX_H).bakeRoot();
    }

    /** Turntable body: foot ring, drum, cap, spine, side pods, fins, rear box and eye. */
    static ModelPart head() {
        MeshDefinition mesh = new MeshDefinition();
        CubeListBuilder b = CubeListBuilder.create();
        b.texOffs(120, 172).addBox(-14, -3, -14, 28, 3, 28); // foot ring
        b.texOffs(0, 90).addBox(-12, -19, -12, 24, 16, 26); // the drum
        b.texOffs(0, 234).addBox(-13, -22, -10, 26, 3, 22); // cap
        b.texOffs(102, 259).addBox(-3, -25, -6, 6, 3, 16); // crowning spine
        b.texOffs(0, 204).addBox(-19, -17, -6, 7, 12, 18); // side pods
        b.texOffs(50, 204).addBox(12, -17, -6, 7, 12, 18);
        b.texOffs(96, 234).addBox(-21, -19, -2, 2, 12, 12); // side fins
        b.texOffs(124, 234).addBox(19, -19, -2, 2, 12, 12);
        b.texOffs(144, 281).addBox(-8, -16, 14, 16, 10, 6); // rear box
        // The one-pixel-deep eye lies on the drum's front at z=-13 so the glow layer can light it
        // alone.
        b.texOffs(212, 281).addBox(-4, -18, -13, 8, 3, 1); // the eye, on the front face
        mesh.getRoot().addOrReplaceChild("m", b, PartPose.ZERO);
        return LayerDefinition.create(mesh, TEX_W, TEX_H).bakeRoot();
    }

    /** Breech, tube, sleeve, hoops, side rails, top spine and muzzle, all along −z. */
    static ModelPart barrel() {
        MeshDefinition mesh = new MeshDefinition();
        CubeListBuilder b = CubeListBuilder.create();
        b.texOffs(152, 234).addBox(-6, -6, -8, 12, 12, 12); // breech
        b.texOffs(100, 90).addBox(-5, -5, -40, 10, 10, 32); // tube
        b.texOffs(156, 204).addBox(-6, -6, -26, 12, 12, 14); // sleeve
        b.texOffs(146, 259).addBox(-8, -8, -14, 16, 16, 3); // hoops
        b.texOffs(184, 259).addBox(-8, -8, -29, 16, 16, 3);
        b.texOffs(60, 259).addBox(-9, -9, -39, 18, 18, 3);
        b.texOffs(0, 172).addBox(-9, -2, -36, 2, 4, 28); // side rails
        b.texOffs(60, 172).addBox(7, -2, -36, 2, 4, 28);
        b.texOffs(100, 204).addBox(-1, -7, -34, 2, 2, 26); // top spine
        b.texOffs(188, 281).addBox(-4, -4, -44, 8, 8, 4); // muzzle
        mesh.getRoot().addOrReplaceChild("m", b, PartPose.ZERO);
        return LayerDefinition.create(mesh, TEX_W, TEX_H).bakeRoot();
    }
}
