/*
 * Draws Titanians scaled up by a fixed factor, with a skin picked by role and look, and lowers the
 * model while sitting. Afterwards it draws any speech bubble from the entity's bubble key as
 * camera-facing text. Skin locations are built on first use and cached in a table indexed by role
 * ordinal and look.
 */
package com.melmelix.space.titan.people.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.ShaderCompat;
import com.melmelix.space.titan.people.TitanianEntity;
import com.melmelix.space.titan.people.TitanianRole;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

/** Renders Titanians with their per-role skin, and draws their speech
 *  bubble above their head while they have one. */
public class TitanianRenderer extends MobRenderer<TitanianEntity, TitanianModel> {

    /** Uniform scale applied to the model. */
    static final float MODEL_SCALE = 1.3f;

    /**
     * Rows are role ordinals and columns are looks 0 to 3; a null slot means that skin has not
     * been built yet.
     */
    private static final ResourceLocation[][] SKINS =
            new ResourceLocation[TitanianRole.values().length][4];

    public TitanianRenderer(EntityRendererProvider.Context ctx) {
        // 0.6 is the shadow radius passed to MobRenderer.
        super(ctx, new TitanianModel(ctx.bakeLayer(TitanianModel.LAYER)), 0.6f);
    }

    @Override
    public ResourceLocation getTextureLocation(TitanianEntity entity) {
        int role = entity.role().ordinal();
        int look = entity.look();
        // A look outside 0 to 3 would fall outside the row and throw.
        ResourceLocation skin = SKINS[role][look];
        if (skin == null) {
            // For look 2 this resolves to textures/entity/titanian/<role id>_2.png in the mod's
            // namespace, and storing it lets later frames skip building the string.
            skin = SKINS[role][look] = MelmeLixMod.id(
                    "textures/entity/titanian/" + entity.role().id() + "_" + look + ".png");
        }
        return skin;
    }

    @Override
    protected void scale(TitanianEntity entity, PoseStack pose, float partialTick) {
        pose.scale(MODEL_SCALE, MODEL_SCALE, MODEL_SCALE);
    }

    @Override
    public void render(TitanianEntity entity, float entityYaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffer, int light) {
        boolean sitting = entity.sitting();
        if (sitting) {
            pose.pushPose();
            // The drop is multiplied by the entity's own scale, so a larger Titanian sinks
            // further.
            pose.translate(0, -TitanianEntity.sitDrop() * entity.getScale(), 0);
        }
        super.render(entity, entityYaw, partialTick, pose, buffer, light);
        // Popped before the bubble is drawn, because the bubble applies its own smaller sitting
        // offset.
        if (sitting) pose.popPose();

        String key = entity.bubbleKey();
        // The squared distance is compared to 28 * 28, so the bubble only shows within 28 blocks,
        // and it is skipped whenever ShaderCompat reports a shadow pass.
        if (key != null && !ShaderCompat.shadowPass()
                && entityRenderDispatcher.distanceToSqr(entity) < 28 * 28) {
            bubble(entity, Component.translatable(key), pose, buffer, sitting);
        }
    }

    /** A speech bubble above the head, turned to face the camera. */
    private void bubble(TitanianEntity entity, Component line, PoseStack pose,
                        MultiBufferSource buffer, boolean sitting) {
        Font font = getFont();
        // Wraps the text at 140 font units wide.
        List<FormattedCharSequence> lines = font.split(line, 140);

        pose.pushPose();
        // Anchored 0.45 above the top of the hitbox, or 0.05 above it when sitting.
        pose.translate(0.0, entity.getBbHeight() + (sitting ? -0.4 : 0.0) + 0.45, 0.0);
        pose.mulPose(entityRenderDispatcher.cameraOrientation());
        // Y is negated because font coordinates grow downward, and 0.025 makes 40 font units span
        // one block.
        pose.scale(0.025f, -0.025f, 0.025f);
        Matrix4f matrix = pose.last().pose();

        int height = lines.size();
        for (int i = 0; i < height; i++) {
            FormattedCharSequence text = lines.get(i);
            float x = -font.width(text) / 2f;
            // Lines stack upward from the anchor: with 3 lines y is -30, -20 and -10, so the last
            // line sits lowest.
            float y = ((float) (i - height)) * 10;
            // Dark text on a cream band.
            font.drawInBatch(text, x, y, 0xFF2B2236, false, matrix, buffer,
                    Font.DisplayMode.NORMAL, 0xE6F2EBD8, 0xF000F0);
        }
        pose.popPose();
    }
}
