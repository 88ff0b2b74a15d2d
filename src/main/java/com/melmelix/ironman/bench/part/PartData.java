package com.melmelix.ironman.bench.part;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * Data of a crafted {@link SuitPartItem}.
 *
 * @param design The design UUID, or empty for a universal (any-design) part.
 * @param name   The bespoke name shown on the part; "" renders the plain generic name.
 * @param tier   The design's tier at craft time, clamped to 1-7.
 * @param mark   The design's built-in Mark at craft time.
 */
public record PartData(Optional<UUID> design, String name, int tier, int mark) {

    /** Denotes a universal part, bound to no design. */
    public static final PartData UNIVERSAL = new PartData(Optional.empty(), "", 2, 0);

    /**
     * Missing fields decode to the same defaults as UNIVERSAL, so an empty tag reads back as a
     * universal part.
     */
    public static final Codec<PartData> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.CODEC.optionalFieldOf("design").forGetter(PartData::design),
            Codec.STRING.optionalFieldOf("name", "").forGetter(PartData::name),
            Codec.INT.optionalFieldOf("tier", 2).forGetter(PartData::tier),
            Codec.INT.optionalFieldOf("mark", 0).forGetter(PartData::mark)
    ).apply(i, PartData::new));

    /**
     * The name is limited to 256 characters on both write and read, and the design is sent as a
     * presence flag followed by the UUID.
     */
    public static final StreamCodec<FriendlyByteBuf, PartData> STREAM = StreamCodec.of(
            (buf, d) -> {
                buf.writeBoolean(d.design.isPresent());
                if (d.design.isPresent()) {
                    buf.writeUUID(d.design.get());
                }
                buf.writeUtf(d.name, 256);
                buf.writeVarInt(d.tier);
                buf.writeVarInt(d.mark);
            },
            buf -> new PartData(
                    buf.readBoolean() ? Optional.of(buf.readUUID()) : Optional.empty(),
                    buf.readUtf(256),
                    buf.readVarInt(),
                    buf.readVarInt()
            )
    );

    /**
     * Null design and name are normalised here, so accessors never return null, and any tier,
     * including a decoded one, is clamped to 1-7; mark is kept as given.
     */
    public PartData {
        if (design == null) {
            design = Optional.empty();
        }

        if (name == null) {
            name = "";
        }

        tier = Math.max(1, Math.min(7, tier));
    }

    public UUID designId() {
        return design.orElse(null);
    }

    /** The part's visual era: 0 = Tier 1-2, 1 = 3-4, 2 = 5, 3 = 6, 4 = 7. */
    public int era() {
        return era(tier);
    }

    public static int era(int tier) {
        // The thresholds must stay in step with ERAS: five results, 0 to 4, for tiers 1 to 7.
        return tier <= 2 ? 0 : tier <= 4 ? 1 : tier == 5 ? 2 : tier == 6 ? 3 : 4;
    }

    public static final int ERAS = 5;
}
