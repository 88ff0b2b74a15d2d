package com.melmelix.worthy;

import com.melmelix.MelmeLixMod;
import com.melmelix.bossfight.BossFights;
import com.melmelix.bossfight.BossTest;
import com.melmelix.chambers.MalekithEntity;
import com.melmelix.gauntlet.GemType;
import com.melmelix.network.WorthStatePayload;
import com.melmelix.network.WorthinessPayload;
import com.melmelix.npc.Summoned;
import com.melmelix.power.WorldRules;
import com.melmelix.quest.Milestones;
import com.melmelix.quest.QuestLog;
import com.melmelix.quest.QuestProgress;
import com.melmelix.quest.StoneQuests;
import com.melmelix.quest.StoryMode;
import com.melmelix.registry.ModAttachments;
import com.melmelix.rider.RiderRegistry;
import com.melmelix.rider.moves.RiderUnlocks;
import com.melmelix.stones.StoneAwards;
import com.melmelix.story.ChapterProgress;
import com.melmelix.svartalfheim.AetherQuest;
import com.melmelix.world.ArtifactRegistry;
import com.melmelix.world.ModAdvancements;
import com.melmelix.world.StoneTracker;
import com.melmelix.world.wakanda.WakandaAccess;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * One number decides what a player may be trusted with. The number is
 * built from the player's {@link WorthState} ledger (points, gains, floor
 * and adjustment), clamped to 0..cap, mirrored to the client and used by
 * every worthiness gate in the mod.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Worthiness {
    private Worthiness() {
    }
    
    /** Today's value of a worthiness gate. Values live in {@link Gate}. */
    public static int gate(Gate gate, MinecraftServer server) {
        return gate.get(server);
    }

    public static int gate(Gate gate, Player player) {
        return gate.of(player);
    }

    public static int max(MinecraftServer server) {
        return Gate.MAX.get(server);
    }

    /** Worth as the stones read it: never below zero. */
    public static int stoneWorth(Player player) {
        return Math.max(0, get(player));
    }

    /** Stone-grade worthiness gate (privileged creative always passes). */
    public static boolean stoneAtLeast(Player player, Gate gate) {
        return bypass(player) || stoneWorth(player) >= gate.of(player);
    }

    /** The single check the rest of the mod asks. */
    public static boolean atLeast(Player player, Gate gate) {
        return bypass(player) || get(player) >= gate.of(player);
    }


    /** A player's value; the client reads its mirror, a locked player reads zero. */
    public static int get(Player player) {
        if (player.level().isClientSide) return clientValue;
        return unlocked(player) ? stored(player) : 0;
    }

    public static int stored(Player player) {
        WorthState st = state(player);
        boolean off = player.getServer() != null && StoryMode.off(player.getServer());
        // Story-off drops the points line.
        long earned = (long) (off ? 0 : st.points()) + st.gains();
        // The floor lifts earned worth but not the adjustment; adjust is added after, so it can
        // push the total below the floor.
        long v = Math.max(st.floor(), earned) + st.adjust();
        // Clamped to 0..cap, so a negative adjust reads as zero here even though the ledger keeps
        // it.
        return (int) Math.max(0, Math.min(Gate.MAX.of(player), v));
    }

    public static WorthState state(Player player) {
        if (player == null || player.level().isClientSide) return WorthState.NONE;
        WorthState st = player.getData(ModAttachments.WORTH_STATE.get());
        return st == null ? WorthState.NONE : st;
    }

    static void putState(ServerPlayer player, WorthState st) {
        player.setData(ModAttachments.WORTH_STATE.get(), st);
    }

    /** Resets the ledger, keeping only {@code kept} as the floor. */
    public static void restoreKept(ServerPlayer player, int kept) {
        // Version 239 marks the ledger as current so migrateStoryOff leaves it alone; relics carry
        // over.
        putState(player, new WorthState(0, 0, 0, Math.max(0, kept), 239, state(player).relics()));
    }

    /** Lifts a negative total or a negative floor back to zero. */
    static void liftNegative(ServerPlayer player) {
        WorthState st = state(player);
        boolean off = player.server != null && StoryMode.off(player.server);
        long earned = (long) (off ? 0 : st.points()) + st.gains();
        long raw = Math.max(st.floor(), earned) + st.adjust();
        // Folds a negative total into adjust so the raw sum becomes zero, and clears a negative
        // floor. Example: floor 0, earned 0, adjust -30 gives raw -30, so adjust becomes -30 + 30
        // = 0.
        if (raw < 0 || st.floor() < 0) putState(player,
                new WorthState(st.points(), st.gains(),
                        (int) Math.min(Integer.MAX_VALUE, st.adjust() - Math.min(0, raw)),
                        Math.max(0, st.floor()), st.ver(), st.relics()));
    }

    /** The old effort-based value, mapped through the bands. */
    public static int legacyOf(Player player) {
        return legacyValue(player);
    }

    static int legacyValue(Player player) {
        Bands b = bands(MAX);
        return value(player.getData(ModAttachments.WORTHINESS.get()), b);
    }

    public static void refresh(ServerPlayer player, int before) {
        sync(player);
        PowerProfile.refresh(player);
        int after = get(player);
        // Gate messages are only sent on an actual change, compared against the value read before
        // the ledger write.
        if (after != before && unlocked(player)) thresholds(player, before, after);
        if (after >= gate(Gate.LIGHTNING, player.server)) {
            ModAdvancements.award(player, "odinson");
        }
        // Reaching the gauntlet gate reveals the gauntlet for good.
        if (after >= gate(Gate.GAUNTLET, player.server)
                && !player.getData(ModAttachments.GAUNTLET_REVEALED.get())) {
            player.setData(ModAttachments.GAUNTLET_REVEALED.get(), true);
        }
    }

    /**
     * Chapter flags: both bits of UNLOCK_FLAGS must be set; any bit of
     * UNLOCK_FLAGS2 marks the hammer moment.
     */
    public static final long UNLOCK_FLAGS = (1L << 63) | (1L << 38);
    public static final long UNLOCK_FLAGS2 = 1L << 11 | 1L << 14;

    /**
     * Every bit in UNLOCK_FLAGS must be present; a single one is not enough.
     */
    public static boolean unlocks(long flags) {
        return (flags & UNLOCK_FLAGS) == UNLOCK_FLAGS;
    }

    public static boolean unlocks2(long flags2) {
        return (flags2 & UNLOCK_FLAGS2) != 0;
    }
    
    /** Worthiness is open to every player on a server. */
    public static boolean unlocked(Player player) {
        if (player == null) return false;
        if (player.level().isClientSide) return clientUnlocked();
        MinecraftServer server = player.getServer();
        return server != null;
    }

    public static boolean clientUnlocked() {
        return true;
    }

    /**
     * The hammer moment: story mode off, or any of the second flag word's
     * unlock bits set.
     */
    public static boolean hammerMoment(Player player) {
        if (player == null) return false;
        if (player.level().isClientSide) {
            return StoryMode.clientOff || unlocks2(ChapterProgress.clientFlags2);
        }
        MinecraftServer server = player.getServer();
        return server != null && (StoryMode.off(server)
                || unlocks2(ChapterProgress.flags2(server, player.getUUID())));
    }

    /** What a lock screen says instead of asking. */
    public static Component lockedHint(Player player) {
        return Component.translatable("message.melmelix.worthy.r236.locked");
    }

    public static void justUnlocked(MinecraftServer server, UUID id) {
        if (server == null || id == null) return;
        Worthiness.tesseractTaken(server);
        ServerPlayer p = server.getPlayerList().getPlayer(id);
        if (p == null) return;
        ChapterProgress.sync(p);
        sync(p);
        health(p);
    }

    public static void recheck(ServerPlayer p) {
        if (p != null) {
            sync(p);
            health(p);
        }
    }

    private record Bands(int max, int min, int hardAbove, int deedsMax, int deedsEffort, int maxEffort, int minEffort) {
    }

    /** Bands for the last cap asked, derived from the Gate registry. */
    private static volatile Bands lastBands;

    private static Bands bands(int max) {
        Bands b = lastBands;
        // Bands are cached for one cap only; a different cap rebuilds and replaces the cached
        // value, and a race just builds the same record twice.
        if (b != null && b.max == max) return b;
        int min = -max;
        int deedsMax = Math.min(max, Gate.DEEDS_MAX.def);
        int hardAbove = Math.min(deedsMax, Gate.HARD_ABOVE.def);
        // Effort past the hard line costs HARD per point; with MAX 10000, DEEDS_MAX 2000,
        // HARD_ABOVE 1000, HARD 3, deedsEffort is 1000 + 1000*3 = 4000 and maxEffort is 4000 +
        // 8000 = 12000.
        int deedsEffort = hardAbove + (deedsMax - hardAbove) * HARD;
        b = new Bands(max, min, hardAbove, deedsMax, deedsEffort,
                deedsEffort + (max - deedsMax), HARD_BELOW + (min - HARD_BELOW) * HARD);
        lastBands = b;
        return b;
    }

    /**
     * Inverse of the bands: effort is counted one-for-one up to hardAbove, at a third up to
     * deedsEffort, then one-for-one again to the cap. With the constants, effort 2500 gives 1000 +
     * 1500/3 = 1500 and effort 5000 gives 2000 + 1000 = 3000.
     */
    private static int value(int effort, Bands b) {
        if (effort > b.deedsEffort) return Math.min(b.max, b.deedsMax + (effort - b.deedsEffort));
        if (effort > b.hardAbove) return b.hardAbove + (effort - b.hardAbove) / HARD;
        // Negative effort also counts a third, never below min; integer division rounds toward
        // zero, so effort -5 gives -1.
        if (effort < HARD_BELOW) return Math.max(b.min, HARD_BELOW + (effort - HARD_BELOW) / HARD);
        return effort;
    }

    /**
     * A smooth multiplier: 1.0x at Binding rising to 1.5x at the cap.
     */
    public static float strength(Player player) {
        int binding = gate(Gate.BINDING, player);
        int max = Gate.MAX.def;
        // Binding at or above the cap: the full half only at the cap itself
        if (max <= binding) return get(player) >= max ? 1.5f : 1.0f;
        // Linear between Binding and the cap: with Binding 500 and cap 10000, a value of 5250
        // gives 1.0 + 0.5 * 0.5 = 1.25.
        return 1.0f + 0.5f * Mth.clamp((float) (get(player) - binding) / (max - binding), 0f, 1f);
    }

    /** Registry key marking that the gods are watching. */
    public static final String WATCHING = "gods_watching";

    public static boolean watching(MinecraftServer server) {
        if (StoryMode.off(server)) return true;
        ArtifactRegistry r = ArtifactRegistry.get(server.overworld());
        if (r.isPlaced(WATCHING)) return true;
        // Checked once: a world whose tesseract or space stone is already
        // held or destroyed counts as watched.
        if (!r.isPlaced(WATCHING_CHECKED)) {
            r.placed(WATCHING_CHECKED, server.overworld().dimension(), BlockPos.ZERO);
            if (claimed(r, "tesseract") || claimed(r, StoneTracker.key(GemType.SPACE))) {
                r.placed(WATCHING, server.overworld().dimension(), BlockPos.ZERO);
                return true;
            }
        }
        return false;
    }

    private static final String WATCHING_CHECKED = "gods_watching_checked";

    private static boolean claimed(ArtifactRegistry r, String key) {
        var e = r.all().get(key);
        return e != null && (e.state == ArtifactRegistry.State.HELD
                || e.state == ArtifactRegistry.State.DESTROYED);
    }

    /**
     * The first call sets the marker and tells every player.
     */
    public static void tesseractTaken(ServerPlayer finder) {
        tesseractTaken(finder.server);
    }

    public static void tesseractTaken(MinecraftServer server) {
        // watching() also returns true when story mode is off, so the broadcast fires at most once
        // per world.
        if (server == null || watching(server)) return;
        ArtifactRegistry.get(server.overworld()).placed(WATCHING, server.overworld().dimension(), BlockPos.ZERO);
        server.getPlayerList().broadcastSystemMessage(
                Component.translatable("message.melmelix.worthy.watching")
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC), false);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            p.playNotifySound(SoundEvents.TRIDENT_THUNDER.value(), SoundSource.MASTER, 0.8f, 0.6f);
            p.playNotifySound(SoundEvents.BEACON_ACTIVATE, SoundSource.MASTER, 0.8f, 0.5f);
        }
    }

    /** Debug reset. */
    public static void forgetWatching(MinecraftServer server) {
        ArtifactRegistry r = ArtifactRegistry.get(server.overworld());
        r.forget(WATCHING);
        // Setting the checked marker stops watching() from re-deriving the watch from claimed
        // stones after a reset.
        r.placed(WATCHING_CHECKED, server.overworld().dimension(), BlockPos.ZERO);
    }

    /**
     * Any player in creative with privilege is above worthiness.
     */
    public static boolean bypass(Player player) {
        if (player == null || !player.isCreative()) return false;
        if (player.level().isClientSide) return clientPrivileged;
        return player instanceof ServerPlayer sp
                && WorldRules.privileged(sp);
    }

    /** Query by a raw threshold. */
    public static boolean atLeast(Player player, int threshold) {
        return bypass(player) || get(player) >= threshold;
    }

    public static int cap(MinecraftServer server) {
        return max(server);
    }

    /** Command-grade: sets the value, clamped to 0..cap. */
    public static void set(ServerPlayer player, int value) {
        int before = get(player);
        WorthState st = state(player);
        boolean off = StoryMode.off(player.server);
        // Matches stored(): the adjust is chosen so floor-or-earned plus adjust lands on the
        // clamped target. Example: earned 300, target 1000 gives adjust 700.
        int earned = Math.max(st.floor(), (off ? 0 : st.points()) + st.gains());
        // The target is clamped to 0..cap before the difference, so a command cannot store an
        // out-of-range goal.
        putState(player, st.withAdjust(Mth.clamp(value, 0, max(player.server)) - earned));
        refresh(player, before);
    }

    /** Worthiness per point of health. */
    public static final int PER_HEALTH = 10;
    private static final ResourceLocation HEALTH_ID =
            MelmeLixMod.id("worthiness_health");


    /** Applies this player's derived power; PowerProfile owns the numbers. */
    public static void health(ServerPlayer player) {
        PowerProfile.refresh(player);
    }

    static ResourceLocation legacyHealthId() {
        return HEALTH_ID;
    }

    /** Kept for callers; does nothing. */
    public static void change(ServerPlayer player, int amount, String reason) {
    }

    /** Kept for callers; does nothing. */
    public static void boss(ServerPlayer player, int amount, String reason) {
    }

    /** A boss fight won: milestones for the server, marks and gains for each fighter. */
    public static void bossFight(MinecraftServer server, String fight, String reason) {
        // Test fights give no milestones, marks or gains.
        if (BossTest.isTestFight(server, fight)) return;
        Milestones.Artifact milestone = Milestones.forBoss(reason);
        if (milestone != null) {
            Milestones.bossDefeated(server, milestone);
        } else if ("vision".equals(reason)) {
            Milestones.raiseCap(server, Milestones.Artifact.MIND.cap(server));
        }
        BossFights.Fight f = BossFights.get(fight);
        if (f == null) return;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (!f.isFighter(p)) continue;
            QuestLog.slain(p, reason);
            // a fighter who already held this milestone's stone gets no award
            if (milestone != null && StoneAwards.heldBefore(p, milestone)) continue;
            ChapterProgress.setMark(p, AWARD + "boss." + reason);
            Gains.stoneBoss(p, reason);
        }
    }

    public static boolean awarded(ServerPlayer player, String key) {
        return ChapterProgress.hasMark(player, AWARD + key);
    }

    /** Marks a quest award; true only the first time the key is marked. */
    public static boolean quest(ServerPlayer player, String key, int amount, Component what) {
        // setMark must run last: it is only reached when every other check passes, and its result
        // decides whether the award is new.
        return player != null && player.server != null && key != null && amount > 0
                && ChapterProgress.setMark(player, AWARD + key);
    }

    public static int bossWorth(String reason) {
        // A null reason maps to the empty string, which falls through to the generic mod-boss
        // value.
        return switch (reason == null ? "" : reason) {
            case "celestial" -> BOSS_CELESTIAL;
            case "malekith" -> BOSS_MALEKITH;
            case "ancient_one" -> BOSS_ANCIENT_ONE;
            case "vision" -> BOSS_VISION;
            case "wanda" -> BOSS_WANDA;
            case "soul_stone" -> BOSS_SOUL_STONE;
            case "skull_dragon" -> BOSS_SKULL_DRAGON;
            default -> MOD_BOSS;
        };
    }

    /** A job: the first award, then the repeat awards in order. */
    public static void job(ServerPlayer player, String key, int first, Component what) {
        // Each repeat has its own key suffix r1..r10; after all ten are marked, further repeats
        // award nothing.
        if (player == null || key == null || quest(player, key, first, what)) return;
        for (int n = 0; n < REPEAT_JOB.length; n++) {
            if (quest(player, key + ".r" + (n + 1), REPEAT_JOB[n], what)) return;
        }
    }

    /** Raises the floor so the stored value reaches {@code value} (capped). */
    public static void raiseTo(ServerPlayer player, int value) {
        if (player == null || stored(player) >= value) return;
        int before = get(player);
        WorthState st = state(player);
        // Only the floor moves, aimed at the capped value; the guard above returns early when the
        // value is already reached. A negative adjust is added after the floor, so the floor is
        // raised past it.
        putState(player, st.withFloor(Math.max(st.floor(), (int) Math.min(Integer.MAX_VALUE,
                (long) Math.min(max(player.server), value) - Math.min(0, st.adjust())))));
        refresh(player, before);
    }

    public static boolean deedsCount(MinecraftServer server) {
        return false;
    }

    /** Tells the player about each gate crossed, up or down. */
    static void thresholds(ServerPlayer player, int before, int after) {
        if (StoryMode.off(player.server)) return;
        String[] names = {"binding", "lightning", "bifrost", "stormbreaker"};
        Gate[] gates = {Gate.BINDING, Gate.LIGHTNING, Gate.BIFROST, Gate.STORMBREAKER};
        int[] thresholds = new int[gates.length];
        for (int i = 0; i < gates.length; i++) {
            thresholds[i] = gates[i].get(player.server);
        }
        boolean hammer = hammerMoment(player);
        for (int i = 0; i < thresholds.length; i++) {
            int threshold = thresholds[i];
            String name = names[i];
            // Binding only speaks once the hammer moment has come
            if (gates[i] == Gate.BINDING && !hammer) continue;
            // Only crossings are reported: a change that stays on one side of a gate says nothing.
            if (before < threshold && after >= threshold) {
                player.sendSystemMessage(Component.translatable("message.melmelix.worthy.reached." + name)
                        .withStyle(ChatFormatting.AQUA));
                player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.TRIDENT_THUNDER.value(), SoundSource.PLAYERS, 0.6f, 1.2f);
            } else if (before >= threshold && after < threshold) {
                player.sendSystemMessage(Component.translatable("message.melmelix.worthy.lost." + name)
                        .withStyle(ChatFormatting.DARK_RED));
            }
        }
    }

    public static void sync(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player,
                new WorthinessPayload(get(player), AetherQuest.stage(player), StoneQuests.orb(player),
                        StoneQuests.knowhereVisited(player), StoneQuests.nidavellirOpen(player),
                        StoneQuests.vormirOpen(player), WakandaAccess.visited(player)));
        sendState(player, PowerProfile.of(player));
        QuestProgress.dirty(player);
    }

    static void sendState(ServerPlayer player, PowerProfile.Profile pf) {
        WorthState st = state(player);
        boolean off = StoryMode.off(player.server);
        PacketDistributor.sendToPlayer(player,
                new WorthStatePayload(st.gains(), off ? 0 : st.points(), st.adjust(), Math.round(pf.maxHealth()),
                        Math.round(pf.defence()), Math.round(pf.damage() * 100.0f)));
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide) return;
        // Kills with no player source and self-inflicted deaths give nothing.
        if (!(event.getSource().getEntity() instanceof ServerPlayer killer) || victim == killer) return;
        if (BossTest.inTestFight(killer)) return;
        if (Summoned.is(victim)) return;
        if (MalekithEntity.ally(victim)) return;
        if (victim instanceof WitherBoss) {
            Gains.vanilla(killer, "wither");
        } else if (victim instanceof EnderDragon) {
            Gains.vanilla(killer, "dragon");
        } else if (victim instanceof Warden) {
            Gains.vanilla(killer, "warden");
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            migrateStoryOff(player);
            // Runs after migration so any negative adjust it produced is lifted before the first
            // sync.
            liftNegative(player);
            sync(player);
            health(player);
        }
    }

    /** Moves a story-off player's old value onto the current ledger once. */
    private static void migrateStoryOff(ServerPlayer player) {
        WorthState st = state(player);
        // Runs once per player: a ledger already at version 239, or story mode on, is left
        // untouched.
        if (st.ver() == 239 || !StoryMode.off(player.server)) return;
        int before = get(player);
        int legacy = legacyValue(player);
        int adjust = st.adjust();
        // Version 0 means no ledger yet, so the whole legacy value becomes the adjustment.
        if (st.ver() == 0) {
            adjust = legacy;
        } else if (legacy != 0) {
            // An older ledger is taken to hold a fifth of the legacy value already; only the
            // remaining four fifths are added. Example: legacy 1000 adds 1000 - 200 = 800.
            adjust += legacy - Math.round(legacy / 5.0f);
            undoRiderFifth(player);
        }
        // Points are zeroed because story-off reads no points line anyway; gains, floor and relics
        // are kept.
        putState(player, new WorthState(0, st.gains(), adjust, st.floor(), 239, st.relics()));
        // Ledgers older than 237 had no gains recorded, so they are rebuilt after the new state is
        // written.
        if (st.ver() < 237) {
            Gains.backfill(player);
        }
        if (legacy != 0) {
            player.sendSystemMessage(Component.translatable("message.melmelix.worthy.r237.recounted",
                    get(player)).withStyle(ChatFormatting.GOLD));
        }
        refresh(player, before);
    }

    /** Multiplies a negative rider depth back by five, no lower than the minimum gate. */
    static void undoRiderFifth(ServerPlayer p) {
        RiderUnlocks.Data rd = p.getData(RiderRegistry.UNLOCKS.get());
        if (rd != null && rd.deepest() < 0) {
            p.setData(RiderRegistry.UNLOCKS.get(),
                    new RiderUnlocks.Data(rd.unlocked(), Math.max(Gate.MIN.def, rd.deepest() * 5), rd.init()));
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            sync(player);
            health(player);
            // Health is refilled after health() so the new maximum from the profile is the one
            // filled.
            player.setHealth(player.getMaxHealth());
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            sync(player);
        }
    }

    static void lockedNote(CommandSourceStack source, ServerPlayer target) {
        if (!unlocked(target)) {
            source.sendSuccess(() -> Component.translatable("commands.melmelix.worthy.locked",
                    target.getDisplayName()).withStyle(ChatFormatting.GRAY), false);
        }
    }

    // ===== Worthiness thresholds =====================================
    /** The cap. */
    @Deprecated
    public static final int MAX = 10_000;
    /** The lowest value. */
    @Deprecated
    public static final int MIN = 0;
    /** The deed line. */
    @Deprecated
    public static final int DEEDS_MAX = 2_000;
    /** Legacy effort above HARD_ABOVE or below HARD_BELOW counts a third (HARD). */
    public static final int HARD_ABOVE = 1_000;
    public static final int HARD_BELOW = 0;
    public static final int HARD = 3;
    @Deprecated public static final int BINDING = 500;
    @Deprecated public static final int LIGHTNING = 750;
    @Deprecated public static final int BIFROST = 1_000;
    @Deprecated public static final int STORMBREAKER = 1_500;
    @Deprecated public static final int STAGE_TESSERACT = 2_000, CAP_TESSERACT = 2_000;
    @Deprecated public static final int STAGE_ORB = 3_000;
    @Deprecated public static final int STAGE_AETHER = 5_000;
    @Deprecated public static final int STAGE_EYE = 7_500;

    // Per-action values
    /** Hostile deeds */
    public static final int MONSTER = 2, RAID = 40;
    /** Rescues */
    public static final int RESCUE = 15;
    /** Tames */
    public static final int TAME = 5;
    /** Boss kills */
    public static final int WARDEN = 100, WITHER = 150, DRAGON = 250, MOD_BOSS = 500;
    /**
     * Negative amounts lower worth when applied.
     */
    public static final int VILLAGER = -25, PET_ANIMAL = -10;   // sins kept as steps down
    /** Story jobs and fights */
    public static final int CHAPTER = 100, LOKI_CHAPTER = 500, SIDE_QUEST = 75, BROKER_JOB = 50;
    public static final int DUNGEON_WARDEN = 200, DUNGEON_RUIN = 100,
            DUNGEON_CHAMPION = 75, DUNGEON_WRECK = 50;
    public static final int STONE_QUEST = 250;
    public static final int BOSS_CELESTIAL = 1_000, BOSS_MALEKITH = 1_500,
            BOSS_ANCIENT_ONE = 1_750, BOSS_VISION = 750, BOSS_WANDA = 1_250,
            BOSS_SOUL_STONE = 2_000,
            BOSS_SKULL_DRAGON = 750;
    /**
     * Amounts for the first ten repeats of the same job, in order.
     */
    public static final int[] REPEAT_JOB = {30, 25, 20, 15, 15, 10, 10, 10, 10, 5};
    /** the award-key namespace */
    public static final String AWARD = "wq.";
    // ===== Client-side mirrors (the screens read these) ==============
    public static volatile int clientValue, clientGains, clientPoints, clientAdjust;
    /**
     * Defaults stand until the first sync: 20 health and a 100 percent damage multiplier.
     */
    public static volatile int clientHealth = 20, clientDefence, clientDamagePct = 100;

    /** Client mirror of the privilege check used by {@link #bypass}. */
    public static volatile boolean clientPrivileged;

}
