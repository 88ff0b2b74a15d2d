/*
 * Handles the fuel-shop requests a client sends from a station computer. send builds a Shop
 * payload, and the codec carries it to the server. register moves it onto the server thread, where
 * handle validates the computer and branches on the action code. Buying charges the player and
 * hands over whole lots of canisters, while refuelling fills the eligible ships found inside the
 * hangar box. The action codes, lot sizes and prices are shared with the client tab, which
 * displays them and sends these same codes.
 */
package com.melmelix.space.fuel;

import com.melmelix.MelmeLixMod;
import com.melmelix.space.station.Station;
import com.melmelix.space.station.StationComputers;
import com.melmelix.space.station.Upgrade;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * The station's fuel shop: sells oil canisters and empty canisters through a
 * station computer, and refuels the ships parked in the station hangar.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class StationFuel {
    /**
     * Action codes carried in Shop.action; any other value reaches the default branch and does
     * nothing.
     */
    public static final int BUY_OIL = 0, BUY_EMPTY = 1, REFUEL_HANGAR = 2;
    /**
     * One oil lot is LOT canisters for LOT_PRICE, and handle scales both by the clamped lot count,
     * so 4 lots give 8 canisters for 12.
     */
    public static final int LOT = 2, LOT_PRICE = 3;
    /**
     * Empty canisters scale the same way, so 3 lots give 12 canisters for 3.
     */
    public static final int EMPTY_LOT = 4, EMPTY_PRICE = 1;

    private StationFuel() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        var r = event.registrar("space_fuel_shop");
        // enqueueWork defers the handler so inventory and entity access run on the server thread;
        // a sender that is not a ServerPlayer is ignored.
        r.playToServer(Shop.TYPE, Shop.CODEC, (m, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer p) handle(p, m);
        }));
    }

    public static void send(net.minecraft.core.BlockPos computer, int action, int lots) {
        PacketDistributor.sendToServer(new Shop(computer, action, lots));
    }

    /**
     * The hangar interior is stored relative to the station plot, so it is shifted by the plot
     * origin into world coordinates; the server refuel and the client ship list both query this
     * same box.
     */
    public static net.minecraft.world.phys.AABB hangar(Station s) {
        return s.layout().hangarInterior().move(s.plotOrigin());
    }

    private static void handle(ServerPlayer p, Shop m) {
        // A null result means the computer failed validation for this player, and the request is
        // dropped without feedback.
        var s = StationComputers.validate(p, m.computer());
        if (s == null) return;
        // Clamps the client-sent count to 1..8, so 0 or a negative buys one lot and 20 buys eight.
        int lots = Math.max(1, Math.min(8, m.lots()));
        switch (m.action()) {
            case BUY_OIL -> buy(p, Oil.OIL_CANISTER.get(), LOT * lots, LOT_PRICE * lots);
            case BUY_EMPTY -> buy(p, Oil.EMPTY_CANISTER.get(), EMPTY_LOT * lots, EMPTY_PRICE * lots);
            case REFUEL_HANGAR -> {
                // The upgrade is checked again on the server, and without it the request ends
                // silently with no message.
                if (!s.has(Upgrade.HANGAR)) return;
                int n = 0;
                for (var ship : p.serverLevel().getEntitiesOfClass(
                        com.melmelix.space.ship.SpaceshipEntity.class, hangar(s))) {
                    // The conditions short-circuit, so fill only runs on owned, commandable ships
                    // that are not lifting; n counts only ships whose fill returned a positive
                    // amount, so ships that are already full are not counted.
                    if (ship.owner() != null && ship.mayCommand(p) && !ship.lifting()
                            && ShipFuel.fill(ship) > 0) n++;
                }
                // n is passed as the translation argument for both the filled and the none
                // message.
                p.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                        n > 0 ? "message.melmelix.fuel.hangar_filled"
                                : "message.melmelix.fuel.hangar_none", n)
                        .withStyle(net.minecraft.ChatFormatting.GOLD), true);
                if (n > 0) p.playNotifySound(net.minecraft.sounds.SoundEvents.BREWING_STAND_BREW,
                        net.minecraft.sounds.SoundSource.PLAYERS, 0.8F, 0.6F);
            }
            default -> {
            }
        }
    }

    /** Charges the price through MineBay (free in creative), then hands over
     *  the stack and drops whatever does not fit into the inventory. */
    private static void buy(ServerPlayer p, net.minecraft.world.item.Item item, int count, int price) {
        // In creative the spend call is skipped entirely; otherwise a failed spend shows the
        // shortfall message and returns before any item is created.
        if (!p.getAbilities().instabuild && !com.melmelix.ironman.lab.computer.MineBay.spend(p, price)) {
            p.displayClientMessage(net.minecraft.network.chat.Component
                    .translatable("message.melmelix.minebay.short"), true);
            p.playNotifySound(net.minecraft.sounds.SoundEvents.VILLAGER_NO,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.6F, 1.0F);
            return;
        }
        var stack = new net.minecraft.world.item.ItemStack(item, count);
        // add moves what fits out of the stack and shrinks it in place, so whatever is left in
        // stack is the overflow that gets dropped.
        p.getInventory().add(stack);
        if (!stack.isEmpty()) p.drop(stack, false);
        p.playNotifySound(net.minecraft.sounds.SoundEvents.VILLAGER_YES,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.5F, 1.3F);
        p.playNotifySound(net.minecraft.sounds.SoundEvents.EXPERIENCE_ORB_PICKUP,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.4F, 1.2F);
    }

    public record Shop(net.minecraft.core.BlockPos computer, int action, int lots) implements CustomPacketPayload {
        public static final Type<Shop> TYPE = new Type<>(MelmeLixMod.id("space_fuel_shop"));
        /**
         * Writes the position, action and lots in that order, and the reader must use the same
         * order, or the fields decode into the wrong slots.
         */
        public static final StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, Shop> CODEC =
                StreamCodec.of((buf, m) -> {
                    buf.writeBlockPos(m.computer);
                    buf.writeVarInt(m.action);
                    buf.writeVarInt(m.lots);
                }, buf -> new Shop(buf.readBlockPos(), buf.readVarInt(), buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
