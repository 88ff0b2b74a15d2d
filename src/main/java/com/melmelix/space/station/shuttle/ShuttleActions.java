/*
 * Handles the action requests sent from the shuttle screen. handle first checks each request
 * against the server's own view of its source: the ground lab computer for source 0, or the
 * station computer for source 1. It then routes the action number to printing, recall, the
 * transport beam or departure, and finally resends the screen state. print charges paper and
 * SHUTTLE_COST only after the lab computer has accepted the print job.
 */
package com.melmelix.space.station.shuttle;

import com.melmelix.ability.stone.reality.mirage.Mirage;
import com.melmelix.ironman.lab.computer.LabComputerBlockEntity;
import com.melmelix.ironman.lab.computer.LabComputerRegistry;
import com.melmelix.ironman.lab.computer.LabComputers;
import com.melmelix.ironman.lab.computer.LabDesktop;
import com.melmelix.ironman.workshop.Workshop;
import com.melmelix.space.fuel.Oil;
import com.melmelix.space.station.StationComputers;
import com.melmelix.space.station.StationNetwork;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Server handler for the shuttle screen's actions ({@link ShuttleNet.Action}). Every request is
 * checked against the server's own view: distance to the computer, the Mirage, station access
 * and power. Results are reported to the player in chat.
 */
public final class ShuttleActions {
    /** Materials for printing a shuttle blueprint. */
    public static final List<LabDesktop.Cost> SHUTTLE_COST =
            List.of(new LabDesktop.Cost(() -> Items.IRON_INGOT, 24),
                    new LabDesktop.Cost(LabComputerRegistry.TITANIUM_INGOT::get, 12),
                    new LabDesktop.Cost(LabComputerRegistry.ELECTRONIC_CHIP::get, 6),
                    new LabDesktop.Cost(Workshop.COPPER_WIRING::get, 6),
                    new LabDesktop.Cost(Oil.OIL_CANISTER::get, 2));

    private ShuttleActions() {
    }

    /**
     * Spectator requests are dropped without a screen refresh. Ground requests that fail the
     * loaded, reach or Mirage checks, and station requests that fail validation, also get no
     * refresh, because they return before the final send.
     */
    static void handle(ServerPlayer player, ShuttleNet.Action request) {
        if (player.isSpectator()) {
            return;
        }
        BlockPos pos = request.pos();

        if (request.source() == 0) {
            // The ground computer: loaded, in reach, and not a Mirage block.
            ServerLevel level = player.serverLevel();
            // 64 is a squared distance, so the player must stand within 8 blocks of the computer's
            // centre.
            if (!level.isLoaded(pos)
                    || player.distanceToSqr(pos.getCenter()) > 64D
                    || Mirage.isMirageBlock(level, pos)) {
                return;
            }
            // Action 0 passes the checks above but runs nothing here, so its only effect is the
            // screen refresh at the end.
            if (request.action() != 0) {
                // Every action needs station access and a powered computer.
                if (!StationAccess.has(player)) {
                    ShuttleFlights.say(player, "message.melmelix.shuttle.no_access", ChatFormatting.RED);
                } else if (!LabComputers.powered(level, pos)) {
                    ShuttleFlights.say(player, "message.melmelix.shuttle.no_power", ChatFormatting.RED);
                } else {
                    // The computer is recorded for the player before the chosen action runs, even
                    // if that action then stops early, as print can.
                    ShuttleHangar.noteComputer(player, pos);
                    switch (request.action()) {
                        case 1 -> print(player, level, pos);
                        case 2 -> ShuttleFlights.recall(player, pos);
                        case 3 -> TransportBeam.up(player);
                        default -> {
                        }
                    }
                }
            }
        } else if (request.source() == 1) {
            // The station computer, validated against its actual position.
            if (StationComputers.validate(player, pos) == null) {
                return;
            }
            // The station side has no print (action 1 falls to default) but adds unlock and
            // depart. Its recall passes no computer position.
            switch (request.action()) {
                case 2 -> ShuttleFlights.recall(player, null);
                case 3 -> TransportBeam.down(player);
                case 4 -> TransportBeam.unlock(player);
                case 5 -> ShuttleFlights.departStation(player);
                default -> {
                }
            }
        }
        // Refresh the screen unless the action disconnected the player.
        if (!player.hasDisconnected()) {
            ShuttleNet.send(player);
        }
    }

    /** Print a shuttle blueprint on the lab computer at {@code pos}, charging paper and materials. */
    private static void print(ServerPlayer player, ServerLevel level, BlockPos pos) {
        // A position without a lab computer block entity ends the request silently.
        if (!(level.getBlockEntity(pos) instanceof LabComputerBlockEntity computer)) {
            return;
        }
        if (ShuttleHangar.has(player)) {
            ShuttleFlights.say(player, "message.melmelix.shuttle.have_one", ChatFormatting.RED);
            return;
        }
        if (computer.printing()) {
            ShuttleFlights.say(player, "message.melmelix.lab_desktop.printer_busy", ChatFormatting.GRAY);
            return;
        }
        Inventory inv = player.getInventory();
        // Creative players skip the paper check and the paper charge, but SHUTTLE_COST is still
        // checked and taken through StationNetwork.
        boolean free = player.getAbilities().instabuild;
        if (!free && LabDesktop.have(inv, Items.PAPER) < 1) {
            ShuttleFlights.say(player, "message.melmelix.shuttle.needs_paper", ChatFormatting.GRAY);
            return;
        }
        if (!StationNetwork.afford(player, SHUTTLE_COST)) {
            ShuttleFlights.say(player, "message.melmelix.station.materials", ChatFormatting.RED);
            return;
        }
        ItemStack photo = new ItemStack(ShuttleRegistry.BLUEPRINT.get());
        // Materials and paper are taken only after the printer accepts the job. If startPrint
        // refuses, nothing is charged and no message is sent.
        if (!computer.startPrint(player, photo)) {
            return;
        }
        StationNetwork.take(player, SHUTTLE_COST);
        if (!free) {
            // One sheet is removed, from the first inventory slot that holds paper.
            for (int i = 0; i < inv.getContainerSize(); i++) {
                if (inv.getItem(i).is(Items.PAPER)) {
                    inv.getItem(i).shrink(1);
                    break;
                }
            }
            inv.setChanged();
        }
        player.displayClientMessage(Component.translatable(
                "message.melmelix.shuttle.printing", photo.getHoverName())
                .withStyle(ChatFormatting.GRAY), false);
    }
}
