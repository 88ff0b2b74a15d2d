/*
 * Carries one party's full state in a single packet: its id, colour, friendly-fire flag, three
 * bounded rosters and a quest string. CODEC first writes the composite CORE and then appends the
 * quest. When CORE decodes, it builds the record with the six-argument constructor, so the quest
 * starts empty. The outer decoder then copies those fields into a new record that holds the
 * decoded quest. Member and Invite supply the element codecs for the rosters.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Party state: party id, colour, friendly-fire flag, members, pending invites, candidates and
    the current quest. */
public record PartyStatePayload(int party, int colour, boolean friendlyFire,
                                List<Member> members, List<Invite> invites,
                                List<Member> candidates, String quest) implements CustomPacketPayload {

    public static final Type<PartyStatePayload> TYPE = new Type<>(MelmeLixMod.id("party_state"));

    /**
     * Covers only the first six components. Members and invites are capped at 16 entries and
     * candidates at 128, and the list codec rejects any longer list.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, PartyStatePayload> CORE = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, PartyStatePayload::party,
            ByteBufCodecs.VAR_INT, PartyStatePayload::colour,
            ByteBufCodecs.BOOL, PartyStatePayload::friendlyFire,
            Member.CODEC.apply(ByteBufCodecs.list(16)), PartyStatePayload::members,
            Invite.CODEC.apply(ByteBufCodecs.list(16)), PartyStatePayload::invites,
            Member.CODEC.apply(ByteBufCodecs.list(128)), PartyStatePayload::candidates,
            PartyStatePayload::new);

    // The quest string is written after the composite core.
    public static final StreamCodec<RegistryFriendlyByteBuf, PartyStatePayload> CODEC =
            StreamCodec.of(
                    (buf, p) -> { CORE.encode(buf, p); ByteBufCodecs.stringUtf8(64).encode(buf, p.quest() == null ? "" : p.quest()); },
                    buf -> {
                        // Reading must mirror the encoder: the core comes first, then the quest
                        // string of at most 64 characters. On the way out a null quest is written
                        // as "", so a null quest never comes back out of decoding.
                        PartyStatePayload core = CORE.decode(buf);
                        return new PartyStatePayload(core.party(), core.colour(), core.friendlyFire(),
                                core.members(), core.invites(), core.candidates(),
                                ByteBufCodecs.stringUtf8(64).decode(buf));
                    });

    /** 6-arg constructor; the quest defaults to empty. */
    public PartyStatePayload(int party, int colour, boolean friendlyFire,
                             List<Member> members, List<Invite> invites, List<Member> candidates) {
        this(party, colour, friendlyFire, members, invites, candidates, "");
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /** One roster row. */
    public record Member(UUID id, String name, boolean online, boolean leader, String needs, int seen) {
        /** 4-arg form: empty needs, seen 0 when online and -1 otherwise. */
        public Member(UUID id, String name, boolean online, boolean leader) {
            // An online row gets seen 0 and an offline row gets -1. As a VarInt, -1 takes five
            // bytes on the wire.
            this(id, name, online, leader, "", online ? 0 : -1);
        }
        /**
         * Fields are encoded in declaration order. The name is capped at 32 characters and needs
         * at 64.
         */
        public static final StreamCodec<ByteBuf, Member> CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, Member::id,
                ByteBufCodecs.stringUtf8(32), Member::name,
                ByteBufCodecs.BOOL, Member::online,
                ByteBufCodecs.BOOL, Member::leader,
                ByteBufCodecs.stringUtf8(64), Member::needs,
                ByteBufCodecs.VAR_INT, Member::seen,
                Member::new);
    }

    public record Invite(int party, String from) {
        /**
         * Encodes the party id as a VarInt, then the sender name of at most 32 characters.
         */
        public static final StreamCodec<ByteBuf, Invite> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Invite::party,
                ByteBufCodecs.stringUtf8(32), Invite::from,
                Invite::new);
    }
}
