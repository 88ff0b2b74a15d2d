package com.melmelix.ironman.lab.computer;

import com.melmelix.ironman.lab.LabProgress;
import com.melmelix.ironman.workshop.Workshop;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server side of the lab computer's desk: sends the desk state to the client and carries out the
 * desk's actions, re-checking reach, power and progress for each one.
 */
public final class LabDesktop {
    private LabDesktop() {}

    public static final int ACTION_REFRESH = 0, ACTION_CRAFT = 1, ACTION_PRINT = 2,
            ACTION_BUY = 3, ACTION_CLAIM = 4,
            ACTION_STAND = 5;

    public record Cost(java.util.function.Supplier<net.minecraft.world.item.Item> item, int count) {}

    /** The gantry recipe's item costs. */
    public static final java.util.List<Cost> GANTRY_COST = java.util.List.of(
            new Cost(() -> Items.IRON_INGOT, 48),
            new Cost(() -> Items.GOLD_INGOT, 24),
            new Cost(LabComputerRegistry.TITANIUM_INGOT::get, 16),
            new Cost(LabComputerRegistry.ELECTRONIC_CHIP::get, 12),
            new Cost(Workshop.COPPER_WIRING::get, 8),
            new Cost(() -> Items.REDSTONE, 4));

    /** Total of {@code item} in {@code inv}. */
    public static int have(net.minecraft.world.entity.player.Inventory inv, net.minecraft.world.item.Item item) {
        int n = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(item)) n += s.getCount();
        }
        return n;
    }

    /** Players whose last opened desk is a mirage desk, with that desk's position. */
    private static final java.util.Map<java.util.UUID, BlockPos> MIRAGE_DESK = new java.util.HashMap<>();

    /** True while the player's mirage desk is still a mirage block within 16 blocks; stale entries are dropped. */
    public static boolean atMirageDesk(ServerPlayer player) {
        // A player with no entry was never at a mirage desk, or was already cleared.
        BlockPos pos = MIRAGE_DESK.get(player.getUUID());
        if (pos == null) return false;
        if (!com.melmelix.ability.stone.reality.mirage.Mirage.isMirageBlock(player.serverLevel(), pos)
                || player.distanceToSqr(pos.getCenter()) > 256) {
            MIRAGE_DESK.remove(player.getUUID());
            return false;
        }
        return true;
    }

    /** Tell {@code player} the desk's state (powered, progress flags, balance, printing) — opening it if asked. */
    public static void sendState(ServerPlayer player, BlockPos pos, boolean open) {
        if (open) {
            // Only opening updates the entry, so refreshes while the desk is open keep the desk it
            // was opened at.
            if (com.melmelix.ability.stone.reality.mirage.Mirage.isMirageBlock(player.serverLevel(), pos)) {
                MIRAGE_DESK.put(player.getUUID(), pos.immutable());
            } else {
                MIRAGE_DESK.remove(player.getUUID());
            }
        }
        boolean powered = LabComputers.powered(player.serverLevel(), pos);
        boolean printing = player.serverLevel().getBlockEntity(pos) instanceof LabComputerBlockEntity be && be.printing();
        PacketDistributor.sendToPlayer(player, new LabStatePayload(
                pos, open, powered, LabProgress.flags(player), MineBay.balance(player), printing), new CustomPacketPayload[0]);
    }

    static void handle(ServerPlayer player, LabActionPayload p) {
        // Standing up comes before the reach and power checks, so a player can always leave the
        // seat.
        if (p.action() == ACTION_STAND) { LabComputers.standUp(player); return; }
        BlockPos pos = p.pos();
        // Every action rechecks reach, loading and spectator mode on the server, because the
        // payload's position is taken as sent.
        if (player.isSpectator() || player.distanceToSqr(pos.getCenter()) > LabComputers.REACH * LabComputers.REACH
                || !player.serverLevel().isLoaded(pos)) return;
        // The desk only acts while powered.
        if (!LabComputers.powered(player.serverLevel(), pos)) {
            // The state is resent even when unpowered, so the client's display drops its powered
            // state.
            sendState(player, pos, false);
            return;
        }
        // A mirage twin answers with hollow actions.
        if (com.melmelix.ability.stone.reality.mirage.Mirage.isMirageBlock(player.serverLevel(), pos)) {
            mirage(player, pos, p);
            sendState(player, pos, false);
            return;
        }
        switch (p.action()) {
            case ACTION_CRAFT -> craft(player);
            case ACTION_PRINT -> print(player, pos);
            case ACTION_BUY -> MineBay.buy(player, p.arg(), p.arg2());
            case ACTION_CLAIM -> MineBay.claimNewUser(player);
            // Unknown action codes, including refresh, only resend the state below.
            default -> {}
        }
        sendState(player, pos, false);
    }

    /**
     * A mirage desk: crafting only plays its messages and sounds, printing runs as usual, buying
     * delivers nothing and the package claim grants nothing.
     */
    private static void mirage(ServerPlayer player, BlockPos pos, LabActionPayload p) {
        switch (p.action()) {
            case ACTION_CRAFT -> {
                LabComputers.say(player, "message.melmelix.lab_desktop.designed");
                player.playNotifySound(net.minecraft.sounds.SoundEvents.SMITHING_TABLE_USE,
                        net.minecraft.sounds.SoundSource.BLOCKS, 0.7f, 1.2f);
                player.playNotifySound(net.minecraft.sounds.SoundEvents.NOTE_BLOCK_CHIME.value(),
                        net.minecraft.sounds.SoundSource.BLOCKS, 0.6f, 1.6f);
            }

            case ACTION_PRINT -> {
                if (player.serverLevel().getBlockEntity(pos)
                        instanceof LabComputerBlockEntity be) {
                    // Break leaves the switch; printing runs for real on a mirage desk.
                    if (be.printing()) { LabComputers.say(player, "message.melmelix.lab_desktop.printer_busy"); break; }
                    print(player, pos);
                }
            }
            case ACTION_BUY -> MineBay.buyNothing(player, p.arg(), p.arg2());

            case ACTION_CLAIM -> {
                // Flag 16 is only read here to pick the message; nothing is marked or granted.
                if (LabProgress.has(player, 16)) {
                    LabComputers.say(player, "message.melmelix.minebay.claimed_already");
                } else {
                    LabComputers.say(player, "message.melmelix.minebay.package");
                    player.playNotifySound(net.minecraft.sounds.SoundEvents.PLAYER_LEVELUP,
                            net.minecraft.sounds.SoundSource.PLAYERS, 0.5f, 1.4f);
                }
            }
            default -> {}
        }
    }

    // ---- Craft --------------------------------------------------------------------------------

    /** Marks the design step done (once) and plays its sounds. */
    private static void craft(ServerPlayer player) {
        // Returns without a message when the design is already done, so repeat crafts are silent.
        if (LabProgress.has(player, 32)) {
            return;
        }
        LabProgress.mark(player, 32);
        LabComputers.say(player, "message.melmelix.lab_desktop.designed");
        player.playNotifySound(net.minecraft.sounds.SoundEvents.SMITHING_TABLE_USE,
                net.minecraft.sounds.SoundSource.BLOCKS, 0.7f, 1.2f);
        player.playNotifySound(net.minecraft.sounds.SoundEvents.NOTE_BLOCK_CHIME.value(),
                net.minecraft.sounds.SoundSource.BLOCKS, 0.6f, 1.6f);
    }

    // ---- Print --------------------------------------------------------------------------------

    /**
     * Starts a print once the design step is done. A reprint costs one paper outside creative,
     * taken only after the printer accepted the job.
     */
    private static void print(ServerPlayer player, BlockPos pos) {
        // Without the design flag the print request is ignored with no message.
        if (!LabProgress.has(player, 32)) {
            return;
        }
        if (player.serverLevel().getBlockEntity(pos)
                instanceof LabComputerBlockEntity be) {
            if (be.printing()) {
                LabComputers.say(player, "message.melmelix.lab_desktop.printer_busy");
                return;
            }
            // Flag 64 marks a print already done, so only later prints cost paper.
            boolean reprint = LabProgress.has(player, 64);
            net.minecraft.world.entity.player.Inventory inv = player.getInventory();
            // Paper is checked before startPrint so a player without paper never starts a job.
            if (reprint && have(inv, Items.PAPER) < 1 && !player.getAbilities().instabuild) {
                LabComputers.say(player, "message.melmelix.lab_desktop.needs_paper");
                return;
            }
            if (!be.startPrint(player)) return;
            if (reprint && !player.getAbilities().instabuild) {
                for (int i = 0; i < inv.getContainerSize(); i++) {
                    // Only one paper is removed, from the first slot holding it.
                    if (inv.getItem(i).is(Items.PAPER)) { inv.getItem(i).shrink(1); break; }
                }
                // The inventory is marked changed so the reduced stack gets saved and synced.
                inv.setChanged();
            }
            LabComputers.say(player, "message.melmelix.lab_desktop.printing");
        }
    }

}
