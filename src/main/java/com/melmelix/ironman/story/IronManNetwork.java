package com.melmelix.ironman.story;

import com.melmelix.ironman.workshop.CaptiveJournalItem;
import com.melmelix.ironman.workshop.Workshop;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Registers the Iron Man network payloads. */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class IronManNetwork {
    /** Client-provided hook so common code never touches client-only classes. */
    public static Consumer<IronManStatePayload> clientReceive = p -> {};

    private IronManNetwork() {}

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Payloads are registered under version "ironman1"; changing the codecs means changing it
        // too.
        PayloadRegistrar r = event.registrar("ironman1");
        r.playToClient(IronManStatePayload.TYPE, IronManStatePayload.CODEC,
                (payload, context) -> context.enqueueWork(() -> clientReceive.accept(payload)));

        r.playToServer(JournalPagePayload.TYPE, JournalPagePayload.CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer sp) {
                        // The spread comes from the client and is clamped in journalPage before
                        // use.
                        journalPage(sp, payload.spread());
                    }
                }));
    }

    /**
     * A page was turned: moves the player's journal (held, else the first one in the
     * inventory) to the clamped spread, sets the JOURNAL flag, and grants the recipes
     * shown on the spread's two pages.
     */
    static void journalPage(ServerPlayer player, int spread) {
        ItemStack journal = ItemStack.EMPTY;
        for (InteractionHand hand : InteractionHand.values()) {
            if (player.getItemInHand(hand).getItem() instanceof CaptiveJournalItem) {
                // The stack is the live one in the hand, so setting the spread below changes that
                // actual item.
                journal = player.getItemInHand(hand);
                break;
            }
        }
        if (journal.isEmpty()) {
            Inventory inv = player.getInventory();
            for (int i = 0; i < inv.getContainerSize() && journal.isEmpty(); i++) {
                if (inv.getItem(i).getItem() instanceof CaptiveJournalItem) {
                    journal = inv.getItem(i);
                }
            }
        }
        if (journal.isEmpty()) return;
        // Clamps to 0..spreads()-1; with 21 pages that is 0..10.
        int s = Math.max(0, Math.min(JournalPages.spreads() - 1, spread));
        journal.set(Workshop.JOURNAL_SPREAD.get(), s);

        // first turn opens the quest line
        IronManProgress.Rec rec = IronManProgress.of(player);
        if (!rec.has(IronManProgress.JOURNAL)) {
            // Only the first page turn saves and syncs; later turns leave progress alone.
            rec.set(IronManProgress.JOURNAL, true);
            IronManProgress.changed(player);
        }

        // unlock the recipes on the two pages of this spread
        List<RecipeHolder<?>> unlock = new ArrayList<>();
        // Spread s shows pages 2s and 2s+1; the last spread of an odd page count has an index past
        // the end, which recipe() maps to null.
        for (int page : new int[]{s * 2, s * 2 + 1}) {
            ResourceLocation id = JournalPages.recipe(page);
            if (id != null) player.server.getRecipeManager().byKey(id).ifPresent(unlock::add);
        }
        if (!unlock.isEmpty()) player.awardRecipes(unlock);
    }
}
