/*
 * Defines the model layer for a boss entity: a layer location, a bone table and a factory that
 * builds the mesh. The parts themselves come from FaceUvCube.parts under the "abigormodel" key,
 * laid on a 128 by 128 texture. BONES has the row shape that BossRig's constructor reads to find
 * those parts again and give each one a rotation axis.
 */
package com.melmelix.flashback.hellfire.ch6.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.earth10005.client.FaceUvCube;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

final class AbigorModel
{
    static final ModelLayerLocation LAYER = new ModelLayerLocation(
        MelmeLixMod.id("hf_abigor"), "main");

    /**
     * Each row is {name, parent name, axis letter}; an empty parent hangs the part off the mesh
     * root, and a parent must sit on an earlier row because BossRig resolves rows in order.
     */
    static final String[][] BONES = new String[][] {
        {"root", "", "y"},
        {"body", "root", "x"},
        {"head", "body", "y"},
        {"demon", "head", "x"},
        {"jaw", "demon", "x"},
        {"hair_b", "head", "x"},
        {"hair_l", "head", "x"},
        {"hair_r", "head", "x"},
        {"cloak", "body", "x"},
        {"arm_l", "body", "x"},
        {"arm_l2", "arm_l", "z"},
        {"fore_l", "arm_l2", "x"},
        {"arm_r", "body", "x"},
        {"arm_r2", "arm_r", "z"},
        {"fore_r", "arm_r2", "x"},
        {"leg_l", "root", "x"},
        {"leg_r", "root", "x"},
        {"tail_l", "root", "x"},
        {"tail_r", "root", "x"},
        {"tail1", "root", "y"},
        {"tail2", "root", "y"},
        {"tail3", "root", "y"}
    };

    private AbigorModel()
    {
    }

    static LayerDefinition createLayer()
    {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition r = mesh.getRoot();

        FaceUvCube.parts(r, "abigormodel");

        // 128 by 128 is the texture size that the part UVs are scaled against.
        return LayerDefinition.create(mesh, 128, 128);
    }
}
