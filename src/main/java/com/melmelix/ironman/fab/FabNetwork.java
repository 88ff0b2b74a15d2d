/*
 * Wires the suit fabrication network traffic on the mod event bus. The client-bound payloads are
 * handed to replaceable consumers on the main thread. The server-bound payloads are queued onto
 * the server thread, dropped unless sent by a ServerPlayer, and dispatched to the gantry, repair,
 * refit and suit-up code or to the two methods here. Blueprint printing runs its checks in a fixed
 * order and takes paper only after the print has started. Look requests are throttled per player
 * and design through a shared map.
 */
package com.melmelix.ironman.fab;

import com.melmelix.ability.stone.reality.mirage.Mirage;
import com.melmelix.ironman.design.AttachmentFit;
import com.melmelix.ironman.design.PlayerResearch;
import com.melmelix.ironman.design.SuitDesignData;
import com.melmelix.ironman.design.SuitDesigns;
import com.melmelix.ironman.design.SuitResearch;
import com.melmelix.ironman.lab.LabProgress;
import com.melmelix.ironman.lab.computer.LabComputerBlockEntity;
import com.melmelix.ironman.lab.computer.LabComputers;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Registers the fab payloads and handles the server-side ones. */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class FabNetwork {

    /** Client-side handlers; no-ops until replaced. */
    public static Consumer<FabPayloads.SuitLook> clientLook = p -> {};
    public static Consumer<FabPayloads.FabList>  clientList = p -> {};
    public static Consumer<FabPayloads.FabNotice> clientNotice = p -> {};
    public static Consumer<FabPayloads.FabCatalog> clientCatalog = p -> {};

    private FabNetwork() {}

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        final PayloadRegistrar r = event.registrar("suitfab1");

        // Each lambda reads the static consumer field when the packet arrives, not when it is
        // registered, so assigning clientLook or the other consumers later takes effect without
        // registering again.
        r.playToClient(FabPayloads.SuitLook.TYPE, FabPayloads.SuitLook.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> clientLook.accept(p)));
        r.playToClient(FabPayloads.FabList.TYPE, FabPayloads.FabList.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> clientList.accept(p)));
        r.playToClient(FabPayloads.FabNotice.TYPE, FabPayloads.FabNotice.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> clientNotice.accept(p)));
        r.playToClient(FabPayloads.FabCatalog.TYPE, FabPayloads.FabCatalog.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> clientCatalog.accept(p)));

        // enqueueWork moves the handler onto the main server thread, where it can touch the level
        // and inventories. After every begin or launch attempt the fresh list is pushed, even if
        // the attempt failed.
        r.playToServer(FabPayloads.FabBegin.TYPE, FabPayloads.FabBegin.CODEC, (p, ctx) ->
                ctx.enqueueWork(() -> {
                    if (!(ctx.player() instanceof ServerPlayer sp)) return;
                    // A piece index of zero or more launches that piece of a build. A negative
                    // index starts a new build from the sent design instead.
                    if (p.piece() >= 0) FabGantry.launch(sp, p.computer(), p.gantry(), p.piece());
                    else                FabGantry.begin(sp, p.computer(), p.gantry(), p.design());
                    FabGantries.send(sp, p.computer()); // fresh gantry list so the station stays current
                }));
        r.playToServer(FabPayloads.FabListRequest.TYPE, FabPayloads.FabListRequest.CODEC, (p, ctx) ->
                ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer sp) FabGantries.send(sp, p.pos());
                }));
        r.playToServer(FabPayloads.PrintBlueprint.TYPE, FabPayloads.PrintBlueprint.CODEC, (p, ctx) ->
                ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer sp) print(sp, p.pos(), p.designId());
                }));
        r.playToServer(FabPayloads.FabAction.TYPE, FabPayloads.FabAction.CODEC, (p, ctx) ->
                ctx.enqueueWork(() -> {
                    if (!(ctx.player() instanceof ServerPlayer sp)) return;
                    // Action codes are 1 craft (with arg), 2 cancel, 3 repair (with arg) and 4
                    // reactor repair. Any other code is ignored.
                    if      (p.action() == 1) FabGantry.craft(sp, p.computer(), p.gantry(), p.arg());
                    else if (p.action() == 2) FabGantry.cancelFromApp(sp, p.computer(), p.gantry());
                    else if (p.action() == 3) SuitRepair.repair(sp, p.computer(), p.gantry(), p.arg());
                    else if (p.action() == 4) SuitRepair.repairReactor(sp, p.computer());
                }));
        r.playToServer(FabPayloads.RefitAction.TYPE, FabPayloads.RefitAction.CODEC, (p, ctx) ->
                ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer sp)
                        SuitRefit.refit(sp, p.computer(), p.gantry(), p.slot(), p.design());
                }));
        r.playToServer(FabPayloads.LookRequest.TYPE, FabPayloads.LookRequest.CODEC, (p, ctx) ->
                ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer sp) sendLook(sp, p.designId());
                }));
        r.playToServer(FabPayloads.GantrySkip.TYPE, FabPayloads.GantrySkip.CODEC, (p, ctx) ->
                ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer sp) SuitUp.setSkip(sp, p.skip());
                }));
    }

    /**
     * Print a design's blueprint at the lab computer at {@code pos}. Needs power
     * and proximity, and paper unless the player builds instantly.
     */
    public static void print(ServerPlayer sp, BlockPos pos, UUID designId) {
        // The player must be in play, the position loaded and the player within 8 blocks, compared
        // squared against 64. If any fails, the request is dropped with no message.
        if (sp.isSpectator() || !sp.serverLevel().isLoaded(pos) || sp.distanceToSqr(pos.getCenter()) > 8.0 * 8.0) return;
        if (!LabComputers.powered(sp.serverLevel(), pos)) return;
        if (!(sp.serverLevel().getBlockEntity(pos) instanceof LabComputerBlockEntity pe)) return;

        // a mirage computer prints an empty sheet, with no design, paper or research checks
        if (Mirage.isMirageBlock(sp.serverLevel(), pos)) {
            // The message is sent only when the computer was idle and accepted the empty sheet.
            if (!pe.printing() && pe.startPrint(sp, ItemStack.EMPTY)) {
                FabGantry.say(sp, "message.melmelix.lab_desktop.printing", net.minecraft.ChatFormatting.AQUA);
            }
            return;
        }
        final SuitDesignData design = SuitDesigns.find(sp.server, designId);
        if (design == null) {
            FabGantry.say(sp, "message.melmelix.fab.design_gone", net.minecraft.ChatFormatting.RED);
            return;
        }
        // A design the player cannot use and one flagged as needing an update give the same
        // refusal.
        if (!SuitDesigns.usable(sp, design) || design.needsUpdate()) {
            FabGantry.say(sp, "message.melmelix.fab.not_finished", net.minecraft.ChatFormatting.RED);
            return;
        }
        if (pe.printing()) {
            FabGantry.say(sp, "message.melmelix.lab_desktop.printer_busy", net.minecraft.ChatFormatting.GRAY);
            return;
        }

        final Inventory inv = sp.getInventory();
        // Creative instant-build players skip both the paper check and the paper cost.
        final boolean free = sp.getAbilities().instabuild;
        // a fit you have not researched cannot be put on a drawing
        if (!printable(sp, design, free)) return;
        if (!free && FabCosts.have(inv, Items.PAPER) < 1) {
            FabGantry.say(sp, "message.melmelix.lab_desktop.needs_paper", net.minecraft.ChatFormatting.GRAY);
            return;
        }
        // If the computer refuses to start, the method returns before any progress or paper is
        // recorded, so a refused print costs nothing.
        if (!pe.startPrint(sp, SuitBlueprintItem.of(design))) return;

        // printing the built-in Mark 2 records lab progress
        if (design.builtinMark() == 2) LabProgress.mark(sp, 512);
        if (!free) {
            // Exactly one sheet is taken, from the first inventory slot in slot order that holds
            // paper. The check at the paper test guarantees one exists unless the inventory
            // changed in between.
            for (int i = 0; i < inv.getContainerSize(); i++) {
                if (inv.getItem(i).is(Items.PAPER)) { inv.getItem(i).shrink(1); break; }
            }
            inv.setChanged();
        }
        FabGantry.say(sp, "message.melmelix.fab.printing", net.minecraft.ChatFormatting.GRAY, design.name());
    }

    /** Whether every module on {@code design} is researched, saying why not if it isn't. */
    public static boolean printable(ServerPlayer sp, SuitDesignData design, boolean free) {
        // Returns at the first fit the player's research does not allow, sending a single message.
        // A design with no fits is always printable.
        final PlayerResearch r = SuitResearch.of(sp);
        for (final AttachmentFit fit : design.fits()) {
            if (!r.allows(fit)) {
                FabGantry.say(sp, "message.melmelix.fab.print_blocked_research", net.minecraft.ChatFormatting.RED);
                return false;
            }
        }
        return true;
    }

    /** Answer each player's request for a design at most once every 40 ticks. */
    private static final Map<String, Long> ANSWERED = new ConcurrentHashMap<>();

    /**
     * The key pairs the player's UUID with the design id, so each design is throttled separately
     * for each player.
     */
    public static void sendLook(ServerPlayer sp, UUID designId) {
        final String key = sp.getUUID() + "|" + designId;
        final long now = sp.serverLevel().getGameTime();
        final Long last = ANSWERED.get(key);
        // For example, with last = 100, a request at 130 is ignored and one at 140 is answered. If
        // game time has gone back below last, the throttle is bypassed and the stored time is
        // reset.
        if (last != null && now - last < 40 && now >= last) return;
        ANSWERED.put(key, now);
        // The whole map is cleared once it exceeds 4096 keys. This bounds its size but also lets
        // every player's next request through at once.
        if (ANSWERED.size() > 4096) ANSWERED.clear();
        final SuitDesignData design = SuitDesigns.find(sp.server, designId);
        // The result of find is sent as it is, including when no design matches the id.
        PacketDistributor.sendToPlayer(sp, new FabPayloads.SuitLook(designId, design));
    }
}
