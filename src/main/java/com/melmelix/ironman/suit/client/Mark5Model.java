/*
 * Joins the Mark 5 outer and inner armour textures with MarkParams.MARK5 into one SuitDesign,
 * which MarkSuitLooks returns for MARK5. The design is built with an explicit round core and the S
 * mask style. The four model accessors forward to it. PARAMS is declared first because DESIGN and
 * PLATE_FRONT read it during static initialisation, and the socket sits at 4 pixels.
 */
package com.melmelix.ironman.suit.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.ironman.design.MarkParams;
import com.melmelix.ironman.design.MaskStyle;
import com.melmelix.ironman.suit.CoreShape;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/** MK-5 armour model: the {@link SuitDesign} engine with {@link MarkParams#MARK5}. */
public final class Mark5Model {
    private Mark5Model() {}

    public static final ResourceLocation OUTER_TEXTURE =
            MelmeLixMod.id("textures/models/armor/mark5_layer_1.png");
    public static final ResourceLocation INNER_TEXTURE =
            MelmeLixMod.id("textures/models/armor/mark5_layer_2.png");

    public static final SuitParams PARAMS = MarkParams.MARK5;

    /** S-mask + round chest core. */
    public static final SuitDesign DESIGN =
            new SuitDesign(OUTER_TEXTURE, INNER_TEXTURE, PARAMS, CoreShape.CIRCLE, MaskStyle.S);

    public static HumanoidModel<LivingEntity> outer() { return DESIGN.outer(); }
    public static HumanoidModel<LivingEntity> inner() { return DESIGN.inner(); }
    public static HumanoidModel<LivingEntity> bakeOuter() { return DESIGN.bakeOuter(); }
    public static HumanoidModel<LivingEntity> bakeInner() { return DESIGN.bakeInner(); }

    public static final float SOCKET_Y = 4.0f;
    public static final float PLATE_FRONT = PARAMS.plateFront();
}
