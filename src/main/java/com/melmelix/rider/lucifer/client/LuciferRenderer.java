/*
 * Draws Lucifer through the humanoid model, a held-item layer and an eyes layer, and lowers him
 * into the floor while his sink progress rises. Each frame render reads sink(partialTicks): at 0
 * or below it draws normally, from 0.999 up it draws nothing, and in between it shifts the pose
 * down before delegating. The name tag reads "?" until client quest state shows the finale done or
 * Mephisto met, and appears only on the crosshair target while he is not sinking.
 */
package com.melmelix.rider.lucifer.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.questbook.QuestBookClient;
import com.melmelix.quest.NpcBook;
import com.melmelix.quest.QuestBook;
import com.melmelix.rider.lucifer.LuciferEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Lucifer's renderer: the humanoid pass, held item, eye-glow layer, and the
 * sink-into-the-floor visual.
 */
public class LuciferRenderer extends LivingEntityRenderer<LuciferEntity, LuciferModel> {
    public static final ResourceLocation TEXTURE =
            MelmeLixMod.id("textures/entity/lucifer/lucifer.png");

    /**
     * The glow texture is wrapped once as an eyes render type, and the layer below returns that
     * same instance every frame.
     */
    private static final RenderType EYES = RenderType.eyes(
            MelmeLixMod.id("textures/entity/lucifer/lucifer_glow.png"));

    public static final float SCALE = 1.06F;

    public LuciferRenderer(EntityRendererProvider.Context context) {
        // The model is baked from its own layer definition, not looked up from the context; 0.5 is
        // the shadow radius.
        super(context, new LuciferModel(LuciferModel.createLayer().bakeRoot()), 0.5F);
        addLayer(new ItemInHandLayer<>(this, context.getItemInHandRenderer()));
        addLayer(new EyesLayer<LuciferEntity, LuciferModel>(this) {
            @Override
            public RenderType renderType() {
                return EYES;
            }
        });
    }

    @Override
    public void render(LuciferEntity entity, float entityYaw, float partialTicks, PoseStack pose,
            MultiBufferSource buffer, int packedLight) {
        float sink = entity.sink(partialTicks);
        // Anything from 0.999 up counts as fully sunk, so no pass runs at all.
        if (sink >= 0.999F) return;
        if (sink <= 0.0F) {
            super.render(entity, entityYaw, partialTicks, pose, buffer, packedLight);
            return;
        }
        // Sinking: drop the render origin below the floor in proportion to
        // the sink progress; fully sunk renders nothing.
        pose.pushPose();
        // Example: sink 0.5 lowers the origin by 1.125 blocks; near the 0.999 cutoff it sits about
        // 2.25 blocks down.
        pose.translate(0.0F, -sink * 2.25F, 0.0F);
        super.render(entity, entityYaw, partialTicks, pose, buffer, packedLight);
        // Popping restores the caller's pose stack, so the drop does not leak into later draws.
        pose.popPose();
    }

    @Override
    protected void scale(LuciferEntity entity, PoseStack pose, float partialTicks) {
        // A fixed uniform scale that ignores entity state and partial ticks.
        float s = 0.99375F;
        pose.scale(s, s, s);
    }

    @Override
    public ResourceLocation getTextureLocation(LuciferEntity entity) {
        return TEXTURE;
    }

    /**
     * The real name shows once the "san_venganza" quest is done or Mephisto
     * has been met; until then the tag reads "?".
     */
    @Override
    protected void renderNameTag(LuciferEntity entity, Component name, PoseStack pose,
            MultiBufferSource buffers, int packedLight, float partialTicks) {
        // A negative index is treated as no such quest, leaving only the Mephisto check to reveal
        // the name.
        int finale = QuestBook.index("san_venganza");
        boolean named = (finale >= 0 && QuestBookClient.done(finale) >= 1)
                || QuestBookClient.npcMet(NpcBook.Npc.MEPHISTO);
        super.renderNameTag(entity, named ? name : Component.literal("?"),
                pose, buffers, packedLight, partialTicks);
    }

    /**
     * Partial tick 0 is passed, so any positive sink value hides the tag.
     */
    @Override
    protected boolean shouldShowName(LuciferEntity entity) {
        // Named when looked at, but hidden while he is sinking.
        return entity == entityRenderDispatcher.crosshairPickEntity
                && entity.sink(0.0F) <= 0.0F;
    }
}
