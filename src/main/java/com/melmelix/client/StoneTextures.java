package com.melmelix.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melmelix.MelmeLixMod;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.gauntlet.GemType;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

import org.slf4j.Logger;

/**
 * Recoloured copies of textures for stones that have a custom colour: tinted
 * copies of arbitrary textures and icons, and recoloured, animated copies of
 * the stone sprites. Textures pass through unchanged while no covered stone
 * has a custom colour.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class StoneTextures {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final Map<String, Tinted> TINTED = new HashMap<>();
    private static final Map<ResourceLocation, Animated> SPRITES = new HashMap<>();

    /** Stone sprite names, mapped to their tier. */
    private static final Map<ResourceLocation, GemType> STONE_SPRITES = new HashMap<>();
    static {
        for (GemType type : GemType.values()) {
            STONE_SPRITES.put(MelmeLixMod.id("item/" + type.id() + "_stone"), type);
            STONE_SPRITES.put(MelmeLixMod.id("item/flat/" + type.id() + "_stone"), type);
        }
    }

    /** Quads with unit UVs, cached per original quad. */
    private static final Map<BakedQuad, BakedQuad> UNIT = new WeakHashMap<>();

    private StoneTextures() {}

    public static ResourceLocation of(GemType type, ResourceLocation texture) {
        // Each tier is one bit of the mask, so an int covers up to 32 tiers.
        return type == null ? texture : of(1 << type.ordinal(), texture);
    }

    /**
     * @param mask an or of {@code 1 << ordinal} over the tiers whose colours
     * tint the texture
     * @return the tinted texture, or {@code texture} when none of the tiers has
     * a custom colour
     */
    public static ResourceLocation of(int mask, ResourceLocation texture) {
        // Only tiers with a custom colour count. If none of them do, the plain texture is returned
        // and no tinted entry is created.
        int live = mask & StoneColours.customMask();
        if (live == 0 || texture == null) {
            return texture;
        }
        // Keyed by the full mask, not the live part, so an entry keeps its id while tiers turn
        // their colour on and off.
        Tinted entry = TINTED.computeIfAbsent(mask + "|" + texture, k -> new Tinted(texture, mask));
        return entry.get();
    }

    private static final class Tinted {
        final ResourceLocation source;
        final ResourceLocation id;
        final int mask;
        NativeImage original;
        DynamicTexture texture;
        int[] built;
        boolean failed;

        Tinted(ResourceLocation source, int mask) {
            this.source = source;
            this.mask = mask;
            // For example, mask 5 and minecraft:item/x become stone_tint/5/minecraft/item/x.
            this.id = MelmeLixMod.id("stone_tint/" + mask + "/" + source.getNamespace() + "/" + source.getPath());
        }

        ResourceLocation get() {
            // After one failure the source texture is served until the next resource reload clears
            // the caches.
            if (failed) {
                return source;
            }
            // Rebuild only when the colour of a covered tier changed.
            int[] now = colours(mask);
            // Comparing every covered tier's colour catches a change to any one of them.
            if (texture != null && Arrays.equals(now, built)) {
                return id;
            }
            try {
                if (original == null) {
                    original = read(source);
                }
                int width = original.getWidth();
                int height = original.getHeight();
                if (texture == null) {
                    // Created and registered once; later rebuilds overwrite its pixels in place
                    // and upload them again.
                    texture = new DynamicTexture(width, height, false);
                    Minecraft.getInstance().getTextureManager().register(id, texture);
                }
                NativeImage image = texture.getPixels();
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        int pixel = original.getPixelRGBA(x, y);
                        // Fully transparent pixels are copied as they are; the others are tinted
                        // in RGB with their alpha kept.
                        image.setPixelRGBA(x, y, pixel >>> 24 == 0 ? pixel
                            : fromRgb(StoneColours.tintAny(mask, toRgb(pixel)), pixel));
                    }
                }
                texture.upload();
                built = now;
                return id;
            } catch (Exception e) {
                LOGGER.warn("Infinity Bound: couldn't recolour {} for the Stone Colours", source, e);
                failed = true;
                return source;
            }
        }

        void close() {
            if (texture != null) {
                Minecraft.getInstance().getTextureManager().release(id);
            }
            if (original != null) {
                original.close();
            }
        }
    }

    /** The current colour of each tier in the mask, -1 for the others. */
    private static int[] colours(int mask) {
        int[] out = new int[GemType.COUNT];
        for (GemType type : GemType.values()) {
            // Uncovered tiers read -1, so their colour changes never trigger a rebuild.
            out[type.ordinal()] = (mask & (1 << type.ordinal())) != 0 ? StoneColours.rgb(type) : -1;
        }
        return out;
    }

    // Conversions between NativeImage's ABGR pixels and RGB.

    private static int toRgb(int abgr) {
        // NativeImage stores ABGR: red sits in the low byte and blue in bits 16..23, so the two
        // are swapped and green stays put.
        return ((abgr & 0xFF) << 16) | (abgr & 0xFF00) | ((abgr >> 16) & 0xFF);
    }

    private static int fromRgb(int rgb, int alphaKeepingArgb) {
        // The alpha byte is taken from the second argument; the colour bytes are swapped back to
        // ABGR.
        return (alphaKeepingArgb & 0xFF000000) | ((rgb & 0xFF) << 16) | (rgb & 0xFF00) | ((rgb >> 16) & 0xFF);
    }

    /** The sprite's stone tier, or null for anything that isn't one. */
    public static GemType stoneOf(TextureAtlasSprite sprite) {
        return sprite == null ? null : STONE_SPRITES.get(sprite.contents().name());
    }

    /**
     * A stone sprite's texture, recoloured to its tier's current colour and
     * animated from the texture's .mcmeta.
     *
     * @return the texture to draw instead, or null for a sprite to leave alone
     * or one that couldn't be recoloured
     */
    public static ResourceLocation sprite(TextureAtlasSprite sprite) {
        GemType type = stoneOf(sprite);
        if (type == null || !StoneColours.custom(type)) {
            return null;
        }
        ResourceLocation name = sprite.contents().name();
        Animated entry = SPRITES.computeIfAbsent(name, k -> new Animated(k, type));
        return entry.get();
    }

    /** The recoloured stone texture of a tier, or null when it has no custom colour. */
    public static ResourceLocation stone(GemType type) {
        if (type == null || !StoneColours.custom(type)) {
            return null;
        }
        ResourceLocation name = MelmeLixMod.id("item/" + type.id() + "_stone");
        return SPRITES.computeIfAbsent(name, k -> new Animated(k, type)).get();
    }

    /** A sprite's texture, recoloured and played back frame by frame. */
    private static final class Animated {
        final ResourceLocation id;
        final ResourceLocation source;
        final GemType type;
        NativeImage original;
        NativeImage recoloured;
        DynamicTexture texture;

        int frameW;
        int frameH;

        /** Frame columns in the sheet. */
        int cols;

        /**
         * The cycle: frame indices and their durations in ticks; one frame of
         * one tick when the sprite has no .mcmeta.
         */
        int[] frames;
        int[] times;
        int total;
        boolean interpolate;

        boolean failed;

        /** Colour the sheet was last recoloured for. */
        int builtColour = -1;
        /** The tick the texture was last built at, and at which frame. */
        long shownTick = Long.MIN_VALUE;
        int shownA = -1;
        int shownB = -1;
        float shownK = -1.0F;

        Animated(ResourceLocation sprite, GemType type) {
            this.type = type;
            // The sprite item/x becomes the file textures/item/x.png in the same namespace.
            this.source = sprite.withPath(p -> "textures/" + p + ".png");
            this.id = MelmeLixMod.id("stone_tint/sprite/" + sprite.getNamespace() + "/" + sprite.getPath());
        }

        ResourceLocation get() {
            if (failed) {
                return null;
            }
            try {
                if (original == null) {
                    load();
                }
                int colour = StoneColours.rgb(type);
                // The whole sheet is recoloured, so each frame is cut from it without further
                // colour work.
                if (colour != builtColour) {
                    // Recolour the whole sheet once per colour.
                    int width = original.getWidth();
                    int height = original.getHeight();
                    for (int y = 0; y < height; y++) {
                        for (int x = 0; x < width; x++) {
                            int pixel = original.getPixelRGBA(x, y);
                            recoloured.setPixelRGBA(x, y, pixel >>> 24 == 0 ? pixel
                                : fromRgb(StoneColours.shift(type, toRgb(pixel)), pixel));
                        }
                    }
                    builtColour = colour;
                    // Resetting these forces the current frame to be redrawn from the new sheet,
                    // even when the tick has not moved.
                    shownTick = Long.MIN_VALUE;
                    shownA = -1;
                }
                // 20 ticks per second; the frame is only redrawn when the tick changes.
                long tick = Util.getMillis() / 50L;
                if (tick != shownTick) {
                    shownTick = tick;
                    frame(tick);
                }
                return id;
            } catch (Exception e) {
                LOGGER.warn("Infinity Bound: couldn't recolour {} for the Stone Colours", source, e);
                failed = true;
                return null;
            }
        }

        /** Reads the sheet and its .mcmeta frames and registers the frame texture. */
        private void load() throws Exception {
            original = read(source);
            int width = original.getWidth();
            int height = original.getHeight();
            recoloured = new NativeImage(width, height, false);
            int fw = -1;
            int fh = -1;
            int frametime = 1;
            List<int[]> seq = new ArrayList<>();
            JsonObject anim = animation(source);
            if (anim != null) {
                fw = anim.has("width") ? anim.get("width").getAsInt() : -1;
                fh = anim.has("height") ? anim.get("height").getAsInt() : -1;
                // Frame times are held to at least 1 tick, so the cycle total is never zero.
                frametime = Math.max(1, anim.has("frametime") ? anim.get("frametime").getAsInt() : 1);
                interpolate = anim.has("interpolate") && anim.get("interpolate").getAsBoolean();
                if (anim.has("frames") && anim.get("frames").isJsonArray()) {
                    JsonArray frames = anim.getAsJsonArray("frames");
                    for (JsonElement f : frames) {
                        if (f.isJsonObject()) {
                            JsonObject o = f.getAsJsonObject();
                            seq.add(new int[]{o.get("index").getAsInt(),
                                o.has("time") ? Math.max(1, o.get("time").getAsInt()) : frametime});
                        } else {
                            // A bare number is a frame index that uses the default frame time.
                            seq.add(new int[]{f.getAsInt(), frametime});
                        }
                    }
                }
            }
            if (anim == null) {
                fw = width;
                fh = height;
            } else {
                // With no size given, frames are square at the shorter side. A 16x64 sheet gives
                // four 16x16 frames in one column.
                int side = Math.min(width, height);
                fw = fw > 0 ? fw : side;
                fh = fh > 0 ? fh : side;
            }
            frameW = Math.max(1, Math.min(fw, width));
            frameH = Math.max(1, Math.min(fh, height));
            cols = Math.max(1, width / frameW);
            // Counts whole frames only; any leftover strip at the right or bottom edge is ignored.
            int count = Math.max(1, cols * Math.max(1, height / frameH));
            if (seq.isEmpty()) {
                for (int i = 0; i < count; i++) {
                    seq.add(new int[]{i, frametime});
                }
            }
            frames = new int[seq.size()];
            times = new int[seq.size()];
            for (int i = 0; i < seq.size(); i++) {
                // floorMod keeps out-of-range and negative indices inside the sheet; with 4
                // frames, 5 maps to 1 and -1 maps to 3.
                frames[i] = Math.floorMod(seq.get(i)[0], count);
                times[i] = seq.get(i)[1];
                total += times[i];
            }
            texture = new DynamicTexture(frameW, frameH, false);
            Minecraft.getInstance().getTextureManager().register(id, texture);
        }

        /** Puts the frame that is on screen at this tick into the texture and uploads. */
        private void frame(long tick) {
            // Position within the cycle. With times {2, 3} and total 5, tick 8 gives t = 3, which
            // lands in step 1 with t = 1.
            int t = (int) Math.floorMod(tick, (long) Math.max(1, total));
            int step = 0;
            // The last step takes whatever is left over, so t cannot run past the end of the
            // cycle.
            for (; step < times.length - 1 && t >= times[step]; step++) {
                t -= times[step];
            }
            int a = frames[step];
            int b = frames[(step + 1) % frames.length];
            // k is the fraction of the current frame already played; blending runs toward the next
            // frame and wraps to the first at the end.
            float k = interpolate && frames.length > 1 ? t / (float) times[step] : 0.0F;
            if (k <= 0.0F) {
                b = a;
            }
            // Nothing is uploaded while the same frame and blend amount stay on screen.
            if (a == shownA && b == shownB && k == shownK) {
                return;
            }
            shownA = a;
            shownB = b;
            shownK = k;
            int ax = (a % cols) * frameW;
            int ay = (a / cols) * frameH;
            int bx = (b % cols) * frameW;
            int by = (b / cols) * frameH;
            NativeImage out = texture.getPixels();
            for (int y = 0; y < frameH; y++) {
                for (int x = 0; x < frameW; x++) {
                    int pixel = recoloured.getPixelRGBA(ax + x, ay + y);
                    if (k > 0.0F) {
                        pixel = mix(pixel, recoloured.getPixelRGBA(bx + x, by + y), k);
                    }
                    out.setPixelRGBA(x, y, pixel);
                }
            }
            texture.upload();
        }

        void close() {
            if (texture != null) {
                Minecraft.getInstance().getTextureManager().release(id);
            }
            if (original != null) {
                original.close();
            }
            if (recoloured != null) {
                recoloured.close();
            }
        }
    }

    /** Linear blend of two packed pixels, channel by channel. */
    private static int mix(int a, int b, float k) {
        int out = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int ca = (a >>> shift) & 0xFF;
            int cb = (b >>> shift) & 0xFF;
            // Each channel, alpha included, is rounded separately; at k = 0.5, channels 0 and 255
            // give 128.
            out |= (Math.round(ca + (cb - ca) * k) & 0xFF) << shift;
        }
        return out;
    }

    private static NativeImage read(ResourceLocation source) throws Exception {
        try (InputStream in = Minecraft.getInstance().getResourceManager().open(source)) {
            return NativeImage.read(in);
        }
    }

    /** The "animation" section of a sprite's .mcmeta, or null for a static one. */
    private static JsonObject animation(ResourceLocation texture) {
        Optional<Resource> mcmeta = Minecraft.getInstance().getResourceManager()
            .getResource(texture.withPath(p -> p + ".mcmeta"));
        if (mcmeta.isEmpty()) {
            return null;
        }
        try (InputStream in = mcmeta.get().open()) {
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            // Any missing, unreadable or malformed .mcmeta is treated as a static texture.
            return root.has("animation") ? root.getAsJsonObject("animation") : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Per ability, the mask of tiers that carry it, plus the tier it requires
     * when any tier carries it.
     */
    private static final Map<GemAbility, Integer> ICON_MASKS;

    static {
        ICON_MASKS = new EnumMap<>(GemAbility.class);
    }

    /** An ability's icon, tinted with the colours of the tiers behind it. */
    public static ResourceLocation icon(GemAbility ability) {
        Integer mask = ICON_MASKS.get(ability);
        if (mask == null) {
            int m = 0;
            for (GemType type : GemType.values()) {
                if (type.abilities().contains(ability)) {
                    m |= 1 << type.ordinal();
                }
            }
            // A required tier is added only when some tier carries the ability; an ability that no
            // tier carries keeps its plain icon.
            if (m != 0 && ability.requires() != null) {
                m |= 1 << ability.requires().ordinal();
            }
            mask = m;
            ICON_MASKS.put(ability, mask);
        }
        return mask == 0 ? ability.icon() : of(mask, ability.icon());
    }

    /** Releases every recoloured texture and drops the caches. */
    private static void clear() {
        TINTED.values().forEach(Tinted::close);
        TINTED.clear();
        SPRITES.values().forEach(Animated::close);
        SPRITES.clear();
        // Unit quads are dropped as well, because a reload rebakes the atlas and changes the
        // sprite bounds they were built from.
        UNIT.clear();
    }

    /** The quad with its UVs remapped from its atlas sprite to 0..1, cached per quad. */
    public static BakedQuad toUnit(BakedQuad quad) {
        BakedQuad unit = UNIT.get(quad);
        if (unit == null) {
            TextureAtlasSprite sprite = quad.getSprite();
            // Cloned, so the original quad keeps its atlas UVs for the wrapped model.
            int[] vertices = quad.getVertices().clone();
            // Four vertices per quad; UV sits at int offset 4 within each vertex, and the stride
            // follows from the array length.
            int stride = vertices.length / 4;
            float du = sprite.getU1() - sprite.getU0();
            float dv = sprite.getV1() - sprite.getV0();
            for (int v = 0; v < 4; v++) {
                int at = v * stride + 4;
                float u = Float.intBitsToFloat(vertices[at]);
                float laid = Float.intBitsToFloat(vertices[at + 1]);
                // For example, a sprite from u 0.25 to 0.5 maps an atlas u of 0.375 to 0.5. A
                // sprite with zero width maps to 0 instead of dividing by zero.
                vertices[at] = Float.floatToRawIntBits(du == 0 ? 0 : (u - sprite.getU0()) / du);
                vertices[at + 1] = Float.floatToRawIntBits(dv == 0 ? 0 : (laid - sprite.getV0()) / dv);
            }
            unit = new BakedQuad(vertices, quad.getTintIndex(), quad.getDirection(), sprite, quad.isShade());
            UNIT.put(quad, unit);
        }
        return unit;
    }

    // Tint reset with the rest of the resources, so a pack reload never keeps
    // serving a now-stale recolouring.
    @SubscribeEvent
    public static void onReloadListeners(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener)rm -> clear());
    }
}
