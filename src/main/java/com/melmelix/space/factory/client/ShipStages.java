package com.melmelix.space.factory.client;

import com.melmelix.space.factory.ShipParts;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * The ship pieces as one baked model: one part per box per stage, named
 * "s{stage}_{box}". Boxes flagged as mirrored get a second cube reflected
 * across X; glass boxes are slightly deflated.
 */
public final class ShipStages {

    /** The exported layout — see {@link ShipParts#BOXES}. */
    public static final float[][][] BOXES = ShipParts.BOXES;
    /**
     * Row layout per box, as read below: [0..1] texture offset, [2..4] origin, [5..7] size, [8]
     * mirrored flag, [9] glass flag.
     */
    public static final int STAGES = ShipParts.STAGES;

    /** Pane deflation, so a pane's faces sit just inside its box. */
    private static final CubeDeformation GLASS = new CubeDeformation(-0.05f);

    /** [stage][box] — the baked part for each piece. */
    public final ModelPart[][] parts;

    /**
     * Bakes the whole layer once and looks each part up by the same "s{stage}_{box}" name that
     * createLayer writes, so the two naming schemes must stay identical or getChild fails.
     */
    public ShipStages() {
        ModelPart root = createLayer().bakeRoot();
        parts = new ModelPart[STAGES][];
        for (int s = 0; s < STAGES; s++) {
            parts[s] = new ModelPart[BOXES[s].length];
            for (int b = 0; b < BOXES[s].length; b++)
                parts[s][b] = root.getChild("s" + s + "_" + b);
        }
    }

    /** Whether this piece is a pane. */
    public static boolean glass(int stage, int box) {
        // Any non-zero value in slot 9 marks a pane, matching the deflated cube built in
        // createLayer.
        return BOXES[stage][box][9] != 0f;
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        for (int s = 0; s < STAGES; s++) {
            for (int b = 0; b < BOXES[s].length; b++) {
                float[] k = BOXES[s][b];
                CubeListBuilder box = CubeListBuilder.create().texOffs((int) k[0], (int) k[1]);
                if (k[9] != 0f) box.addBox(k[2], k[3], k[4], k[5], k[6], k[7], GLASS);
                else box.addBox(k[2], k[3], k[4], k[5], k[6], k[7]);
                // The reflected cube spans [-x-w, -x], the mirror image of [x, x+w] across X=0;
                // with x=2 and w=3 it runs from -5 to -2. Only the main cube is deflated for
                // glass.
                if (k[8] != 0f)
                    box.mirror().addBox(-k[2] - k[5], k[3], k[4], k[5], k[6], k[7]).mirror(false);
                root.addOrReplaceChild("s" + s + "_" + b, box, PartPose.ZERO);
            }
        }
        // Every texture offset in BOXES must fit inside this 256×256 sheet.
        return LayerDefinition.create(mesh, 256, 256);
    }
}
