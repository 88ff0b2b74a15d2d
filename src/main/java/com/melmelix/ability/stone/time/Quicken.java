package com.melmelix.ability.stone.time;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.HeldAbilities;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.earth10005.DoomEntity;
import com.melmelix.gauntlet.GemAbility;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

/**
 * Two speed abilities, each its own gauntlet button:
 *
 *   - {@link GemAbility#EYE_HASTE toggle}: Speed III + Haste II for up to 25 seconds, then a cooldown
 *   - {@link GemAbility#TIME_QUICKEN endless}: hidden, infinite Speed IV + Haste II while it is granted
 *
 * Neither can be started or kept while a doom time-lock holds the player.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Quicken {
    /** The toggle's limit, in ticks. */
    public static final int MAX_TICKS = 500;
    /** Lockout after a full-length toggle. */
    public static final int COOLDOWN = 600;
    /** Shortest lockout after the toggle. */
    public static final int MIN_COOLDOWN = 160;
    /** Speed amplifiers: 2 = Speed III for the toggle, 3 = Speed IV for the endless one. */
    public static final int EYE_SPEED = 2;
    /**
     * Amplifier 1 means Haste II.
     */
    public static final int STONE_SPEED = 3;
    public static final int HASTE = 1;

    private static final Vector3f GREEN = new Vector3f(0.2F, 0.95F, 0.4F);

    /**
     * Per player, each running ability maps to the server tick it started on. The map is removed
     * when its last ability ends.
     */
    private static final Map<UUID, EnumMap<GemAbility, Integer>> ON = new ConcurrentHashMap<>();
    /** Toggle cooldowns queued by a press, started on the next server tick. */
    private static final List<Object[]> PENDING = new ArrayList<>();

    private Quicken() {}

    public static void register() {
        for (GemAbility a : List.of(GemAbility.EYE_HASTE, GemAbility.TIME_QUICKEN)) {
            ServerAbilities.register(a, new AbilityHandler() {
                @Override public boolean press(ServerPlayer player) { return toggle(player, a); }
                @Override public int state(ServerPlayer player) { return on(player, a) ? 1 : 0; }
            });
        }
    }

    public static boolean on(ServerPlayer player, GemAbility ability) {
        EnumMap<GemAbility, Integer> m = ON.get(player.getUUID());
        return m != null && m.containsKey(ability);
    }

    private static boolean toggle(ServerPlayer player, GemAbility ability) {
        if (on(player, ability)) {
            int ran = end(player, ability);
            if (ability == GemAbility.EYE_HASTE) {
                // Only the toggle gets a cooldown. Its length comes from how long it ran before
                // being ended by hand.
                synchronized (PENDING) { PENDING.add(new Object[]{player.getUUID(), ability, cooldown(ran)}); }
            }
            TimeFx.tell(player, "quicken.off");
            return true;
        }
        // A doom time-lock blocks starting either ability.
        if (DoomEntity.keepsTime(player, true)) return false;
        ON.computeIfAbsent(player.getUUID(), id -> new EnumMap<>(GemAbility.class))
                .put(ability, player.server.getTickCount());
        // The endless ability ignores MAX_TICKS, because apply gives it duration -1.
        apply(player, ability, MAX_TICKS);
        player.serverLevel().sendParticles(new DustParticleOptions(GREEN, 1.4F),
                player.getX(), player.getY() + player.getBbHeight() / 2, player.getZ(),
                20, 0.6, 0.9, 0.6, 0.0);
        player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.5F, 1.8F);
        if (ability == GemAbility.TIME_QUICKEN) TimeFx.tell(player, "quicken.on_endless");
        else TimeFx.tell(player, "quicken.on", MAX_TICKS / 20);
        return true;
    }

    /** Cooldown for the toggle: proportional to how much it was used. */
    static int cooldown(int ran) {
        // Scales from 0 to MAX_TICKS ticks of use onto 0 to COOLDOWN, with MIN_COOLDOWN as the
        // floor. For example, ran = 250 gives 600 × 250 / 500 = 300, and ran = 50 gives 60, raised
        // to 160. The long product guards the multiplication against overflow.
        return (int) Math.max(MIN_COOLDOWN, (long) COOLDOWN * Math.min(ran, MAX_TICKS) / MAX_TICKS);
    }

    /** @return how long the ending ability had run, in ticks */
    private static int end(ServerPlayer player, GemAbility ability) {
        EnumMap<GemAbility, Integer> m = ON.get(player.getUUID());
        // start is null when the ability was not running, so nothing is re-applied and the result
        // is 0.
        Integer start = m == null ? null : m.remove(ability);
        if (m != null && m.isEmpty()) ON.remove(player.getUUID());
        // Only a hidden, non-ambient effect with this ability's amplifier is removed;
        // speed from anywhere else survives.
        strip(player, MobEffects.MOVEMENT_SPEED, speedOf(ability));
        strip(player, MobEffects.DIG_SPEED, HASTE);
        // Re-apply whatever other ability is still running.
        if (m != null && start != null) {
            for (var other : m.entrySet()) {
                // Both abilities share the Haste effect and the MOVEMENT_SPEED slot, so the one
                // still running is re-added with its time left. The endless one stays infinite.
                apply(player, other.getKey(), MAX_TICKS - (player.server.getTickCount() - other.getValue()));
            }
        }
        player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.0F, 0.9F);
        return start == null ? 0 : player.server.getTickCount() - start;
    }

    private static void strip(ServerPlayer player, Holder<MobEffect> effect, int amplifier) {
        MobEffectInstance e = player.getEffect(effect);
        // Only instances shaped like this class's own are matched: the same amplifier, not
        // ambient, no particles.
        if (e != null && e.getAmplifier() == amplifier && !e.isAmbient() && !e.isVisible()) {
            player.removeEffect(effect);
        }
    }

    private static int speedOf(GemAbility ability) {
        return ability == GemAbility.TIME_QUICKEN ? STONE_SPEED : EYE_SPEED;
    }

    private static void apply(ServerPlayer player, GemAbility ability, int ticksLeft) {
        // -1 is an infinite duration. Max(1, …) stops a zero or negative time left from making the
        // toggle infinite.
        int duration = ability == GemAbility.TIME_QUICKEN ? -1 : Math.max(1, ticksLeft);
        // The flags are ambient=false, visible=false, showIcon=true. strip and onLogin depend on
        // this shape.
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, duration, speedOf(ability), false, false, true));
        player.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, duration, HASTE, false, false, true));
    }

    private static boolean has(ServerPlayer player, GemAbility ability) {
        MobEffectInstance speed = player.getEffect(MobEffects.MOVEMENT_SPEED);
        MobEffectInstance haste = player.getEffect(MobEffects.DIG_SPEED);
        // Uses >= so a stronger effect from elsewhere counts as present and is not overwritten.
        return speed != null && speed.getAmplifier() >= speedOf(ability)
                && haste != null && haste.getAmplifier() >= HASTE;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        List<Object[]> due;
        synchronized (PENDING) {
            // The queue is drained first so cooldowns from presses on the last tick begin before
            // any expiry checks. Players who have logged off are skipped.
            due = PENDING.isEmpty() ? List.of() : new ArrayList<>(PENDING);
            PENDING.clear();
        }
        for (Object[] p : due) {
            ServerPlayer player = server.getPlayerList().getPlayer((UUID) p[0]);
            if (player != null) ServerAbilities.startCooldown(player, (GemAbility) p[1], (Integer) p[2]);
        }
        if (ON.isEmpty()) return;
        int now = server.getTickCount();
        // Both lists are copied because end() changes ON and the inner map while they are walked.
        for (UUID id : List.copyOf(ON.keySet())) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            EnumMap<GemAbility, Integer> m = ON.get(id);
            if (player == null || m == null) { ON.remove(id); continue; }
            for (GemAbility a : List.copyOf(m.keySet())) {
                // If end() removed this ability earlier in the loop, ran comes out as 0.
                int ran = now - m.getOrDefault(a, now);
                boolean eye = a == GemAbility.EYE_HASTE;
                // Running out of time, dying, losing the ability or a doom time-lock ends it;
                // the toggle then goes on cooldown, the endless one just syncs off.
                boolean doom = DoomEntity.keepsTime(player, true);
                if ((eye && ran >= MAX_TICKS) || !player.isAlive()
                        || !HeldAbilities.grants(player, a) || doom) {
                    end(player, a);
                    // This ended by itself, so the cooldown is charged directly instead of being
                    // queued.
                    if (eye) ServerAbilities.startCooldown(player, a, cooldown(ran));
                    else ServerAbilities.sync(player, a, 0);
                    if (eye && ran >= MAX_TICKS) TimeFx.tell(player, "quicken.out");
                    continue;
                }
                // Re-apply the effects once a second if something removed them.
                if (ran % 20 == 0 && !has(player, a)) apply(player, a, MAX_TICKS - ran);
                // Green trail while moving.
                if (ran % 4 == 0 && player.getDeltaMovement().horizontalDistanceSqr() > 0.01) {
                    player.serverLevel().sendParticles(new DustParticleOptions(GREEN, 0.8F),
                            player.getX(), player.getY() + 0.2, player.getZ(), 2, 0.25, 0.1, 0.25, 0.0);
                }
            }
        }
    }

    /** Strip this class's effects from a leaving player. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        EnumMap<GemAbility, Integer> m = ON.remove(event.getEntity().getUUID());
        if (m != null && event.getEntity() instanceof ServerPlayer player) {
            // Strips each running ability's speed level. Haste is stripped again each time, which
            // does nothing after the first.
            for (GemAbility a : m.keySet()) {
                strip(player, MobEffects.MOVEMENT_SPEED, speedOf(a));
                strip(player, MobEffects.DIG_SPEED, HASTE);
            }
        }
    }

    /**
     * Strips a leftover endless pair on login: hidden, non-ambient, infinite Speed IV, and with it
     * an infinite Haste II.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        MobEffectInstance speed = player.getEffect(MobEffects.MOVEMENT_SPEED);
        // Only an infinite, hidden, non-ambient Speed IV counts as left over from the endless
        // ability. Timed toggle effects are left to run out.
        if (speed == null || !speed.isInfiniteDuration() || speed.getAmplifier() != STONE_SPEED
                || speed.isVisible() || speed.isAmbient()) return;
        strip(player, MobEffects.MOVEMENT_SPEED, STONE_SPEED);
        MobEffectInstance haste = player.getEffect(MobEffects.DIG_SPEED);
        if (haste != null && haste.isInfiniteDuration()) strip(player, MobEffects.DIG_SPEED, HASTE);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        ON.clear();
        synchronized (PENDING) { PENDING.clear(); }
    }
}
