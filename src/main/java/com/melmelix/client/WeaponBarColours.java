package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.storm.Weapon;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

import org.slf4j.Logger;

/**
 * Tints the weapon HUD to the active Lightning Colours palette. No art is touched on disk: the
 * recoloured textures are registered at runtime and their cache is dropped on resource reload.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class WeaponBarColours {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** The blue of the original art that the palette shifts from. */
    private static final int REFERENCE = 4227327;
    /** Lowest brightness the shifted trim colour is allowed to fall to. */
    private static final float MIN_TRIM_VALUE = 0.35f;
    /**
     * Keyed by weapon name, mask flag and source location, so the same texture gets separate
     * replicas per weapon and per mask.
     */
    private static final Map<String, Recoloured> TEXTURES = new HashMap<>();

    private WeaponBarColours() {
    }

    /** The palette a weapon's HUD currently renders in. */
    public static LightningColours.Palette palette(Weapon weapon) {
        return weapon == Weapon.MJOLNIR ? LightningColours.mjolnir() : LightningColours.stormbreaker();
    }

    /** The weapon an ability belongs to, or {@code null} if it isn't a Norse one. */
    public static Weapon weaponOf(GemAbility ability) {
        return switch (ability) {
            case THROW_MJOLNIR, RECALL_MJOLNIR, ASGARD_BIFROST,
                    THUNDERCLAP, LIGHTNING_FIST, UNWORTHY_PIN, MJOLNIR_CHARGE,
                    MJOLNIR_SLAM, MJOLNIR_FLIGHT, LIGHTNING_STRIKE,
                    GOD_OF_THUNDER -> Weapon.MJOLNIR;
            case THROW_STORMBREAKER, RECALL_STORMBREAKER, SUMMON_BIFROST,
                    GOD_SLAM, THUNDER_CLEAVE, AXE_ORBIT, BRANCH_RECALL,
                    STORMBREAKER_FLIGHT, STORMBREAKER_GOD -> Weapon.STORMBREAKER;
            default -> null;
        };
    }

    /**
     * Whether an ability's HUD art follows its weapon's palette. The two Bifrost abilities and
     * God Slam keep their original colours.
     */
    public static boolean follows(GemAbility ability) {
        return ability != GemAbility.ASGARD_BIFROST
                && ability != GemAbility.SUMMON_BIFROST
                && ability != GemAbility.GOD_SLAM;
    }

    /**
     * The trim colour for a weapon: the original blue while the palette is the original one,
     * otherwise shifted to the palette's base hue.
     */
    public static int trim(Weapon weapon) {
        LightningColours.Palette p = palette(weapon);
        // The original palette skips the shift entirely, so the trim stays exactly the original
        // colour rather than a round-tripped approximation.
        return p.original ? 5944575
                : ColourShift.follow(p.base, REFERENCE, 5944575, MIN_TRIM_VALUE);
    }

    /** {@link #trim(Weapon)} when the ability follows its weapon, the original trim otherwise. */
    public static int trim(Weapon weapon, GemAbility ability) {
        return weapon != null && follows(ability) ? trim(weapon) : 5944575;
    }

    /** Palette-adapted text colour for a weapon ability line; other colours pass through. */
    public static int entryColour(Weapon weapon, GemAbility ability, int colour) {
        // Only the low 24 bits are compared, so a text colour matching the original trim is
        // re-tinted whatever its alpha; note the alpha is not carried into the returned trim.
        return weapon != null && (colour & 0xFFFFFF) == 5944575
                ? trim(weapon, ability) : colour;
    }

    /** The HUD icon the keycap should actually draw — recoloured when its ability follows the weapon. */
    public static ResourceLocation icon(Weapon weapon, GemAbility ability) {
        return weapon == null || !follows(ability) ? ability.icon() : recoloured(weapon, ability.icon(), true);
    }

    /** A halo texture recoloured to a weapon's active palette (the original otherwise). */
    public static ResourceLocation halo(Weapon weapon, ResourceLocation tex) {
        return recoloured(weapon, tex, false);
    }

    /** A runtime-recoloured replica of a texture, cached per (weapon, strict, source). */
    public static ResourceLocation recoloured(Weapon weapon, ResourceLocation tex, boolean strict) {
        LightningColours.Palette p = palette(weapon);
        // The original palette and a null texture both pass straight through; nothing is cached
        // for them.
        if (p.original || tex == null) {
            return tex;
        }
        // One replica per key survives palette changes: get() re-shifts it in place when the base
        // hue differs from the one it was built for.
        return TEXTURES.computeIfAbsent(weapon.name() + "|" + strict + "|" + tex,
                k -> new Recoloured(weapon, tex, strict)).get(p.base);
    }

    /**
     * Shifts one pixel if it counts as blue. The strict (icon) mask only takes saturated blues,
     * or near-white pixels with a little blue; the loose (halo) mask takes a wider hue range down
     * to a low saturation floor.
     */
    static int pixel(int base, int rgb, boolean strict) {
        float[] c = ColourShift.hsv(rgb);
        // Hue in degrees, saturation and value in 0..1. The strict branch also admits near-white
        // pixels (value at least 0.97) with saturation from 0.2, so pale highlights on icons
        // follow the palette.
        boolean blue = strict
                ? c[0] >= 190f && c[0] <= 225f && c[2] >= 0.3f && (c[1] >= 0.35f || c[1] >= 0.2f && c[2] >= 0.97f)
                : c[0] >= 185f && c[0] <= 235f && c[2] >= 0.3f && c[1] >= 0.05f;
        // Pixels outside the mask return unchanged, so non-blue detail keeps its colour.
        return blue ? ColourShift.follow(base, REFERENCE, rgb) : rgb;
    }

    /** The original art and its recoloured copy: read once, re-shifted when the base hue moves. */
    private static final class Recoloured {
        final Weapon weapon;
        final ResourceLocation source;
        final ResourceLocation id;
        final boolean strict;
        NativeImage original;
        DynamicTexture texture;
        /**
         * Base hue the texture was last built for; -1 means never built.
         */
        int built = -1;
        boolean failed;

        Recoloured(Weapon weapon, ResourceLocation source, boolean strict) {
            this.weapon = weapon;
            this.source = source;
            this.strict = strict;
            // One texture id per weapon, mask and source, registered under the mod's namespace.
            this.id = MelmeLixMod.id("weapon_tint/" + weapon.name().toLowerCase(Locale.ROOT)
                    + (strict ? "/icon/" : "/all/") + source.getNamespace() + "/" + source.getPath());
        }

        ResourceLocation get(int base) {
            // After one failure the source is returned for good, so a broken texture is not reread
            // every frame; only a reload, which drops the cache, retries it.
            if (failed) {
                return source;
            }
            if (texture != null && built == base) {
                return id;
            }
            try {
                // The source image is read once and kept to re-shift from, so repeated palette
                // changes never compound on already shifted pixels.
                if (original == null) {
                    try (InputStream in = Minecraft.getInstance().getResourceManager().open(source)) {
                        original = NativeImage.read(in);
                    }
                }
                int w = original.getWidth();
                int h = original.getHeight();
                // The dynamic texture is created and registered once; later rebuilds overwrite its
                // pixels and re-upload under the same id.
                if (texture == null) {
                    texture = new DynamicTexture(w, h, false);
                    Minecraft.getInstance().getTextureManager().register(id, texture);
                }
                NativeImage out = texture.getPixels();
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int c = original.getPixelRGBA(x, y);   // this wrapper is ABGR on the wire
                        // Fully transparent pixels are copied as-is, skipping the colour
                        // conversion.
                        if (c >>> 24 == 0) {
                            out.setPixelRGBA(x, y, c);
                            continue;
                        }
                        // Swaps the red and blue bytes to get 0xRRGGBB from the packed ABGR value;
                        // e.g. 0xFF402010 becomes 0x102040.
                        int rgb = (c & 0xFF) << 16 | c & 0xFF00 | c >> 16 & 0xFF;
                        int s = pixel(base, rgb, strict);
                        // The shifted colour is swapped back to ABGR and the source alpha byte is
                        // kept.
                        out.setPixelRGBA(x, y, c & 0xFF000000 | (s & 0xFF) << 16 | s & 0xFF00 | s >> 16 & 0xFF);
                    }
                }
                texture.upload();
                // Recorded only after a successful upload, so a failure mid-build never marks the
                // texture current.
                built = base;
                return id;
            } catch (Exception e) {
                LOGGER.warn("Infinity Bound: couldn't recolour {} for the Lightning Colours", source, e);
                failed = true;
                return source;
            }
        }

        void close() {
            // A texture only exists if get() got past loading, so release is skipped otherwise.
            if (texture != null) {
                Minecraft.getInstance().getTextureManager().release(id);
            }
            if (original != null) {
                original.close();
            }
        }
    }

    /**
     * Closes native images and releases textures before dropping the entries; clearing the map
     * alone would leave them allocated.
     */
    private static void clear() {
        TEXTURES.values().forEach(Recoloured::close);
        TEXTURES.clear();
    }

    /** Drops every replica on resource reload so they are rebuilt from the current packs. */
    @SubscribeEvent
    public static void onReloadListeners(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) rm -> clear());
    }
}
