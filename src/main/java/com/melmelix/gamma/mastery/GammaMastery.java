package com.melmelix.gamma.mastery;

import com.melmelix.accessory.CoreSlot;
import com.melmelix.bossfight.Slayable;
import com.melmelix.gamma.GammaForm;
import com.melmelix.gamma.GammaNet;
import com.melmelix.gauntlet.GemAbility;
import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Gamma mastery: an XP bar that fills while the Gamma gem is worn and its form
 * is active. Powers unlock at thresholds along the bar ({@link GammaUnlock});
 * the form's duration and cooldown improve at four checkpoints; and the level
 * also scales damage, speed, ruin and the super-sprint cap.
 *
 * <p>Earning is gated on the form phase ({@link GammaForm#phase} {@code == 2})
 * and soft-capped per 60-second window (boss kills excepted). Every XP source
 * goes through {@link #award}. Creative players read as full mastery.
 */
@EventBusSubscriber(modid = "melmelix")
public final class GammaMastery {

    /** Max XP. */
    public static final float MAX = 9000f;

    private GammaMastery() {}

    public static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "melmelix");

    /** Gamma mastery XP, kept on death. */
    public static final Supplier<AttachmentType<Float>> XP = ATTACHMENTS.register(
            "gamma_mastery", () -> AttachmentType.builder(() -> 0f)
                    .serialize(Codec.FLOAT)
                    .copyOnDeath()
                    .build());

    /** Super Sprint pace setting (defaults to 100), kept on death. */
    public static final Supplier<AttachmentType<Integer>> SPRINT_PACE = ATTACHMENTS.register(
            "gamma_sprint_pace", () -> AttachmentType.builder(() -> 100)
                    .serialize(Codec.INT)
                    .copyOnDeath()
                    .build());

    public static void register(IEventBus modEventBus) { ATTACHMENTS.register(modEventBus); }

    // ---------------------------------------------------------------- read

    /** 0..{@link #MAX}. Creative reports full (so it isn't rendered as 0%). */
    public static float xp(Player p) {
        if (p == null) return 0f;
        if (p.isCreative()) return MAX;
        Float v = p.getData(XP);
        return v == null ? 0f : Mth.clamp(v, 0f, MAX);
    }

    /** Mastery level in 0..1. */
    public static float level(Player p) { return xp(p) / MAX; }

    /** True once the player's mastery has reached the unlock's threshold; a
     *  null unlock always counts as unlocked. */
    public static boolean unlocked(Player p, GammaUnlock u) {
        // The 1e-4 slack keeps a bar set to exactly a threshold (for example 0.15 · 9000 = 1350
        // XP) from reading as just below it through float rounding.
        return u == null || level(p) + 1e-4f >= u.threshold;
    }

    /** True if {@code ab} is a Gamma page that's still locked. Non-Gamma
     *  abilities are never "locked" by mastery. */
    public static boolean locks(Player p, GemAbility ab) {
        // GammaUnlock.of returns null for non-Gamma abilities, and unlocked treats null as
        // unlocked, so this only ever blocks Gamma pages.
        return !unlocked(p, GammaUnlock.of(ab));
    }

    // ------------------------------------- breakpoints (benefit 1)

    /** The bar's four checkpoints; each one passed lengthens the form and
     *  shortens its cooldown. */
    public static final float[] CHECKPOINTS = {0.25f, 0.50f, 0.75f, 1.00f};

    /** A gamma phase starts at this many ticks (5 min) and gains more past
     *  each checkpoint. */
    public static final int FORM_TICKS = 6000;
    public static final int FORM_BONUS = 1200;   // +60 s per checkpoint passed

    /** Cooldown after the form; every checkpoint trims it, down to zero at the
     *  last one. */
    public static final int COOLDOWN_TICKS = 1200; // 60 s
    public static final int COOLDOWN_CUT = 300;    // -15 s per checkpoint passed

    /** How many of the four checkpoints this player has passed (0..4). The
     *  form and cooldown are tuned from this count, so the benefit only
     *  changes at the bar's checkpoints. */
    public static int checkpoints(Player p) {
        float l = level(p);
        int n = 0;
        // Same slack as unlocked, so a checkpoint and an unlock sitting at the same value are
        // passed together.
        for (float t : CHECKPOINTS) if (l + 1e-4f >= t) n++;
        return n;
    }

    /** Tuned gamma-form duration: 5 minutes, +60 seconds per checkpoint passed. */
    public static int formTicks(Player p) {
        // Example: two checkpoints passed gives 6000 + 2·1200 = 8400 ticks (7 minutes); all four
        // give 10800 (9 minutes).
        return FORM_TICKS + FORM_BONUS * checkpoints(p);
    }

    /** Cooldown: 60 seconds, -15 seconds per checkpoint passed; never below 0. */
    public static int cooldownTicks(Player p) {
        // At four checkpoints 1200 − 4·300 = 0; the max only matters if more checkpoints are ever
        // added.
        return Math.max(0, COOLDOWN_TICKS - COOLDOWN_CUT * checkpoints(p));
    }

    /** Super Sprint's top speed rises linearly from the page's unlock
     *  threshold up to full mastery. */
    public static double sprintCap(Player p) {
        float u = GammaUnlock.SUPER_SPRINT.threshold;        // 0.04
        // Example: level 0.52 gives t = (0.52 − 0.04) / 0.96 = 0.5, so the cap is 2.25; below the
        // unlock threshold t clamps to 0 and the cap stays at 1.5.
        float t = Mth.clamp((level(p) - u) / (1f - u), 0f, 1f);
        return 1.5 + 1.5 * t;                        // 1.5 → 3.0 at the top
    }

    // ------------------------------------- "Faster" (benefit 2)

    /** Damage multiplier: 0.70 → 1.30 across mastery. */
    public static float damageMul(Player p) { return 0.7f + 0.6f * level(p); }

    /** Speed multiplier: 0.85 → 1.25 across mastery. */
    public static double speedMul(Player p) { return 0.85 + 0.40 * level(p); }

    /** The ruin ceiling: {@code 0.15 + 0.85·level^1.6}. Starts at 15% and
     *  reaches 1.0 at full mastery. */
    public static float ruin(Player p) {
        float t = level(p);
        // The 1.6 exponent keeps the ceiling low early: at half mastery 0.5^1.6 ≈ 0.33, giving
        // about 0.43, not 0.575.
        return 0.15f + 0.85f * (float) Math.pow(t, 1.6);
    }

    // ------------------------------------- sources & the one award point

    /** Dealt/taken combat XP: 1 per N points of damage (6 dealt, 4 taken), so
     *  it scales with how hard you actually fight. Capped per-hit at 20. */
    public static final float DEALT_PER = 6f;
    public static final float TAKEN_PER = 4f;
    /** Periodic trickle while the form is active, so the bar still climbs
     *  without a fight. */
    public static final float TIME_XP = 1f;
    public static final int TIME_TICKS = 40;     // every 2 s
    /** Anti-grind window length in ticks (60 s) for the per-source soft caps. */
    private static final int WINDOW = 1200;
    /** All mastery is earned at 25%. */
    public static final float GAIN = 0.25f;

    // Per-player rolling windows: (window-start tick, granted so far) for the
    // time trickle at slots 0/1 and for all other capped sources at slots 2/3.
    private static final Map<UUID, float[]> WINDOWS = new HashMap<>();

    /**
     * Every gamma mastery XP source funnels through here. Requires the Gamma
     * gem to be worn; spectators and creative players are skipped, and the
     * result is clamped to {@link #MAX}. The {@code tag} ({@code "dealt"} /
     * {@code "taken"} / {@code "kill"} / {@code "boss"} / {@code "time"})
     * selects a rolling anti-grind window: {@code "time"} has its own, the
     * other capped sources share one. {@code "boss"} is never capped.
     */
    public static void award(ServerPlayer sp, float xp, String tag) {
        if (sp == null || xp <= 0f) return;
        if (sp.isSpectator() || sp.isCreative()) return;
        if (!CoreSlot.gammaWorn(sp)) return;   // no gem on → no gamma mastery
        float before = xp(sp);
        // A full bar returns before touching the window, so maxed players never allocate a window
        // entry.
        if (before >= MAX) return;

        // Anti-grind: soft-cap by how much this window has recently granted
        // (boss kills bypass).
        boolean boss = "boss".equals(tag);
        boolean time = "time".equals(tag);
        float[] win = null;
        int slot = time ? 0 : 2;
        if (!boss) {
            // Windows start at −WINDOW so the first award on a fresh entry always opens a new
            // window at the current tick.
            win = WINDOWS.computeIfAbsent(sp.getUUID(),
                    k -> new float[]{ -WINDOW, 0f, -WINDOW, 0f });
            int now = sp.server.getTickCount();
            // The now < start check resets a window whose stored tick is ahead of the server
            // clock, such as after the server tick count restarts.
            if (now - win[slot] >= WINDOW || now < win[slot]) { win[slot] = now; win[slot + 1] = 0f; }
            // Both the award and the cap are scaled by GAIN, so the window counts granted XP, not
            // raw XP. Example: a 20-point fight award gives 5, and a window allows 30 in total.
            xp = Math.min(xp * GAIN, (time ? TIME_CAP : FIGHT_CAP) * GAIN - win[slot + 1]);
            if (xp <= 0f) return;
        } else {
            xp *= GAIN;
        }
        // Only the amount actually added is charged to the window, so XP lost to the MAX clamp
        // doesn't use up the cap.
        float after = Math.min(MAX, before + xp);
        if (win != null) {
            win[slot + 1] += after - before;
        }
        set(sp, after, true);
    }

    // ---------------------------------------------------------- write

    /**
     * Set mastery to {@code xp} (clamped). When {@code announce} (and not
     * creative), crossing an unlock threshold or checkpoint shows a chat line,
     * and an unlock also plays a sound. A sync is sent on an unlock, on a
     * 10%-bracket crossing, or whenever the call is unannounced.
     */
    public static void set(ServerPlayer sp, float xp, boolean announce) {
        // Reads the raw attachment rather than xp(), so a creative player's stored value is
        // compared, not the reported MAX.
        float before = sp.getData(XP);
        float after = Mth.clamp(xp, 0f, MAX);
        sp.setData(XP, after);

        GammaUnlock crossed = null;
        if (announce && !sp.isCreative()) {
            for (GammaUnlock u : GammaUnlock.values()) {
                // Zero-threshold unlocks are skipped because they're available from the start and
                // can never be crossed.
                if (u.threshold > 0f
                        && before / MAX + 1e-4f < u.threshold
                        && after / MAX + 1e-4f >= u.threshold) {
                    // If one jump crosses several unlocks, each gets a chat line but only the
                    // last, highest one is synced and sounded.
                    crossed = u;
                    sp.displayClientMessage(Component.translatable(
                                    u.passive()
                                            ? "message.melmelix.gamma_mastery.unlocked_passive"
                                            : "message.melmelix.gamma_mastery.unlocked",
                                    u.displayName())
                            .withColor(0xA6E22E), false);
                }
            }
            for (float t : CHECKPOINTS) {
                if (before / MAX + 1e-4f < t && after / MAX + 1e-4f >= t) {
                    // formTicks is read after the new value is stored, so the message shows the
                    // new duration in minutes and cooldown in seconds.
                    sp.displayClientMessage(Component.translatable(
                            "message.melmelix.gamma_mastery.checkpoint",
                            formTicks(sp) / 1200, cooldownTicks(sp) / 20).withColor(0xA6E22E), false);
                }
            }
            if (crossed != null) {
                sp.serverLevel().playSound(null, sp.getX(), sp.getY(), sp.getZ(),
                        SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.6f, 0.8f);
            }
        }
        // A 10%-boundary crossed in this call always syncs; otherwise an
        // announced accrual leaves syncing to the tick throttle.
        boolean bracket = Mth.floor(before / MAX * 10f) != Mth.floor(after / MAX * 10f);
        // Unannounced sets, such as direct command writes, always sync. A milestone percent is
        // only attached when no unlock is reported, so the client gets one notice per call.
        if (crossed != null || bracket || !announce) {
            sync(sp, crossed != null ? crossed.ordinal() : -1,
                    bracket && announce && crossed == null ? Mth.floor(after / MAX * 10f) * 10 : -1);
        }
    }

    /** Last value sent to each player, so accrual doesn't spam the packet.
     *  Cleared on logout. */
    private static final Map<UUID, Float> SENT = new HashMap<>();

    /** Push mastery to the client, with an optional unlock ordinal and
     *  milestone percent (-1 for none). */
    public static void sync(ServerPlayer sp, int unlockOrdinal, int milestone) {
        float val = (float) sp.getData(XP);
        // Records what was sent so the per-second tick check can skip a resend when the value
        // hasn't moved.
        SENT.put(sp.getUUID(), val);
        PacketDistributor.sendToPlayer(sp, new GammaNet.MasteryPayload(val, unlockOrdinal, milestone));
    }

    /**
     * These caps are in raw XP before GAIN; award scales them by 0.25 when comparing against the
     * window.
     */
    public static final float TIME_CAP = 30f;    // 60 s window: 30·0.25 = 7.5 XP
    public static final float FIGHT_CAP = 120f;  // 60 s window: 120·0.25 = 30 XP

    /** Mastery only accrues while a gamma phase is active. */
    private static boolean earning(Player p) { return GammaForm.phase(p) == 2; }

    // ------------------------------------------------------------ form ticks

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post e) {
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        // Counted on the player's own tickCount, so the 2-second trickle is per-player and not
        // aligned between players.
        if (earning(sp) && sp.isAlive() && sp.tickCount % TIME_TICKS == 0) {
            award(sp, TIME_XP, "time");
        }
        // Keep the client bar live once a second; skip the packet when the
        // value moved by less than 1.
        if (sp.tickCount % 20 == 0) {
            Float s = SENT.get(sp.getUUID());
            float now = (float) sp.getData(XP);
            // A missing entry, after login or logout clearing, forces a sync on the next whole
            // second.
            if (s == null || Math.abs(s - now) >= 1f) sync(sp, -1, -1);
        }
    }

    // -------------------------------------------------------------- combat

    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Post e) {
        LivingEntity hit = e.getEntity();
        if (hit.level().isClientSide) return;
        DamageSource src = e.getSource();
        // Attacker landed on someone else.
        if (src.getEntity() instanceof ServerPlayer sp && sp != hit && earning(sp)) {
            // The new damage is the amount after reductions. Example: 30 damage dealt gives 30 / 6
            // = 5 XP before GAIN; 120 or more hits the per-hit limit of 20.
            award(sp, Math.min(20f, e.getNewDamage() / DEALT_PER), "dealt");
        }
        // Victim took damage from something that isn't them (sourceless
        // damage such as falling counts too).
        if (hit instanceof ServerPlayer sp && earning(sp) && src.getEntity() != sp) {
            // Uses the original damage, not the reduced amount.
            award(sp, Math.min(20f, e.getOriginalDamage() / TAKEN_PER), "taken");
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent e) {
        LivingEntity dead = e.getEntity();
        if (dead.level().isClientSide) return;
        if (!(e.getSource().getEntity() instanceof ServerPlayer sp)) return;
        if (sp == dead || !earning(sp)) return;
        // Slayable is checked before the boss tag so those bosses get 400 even if also tagged.
        // Both use the uncapped boss path.
        if (dead instanceof Slayable) award(sp, 400f, "boss");
        else if (dead.getType().is(Tags.EntityTypes.BOSSES)) award(sp, 250f, "boss");
        else if (dead instanceof Player) award(sp, 15f, "kill");     // flat for players
        else if (dead instanceof Mob) award(sp, Math.min(50f, 2f + dead.getMaxHealth() / 10f), "kill");
    }

    // ----------------------------------------------- persistence / lifecycle

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) sync(sp, -1, -1);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) sync(sp, -1, -1);
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) sync(sp, -1, -1);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Both per-player maps are cleared here; the XP attachment itself persists on the player.
        UUID id = e.getEntity().getUUID();
        WINDOWS.remove(id);
        SENT.remove(id);
    }
}
