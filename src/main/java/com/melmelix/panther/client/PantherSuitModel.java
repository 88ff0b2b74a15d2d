/*
 * Builds one mesh group (0 suit, 1 claws, 2 necklace) from the lines of the "panthersuit" text
 * read through FaceUvCube. Each line's cubes are hung under the named player part. The root has
 * the six part children posed at PIVOTS, plus an empty "hat".
 */
package com.melmelix.panther.client;

import com.melmelix.earth10005.client.FaceUvCube;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

/**
 * Panther suit meshes built from the "panthersuit" cube table. Each line names a player part
 * and a group (suit, claws or necklace); the cubes of one group are hung under the six
 * player parts, plus an empty "hat".
 */
public final class PantherSuitModel {
    public static final int SUIT = 0;
    public static final int CLAWS = 1;
    public static final int NECKLACE = 2;

    public static final float TEX_W = 128, TEX_H = 256;

    private static final String[] PARTS = {"head", "body", "right_arm", "left_arm", "right_leg", "left_leg"};
    /**
     * Offsets are in model pixels. Only the limbs use them; head and body get PartPose.ZERO.
     */
    private static final float[][] PIVOTS = {{0, 0, 0}, {0, 0, 0}, {-5, 2, 0}, {5, 2, 0}, {-1.9f, 12, 0}, {1.9f, 12, 0}};

    private PantherSuitModel() {}

    public static ModelPart build(int group) {
        Map<String, List<ModelPart.Cube>> cubes = new LinkedHashMap<>();
        for (String p : PARTS) cubes.put(p, new ArrayList<>());
        for (String line : FaceUvCube.text("panthersuit")) {
            if (line.isEmpty()) continue;
            String[] f = line.split(";");                 // part ; group ; - ; box ; face uvs
            // Lines with fewer than 5 fields, another group, or an unknown part name are skipped.
            // A non-numeric group field throws NumberFormatException.
            if (f.length < 5 || Integer.parseInt(f[1]) != group || !cubes.containsKey(f[0])) continue;
            // The first six box numbers are passed to FaceUvCube in order, and the face floats are
            // passed as a whole array.
            String[] box = f[3].split(",");
            String[] nums = f[4].split(",");
            float[] table = new float[nums.length];
            for (int i = 0; i < table.length; i++) table[i] = Float.parseFloat(nums[i]);
            cubes.get(f[0]).add(new FaceUvCube(
                    Float.parseFloat(box[0]), Float.parseFloat(box[1]), Float.parseFloat(box[2]),
                    Float.parseFloat(box[3]), Float.parseFloat(box[4]), Float.parseFloat(box[5]),
                    TEX_W, TEX_H, table));
        }
        // Alternating name and part entries: 7 children make 14 slots.
        Object[] kids = new Object[(PARTS.length + 1) * 2];
        for (int i = 0; i < PARTS.length; i++) {
            float[] pv = PIVOTS[i];
            kids[i * 2] = PARTS[i];
            kids[i * 2 + 1] = FaceUvCube.part(i < 2 ? PartPose.ZERO : PartPose.offset(pv[0], pv[1], pv[2]),
                    List.copyOf(cubes.get(PARTS[i])), FaceUvCube.children());
        }
        // "hat" gets no cubes.
        kids[PARTS.length * 2] = "hat";
        kids[PARTS.length * 2 + 1] = FaceUvCube.part(PartPose.ZERO, List.of(), FaceUvCube.children());
        return FaceUvCube.part(PartPose.ZERO, List.of(), FaceUvCube.children(kids));
    }
}
