package com.melmelix.travel;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.ResourceLocation;

/**
 * One saved travel bookmark: the name, the dimension it is in, the block it points at, and the
 * transport that reaches it ({@link #BIFROST} or {@link #SPACE}).
 */
public record Bookmark(String name, ResourceLocation dimension, int x, int y, int z, int kind) {
    /**
     * Values are stored as ints but written to disk by name through KIND, so renumbering them does
     * not break saved data; any new kind needs its own string there too.
     */
    public static final int BIFROST = 0;
    public static final int SPACE = 1;

    /** The kind is stored as "bifrost" or "space"; any other string reads back as SPACE. */
    private static final Codec<Integer> KIND = Codec.STRING.xmap(s -> "bifrost".equals(s) ? BIFROST : SPACE,
        k -> k.intValue() == BIFROST ? "bifrost" : "space");

    /**
     * Every field is required, so a stored bookmark missing any of them fails to decode.
     */
    public static final Codec<Bookmark> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("name").forGetter(Bookmark::name),
            ResourceLocation.CODEC.fieldOf("dimension").forGetter(Bookmark::dimension),
            Codec.INT.fieldOf("x").forGetter(Bookmark::x),
            Codec.INT.fieldOf("y").forGetter(Bookmark::y),
            Codec.INT.fieldOf("z").forGetter(Bookmark::z),
            KIND.fieldOf("kind").forGetter(Bookmark::kind))
        .apply(i, Bookmark::new));
}
