package com.melmelix.ironman.suit.client;

import com.melmelix.MelmeLixMod;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * MK-1 Iron Man armour model, 128×64 outer + inner layers — the
 * {@link SuitDesign} engine with the Mark 1 parameters as data.
 */
public final class Mark1Model {
    private Mark1Model() {}

    public static final int TEX_W = 128;
    public static final int TEX_H = 64;

    /** Outer-layer PNG (mark1_layer_1.png). */
    public static final ResourceLocation OUTER_TEXTURE =
            MelmeLixMod.id("textures/models/armor/mark1_layer_1.png");
    /** Inner-layer PNG (mark1_layer_2.png). */
    public static final ResourceLocation INNER_TEXTURE =
            MelmeLixMod.id("textures/models/armor/mark1_layer_2.png");

    /** The Mark 1 composition metrics and per-part scales (see {@link SuitParams}). */
    public static final SuitParams PARAMS = SuitParams.builder(0.6f, 1.25f, 0.8f, 1.3f, 0.5f, 0.8f)
            .part(SuitBaseModel.Part.FACE, 0.45f).part(SuitBaseModel.Part.BROW, 0.25f)
            .part(SuitBaseModel.Part.CHIN, 0.05f).part(SuitBaseModel.Part.CHEST, 1.55f)
            .part(SuitBaseModel.Part.BELT, 0.10f).part(SuitBaseModel.Part.SHOULDER, 1.00f)
            .part(SuitBaseModel.Part.BRACER, 1.05f).part(SuitBaseModel.Part.HAND, 0.35f)
            .part(SuitBaseModel.Part.NOZZLE, 0.05f).part(SuitBaseModel.Part.CUFF, 0.75f)
            .part(SuitBaseModel.Part.TOE, 1.00f).part(SuitBaseModel.Part.HEEL, 0.80f)
            .part(SuitBaseModel.Part.THIGH, 0.70f).part(SuitBaseModel.Part.KNEE, 0.80f)
            .build();

    /** The shared design engine; every accessor below delegates to it. */
    public static final SuitDesign DESIGN =
            new SuitDesign(OUTER_TEXTURE, INNER_TEXTURE, PARAMS);

    /** Outer armour layer model. */
    public static HumanoidModel<LivingEntity> outer() { return DESIGN.outer(); }

    /** Inner armour layer model. */
    public static HumanoidModel<LivingEntity> inner() { return DESIGN.inner(); }

    /** Freshly baked outer armour layer model. */
    public static HumanoidModel<LivingEntity> bakeOuter() { return DESIGN.bakeOuter(); }

    /** Freshly baked inner armour layer model. */
    public static HumanoidModel<LivingEntity> bakeInner() { return DESIGN.bakeInner(); }

    /** Height of the chest core socket, in pixels. */
    public static final float SOCKET_Y = 4.0f;
    /** Front face of the chest plate. */
    public static final float PLATE_FRONT = PARAMS.plateFront();
}
