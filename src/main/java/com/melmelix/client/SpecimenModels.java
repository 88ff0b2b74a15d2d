/*
 * Builds static box layouts for the exhibit models, one method per exhibit, each returning a
 * LayerDefinition with its texture size. Every method starts from a fresh MeshDefinition and hangs
 * parts off its root, nesting children so they inherit the parent's pivot and rotation; rotating a
 * parent therefore moves all its children. Nothing is shared between methods and they may be
 * called in any order.
 */
package com.melmelix.client;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Box models of the museum's alternate-universe exhibits, drawn by {@link SpecimenRenderer}.
 * Model space as in the mob models: 16 units a block, y down, feet (or the base) at y = 24.
 * The part names are the ones SpecimenRenderer animates.
 */
public final class SpecimenModels {
    private SpecimenModels() {}

    /** A squat green goblin: big head with long ears, a club arm. */
    static LayerDefinition goblin() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition r = mesh.getRoot();
        // Legs pivot at y 18 and are 6 tall, so the feet reach 24; the body spans 10 to 18 and
        // meets them.
        r.addOrReplaceChild("leg_r", CubeListBuilder.create().texOffs(0, 0).addBox(-1.5f, 0, -1.5f, 3, 6, 3), PartPose.offset(-2, 18, 0));
        r.addOrReplaceChild("leg_l", CubeListBuilder.create().texOffs(0, 0).mirror().addBox(-1.5f, 0, -1.5f, 3, 6, 3), PartPose.offset(2, 18, 0));
        r.addOrReplaceChild("body", CubeListBuilder.create().texOffs(0, 10).addBox(-4, 0, -2.5f, 8, 8, 5), PartPose.offset(0, 10, 0));
        // The arm pivots at the shoulder, pitched 0.4 rad forward with a slight outward roll.
        PartDefinition arm = r.addOrReplaceChild("arm_r", CubeListBuilder.create().texOffs(26, 10).addBox(-1, 0, -1, 2, 8, 2),
            PartPose.offsetAndRotation(-5, 10.5f, 0, -0.4f, 0, 0.1f));
        // As a child of the arm, the club's offset of 8 puts its pivot at the end of the 8-long
        // arm box, so it swings with the arm.
        arm.addOrReplaceChild("club", CubeListBuilder.create().texOffs(34, 10).addBox(-1.5f, -6, -1.5f, 3, 8, 3),
            PartPose.offsetAndRotation(0, 8, 0, -1.2f, 0, 0));
        r.addOrReplaceChild("arm_l", CubeListBuilder.create().texOffs(26, 10).mirror().addBox(-1, 0, -1, 2, 8, 2),
            PartPose.offsetAndRotation(5, 10.5f, 0, 0, 0, -0.15f));
        // The head box runs from -7 up to 0 above a neck pivot at 10, so it sits on top of the
        // body.
        PartDefinition head = r.addOrReplaceChild("head", CubeListBuilder.create().texOffs(0, 24).addBox(-4, -7, -4, 8, 7, 8), PartPose.offset(0, 10, 0));
        // Ears hinge at the head's sides, x = ±4, and reach 5 units outward, tilted ±0.3 rad.
        head.addOrReplaceChild("ear_r", CubeListBuilder.create().texOffs(32, 24).addBox(-5, -1, 0, 5, 3, 1), PartPose.offsetAndRotation(-4, -4, 0, 0, 0, 0.3f));
        head.addOrReplaceChild("ear_l", CubeListBuilder.create().texOffs(32, 24).mirror().addBox(0, -1, 0, 5, 3, 1), PartPose.offsetAndRotation(4, -4, 0, 0, 0, -0.3f));
        // The nose spans z -6 to -4, jutting 2 units in front of the face at z = -4.
        head.addOrReplaceChild("nose", CubeListBuilder.create().texOffs(32, 28).addBox(-1, -3, -6, 2, 3, 2), PartPose.ZERO);
        // The 64 by 64 is the texture size the UV offsets above are laid out in.
        return LayerDefinition.create(mesh, 64, 64);
    }

    /** A stocky plumber in overalls and cap, one arm raised in a wave. */
    static LayerDefinition plumber() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition r = mesh.getRoot();
        // Legs from 16 to 24 and a body from 6 to 16 make the plumber 16 units to the shoulders.
        r.addOrReplaceChild("leg_r", CubeListBuilder.create().texOffs(0, 0).addBox(-2, 0, -2, 4, 8, 4), PartPose.offset(-2.5f, 16, 0));
        r.addOrReplaceChild("leg_l", CubeListBuilder.create().texOffs(0, 0).mirror().addBox(-2, 0, -2, 4, 8, 4), PartPose.offset(2.5f, 16, 0));
        r.addOrReplaceChild("body", CubeListBuilder.create().texOffs(16, 0).addBox(-5, 0, -3.5f, 10, 10, 7), PartPose.offset(0, 6, 0));
        // The right arm's box runs from -8 to 1 around its shoulder pivot at 7, so it points
        // upward as the waving arm while the left hangs from 0 to 9.
        r.addOrReplaceChild("arm_r", CubeListBuilder.create().texOffs(0, 16).addBox(-1.5f, -8, -1.5f, 3, 9, 3),
            PartPose.offsetAndRotation(-6.5f, 7, 0, 0, 0, -0.25f));
        r.addOrReplaceChild("arm_l", CubeListBuilder.create().texOffs(0, 16).mirror().addBox(-1.5f, 0, -1.5f, 3, 9, 3),
            PartPose.offsetAndRotation(6.5f, 7, 0, 0, 0, -0.1f));
        PartDefinition head = r.addOrReplaceChild("head", CubeListBuilder.create().texOffs(0, 32).addBox(-4, -8, -4, 8, 8, 8), PartPose.offset(0, 6, 0));
        // Two boxes: a crown slightly wider than the head at y -9 to -7, and a brim reaching from
        // z -7 to -4 in front of the face.
        head.addOrReplaceChild("cap", CubeListBuilder.create().texOffs(32, 32).addBox(-4.5f, -9, -4.5f, 9, 2, 9)
            .texOffs(32, 44).addBox(-4, -7.5f, -7, 8, 1, 3), PartPose.ZERO);
        head.addOrReplaceChild("nose", CubeListBuilder.create().texOffs(12, 16).addBox(-1, -4, -5.5f, 2, 2, 2), PartPose.ZERO);
        // Nose and moustache both sit just ahead of the face plane at z = -4.
        head.addOrReplaceChild("moustache", CubeListBuilder.create().texOffs(12, 20).addBox(-3, -2.5f, -4.5f, 6, 1, 1), PartPose.ZERO);
        return LayerDefinition.create(mesh, 64, 64);
    }

    /** A long demonic sword standing on its point, crossguard of horns. */
    static LayerDefinition demonSword() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition r = mesh.getRoot();
        // The blade's pivot is at 24, the ground, and its box rises 20 from there, so the point
        // stands on the floor.
        PartDefinition blade = r.addOrReplaceChild("blade", CubeListBuilder.create().texOffs(0, 0).addBox(-1.5f, -20, -0.5f, 3, 20, 1), PartPose.offset(0, 24, 0));
        // All the fittings use PartPose.ZERO and share the blade's pivot; guard, horns, grip and
        // pommel stack upward to y -30, 30 units above the ground.
        blade.addOrReplaceChild("guard", CubeListBuilder.create().texOffs(8, 0).addBox(-5, -22, -1, 10, 2, 2), PartPose.ZERO);
        // The horns sit outside the guard at x ±5 to ±7.
        blade.addOrReplaceChild("horn_r", CubeListBuilder.create().texOffs(8, 4).addBox(-7, -26, -0.5f, 2, 5, 1), PartPose.ZERO);
        blade.addOrReplaceChild("horn_l", CubeListBuilder.create().texOffs(8, 4).mirror().addBox(5, -26, -0.5f, 2, 5, 1), PartPose.ZERO);
        blade.addOrReplaceChild("grip", CubeListBuilder.create().texOffs(16, 4).addBox(-1, -28, -1, 2, 6, 2), PartPose.ZERO);
        blade.addOrReplaceChild("pommel", CubeListBuilder.create().texOffs(24, 4).addBox(-1.5f, -30, -1.5f, 3, 2, 3), PartPose.ZERO);
        return LayerDefinition.create(mesh, 64, 32);
    }

    /** A thick bound book lying half open on a small lectern. */
    static LayerDefinition unknownBook() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition r = mesh.getRoot();
        // A column from -6 to 0 on a 1-high base slab 8 across.
        r.addOrReplaceChild("lectern", CubeListBuilder.create().texOffs(0, 16).addBox(-2, -6, -2, 4, 6, 4)
            .texOffs(16, 16).addBox(-4, -1, -4, 8, 1, 8), PartPose.offset(0, 24, 0));
        // book has no boxes of its own: it is a pivot at 17.5, just above the column top at 18,
        // whose 0.35 rad tilt carries covers and pages together.
        PartDefinition book = r.addOrReplaceChild("book", CubeListBuilder.create(), PartPose.offsetAndRotation(0, 17.5f, 0, 0.35f, 0, 0));
        // Both covers hinge at the spine, one reaching toward -x and one toward +x, rolled ±0.2
        // rad in opposite senses so the book lies half open.
        book.addOrReplaceChild("cover_r", CubeListBuilder.create().texOffs(0, 0).addBox(-6, -0.5f, -4, 6, 1, 8), PartPose.offsetAndRotation(0, 0, 0, 0, 0, 0.2f));
        book.addOrReplaceChild("cover_l", CubeListBuilder.create().texOffs(0, 0).mirror().addBox(0, -0.5f, -4, 6, 1, 8), PartPose.offsetAndRotation(0, 0, 0, 0, 0, -0.2f));
        // The pages sit 1 unit above the covers' centre plane.
        book.addOrReplaceChild("pages", CubeListBuilder.create().texOffs(28, 0).addBox(-5, -1.5f, -3.5f, 10, 1, 7), PartPose.ZERO);
        return LayerDefinition.create(mesh, 64, 32);
    }

    /** A withered finger on a cushion, its middle joint and tip able to curl. */
    static LayerDefinition demonicFinger() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition r = mesh.getRoot();
        // The cushion fills y 22 to 24 on the ground.
        r.addOrReplaceChild("cushion", CubeListBuilder.create().texOffs(0, 12).addBox(-4, -2, -4, 8, 2, 8), PartPose.offset(0, 24, 0));
        // The finger's pivot is at z 2 and its box reaches 4 toward -z.
        PartDefinition finger = r.addOrReplaceChild("finger", CubeListBuilder.create().texOffs(0, 0).addBox(-1, -1, -4, 2, 2, 4),
            PartPose.offsetAndRotation(0, 21, 2, 0, 0, 0));
        // Offset -4 puts the middle joint's pivot at the finger's front end; tip does the same at
        // the end of middle, so rotating middle curls middle and tip together.
        PartDefinition middle = finger.addOrReplaceChild("middle", CubeListBuilder.create().texOffs(12, 0).addBox(-0.9f, -0.9f, -3, 1.8f, 1.8f, 3),
            PartPose.offset(0, 0, -4));
        // The tip's second box is a thin 0.3 sliver lying just above its top face.
        middle.addOrReplaceChild("tip", CubeListBuilder.create().texOffs(22, 0).addBox(-0.8f, -0.8f, -2.5f, 1.6f, 1.6f, 2.5f)
            .texOffs(30, 0).addBox(-0.7f, -1, -2.5f, 1.4f, 0.3f, 1.2f), PartPose.offset(0, 0, -3));
        return LayerDefinition.create(mesh, 64, 32);
    }

    /** An arrow with a fin crest, upright in a stand. */
    static LayerDefinition mysteriousArrow() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition r = mesh.getRoot();
        r.addOrReplaceChild("stand", CubeListBuilder.create().texOffs(0, 16).addBox(-2, -2, -2, 4, 2, 4), PartPose.offset(0, 24, 0));
        // The shaft's pivot is at 22, the top of the 2-high stand, and it rises 18 from there.
        PartDefinition shaft = r.addOrReplaceChild("shaft", CubeListBuilder.create().texOffs(0, 0).addBox(-0.5f, -18, -0.5f, 1, 18, 1), PartPose.offset(0, 22, 0));
        // The head spans -22 to -18, just above the shaft's top.
        shaft.addOrReplaceChild("head", CubeListBuilder.create().texOffs(4, 0).addBox(-1.5f, -22, -0.5f, 3, 4, 1), PartPose.ZERO);
        // The fin starts at x 0 and reaches 3 to one side only.
        shaft.addOrReplaceChild("fin", CubeListBuilder.create().texOffs(12, 0).addBox(0, -21, -0.5f, 3, 6, 1), PartPose.ZERO);
        // The fletching is two zero-thickness boxes, one flat in x and one flat in z, crossing at
        // the shaft.
        shaft.addOrReplaceChild("fletch", CubeListBuilder.create().texOffs(20, 0).addBox(-2, -3, 0, 4, 4, 0)
            .texOffs(20, 4).addBox(0, -3, -2, 0, 4, 4), PartPose.ZERO);
        return LayerDefinition.create(mesh, 32, 32);
    }

    /** A light sword: a ribbed hilt with the blade lit out of it. */
    static LayerDefinition laserSword() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition r = mesh.getRoot();
        // A 7-high grip topped by a wider 1-high ring at -8 to -7.
        PartDefinition hilt = r.addOrReplaceChild("hilt", CubeListBuilder.create().texOffs(0, 0).addBox(-1, -7, -1, 2, 7, 2)
            .texOffs(8, 0).addBox(-1.5f, -8, -1.5f, 3, 1, 3), PartPose.offset(0, 24, 0));
        // As its own child part the blade can be shown or moved apart from the hilt; it runs from
        // -8 up to -22.
        hilt.addOrReplaceChild("blade", CubeListBuilder.create().texOffs(0, 10).addBox(-0.5f, -22, -0.5f, 1, 14, 1), PartPose.ZERO);
        return LayerDefinition.create(mesh, 32, 32);
    }

    /** A stiff animatronic entertainer: head with a hinged jaw, arms that jerk. */
    static LayerDefinition animatronic() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition r = mesh.getRoot();
        r.addOrReplaceChild("leg_r", CubeListBuilder.create().texOffs(0, 0).addBox(-1.5f, 0, -1.5f, 3, 10, 3), PartPose.offset(-2.5f, 14, 0));
        r.addOrReplaceChild("leg_l", CubeListBuilder.create().texOffs(0, 0).mirror().addBox(-1.5f, 0, -1.5f, 3, 10, 3), PartPose.offset(2.5f, 14, 0));
        // The body pivots at 3 and carries the arms and head as children, so they follow any body
        // rotation.
        PartDefinition body = r.addOrReplaceChild("body", CubeListBuilder.create().texOffs(12, 0).addBox(-4.5f, 0, -3, 9, 11, 6), PartPose.offset(0, 3, 0));
        // Arms hang from the body's top corners at x ±6, 1 unit below its pivot.
        body.addOrReplaceChild("arm_r", CubeListBuilder.create().texOffs(0, 14).addBox(-1.5f, 0, -1.5f, 3, 10, 3), PartPose.offset(-6, 1, 0));
        body.addOrReplaceChild("arm_l", CubeListBuilder.create().texOffs(0, 14).mirror().addBox(-1.5f, 0, -1.5f, 3, 10, 3), PartPose.offset(6, 1, 0));
        // The head's pivot sits at the body's top; besides the 6-high box it has two small 2 by 3
        // boxes on top at -9 to -6, using the same texture offset.
        PartDefinition head = body.addOrReplaceChild("head", CubeListBuilder.create().texOffs(0, 28).addBox(-4, -6, -4, 8, 6, 8)
            .texOffs(32, 28).addBox(-3.5f, -9, -1, 2, 3, 1).texOffs(32, 28).addBox(1.5f, -9, -1, 2, 3, 1), PartPose.offset(0, 0, 0));
        // The jaw's pivot at -1 lies inside the head's bottom edge and its box hangs 2 below, so
        // rotating it opens the mouth.
        head.addOrReplaceChild("jaw", CubeListBuilder.create().texOffs(0, 42).addBox(-3.5f, 0, -4, 7, 2, 7), PartPose.offset(0, -1, 0));
        return LayerDefinition.create(mesh, 64, 64);
    }

    /** A tall yellow rabbit figure with long ears. */
    static LayerDefinition yellowRabbit() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition r = mesh.getRoot();
        // Legs from 16 to 24 and a body from 6 to 16, with the head a child of the body at its
        // top.
        r.addOrReplaceChild("leg_r", CubeListBuilder.create().texOffs(0, 0).addBox(-1.5f, 0, -2, 3, 8, 4), PartPose.offset(-2, 16, 0));
        r.addOrReplaceChild("leg_l", CubeListBuilder.create().texOffs(0, 0).mirror().addBox(-1.5f, 0, -2, 3, 8, 4), PartPose.offset(2, 16, 0));
        PartDefinition body = r.addOrReplaceChild("body", CubeListBuilder.create().texOffs(14, 0).addBox(-4, 0, -3, 8, 10, 6), PartPose.offset(0, 6, 0));
        body.addOrReplaceChild("arm_r", CubeListBuilder.create().texOffs(0, 12).addBox(-1, 0, -1, 2, 8, 2), PartPose.offset(-5, 1, 0));
        body.addOrReplaceChild("arm_l", CubeListBuilder.create().texOffs(0, 12).mirror().addBox(-1, 0, -1, 2, 8, 2), PartPose.offset(5, 1, 0));
        // PartPose.ZERO puts the head's pivot at the body's top, y 6, and its box rises 7 above.
        PartDefinition head = body.addOrReplaceChild("head", CubeListBuilder.create().texOffs(0, 24).addBox(-3.5f, -7, -3.5f, 7, 7, 7), PartPose.ZERO);
        // Ears start at the head's top, -7, and rise another 8 tilted ±0.15 rad, bringing the
        // figure to about 33 units.
        head.addOrReplaceChild("ear_r", CubeListBuilder.create().texOffs(28, 24).addBox(-1, -8, -0.5f, 2, 8, 1), PartPose.offsetAndRotation(-2, -7, 0, 0, 0, -0.15f));
        head.addOrReplaceChild("ear_l", CubeListBuilder.create().texOffs(28, 24).mirror().addBox(-1, -8, -0.5f, 2, 8, 1), PartPose.offsetAndRotation(2, -7, 0, 0, 0, 0.15f));
        return LayerDefinition.create(mesh, 64, 64);
    }

    /** A potted flower with a face in its bloom: four faces to swap between, fangs for one. */
    static LayerDefinition demonicFlower() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition r = mesh.getRoot();
        // The pot fills y 19 to 24 and the stem's pivot sits on its top at 19.
        r.addOrReplaceChild("pot", CubeListBuilder.create().texOffs(0, 20).addBox(-3, -5, -3, 6, 5, 6), PartPose.offset(0, 24, 0));
        // The stem rises 10, and the leaves hang off it at heights -4 and -6, rolled ±0.4 rad.
        PartDefinition stem = r.addOrReplaceChild("stem", CubeListBuilder.create().texOffs(0, 0).addBox(-0.5f, -10, -0.5f, 1, 10, 1), PartPose.offset(0, 19, 0));
        stem.addOrReplaceChild("leaf_r", CubeListBuilder.create().texOffs(4, 0).addBox(-4, 0, -1, 4, 0, 2), PartPose.offsetAndRotation(0, -4, 0, 0, 0, 0.4f));
        stem.addOrReplaceChild("leaf_l", CubeListBuilder.create().texOffs(4, 0).mirror().addBox(0, 0, -1, 4, 0, 2), PartPose.offsetAndRotation(0, -6, 0, 0, 0, -0.4f));
        // Offset -10 places the bloom at the stem's top; it is a thick 8 by 8 centre and a thin 10
        // by 10 petal plate behind it.
        PartDefinition bloom = stem.addOrReplaceChild("bloom", CubeListBuilder.create().texOffs(24, 0).addBox(-4, -8, -1, 8, 8, 2)
            .texOffs(24, 10).addBox(-5, -9, -0.5f, 10, 10, 1), PartPose.offset(0, -10, 0));
        // The faces sit just in front of the bloom; SpecimenRenderer shows one at a time.
        String[] faces = {"face_calm", "face_sly", "face_wide", "face_fanged"};
        // Face i takes its texture from column i times 8 on row 32, so the four faces sit side by
        // side at 0, 8, 16 and 24; each is a flat 6 by 6 at z -1.1, just in front of the bloom's
        // face at -1.
        for (int i = 0; i < faces.length; i++) {
            bloom.addOrReplaceChild(faces[i], CubeListBuilder.create().texOffs(i * 8, 32).addBox(-3, -7, -1.1f, 6, 6, 0), PartPose.ZERO);
        }
        // The fangs sit at z -1.3, in front of the faces.
        bloom.addOrReplaceChild("fangs", CubeListBuilder.create().texOffs(32, 40).addBox(-2, -2.5f, -1.3f, 4, 1, 0), PartPose.ZERO);
        return LayerDefinition.create(mesh, 64, 64);
    }
}
