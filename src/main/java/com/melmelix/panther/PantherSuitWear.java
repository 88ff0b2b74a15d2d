package com.melmelix.panther;

import com.melmelix.herosuit.HeroSuits;
import com.melmelix.serum.anim.SoldierAnims;
import com.melmelix.serum.anim.SoldierMove;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Black Panther's battlesuit and its integrity. The suit wears off a per-player pool as you take hits;
 * when the pool runs out the suit retracts and is <em>spent</em> — it only comes back once it regrows
 * in full over time, your mastery shortening the wait.
 */
@EventBusSubscriber(modid = "melmelix")
public final class PantherSuitWear {
    /** Full regrowth time with no mastery (ticks). */
    public static final int REGROW_TICKS = 3600;
    /** Full regrowth time once fully mastered (ticks). */
    public static final int REGROW_TICKS_MASTERED = 2400;

    private PantherSuitWear() {}

    /** The suit's wear pool. */
    public static int pool() {
        return HeroSuits.BLACK_PANTHER.pool();
    }

    /** How long full regrowth takes for this wielder — eased from the base rate down to the mastered rate. */
    public static int regrowTicks(Player p) {
        // Mastery level 0 gives 3600 ticks and 1 gives 2400; 0.5 lerps to 3000. Levels outside
        // 0..1 would extrapolate past either end.
        return Math.round(Mth.lerp(PantherMastery.level(p), REGROW_TICKS, REGROW_TICKS_MASTERED));
    }

    /** Suit integrity 0..1 for the hero HUD — full means pristine. */
    public static float integrity(PantherState s) {
        // Wear is capped at the pool before subtracting, so integrity never drops below 0 even if
        // stored wear exceeds the pool.
        return 1f - Math.min(1f, (float) s.wear() / pool());
    }

    /** Ticks left until the suit has regrown; 0 when no regrowth is in progress. */
    public static int ticksLeft(Player p, PantherState s) {
        if (!s.regrowing()) return 0;
        // Remaining time scales with the wear left: half the pool worn at 3600 ticks gives 1800.
        // It rounds up, so any wear left counts as at least one tick.
        return Mth.ceil((float) s.wear() / pool() * regrowTicks(p));
    }

    /** Charge each hit's unblocked damage to the wear pool. */
    @SubscribeEvent
    public static void onDamaged(LivingDamageEvent.Post event) {
        // Only server players wear the suit; players with infinite materials never wear it down.
        if (!(event.getEntity() instanceof ServerPlayer p) || p.hasInfiniteMaterials()) return;
        // Armor-bypassing damage never wears the suit, and neither does damage taken while
        // unsuited.
        if (!Panther.suited(p) || event.getSource().is(DamageTypeTags.BYPASSES_ARMOR)) return;
        PantherState s = Panther.state(p);
        if (s.locked()) return;                                          // a locked loadout suit never wears
        // Only the damage that got past blocking counts toward wear.
        int wear = HeroSuits.poolWear(event.getOriginalDamage() - event.getBlockedDamage());
        if (wear <= 0) return;
        // Wear is clamped at the pool, so an overkill hit lands exactly on the spent state.
        int next = Math.min(pool(), s.wear() + wear);
        if (next < pool()) {
            Panther.setState(p, s.withWear(next, false));
            return;
        }
        // The pool just ran out — the suit is spent and retracts until it regrows.
        Panther.setState(p, s.withWear(pool(), true).withSuited(false));
        p.level().playSound(null, p.getX(), p.getY(), p.getZ(), PantherRegistry.SUIT_RETRACT.get(),
                SoundSource.PLAYERS, 1.0f, 0.8f);
        SoldierAnims.play(p, SoldierMove.PANTHER_SUIT_UP, 0);
        p.displayClientMessage(Component.translatable("message.melmelix.panther.suit_spent")
                .withColor(0x9AA0A8), true);
    }

    /** Wear heals off over time while the suit is down — mastery shortens the wait. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // This runs once a second, on tick 7 of every 20, matching the 20 in the step below.
        if (p.tickCount % 20 != 7 || !p.isAlive() || !Panther.worn(p)) return;
        PantherState s = Panther.state(p);
        // No regrowth while the suit is up or on an empty stomach.
        if (s.wear() <= 0 || s.suited() || p.getFoodData().getFoodLevel() <= 0) {
            // Clearing a regrowing flag once wear is zero means ticksLeft reports 0 and the suit
            // is not left stuck as spent.
            if (s.wear() <= 0 && s.regrowing()) Panther.setState(p, s.withWear(0, false)); // nothing left to regrow
            return;
        }
        // Wear healed per second is the pool divided by the regrowth seconds. For example, a pool
        // of 100 at 3600 ticks gives round(0.556) = 1. The minimum of 1 keeps regrowth moving when
        // the pool is small.
        int step = Math.max(1, Math.round(pool() * 20f / regrowTicks(p))); // integer wear units per second
        int next = Math.max(0, s.wear() - step);
        // The regrowing flag is kept until wear reaches 0, so the "regrown" cue below fires only
        // once.
        Panther.setState(p, s.withWear(next, s.regrowing() && next > 0));
        if (next == 0 && s.regrowing()) {
            p.level().playSound(null, p.getX(), p.getY(), p.getZ(), PantherRegistry.HERB.get(),
                    SoundSource.PLAYERS, 0.7f, 1.2f);
            p.displayClientMessage(Component.translatable("message.melmelix.panther.suit_regrown")
                    .withColor(0x9B5CFF), true);
        }
    }
}
