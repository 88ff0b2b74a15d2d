package com.melmelix.svartalfheim;

import com.melmelix.MelmeLixMod;
import com.melmelix.registry.ModAttachments;
import com.melmelix.world.realm.Realm;
import com.melmelix.world.realm.SvartalfheimRealm;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Aether — Svartalfheim's part of the tale. Tracks each player's stage
 * and guards the realm: Svartalfheim stays closed until the tale has begun,
 * the Chambers open only to those carried through the Convergence, and the
 * dungeon around the lectern cannot be broken outside creative mode.
 */
@EventBusSubscriber(modid = "melmelix")
public final class AetherQuest {

    public static final int NONE = 0;
    /** The tale has begun — the lectern can be read. */
    public static final int TOLD = 1;
    /** The lectern's book has been read. */
    public static final int READ = 2;
    public static final int INFORMED = 3;
    /** Ready for the Convergence to be called. */
    public static final int READY = 4;
    /** Carried through the Convergence into the Chambers. */
    public static final int ENTERED = 5;
    /** This part of the tale is finished. */
    public static final int DONE = 6;
    @Deprecated
    public static final int WORTHINESS = 3000;

    private AetherQuest() {}

    /**
     * The player's stage of the tale as of this moment — made to catch up
     * with the cycle of the realm first, so a stale stage never lingers.
     * Safe to call from either side: on the client it reads the stage the
     * server last synced.
     */
    public static int stage(Player player) {
        // The client has no realm data to catch up against and answers only from the last synced
        // value.
        if (player.level().isClientSide) return clientStage;
        if (player instanceof ServerPlayer sp) catchUp(sp);
        return player.getData(ModAttachments.AETHER_QUEST.get());
    }

    /**
     * Brings a player's progress into step with the realm's current cycle —
     * a new cycle clears their stage and what Odin has spoken of, setting
     * them at the head of the tale once more.
     */
    public static void catchUp(ServerPlayer p) {
        int epoch = AetherLore.get(p.server).epoch();
        // A stored epoch differing in either direction counts as stale.
        if (p.getData(ModAttachments.AETHER_EPOCH.get()) != epoch) {
            p.setData(ModAttachments.AETHER_EPOCH.get(), epoch);
            p.setData(ModAttachments.AETHER_QUEST.get(), NONE);
            p.setData(ModAttachments.ODIN_HEARD.get(), 0);
            // Syncs after the reset so the client's stage drops back to NONE too.
            com.melmelix.worthy.Worthiness.sync(p);
        }
    }

    /** The stage last synced from the server — client display only. */
    public static volatile int clientStage;

    /** Sets the stage and syncs it across. No-op if already there. */
    public static void set(ServerPlayer player, int stage) {
        // Reading through stage first applies any pending catch-up, so the compare is against the
        // current cycle's stage.
        if (stage(player) != stage) {
            player.setData(ModAttachments.AETHER_QUEST.get(), stage);
            com.melmelix.worthy.Worthiness.sync(player);
        }
    }

    public static ResourceKey<Level> svartalfheim() {
        return Realm.key("svartalfheim");
    }

    private static final ResourceLocation SVARTALFHEIM_ID =
            MelmeLixMod.id("svartalfheim");

    public static boolean isSvartalfheim(Level level) {
        // Compares by id rather than by key, so any level whose dimension carries this id counts.
        return level.dimension().location().equals(SVARTALFHEIM_ID);
    }

    /** Creative / spectator players are not held by the tale. */
    private static boolean exempt(ServerPlayer p) {
        return p.isCreative() || p.isSpectator();
    }

    // ── The hidden place ───────────────────────────────────────────────

    /**
     * The Chambers answers only those passing through the Convergence —
     * anyone else is turned back. Also refuses Svartalfheim to a player
     * whose tale has not yet begun.
     */
    @SubscribeEvent
    public static void onTravel(EntityTravelToDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || exempt(p))
            return;
        // With story mode off neither gate applies, so both realms stay open to everyone.
        if (com.melmelix.quest.StoryMode.off(p.server))
            return;
        ResourceKey<Level> to = event.getDimension();
        // The Chambers gate is checked first; a player carried by the Convergence passes it
        // whatever their stage.
        if (to.location().equals(MelmeLixMod.id("chambers"))
                && !Convergence.passing(p)) {
            event.setCanceled(true);
            p.displayClientMessage(
                    net.minecraft.network.chat.Component
                            .translatable("message.melmelix.chambers.hidden")
                            .withStyle(net.minecraft.ChatFormatting.DARK_RED),
                    true);
        } else if (to.equals(svartalfheim()) && stage(p) < TOLD) {
            event.setCanceled(true);
            p.displayClientMessage(
                    net.minecraft.network.chat.Component
                            .translatable("message.melmelix.svartalfheim.unknown")
                            .withStyle(net.minecraft.ChatFormatting.GRAY),
                    true);
        }
    }

    // ── Reading the lectern's book ─────────────────────────────────────

    @SubscribeEvent
    public static void onUse(PlayerInteractEvent.RightClickBlock event) {
        if (!isSvartalfheim(event.getLevel())) return;
        if (!event.getPos().equals(SvartalfheimRealm.LECTERN)) return;

        // Canceled on both sides and for either hand, so the vanilla lectern never opens.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Only the main hand goes on, so one click acts once rather than once per hand.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;

        // Without story mode, using the lectern begins the tale.
        if (stage(p) < TOLD && !exempt(p)
                && com.melmelix.quest.StoryMode.off(p.server))
            set(p, TOLD);

        // The book shows nothing until the tale has begun.
        if (stage(p) < TOLD && !exempt(p)) {
            p.displayClientMessage(
                    net.minecraft.network.chat.Component
                            .translatable("message.melmelix.svartalfheim.blank")
                            .withStyle(net.minecraft.ChatFormatting.GRAY),
                    true);
            return;
        }

        // The screen opens at every stage from TOLD on; only the first reading at TOLD advances to
        // READ.
        PacketDistributor.sendToPlayer(p,
                new com.melmelix.network.OpenScreenPayload("svartalfheim_book"));
        if (stage(p) == TOLD) {
            set(p, READ);
            p.sendSystemMessage(net.minecraft.network.chat.Component
                    .translatable("message.melmelix.svartalfheim.read")
                    .withStyle(net.minecraft.ChatFormatting.GOLD));
        }
    }

    // ── The dungeon stands ─────────────────────────────────────────────

    /** Blocks inside the dungeon break only for creative players. */
    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof Level level)) return;
        if (!isSvartalfheim(level)) return;
        boolean inDungeon = SvartalfheimRealm.DUNGEON
                .contains(Vec3.atCenterOf(event.getPos()));
        // A break with no player, or by a survival player, is canceled inside the dungeon.
        if (inDungeon && !(event.getPlayer() != null && event.getPlayer().isCreative()))
            event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof Level level)) return;
        if (!isSvartalfheim(level)) return;
        // Only the one block straight above the lectern is guarded; placing anywhere else is
        // allowed.
        BlockPos brokeBlock = SvartalfheimRealm.LECTERN.above();
        // Nothing is placed on top of the lectern.
        if (event.getPos().equals(brokeBlock))
            event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onLogin(net.neoforged.neoforge.event.entity.player.PlayerEvent
            .PlayerLoggedInEvent event) {
        // Resends this player's stage on joining so the client value is not left stale.
        if (event.getEntity() instanceof ServerPlayer p)
            com.melmelix.worthy.Worthiness.sync(p);
    }
}
