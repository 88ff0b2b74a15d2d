package com.melmelix.quest;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.stone.space.PocketRelics;
import com.melmelix.gauntlet.CreativeGauntletItem;
import com.melmelix.gauntlet.GauntletItem;
import com.melmelix.gauntlet.GemType;
import com.melmelix.registry.ModAttachments;
import com.melmelix.registry.ModComponents;
import com.melmelix.registry.ModItems;
import com.melmelix.reset.OldUniverse;
import com.melmelix.ronan.CosmiRodItem;
import com.melmelix.storm.StormLoyalty;
import com.melmelix.storm.Weapon;
import com.melmelix.story.ChapterProgress;
import com.melmelix.svartalfheim.AetherLore;
import com.melmelix.svartalfheim.AetherQuest;
import com.melmelix.tesseract.KnowhereGate;
import com.melmelix.world.ArtifactRegistry;
import com.melmelix.world.StoneTracker;
import com.melmelix.world.structure.SanctumSite;
import com.melmelix.worthy.Worthiness;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Player quest stages for the story, and its gates.
 */
@EventBusSubscriber(modid = "melmelix")
public final class StoneQuests {

    private StoneQuests() {}

    // --- The Orb (Morag / Collector) ---
    public static final int ORB_TOLD = 1;
    public static final int ORB_OPEN = 2;

    // --- The Eye ---
    public static final int EYE_TOLD = 1;
    public static final int EYE_SMITH = 2;

    @Deprecated public static final int WORTHINESS = 2000;

    /** The client's copy of the server-authoritative Orb stage. */
    public static volatile int clientOrbStage;

    /** The client's copy of the world's Knowhere flag. */
    public static volatile boolean clientKnowhere;

    /** True while the in-flight teleport is the portal's doing. Knowhere's gate yields to it. */
    private static boolean viaPortal;

    /** Runs {@code teleport} past Knowhere's gate, as a teleport made by way of the portal. */
    public static void throughPortal(ServerPlayer player, Runnable teleport) {
        // The flag is plain static state, and the finally block clears it even if the teleport
        // throws, so onTravel's Knowhere check is skipped only for travel started inside this
        // call.
        viaPortal = true;
        try {
            teleport.run();
        } finally {
            viaPortal = false;
        }
    }

    /** Bits of the gathered-stones attachment. */
    public static final int GOT_SPACE = 1;
    public static final int GOT_POWER = 2;
    public static final int GOT_REALITY = 4;
    public static final int GOT_THREE = GOT_SPACE | GOT_POWER | GOT_REALITY; // 7
    /** Set once {@link #legacy} has read what older saves already recorded. */
    public static final int GOT_LEGACY = 8;

    /** {@link #nidavellirOpen}'s stored states. */
    public static final int NIDA_UNCHECKED = 0;
    public static final int NIDA_LOCKED = 1;
    public static final int NIDA_OPEN = 2;

    /** The client's copy of the server-authoritative Bifrost state. */
    public static volatile boolean clientNidavellir;

    public static final int VORMIR_UNCHECKED = 0;
    public static final int VORMIR_LOCKED = 1;
    public static final int VORMIR_OPEN = 2;

    public static volatile boolean clientVormir;

    /**
     * Whether Knowhere is open to {@code player}: always with the story off, otherwise once the
     * world has opened it. On the client, the synced flag answers.
     */
    public static boolean knowhereVisited(Player player) {
        // The client cannot read the server's gate, so it relies on the flag the server syncs
        // down.
        if (player.level().isClientSide) return clientKnowhere;
        if (player instanceof ServerPlayer sp)
            return StoryMode.off(sp.server) || KnowhereGate.open(sp.server);
        return false;
    }

    /** Like {@link #knowhereVisited}, but creative and spectator players always pass. */
    public static boolean knowhereOpen(ServerPlayer player) {
        return player.isCreative() || player.isSpectator() || knowhereVisited(player);
    }

    /** Whether {@code level} is Knowhere. */
    public static boolean isKnowhere(ResourceKey<Level> level) {
        return level.location().equals(MelmeLixMod.id("knowhere"));
    }

    public static boolean isNidavellir(ResourceKey<Level> dimension) {
        return dimension.location().equals(MelmeLixMod.id("nidavellir"));
    }

    /** The Space, Power and Reality bits {@code player} has ever gathered. */
    public static int gathered(ServerPlayer player) {
        // catchUp must run before legacy so a rewound player's fresh flags are what legacy reads.
        catchUp(player);
        legacy(player);
        return player.getData(ModAttachments.STONES_GATHERED.get()) & GOT_THREE;
    }

    public static boolean gatheredThree(ServerPlayer player) { return gathered(player) == GOT_THREE; }

    public static boolean nidavellirOpen(Player player) {
        if (player.level().isClientSide) return clientNidavellir;
        if (player instanceof ServerPlayer sp) {
            catchUp(sp);
            legacy(sp);
            return StoryMode.off(sp.server)
                    || player.getData(ModAttachments.NIDAVELLIR_OPEN.get()) == NIDA_OPEN;
        }
        return false;
    }

    /** Opens the Bifrost. Returns false if already open. */
    public static boolean openNidavellir(ServerPlayer player) {
        // Also false when the story is off, since nidavellirOpen then answers true without reading
        // the attachment.
        if (nidavellirOpen(player)) return false;
        player.setData(ModAttachments.NIDAVELLIR_OPEN.get(), NIDA_OPEN);
        Worthiness.sync(player);
        player.sendSystemMessage(Component.translatable("message.melmelix.nidavellir.opened")
                .withStyle(ChatFormatting.GOLD));
        return true;
    }

    /**
     * Derives the gathered-stones, Nidavellir and Vormir flags from what older saves already
     * hold. Each flag is derived only once, while it is still unset.
     */
    private static void legacy(ServerPlayer player) {
        int got = player.getData(ModAttachments.STONES_GATHERED.get());
        // The legacy bit is written back even when no stone is found, so this scan of advancements
        // and the registry happens at most once per player until a restart clears the other bits.
        if ((got & GOT_LEGACY) == 0) {
            ArtifactRegistry registry = ArtifactRegistry.get(player.server.overworld());
            String name = player.getGameProfile().getName();
            if (advanced(player, "stone_space") || heldBefore(registry, "tesseract", name)
                    || heldBefore(registry, StoneTracker.key(GemType.SPACE), name)) got |= GOT_SPACE;
            if (advanced(player, "stone_power") || heldBefore(registry, "orb", name)
                    || heldBefore(registry, StoneTracker.key(GemType.POWER), name)) got |= GOT_POWER;
            if (advanced(player, "stone_reality") || heldBefore(registry, "aether", name)
                    || heldBefore(registry, StoneTracker.key(GemType.REALITY), name)) got |= GOT_REALITY;
            player.setData(ModAttachments.STONES_GATHERED.get(), got | GOT_LEGACY);
        }
        // NIDA_UNCHECKED is 0, the attachment's default; once set to LOCKED or OPEN this
        // derivation never runs again, and the full rewind stores LOCKED rather than UNCHECKED so
        // it is not redone.
        if (player.getData(ModAttachments.NIDAVELLIR_OPEN.get()) == NIDA_UNCHECKED) {
            // Open if the player earned the dying star, stands in Nidavellir, or is bonded to Stormbreaker.
            boolean been = advanced(player, "dying_star")
                    || isNidavellir(player.level().dimension())
                    || StormLoyalty.bondId(player, Weapon.STORMBREAKER) != null;
            player.setData(ModAttachments.NIDAVELLIR_OPEN.get(), been ? NIDA_OPEN : NIDA_LOCKED);
        }
        if (player.getData(ModAttachments.VORMIR_OPEN.get()) == VORMIR_UNCHECKED) {
            // Open if the player stands on Vormir, earned the Soul stone, or is recorded as its holder.
            boolean been = isVormir(player.level().dimension())
                    || advanced(player, "stone_soul")
                    || heldBefore(ArtifactRegistry.get(player.server.overworld()),
                    StoneTracker.key(GemType.SOUL), player.getGameProfile().getName());
            player.setData(ModAttachments.VORMIR_OPEN.get(), been ? VORMIR_OPEN : VORMIR_LOCKED);
        }
    }

    /** Whether {@code path} is a done advancement — answered only where advancements count. */
    private static boolean advanced(ServerPlayer player, String path) {
        if (!OldUniverse.advancementsCount(player)) return false;
        AdvancementHolder holder = player.server.getAdvancements().get(MelmeLixMod.id(path));
        return holder != null && player.getAdvancements().getOrStartProgress(holder).isDone();
    }

    /** Whether the registry records {@code player} as the holder of {@code key}. */
    private static boolean heldBefore(ArtifactRegistry registry, String key, String player) {
        ArtifactRegistry.Entry entry = registry.all().get(key);
        return entry != null && player.equals(entry.holder);
    }

    /**
     * The stones an item holds: loose stones and their artifacts, stones socketed in a
     * non-creative gauntlet, and the stone in a Cosmi-Rod.
     */
    private static int carried(ItemStack stack) {
        if (stack.isEmpty()) return 0;
        // Old-Universe items only count when they have gem slots.
        if (OldUniverse.is(stack) && !stack.has(ModComponents.GEM_SLOTS.get())) return 0;
        int got = 0;
        if (stack.is(ModItems.TESSERACT.get()) || stack.is(ModItems.SPACE_STONE.get())) got |= GOT_SPACE;
        if (stack.is(ModItems.ORB.get()) || stack.is(ModItems.POWER_STONE.get())) got |= GOT_POWER;
        if (stack.is(ModItems.AETHER.get()) || stack.is(ModItems.REALITY_STONE.get())) got |= GOT_REALITY;
        // Creative gauntlets never count toward gathering, whatever is socketed in them.
        if (stack.getItem() instanceof GauntletItem && !CreativeGauntletItem.is(stack)) {
            if (OldUniverse.socketed(stack, GemType.SPACE)) got |= GOT_SPACE;
            if (OldUniverse.socketed(stack, GemType.POWER)) got |= GOT_POWER;
            if (OldUniverse.socketed(stack, GemType.REALITY)) got |= GOT_REALITY;
        }
        if (stack.getItem() instanceof CosmiRodItem) {
            GemType stone = OldUniverse.rodStone(stack);
            // A rod holding a stone other than these three, or none, adds nothing.
            got |= stone == GemType.SPACE ? GOT_SPACE : stone == GemType.POWER ? GOT_POWER
                    : stone == GemType.REALITY ? GOT_REALITY : 0;
        }
        return got;
    }

    /**
     * Every 40 ticks, adds the stones the player is carrying — inventory, cursor and pocket
     * relics, plus Reality for the Aether's bearer — to what they have gathered.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Runs once every 40 ticks, offset to 13 to stay off tick 0. Creative and spectator
        // players still get catchUp and legacy, but their inventory is never counted toward
        // gathering.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 40 != 13) return;
        catchUp(player);
        legacy(player);
        if (player.isCreative() || player.isSpectator()) return;
        // stones monotonically
        int had = player.getData(ModAttachments.STONES_GATHERED.get());
        int got = 0;
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) got |= carried(inv.getItem(i));
        got |= carried(player.containerMenu.getCarried());
        for (ItemStack stack : PocketRelics.of(player)) got |= carried(stack);
        // The Aether's bearer counts as carrying Reality.
        UUID bearer = AetherLore.get(player.server).bearer();
        if (player.getUUID().equals(bearer)) got |= GOT_REALITY;
        // A carried stone only counts once the world has obtained that artifact.
        int won = (Milestones.obtained(player.server, Milestones.Artifact.TESSERACT) ? GOT_SPACE : 0)
                | (Milestones.obtained(player.server, Milestones.Artifact.ORB) ? GOT_POWER : 0)
                | (Milestones.obtained(player.server, Milestones.Artifact.AETHER) ? GOT_REALITY : 0);
        // Gathering is monotonic: bits already held are never cleared here, and a carried stone is
        // added only where the world has obtained its artifact. For example, had 1 with Space and
        // Reality carried and only the Orb won gives 1 | (5 & 2) = 1.
        got = had | (got & won);
        if (got != had) player.setData(ModAttachments.STONES_GATHERED.get(), got);
    }

    /** The player's stage — server-authoritative; broadcast so screens can render it. */
    public static int orb(Player player) {
        if (player.level().isClientSide) return clientOrbStage;
        if (player instanceof ServerPlayer sp) {
            catchUp(sp);
            int raw = player.getData(ModAttachments.ORB_QUEST.get());
            // Once the Orb is claimed, or with the story off, the quest counts as open.
            return orbClaimed(sp.server) || StoryMode.off(sp.server) ? Math.max(raw, ORB_OPEN) : raw;
        }
        return 0;
    }

    public static void setOrb(ServerPlayer player, int stage) {
        catchUp(player);
        // Skipping an equal stage also skips the client sync.
        if (player.getData(ModAttachments.ORB_QUEST.get()) == stage) return; // save writes only on change
        player.setData(ModAttachments.ORB_QUEST.get(), stage);
        Worthiness.sync(player);
    }

    /** Whether the world has handed the Orb out. */
    public static boolean orbClaimed(MinecraftServer server) {
        ArtifactRegistry registry = ArtifactRegistry.get(server.overworld());
        // Either the Ronan fight is done or the Orb has been obtained.
        return registry.isPlaced("ronan_done") || Milestones.obtained(server, Milestones.Artifact.ORB);
    }

    /** Whether {@code player} may travel to Morag. */
    public static boolean moragOpen(ServerPlayer player) {
        return player.isCreative() || player.isSpectator() || orb(player) >= ORB_OPEN;
    }

    /** The Eye quest stage for this player. */
    public static int eye(ServerPlayer player) {
        catchUp(player);
        return player.getData(ModAttachments.EYE_QUEST.get());
    }

    public static void setEye(ServerPlayer player, int stage) {
        catchUp(player);
        player.setData(ModAttachments.EYE_QUEST.get(), stage);
        // Stage 4 and above reveals the sanctum on every call, not only the first time that stage
        // is reached.
        if (stage >= 4) SanctumSite.reveal(player.server);
    }

    /**
     * Whether {@code player} has been told about {@code artifact}, read from the quest flags the
     * player already holds.
     */
    public static boolean told(ServerPlayer player, Milestones.Artifact artifact) {
        return switch (artifact) {
            case TESSERACT -> player.getData(ModAttachments.COLLECTOR_TALE.get());
            case ORB -> orb(player) >= ORB_TOLD;
            case EYE -> eye(player) >= EYE_TOLD;
            case MIND -> mind(player) >= 1;
            case AETHER -> (player.getData(ModAttachments.COLLECTOR_TOLD.get()) & artifact.bit()) != 0
                    || AetherQuest.stage(player) >= 1;
            // Vormir already being open also counts as having been told about the Soul stone.
            case SOUL -> (player.getData(ModAttachments.COLLECTOR_TOLD.get()) & artifact.bit()) != 0 || vormirOpen(player);
        };
    }

    /** Marks {@code artifact}'s telling heard — and plants the pointer-stage the rest of its quest reads. */
    public static void tell(ServerPlayer player, Milestones.Artifact artifact) {
        catchUp(player);
        // The told bit is always OR'd in, so telling the same artifact twice changes nothing more.
        player.setData(ModAttachments.COLLECTOR_TOLD.get(), player.getData(ModAttachments.COLLECTOR_TOLD.get()) | artifact.bit());
        switch (artifact) {
            // A stage is planted only when lower, so a retelling never moves a quest backward.
            case ORB -> { if (orb(player) < ORB_TOLD) setOrb(player, ORB_TOLD); }
            case EYE -> { if (eye(player) < EYE_TOLD) setEye(player, EYE_TOLD); }
            case MIND -> { if (mind(player) < 1) player.setData(ModAttachments.MIND_QUEST.get(), 1); }
            default -> { /* a pure telling, no quest stage to plant */ }
        }
    }

    /** The Mind quest stage for this player. */
    public static int mind(ServerPlayer player) {
        catchUp(player);
        return player.getData(ModAttachments.MIND_QUEST.get());
    }

    public static boolean isVormir(ResourceKey<Level> dimension) {
        return dimension.location().equals(MelmeLixMod.id("vormir"));
    }

    public static boolean vormirOpen(Player player) {
        if (player.level().isClientSide) return clientVormir;
        if (player instanceof ServerPlayer sp) {
            catchUp(sp);
            legacy(sp);
            return StoryMode.off(sp.server)
                    || player.getData(ModAttachments.VORMIR_OPEN.get()) == VORMIR_OPEN;
        }
        return false;
    }

    public static boolean openVormir(ServerPlayer player) {
        // Like openNidavellir, returns false when the story is off and stores nothing.
        if (vormirOpen(player)) return false;
        player.setData(ModAttachments.VORMIR_OPEN.get(), VORMIR_OPEN);
        Worthiness.sync(player);
        player.sendSystemMessage(Component.translatable("message.melmelix.vormir.opened")
                .withStyle(ChatFormatting.GOLD));
        return true;
    }

    // --- The Collector (Knowhere) ---
    /** Whether {@code player} has met the Collector. */
    public static boolean collectorMet(ServerPlayer player) {
        catchUp(player);
        // Having heard the Collector's tale also counts as having met him.
        return player.getData(ModAttachments.COLLECTOR_MET.get())
                || player.getData(ModAttachments.COLLECTOR_TALE.get());
    }

    public static void meetCollector(ServerPlayer player) {
        catchUp(player);
        player.setData(ModAttachments.COLLECTOR_MET.get(), true);
    }

    public static boolean denyTravel(ServerPlayer player, ResourceKey<Level> dimension) {
        String why = blocked(player, dimension);
        if (why == null) return false;
        player.displayClientMessage(Component.translatable(why).withStyle(ChatFormatting.GRAY), true);
        return true;
    }

    /** The message key explaining why {@code player} may not go to {@code dimension}, or {@code null} if they may. */
    private static String blocked(ServerPlayer player, ResourceKey<Level> dimension) {
        // Creative and spectator players go anywhere.
        if (player.isCreative() || player.isSpectator()) return null;
        // With the story on, Knowhere cannot be left before meeting the Collector.
        if (isKnowhere(player.level().dimension()) && !isKnowhere(dimension)
                && !StoneQuests.collectorMet(player) && StoryMode.on(player.server)) {
            return "message.melmelix.knowhere.collector_awaits";
        }
        if (isNidavellir(dimension) && !nidavellirOpen(player)) return "message.melmelix.nidavellir.unknown";
        if (isVormir(dimension) && !vormirOpen(player)) return "message.melmelix.vormir.unknown";
        return null;
    }

    // --- Restart: bump the relevant epoch, per-player attachments rewind lazily ---

    /** The epoch's key in {@link ArtifactRegistry} (world-saved, so the restart survives logout). */
    private static String epochKey(String quest) {
        return "quest_epoch_" + quest;
    }

    private static int epoch(MinecraftServer server, String quest) {
        ArtifactRegistry.Entry entry =
                ArtifactRegistry.get(server.overworld()).all().get(epochKey(quest));
        // The epoch rides on the registry entry's claimedChunk field; Long.MIN_VALUE and a missing
        // entry both read as epoch 0, the value a fresh player attachment is compared against.
        return entry == null || entry.claimedChunk == Long.MIN_VALUE ? 0 : (int) entry.claimedChunk;
    }

    public static void restart(MinecraftServer server, String quest) {
        ArtifactRegistry registry = ArtifactRegistry.get(server.overworld());
        synchronized (registry) {
            ArtifactRegistry.Entry entry = registry.entry(epochKey(quest));
            // Read and incremented under the registry lock so two restarts at once each move the
            // epoch on, and setDirty makes it saved with the world.
            entry.claimedChunk = epoch(server, quest) + 1;
            registry.setDirty();
        }
        // Online players rewind now; offline players rewind lazily on their next login or quest
        // read, since every accessor calls catchUp first.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) catchUp(player);
    }

    /** Resyncs every online client's copy of the server-authoritative quest flags. */
    public static void syncAll(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) Worthiness.sync(player);
    }

    /** Rewinds the player's quests whose epoch has moved on since they were last checked. */
    public static void catchUp(ServerPlayer player) {
        boolean rewound = catchUp(player, "orb", ModAttachments.ORB_EPOCH, ModAttachments.ORB_QUEST);
        catchUp(player, "eye", ModAttachments.EYE_EPOCH, ModAttachments.EYE_QUEST);
        // The "all" rewind runs after the orb one, so it zeroes the Orb stage even when the orb
        // epoch already matched; the Eye rewind alone does not trigger a sync.
        rewound |= catchUpAll(player);
        if (rewound) Worthiness.sync(player); // a rewind must reach the client's gates too
    }

    private static boolean catchUp(ServerPlayer player, String quest,
            Supplier<AttachmentType<Integer>> epochAttachment, Supplier<AttachmentType<Integer>> stageAttachment) {
        int serverEpoch = epoch(player.server, quest);
        // The stored epoch only ever changes here, so a player whose epoch already matches keeps
        // their stage; restart bumps the world's epoch and the first read after that rewinds the
        // stage to 0 once.
        if (player.getData(epochAttachment.get()) == serverEpoch) return false;
        player.setData(epochAttachment.get(), serverEpoch);
        player.setData(stageAttachment.get(), 0);
        QuestLog.forget(player, quest);
        return true;
    }

    /** Restarts every quest for everyone and returns the command's feedback. */
    public static Component restartAll(MinecraftServer server) {
        // The per-quest epochs move before "all", and every client is synced last once the world
        // state is reset.
        restart(server, "orb");
        restart(server, "eye");
        restart(server, "all");
        AetherLore.get(server).restart(server);
        Worthiness.forgetWatching(server);
        KnowhereGate.reset(server);
        Milestones.reset(server);
        syncAll(server);
        return Component.translatable("commands.melmelix.reset.quests");
    }

    /** Rewinds all of a player's quest flags when the "all" epoch has moved. Returns whether anything changed. */
    private static boolean catchUpAll(ServerPlayer player) {
        int serverEpoch = epoch(player.server, "all");
        if (player.getData(ModAttachments.ALL_EPOCH.get()) == serverEpoch) return false;
        player.setData(ModAttachments.ALL_EPOCH.get(), serverEpoch);
        player.setData(ModAttachments.ORB_QUEST.get(), 0);
        player.setData(ModAttachments.EYE_QUEST.get(), 0);
        player.setData(ModAttachments.AETHER_QUEST.get(), 0);
        player.setData(ModAttachments.ODIN_HEARD.get(), 0);
        player.setData(ModAttachments.KNOWHERE_VISITED.get(), false);
        player.setData(ModAttachments.DORMAMMU_SEEN.get(), false);
        player.setData(ModAttachments.WITHER_SLAIN.get(), false);
        player.setData(ModAttachments.VISHANTI.get(), false);
        player.setData(ModAttachments.COLLECTOR_TALE.get(), false);
        // Only the legacy bit stays set, so older saves are not read again.
        player.setData(ModAttachments.STONES_GATHERED.get(), 8);
        player.setData(ModAttachments.NIDAVELLIR_OPEN.get(), NIDA_LOCKED);
        player.setData(ModAttachments.MIND_QUEST.get(), 0);
        player.setData(ModAttachments.COLLECTOR_TOLD.get(), 0);
        player.setData(ModAttachments.ODIN_COMMENTED.get(), 0);
        player.setData(ModAttachments.VORMIR_OPEN.get(), VORMIR_LOCKED);
        player.setData(ModAttachments.COLLECTOR_MET.get(), false);
        QuestLog.forget(player, "all");
        return true;
    }

    /** Brings a joining player's quest state up to date and syncs it to their client. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        catchUp(player);
        legacy(player);

        // An old per-player Knowhere visit opens the world's gate.
        if (player.getData(ModAttachments.KNOWHERE_VISITED.get())) {
            KnowhereGate.legacyOpen(player.server);
        }
        // Chapter flags from the player's progress can mark the Tesseract as taken for the world.
        if (Worthiness.unlocks2(ChapterProgress.flags2(player))) {
            Worthiness.tesseractTaken(player.server);
            QuestProgress.dirty(player);
        }
        Worthiness.sync(player); // the client gates read their copy of that answer
    }

    /** Cancels travel to Morag, Knowhere, Nidavellir or Vormir while the player's way there is closed. */
    @SubscribeEvent
    public static void onTravel(EntityTravelToDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (event.getDimension().location().equals(MelmeLixMod.id("morag")) && !moragOpen(player)) {
            event.setCanceled(true);
            player.displayClientMessage(Component.translatable("message.melmelix.morag.unknown")
                    .withStyle(ChatFormatting.GRAY), true);
        } else if (isKnowhere(event.getDimension()) && !viaPortal && !knowhereOpen(player)) {
            event.setCanceled(true);
            player.displayClientMessage(Component.translatable("message.melmelix.knowhere.unknown")
                    .withStyle(ChatFormatting.GRAY), true);
        } else if (blocked(player, event.getDimension()) != null) {
            event.setCanceled(true);
            denyTravel(player, event.getDimension());
        }
    }

}
