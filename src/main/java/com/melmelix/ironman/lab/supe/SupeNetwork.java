/*
 * Runs the lab computer's supe-machine page over the network. The server answers each client
 * Action with a fresh State push. register wires both payload types: State pushes go to the
 * replaceable clientState sink, and Actions go to handle. handle validates the sender and the
 * computer position, dispatches to print or activate, and then replies through send. send builds
 * one Program per registered machine from the nearest formed instance and its power state. The
 * other server calls read the level and the computer's block entity.
 */
package com.melmelix.ironman.lab.supe;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Listens on the mod bus, so register runs once, when NeoForge collects payload handlers at
 * startup.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class SupeNetwork {

    private SupeNetwork() {}

    /**
     * Client-side sink for state pushes; a no-op until the client replaces it.
     */
    public static java.util.function.Consumer<SupePayloads.State> clientState = s -> {};

    private static final org.slf4j.Logger LOGGER = com.mojang.logging.LogUtils.getLogger();

    /** Player-facing reason for a rejected lab-computer action (action-bar, server-side). */
    private static void say(net.minecraft.server.level.ServerPlayer player, String key) {
        player.displayClientMessage(net.minecraft.network.chat.Component.translatable(key)
                .withStyle(net.minecraft.ChatFormatting.GRAY), true);
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // The argument is the protocol version that NeoForge compares between client and server
        // for every payload registered through this registrar.
        PayloadRegistrar registrar = event.registrar("supemachines1");
        // enqueueWork hands the payload from the network thread to the main thread, so clientState
        // and world access never run concurrently with the game tick.
        registrar.playToClient(SupePayloads.State.TYPE, SupePayloads.State.CODEC, (payload, context) ->
                context.enqueueWork(() -> clientState.accept(payload)));
        registrar.playToServer(SupePayloads.Action.TYPE, SupePayloads.Action.CODEC, (payload, context) ->
                context.enqueueWork(() -> {
                    // Only a ServerPlayer reaches handle, so a context without a server-side
                    // player does nothing.
                    Player player = context.player();
                    if (player instanceof ServerPlayer serverPlayer) handle(serverPlayer, payload);
                }));
    }

    // ----- server ----------------------------------------------------------------------------

    private static void handle(ServerPlayer player, SupePayloads.Action action) {
        // The position arrives from the client, so the checks below guard every later world lookup
        // against it.
        BlockPos pos = action.pos();
        ServerLevel level = player.serverLevel();
        // A squared distance of 64 is 8 blocks from the block centre; for example, a player 9
        // blocks away gives 81 > 64. These early returns skip the final send, so the client gets
        // no repaint.
        if (player.isSpectator() || !level.isLoaded(pos)
                || player.distanceToSqr(pos.getCenter()) > 64) return;
        // Without power at the computer there is no status, no printing and no activating.
        if (!com.melmelix.ironman.lab.computer.LabComputers.powered(level, pos)) return;
        // An unknown id gives null, which skips any action but still ends in a push.
        SupeMachine machine = SupeMachines.get(action.id());
        if (machine != null && machine.unlocked(player)
                && !com.melmelix.ability.stone.reality.mirage.Mirage.isMirageBlock(level, pos)) {
            // Any action value other than PRINT or ACTIVATE, REFRESH included, reaches the default
            // branch and only refreshes.
            switch (action.action()) {
                case SupePayloads.Action.PRINT -> print(player, pos, machine);
                case SupePayloads.Action.ACTIVATE -> activate(player, pos, machine);
                default -> { /* REFRESH is just the push below */ }
            }
        }
        // Always answer with a fresh push, so every request ends in a repaint.
        send(player, pos);
    }

    /** Push the full program list for {@code pos} to one player. */
    public static void send(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        List<SupePayloads.Program> out = new ArrayList<>();
        // Used as the displayed power state when no formed machine is nearby.
        boolean computerPowered = SupeMachines.powered(level, pos);
        for (SupeMachine machine : SupeMachines.all()) {
            // A locked machine is sent with its id only, with no status lines and no search for a
            // formed instance.
            if (!machine.unlocked(player)) {
                out.add(SupePayloads.Program.locked(machine.id()));
                continue;
            }
            // Finds the closest formed instance within 48 blocks of the computer, or null if there
            // is none; activate repeats the same search with the same radius.
            SupeFormed formed = SupeMachines.nearest(level, machine, pos, 48.0);

            // The server builds the status lines shown to the player.
            List<Component> lines = new ArrayList<>();
            // With a machine found, power is read at its origin, not at the computer.
            boolean powered = formed == null ? computerPowered : SupeMachines.powered(level, formed.origin());
            if (formed == null) {
                lines.add(Component.translatable("gui.melmelix.supe.none_near", machine.name())
                        .withStyle(ChatFormatting.GOLD));
            } else if (machine.needsPower() && !powered) {
                lines.add(Component.translatable("gui.melmelix.supe.no_power")
                        .withStyle(ChatFormatting.RED));
            } else {
                // Rounded straight-line distance: a distSqr of 50 gives sqrt ≈ 7.07, which becomes
                // 7.
                int dist = (int) Math.round(Math.sqrt(formed.origin().distSqr(pos)));
                lines.add(Component.translatable("gui.melmelix.supe.online",
                                machine.name(), dist)
                        .withStyle(ChatFormatting.DARK_GREEN));
            }
            // The machine's own lines are appended after the single headline line chosen above.
            try {
                lines.addAll(machine.status(player, formed));
            } catch (RuntimeException e) {
                // A buggy status must never take the whole push down with it.
                LOGGER.warn("Supe machine {} status failed", machine.id(), e);
            }
            // Activation is offered only when a formed machine exists, has power if it needs it,
            // and the machine itself agrees.
            boolean can = formed != null && (!machine.needsPower() || powered)
                    && machine.canActivate(player, formed);
            // Status is cut to 16 lines because the LINES codec rejects longer lists; a missing
            // machine is sent with distance 0, origin ZERO and rotation 0.
            out.add(new SupePayloads.Program(machine.id(), formed != null,
                    formed == null ? 0 : (int) Math.round(Math.sqrt(formed.origin().distSqr(pos))),
                    formed == null ? BlockPos.ZERO : formed.origin(),
                    formed == null ? 0 : formed.rot(), powered, can,
                    lines.size() > 16
                            ? lines.subList(0, 16) : lines,
                    false));
        }
        // The printing flag is false whenever the block at pos is not a lab computer.
        boolean printing = level.getBlockEntity(pos) instanceof com.melmelix.ironman.lab.computer.LabComputerBlockEntity self
                && self.printing();
        PacketDistributor.sendToPlayer(player, new SupePayloads.State(pos,
                printing,
                out));
    }

    /**
     * Prints a blueprint for the machine at the lab computer's printer, charging one paper unless
     * the player is in creative.
     */
    private static void print(ServerPlayer player, BlockPos pos, SupeMachine machine) {
        // Without a lab computer block entity the request is dropped with no message.
        if (!(player.serverLevel().getBlockEntity(pos) instanceof com.melmelix.ironman.lab.computer.LabComputerBlockEntity self)) {
            return;
        }
        // The printer handles one job at a time.
        if (self.printing()) {
            say(player, "message.melmelix.lab_desktop.printer_busy");
            return;
        }
        var inv = player.getInventory();
        // Creative instabuild skips both the paper check and the paper cost.
        boolean free = player.getAbilities().instabuild;
        // Paper is only checked here; it is taken after startPrint succeeds, so a refused print
        // costs nothing.
        if (!free && com.melmelix.ironman.lab.computer.LabDesktop.have(inv, net.minecraft.world.item.Items.PAPER) < 1) {
            say(player, "message.melmelix.lab_desktop.needs_paper");
            return;
        }
        if (!self.startPrint(player, SupeBlueprintItem.of(machine))) return;
        if (!free) {
            // Removes one paper from the first inventory slot that holds any.
            for (int i = 0; i < inv.getContainerSize(); i++) {
                if (inv.getItem(i).is(net.minecraft.world.item.Items.PAPER)) {
                    inv.getItem(i).shrink(1);
                    break;
                }
            }
            inv.setChanged();
        }
        // Sent to chat, because the false flag means the message is not shown on the action bar.
        player.displayClientMessage(Component.translatable(
                "message.melmelix.supe.printing", machine.name())
                .withStyle(ChatFormatting.GRAY), false);
    }

    /**
     * Re-checks presence and power on the server rather than trusting the flags on the client's
     * page, then lets the machine decide and act.
     */
    private static void activate(ServerPlayer player, BlockPos pos, SupeMachine machine) {
        ServerLevel level = player.serverLevel();
        SupeFormed formed = SupeMachines.nearest(level, machine, pos, 48.0);
        if (formed == null) {
            player.displayClientMessage(Component.translatable(
                            "gui.melmelix.supe.none_near", machine.name())
                    .withStyle(ChatFormatting.GOLD), false);
            return;
        }
        if (machine.needsPower() && !SupeMachines.powered(level, formed.origin())) {
            player.displayClientMessage(Component.translatable("gui.melmelix.supe.no_power")
                    .withStyle(ChatFormatting.RED), false);
            return;
        }
        // A refusal from canActivate ends silently; any feedback is up to the machine.
        if (!machine.canActivate(player, formed)) return;
        machine.activate(player, formed);
    }
}
