package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.gauntlet.GauntletData;
import com.melmelix.gauntlet.GemItem;
import com.melmelix.gauntlet.GemType;
import com.melmelix.storm.StormbreakerItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.ItemTransform;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

/**
 * Flat sprite icons for the gauntlet, Stormbreaker, Mjölnir and the Cosmi-Rod, with gauntlet stones
 * and bolt overlays drawn as individual tinted pixels.
 */
public final class ItemIcons {

    private static final ResourceLocation GAUNTLET = MelmeLixMod.id("textures/gui/ability/bar_gauntlet.png");
    private static final ResourceLocation CREATIVE_GAUNTLET = MelmeLixMod.id("textures/gui/ability/bar_creative_gauntlet.png");
    private static final ResourceLocation STORM = MelmeLixMod.id("textures/gui/ability/bar_stormbreaker.png");
    /** Animation frames of Stormbreaker's charged bolts, advanced every three ticks. */
    private static final ResourceLocation[] BOLTS = {
            MelmeLixMod.id("textures/gui/ability/bar_stormbreaker_bolts_0.png"),
            MelmeLixMod.id("textures/gui/ability/bar_stormbreaker_bolts_1.png"),
            MelmeLixMod.id("textures/gui/ability/bar_stormbreaker_bolts_2.png"),
    };

    /** Mjölnir's sprite and its own bolt frames. */
    private static final ResourceLocation MJOLNIR = MelmeLixMod.id("textures/gui/ability/bar_mjolnir.png");
    private static final ResourceLocation[] MJOLNIR_BOLTS = {
            MelmeLixMod.id("textures/gui/ability/bar_mjolnir_bolts_0.png"),
            MelmeLixMod.id("textures/gui/ability/bar_mjolnir_bolts_1.png"),
            MelmeLixMod.id("textures/gui/ability/bar_mjolnir_bolts_2.png"),
    };

    /** Plain white texture, tinted per vertex for single pixels. */
    private static final ResourceLocation WHITE = MelmeLixMod.id("textures/misc/white.png");

    /** Pixel coordinates of each gauntlet socket on the 16x16 sprite, as {@code {x, y}} pairs. */
    private static final int[][][] SOCKETS = {
        {{7, 8}, {8, 8}, {7, 9}, {8, 9}},
        {{4, 6}, {5, 6}},
        {{6, 6}, {7, 6}},
        {{8, 6}, {9, 6}},
        {{10, 6}, {11, 6}},
        {{2, 8}, {3, 8}},
    };

    /** Socket index for each stone, indexed by {@link GemType#ordinal()}. */
    private static final int[] SOCKET_OF = {2, 0, 3, 1, 5, 4};

    /**
     * Only static helpers; never instantiated.
     */
    private ItemIcons() {
    }

    /** Runs the given draw as is. */
    public static void showcase(Runnable draw) {
        draw.run();
    }

    /**
     * In {@link ItemDisplayContext#FIXED} with low-performance mode on, draws the sprite flat on
     * both faces in place of the model's transform.
     *
     * @return whether the icon was drawn here
     */
    public static boolean fixed(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                                java.util.function.Consumer<PoseStack> sprite) {
        // In other contexts, or with low-performance mode off, this returns false and the caller
        // draws the normal model.
        if (context != ItemDisplayContext.FIXED || !LowPerf.on()) {
            return false;
        }
        // The push/pop pair leaves the caller's pose untouched whatever the sprite consumer does.
        pose.pushPose();
        // The undo and the flip happen around the block centre, not its corner.
        pose.translate(0.5F, 0.5F, 0.5F);
        // Cancels the model's FIXED transform so the flat sprite is not scaled or rotated a second
        // time.
        undoTransform(stack, ItemDisplayContext.FIXED, pose);
        pose.mulPose(Axis.YP.rotationDegrees(180.0F));
        pose.translate(-0.5F, -0.5F, -0.5F);
        sprite.accept(pose);
        // Second face, turned around to face the other way.
        pose.translate(0.5F, 0.0F, 0.5F);
        pose.mulPose(Axis.YP.rotationDegrees(180.0F));
        pose.translate(-0.5F, 0.0F, -0.5F);
        sprite.accept(pose);
        pose.popPose();
        return true;
    }

    /**
     * Inverts an item model's transform for one display context, so a quad drawn afterwards lands
     * where that transform would put the model's origin.
     */
    private static void undoTransform(ItemStack stack, ItemDisplayContext context, PoseStack pose) {
        ItemTransform t;
        try {
            t = Minecraft.getInstance().getItemRenderer().getItemModelShaper()
                    .getItemModel(stack).getTransforms().getTransform(context);
        } catch (RuntimeException e) {
            return;  // drawing untransformed beats crashing
        }
        // A near-zero scale cannot be inverted; the whole undo is then skipped rather than
        // dividing by it.
        if (t == null || Math.abs(t.scale.x()) < 1.0e-4F || Math.abs(t.scale.y()) < 1.0e-4F
                || Math.abs(t.scale.z()) < 1.0e-4F) {
            return;
        }
        // This reverses the forward order (translate, rotate, scale): scale first, then the
        // inverse rotation, then the translation.
        pose.scale(1.0F / t.scale.x(), 1.0F / t.scale.y(), 1.0F / t.scale.z());
        // Inverse of the transform's rotation.
        pose.mulPose(new org.joml.Quaternionf()
                .rotationXYZ(t.rotation.x() * Mth.DEG_TO_RAD, t.rotation.y() * Mth.DEG_TO_RAD,
                        t.rotation.z() * Mth.DEG_TO_RAD)
                .conjugate());
        pose.translate(-t.translation.x(), -t.translation.y(), -t.translation.z());
    }

    /** The gauntlet sprite, creative or normal and coloured by {@link GauntletColours}, with its stones unlit. */
    public static void gauntlet(ItemStack stack, PoseStack pose, net.minecraft.client.renderer.MultiBufferSource buffer, int light) {
        // Only the texture differs between the creative and normal gauntlet; the stone layout is
        // shared.
        net.minecraft.resources.ResourceLocation tex = com.melmelix.gauntlet.CreativeGauntletItem.is(stack) ? CREATIVE_GAUNTLET : GAUNTLET;
        sprite(pose, buffer, com.melmelix.client.GauntletColours.texture(tex), light, 0.5F);
        // At z 0.502 the stones sit just in front of the sprite at 0.5, avoiding z-fighting. A
        // mask of 0 draws every stone unlit.
        stones(stack, pose, buffer, light, 0.502F, 0);
    }

    /**
     * Every gem the stack holds, drawn pixel by pixel in its socket, the {@code activeMask} ones lit.
     *
     * @param activeMask one bit per {@link GemType#ordinal()}; set bits draw that stone lit.
     */
    public static void stones(ItemStack stack, PoseStack pose, net.minecraft.client.renderer.MultiBufferSource buffer,
                              int light, float z, int activeMask) {
        // All stone pixels share one buffer on the white texture, so their colour comes entirely
        // from the vertex tint.
        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutout(WHITE));
        Matrix4f m = pose.last().pose();
        net.minecraft.core.NonNullList<ItemStack> gems = GauntletData.getGems(stack);
        for (GemType type : GemType.values()) {
            // The gem list is indexed by ordinal, so it must hold at least one slot per GemType.
            ItemStack gem = gems.get(type.ordinal());
            if (!(gem.getItem() instanceof GemItem g) || g.type() != type) {
                continue;  // skip empty or mismatched slots
            }
            int rgb = type.shownColor();
            boolean lit = (activeMask & (1 << type.ordinal())) != 0;
            // SOCKET_OF must have one entry per GemType, each a valid SOCKETS index.
            int[][] pixels = SOCKETS[SOCKET_OF[type.ordinal()]];
            for (int i = 0; i < pixels.length; i++) {
                // The first pixel is a highlight; lit stones are lightened throughout.
                float c = i == 0 ? 0.55F : lit ? 0.3F : 0.0F;
                // Blends each channel toward white by c. For example, c = 0.55 maps channel 0 to
                // 0.55 and 255 to 1.0.
                float r = (rgb >> 16 & 255) / 255.0F * (1 - c) + c;
                float gr = (rgb >> 8 & 255) / 255.0F * (1 - c) + c;
                float b = (rgb & 255) / 255.0F * (1 - c) + c;
                // Lit stones draw at full brightness.
                pixel(vc, pose, m, pixels[i][0], pixels[i][1], z, r, gr, b, lit ? 0x00F000F0 : light);
            }
        }
    }

    /**
     * The bolts sit at z 0.505, in front of the sprite, and use the Stormbreaker frames.
     */
    public static void stormbreaker(ItemStack stack, PoseStack pose, net.minecraft.client.renderer.MultiBufferSource buffer, int light) {
        sprite(pose, buffer, STORM, light, 0.5F);
        bolts(stack, pose, buffer, light, 0.505F, false);
    }

    /** Mjölnir's sprite with its bolts. */
    public static void mjolnir(ItemStack stack, PoseStack pose, net.minecraft.client.renderer.MultiBufferSource buffer, int light) {
        // Same layering as Stormbreaker, with Mjölnir's bolt frames.
        sprite(pose, buffer, MJOLNIR, light, 0.5F);
        bolts(stack, pose, buffer, light, 0.505F, true);
    }

    /**
     * When the stack is charged, draws the animated bolt overlay: the frame as is for the original
     * lightning palette, otherwise recoloured pixel by pixel.
     */
    public static void bolts(ItemStack stack, PoseStack pose, net.minecraft.client.renderer.MultiBufferSource buffer,
                             int light, float z, boolean mjolnir) {
        if (StormbreakerItem.isCharged(stack)) {
            // Without a level the time is 0, so the first frame shows.
            long t = Minecraft.getInstance().level == null ? 0 : Minecraft.getInstance().level.getGameTime();
            ResourceLocation[] frames = mjolnir ? MJOLNIR_BOLTS : BOLTS;
            // Division by 3 holds each frame for three ticks. For example, t = 10 gives 10 / 3 =
            // 3, and 3 % 3 = 0, the first frame.
            ResourceLocation frame = frames[(int) ((t / 3) % frames.length)];
            // Pixels come as {x, y, kind} triples; kind 1 is the core, anything else the glow.
            com.melmelix.client.LightningColours.Palette p = com.melmelix.client.LightningColours.lightningMode();
            // The original palette, or a frame without pixel data, falls back to drawing the frame
            // texture unchanged.
            int[] px = p.original ? null : com.melmelix.client.LightningColours.spritePixels(frame);
            if (px == null) {
                sprite(pose, buffer, frame, light, z);
                return;
            }
            VertexConsumer vc = buffer.getBuffer(RenderType.entityCutout(WHITE));
            Matrix4f m = pose.last().pose();
            // A trailing incomplete triple is ignored rather than read past the array.
            for (int i = 0; i + 2 < px.length; i += 3) {
                int c = px[i + 2] == 1 ? p.spriteCore : p.spriteGlow;
                // Recoloured pixels keep the item's light, unlike the full-bright stones and rod
                // light.
                pixel(vc, pose, m, px[i], px[i + 1], z, (c >> 16 & 255) / 255.0F, (c >> 8 & 255) / 255.0F, (c & 255) / 255.0F, light);
            }
        }
    }

    private static final ResourceLocation ROD = MelmeLixMod.id("textures/item/cosmi_rod_icon.png");
    private static final ResourceLocation ROD_LIT = MelmeLixMod.id("textures/item/cosmi_rod_icon_lit.png");

    /** The rod, with its loaded stone's light over it. */
    public static void cosmiRod(ItemStack stack, PoseStack pose, net.minecraft.client.renderer.MultiBufferSource buffer, int light) {
        sprite(pose, buffer, ROD, light, 0.5F);
        rodLight(stack, pose, buffer, 0.505F);
    }

    /**
     * The rod's light alone, tinted with its stone's colour at full brightness.
     *
     * <p>A rod without a stone draws nothing.
     */
    public static void rodLight(ItemStack stack, PoseStack pose, net.minecraft.client.renderer.MultiBufferSource buffer, float z) {
        GemType type = com.melmelix.ronan.CosmiRodItem.stone(stack);
        if (type != null) {
            int c = type.shownColor();
            VertexConsumer vc = buffer.getBuffer(RenderType.entityCutout(ROD_LIT));
            Matrix4f m = pose.last().pose();
            float r = (c >> 16 & 255) / 255.0F, g = (c >> 8 & 255) / 255.0F, b = (c & 255) / 255.0F;
            // Full-brightness packed light, so the glow ignores world lighting.
            int full = 0x00F000F0;
            // Same unit quad and flipped v as sprite(), but tinted with the stone's colour.
            vertex(vc, pose, m, 0, 0, z, 0, 1, r, g, b, full);
            vertex(vc, pose, m, 1, 0, z, 1, 1, r, g, b, full);
            vertex(vc, pose, m, 1, 1, z, 1, 0, r, g, b, full);
            vertex(vc, pose, m, 0, 1, z, 0, 0, r, g, b, full);
        }
    }

    /**
     * Draws a 1×1 quad in item space at depth z; overlays pass a slightly larger z to stay in
     * front.
     */
    private static void sprite(PoseStack pose, net.minecraft.client.renderer.MultiBufferSource buffer, ResourceLocation tex, int light, float z) {
        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutout(tex));
        Matrix4f m = pose.last().pose();
        // Unit quad; v is flipped so the texture's top row sits at y = 1.
        vertex(vc, pose, m, 0, 0, z, 0, 1, 1, 1, 1, light);
        vertex(vc, pose, m, 1, 0, z, 1, 1, 1, 1, 1, light);
        vertex(vc, pose, m, 1, 1, z, 1, 0, 1, 1, 1, light);
        vertex(vc, pose, m, 0, 1, z, 0, 0, 1, 1, 1, light);
    }

    /** One sprite pixel as a quad; {@code py} counts down from the top of the sprite. */
    private static void pixel(VertexConsumer vc, PoseStack pose, Matrix4f m, int px, int py, float z,
                              float r, float g, float b, int light) {
        // Maps pixel cells of a 16×16 sprite to the unit square. For example, px 7 spans x 0.4375
        // to 0.5, and py 8 spans y 0.4375 to 0.5 because y is flipped.
        float x0 = px / 16.0F, x1 = (px + 1) / 16.0F;
        float y0 = 1.0F - (py + 1) / 16.0F, y1 = 1.0F - py / 16.0F;
        vertex(vc, pose, m, x0, y0, z, 0, 1, r, g, b, light);
        vertex(vc, pose, m, x1, y0, z, 1, 1, r, g, b, light);
        vertex(vc, pose, m, x1, y1, z, 1, 0, r, g, b, light);
        vertex(vc, pose, m, x0, y1, z, 0, 0, r, g, b, light);
    }

    private static void vertex(VertexConsumer vc, PoseStack pose, Matrix4f m, float x, float y, float z,
                               float u, float v, float r, float g, float b, int light) {
        // All quads face +z and use no overlay, so lighting treats every face as pointing toward
        // the viewer of the front side.
        vc.addVertex(m, x, y, z)
                .setColor(r, g, b, 1.0F)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose.last(), 0, 0, 1);
    }
}
