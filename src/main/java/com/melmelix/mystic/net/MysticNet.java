/*
 * Registers the mod's network payloads on one registrar: six client-to-server types and three
 * server-to-client types. Every handler defers its body with enqueueWork, so it runs on the game's
 * main thread and not on the network thread that decoded the packet. Server-bound handlers first
 * check that the sender is a ServerPlayer, then pass it and the decoded payload to the spell,
 * server, tier or portal code. Client-bound handlers hand the payload straight to the matching
 * MysticClient callback.
 */
package com.melmelix.mystic.net;

import com.melmelix.mystic.Mystic;
import com.melmelix.mystic.MysticServer;
import com.melmelix.mystic.client.MysticClient;
import com.melmelix.mystic.portal.PortalManager;
import com.melmelix.mystic.spell.SpellCastingManager;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class MysticNet {
    private MysticNet() {}

    /**
     * Must be called with the registration event; every payload type below is registered on the
     * same registrar built from this string.
     */
    public static void payloads(RegisterPayloadHandlersEvent event) {
        var r = event.registrar("mystic1");
        r.playToServer(MysticPayloads.CastSpell.TYPE, MysticPayloads.CastSpell.CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> {
                    // Packets from a sender that is not a ServerPlayer are dropped without any
                    // reply.
                    if (ctx.player() instanceof ServerPlayer sp) {
                        // Only the spell, target hint and gesture fields are unpacked here; any
                        // checks on them happen in the casting manager.
                        SpellCastingManager.requestCast(sp, payload.spell(),
                                payload.targetHint(), payload.gestures());
                    }
                }));
        r.playToServer(MysticPayloads.Input.TYPE, MysticPayloads.Input.CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer sp) {
                        // Input, Sustain, Practice and DestAction payloads are forwarded whole, so
                        // their fields are read by the receiving method.
                        MysticServer.relay(sp, payload);
                    }
                }));
        r.playToServer(MysticPayloads.Sustain.TYPE, MysticPayloads.Sustain.CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer sp) {
                        MysticServer.sustain(sp, payload);
                    }
                }));
        r.playToServer(MysticPayloads.Practice.TYPE, MysticPayloads.Practice.CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer sp) {
                        MysticServer.practice(sp, payload);
                    }
                }));
        r.playToServer(MysticPayloads.TierSelect.TYPE, MysticPayloads.TierSelect.CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer sp) {
                        Mystic.chooseTier(sp, payload.spell(), payload.tier());
                    }
                }));
        r.playToServer(MysticPayloads.DestAction.TYPE, MysticPayloads.DestAction.CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer sp) {
                        PortalManager.destAction(sp, payload);
                    }
                }));

        // Client-bound handlers take no player from the context and pass the payload on unchanged.
        r.playToClient(MysticPayloads.State.TYPE, MysticPayloads.State.CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> MysticClient.onState(payload)));
        r.playToClient(MysticPayloads.Fx.TYPE, MysticPayloads.Fx.CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> MysticClient.onFx(payload)));
        r.playToClient(MysticPayloads.Destinations.TYPE, MysticPayloads.Destinations.CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> MysticClient.onDestinations(payload)));
    }
}
