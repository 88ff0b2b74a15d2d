package com.melmelix.rider.moves;

import com.melmelix.MelmeLixMod;
import com.melmelix.flashback.hellfire.Hellfire;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.quest.StoryMode;
import com.melmelix.rider.Rider;
import com.melmelix.rider.RiderRegistry;
import com.melmelix.rider.quest.RiderQuest;
import com.melmelix.worthy.Worthiness;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Which of the Flame's moves a rider has unlocked, and how strong the unlocked moves are.
 *
 * The cost of a move lives in {@link #fraction}.
 *
 * Unlocks are PERSISTED, not recomputed, and they only ever GROW.
 */
@EventBusSubscriber(modid = "melmelix")
public final class RiderUnlocks {
    private static final int CHECK = 10;

    // --- Client mirror of the server state, filled by receive(). ---
    private static volatile int clientMask;
    private static volatile int clientDeepest;
    private static volatile boolean clientInit;
    private static volatile float clientXp;

    private RiderUnlocks() {}

    // --- Story mode. ---

    /** Counts as story mode for every non-null player. */
    public static boolean story(Player player) {
        // Any non-null player counts as story mode. Because of this, every story branch below is
        // taken for real players.
        return player != null;
    }

    /**
     * The point on the story Flame XP bar, in 0..1, at which a move is owned.
     * Moves without a mastery step cost nothing.
     */
    public static float storyStep(GemAbility ability) {
        if (RiderMastery.step(ability) <= 0f) {
            return 0f;
        }
        return fraction(ability);
    }

    public static float storyXp(Player player) {
        if (player == null) {
            return 0f;
        }
        // Creative players read as a full bar.
        if (player.isCreative()) {
            // Returning STORY_MAX makes creative players pass every story step check.
            return STORY_MAX;
        }
        if (player.level().isClientSide) {
            // Only the local player's bar is synced.
            return Rider.localPlayer.test(player) ? clientXp : 0f;
        }
        // Clamped so a hand-edited save cannot read as more Flame than exists.
        return Mth.clamp(data(player).xp(), 0f, STORY_MAX);
    }

    /**
     * Bank some story Flame XP, clamped to 0..STORY_MAX, and re-run the unlock check.
     */
    public static void addStoryXp(ServerPlayer player, float points) {
        Data d = data(player);
        // The saved value is clamped first, so out-of-range saves compare against a valid starting
        // point.
        float before = Mth.clamp(d.xp(), 0f, STORY_MAX);
        float after = Mth.clamp(before + points, 0f, STORY_MAX);
        // If nothing changed, for example on an already full or empty bar, nothing is saved or
        // synced.
        if (after == before) {
            return;
        }
        // The client is only pushed when the bar crosses a whole percent.
        boolean percent = Mth.floor(before / STORY_MAX * 100f) != Mth.floor(after / STORY_MAX * 100f);

        player.setData(RiderRegistry.UNLOCKS.get(),
                new Data(d.unlocked(), d.deepest(), d.init(), after, d.seeded()));
        // Banking XP always re-runs the unlock check, so a step crossed here is granted straight
        // away.
        update(player, percent);
    }

    /** Sets the bar directly, so it can also go down, and marks the save as seeded. */
    public static void setStoryXp(ServerPlayer player, float points) {
        Data d = data(player);
        player.setData(RiderRegistry.UNLOCKS.get(),
                new Data(d.unlocked(), d.deepest(), d.init(), Mth.clamp(points, 0f, STORY_MAX), true));
        // The bar can go down here. The client is always synced so its copy does not show a stale
        // higher value.
        update(player, true); // always push
    }

    /** Where the Flame XP bar tops out. */
    public static final float STORY_MAX = 10000f;

    public static boolean enabled() {
        return RiderMovesConfig.get(RiderMovesConfig.WORTH_GATE);
    }

    /**
     * How much of the Flame a move costs, as its 0..1 position on the chain. A free step
     * uses its own worth; any other step takes the highest worth of the non-free steps
     * up to it. Never below the move's mastery step.
     */
    public static float fraction(GemAbility ability) {
        // indexOf returns -1 for a move not in ORDER and 0 for the first move. Both count as free.
        int i = RiderMastery.ORDER.indexOf(ability);
        if (i <= 0) {
            return 0f; // the first move and unknown moves are free
        }
        double best = 0;
        if (RiderMastery.freeStep(ability)) {
            best = RiderMovesConfig.worth(i);
        } else {
            // Index 0 is skipped because the first move is always free. Free steps in between do
            // not raise the worth of later steps.
            for (int k = 1; k <= i; k++) {
                if (!RiderMastery.freeStep(RiderMastery.ORDER.get(k))) {
                    best = Math.max(best, RiderMovesConfig.worth(k));
                }
            }
        }
        // A move never costs less than its own mastery step.
        best = Math.max(best, RiderMastery.step(ability));
        return (float) Mth.clamp(best, 0, 1);
    }

    /**
     * The Worthiness a rider needs for a move, or 0 when the move has no gate.
     */
    public static int threshold(Player player, GemAbility ability) {
        if (story(player)) {
            return 0; // no Worthiness gate in story mode
        }
        float f = fraction(ability);
        return f <= 0 ? 0 : Math.min(-1, Math.round(Rider.floor(player) * f));
    }

    /**
     * In story mode, Manifest Chain is granted once Hellfire is done or the contract
     * quest is signed.
     */
    static boolean storyGrant(ServerPlayer player, GemAbility ability) {
        return ability == GemAbility.MANIFEST_CHAIN
                && player.server != null
                && StoryMode.on(player.server)
                && (Hellfire.done(player) || RiderQuest.has(player, "rq.signed"));
    }

    /** Whether the rider's mastery covers the move's step. */
    static boolean masteryMet(Player player, GemAbility ability) {
        float s = story(player) ? storyStep(ability) : RiderMastery.step(ability);
        // The 1e-4 tolerance stops float rounding from blocking a step that was reached exactly.
        return s <= 0f || RiderMastery.mastery(player) + 1e-4f >= s;
    }

    /** Whether the rider's deepest Worthiness has reached the move's threshold. */
    public static boolean worthReached(Player player, GemAbility ability) {
        int t = threshold(player, ability);
        // A threshold of zero or above means no gate. Otherwise the rider's deepest Worthiness
        // must be at or below it.
        return t >= 0 || deepest(player) <= t;
    }

    /** Lowest {@code min(worth, 0)} this rider has reached, capped by current Worthiness. */
    public static int deepest(Player player) {
        if (player == null) {
            return 0;
        }
        if (player.level().isClientSide) {
            // Even the synced floor is capped by current Worthiness, so a rider who climbs back
            // above it reads as shallower.
            return Math.min(clientDeepest, Worthiness.get(player));
        }
        return Math.min(data(player).deepest(), Worthiness.get(player));
    }

    /**
     * Whether the rider owns the move. On the client this reads the synced mask once it
     * has arrived, and falls back to the mastery check before that.
     */
    public static boolean unlocked(Player player, GemAbility ability) {
        if (player == null) {
            return false;
        }
        // Creative players and moves without a mastery step are owned without any stored unlock.
        if (player.isCreative() || RiderMastery.step(ability) <= 0f) {
            return true;
        }
        if (!enabled()) {
            return masteryMet(player, ability); // mastery is the only check left
        }
        int i = RiderMastery.ORDER.indexOf(ability);
        if (player.level().isClientSide) {
            // Until the first payload arrives, or for a move outside ORDER, the client cannot read
            // a bit and uses the mastery check.
            if (!clientInit || i < 0) {
                return masteryMet(player, ability);
            }
            // Bit i of the mask matches ORDER index i, as set in send().
            return (clientMask & (1 << i)) != 0;
        }
        Data d = data(player);
        // Before the first server update has run, saved unlocks do not exist yet, so mastery
        // decides.
        return d.init() ? d.has(ability) : masteryMet(player, ability);
    }

    /**
     * 0..1 strength of a move while the rider's Worthiness falls short of its threshold,
     * floored by WEAK_FLOOR and shaped by WEAK_EXPONENT. Full strength in story mode,
     * in creative, with the gate off or without the contract.
     */
    public static float strength(Player player, GemAbility ability) {
        if (player == null || player.isCreative() || !enabled() || !Rider.contractWorn(player)) {
            return 1f;
        }
        if (story(player)) {
            return 1f;
        }
        int t = threshold(player, ability);
        if (t >= 0) {
            return 1f; // no gate on this move
        }
        // Other players on the client have no known Worthiness, so they read as full.
        if (player.level().isClientSide && !Rider.localPlayer.test(player)) {
            return 1f;
        }
        int w = Worthiness.get(player);
        if (w <= t) {
            return 1f;
        }
        // held is how far toward the threshold the rider's Worthiness is. For example, w=-30 and
        // t=-60 give 0.5. With a floor of 0.2 and exponent 2 the result is 0.2 + 0.8 * 0.25 = 0.4.
        float held = Mth.clamp(w / (float) t, 0, 1);
        float floor = (float) Mth.clamp(RiderMovesConfig.get(RiderMovesConfig.WEAK_FLOOR), 0, 1);
        // The exponent is kept at 0.05 or above, so the curve always has a positive power.
        float exp = (float) Math.max(0.05, RiderMovesConfig.get(RiderMovesConfig.WEAK_EXPONENT));
        return floor + (1f - floor) * (float) Math.pow(held, exp);
    }

    /** Whether to show the HUD's "this is weaker" tell. */
    public static boolean weakened(Player player, GemAbility ability) {
        return !RiderMastery.locked(player, ability) && strength(player, ability) < 0.995f;
    }

    /**
     * Scales a multiplier toward 1 by the move's {@link #strength}: at full strength the
     * multiplier is unchanged, at 0 it is 1.
     */
    public static float scaleMultiplier(Player player, GemAbility ability, double mult) {
        // For example, a multiplier of 1.5 at strength 0.4 becomes 1 + 0.5 * 0.4 = 1.2.
        return (float) (1 + (mult - 1) * strength(player, ability));
    }

    // --- Data accessors. ---

    private static Data data(Player player) {
        return player.getData(RiderRegistry.UNLOCKS.get());
    }

    /**
     * Recomputes the rider's unlocks, saves any change and syncs it to the client.
     * Grants made after the first run are announced in chat.
     */
    public static void update(ServerPlayer player, boolean force) {
        Data d = data(player);
        int w = Worthiness.get(player);
        // The stored floor only ever goes down.
        int deep = Math.min(d.deepest(), Math.min(0, w));
        List<String> ids = new ArrayList<>(d.unlocked());
        List<GemAbility> fresh = new ArrayList<>();
        boolean init = d.init();
        boolean story = story(player);
        // Older saves have no story bar: seed it from the moves already held.
        float xp = Mth.clamp(d.xp(), 0f, STORY_MAX);
        boolean seeded = d.seeded();
        if (story && !seeded) {
            float need = 0f;
            for (GemAbility a : RiderMastery.ORDER) {
                if (ids.contains(a.id())) {
                    // The bar is seeded to the highest step among the moves already held. For
                    // example, a held move at step 0.3 seeds 3000 XP.
                    need = Math.max(need, storyStep(a));
                }
            }
            // Seeding only ever raises the bar, never lowers it.
            xp = Math.max(xp, need * STORY_MAX);
            seeded = true;
        }

        for (GemAbility a : RiderMastery.ORDER) {
            if (RiderMastery.step(a) <= 0f || ids.contains(a.id())) {
                continue; // free moves need no unlock, and a grant is never undone
            }
            boolean open;
            if (story) {
                // Story mode: the bar is the requirement. Creative owns everything.
                open = player.isCreative() || xp / STORY_MAX + 1e-4f >= storyStep(a);
            } else if (!init) {
                // First run: grant by mastery alone.
                open = masteryMet(player, a);
            } else {
                int t = threshold(player, a);
                open = masteryMet(player, a) && (t >= 0 || deep <= t);
            }
            // The Manifest Chain grant can open a move even when every other check above has
            // failed.
            open |= storyGrant(player, a);
            if (open) {
                ids.add(a.id());
                // Grants from the first run are not announced.
                if (init) {
                    fresh.add(a);
                }
            }
        }

        // Since ids only ever grow, a change in size is enough to spot new grants.
        boolean changed = !init || deep != d.deepest() || ids.size() != d.unlocked().size()
                || xp != d.xp()
                || seeded != d.seeded();
        if (changed) {
            player.setData(RiderRegistry.UNLOCKS.get(),
                    new Data(List.copyOf(ids), deep, true, xp, seeded));
        }
        // A change that only moves the XP bar is pushed only when forced.
        boolean announce = changed && !(ids.size() == d.unlocked().size() && init
                && deep == d.deepest() && seeded == d.seeded());
        if (!announce) {
            changed = false;
        }

        if (changed || force) {
            send(player);
        }

        // Grant messages are only shown while the contract is worn. Without it they are lost, not
        // delayed.
        if (!fresh.isEmpty() && Rider.contractWorn(player)) {
            for (GemAbility a : fresh) {
                player.displayClientMessage(
                        Component.translatable("message.melmelix.rider.unlocked", a.displayName())
                                .withStyle(ChatFormatting.GOLD),
                        false);
            }
        }
    }

    private static void send(ServerPlayer player) {
        Data d = data(player);
        int mask = 0;
        // Stopping at 31 keeps every bit below the sign bit, so moves past index 30 are never in
        // the mask.
        for (int i = 0; i < RiderMastery.ORDER.size() && i < 31; i++) {
            if (d.has(RiderMastery.ORDER.get(i))) {
                mask |= 1 << i;
            }
        }
        PacketDistributor.sendToPlayer(player, new Payload(mask, d.deepest(), d.init(), d.xp()));
    }

    public static void receive(Payload payload) {
        clientMask = payload.mask();
        clientDeepest = payload.deepest();
        clientInit = payload.init();
        clientXp = payload.xp();
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) {
            return;
        }
        // The check runs once every 10 ticks for each player, offset by 3.
        if (sp.tickCount % CHECK != 3) {
            return;
        }
        update(sp, false);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Login, respawn and dimension changes force a full sync, so the client mirror is
        // refreshed.
        if (event.getEntity() instanceof ServerPlayer sp) update(sp, true);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) update(sp, true);
    }

    @SubscribeEvent
    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) update(sp, true);
    }

    public record Data(List<String> unlocked, int deepest, boolean init, float xp, boolean seeded) {
        public static final Data EMPTY = new Data(List.of(), 0, false, 0f, false);
        /**
         * All fields are optional with defaults, so saves that lack newer fields decode as
         * EMPTY-like values.
         */
        public static final Codec<Data> CODEC = RecordCodecBuilder.create(i ->
                i.group(
                        Codec.STRING.listOf().optionalFieldOf("unlocked", List.of()).forGetter(Data::unlocked),
                        Codec.INT.optionalFieldOf("deepest", 0).forGetter(Data::deepest),
                        Codec.BOOL.optionalFieldOf("init", false).forGetter(Data::init),
                        // Optional, so saves without the story bar still load.
                        Codec.FLOAT.optionalFieldOf("storyXp", 0f).forGetter(Data::xp),
                        Codec.BOOL.optionalFieldOf("storySeeded", false).forGetter(Data::seeded))
                        .apply(i, Data::new));

        public Data(List<String> unlocked, int deepest, boolean init) {
            // Callers of this form get an empty story bar that is not yet seeded.
            this(unlocked, deepest, init, 0f, false);
        }

        public boolean has(GemAbility ability) {
            return unlocked.contains(ability.id());
        }

        /**
         * The result is always marked as initialised.
         */
        Data with(List<String> ids, int deep) {
            // Story Flame XP and the seed flag carry over unchanged.
            return new Data(List.copyOf(ids), deep, true, xp, seeded);
        }
    }

    public record Payload(int mask, int deepest, boolean init, float xp) implements CustomPacketPayload {
        public static final Type<Payload> TYPE =
                new Type<>(MelmeLixMod.id("rider_unlocks"));
        /**
         * The field order here must match the record order, on both the sending and receiving
         * side.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Payload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Payload::mask,
                ByteBufCodecs.VAR_INT, Payload::deepest,
                ByteBufCodecs.BOOL, Payload::init,
                ByteBufCodecs.FLOAT, Payload::xp,
                Payload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
