/*
 * Joins the Mark 4 outer and inner armour textures with MarkParams.MARK4 into one SuitDesign,
 * which MarkSuitLooks returns for MARK4. The four model accessors forward to that design. PARAMS
 * is declared first because DESIGN and PLATE_FRONT read it during static initialisation. Unlike
 * the Mark 2 and 3 holders, this class declares no TEX_W or TEX_H.
 */
package com.melmelix.ironman.suit.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.ironman.design.MarkParams;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/** MK-4 armour model: the {@link SuitDesign} engine with {@link MarkParams#MARK4}. */
public final class Mark4Model {
    private Mark4Model() {}

    public static final ResourceLocation OUTER_TEXTURE =
            MelmeLixMod.id("textures/models/armor/mark4_layer_1.png");
    public static final ResourceLocation INNER_TEXTURE =
            MelmeLixMod.id("textures/models/armor/mark4_layer_2.png");

    public static final SuitParams PARAMS = MarkParams.MARK4;

    /**
     * Three-argument constructor, with no core shape or mask style given.
     */
    public static final SuitDesign DESIGN = new SuitDesign(OUTER_TEXTURE, INNER_TEXTURE, PARAMS);

    public static HumanoidModel<LivingEntity> outer() { return DESIGN.outer(); }
    public static HumanoidModel<LivingEntity> inner() { return DESIGN.inner(); }
    public static HumanoidModel<LivingEntity> bakeOuter() { return DESIGN.bakeOuter(); }
    public static HumanoidModel<LivingEntity> bakeInner() { return DESIGN.bakeInner(); }

    public static final float SOCKET_Y = 4.0f;
    public static final float PLATE_FRONT = PARAMS.plateFront();
}
