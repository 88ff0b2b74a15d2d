package com.melmelix.ironman.design;

import com.melmelix.MelmeLixMod;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * A client-to-server design request. The {@code action} code selects it and {@code text} carries
 * whichever field it needs (a name, or the Fitting id of a research offer).
 */
public record DesignActionPayload(int action, UUID id, String text) implements CustomPacketPayload {

    /**
     * These codes go over the network as a VarInt; the client and server must agree on every
     * value.
     */
    public static final int CREATE = 0;
    public static final int DELETE = 1;
    public static final int RENAME = 2;
    /** Buy one research offer; {@code text} is the Fitting id. */
    public static final int RESEARCH_BUY = 3;
    public static final int REFRESH = 4;
    /**
     * Create a design from a Mark preset. {@code text} is {@code "<mark>;<0|1>;<name>"}, where
     * {@code 0|1} says whether the Mark's attachments are wanted.
     */
    public static final int CREATE_PRESET = 5;

    public static final Type<DesignActionPayload> TYPE =
            new Type<>(MelmeLixMod.id("suit_design_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, DesignActionPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, DesignActionPayload::action,
            UUIDUtil.STREAM_CODEC, DesignActionPayload::id,
            ByteBufCodecs.stringUtf8(256), DesignActionPayload::text,
            DesignActionPayload::new);

    public static DesignActionPayload create(String name) {
        // NOBODY stands in for the id here, since the server assigns the real id.
        return new DesignActionPayload(CREATE, SuitDesignData.NOBODY, name);
    }

    /** A preset request for Mark {@code mark} named {@code name}, with or without its attachments. */
    public static DesignActionPayload createPreset(String name, int mark, boolean withAttachments) {
        return new DesignActionPayload(CREATE_PRESET, SuitDesignData.NOBODY,
                mark + ";" + (withAttachments ? 1 : 0) + ";" + name);
    }

    /** Decode the {@link #createPreset} fields from {@link #text}. A malformed text yields defaults
     *  rather than throwing. */
    public int presetMark() {
        // The limit of 3 keeps any ';' inside the name as part of the name field.
        var p = text.split(";", 3);
        // Falls back to Mark 2 (FIRST) when there are fewer than three fields or the number is
        // bad.
        try { return p.length == 3 ? Integer.parseInt(p[0]) : 2; } catch (NumberFormatException e) { return 2; }
    }
    public boolean presetAttachments() {
        var p = text.split(";", 3);
        // Only an exact "1" means attachments are wanted; any other value means no.
        return p.length == 3 && "1".equals(p[1]);
    }
    public String presetName() {
        var p = text.split(";", 3);
        // A malformed text is used whole as the name.
        return p.length == 3 ? p[2] : text;
    }
    public static DesignActionPayload delete(UUID id) {
        return new DesignActionPayload(DELETE, id, "");
    }
    public static DesignActionPayload rename(UUID id, String name) {
        return new DesignActionPayload(RENAME, id, name);
    }
    public static DesignActionPayload researchBuy(Fitting f) {
        return new DesignActionPayload(RESEARCH_BUY, SuitDesignData.NOBODY, f.id());
    }
    public static DesignActionPayload refresh() {
        return new DesignActionPayload(REFRESH, SuitDesignData.NOBODY, "");
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
