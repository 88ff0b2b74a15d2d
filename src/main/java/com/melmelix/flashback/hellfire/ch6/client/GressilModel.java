/*
 * Supplies the model layer id and a bone table, and createLayer builds a layer whose parts are all
 * added by FaceUvCube.parts under the "gressilmodel" key. The table gives each bone a parent and a
 * single hinge axis.
 */
package com.melmelix.flashback.hellfire.ch6.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.earth10005.client.FaceUvCube;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Model layer and bone hierarchy for Gressil.
 */
final class GressilModel {

    static final ModelLayerLocation LAYER = new ModelLayerLocation(
            MelmeLixMod.id("hf_gressil"), "main");

    /** Name, parent, hinge axis. */
    static final String[][] BONES = {
            {"root", "", "y"}, {"body", "root", "x"}, {"head", "body", "y"},
            {"jaw", "head", "x"},
            {"arm_l", "body", "x"}, {"arm_l2", "arm_l", "z"},
            {"fore_l", "arm_l2", "x"},
            {"arm_r", "body", "x"}, {"arm_r2", "arm_r", "z"},
            {"fore_r", "arm_r2", "x"},
            {"leg_l", "root", "x"}, {"shin_l", "leg_l", "x"},
            {"leg_r", "root", "x"}, {"shin_r", "leg_r", "x"},
            {"tail_l", "root", "x"}, {"tail_r", "root", "x"}
    };

    private GressilModel() { }

    static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        FaceUvCube.parts(root, "gressilmodel");
        // The layer's texture is sized 128 by 128.
        return LayerDefinition.create(mesh, 128, 128);
    }
}
