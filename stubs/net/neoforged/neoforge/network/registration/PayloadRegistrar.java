// Stand-in for the host's PayloadRegistrar: only the members this mod calls.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Keeps each payload type's handlers; PacketDistributor looks them up to hand payloads over. */
public class PayloadRegistrar {
    /** A registered payload type: its codec and the handler of each side (null when it cannot go there). */
    public record Entry(CustomPacketPayload.Type<?> type, StreamCodec<?, ?> codec, String version,
            IPayloadHandler<?> toClient, IPayloadHandler<?> toServer) {
    }

    private static final Map<ResourceLocation, Entry> ENTRIES = new ConcurrentHashMap<>();

    private final String version;
    private boolean optional;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    public PayloadRegistrar optional() {
        PayloadRegistrar copy = new PayloadRegistrar(version);
        copy.optional = true;
        return copy;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(type, codec, handler, null);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(type, codec, null, handler);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(type, codec, handler, handler);
    }

    private PayloadRegistrar add(CustomPacketPayload.Type<?> type, StreamCodec<?, ?> codec,
            IPayloadHandler<?> toClient, IPayloadHandler<?> toServer) {
        Entry e = new Entry(type, codec, version, toClient, toServer);
        Entry old = ENTRIES.put(type.id(), e);
        // The same codec again is the launcher loading the mod a second time in one process.
        if (old != null && old.codec() != codec) {
            throw new IllegalArgumentException("Payload " + type.id() + " is already registered");
        }
        return this;
    }

    public boolean isOptional() {
        return optional;
    }

    /** The entry registered for a payload type id, or null. */
    public static Entry entry(ResourceLocation id) {
        return ENTRIES.get(id);
    }

    /** Every registered payload type (for the launcher's report). */
    public static Map<ResourceLocation, Entry> entries() {
        return Map.copyOf(ENTRIES);
    }
}
