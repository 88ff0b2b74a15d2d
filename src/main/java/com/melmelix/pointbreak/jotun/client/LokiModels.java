/*
 * Builds the part tree for a humanoid model from cubes whose per-face texture coordinates come
 * from tables loaded by FaceUvCube.tables. The root has no cubes of its own and holds children
 * named head, hat, body, right_arm, left_arm, right_leg and left_leg. TricksterModel hands this
 * tree straight to HumanoidModel, which looks the parts up by those names. Each cube is laid out
 * on a 256 by 256 texture and takes the next table in order, so the cubes use tables 0 through 25.
 */
package com.melmelix.pointbreak.jotun.client;

import com.melmelix.earth10005.client.FaceUvCube;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

public final class LokiModels {

    /**
     * Loaded once at class initialisation and indexed by position. Adding, removing or reordering
     * a cube below shifts which table every later cube reads, so the table source must change in
     * step.
     */
    private static final float[][] TABLES = FaceUvCube.tables("lokimodels");

    private LokiModels() {}

    /**
     * The head starts with the plain 8 by 8 by 8 cube at (-4,-8,-4) and adds thinner shapes,
     * several of them mirrored pairs across x = 0: the cube at x 4.35 of width 0.35 ends at 4.7,
     * matching the one that starts at -4.7. Arms are offset 5 to each side and 2 down, legs 1.9 to
     * each side and 12 down, and the hat part is left empty.
     */
    public static ModelPart loki() {

        // Per-face UV tables — see `FaceUvCube`.
        return FaceUvCube.part(PartPose.ZERO, List.of(), FaceUvCube.children("head", FaceUvCube.part(PartPose.ZERO, List.of(new FaceUvCube(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, 256, 256, TABLES[0]), new FaceUvCube(-4.5F, -6.3F, -4.55F, 9.0F, 1.1F, 9.05F, 256, 256, TABLES[1]), new FaceUvCube(4.35F, -5.4F, -3.9F, 0.35F, 1.7F, 3.9F, 256, 256, TABLES[2]), new FaceUvCube(-4.7F, -5.4F, -3.9F, 0.35F, 1.7F, 3.9F, 256, 256, TABLES[3]), new FaceUvCube(-4.35F, -8.4F, -4.35F, 8.7F, 2.1F, 8.7F, 256, 256, TABLES[4]), new FaceUvCube(-4.35F, -5.2F, -2.6F, 8.7F, 2.8F, 6.95F, 256, 256, TABLES[5]), new FaceUvCube(-0.55F, -8.9F, -4.55F, 1.1F, 2.6F, 8.65F, 256, 256, TABLES[6]), new FaceUvCube(3.55F, -5.2F, -4.45F, 0.85F, 3.6F, 2.05F, 256, 256, TABLES[7]), new FaceUvCube(-4.4F, -5.2F, -4.45F, 0.85F, 3.6F, 2.05F, 256, 256, TABLES[8]), new FaceUvCube(2.25F, -8.9F, -1.15F, 1.9F, 0.5F, 2.4F, 256, 256, TABLES[9]), new FaceUvCube(-4.15F, -8.9F, -1.15F, 1.9F, 0.5F, 2.4F, 256, 256, TABLES[10]), new FaceUvCube(2.5F, -9.5F, -0.9F, 1.4F, 3.5F, 2.0F, 256, 256, TABLES[11]), new FaceUvCube(3.0F, -12.5F, -0.9F, 1.5F, 3.0F, 2.0F, 256, 256, TABLES[12]), new FaceUvCube(3.5F, -15.0F, -0.9F, 1.0F, 2.5F, 2.0F, 256, 256, TABLES[13]), new FaceUvCube(2.9F, -16.0F, -0.9F, 0.8F, 1.0F, 2.0F, 256, 256, TABLES[14]), new FaceUvCube(-3.9F, -9.5F, -0.9F, 1.4F, 3.5F, 2.0F, 256, 256, TABLES[15]), new FaceUvCube(-4.5F, -12.5F, -0.9F, 1.5F, 3.0F, 2.0F, 256, 256, TABLES[16]), new FaceUvCube(-4.5F, -15.0F, -0.9F, 1.0F, 2.5F, 2.0F, 256, 256, TABLES[17]), new FaceUvCube(-3.7F, -16.0F, -0.9F, 0.8F, 1.0F, 2.0F, 256, 256, TABLES[18])), FaceUvCube.children()), "body", FaceUvCube.part(PartPose.ZERO, List.of(new FaceUvCube(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, 256, 256, TABLES[19])), FaceUvCube.children()), "right_arm", FaceUvCube.part(PartPose.offset(-5.0F, 2.0F, 0.0F), List.of(new FaceUvCube(-3.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, 256, 256, TABLES[20])), FaceUvCube.children()), "left_arm", FaceUvCube.part(PartPose.offset(5.0F, 2.0F, 0.0F), List.of(new FaceUvCube(-1.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, 256, 256, TABLES[21])), FaceUvCube.children()), "right_leg", FaceUvCube.part(PartPose.offset(-1.9F, 12.0F, 0.0F), List.of(new FaceUvCube(-1.9F, 0.0F, -2.25F, 2.3F, 2.9F, 0.3F, 256, 256, TABLES[22]), new FaceUvCube(-2.1F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, 256, 256, TABLES[23])), FaceUvCube.children()), "left_leg", FaceUvCube.part(PartPose.offset(1.9F, 12.0F, 0.0F), List.of(new FaceUvCube(-0.4F, 0.0F, -2.25F, 2.3F, 2.9F, 0.3F, 256, 256, TABLES[24]), new FaceUvCube(-1.9F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, 256, 256, TABLES[25])), FaceUvCube.children()), "hat", FaceUvCube.part(PartPose.ZERO, List.of(), FaceUvCube.children())));
    }
}
