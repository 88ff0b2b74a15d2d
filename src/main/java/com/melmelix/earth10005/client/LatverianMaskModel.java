/*
 * Builds a helmet part tree whose only geometry is one FaceUvCube on the head, sized by the
 * texture width, height and face table read once from the "latverianmask" model data when the
 * class loads. The six other children are empty parts at humanoid offsets, named like a humanoid
 * model's parts.
 */
package com.melmelix.earth10005.client;

import com.melmelix.MelmeLixMod;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.resources.ResourceLocation;

/**
 * The Latverian mask as a helmet model: one face-table cube on the head, with
 * empty stand-ins for the other humanoid parts.
 */
public final class LatverianMaskModel {

    /**
     * Line 0 holds the texture width and height, line 1 the mask cube's face table.
     */
    private static final float[][] TABLES = FaceUvCube.tables("latverianmask");

    public static final ResourceLocation TEXTURE =
            MelmeLixMod.id("textures/entity/doom/latverian_mask.png");

    public static final ResourceLocation TEXTURE_DOOM =
            MelmeLixMod.id("textures/entity/doom/latverian_mask_doom.png");

    public static final float FIT = 0.30f;

    private LatverianMaskModel() {
    }

    /**
     * Each call builds a fresh tree; FaceUvCube clones its face table, so the shared TABLES[1] is
     * never altered.
     */
    public static ModelPart helmet() {
        float w = TABLES[0][0];
        float h = TABLES[0][1];
        // FaceUvCube divides the table's texel UVs by w and h, and throws if the table's length is
        // not a multiple of STRIDE.
        ModelPart.Cube mask = new FaceUvCube(-4.3f, -8.3f, -5.4f, 8.6f, 8.3f, 9.7f, w, h, TABLES[1]);
        return FaceUvCube.part(PartPose.ZERO, List.of(), FaceUvCube.children(
                "head", FaceUvCube.part(PartPose.ZERO, List.of(mask), FaceUvCube.children()),
                "hat", FaceUvCube.part(PartPose.ZERO, List.of(), FaceUvCube.children()),
                "body", FaceUvCube.part(PartPose.ZERO, List.of(), FaceUvCube.children()),
                "right_arm", FaceUvCube.part(PartPose.offset(-5f, 2f, 0f), List.of(), FaceUvCube.children()),
                "left_arm", FaceUvCube.part(PartPose.offset(5f, 2f, 0f), List.of(), FaceUvCube.children()),
                "right_leg", FaceUvCube.part(PartPose.offset(-1.9f, 12f, 0f), List.of(), FaceUvCube.children()),
                "left_leg", FaceUvCube.part(PartPose.offset(1.9f, 12f, 0f), List.of(), FaceUvCube.children())));
    }
}
