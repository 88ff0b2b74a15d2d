/*
 * Builds each arm, tool and fixture piece as a separate baked model, and all of them use one 128 ×
 * 64 texture. Each factory fills a CubeListBuilder with boxes and texture offsets, then hands it
 * to one, which places it as the child "m" at zero pose in a fresh mesh and bakes the root.
 * Callers therefore get the root part, and the geometry hangs unposed beneath it, so any placement
 * or rotation is applied to the returned part. Box coordinates are measured from the part's pivot,
 * which is why hinged pieces start their extent at zero on the hinge axis.
 */
package com.melmelix.ironman.workshop.arms.client;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;

/** Arm and tool rig geometry on a 128 × 64 texture atlas. */
final class WorkshopArmMesh {

    /**
     * Every layer uses these sizes, so every texOffs region must fit inside them. A box of size w,
     * h, d unwraps to 2(w + d) by (d + h) texels from its offset.
     */
    static final int TEX_W = 128;
    static final int TEX_H = 64;

    private WorkshopArmMesh() {}

    /** Wraps the cubes as the single part "m" of a fresh layer. */
    private static LayerDefinition one(CubeListBuilder b) {
        MeshDefinition mesh = new MeshDefinition();
        // The mesh is fresh on each call, so "m" is always the only child.
        mesh.getRoot().addOrReplaceChild("m", b, PartPose.ZERO);
        return LayerDefinition.create(mesh, TEX_W, TEX_H);
    }

    // ── docking lift ───────────────────────────────────────────────
    static ModelPart lift() {
        CubeListBuilder b = CubeListBuilder.create();
        // The plate covers the same y range as the rail's first 2 units and sticks out 1 unit on
        // each side.
        b.texOffs(28, 16).addBox(-2.5f, 0, -2.5f, 5, 6, 5);  // rising rail
        b.texOffs(96, 28).addBox(-3.5f, 0, -3.5f, 7, 2, 7);  // top plate
        return one(b).bakeRoot();
    }

    // ── turret ─────────────────────────────────────────────────────
    static ModelPart turret() {
        CubeListBuilder b = CubeListBuilder.create();
        // The collar unwraps to 2(11 + 11) by (11 + 2) = 44 × 13 texels, starting at (12, 0). That
        // runs up to x = 56, right beside the upper arm's tube region at (0, 0), which is 12 × 16.
        b.texOffs(12, 0).addBox(-5.5f, -2, -5.5f, 11, 2, 11);    // collar
        // Stacked along negative y: collar from -2 to 0, ring from -3 to -2, shell from -7 to -3,
        // cheeks from -9 to -4.
        b.texOffs(0, 28).addBox(-4.5f, -3, -4.5f, 9, 1, 9);      // yaw ring
        b.texOffs(36, 28).addBox(-4, -7, -3, 8, 4, 6);           // body shell
        // This is deeper in z than the shell (-4 to 4 against -3 to 3), so it sticks out 1 unit at
        // both the front and the back.
        b.texOffs(0, 16).addBox(-3, -6.9f, -4, 6, 4, 8);         // cutout form
        b.texOffs(64, 28).addBox(-4.5f, -9, -2.5f, 2, 5, 5);     // left cheek
        b.texOffs(78, 28).addBox(2.5f, -9, -2.5f, 2, 5, 5);      // right cheek
        b.texOffs(0, 38).addBox(4.5f, -9, -2, 2, 4, 4);          // right winch band
        b.texOffs(68, 46).addBox(-5.5f, -8, -1, 11, 2, 2);       // beam arm rail
        b.texOffs(94, 46).addBox(-4.6f, -4.5f, 2.6f, 2, 2, 2);   // muzzle well
        b.texOffs(64, 51).addBox(-1.0f, -6.5f, -4.5f, 2, 1, 1);  // collar plate
        return one(b).bakeRoot();
    }

    // ── ram halves: housing / rod ──────────────────────────────────
    static ModelPart ramCyl() {
        CubeListBuilder b = CubeListBuilder.create();
        // The housing and rod both span y from -6 to 0, and the rod's 1 × 1 section fits inside
        // the housing's 2 × 2 section.
        b.texOffs(12, 38).addBox(-1, -6, -1, 2, 6, 2);
        return one(b).bakeRoot();
    }

    static ModelPart ramRod() {
        CubeListBuilder b = CubeListBuilder.create();
        b.texOffs(44, 38).addBox(-0.5f, -6, -0.5f, 1, 6, 1);
        return one(b).bakeRoot();
    }

    // ── jointed arm segments ───────────────────────────────────────
    static ModelPart upper() {
        CubeListBuilder b = CubeListBuilder.create();
        // The tube reaches 1 unit past the pivot, to y = 1, while the shoulder cap spans -13.5 to
        // -10.5 at the far end.
        b.texOffs(0, 0).addBox(-1.5f, -12, -1.5f, 3, 13, 3);       // limb tube
        // The flank plates are mirror images at x from -2.5 to -1.5 and from 1.5 to 2.5, sitting
        // against the tube's faces at ±1.5.
        b.texOffs(56, 0).addBox(-2.5f, -10, -2, 1, 9, 4);          // outer flank plates
        b.texOffs(66, 0).addBox(1.5f, -10, -2, 1, 9, 4);
        b.texOffs(102, 46).addBox(-4.5f, -7, 1, 2, 2, 2);          // bundle pod
        b.texOffs(92, 28).addBox(0.5f, -10, 1.5f, 1, 9, 1);        // inner cable run
        b.texOffs(20, 38).addBox(-2.5f, -13.5f, -2.5f, 5, 3, 5);   // shoulder cap
        b.texOffs(110, 46).addBox(-3.5f, -13, -1, 1, 2, 2);        // shoulder fins
        b.texOffs(116, 46).addBox(2.5f, -13, -1, 1, 2, 2);
        return one(b).bakeRoot();
    }

    static ModelPart fore() {
        CubeListBuilder b = CubeListBuilder.create();
        // The tube spans y from -9 to 0. The elbow band overlaps its top 0.5 and widens it by 0.5
        // on each side.
        b.texOffs(76, 0).addBox(-2, -9, -2, 4, 9, 4);              // limb tube
        b.texOffs(48, 38).addBox(-2.5f, -9.5f, -2.5f, 5, 2, 5);    // elbow band
        b.texOffs(40, 38).addBox(2, -8, -0.5f, 1, 7, 1);           // cable run
        return one(b).bakeRoot();
    }

    static ModelPart inner() {
        CubeListBuilder b = CubeListBuilder.create();
        b.texOffs(92, 0).addBox(-1.5f, -11, -1.5f, 3, 10, 3);
        return one(b).bakeRoot();
    }

    static ModelPart wrist() {
        CubeListBuilder b = CubeListBuilder.create();
        // The block is centred on the pivot (y from -1.5 to 1.5), and the wider band above it
        // spans -3.5 to -1.5.
        b.texOffs(68, 38).addBox(-2, -1.5f, -2, 4, 3, 4);
        b.texOffs(84, 38).addBox(-2.5f, -3.5f, -2.5f, 5, 2, 5);
        return one(b).bakeRoot();
    }

    // ── tool heads ─────────────────────────────────────────────────
    static ModelPart tGrip() {
        CubeListBuilder b = CubeListBuilder.create();
        // The body spans y from -5 to -3. The fingers span -3.5 to 0, so they overlap it by 0.5.
        b.texOffs(0, 46).addBox(-2, -5, -1.5f, 4, 2, 3);
        return one(b).bakeRoot();
    }

    static ModelPart tFingerL() {
        CubeListBuilder b = CubeListBuilder.create();
        b.texOffs(14, 46).addBox(-0.5f, -3, -1, 1, 3, 2);
        // The tip is shifted to +x (x from 0 to 1). The right finger mirrors it to x from -1 to 0,
        // and both tips stay 0.05 inside the finger's z depth.
        b.texOffs(44, 51).addBox(0, -3.5f, -0.95f, 1, 1, 1.9f);  // rolled tip
        return one(b).bakeRoot();
    }

    static ModelPart tFingerR() {
        CubeListBuilder b = CubeListBuilder.create();
        b.texOffs(20, 46).addBox(-0.5f, -3, -1, 1, 3, 2);
        b.texOffs(50, 51).addBox(-1, -3.5f, -0.95f, 1, 1, 1.9f);
        return one(b).bakeRoot();
    }

    static ModelPart tHammer() {
        CubeListBuilder b = CubeListBuilder.create();
        b.texOffs(26, 46).addBox(-0.5f, -7, -0.5f, 1, 4, 1);       // shaft
        // The head, y from -8 to -6, overlaps the top 1 unit of the shaft, which ends at -7.
        b.texOffs(104, 38).addBox(-1, -8, -2.5f, 2, 2, 5);         // head
        return one(b).bakeRoot();
    }

    static ModelPart tIron() {
        CubeListBuilder b = CubeListBuilder.create();
        b.texOffs(30, 46).addBox(-1, -6, -1, 2, 3, 2);             // handle
        // The handle, blade and tip continue one another with no gap, covering y from -10 to -3.
        b.texOffs(122, 46).addBox(-0.5f, -9, -0.5f, 1, 3, 1);      // blade
        b.texOffs(70, 51).addBox(-0.5f, -10, -0.5f, 1, 1, 1);      // tip
        return one(b).bakeRoot();
    }

    static ModelPart tTorch() {
        CubeListBuilder b = CubeListBuilder.create();
        b.texOffs(38, 46).addBox(-1, -6, -1, 2, 3, 2);             // handle
        // The barrel sits directly on the handle, and the cone sits on the barrel, reaching to y =
        // -9.
        b.texOffs(0, 51).addBox(-1, -8, -1, 2, 2, 2);              // barrel
        b.texOffs(74, 51).addBox(-0.5f, -9, -0.5f, 1, 1, 1);       // cone
        return one(b).bakeRoot();
    }

    static ModelPart tDriver() {
        CubeListBuilder b = CubeListBuilder.create();
        b.texOffs(8, 51).addBox(-1, -5, -1, 2, 2, 2);              // handle
        // The bit spans y from -8 to -5 and meets the handle's top face at -5.
        b.texOffs(16, 51).addBox(-0.5f, -8, -0.5f, 1, 3, 1);       // bit
        return one(b).bakeRoot();
    }

    static ModelPart tSpool() {
        CubeListBuilder b = CubeListBuilder.create();
        b.texOffs(20, 51).addBox(-1.5f, -4, -1.5f, 3, 1, 3);       // plate
        // The mouth is 4 wide and sits directly above the 3 × 3 plate.
        b.texOffs(32, 51).addBox(-2, -6, -1, 4, 2, 2);             // mouth
        return one(b).bakeRoot();
    }

    // ── shared fixtures ────────────────────────────────────────────
    static ModelPart doorL() {
        CubeListBuilder b = CubeListBuilder.create();
        // The box reaches from x = -5 to 0, so rotating the part swings it about its inner edge.
        // doorR mirrors it from 0 to 5, and closed they span 10 units together.
        b.texOffs(48, 16).addBox(-5, 0, -5, 5, 1, 10);             // hinged at local x = 0
        return one(b).bakeRoot();
    }

    static ModelPart doorR() {
        CubeListBuilder b = CubeListBuilder.create();
        b.texOffs(78, 16).addBox(0, 0, -5, 5, 1, 10);              // hinged at local x = 0
        return one(b).bakeRoot();
    }

    static ModelPart flap() {
        CubeListBuilder b = CubeListBuilder.create();
        // The flap reaches from z = -4 to 0, so it pivots about its edge at z = 0.
        b.texOffs(46, 46).addBox(-3.5f, -1, -4, 7, 1, 4);          // hinged at local z = 0
        return one(b).bakeRoot();
    }

    static ModelPart status() {
        CubeListBuilder b = CubeListBuilder.create();
        // A 2 × 2 footprint that is 1 unit thick, centred in x and z on the pivot.
        b.texOffs(56, 51).addBox(-1, -1, -1, 2, 1, 2);             // status light
        return one(b).bakeRoot();
    }
}
