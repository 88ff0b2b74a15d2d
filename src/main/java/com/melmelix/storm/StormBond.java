package com.melmelix.storm;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * The binding carried on the weapon stack. Whether a stack is THE weapon is
 * decided by its id and generation against the bond book.
 */
public record StormBond(UUID owner, String ownerName, UUID id, int generation, boolean mjolnir) {

    /**
     * A missing mjolnir field reads as false, so saved stacks without it still decode.
     */
    public static final Codec<StormBond> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.CODEC.fieldOf("owner").forGetter(StormBond::owner),
            Codec.STRING.fieldOf("owner_name").forGetter(StormBond::ownerName),
            UUIDUtil.CODEC.fieldOf("id").forGetter(StormBond::id),
            Codec.INT.fieldOf("generation").forGetter(StormBond::generation),
            Codec.BOOL.optionalFieldOf("mjolnir", false).forGetter(StormBond::mjolnir)
    ).apply(i, StormBond::new));

    /**
     * Field order here is the wire order; both sides must agree on it.
     */
    public static final StreamCodec<ByteBuf, StormBond> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, StormBond::owner,
            ByteBufCodecs.STRING_UTF8, StormBond::ownerName,
            UUIDUtil.STREAM_CODEC, StormBond::id,
            ByteBufCodecs.VAR_INT, StormBond::generation,
            ByteBufCodecs.BOOL, StormBond::mjolnir,
            StormBond::new
    );

    /**
     * Only the generation changes; owner, name, id and weapon stay, so the copy keeps the same
     * book key.
     */
    public StormBond withGeneration(int generation) {
        return new StormBond(owner, ownerName, id, generation, mjolnir);
    }

    /** Which weapon this binding belongs to. */
    public Weapon weapon() {
        return Weapon.of(mjolnir);
    }

    /** This binding's slot in the bond book. */
    public UUID key() {
        // The book key comes from owner and weapon together, so one owner holds one entry for each
        // weapon.
        return weapon().key(owner);
    }
}
