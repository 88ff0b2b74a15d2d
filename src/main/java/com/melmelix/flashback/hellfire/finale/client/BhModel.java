/*
 * Multiplies the colour a renderer passes into a Blackheart model by per-model factors, then draws
 * the whole part tree in one call. Subclasses pose the parts. The renderer writes alpha and the
 * red, green and blue factors onto the model before each draw, and those values stay in place
 * until they are written again.
 */
package com.melmelix.flashback.hellfire.finale.client;

import com.melmelix.flashback.hellfire.finale.BlackheartEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;

/** Shared base of the Blackheart models: fade and tint applied at render time. */
public abstract class BhModel extends EntityModel<BlackheartEntity> {

    protected final ModelPart root;

    public float alpha = 1f;
    public float red = 1f;
    public float green = 1f;
    public float blue = 1f;

    /** Forward lean set by the pose animation. */
    public float lean;

    protected BhModel(ModelPart root) {
        // The layer render type is translucent, so a lowered alpha really does show through.
        super(p -> RenderType.entityTranslucent(p));
        this.root = root;
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer c,
                               int light, int overlay, int color) {
        // Alpha is scaled and then clamped to 0..255. For example, alpha 0.5 on an incoming alpha
        // of 255 gives 127. The three colour channels are only multiplied by their factors.
        int a = Mth.clamp((int) (alpha * FastColor.ARGB32.alpha(color)), 0, 255);
        int rr = (int) (FastColor.ARGB32.red(color) * red);
        int gg = (int) (FastColor.ARGB32.green(color) * green);
        int bb = (int) (FastColor.ARGB32.blue(color) * blue);
        root.render(pose, c, light, overlay, FastColor.ARGB32.color(a, rr, gg, bb));
    }
}
