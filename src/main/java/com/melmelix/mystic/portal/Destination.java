/*
 * Holds an immutable named landing spot (dimension id, coordinates and facing yaw) with two
 * serialisers: CODEC for named-field data and STREAM_CODEC for network buffers. Both list the
 * fields in constructor order, so a new component has to be added to the record, both codecs and
 * renamed together. dimKey and pos turn the stored parts into the game's key and vector types, and
 * renamed runs new names through clean.
 */
package com.melmelix.mystic.portal;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A named landing spot: a dimension, a position and a facing.
 */
public record Destination(String name, ResourceLocation dim, double x, double y,
                          double z, float yaw) {
    /**
     * Length cap in UTF-16 chars, enforced by clean and so by renamed.
     */
    public static final int MAX_NAME = 32;

    /**
     * Field names here are the stored keys, so renaming one stops data written under the old key
     * from decoding.
     */
    public static final Codec<Destination> CODEC = RecordCodecBuilder.create(i ->
            i.group(
                    Codec.STRING.fieldOf("name").forGetter(Destination::name),
                    ResourceLocation.CODEC.fieldOf("dim").forGetter(Destination::dim),
                    Codec.DOUBLE.fieldOf("x").forGetter(Destination::x),
                    Codec.DOUBLE.fieldOf("y").forGetter(Destination::y),
                    Codec.DOUBLE.fieldOf("z").forGetter(Destination::z),
                    Codec.FLOAT.fieldOf("yaw").forGetter(Destination::yaw)
            ).apply(i, Destination::new));

    /**
     * Wire order is the argument order (name, dim, x, y, z, yaw), and both ends must share it.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Destination> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, Destination::name,
                    ResourceLocation.STREAM_CODEC, Destination::dim,
                    ByteBufCodecs.DOUBLE, Destination::x,
                    ByteBufCodecs.DOUBLE, Destination::y,
                    ByteBufCodecs.DOUBLE, Destination::z,
                    ByteBufCodecs.FLOAT, Destination::yaw,
                    Destination::new);

    public ResourceKey<Level> dimKey() {
        // Builds the key from the stored id without checking that the server has such a level.
        return ResourceKey.create(Registries.DIMENSION, dim);
    }

    public Vec3 pos() {
        return new Vec3(x, y, z);
    }

    public Destination renamed(String newName) {
        // Returns a new record with only the name changed and leaves this one untouched.
        return new Destination(clean(newName), dim, x, y, z, yaw);
    }

    /**
     * Name sanitising: control characters and section-sign formatting codes are stripped,
     * the result is trimmed and capped at {@link #MAX_NAME} characters, and a name that is
     * null or empty after stripping becomes {@code ?}.
     */
    public static String clean(String s) {
        if (s == null) return "?";
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            // Removes C0 controls and DEL without replacing them, so a tab or newline simply
            // disappears.
            if (c < ' ' || c == 0x7f) continue;          // control chars
            // Only the sign is removed and the code letter after it stays, so "§cRed" becomes
            // "cRed".
            if (c == '\u00A7') continue;                  // section: formatting codes
            b.append(c);
        }
        // Trimming after stripping also removes spaces that were next to stripped characters at
        // either end.
        String out = b.toString().trim();
        // The cut comes after trimming, so a 40-letter name keeps its first 32 characters, and a
        // space at position 32 can end up trailing.
        if (out.length() > MAX_NAME) out = out.substring(0, MAX_NAME);
        // Empty covers input made only of spaces or stripped characters: "§\n" returns "?".
        return out.isEmpty() ? "?" : out;
    }
}
