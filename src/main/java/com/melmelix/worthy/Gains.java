package com.melmelix.worthy;

import com.melmelix.ability.HeldAbilities;
import com.melmelix.asgard.trial.TrialOfTheRelic;
import com.melmelix.gauntlet.CreativeGauntletItem;
import com.melmelix.gauntlet.GauntletData;
import com.melmelix.gauntlet.GemType;
import com.melmelix.mastery.StoneXp;
import com.melmelix.quest.Milestones;
import com.melmelix.quest.QuestLog;
import com.melmelix.quest.StoneQuests;
import com.melmelix.quest.StoryMode;
import com.melmelix.registry.ModComponents;
import com.melmelix.reset.OldUniverse;
import com.melmelix.stones.StoneClaims;
import com.melmelix.storm.MjolnirItem;
import com.melmelix.story.ChapterProgress;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "melmelix")
public final class Gains {
    private Gains() {}

    public static final int VANILLA_FIRST = 300;
    public static final int VANILLA_AGAIN = 150;
    public static final int DUNGEON = 100;
    public static final int TRIAL = 250;
    /** Felling any of the stone bosses, once each. */
    public static final int STONE_BOSS = 250;
    /** Owning each stone, once each. */
    public static final int RELIC = 250;
    /** Each ability family present in your kit, counted once each. */
    public static final int FAMILY_FIRST = 150;
    /** Daily budget shared by all repeatable grants. */
    public static final int REPEAT_DAILY = 300;
    /** Multiplier on stone grants while Story Mode is on. */
    public static final int STORY_ON_STONE_MULT = 2;
    static final String MULT_MARK = "r274.mult";

    /** Prefix of the one-time grant marks. */
    public static final String MARK = "wq.r237.";

    /** The ability families, each paid once. */
    public enum Family {
        IRON_MAN, SUPER_SOLDIER, GAMMA_BEAST, MJOLNIR, STORMBREAKER, BLACK_PANTHER,
        ANT_MAN, GHOST_RIDER, SORCERY, X_GENE;
        public String key() { return name().toLowerCase(Locale.ROOT); }

        static @Nullable Family of(HeldAbilities.Bar b) {
            return switch (b.kind()) {
                case MARK1, SUIT, HULKBUSTER -> IRON_MAN;
                case SERUM -> SUPER_SOLDIER;
                case GAMMA -> GAMMA_BEAST;
                case STORMBREAKER -> b.source().getItem() instanceof MjolnirItem ? MJOLNIR : STORMBREAKER;
                case PANTHER -> BLACK_PANTHER;
                case QUANTUM -> ANT_MAN;
                case RIDER -> GHOST_RIDER;
                case MYSTIC -> SORCERY;
                case XGENE -> X_GENE;
                default -> null;
            };
        }
    }

    /** Adds to the player's gains. A non-null `onceKey` pays only once ever; a null one is a repeatable
     *  grant, capped per day by REPEAT_DAILY. Creative and spectator players earn nothing. */
    public static boolean gain(ServerPlayer viewer, int amount, @Nullable String onceKey, Component what, boolean quiet) {
        // A set once-mark is consumed here before any payout, so a later early return still leaves
        // it paid; ordering this check last keeps creative or zero-amount calls from burning the
        // mark.
        if (viewer == null || viewer.server == null || amount == 0 || viewer.isCreative() || viewer.isSpectator()
                || onceKey != null && !ChapterProgress.setMark(viewer, MARK + onceKey)) return false;
        // Repeatable grants are clipped to what remains of today's budget, so a caller may be paid
        // less than it asked; e.g. with 250 already taken, a 150 grant pays 50.
        if (onceKey == null && (amount = repeatRoom(viewer, amount)) <= 0) return false;
        int before = Worthiness.get(viewer);
        var st = Worthiness.state(viewer);
        Worthiness.putState(viewer, st.withGains(st.gains() + amount));
        if (!quiet) {
            viewer.sendSystemMessage(Component.translatable("message.melmelix.worthy.r237.gain", amount, what,
                    Worthiness.get(viewer)).withStyle(ChatFormatting.GOLD));
            viewer.playNotifySound(SoundEvents.PLAYER_LEVELUP, SoundSource.MASTER, 0.5F, 1.4F);
        }
        // Refresh is given the value from before the change so it can react to the difference.
        Worthiness.refresh(viewer, before);
        return true;
    }

    /** The day-throttle for repeatable grants, kept in the PlayerPersisted subtag. Returns what is left
     *  of this grant under today's budget and records it; 0 means today's repeats are spent. */
    private static int repeatRoom(ServerPlayer viewer, int amount) {
        var root = viewer.getPersistentData();
        var kept = root.getCompound("PlayerPersisted");
        // Days are counted from overworld day time in 24000-tick days; setting the time back can
        // reopen a day's budget.
        long day = viewer.server.overworld().getDayTime() / 24000L;
        // A stored day other than today counts as nothing taken, which resets the budget at each
        // new day.
        int got = kept.getLong("ib_worth_rep_day") == day ? kept.getInt("ib_worth_rep") : 0;
        int take = Math.max(0, Math.min(amount, REPEAT_DAILY - got));
        // Nothing is written when the budget is spent, so the stored day and total stay as they
        // were.
        if (take > 0) {
            kept.putLong("ib_worth_rep_day", day);
            kept.putInt("ib_worth_rep", got + take);
            root.put("PlayerPersisted", kept);
        }
        return take;
    }

    /** Whether the one-time grant for this key has been paid. Does not set the mark. */
    public static boolean paid(ServerPlayer viewer, String key) {
        return ChapterProgress.hasMark(viewer, MARK + key);
    }

    /** Stone grants: multiplied with Story Mode on, flat otherwise. */
    static int stoneGrant(ServerPlayer viewer, int base) {
        return StoryMode.on(viewer.server) ? base * STORY_ON_STONE_MULT : base;
    }

    /** A vanilla boss kill: the first pays VANILLA_FIRST, later ones VANILLA_AGAIN under the daily budget. */
    public static void vanilla(ServerPlayer viewer, String boss) {
        Component why = Component.translatable("worthy.melmelix.reason." + boss);
        // The first kill sets the once-mark and pays the full grant; once it is set the gain fails
        // and a repeat is tried under the daily budget.
        if (!gain(viewer, VANILLA_FIRST, "v." + boss, why, false)) gain(viewer, VANILLA_AGAIN, null, why, false);
    }

    /** A completed dungeon clear. */
    public static void dungeon(ServerPlayer viewer, Component what) {
        gain(viewer, DUNGEON, null, what, false);
    }

    /** The relic trial, once ever. */
    public static void trial(ServerPlayer viewer) {
        gain(viewer, TRIAL, "trial", Component.translatable("worthy.melmelix.reason.trial"), false);
    }

    /** The bosses that pay STONE_BOSS, once each; any other reason pays nothing. */
    public static final List<String> STONE_BOSSES =
            List.of("celestial", "malekith", "ancient_one", "ultron", "soul_stone", "skull_dragon");
    public static void stoneBoss(ServerPlayer viewer, String reason) {
        if (!STONE_BOSSES.contains(reason)) return;
        gain(viewer, stoneGrant(viewer, STONE_BOSS), "boss." + reason,
                Component.translatable("worthy.melmelix.reason." + reason), false);
    }

    public static void relic(ServerPlayer viewer, GemType type, boolean quiet) {
        if (viewer == null || type == null || viewer.isCreative() || viewer.isSpectator()) return;
        WorthState st = Worthiness.state(viewer);
        // One bit per stone ordinal in the relics mask; this assumes fewer than 32 stone types.
        int bit = 1 << type.ordinal();
        /** first sight of this stone records its bit and refreshes the power profile */
        if ((st.relics() & bit) == 0) {
            Worthiness.putState(viewer, st.withRelics(st.relics() | bit));
            PowerProfile.refresh(viewer);
            if (!quiet) viewer.sendSystemMessage(Component.translatable(
                    "message.melmelix.worthy.r237.relic_health", type.displayName(), 250)
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        Component why = Component.translatable("worthy.melmelix.reason.relic", type.displayName());
        // one-shot: each stone pays its relic grant once
        gain(viewer, stoneGrant(viewer, RELIC), "relic." + type.name().toLowerCase(Locale.ROOT), why, quiet);
    }

    /** The stone a stack stands for: gem items by their type, artifacts by their stone. Empty and
     *  old-universe stacks count as nothing. */
    static @Nullable GemType stoneOf(ItemStack stack) {
        // Old-universe stacks never count, even when they carry a gem type.
        if (stack.isEmpty() || OldUniverse.is(stack)) return null;
        GemType gem = StoneXp.typeOf(stack);
        if (gem != null) return gem;
        Milestones.Artifact artifact = Milestones.of(stack);
        return artifact == null ? null : artifactStone(artifact);
    }
    static GemType artifactStone(Milestones.Artifact a) {
        // Every artifact maps to exactly one stone, so this never returns null.
        return switch (a) {
            case TESSERACT -> GemType.SPACE;
            case ORB -> GemType.POWER;
            case AETHER -> GemType.REALITY;
            case EYE -> GemType.TIME;
            case MIND -> GemType.MIND;
            case SOUL -> GemType.SOUL;
        };
    }

    /** The player holds this stack: any stone it stands for pays its relic grant. */
    public static void seen(ServerPlayer viewer, ItemStack stack) {
        if (viewer == null || stack.isEmpty() || viewer.isCreative() || viewer.isSpectator()) return;
        GemType stone = stoneOf(stack);
        if (stone != null) relic(viewer, stone, false);
        /** stones socketed in a gauntlet count too; creative gauntlets do not */
        if (stack.has(ModComponents.GEM_SLOTS.get()) && !CreativeGauntletItem.is(stack)
                && !OldUniverse.is(stack)) {
            NonNullList<ItemStack> socketed = GauntletData.getGems(stack);
            for (int i = 0; i < socketed.size(); i++) {
                GemType g = stoneOf(socketed.get(i));
                if (g != null) relic(viewer, g, false);
            }
        }
    }

    /** Every 40 ticks: scans the inventory for stones, and with Story Mode off pays ability families. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Runs on one tick in forty, offset to 23, so the scan does not share a tick with other
        // 40-tick work.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 40 != 23
                || player.isCreative() || player.isSpectator()) return;
        var inventory = player.getInventory();
        for (var part : List.of(inventory.items, inventory.armor, inventory.offhand))
            for (ItemStack held : part) seen(player, held);
        // Families are paid only with Story Mode off.
        if (StoryMode.off(player.server)) { families(player, false); return; }
    }

    /** Each held ability family pays FAMILY_FIRST once; with markOnly it is only marked, not paid. */
    static void families(ServerPlayer player, boolean markOnly) {
        for (HeldAbilities.Bar b : HeldAbilities.bars(player)) {
            Family f = Family.of(b);
            if (f == null) continue;
            // Marking without paying stops these families from being paid later.
            if (markOnly) ChapterProgress.setMark(player, MARK + "family." + f.key());
            else gain(player, FAMILY_FIRST, "family." + f.key(),
                    Component.translatable("worthy.melmelix.reason.family." + f.key()), false);
        }
    }

    /** One-time login pass: pays Ultron if the Mind artifact is claimed, then with Story Mode on tops up
     *  the stone-boss and relic grants already paid to the story multiplier. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // MULT_MARK makes this pass run once per player; creative and spectator logins leave it
        // unset so it runs again later.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.server == null
                || paid(player, MULT_MARK) || player.isCreative() || player.isSpectator()) return;
        /** an Ultron grant paid right here is already multiplied, so it is left out of the top-up */
        boolean ultronNow = !paid(player, "boss.ultron") && StoneClaims.has(player, Milestones.Artifact.MIND)
                && gain(player, stoneGrant(player, STONE_BOSS), "boss.ultron",
                Component.translatable("worthy.melmelix.reason.ultron"), false);
        if (!StoryMode.off(player.server)) {
            int held = 0;
            // Each stone grant already paid at the flat rate is owed the multiplier's extra share.
            for (String s : STONE_BOSSES) if (paid(player, "boss." + s) && !(ultronNow && "ultron".equals(s))) held++;
            for (var t : GemType.values()) if (paid(player, "relic." + t.name().toLowerCase(Locale.ROOT))) held++;
            ChapterProgress.setMark(player, MULT_MARK);
            // Each held grant tops up by STONE_BOSS times one less than the multiplier; relics use
            // the same 250 value; e.g. 3 held gives 3 * 250 * 1 = 750.
            int gross = held * STONE_BOSS * (STORY_ON_STONE_MULT - 1);
            // The top-up goes straight into gains, bypassing gain(), so it needs no once-mark and
            // is not held to the daily budget.
            if (gross > 0) {
                int before = Worthiness.get(player);
                var st = Worthiness.state(player);
                Worthiness.putState(player, st.withGains(st.gains() + gross));
                Worthiness.refresh(player, before);
            }
            return;
        }
        // With Story Mode off there is nothing to top up; the mark still stops later logins from
        // redoing this.
        ChapterProgress.setMark(player, MULT_MARK);
    }

    /** Rebuilds the one-time marks and the relic set from kill statistics, the quest log, the trial,
     *  cleared dungeons, delivered stones, claimed artifacts and the inventory. The gains are paid only
     *  with Story Mode on. */
    static void backfill(ServerPlayer player) {
        boolean story = StoryMode.on(player.server);
        int gross = 0;
        String[] vanilla = {"warden", "wither", "dragon"};
        EntityType<?>[] types = {EntityType.WARDEN, EntityType.WITHER, EntityType.ENDER_DRAGON};
        for (int i = 0; i < vanilla.length; i++) {
            int k = player.getStats().getValue(Stats.ENTITY_KILLED.get(types[i]));
            // A kill count k pays as if the first kill paid full and every later one the repeat
            // rate: e.g. 3 withers give 300 + 2*150 = 600, ignoring the daily budget.
            if (k > 0 && ChapterProgress.setMark(player, MARK + "v." + vanilla[i]))
                gross += VANILLA_FIRST + VANILLA_AGAIN * (k - 1);
        }
        int slain = QuestLog.slain(player);
        for (String boss : STONE_BOSSES) {
            int trophy = QuestLog.trophies(boss);
            // A zero trophy mask would match every slain set, so it is excluded.
            if (trophy != 0 && (slain & trophy) == trophy && ChapterProgress.setMark(player, MARK + "boss." + boss))
                gross += stoneGrant(player, STONE_BOSS);
        }
        if (TrialOfTheRelic.won(player) && ChapterProgress.setMark(player, MARK + "trial")) gross += TRIAL;
        // Dungeon clears are counted from their marks each time and carry no once-mark of their
        // own.
        gross += DUNGEON * ChapterProgress.countMarks(player, "pl.clear.");
        int delivered = StoneQuests.gathered(player);
        int seen = Worthiness.state(player).relics();
        // Delivered-stone bits 1, 2 and 4 stand for Space, Power and Reality.
        if ((delivered & 1) != 0) seen |= 1 << GemType.SPACE.ordinal();
        if ((delivered & 2) != 0) seen |= 1 << GemType.POWER.ordinal();
        if ((delivered & 4) != 0) seen |= 1 << GemType.REALITY.ordinal();
        String keeper = player.getGameProfile().getName();
        // Artifacts count only when their recorded obtainer has this player's name.
        for (Milestones.Artifact a : Milestones.Artifact.values())
            if (keeper.equals(Milestones.obtainer(player.server, a)))
                seen |= 1 << artifactStone(a).ordinal();
        var inv = player.getInventory();
        for (var part : List.of(inv.items, inv.armor, inv.offhand))
            for (ItemStack held : part) {
                GemType s = stoneOf(held);
                if (s != null) seen |= 1 << s.ordinal();
                if (held.has(ModComponents.GEM_SLOTS.get()) && !CreativeGauntletItem.is(held)
                        && !OldUniverse.is(held)) {
                    NonNullList<ItemStack> socketed = GauntletData.getGems(held);
                    for (int i = 0; i < socketed.size(); i++) {
                        GemType g = stoneOf(socketed.get(i));
                        if (g != null) seen |= 1 << g.ordinal();
                    }
                }
            }
        for (var t : GemType.values()) if ((seen & 1 << t.ordinal()) != 0 && ChapterProgress.setMark(player, MARK + "relic." + t.name().toLowerCase(Locale.ROOT)))
            gross += stoneGrant(player, RELIC);
        // Backfilled grants are already multiplied, so MULT_MARK is set to keep the login top-up
        // from paying them twice.
        ChapterProgress.setMark(player, MULT_MARK);
        // Without Story Mode nothing is paid, so families are only marked.
        if (!story) families(player, true);
        WorthState st = Worthiness.state(player);
        // The relic mask is overwritten with the rebuilt set, which includes the previous one.
        Worthiness.putState(player, st.withRelics(seen)
                .withGains(st.gains() + (story ? gross : 0)));
    }
}
