package com.melmelix.client;

import com.melmelix.gauntlet.GemAbility;
import com.melmelix.storm.LightningMode;
import com.melmelix.storm.Weapon;
import com.melmelix.storm.godmode.GodOfThunder;

import java.util.EnumMap;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

/** Client cache of server-authorized ability readiness and durable HUD state. */
public final class ClientAbilityState {
    private static final long STATE_TIMEOUT_MS = 3000L;
    private static final EnumMap<GemAbility, long[]> COOLDOWNS = new EnumMap<>(GemAbility.class);
    private static final EnumMap<GemAbility, int[]> STATES = new EnumMap<>(GemAbility.class);
    private static final EnumMap<GemAbility, Long> STATE_STAMPS = new EnumMap<>(GemAbility.class);

    private ClientAbilityState() {
    }

    public static void update(GemAbility ability, int state, int cooldownTicks) {
        // A timed toggle's state is its remaining ticks; a capped hold gets its
        // deadline when it starts.
        if (timedToggle(ability) > 0) {
            // For a timed toggle the server state is the remaining ticks, so the deadline resets
            // on every update.
            if (state == 0) HOLD_END.remove(ability);
            else HOLD_END.put(ability, gameTime() + state);
        } else if (ability.maxHoldTicks() > 0) {
            if (state == 0) HOLD_END.remove(ability);
            else if (state(ability) == 0 || !HOLD_END.containsKey(ability)) HOLD_END.put(ability, gameTime() + ability.maxHoldTicks());
        }
        STATES.put(ability, new int[]{state});
        // Wall-clock stamp: a state not refreshed within STATE_TIMEOUT_MS reads as 0.
        STATE_STAMPS.put(ability, System.currentTimeMillis());
        if (cooldownTicks > 0) {
            long now = gameTime();
            // The cooldown starts at the local time it was received, not the server's.
            COOLDOWNS.put(ability, new long[]{now, now + cooldownTicks});
        }
    }

    public static int state(GemAbility ability) {
        int[] state = STATES.get(ability);
        Long stamp = STATE_STAMPS.get(ability);
        // Stale, never-set or timed-out states all read as 0, so a lost update can't leave a power
        // shown as active.
        if (state == null || stamp == null || System.currentTimeMillis() - stamp > STATE_TIMEOUT_MS) return 0;
        return state[0];
    }

    public static float cooldownPercent(GemAbility ability, float partialTick) {
        long[] cooldown = COOLDOWNS.get(ability);
        if (cooldown == null) return 0;
        long total = cooldown[1] - cooldown[0];
        // A "now" well before the cooldown's start is a stale sample; one tick of
        // skew is tolerated.
        float now = now(partialTick);
        if (total <= 0 || now < cooldown[0] - 1) return 0;
        return Mth.clamp((cooldown[1] - now) / total, 0, 1);
    }

    public static boolean isOnCooldown(GemAbility ability) {
        return cooldownPercent(ability, 0) > 0;
    }

    private static final EnumMap<GemAbility, Long> HOLD_END = new EnumMap<>(GemAbility.class);

    /** Ticks left until a timed or capped hold ends on its own. 0 while the client
     *  doesn't see the hold as active, or when the deadline is out of range. */
    public static float holdTicksLeft(GemAbility ability, float partialTick) {
        Long end = HOLD_END.get(ability);
        if (end == null || state(ability) == 0) return 0;
        float left = end - now(partialTick);
        // Rejects deadlines beyond the run length plus one tick, such as one left over after a
        // clock resync.
        return left > 0 && left <= limit(ability) + 1 ? left : 0;
    }

    /** Ticks a timed power stays on for the local player.
     *  0 when the ability has no timed toggle. */
    public static int timedToggle(GemAbility ability) {
        if (ability == GemAbility.GOD_OF_THUNDER)
            return GodOfThunder.duration(Minecraft.getInstance().player);
        if (ability == GemAbility.STORMBREAKER_GOD)
            return GodOfThunder.duration(Minecraft.getInstance().player, Weapon.STORMBREAKER);
        if (ability == GemAbility.LIGHTNING_MODE)
            return LightningMode.duration(Minecraft.getInstance().player);
        return 0;
    }

    /** The total length of a run: the hold cap if the ability has one, otherwise
     *  its timed-toggle length. */
    public static int limit(GemAbility ability) {
        return ability.maxHoldTicks() > 0 ? ability.maxHoldTicks() : timedToggle(ability);
    }

    public static float cooldownTicksLeft(GemAbility ability, float partialTick) {
        long[] cooldown = COOLDOWNS.get(ability);
        // Reuses the percent check so stale or finished cooldowns report 0.
        if (cooldown == null || cooldownPercent(ability, partialTick) <= 0) return 0;
        return Math.max(0, cooldown[1] - now(partialTick));
    }

    // Local clock that advances at the client's estimated world rate; resyncs to
    // the raw game time on a jump back or a gap of more than 200 ticks.
    private static long lastRaw = Long.MIN_VALUE;
    private static double local;

    private static long gameTime() {
        Minecraft mc = Minecraft.getInstance();
        long raw = mc.level == null ? 0 : mc.level.getGameTime();
        // Resyncs on first use, world change (time going back) or a jump over 200 ticks, where
        // scaling the gap would drift too far.
        if (lastRaw == Long.MIN_VALUE || raw < lastRaw || raw - lastRaw > 200) local = raw;
        else if (raw != lastRaw) local += (raw - lastRaw) * localScale();
        lastRaw = raw;
        // Floored so integer stamps never run ahead of the fractional clock.
        return (long) Math.floor(local);
    }

    private static float now(float partialTick) {
        // Called for its side effect of moving the local clock forward first.
        gameTime();
        return (float) (local + partialTick * localScale());
    }

    /** The client-side flow estimate for cooldowns: stopped when snared, the world
     *  rate when slowed, and full speed while one of the time powers is active. */
    private static float localScale() {
        Minecraft mc = Minecraft.getInstance();
        // Creative and spectator players always run at full speed.
        if (mc.player == null || mc.player.isCreative() || mc.player.isSpectator()) return 1.0F;
        if (ClientFx.snared(mc.player)) return 0.0F;
        float rate = ClientFx.worldRate();
        if (rate >= 1.0F) return 1.0F;
        // Any active time power keeps cooldowns at full speed even in a slowed world; otherwise
        // they follow the world rate, clamped to at least 0.
        return state(GemAbility.TIME_FREEZE) != 0
            || state(GemAbility.TIME_FLOW) != 0
            || state(GemAbility.PROJECTILE_HALT) != 0
            || state(GemAbility.DAY_SHIFT) != 0 ? 1.0F : Math.max(0.0F, rate);
    }
}
