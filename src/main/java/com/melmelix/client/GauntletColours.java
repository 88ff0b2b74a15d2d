package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.options.GauntletColourOptions;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

import org.slf4j.Logger;

/**
 * Sweeps the Gauntlet's gold metal toward the player's "Gauntlet Colour".
 *
 * <p>Textures are recoloured into dynamic copies, keeping their shading; baked flat models
 * whose sprite is one of the metal sprites are drawn with the recoloured copy instead.
 *
 * <p>At the default colour nothing is touched and every texture stays as it is.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class GauntletColours {

    /**
     * Reports a texture that could not be recoloured; that texture is then left as it is.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /** The sprites painted in the Gauntlet's metal, the only ones recoloured. */
    private static final Set<ResourceLocation> METAL_SPRITES = Set.of(
          MelmeLixMod.id("item/infinity_gauntlet"),
          MelmeLixMod.id("item/creative_infinity_gauntlet_worn"),
          MelmeLixMod.id("item/flat/gauntlet"),
          MelmeLixMod.id("item/flat/creative_gauntlet"));

    /*
     * Only pixels whose hue falls in this band (the gold metal) are shifted. Each keeps its own
     * distance from the base gold and is moved to the same distance from the chosen colour.
     */
    private static final float HUE_MIN = 5f;
    /**
     * Degrees on a 0 to 360 hue wheel; the rest of the wheel, such as gems or red detail, is
     * untouched.
     */
    private static final float HUE_MAX = 70f;

    /** Lowest value scale, so a dark colour cannot black the metal out entirely. */
    private static final float MIN_V_RATIO = 0.22f;
    /** Value is capped so the brightest rim is coloured rather than clipped to white. */
    private static final float V_CAP = 0.9f;

    /**
     * Keyed by source texture; emptied on every resource reload, which closes the images.
     */
    private static final Map<ResourceLocation, Recoloured> TEXTURES = new HashMap<>();

    /** The grading for the colour it was built for. */
    private record Move(int to, float dHue, float sRatio, float vRatio) {}

    /**
     * Read and written without locking; racing rebuilds produce equal values, so either result is
     * fine.
     */
    private static volatile Move move;

    private GauntletColours() {}

    /** 0xRRGGBB. */
    public static int rgb() {
        return GauntletColourOptions.colour();
    }

    /** True when the player has picked something other than the textures' own gold. */
    public static boolean custom() {
        // Must match the base gold used in move(); picking exactly this value turns all
        // recolouring off.
        return rgb() != 0xDCA33C;
    }

    /**
     * The hue offset and saturation and value ratios that take the base gold to the chosen
     * colour, rebuilt only when the colour changes.
     */
    private static Move move() {
        int to = rgb();
        Move m = move;
        // Cached for the last colour only, so switching back and forth rebuilds each time.
        if (m != null && m.to == to) return m;

        float[] from = ColourShift.hsv(0xDCA33C);
        float[] t = ColourShift.hsv(to);

        // Value ratio: the chosen value is capped at 0.9 before dividing and floored at 0.22, so
        // nearly black colours still shade.
        move = m = new Move(to,
              /* An achromatic colour has no hue to take, so the hue is left unrotated. */
              t[1] < 1e-4f ? 0f : t[0] - from[0],
              from[1] > 1e-4f ? t[1] / from[1] : 1f,
              Math.max(MIN_V_RATIO, Math.min(t[2], V_CAP) / from[2]));
        return m;
    }

    /** The colour a pixel becomes, graded by how far it was from the base gold. */
    public static int shift(int rgb) {
        // Drops any alpha byte, so callers may pass ARGB.
        rgb &= 0xFFFFFF;
        if (!custom()) return rgb;
        float[] hsv = ColourShift.hsv(rgb);
        // Very saturated, full-bright pixels are kept, leaving the brightest highlights as they
        // were.
        if (hsv[0] < HUE_MIN || hsv[0] > HUE_MAX
              || (hsv[1] >= 0.8f && hsv[2] >= 0.99f)) return rgb;

        Move m = move();
        // The hue may leave 0 to 360 and the saturation may pass 1; ColourShift.rgb takes these as
        // given.
        return ColourShift.rgb(hsv[0] + m.dHue, hsv[1] * m.sRatio, hsv[2] * m.vRatio);
    }

    /**
     * The same file, every gold pixel graded toward the colour chosen, or the file itself when
     * no colour is chosen or the recolouring failed.
     */
    public static ResourceLocation texture(ResourceLocation tex) {
        if (tex == null || !custom()) return tex;
        // Each source gets one Recoloured for the whole reload; it rebuilds itself when the colour
        // changes.
        return TEXTURES.computeIfAbsent(tex, Recoloured::new).get();
    }

    /**
     * The recoloured sheet for a baked quad's sprite, or null when the quad should keep its
     * own texture: nothing chosen, or the sprite is not Gauntlet metal at all.
     */
    public static ResourceLocation sprite(TextureAtlasSprite sprite) {
        if (sprite == null || !custom()) return null;
        ResourceLocation name = sprite.contents().name();

        /* Only the Gauntlet's own metal sprites are recoloured. */
        if (!METAL_SPRITES.contains(name)) return null;

        // Turns a sprite name into its file, so "item/flat/gauntlet" becomes
        // "textures/item/flat/gauntlet.png".
        ResourceLocation source = name.withPath(p -> "textures/" + p + ".png");
        ResourceLocation recoloured = texture(source);
        // Equal to the source means the recolouring failed, and the quad keeps its atlas sprite.
        return recoloured.equals(source) ? null : recoloured;
    }

    /**
     * Draws a flat item model, using the recoloured copy of its sprite when it has one. The
     * quads are remapped to the whole texture, since the copy is a standalone image rather
     * than part of the atlas.
     */
    public static void flatModel(BakedModel flat, ItemStack stack, PoseStack pose, MultiBufferSource buffer, int light,
                                 int overlay, float r, float g, float b) {
        if (!custom()) {
            FlatItems.model(flat, stack, pose, buffer, light, overlay, r, g, b);
            return;
        }
        List<BakedQuad> quads = new ArrayList<>();
        // A fixed seed is reset before every face, so models with random quads pick the same ones
        // each frame.
        RandomSource rand = RandomSource.create(42L);
        for (Direction dir : Direction.values()) {
            rand.setSeed(42L);
            quads.addAll(flat.getQuads(null, dir, rand));
        }
        rand.setSeed(42L);
        quads.addAll(flat.getQuads(null, null, rand));

        // Only the first quad's sprite decides; all the quads are drawn with that one texture.
        ResourceLocation tex = quads.isEmpty() ? null : sprite(quads.get(0).getSprite());
        if (tex == null) {
            FlatItems.model(flat, stack, pose, buffer, light, overlay, r, g, b);
            return;
        }
        VertexConsumer vc = ItemRenderer.getFoilBufferDirect(buffer, RenderType.entityCutout(tex), true,
              stack.hasFoil());
        for (BakedQuad quad : quads) {
            // UVs are remapped from the atlas region to 0 to 1 across the standalone image.
            vc.putBulkData(pose.last(), StoneTextures.toUnit(quad), r, g, b, 1.0F, light, overlay);
        }
    }

    /** A recoloured copy of one texture, rebuilt whenever the chosen colour changes. */
    private static final class Recoloured {
        final ResourceLocation source;
        final ResourceLocation id;
        NativeImage original;
        DynamicTexture texture;
        /**
         * -1 is never produced by rgb(), so the first get() always builds.
         */
        int built = -1;
        /**
         * Once set, it stays set until the next reload, so a broken texture is not read again each
         * frame.
         */
        boolean failed;

        Recoloured(ResourceLocation source) {
            this.source = source;
            // One dynamic id per source, keeping the namespace so equal paths in two namespaces
            // don't collide.
            this.id = MelmeLixMod.id("gauntlet_tint/" + source.getNamespace() + "/" + source.getPath());
        }

        ResourceLocation get() {
            if (failed) return source;
            int colour = rgb();

            try {
                // Reuses the upload while the colour is unchanged; the decoded original is kept
                // for rebuilds.
                if (texture != null && built == colour) return id;

                if (original == null) {
                    try (InputStream in = Minecraft.getInstance().getResourceManager().open(source)) {
                        original = NativeImage.read(in);
                    }
                }

                int w = original.getWidth(), h = original.getHeight();
                if (texture == null) {
                    // Created once per source with the original's size; later colours overwrite
                    // its pixels in place.
                    texture = new DynamicTexture(w, h, false);
                    Minecraft.getInstance().getTextureManager().register(id, texture);
                }

                NativeImage out = texture.getPixels();
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int pixel = original.getPixelRGBA(x, y);
                        // Fully transparent pixels are copied through as they are, without being
                        // graded.
                        if (pixel >>> 24 == 0) {
                            /* Written every time, not assumed empty: this texture is reused. */
                            out.setPixelRGBA(x, y, pixel);
                            continue;
                        }

                        /* NativeImage is ABGR, colour is RGB. */
                        int rgb = (pixel & 0xFF) << 16 | (pixel & 0xFF00) | ((pixel >> 16) & 0xFF);
                        int shifted = GauntletColours.shift(rgb);
                        // The original alpha is kept; only the colour bytes are replaced, swapped
                        // back into ABGR.
                        out.setPixelRGBA(x, y, (pixel & 0xFF000000)
                              | (shifted & 0xFF) << 16 | (shifted & 0xFF00)
                              | ((shifted >> 16) & 0xFF));
                    }
                }
                texture.upload();
                built = colour;
                return id;
            } catch (Exception e) {
                LOGGER.warn("Infinity Bound: couldn't recolour {} for the Gauntlet Colour", source, e);
                failed = true;
                return source;
            }
        }

        void close() {
            // Released from the texture manager by id; the decoded original is closed separately.
            if (texture != null) Minecraft.getInstance().getTextureManager().release(id);
            if (original != null) original.close();
        }
    }

    private static void clear() {
        TEXTURES.values().forEach(Recoloured::close);
        TEXTURES.clear();
    }

    @SubscribeEvent
    public static void onReloadListeners(RegisterClientReloadListenersEvent event) {
        // Resource packs may have changed the source images, so every copy is dropped and rebuilt
        // on demand.
        event.registerReloadListener((ResourceManagerReloadListener) rm -> clear());
    }
}
