/*
 * Tests that the mod loads into the host and that its world options and network payloads behave.
 * Loading is checked through the mod object, one registered item, one payload entry and the
 * command root. Option changes are sent with PacketDistributor.sendToServer and read back through
 * ModOptions. Each option test reads the current value first and either sets it back or expects it
 * unchanged, so the shared server keeps its setting for later tests. The payload codecs are
 * checked by encoding each payload into a buffer and decoding it again.
 */
package com.melmelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import com.melmelix.network.PartyActionPayload;
import com.melmelix.network.SetWorldOptionPayload;
import com.melmelix.network.UseAbilityPayload;
import com.melmelix.options.ModOptions;
import io.netty.buffer.Unpooled;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.Test;

/** The mod joining its host (job 1) and its options (job 2), with the payload codecs. */
class LoadAndOptionsTest {

    @Test
    void job01_hostConstructsTheModAndItsRegistersAndPayloadsAreJoined() {
        assertTrue(Host.get().modObjects.stream().anyMatch(o -> o instanceof MelmeLixMod));
        assertTrue(BuiltInRegistries.ITEM.containsKey(MelmeLixMod.id("infinity_gauntlet")));
        // The payload's registration is looked up by its type id; a non-null entry shows the
        // payload was joined.
        assertNotNull(PayloadRegistrar.entry(UseAbilityPayload.TYPE.id()));
        assertNotNull(Host.server().getCommands().getDispatcher().getRoot().getChild("melmelix"));
    }

    @Test
    void job02_anOperatorSetsAWorldOptionFromTheOptionsScreen() {
        // The option is flipped to the opposite of its current value so the change shows whichever
        // way it starts, and the finally sends the original back.
        boolean before = ModOptions.POWERSTONE_DESTRUCTIVE.get(Host.server());
        try {
            PacketDistributor.sendToServer(new SetWorldOptionPayload("powerstone_destructive",
                    String.valueOf(!before), true));
            assertEquals(!before, ModOptions.POWERSTONE_DESTRUCTIVE.get(Host.server()));
        } finally {
            PacketDistributor.sendToServer(new SetWorldOptionPayload("powerstone_destructive",
                    String.valueOf(before), true));
        }
    }

    // ---- the rules

    @Test
    void worldOptionsAreDeniedToNonOperatorsAndLeftUnchanged() {
        boolean before = ModOptions.POWERSTONE_DESTRUCTIVE.get(Host.server());
        // The player is deopped only for this one send; op is restored in the finally so later
        // operator tests still pass.
        Host.server().getPlayerList().deop(Host.player().getGameProfile());
        String out;
        try {
            out = Host.capture(() -> PacketDistributor.sendToServer(new SetWorldOptionPayload(
                    "powerstone_destructive", String.valueOf(!before), true)));
        } finally {
            Host.server().getPlayerList().op(Host.player().getGameProfile());
        }
        assertTrue(out.contains("message.melmelix.options.denied"), out);
        // The denied send must leave the value exactly as read before.
        assertEquals(before, ModOptions.POWERSTONE_DESTRUCTIVE.get(Host.server()));
    }

    @Test
    void worldOptionTextThatDoesNotParseIsDropped() {
        boolean before = ModOptions.POWERSTONE_DESTRUCTIVE.get(Host.server());
        // "maybe" is neither "true" nor "false", so the option must keep its value.
        PacketDistributor.sendToServer(new SetWorldOptionPayload("powerstone_destructive", "maybe", true));
        assertEquals(before, ModOptions.POWERSTONE_DESTRUCTIVE.get(Host.server()));
    }

    /**
     * Encodes into a fresh buffer that carries the server's registry access, then decodes it back.
     * The buffer must be fully read, so a codec that writes more than it reads fails here even if
     * equals passes.
     */
    private static <T> T roundTrip(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, T value) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(),
                Host.server().registryAccess());
        codec.encode(buf, value);
        T back = codec.decode(buf);
        assertEquals(0, buf.readableBytes(), "bytes left after decoding " + value);
        return back;
    }

    @Test
    void payloadCodecsCarryEveryFieldInOrder() {
        UseAbilityPayload use = new UseAbilityPayload(300);
        assertEquals(use, roundTrip(UseAbilityPayload.CODEC, use));
        // -7 checks that a negative int survives the round trip, and a random UUID checks a full
        // 128-bit value.
        PartyActionPayload party = new PartyActionPayload(PartyActionPayload.COLOUR, UUID.randomUUID(), -7);
        assertEquals(party, roundTrip(PartyActionPayload.CODEC, party));
        SetWorldOptionPayload set = new SetWorldOptionPayload("story_mode", "false", true);
        assertEquals(set, roundTrip(SetWorldOptionPayload.CODEC, set));
    }
}
