/*
 * Defines the Hydra bomber's geometry: createLayer lays out named parts on a 512x256 sheet, and
 * the constructor fetches each part by name from the baked root. Every part except the props keeps
 * a zero offset, so its boxes sit in absolute model pixels (x across the span, y downward with the
 * ground at 24, nose toward -z). The six props are offset to their hubs so that setting zRot turns
 * each one about its own centre. The parts are split along what BomberArt toggles: the body is
 * always drawn, while the outer wings, gear, fire glow and each prop are separate.
 */
package com.melmelix.flashback.sets.hydra.client;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Block model of the Hydra bomber on a 512x256 texture sheet. The parts are
 * rendered and animated by {@link BomberArt}.
 */
public final class BomberModel
{
    /** Model y of the ground line (bottom of the gear feet). */
    public static final float GROUND = 24.0F;

    /** Prop hub centres in model space, matching the prop part offsets. */
    public static final float[] HUB_PROP0L = {20.0F, 12.0F, 16.5F};
    /**
     * Each hub z is the centre of its nacelle's 1 px exhaust cap: inner caps span z 16..17, giving
     * 16.5; middle caps 14..15, giving 14.5; outer caps 12..13, giving 12.5.
     */
    public static final float[] HUB_PROP0R = {-20.0F, 12.0F, 16.5F};
    public static final float[] HUB_PROP1L = {31.0F, 12.0F, 14.5F};
    public static final float[] HUB_PROP1R = {-31.0F, 12.0F, 14.5F};
    public static final float[] HUB_PROP2L = {42.0F, 12.0F, 12.5F};
    public static final float[] HUB_PROP2R = {-42.0F, 12.0F, 12.5F};

    /**
     * Fuselage, inner and middle wing panels and the four inner nacelles, merged into one part
     * because they are always drawn together.
     */
    public final ModelPart body;
    /**
     * The +x outer wing panel, tip and outermost nacelle (x 38..48); BomberArt leaves it out when
     * BROKEN is set.
     */
    public final ModelPart outerL;
    /**
     * Mirror of outerL on the -x side, drawn in every state.
     */
    public final ModelPart outerR;
    /**
     * Nose and main gear; every wheel bottoms out at y 24, which equals GROUND.
     */
    public final ModelPart gear;
    /**
     * Four glow boxes behind the inboard and middle nacelles, drawn by BomberArt on the eyes layer
     * and stretched by its flicker.
     */
    public final ModelPart fire;
    /**
     * The digit names the nacelle ring (0 at x ±20, 1 at ±31, 2 at ±42) and l or r the side (+x or
     * -x); prop2l hangs on outerL's nacelle and is hidden with it.
     */
    public final ModelPart prop0l;
    public final ModelPart prop0r;
    public final ModelPart prop1l;
    public final ModelPart prop1r;
    public final ModelPart prop2l;
    public final ModelPart prop2r;

    /**
     * The names must match the strings in createLayer exactly, so renaming a part means changing
     * both places; root is expected to come from baking createLayer's result, as BomberArt does.
     */
    public BomberModel(ModelPart root)
    {
        this.body = root.getChild("body");
        this.outerL = root.getChild("outer_l");
        this.outerR = root.getChild("outer_r");
        this.gear = root.getChild("gear");
        this.fire = root.getChild("fire");
        this.prop0l = root.getChild("prop0l");
        this.prop0r = root.getChild("prop0r");
        this.prop1l = root.getChild("prop1l");
        this.prop1r = root.getChild("prop1r");
        this.prop2l = root.getChild("prop2l");
        this.prop2r = root.getChild("prop2r");
    }

    /**
     * Returns an unbaked definition; BomberArt bakes it once and caches the model.
     */
    public static LayerDefinition createLayer()
    {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // Boxes that share a texOffs, such as the mirrored inner wing panels at (0, 54), read the
        // same texels. The fuselage spans x -14..14, y 6..16 and z -26..18; the nose boxes extend
        // it to z -34, the tail block to z 24, the hump covers y 3..6 and the belly plate y
        // 16..18. The inner wings cover x ±14..26 and the middle wings ±26..38, ending where the
        // outer parts begin.
        root.addOrReplaceChild("body", CubeListBuilder.create()
                /* Fuselage, belly plate, nose, top hump and tail block. */
                .texOffs(0, 0)
                .addBox(-14.0F, 6.0F, -26.0F, 28.0F, 10.0F, 44.0F)
                .texOffs(328, 0)
                .addBox(-12.0F, 16.0F, -22.0F, 24.0F, 2.0F, 36.0F)
                .texOffs(228, 91)
                .addBox(-10.0F, 7.0F, -32.0F, 20.0F, 8.0F, 6.0F)
                .texOffs(0, 117)
                .addBox(-6.0F, 8.0F, -34.0F, 12.0F, 6.0F, 2.0F)
                .texOffs(236, 54)
                .addBox(-8.0F, 3.0F, -20.0F, 16.0F, 3.0F, 24.0F)
                .texOffs(280, 91)
                .addBox(-8.0F, 7.0F, 18.0F, 16.0F, 7.0F, 6.0F)
                /* Inner and middle wing panels with their leading-edge strips. */
                .texOffs(0, 54)
                .addBox(14.0F, 9.0F, -18.0F, 12.0F, 5.0F, 32.0F)
                .texOffs(0, 54)
                .addBox(-26.0F, 9.0F, -18.0F, 12.0F, 5.0F, 32.0F)
                .texOffs(316, 54)
                .addBox(26.0F, 10.0F, -11.0F, 12.0F, 3.0F, 23.0F)
                .texOffs(386, 54)
                .addBox(-38.0F, 10.0F, -11.0F, 12.0F, 3.0F, 23.0F)
                .texOffs(66, 117)
                .addBox(14.0F, 10.0F, -20.0F, 12.0F, 3.0F, 2.0F)
                .texOffs(66, 117)
                .addBox(-26.0F, 10.0F, -20.0F, 12.0F, 3.0F, 2.0F)
                .texOffs(94, 117)
                .addBox(26.0F, 10.5F, -13.0F, 12.0F, 2.0F, 2.0F)
                .texOffs(122, 117)
                .addBox(-38.0F, 10.5F, -13.0F, 12.0F, 2.0F, 2.0F)
                /* Wing-root fairings. */
                .texOffs(324, 91)
                .addBox(14.0F, 8.0F, -24.0F, 3.0F, 7.0F, 6.0F)
                .texOffs(324, 91)
                .addBox(-17.0F, 8.0F, -24.0F, 3.0F, 7.0F, 6.0F)
                /* Engine nacelles, each with a small exhaust cap. */
                .texOffs(144, 0)
                .addBox(17.0F, 9.0F, -24.0F, 6.0F, 6.0F, 40.0F)
                .texOffs(194, 117)
                .addBox(19.0F, 11.0F, 16.0F, 2.0F, 2.0F, 1.0F)
                .texOffs(236, 0)
                .addBox(-23.0F, 9.0F, -24.0F, 6.0F, 6.0F, 40.0F)
                .texOffs(200, 117)
                .addBox(-21.0F, 11.0F, 16.0F, 2.0F, 2.0F, 1.0F)
                .texOffs(88, 54)
                .addBox(28.0F, 9.0F, -17.0F, 6.0F, 6.0F, 31.0F)
                .texOffs(206, 117)
                .addBox(30.0F, 11.0F, 14.0F, 2.0F, 2.0F, 1.0F)
                .texOffs(162, 54)
                .addBox(-34.0F, 9.0F, -17.0F, 6.0F, 6.0F, 31.0F)
                .texOffs(212, 117)
                .addBox(-32.0F, 11.0F, 14.0F, 2.0F, 2.0F, 1.0F),
                PartPose.offset(0.0F, 0.0F, 0.0F));
        /* Outer wing sections with their tip nacelles; the left one is left out when broken. */
        root.addOrReplaceChild("outer_l", CubeListBuilder.create()
                .texOffs(112, 91)
                .addBox(38.0F, 10.5F, -4.0F, 9.0F, 2.5F, 14.0F)
                .texOffs(150, 117)
                .addBox(38.0F, 11.0F, -6.0F, 9.0F, 1.5F, 2.0F)
                .texOffs(52, 91)
                .addBox(47.0F, 10.0F, -4.0F, 1.0F, 3.5F, 14.0F)
                .texOffs(456, 54)
                .addBox(39.0F, 9.0F, -8.0F, 6.0F, 6.0F, 20.0F)
                .texOffs(218, 117)
                .addBox(41.0F, 11.0F, 12.0F, 2.0F, 2.0F, 1.0F),
                PartPose.offset(0.0F, 0.0F, 0.0F));
        // Split from outer_l so that only the +x side can be dropped; its 1 px tip at x -48..-47
        // sets the -x extent of the span.
        root.addOrReplaceChild("outer_r", CubeListBuilder.create()
                .texOffs(158, 91)
                .addBox(-47.0F, 10.5F, -4.0F, 9.0F, 2.5F, 14.0F)
                .texOffs(172, 117)
                .addBox(-47.0F, 11.0F, -6.0F, 9.0F, 1.5F, 2.0F)
                .texOffs(82, 91)
                .addBox(-48.0F, 10.0F, -4.0F, 1.0F, 3.5F, 14.0F)
                .texOffs(0, 91)
                .addBox(-45.0F, 9.0F, -8.0F, 6.0F, 6.0F, 20.0F)
                .texOffs(224, 117)
                .addBox(-43.0F, 11.0F, 12.0F, 2.0F, 2.0F, 1.0F),
                PartPose.offset(0.0F, 0.0F, 0.0F));
        // The nose strut runs y 16..22 into a wheel at 21..24; the main legs at x ±17..19 end in
        // wheels at y 21..24. This keeps all feet on GROUND.
        root.addOrReplaceChild("gear", CubeListBuilder.create()
                /* Nose strut and wheel. */
                .texOffs(28, 117)
                .addBox(-1.0F, 16.0F, -22.0F, 2.0F, 6.0F, 2.0F)
                .texOffs(54, 117)
                .addBox(-1.5F, 21.0F, -23.5F, 3.0F, 3.0F, 3.0F)
                /* Main legs, wheels and side plates. */
                .texOffs(478, 91)
                .addBox(17.0F, 15.0F, -2.0F, 2.0F, 7.0F, 2.0F)
                .texOffs(478, 91)
                .addBox(-19.0F, 15.0F, -2.0F, 2.0F, 7.0F, 2.0F)
                .texOffs(36, 117)
                .addBox(16.0F, 21.0F, -4.0F, 4.0F, 3.0F, 5.0F)
                .texOffs(36, 117)
                .addBox(-20.0F, 21.0F, -4.0F, 4.0F, 3.0F, 5.0F)
                .texOffs(342, 91)
                .addBox(15.0F, 15.0F, -5.0F, 1.0F, 4.0F, 7.0F)
                .texOffs(342, 91)
                .addBox(-16.0F, 15.0F, -5.0F, 1.0F, 4.0F, 7.0F),
                PartPose.offset(0.0F, 0.0F, 0.0F));
        /* Engine fire glow at the rear of the four inboard nacelles. */
        root.addOrReplaceChild("fire", CubeListBuilder.create()
                .texOffs(358, 91)
                .addBox(16.5F, 8.5F, 7.0F, 7.0F, 3.0F, 8.0F)
                .texOffs(388, 91)
                .addBox(-23.5F, 8.5F, 7.0F, 7.0F, 3.0F, 8.0F)
                .texOffs(418, 91)
                .addBox(27.5F, 8.5F, 5.0F, 7.0F, 3.0F, 8.0F)
                .texOffs(448, 91)
                .addBox(-34.5F, 8.5F, 5.0F, 7.0F, 3.0F, 8.0F),
                PartPose.offset(0.0F, 0.0F, 0.0F));

        /* Prop blades: a 14px cross on each hub, spun about z by BomberArt. */
        root.addOrReplaceChild("prop0l", CubeListBuilder.create()
                .texOffs(204, 91)
                .addBox(-0.5F, -7.0F, -0.25F, 1.0F, 14.0F, 0.5F)
                .texOffs(230, 117)
                .addBox(-7.0F, -0.5F, -0.25F, 14.0F, 1.0F, 0.5F),
                PartPose.offset(20.0F, 12.0F, 16.5F));
        // Each blade is centred on the part origin (-7..7 px), which the offset places at the hub,
        // so zRot spins the cross in place. The blades are 0.5 px thick, straddling the hub z from
        // -0.25 to 0.25.
        root.addOrReplaceChild("prop0r", CubeListBuilder.create()
                .texOffs(208, 91)
                .addBox(-0.5F, -7.0F, -0.25F, 1.0F, 14.0F, 0.5F)
                .texOffs(260, 117)
                .addBox(-7.0F, -0.5F, -0.25F, 14.0F, 1.0F, 0.5F),
                PartPose.offset(-20.0F, 12.0F, 16.5F));
        // Hub x 31 is the centre of the middle nacelle, x 28..34.
        root.addOrReplaceChild("prop1l", CubeListBuilder.create()
                .texOffs(212, 91)
                .addBox(-0.5F, -7.0F, -0.25F, 1.0F, 14.0F, 0.5F)
                .texOffs(290, 117)
                .addBox(-7.0F, -0.5F, -0.25F, 14.0F, 1.0F, 0.5F),
                PartPose.offset(31.0F, 12.0F, 14.5F));
        root.addOrReplaceChild("prop1r", CubeListBuilder.create()
                .texOffs(216, 91)
                .addBox(-0.5F, -7.0F, -0.25F, 1.0F, 14.0F, 0.5F)
                .texOffs(320, 117)
                .addBox(-7.0F, -0.5F, -0.25F, 14.0F, 1.0F, 0.5F),
                PartPose.offset(-31.0F, 12.0F, 14.5F));
        // Hub (42, 12, 12.5) sits on outer_l's nacelle (x 39..45), not on the body, so BomberArt
        // drops this prop whenever it drops outerL.
        root.addOrReplaceChild("prop2l", CubeListBuilder.create()
                .texOffs(220, 91)
                .addBox(-0.5F, -7.0F, -0.25F, 1.0F, 14.0F, 0.5F)
                .texOffs(350, 117)
                .addBox(-7.0F, -0.5F, -0.25F, 14.0F, 1.0F, 0.5F),
                PartPose.offset(42.0F, 12.0F, 12.5F));
        // Sits on outer_r's nacelle (x -45..-39) and is drawn in every state.
        root.addOrReplaceChild("prop2r", CubeListBuilder.create()
                .texOffs(224, 91)
                .addBox(-0.5F, -7.0F, -0.25F, 1.0F, 14.0F, 0.5F)
                .texOffs(380, 117)
                .addBox(-7.0F, -0.5F, -0.25F, 14.0F, 1.0F, 0.5F),
                PartPose.offset(-42.0F, 12.0F, 12.5F));
        // Must match the texture's size and the 512x256 used for BomberArt's ramp layer; texOffs
        // such as (478, 91) depend on this width.
        return LayerDefinition.create(mesh, 512, 256);
    }
}
