package com.melmelix.ironman.design.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.ironman.design.SuitDesignData;
import com.melmelix.ironman.design.SuitTextures;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * The client's GPU copies of suit textures.
 *
 * <p>Two {@link DynamicTexture}s per custom design, registered under ids derived from the design's id. Built-in designs
 * use the mod's own armor textures instead.
 */
public final class ClientDesignTextures {
    /** A fixed id for the editor's preview textures. */
    public static final UUID PREVIEW = UUID.nameUUIDFromBytes("melmelix:suit_design/preview".getBytes());

    /**
     * The hash is that of the SuitTextures the layers were built from, or 0 after an in-place ARGB
     * write, so the next ensure() re-uploads.
     */
    private record Entry(DynamicTexture outer, DynamicTexture inner, int hash) {}

    /**
     * Keyed by design id, including PREVIEW. An entry exists only once both layers are registered
     * with the texture manager.
     */
    private static final Map<UUID, Entry> CACHE = new HashMap<>();

    private ClientDesignTextures() {}

    // --- Identifiers ---------------------------------------------------------------------------------------------------

    /** Outer (layer 1) texture of a design — the built-in plating for a marked suit, otherwise its uploaded art. */
    public static ResourceLocation outer(SuitDesignData d) {
        if (d.builtin()) {
            // Built-in designs never enter the cache, and their texture path depends only on the
            // mark number.
            return MelmeLixMod.id("textures/models/armor/mark" + d.builtinMark() + "_layer_1.png");
        }
        // Rendering a custom design uploads its art on demand. When the upload fails, the returned
        // id may have nothing registered under it.
        ensure(d.id(), d.textures());
        return outer(d.id());
    }

    /** Inner (layer 2) texture of a design — the built-in plating for a marked suit, otherwise its uploaded art. */
    public static ResourceLocation inner(SuitDesignData d) {
        if (d.builtin()) {
            return MelmeLixMod.id("textures/models/armor/mark" + d.builtinMark() + "_layer_2.png");
        }
        ensure(d.id(), d.textures());
        return inner(d.id());
    }

    public static ResourceLocation outer(UUID id) {
        return MelmeLixMod.id("suit_design/" + id + "/layer_1");
    }

    public static ResourceLocation inner(UUID id) {
        return MelmeLixMod.id("suit_design/" + id + "/layer_2");
    }

    // --- Upload -------------------------------------------------------------------------------------------------------

    /**
     * Uploads a design's art if it is not already on the GPU, and re-uploads when the art has changed. A no-op for
     * built-in designs, whose textures are ordinary game assets.
     */
    public static void refresh(SuitDesignData d) {
        if (!d.builtin()) {
            ensure(d.id(), d.textures());
        }
    }

    /** Uploads {@code textures} under {@code id} unless the same bytes are already resident. */
    public static void ensure(UUID id, SuitTextures textures) {
        Entry e = CACHE.get(id);
        // A changed design whose textures hash equal to the old ones is treated as unchanged.
        // After upload() stores 0, textures that hash to 0 are also skipped.
        int hash = textures.hashCode();
        if (e != null && e.hash == hash) {
            return;
        }
        try {
            NativeImage outerImage = NativeImage.read(new ByteArrayInputStream(textures.png(0)));
            NativeImage innerImage;
            try {
                innerImage = NativeImage.read(new ByteArrayInputStream(textures.png(1)));
            } catch (IOException | RuntimeException readFailure) {
                outerImage.close();
                throw readFailure;
            }
            DynamicTexture outer = new DynamicTexture(outerImage);
            DynamicTexture inner = new DynamicTexture(innerImage);
            // The new textures are registered under the same ids, replacing the old ones.
            // Registration happens only after both PNGs decode, so a bad second layer leaves the
            // first one untouched too.
            Minecraft.getInstance().getTextureManager().register(outer(id), outer);
            Minecraft.getInstance().getTextureManager().register(inner(id), inner);
            CACHE.put(id, new Entry(outer, inner, hash));
        } catch (IOException | RuntimeException exception) {
            // A bad file uploads nothing, so whatever was resident under this id before stays.
            SuitFiles.LOGGER.warn("Infinity Bound: couldn't make the textures of suit design {}", id, exception);
        }
    }

    /** Re-uploads one design's two layers from packed ARGB editor buffers, allocating the resources if absent. */
    public static void upload(UUID id, int[][] layers) {
        Entry e = CACHE.get(id);
        if (e == null) {
            // With no entry yet, the buffers are packed to PNG and go through the normal upload
            // path. That path records a real hash, unlike the in-place write below.
            ensure(id, SuitTextures.of(layers));
            return;
        }
        write(e.outer, layers[0]);
        write(e.inner, layers[1]);
        // The cache stores a hash of bytes, not ARGB, so a later ensure() must re-upload rather than trust the hash.
        CACHE.put(id, new Entry(e.outer, e.inner, 0));
    }

    /**
     * Copies a 128x64 packed ARGB buffer into a texture's pixel buffer and uploads it.
     * NativeImage stores ABGR, so each pixel is swapped on the way in.
     */
    private static void write(DynamicTexture tex, int[] argb) {
        NativeImage img = tex.getPixels();
        // A texture without a CPU-side image has nothing to write into, so it is left unchanged.
        if (img == null) {
            return;
        }
        // Assumes a 128x64 texture and a buffer of at least 8192 ints. A shorter buffer throws,
        // and a larger image is only partly written.
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 128; x++) {
                int c = argb[y * 128 + x];
                // Alpha and green keep their place while red and blue trade bytes. For example,
                // 0x80112233 becomes 0x80332211. The arithmetic shift is masked to one byte, so a
                // set alpha bit does not leak in.
                int abgr = (c & 0xFF00FF00) | ((c & 0xFF) << 16) | ((c >> 16) & 0xFF);
                img.setPixelRGBA(x, y, abgr);
            }
        }
        tex.upload();
    }

    // --- Reclamation --------------------------------------------------------------------------------------------------

    /** Drops a design's textures. */
    public static void release(UUID id) {
        // Only ids that were uploaded through this class are released. Releasing an unknown id
        // does nothing.
        Entry e = CACHE.remove(id);
        if (e != null) {
            Minecraft.getInstance().getTextureManager().release(outer(id));
            Minecraft.getInstance().getTextureManager().release(inner(id));
        }
    }

    /** Whether a design's art is resident. */
    public static boolean has(UUID id) {
        return CACHE.containsKey(id);
    }
}
