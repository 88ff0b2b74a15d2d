/*
 * Registers one server-to-client payload, State, which carries an entity network id, the open flag
 * and a snap flag. The handler uses enqueueWork to move the work onto the main thread and passes
 * the payload to clientReceive. By default clientReceive discards it; client setup replaces it
 * with FaceplateClient::receive.
 */
package com.melmelix.ironman.suitfx.mask;

import com.melmelix.MelmeLixMod;

import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(
   modid = "melmelix",
   bus = EventBusSubscriber.Bus.MOD
)
public final class FaceplateNetwork {
   public static Consumer<State> clientReceive = (s) -> {
   };

   private FaceplateNetwork() {
   }

   @SubscribeEvent
   public static void register(RegisterPayloadHandlersEvent event) {
      // The registrar is created with the version string "suitmask1".
      PayloadRegistrar registrar = event.registrar("suitmask1");
      registrar.playToClient(State.TYPE, State.CODEC, (payload, context) -> {
         context.enqueueWork(() -> {
            clientReceive.accept(payload);
         });
      });
   }

   public record State(int entityId, boolean open, boolean snap) implements CustomPacketPayload {
      public static final CustomPacketPayload.Type<State> TYPE = new CustomPacketPayload.Type<>(MelmeLixMod.id("suit_faceplate"));
      /**
       * Fields are written as a varint id followed by two booleans, and read back in the same
       * order into the record constructor.
       */
      public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.composite(ByteBufCodecs.VAR_INT, State::entityId, ByteBufCodecs.BOOL, State::open, ByteBufCodecs.BOOL, State::snap, State::new);

      @Override
      public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
         return TYPE;
      }
   }
}
