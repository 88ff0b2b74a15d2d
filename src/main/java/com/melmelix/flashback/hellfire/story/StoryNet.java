/*
 * Carries two story messages from server to client: a scene mood and a devil countdown. Server
 * code calls mood or devil for one player, which sends a record payload holding one varint. The
 * handlers registered here run each write through enqueueWork, then store the received values in
 * the static volatile fields below for client code to read.
 */
package com.melmelix.flashback.hellfire.story;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class StoryNet {
  private StoryNet() {}

  /// Scene mood sent to the client.
  public static final int AUTO = 0, DUSK = 1, NIGHT = 2, MORNING = 3,
      STORM = 4, GOLDEN = 5, STADIUM = 6;
  /**
   * Holds one of the mood constants above; it stays 0 (AUTO) until the first Mood packet arrives.
   */
  public static volatile int clientMood;

  /// Devil countdown on the client: when it arrived (wall clock ms) and its
  /// length in ms.
  public static volatile long clientDevilAt;
  public static volatile long clientDevilMs;

  /// Sends only to players with a live connection.
  public static void devil(ServerPlayer p, int ticks) {
    if (p != null && p.connection != null) {
      PacketDistributor.sendToPlayer(p, new Devil(ticks));
    }
  }

  public static void mood(ServerPlayer p, int mood) {
    if (p != null && p.connection != null) {
      PacketDistributor.sendToPlayer(p, new Mood(mood));
    }
  }

  @SubscribeEvent
  public static void register(RegisterPayloadHandlersEvent event) {
    PayloadRegistrar r = event.registrar("hf_story_1");
    r.playToClient(Mood.TYPE, Mood.CODEC, (m, ctx) -> ctx.enqueueWork(() -> clientMood = m.mood()));
    r.playToClient(Devil.TYPE, Devil.CODEC, (m, ctx) -> ctx.enqueueWork(() -> {
      // At 50 ms per game tick, a countdown of 100 ticks becomes 5000 ms.
      clientDevilMs = m.ticks() * 50L;
      // Stamped on receipt, so the countdown is measured from local arrival rather than from when
      // the server sent it.
      clientDevilAt = System.currentTimeMillis();
    }));
  }

  public record Mood(int mood) implements CustomPacketPayload {
    public static final Type<Mood> TYPE = new Type<>(MelmeLixMod.id("hf_story_mood"));
    /**
     * Encoder and decoder each handle exactly one varint, so a change to one side must be mirrored
     * in the other.
     */
    public static final StreamCodec<FriendlyByteBuf, Mood> CODEC = StreamCodec.of(
        (buf, m) -> buf.writeVarInt(m.mood),
        buf -> new Mood(buf.readVarInt()));
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
  }

  public record Devil(int ticks) implements CustomPacketPayload {
    public static final Type<Devil> TYPE = new Type<>(MelmeLixMod.id("hf_story_devil"));
    public static final StreamCodec<FriendlyByteBuf, Devil> CODEC = StreamCodec.of(
        (buf, m) -> buf.writeVarInt(m.ticks),
        buf -> new Devil(buf.readVarInt()));
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
  }
}
