/*
 * Sets up the suit-design channels under the registrar version "suitdesign1" and routes their
 * traffic in both directions. Payloads sent to the client go to three public consumer fields that
 * do nothing until client code replaces them. Design actions and uploads sent to the server run on
 * the main thread, and only when the sender is a ServerPlayer. Each handler returns an error code,
 * or null on success, and tell shows any code as a red action-bar message. The send methods push
 * research state, designs and removals to a single player, and sendAll sends the research state
 * before the designs.
 */
package com.melmelix.ironman.design;

import com.melmelix.ironman.lab.computer.LabDesktop;

import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Registration and dispatch of the suit design channels, both directions. */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class SuitDesignNetwork {

    /**
     * Client-side handler for research syncs. Defaults to a discard; client code replaces it with the real
     * consumer.
     */
    public static Consumer<ResearchSyncPayload> clientResearch = payload -> {
    };
    /** See {@link #clientResearch}. One design arriving. */
    public static Consumer<DesignSyncPayload> clientDesign = payload -> {
    };
    /** See {@link #clientResearch}. A design removed on the server side. */
    public static Consumer<DesignRemovedPayload> clientRemoved = payload -> {
    };

    private SuitDesignNetwork() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar r = event.registrar("suitdesign1");
        // The lambda reads clientResearch each time a payload arrives rather than capturing it at
        // registration, so a consumer installed later is still the one called. The same holds for
        // the other two client handlers.
        r.playToClient(ResearchSyncPayload.TYPE, ResearchSyncPayload.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> clientResearch.accept(p)));
        r.playToClient(DesignSyncPayload.TYPE, DesignSyncPayload.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> clientDesign.accept(p)));
        r.playToClient(DesignRemovedPayload.TYPE, DesignRemovedPayload.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> clientRemoved.accept(p)));
        // enqueueWork defers the handler to the main thread, so SuitDesigns and SuitResearch are
        // not touched from the network thread. A context player that is not a ServerPlayer is
        // silently skipped.
        r.playToServer(DesignActionPayload.TYPE, DesignActionPayload.CODEC, (p, ctx) ->
                ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer sp) handleAction(sp, p);
                }));
        r.playToServer(DesignUploadPayload.TYPE, DesignUploadPayload.CODEC, (p, ctx) ->
                ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer sp) handleUpload(sp, p);
                }));
    }

    static void handleAction(ServerPlayer player, DesignActionPayload p) {
        // Each numbered action yields a message code or null, and only a non-null code reaches the
        // player through tell.
        String error = switch (p.action()) {
            case 0 -> SuitDesigns.create(player, p.text());
            case 1 -> SuitDesigns.delete(player, p.id());
            case 2 -> SuitDesigns.rename(player, p.id(), p.text());
            case 3 -> {
                // At the Mirage Desk a research request only re-sends the research state; nothing is bought.
                if (LabDesktop.atMirageDesk(player)) {
                    sendResearch(player);
                    yield null;
                }
                // Any outcome other than BOUGHT becomes a code built from the enum name. A result
                // named FOO would give "research_foo", which tell then prefixes into a message
                // key.
                SuitResearch.Result r = SuitResearch.buy(player, p.text());
                yield r == SuitResearch.Result.BOUGHT ? null : "research_" + r.name().toLowerCase(Locale.ROOT);
            }
            // A full resync: it sends the research state and every design, and reports no error.
            case 4 -> { sendAll(player); yield null; }
            // Creates a design from a preset, taking its name, mark and attachment choice from the
            // payload.
            case 5 -> SuitDesigns.create(player, p.presetName(),
                    p.presetMark(), p.presetAttachments());
            default -> null; // an unknown action: ignored, not fatal
        };
        tell(player, error);
    }

    static void handleUpload(ServerPlayer player, DesignUploadPayload p) {
        // The payload's imported flag picks the path: importUpload takes an imported design, and
        // update replaces one the player already has.
        String error = p.imported() ? SuitDesigns.importUpload(player, p.design())
                : SuitDesigns.update(player, p.design());
        tell(player, error);
    }

    /** Show a refusal in the action bar. */
    static void tell(ServerPlayer player, String code) {
        // Null means the action succeeded, so nothing is shown.
        if (code == null) return;
        // A code that is already a full "suit.melmelix." key is used as-is; bare codes get the message prefix.
        String key = code.startsWith("suit.melmelix.") ? code : "message.melmelix.suit_design." + code;
        player.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.RED), true);
    }

    // ---- server → client ----

    public static void sendAll(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, new ResearchSyncPayload(
                SuitResearch.of(player), SuitOptions.allowCustomSuits(player.server), true));
        // Each design goes in its own DesignSyncPayload, sent after the research payload, so the
        // client receives the research state before any design.
        for (SuitDesignData d : SuitDesigns.of(player.server, player.getUUID())) {
            PacketDistributor.sendToPlayer(player, new DesignSyncPayload(d));
        }
    }

    /** Just the research state. */
    public static void sendResearch(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, new ResearchSyncPayload(
                SuitResearch.of(player), SuitOptions.allowCustomSuits(player.server), false));
    }

    public static void sendDesign(ServerPlayer player, SuitDesignData data) {
        PacketDistributor.sendToPlayer(player, new DesignSyncPayload(data));
    }

    public static void sendRemoved(ServerPlayer player, UUID designId) {
        PacketDistributor.sendToPlayer(player, new DesignRemovedPayload(designId));
    }

}
