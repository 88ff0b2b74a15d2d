/*
 * Holds the bone names and index order shared with HulkbusterMesh, fixed measurements and anchor
 * points of the Mark 44 mesh, and `build`, which assembles the skeleton. Every part is a
 * FaceUvCube part with an empty cube list, so the parts contribute only their pivots and nesting;
 * the visible geometry comes from the mesh quads attached to them by index.
 */
package com.melmelix.ironman.hulkbuster.client;

import com.melmelix.earth10005.client.FaceUvCube;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

/// The Mark 44 as a [FaceUvCube] skeleton of empty bones, posed by the
/// renderer and filled by [HulkbusterMesh], plus measurements of the mesh.
public final class HulkbusterModel {
    /// Bone names, in the index order [HulkbusterMesh] uses; each forearm
    /// and shin follows its parent.
    public static final String[] BONES = {
        "head", "torso",
        "right_arm", "right_forearm", "left_arm", "left_forearm",
        "right_leg", "right_shin", "left_leg", "left_shin"
    };

    /// Overall size of the mesh.
    public static final float HEIGHT = 68.2161F;
    /**
     * WIDTH is the full side-to-side extent; SEGMENT_HALF_WIDTH values are half-extents of single
     * segments.
     */
    public static final float WIDTH = 62.83088F;
    public static final float DEPTH = 30.48799F;

    /**
     * Eye height lies below the overall height, 63.66 against 68.22.
     */
    public static final float EYE_HEIGHT = 63.664867F;
    public static final float HIP_HEIGHT = 35.77501F;

    /// Per-segment vertical bands and half-widths.
    public static final float[] SEGMENT_TOP = {40.73944F, 67.23984F, 66.21544F, 68.2161F};
    public static final float[] SEGMENT_BOTTOM = {0, 33.16911F, 23.98748F, 59.947937F};
    public static final float[] SEGMENT_HALF_WIDTH = {18.15894F, 15.5544F, 31.41544F, 5.0F};

    /**
     * SOLE_Y has the same value as FOOT_Y.
     */
    public static final float SOLE_X = -2.092655F;
    public static final float SOLE_Y = 23.27516F;
    public static final float SOLE_Z = 5.640615F;

    /// Anchor points on the mesh.
    public static final float PALM_X = -2.000892F, PALM_Y = 15.813423F, PALM_Z = -13.970354F;
    public static final float BACK_X = -5.101165F, BACK_Y = 0.38505F, BACK_Z = 17.3556F;
    public static final float KNEE_X = 0.04544F, KNEE_Y = -1.16103F, KNEE_Z = 5.543455F;
    /**
     * Each X0/X1 and Z0/Z1 pair gives the lower and upper bound, e.g. the foot spans −8.29 to 4.10
     * in x, about 12.39 across.
     */
    public static final float FOOT_X0 = -8.28595F, FOOT_X1 = 4.10064F, FOOT_Y = 23.27516F;
    public static final float FOOT_Z0 = -7.54549F, FOOT_Z1 = 18.82672F;

    /// Shoulder pivot.
    public static final float SHOULDER_X = -0.37715F;
    public static final float SHOULDER_Y = -10.99994F;
    public static final float SHOULDER_Z = 0;

    /// Chest lights, eight values each.
    public static final float[][] LIGHTS = {
        {1, 0, 9.251274F, -4.936572F, 0, -0.087156F, -0.996195F, 2.048425F},
        {9, 0.748632F, 8.474096F, -1.816406F, 0.003164F, 0.157091F, -0.987579F, 3.286762F},
        {7, -0.748632F, 8.474096F, -1.816406F, -0.003164F, 0.15709F, -0.987579F, 3.286762F}
    };

    private HulkbusterModel() {}

    /**
     * The nesting here mirrors CHILDREN in HulkbusterMesh: each forearm and shin is a child of its
     * arm or leg. Renaming or reordering a bone must be matched in BONES and in those index
     * tables.
     */
    public static ModelPart build() {
        return FaceUvCube.part(
            PartPose.ZERO,
            List.of(),
            FaceUvCube.children(
                "head", FaceUvCube.part(
                    PartPose.offset(0, -38.08938F, -0.39201F), List.of(),
                    FaceUvCube.children()
                ),
                "torso", FaceUvCube.part(
                    PartPose.offset(0, -36.28146F, 0), List.of(),
                    FaceUvCube.children()
                ),
                "right_arm", FaceUvCube.part(
                    PartPose.offset(-15.19787F, -31.21550F, 3.03957F), List.of(),
                    FaceUvCube.children(
                        "right_forearm", FaceUvCube.part(
                            PartPose.offset(-7.09234F, 11.14510F, 7.09234F), List.of(),
                            FaceUvCube.children()
                        )
                    )
                ),
                "left_arm", FaceUvCube.part(
                    PartPose.offset(15.19787F, -31.21550F, 3.03957F), List.of(),
                    FaceUvCube.children(
                        "left_forearm", FaceUvCube.part(
                            PartPose.offset(7.09234F, 11.14510F, 7.09234F), List.of(),
                            FaceUvCube.children()
                        )
                    )
                ),
                "right_leg", FaceUvCube.part(
                    PartPose.offset(-6.33689F, -11.77501F, 3.07140F), List.of(),
                    FaceUvCube.children(
                        "right_shin", FaceUvCube.part(
                            PartPose.offset(-3.35841F, 12.49985F, -8.65830F), List.of(),
                            FaceUvCube.children()
                        )
                    )
                ),
                "left_leg", FaceUvCube.part(
                    PartPose.offset(6.33689F, -11.77501F, 3.07140F), List.of(),
                    FaceUvCube.children(
                        "left_shin", FaceUvCube.part(
                            PartPose.offset(3.35841F, 12.49985F, -8.65830F), List.of(),
                            FaceUvCube.children()
                        )
                    )
                )
            )
        );
    }
}
