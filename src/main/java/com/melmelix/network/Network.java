/*
 * Registers, when NeoForge fires its payload-registration event, every network channel this mod
 * uses, each with its codec and a handler, all under the protocol version "1". Every handler
 * defers its body with ctx.enqueueWork, so the game state it reads or writes is touched on the
 * main game thread and not on the network thread that decoded the packet. Client-to-server
 * handlers act only when the sender resolves to a ServerPlayer, then pass that player and the
 * payload (or some of its fields) to a server system. Server-to-client handlers hand the payload
 * to a client receiver or write its fields straight into static client-side copies. The two
 * bidirectional channels pick their branch by whether ctx.player() is a ServerPlayer.
 */
package com.melmelix.network;

import com.melmelix.ability.ServerAbilities;
import com.melmelix.ability.stone.mind.MindMarkPayload;
import com.melmelix.ability.stone.mind.Puppet;
import com.melmelix.ability.stone.mind.PuppetInputPayload;
import com.melmelix.ability.stone.mind.PuppetStatePayload;
import com.melmelix.ability.stone.mind.client.MindClient;
import com.melmelix.ability.stone.power.PowerMasteryFxPayload;
import com.melmelix.ability.stone.power.client.PowerMasteryFx;
import com.melmelix.ability.stone.reality.BubbleBurstPayload;
import com.melmelix.ability.stone.reality.DisguisePayload;
import com.melmelix.ability.stone.reality.InversionPayload;
import com.melmelix.ability.stone.reality.MorphPayload;
import com.melmelix.ability.stone.reality.RealityFormsPayload;
import com.melmelix.ability.stone.reality.UnravelPayload;
import com.melmelix.ability.stone.reality.client.DisguiseClient;
import com.melmelix.ability.stone.reality.client.InversionClient;
import com.melmelix.ability.stone.reality.client.MorphClient;
import com.melmelix.ability.stone.reality.client.RealityBurstsClient;
import com.melmelix.ability.stone.reality.client.RealityFormsClient;
import com.melmelix.ability.stone.reality.client.UnravelClient;
import com.melmelix.ability.stone.soul.SoulFxPayload;
import com.melmelix.ability.stone.soul.client.SoulFxClient;
import com.melmelix.ability.stone.space.Pocket;
import com.melmelix.ability.stone.space.PocketActionPayload;
import com.melmelix.ability.stone.space.PocketQueryPayload;
import com.melmelix.ability.stone.space.PocketViewPayload;
import com.melmelix.ability.stone.space.client.PocketClient;
import com.melmelix.ability.stone.time.TimeFxPayload;
import com.melmelix.ability.stone.time.client.TimeMasteryFx;
import com.melmelix.ability.submenu.SubMenus;
import com.melmelix.accessory.AccessorySlot;
import com.melmelix.accessory.CapeSlot;
import com.melmelix.accessory.CoreSlot;
import com.melmelix.bossfight.CutsceneSkip;
import com.melmelix.client.AtomizedClient;
import com.melmelix.client.BifrostTravelOverlay;
import com.melmelix.client.BlackjackScreen;
import com.melmelix.client.CasinoJackpotClient;
import com.melmelix.client.ClashHud;
import com.melmelix.client.ClientAbilityState;
import com.melmelix.client.ClientDuels;
import com.melmelix.client.ClientFx;
import com.melmelix.client.ClientLightning;
import com.melmelix.client.ConvergenceSky;
import com.melmelix.client.CutsceneSkipClient;
import com.melmelix.client.DecayDustClient;
import com.melmelix.client.DestinationScreen;
import com.melmelix.client.DialogueLineHud;
import com.melmelix.client.DialogueScreen;
import com.melmelix.client.ForgeMenuScreen;
import com.melmelix.client.GlitchOverlay;
import com.melmelix.client.GroundSplitFx;
import com.melmelix.client.MoragSkyEffects;
import com.melmelix.client.ResetUniverseFx;
import com.melmelix.client.SkullDragonRenderer;
import com.melmelix.client.StormArtsFx;
import com.melmelix.client.StoryModeClient;
import com.melmelix.client.SubMenuClient;
import com.melmelix.client.TimeJourneyClient;
import com.melmelix.client.WorldRulesClient;
import com.melmelix.client.arcade.ArcadeVersusClient;
import com.melmelix.client.forgeedit.ForgeEditClient;
import com.melmelix.client.party.PartyClient;
import com.melmelix.courier.NewspaperClosed;
import com.melmelix.flight.Flight;
import com.melmelix.forge.ForgeMenu;
import com.melmelix.forge.ForgeSkip;
import com.melmelix.forge.recipes.ForgeRecipes;
import com.melmelix.gamma.client.GammaFormClient;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.hydra.SkullDragonBeam;
import com.melmelix.hydra.SkullDragonTwinkle;
import com.melmelix.knowhere.CasinoJackpot;
import com.melmelix.knowhere.SlotMachine;
import com.melmelix.knowhere.arcade.ArcadeServer;
import com.melmelix.knowhere.arcade.ArcadeVersus;
import com.melmelix.knowhere.casino.Blackjack;
import com.melmelix.knowhere.casino.slots.client.SlotClient;
import com.melmelix.npc.Dialogue;
import com.melmelix.options.WorldOptionsServer;
import com.melmelix.options.client.OptionsClient;
import com.melmelix.party.PartyManager;
import com.melmelix.power.BeamDuels;
import com.melmelix.power.PurpleStorm;
import com.melmelix.power.WorldRules;
import com.melmelix.quest.QuestProgress;
import com.melmelix.quest.StoryMode;
import com.melmelix.reset.ResetUniverse;
import com.melmelix.rift.RiftAbility;
import com.melmelix.storm.BifrostAbility;
import com.melmelix.storm.StormFxPayload;
import com.melmelix.storm.StormLoyalty;
import com.melmelix.storm.charge.ChargeFxPayload;
import com.melmelix.storm.charge.ChargePayload;
import com.melmelix.storm.charge.StormCharge;
import com.melmelix.storm.charge.client.StormChargeClient;
import com.melmelix.storm.godmode.GodFxPayload;
import com.melmelix.storm.godmode.client.GodModeClient;
import com.melmelix.svartalfheim.AetherQuest;
import com.melmelix.travel.Bookmarks;
import com.melmelix.worthy.Worthiness;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Registers every packet channel and wires it to its client/server handler. */
public final class Network {

    /**
     * Holds only the static registration method, so instances are never needed.
     */
    private Network() { }

    /**
     * Must be subscribed to the mod event bus for RegisterPayloadHandlersEvent; every channel
     * below is registered exactly once in this call, and a payload type left out here cannot be
     * sent or received.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        // Every channel below shares the version string "1"; NeoForge checks this string when a
        // client connects, so changing the wire layout of any payload here means bumping it to
        // keep mismatched peers from connecting.
        PayloadRegistrar r = event.registrar("1");

        r.playToServer(ForgeSkipPayload.TYPE, ForgeSkipPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            // The instanceof test also filters out a null player, so a packet with no resolved
            // sender is ignored rather than throwing.
            if (ctx.player() instanceof ServerPlayer sp) ForgeSkip.set(sp, p.skip());
        }));
        // The fully qualified client class is resolved only when this lambda runs, which happens
        // on the client when the packet arrives.
        r.playToClient(QuestBookPayload.TYPE, QuestBookPayload.CODEC, (p, ctx) -> ctx.enqueueWork(
                () -> com.melmelix.client.questbook.QuestBookClient.receive(p)));
        r.playToServer(QuestBookRequestPayload.TYPE, QuestBookRequestPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            // Carries no fields; the request is identified by the sending player alone.
            if (ctx.player() instanceof ServerPlayer sp) QuestProgress.requested(sp);
        }));
        // ---- Parties: actions and state sync ----
        r.playToServer(PartyActionPayload.TYPE, PartyActionPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            // The whole payload is forwarded, so PartyManager decides which party action it
            // encodes.
            if (ctx.player() instanceof ServerPlayer sp) PartyManager.handle(sp, p);
        }));
        // PartyStatePayload and PartySyncPayload both go to PartyClient.receive; the overload is
        // chosen at compile time from the lambda's parameter type, so each payload reaches its own
        // receive method.
        r.playToClient(PartyStatePayload.TYPE, PartyStatePayload.CODEC, (p, ctx) -> ctx.enqueueWork(
                () -> PartyClient.receive(p)));
        r.playToClient(PartySyncPayload.TYPE, PartySyncPayload.CODEC, (p, ctx) -> ctx.enqueueWork(
                () -> PartyClient.receive(p)));
        r.playToServer(NewspaperClosedPayload.TYPE, NewspaperClosedPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            // Only the edition field is passed on, together with the player who closed the paper.
            if (ctx.player() instanceof ServerPlayer sp) NewspaperClosed.handle(sp, p.edition());
        }));
        r.playToServer(FlightInputPayload.TYPE, FlightInputPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            // Forwards only the boost flag; the sender is the player whose flight is changed.
            if (ctx.player() instanceof ServerPlayer sp) Flight.setBoost(sp, p.boost());
        }));
        r.playToServer(OpenRiftPayload.TYPE, OpenRiftPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            // The rift request is forwarded whole; whether it opens is up to RiftAbility.tryOpen.
            if (ctx.player() instanceof ServerPlayer sp) RiftAbility.tryOpen(sp, p);
        }));
        r.playToServer(SummonBifrostPayload.TYPE, SummonBifrostPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            // Like the rift channel, the payload is forwarded whole and BifrostAbility.trySummon
            // decides whether anything happens.
            if (ctx.player() instanceof ServerPlayer sp) BifrostAbility.trySummon(sp, p);
        }));
        // Travel bookmarks (client <-> server).
        r.playToServer(BookmarkActionPayload.TYPE, BookmarkActionPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            // Bookmark edits go out as payloads; the client's list is refreshed by the
            // BookmarksPayload channel registered next.
            if (ctx.player() instanceof ServerPlayer sp) Bookmarks.handle(sp, p);
        }));
        // Replaces the bookmark list held by the destination screen with the one the server sent.
        r.playToClient(BookmarksPayload.TYPE, BookmarksPayload.CODEC, (p, ctx) -> ctx.enqueueWork(
                () -> DestinationScreen.receiveBookmarks(p)));
        // Bifrost travel overlay on the client.
        r.playToClient(BifrostTravelPayload.TYPE, BifrostTravelPayload.CODEC,
                (p, ctx) -> ctx.enqueueWork(BifrostTravelOverlay::start));
        // Infinity-gem abilities.
        r.playToServer(UseAbilityPayload.TYPE, UseAbilityPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            // The ability travels as an int ordinal; byOrdinal maps it back to the enum and yields
            // null for an index outside the enum, such as one past its last constant, in which
            // case nothing runs.
            GemAbility a = GemAbility.byOrdinal(p.ability());
            // The null check comes before the player check, so an unknown ability is dropped even
            // for a valid player.
            if (a != null && ctx.player() instanceof ServerPlayer sp) ServerAbilities.use(sp, a);
        }));
        r.playToServer(AbilityActionPayload.TYPE, AbilityActionPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            // Same ordinal decoding as the use channel; the extra action value is passed through
            // unchanged.
            GemAbility a = GemAbility.byOrdinal(p.ability());
            if (a != null && ctx.player() instanceof ServerPlayer sp) ServerAbilities.action(sp, a, p.action());
        }));
        // Ability sub-menu: actions C2S, options S2C.
        r.playToServer(SubMenuActionPayload.TYPE, SubMenuActionPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            // Sub-menu choices are forwarded whole to SubMenus, which owns their meaning.
            if (ctx.player() instanceof ServerPlayer sp) SubMenus.handle(sp, p);
        }));
        // The option list shown in the sub-menu comes from the server through this channel.
        r.playToClient(SubMenuOptionsPayload.TYPE, SubMenuOptionsPayload.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> SubMenuClient.receive(p)));

        // Puppet drive: input both ways, state + marks S2C.
        r.playBidirectional(PuppetInputPayload.TYPE, PuppetInputPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            // On the server ctx.player() is the sending ServerPlayer, so its input drives the
            // puppet; on the client it is the local player, which is not a ServerPlayer, so the
            // same payload type is routed to the client drive.
            if (ctx.player() instanceof ServerPlayer sp) Puppet.input(sp, p);
            else MindClient.receiveDrive(p); // S2C: client-side puppet drive
        }));
        // Puppet state is handed to MindClient separately from the drive input.
        r.playToClient(PuppetStatePayload.TYPE, PuppetStatePayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> MindClient.receiveState(p)));
        // Mind marks use their own channel, so they are received apart from state updates.
        r.playToClient(MindMarkPayload.TYPE, MindMarkPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> MindClient.receiveMark(p)));

        // ---------- Server -> Client: FX ----------
        r.playToClient(PlayerFxPayload.TYPE, PlayerFxPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> ClientFx.set(p.entityId(), p.flags(), p.aux())));
        // Only the icon field is used; no entity id is sent with it.
        r.playToClient(CopyIconPayload.TYPE, CopyIconPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> ClientFx.setCopyIcon(p.icon())));
        // Both dust effects are keyed by entity id, but the plain dust goes to ClientFx and the
        // decay dust to its own client class.
        r.playToClient(DustPayload.TYPE, DustPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> ClientFx.startDust(p.entityId())));
        // Decay dust keeps its state in DecayDustClient, not ClientFx.
        r.playToClient(DecayDustPayload.TYPE, DecayDustPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> DecayDustClient.start(p.entityId())));
        // The on flag lets one channel both apply and clear the snare on the given entity.
        r.playToClient(SnarePayload.TYPE, SnarePayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> ClientFx.setSnared(p.entityId(), p.on())));
        r.playToClient(SoulFxPayload.TYPE, SoulFxPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> SoulFxClient.receive(p)));
        // Rate, frozen flag and time arrive together so the client's world clock is replaced in
        // one call rather than in parts.
        r.playToClient(WorldTimePayload.TYPE, WorldTimePayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> ClientFx.setWorld(p.rate(), p.frozen(), p.time())));
        // The on flag toggles the aura while strike is passed along for a single strike effect.
        r.playToClient(LightningAuraPayload.TYPE, LightningAuraPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> ClientLightning.set(p.entityId(), p.on(), p.strike())));

        // ---------- Dialogue, screens, games, effects ----------
        r.playToClient(DialoguePayload.TYPE, DialoguePayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> DialogueScreen.open(p)));
        // A lone line goes to the HUD, while a full DialoguePayload opens the dialogue screen.
        r.playToClient(DialogueLinePayload.TYPE, DialogueLinePayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> DialogueLineHud.show(p)));
        // Opens a screen chosen by name through DialogueScreen instead of sending its contents.
        r.playToClient(OpenScreenPayload.TYPE, OpenScreenPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> DialogueScreen.openNamed(p.screen())));
        r.playToServer(DialogueChoicePayload.TYPE, DialogueChoicePayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            // The entity id tells the server which speaker the chosen option belongs to.
            if (ctx.player() instanceof ServerPlayer sp) Dialogue.chosen(sp, p.entityId(), p.option());
        }));
        // ---- Forge menu and recipe editor ----
        r.playToClient(ForgeMenuPayload.TYPE, ForgeMenuPayload.CODEC, (p, ctx) -> ctx.enqueueWork(
                () -> ForgeMenuScreen.open(p)));
        // Entity, recipe and count are forwarded as sent; any limits on them are applied inside
        // ForgeMenu.requested.
        r.playToServer(ForgeRequestPayload.TYPE, ForgeRequestPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp) ForgeMenu.requested(sp, p.entityId(), p.recipe(), p.count());
        }));
        // Recipe data for the editor goes to ForgeEditClient, not the forge menu screen.
        r.playToClient(ForgeRecipesPayload.TYPE, ForgeRecipesPayload.CODEC, (p, ctx) -> ctx.enqueueWork(
                () -> ForgeEditClient.receive(p)));
        // Edits are forwarded whole with the sender; ForgeRecipes.handle decides whether they
        // apply.
        r.playToServer(ForgeRecipeEditPayload.TYPE, ForgeRecipeEditPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp) ForgeRecipes.handle(sp, p);
        }));
        // The slot machine view on the client is driven entirely by this payload.
        r.playToClient(SlotMachinePayload.TYPE, SlotMachinePayload.CODEC, (p, ctx) -> ctx.enqueueWork(
                () -> SlotClient.receive(p)));
        // The position travels as a packed long and BlockPos.of unpacks it back to x, y and z
        // before the spin.
        r.playToServer(SlotSpinPayload.TYPE, SlotSpinPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp) SlotMachine.spin(sp, BlockPos.of(p.pos()));
        }));
        // Blackjack state goes straight to the screen class, which keeps what it shows.
        r.playToClient(BlackjackPayload.TYPE, BlackjackPayload.CODEC, (p, ctx) -> ctx.enqueueWork(
                () -> BlackjackScreen.receive(p)));
        // Player moves are forwarded whole to Blackjack.handle.
        r.playToServer(BlackjackActionPayload.TYPE, BlackjackActionPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp) Blackjack.handle(sp, p);
        }));
        // The jackpot scene is rendered client-side from whatever this payload carries.
        r.playToClient(CasinoScenePayload.TYPE, CasinoScenePayload.CODEC, (p, ctx) -> ctx.enqueueWork(
                () -> CasinoJackpotClient.receive(p)));
        // A grab carries no data; the server acts on the sending player alone.
        r.playToServer(CasinoGrabPayload.TYPE, CasinoGrabPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp) CasinoJackpot.grab(sp);
        }));
        // Arcade events from the client are passed to ArcadeServer together with the sender.
        r.playToServer(ArcadeEventPayload.TYPE, ArcadeEventPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp) ArcadeServer.handle(sp, p);
        }));
        // Arcade versus: events both ways.
        r.playBidirectional(ArcadeVersusPayload.TYPE, ArcadeVersusPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            // As with puppet input, the ServerPlayer test decides direction: server-side events go
            // to ArcadeVersus, client-side ones to the versus client.
            if (ctx.player() instanceof ServerPlayer sp) ArcadeVersus.handle(sp, p);
            else ArcadeVersusClient.receive(p);
        }));
        r.playToServer(DialogueSkipPayload.TYPE, DialogueSkipPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            // Skipping names the dialogue's entity so the server knows which conversation to
            // advance.
            if (ctx.player() instanceof ServerPlayer sp) Dialogue.skip(sp, p.entityId());
        }));
        // Cutscene skip vote: sneak + vote input C2S, state S2C.
        r.playToServer(CutsceneSkipInputPayload.TYPE, CutsceneSkipInputPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            // Sneak state and vote are both sent, so CutsceneSkip.input gets the full input on
            // every packet.
            if (ctx.player() instanceof ServerPlayer sp) CutsceneSkip.input(sp, p.sneak(), p.vote());
        }));
        // Skip-vote state shown to players comes back through this channel.
        r.playToClient(CutsceneSkipStatePayload.TYPE, CutsceneSkipStatePayload.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> CutsceneSkipClient.receive(p)));
        // Screen glitch overlay.
        r.playToClient(GlitchPayload.TYPE, GlitchPayload.CODEC, (p, ctx) -> ctx.enqueueWork(GlitchOverlay::start));
        // Duel state and combo events both go to ClientDuels but to different methods.
        r.playToClient(DuelStatePayload.TYPE, DuelStatePayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> ClientDuels.receive(p)));
        // Combo updates use a separate method from full duel state.
        r.playToClient(ComboPayload.TYPE, ComboPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> ClientDuels.combo(p)));
        // Clash game state feeds the HUD directly.
        r.playToClient(ClashGamePayload.TYPE, ClashGamePayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> ClashHud.receive(p)));
        // The pressed combo key goes back to BeamDuels with the sender.
        r.playToServer(ComboKeyPayload.TYPE, ComboKeyPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            // Only the key field is forwarded; the duel is looked up from the player.
            if (ctx.player() instanceof ServerPlayer sp) BeamDuels.key(sp, p.key());
        }));
        // Marks the given entity id as atomized on the client.
        r.playToClient(AtomizePayload.TYPE, AtomizePayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> AtomizedClient.atomized(p.entityId())));
        // Colour and duration in ticks are forwarded as sent to the glitch overlay's flash.
        r.playToClient(ScreenFlashPayload.TYPE, ScreenFlashPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> GlitchOverlay.flash(p.rgb(), p.ticks())));
        // Both skull dragon payload types serve as their own TYPE and CODEC holders and are drawn
        // by the same renderer.
        r.playToClient(SkullDragonTwinkle.TYPE, SkullDragonTwinkle.CODEC, (p, ctx) -> ctx.enqueueWork(() -> SkullDragonRenderer.twinkle(p)));
        r.playToClient(SkullDragonBeam.TYPE, SkullDragonBeam.CODEC, (p, ctx) -> ctx.enqueueWork(() -> SkullDragonRenderer.beam(p)));
        // Storm effects are dispatched inside StormArtsFx from the payload's contents.
        r.playToClient(StormFxPayload.TYPE, StormFxPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> StormArtsFx.handle(p)));
        // The charge is written to two static fields because client code reads it from both
        // StormCharge and StormChargeClient.
        r.playToClient(ChargePayload.TYPE, ChargePayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            // Setting both fields in the same queued task keeps them equal; updating only one
            // would leave the other stale.
            StormCharge.clientCharge = p.charge();
            StormChargeClient.charge = p.charge();
        }));
        // Charge effects differ from the charge value itself and are handled by
        // StormChargeClient.handle.
        r.playToClient(ChargeFxPayload.TYPE, ChargeFxPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> StormChargeClient.handle(p)));
        // God-mode effects are handed to their client class.
        r.playToClient(GodFxPayload.TYPE, GodFxPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> GodModeClient.handle(p)));
        // The ground split animation starts from the payload.
        r.playToClient(GroundSplitPayload.TYPE, GroundSplitPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> GroundSplitFx.start(p)));
        // Morph effects go to MorphClient.
        r.playToClient(MorphPayload.TYPE, MorphPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> MorphClient.receive(p)));
        // Unravel effects go to UnravelClient.
        r.playToClient(UnravelPayload.TYPE, UnravelPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> UnravelClient.receive(p)));
        // Inversion effects go to InversionClient.
        r.playToClient(InversionPayload.TYPE, InversionPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> InversionClient.receive(p)));
        // Bubble bursts are drawn by RealityBurstsClient.
        r.playToClient(BubbleBurstPayload.TYPE, BubbleBurstPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> RealityBurstsClient.receive(p)));
        // Reality form data goes to RealityFormsClient.
        r.playToClient(RealityFormsPayload.TYPE, RealityFormsPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> RealityFormsClient.receive(p)));
        // Disguise data goes to DisguiseClient.
        r.playToClient(DisguisePayload.TYPE, DisguisePayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> DisguiseClient.receive(p)));
        // Power mastery effects are handled by their own class.
        r.playToClient(PowerMasteryFxPayload.TYPE, PowerMasteryFxPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> PowerMasteryFx.handle(p)));
        // Time stone effects go to TimeMasteryFx.
        r.playToClient(TimeFxPayload.TYPE, TimeFxPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> TimeMasteryFx.handle(p)));
        // Only a tick count is sent; TimeJourneyClient.set takes it as given.
        r.playToClient(TimeJourneyPayload.TYPE, TimeJourneyPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> TimeJourneyClient.set(p.ticks())));
        // One boolean turns the convergence sky on or off.
        r.playToClient(ConvergencePayload.TYPE, ConvergencePayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> ConvergenceSky.set(p.active())));
        // The clear flag is passed to MoragSkyEffects.setClear.
        r.playToClient(MoragSkyPayload.TYPE, MoragSkyPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> MoragSkyEffects.setClear(p.clear())));
        // One payload refreshes several unrelated static client copies at once: worthiness, quest
        // stages, stone quest flags and Wakanda access.
        r.playToClient(WorthinessPayload.TYPE, WorthinessPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            // Every field is overwritten each time, so any value the server leaves at its default
            // also resets the client's copy.
            Worthiness.clientValue = p.value();
            AetherQuest.clientStage = p.quest();
            com.melmelix.quest.StoneQuests.clientOrbStage = p.orb();
            com.melmelix.quest.StoneQuests.clientKnowhere = p.knowhere();
            com.melmelix.quest.StoneQuests.clientNidavellir = p.nidavellir();
            com.melmelix.quest.StoneQuests.clientVormir = p.vormir();
            com.melmelix.world.wakanda.WakandaAccess.clientVisited = p.wakanda();
        }));
        // The worth stats are replaced as a set, so the six client fields always come from the
        // same packet.
        r.playToClient(WorthStatePayload.TYPE, WorthStatePayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            Worthiness.clientGains = p.gains();
            Worthiness.clientPoints = p.points();
            Worthiness.clientAdjust = p.adjust();
            Worthiness.clientHealth = p.health();
            Worthiness.clientDefence = p.defence();
            Worthiness.clientDamagePct = p.damagePct();
        }));
        // The entity is looked up in the local player's level; if it is not loaded there,
        // getEntity gives null, the instanceof test fails and the update is dropped rather than
        // kept for later.
        r.playToClient(AccessoryPayload.TYPE, AccessoryPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            Entity e = ctx.player().level().getEntity(p.entityId());
            if (e instanceof Player pl) AccessorySlot.receive(pl, p.stack());
        }));
        // The cape slot follows the same lookup: the update is applied only when the id resolves
        // to a loaded Player.
        r.playToClient(CapeSlotPayload.TYPE, CapeSlotPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            Entity e = ctx.player().level().getEntity(p.entityId());
            if (e instanceof Player pl) CapeSlot.receive(pl, p.stack());
        }));
        // The core slot uses the same lookup-then-check as the accessory and cape slots.
        r.playToClient(CoreSlotPayload.TYPE, CoreSlotPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            Entity e = ctx.player().level().getEntity(p.entityId());
            if (e instanceof Player pl) CoreSlot.receive(pl, p.stack());
        }));
        // The entity id, phase and ticks are forwarded unchanged to GammaFormClient.
        r.playToClient(GammaFormPayload.TYPE, GammaFormPayload.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> GammaFormClient.receive(p.entityId(), p.phase(), p.ticks())));
        // Storm loyalty: the client's copy of its bonded weapon ids. Absent = no bond.
        r.playToClient(StormBondPayload.TYPE, StormBondPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            // The shared client map is edited in place rather than replaced.
            java.util.Map<com.melmelix.storm.Weapon, java.util.UUID> m = StormLoyalty.CLIENT_BONDS;
            // Clearing first makes each packet a full snapshot; a payload with both ids empty
            // leaves the map empty, meaning no bond at all.
            m.clear();
            // Each weapon's entry is added only when its Optional is present, so a packet carrying
            // only a Mjolnir id leaves Stormbreaker unbonded.
            p.bondId().ifPresent(id -> m.put(com.melmelix.storm.Weapon.STORMBREAKER, id));
            p.mjolnirId().ifPresent(id -> m.put(com.melmelix.storm.Weapon.MJOLNIR, id));
        }));
        // Ability cooldowns and state are reported per ability.
        r.playToClient(AbilitySyncPayload.TYPE, AbilitySyncPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            // As on the server side, an out-of-range ordinal gives null and the update is skipped.
            GemAbility a = GemAbility.byOrdinal(p.ability());
            // The state and remaining cooldown ticks are passed through unchanged.
            if (a != null) ClientAbilityState.update(a, p.state(), p.cooldownTicks());
        }));
        // Client copy of the Purple Storm mode.
        r.playToClient(PurpleStormModePayload.TYPE, PurpleStormModePayload.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> PurpleStorm.CLIENT_MODE = p.mode()));
        // World rules shown on the client come from this sync.
        r.playToClient(WorldRulesPayload.TYPE, WorldRulesPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> WorldRulesClient.receive(p)));
        r.playToServer(SetWorldRulesPayload.TYPE, SetWorldRulesPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            // New rule values are forwarded with the sender; WorldRules.handleSet decides whether
            // they apply.
            if (ctx.player() instanceof ServerPlayer sp) WorldRules.handleSet(sp, p.values());
        }));

        // ---- Story mode and world options ----
        // S2C: story mode state. C2S: a confirmed request to turn story mode off.
        r.playToClient(StoryModePayload.TYPE, StoryModePayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> StoryModeClient.receive(p)));
        // The request is acted on only when confirmed is true; an unconfirmed request reaches the
        // server and is ignored.
        r.playToServer(DisableStoryModePayload.TYPE, DisableStoryModePayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            // Both conditions must hold: a server-side player and a true confirmed flag.
            if (ctx.player() instanceof ServerPlayer sp && p.confirmed()) StoryMode.requestOff(sp);
        }));
        // The options menu: S2C sync, then C2S set / reset.
        r.playToClient(WorldOptionsPayload.TYPE, WorldOptionsPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> OptionsClient.receive(p)));
        // The confirmed flag is passed on rather than checked here, leaving WorldOptionsServer to
        // decide what an unconfirmed set does.
        r.playToServer(SetWorldOptionPayload.TYPE, SetWorldOptionPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            // Option id, value and confirmation are forwarded as sent.
            if (ctx.player() instanceof ServerPlayer sp) WorldOptionsServer.handleSet(sp, p.id(), p.value(), p.confirmed());
        }));
        // Reset also passes confirmed through to the server handler.
        r.playToServer(ResetWorldOptionsPayload.TYPE, ResetWorldOptionsPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            // Whether an unconfirmed reset does anything is decided in
            // WorldOptionsServer.handleReset.
            if (ctx.player() instanceof ServerPlayer sp) WorldOptionsServer.handleReset(sp, p.confirmed());
        }));
        // ---- Pocket views (S2C) and their server-side actions ----
        r.playToClient(PocketViewPayload.TYPE, PocketViewPayload.CODEC, (p, ctx) -> ctx.enqueueWork(
                () -> PocketClient.receive(p)));
        // Pocket actions are forwarded whole to Pocket.handleAction.
        r.playToServer(PocketActionPayload.TYPE, PocketActionPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp) Pocket.handleAction(sp, p);
        }));
        // Pocket queries from the client.
        r.playToServer(PocketQueryPayload.TYPE, PocketQueryPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            // Queries go to a separate handler from actions, although both come from the same
            // client.
            if (ctx.player() instanceof ServerPlayer sp) Pocket.handleQuery(sp, p);
        }));
        // Reset universe: the client effect, and its confirmation reply.
        r.playToClient(ResetUniversePayload.TYPE, ResetUniversePayload.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> ResetUniverseFx.receive(p)));
        // The client effect is paired with this reply channel carrying the player's answer.
        r.playToServer(ResetUniverseConfirmPayload.TYPE, ResetUniverseConfirmPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            // Both answers reach ResetUniverse.confirm; the yes flag tells it which one was
            // chosen.
            if (ctx.player() instanceof ServerPlayer sp) ResetUniverse.confirm(sp, p.yes());
        }));
    }
}
