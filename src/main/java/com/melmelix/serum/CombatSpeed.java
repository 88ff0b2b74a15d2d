package com.melmelix.serum;

import com.melmelix.MelmeLixMod;
import com.melmelix.serum.mastery.SerumMastery;

import java.util.function.IntConsumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The Super Soldier's combat-speed dial: <b>0–100%, in steps of ten</b>, scaling the combat-stance
 * boost.
 *
 * {@link #scale(Player)} maps the value to a factor (= value÷100). {@link #clamp(int)} snaps
 * anything to a multiple of ten in 0–100.
 *
 * Server value lives in the {@link SerumMastery#COMBAT_SPEED} attachment, set via
 * {@link SetPayload} and pushed to the client via {@link SyncPayload}.
 */
public final class CombatSpeed {
    private CombatSpeed() {}

    public static final int STEP = 10;
    public static final int MAX = 100;

    /** Combat-speed value in [0, 100], a multiple of ten; 100 when unset. */
    public static int percent(Player p) {
        Integer v = p.getData(SerumMastery.COMBAT_SPEED);
        // An unset attachment reads as full speed, and a stored value is clamped again in case it
        // was written without passing through set.
        return v == null ? MAX : clamp(v);
    }

    /** The scale to apply: {@link #percent} ÷ 100, in [0.0, 1.0]. */
    public static double scale(Player p) {
        // Example: a dial of 70 gives 0.7; the result never leaves [0.0, 1.0] because percent is
        // already clamped.
        return percent(p) / 100.0;
    }

    /** Snap to the nearest multiple of ten and bound to [0, 100]. */
    public static int clamp(int pct) {
        // Rounds half up on the tenths before bounding, so 44 gives 40, 45 gives 50, -7 gives 0
        // and 250 gives 100. Values from the network are not trusted to be in range.
        return Math.max(0, Math.min(MAX, Math.round(pct / (float) STEP) * STEP));
    }

    /** Server attachment write, clamped. */
    static void set(ServerPlayer p, int pct) {
        // Package-private so only the SetPayload handler in this class writes the attachment,
        // always clamped.
        p.setData(SerumMastery.COMBAT_SPEED, clamp(pct));
    }

    /** Client → server: set the dial. */
    public record SetPayload(int pct) implements CustomPacketPayload {
        public static final Type<SetPayload> TYPE =
                new Type<>(MelmeLixMod.id("serum_combat_speed_set"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SetPayload> CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, SetPayload::pct, SetPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server → client: push the current value on login so the UI shows it. */
    public record SyncPayload(int pct) implements CustomPacketPayload {
        public static final Type<SyncPayload> TYPE =
                new Type<>(MelmeLixMod.id("serum_combat_speed_sync"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SyncPayload> CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, SyncPayload::pct, SyncPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client hook for {@link SyncPayload}; a no-op unless replaced. */
    public static IntConsumer client = pct -> {};

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
    public static final class Net {
        private Net() {}

        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            // The registrar version string must match on both sides for the payloads to be
            // accepted.
            PayloadRegistrar r = event.registrar("serumcombatspeed1");
            // The handler runs on the network thread; enqueueWork moves the attachment write onto
            // the main server thread.
            r.playToServer(SetPayload.TYPE, SetPayload.CODEC, (SetPayload payload, IPayloadContext ctx) -> ctx.enqueueWork(() -> {
                // Only a server player has the attachment to write; anything else is ignored.
                if (ctx.player() instanceof ServerPlayer sp) {
                    CombatSpeed.set(sp, payload.pct());
                }
            }));
            // Runs on the client main thread and hands the raw value to whatever hook replaced
            // client.
            r.playToClient(SyncPayload.TYPE, SyncPayload.CODEC, (SyncPayload payload, IPayloadContext ctx) -> ctx.enqueueWork(() ->
                    CombatSpeed.client.accept(payload.pct())));
        }
    }

    /** Push the value to a player when they join, so a re-joining client shows the right dial. */
    @EventBusSubscriber(modid = "melmelix")
    public static final class Events {
        private Events() {}

        @SubscribeEvent
        public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
            if (event.getEntity() instanceof ServerPlayer sp) {
                // Sends the clamped value, so an unset attachment is shown as 100.
                PacketDistributor.sendToPlayer(sp, new SyncPayload(percent(sp)));
            }
        }
    }
}
