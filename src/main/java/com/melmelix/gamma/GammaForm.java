package com.melmelix.gamma;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.accessory.CoreSlot;
import com.melmelix.bossfight.BossDefense;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.flashback.FlashbackPowers;
import com.melmelix.gamma.mastery.GammaMastery;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.gauntlet.GemType;
import com.melmelix.guns.GunItem;
import com.melmelix.hydra.BulletEntity;
import com.melmelix.ironman.suitfx.SuitBulletproof;
import com.melmelix.mastery.Mastery;
import com.melmelix.network.GammaFormPayload;
import com.melmelix.power.PowerUp;
import com.melmelix.power.Stones;
import com.melmelix.vibranium.ShieldDefence;
import com.melmelix.vibranium.ThrownVibraniumShield;
import com.melmelix.worthy.BossHarm;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * The Gamma transformation (see {@link GammaCurves} for the shared curves and
 * {@link GammaNet} for the packets). Phases: 1 transforming (80 ticks, with a
 * quickening heartbeat, a burst at tick 24 and a roar with a dust ring at tick 58),
 * 2 active, 3 reverting (40 ticks).
 *
 * Outside creative the active form is timed; dropping it early costs a cooldown in
 * proportion to the time used, running out costs the full cooldown. Cancelling a
 * transformation before tick 24 costs nothing.
 *
 * APEX: a second stage on top of the active form (1 charging, 2 full, 3 winding
 * down). It grows the body further, boosts the stats, doubles the regeneration
 * multiplier and cuts incoming damage; the form timer pauses while it is up.
 */
@EventBusSubscriber(modid = "melmelix")
public final class GammaForm {
    private GammaForm() {
    }

    /**
     * This is 400 ticks, which is 20 seconds at the normal 20 ticks per second.
     */
    public static final int WARN_TICKS = 400;
    public static final float REGEN = 0.008f;                   // share of max health per second
    public static final float APEX_REGEN = 2.5f;                // regen multiplier while in apex
    public static final float ACTIVE_HEAL = 20f;                // the heal you get as it forms
    public static final float EXHAUSTION = 0.005f;              // per tick while active

    public static final double SHAKE_RANGE = 24.0;
    public static final int GLOW_RGB = 0xC8FF3C;                // same green as the particle burst

    public static final ResourceLocation SCALE_ID = MelmeLixMod.id("gamma_scale");
    public static final ResourceLocation LOCK_SPEED_ID = MelmeLixMod.id("gamma_lock_speed");
    public static final ResourceLocation LOCK_JUMP_ID = MelmeLixMod.id("gamma_lock_jump");

    /**
     * Hits above this amount are never treated as weak shots.
     */
    public static final float WEAK_SHOT = 40f;

    /**
     * One stat the form grants: amount at full form, plus the apex extra scaled by
     * the apex charge.
     */
    private record Stat(Holder<Attribute> attribute, ResourceLocation id,
                        double amount, double apex, AttributeModifier.Operation op) {
    }

    private static final List<Stat> STATS = List.of(
            new Stat(Attributes.ARMOR, MelmeLixMod.id("gamma_armor"), 30, 0, AttributeModifier.Operation.ADD_VALUE),
            new Stat(Attributes.ARMOR_TOUGHNESS, MelmeLixMod.id("gamma_toughness"), 20, 0, AttributeModifier.Operation.ADD_VALUE),
            new Stat(Attributes.ATTACK_DAMAGE, MelmeLixMod.id("gamma_damage"), 100, 200, AttributeModifier.Operation.ADD_VALUE),
            new Stat(Attributes.ATTACK_KNOCKBACK, MelmeLixMod.id("gamma_knockback"), 3, 2, AttributeModifier.Operation.ADD_VALUE),
            new Stat(Attributes.KNOCKBACK_RESISTANCE, MelmeLixMod.id("gamma_knockback_resistance"), 1, 0, AttributeModifier.Operation.ADD_VALUE),
            new Stat(Attributes.MOVEMENT_SPEED, MelmeLixMod.id("gamma_speed"), 0.25, 0.15, AttributeModifier.Operation.ADD_MULTIPLIED_BASE),
            new Stat(Attributes.JUMP_STRENGTH, MelmeLixMod.id("gamma_jump"), 0.88, 0.3, AttributeModifier.Operation.ADD_VALUE),
            new Stat(Attributes.SAFE_FALL_DISTANCE, MelmeLixMod.id("gamma_safe_fall"), 40, 40, AttributeModifier.Operation.ADD_VALUE),
            new Stat(Attributes.STEP_HEIGHT, MelmeLixMod.id("gamma_step"), 1, 1, AttributeModifier.Operation.ADD_VALUE),
            new Stat(Attributes.ENTITY_INTERACTION_RANGE, MelmeLixMod.id("gamma_entity_reach"), 2, 3, AttributeModifier.Operation.ADD_VALUE),
            new Stat(Attributes.BLOCK_INTERACTION_RANGE, MelmeLixMod.id("gamma_block_reach"), 1.5, 2.5, AttributeModifier.Operation.ADD_VALUE),
            new Stat(Attributes.BLOCK_BREAK_SPEED, MelmeLixMod.id("gamma_break_speed"), 1.5, 1.5, AttributeModifier.Operation.ADD_MULTIPLIED_BASE),
            new Stat(Attributes.WATER_MOVEMENT_EFFICIENCY, MelmeLixMod.id("gamma_water"), 1, 0, AttributeModifier.Operation.ADD_VALUE)
    );

    private static final class State {
        int phase;        // 1 transforming, 2 active, 3 reverting
        int ticks;
        int nextBeat;     // next heartbeat while transforming
        int apex;         // 0 off, 1 charging, 2 full, 3 winding down
        int apexTicks;
        boolean revertAfterApex;   // revert requested while the apex was up
        int left;         // ticks left in the timed form
        int total;        // full form time, 0 when untimed
        boolean forced;   // the timer ran out
    }

    private static final Map<UUID, State> STATES = new HashMap<>();
    private static final Set<UUID> RESEND = new HashSet<>();
    /** [0] game time the cooldown ends, [1] its full length, for the HUD. */
    private static final Map<UUID, long[]> COOLDOWN = new HashMap<>();
    private static final Map<UUID, Long> LAST_PING = new HashMap<>();   // game time of the last ping sound

    /** [0] phase, [1] client gameTime that phase began, [2] apex, [3] client gameTime apex began, [4] level identity. */
    private static final Map<Integer, long[]> CLIENT = new HashMap<>();

    public static void register() {
        ServerAbilities.register(GemAbility.GAMMA_TRANSFORM, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) {
                return GammaForm.press(player);
            }

            @Override
            public int state(ServerPlayer player) {
                int p = phase(player);
                // The ability counts as on while transforming or active, and off while reverting
                // or idle.
                return p == 1 || p == 2 ? 1 : 0;
            }
        });
        GammaMove.register();
    }

    // --- State queries -------------------------------------------------------

    /** The form phase: from synced packets on the client, from the server state otherwise. */
    public static int phase(Player player) {
        if (player == null) {
            return 0;
        }
        if (player.level().isClientSide) {
            long[] v = view(player);
            return v == null ? 0 : (int) v[0];
        }
        State st = STATES.get(player.getUUID());
        return st == null ? 0 : st.phase;
    }

    /** Ticks into the current phase; 0 on the client. */
    public static int ticks(Player player) {
        State st = player == null ? null : STATES.get(player.getUUID());
        return st == null ? 0 : st.ticks;
    }

    /** Ticks into the current phase, interpolated on the client. */
    public static float formTicks(Player player, float partial) {
        if (player == null) {
            return 0;
        }
        if (player.level().isClientSide) {
            long[] v = view(player);
            // The result is clamped at 0 so that a start time set ahead of the local clock cannot
            // give a negative age.
            return v == null ? 0 : Math.max(0f, player.level().getGameTime() - v[1] + partial);
        }
        return ticks(player);
    }

    /** Fully transformed (phase 2). */
    public static boolean active(Player player) {
        return phase(player) == 2;
    }

    /** In any phase and currently showing the brute body. */
    public static boolean formed(Player player) {
        int p = phase(player);
        return p != 0 && GammaCurves.showsBrute(p, formTicks(player, 0));
    }

    /** The apex stage: 0 off, 1 charging, 2 full, 3 winding down. */
    public static int apex(Player player) {
        if (player == null) {
            return 0;
        }
        if (player.level().isClientSide) {
            long[] v = view(player);
            return v == null ? 0 : (int) v[2];
        }
        State st = STATES.get(player.getUUID());
        return st == null ? 0 : st.apex;
    }

    /** Ticks into the current apex stage, interpolated on the client. */
    public static float apexTicks(Player player, float partial) {
        if (player == null) {
            return 0;
        }
        if (player.level().isClientSide) {
            long[] v = view(player);
            return v == null ? 0 : Math.max(0f, player.level().getGameTime() - v[3] + partial);
        }
        State st = STATES.get(player.getUUID());
        return st == null ? 0 : st.apexTicks;
    }

    /** Apex charging or full. */
    public static boolean isApex(Player player) {
        int a = apex(player);
        return a == 1 || a == 2;
    }

    /**
     * The rendered body scale: the form scale times the apex multiplier; 1 when
     * untransformed.
     */
    public static float scale(Player player, float partial) {
        int p = phase(player);
        if (p == 0) {
            return 1;
        }
        return GammaCurves.bodyScale(p, formTicks(player, partial))
                * GammaCurves.apexMul(apex(player), apexTicks(player, partial));
    }

    /**
     * The form and apex stat fractions, rounded to 0.02. Zeros on the client or
     * when untransformed.
     */
    public static double[] statRamp(Player player) {
        State st = player == null || player.level().isClientSide ? null : STATES.get(player.getUUID());
        if (st == null || st.phase == 0) {
            return new double[]{0, 0};
        }
        float form = GammaCurves.bodyScale(st.phase, st.ticks);
        // Body scale 1 to 2.4 maps onto 0 to 1. For example, a scale of 1.7 gives 0.5. The value
        // is rounded the same way as in apply(), so callers see the stat fractions the player
        // actually has.
        double frac = Math.max(0, Math.min(1, (form - 1.0) / (2.4f - 1f)));
        double ak = Math.max(0, Math.min(1, GammaCurves.apexK(st.apex, st.apexTicks)));
        return new double[]{Math.round(frac * 50) / 50d, Math.round(ak * 50) / 50d};
    }

    /** Ticks left in the timed form, or -1 when untimed. */
    public static int timeLeft(Player player) {
        State st = player == null ? null : STATES.get(player.getUUID());
        return st == null || st.total <= 0 ? -1 : st.left;
    }

    /** Ticks until the form can be used again. */
    public static int cooldown(Player player) {
        long[] cd = player == null ? null : COOLDOWN.get(player.getUUID());
        if (cd == null) {
            return 0;
        }
        return (int) Math.max(0, cd[0] - player.level().getGameTime());
    }

    // --- Transitions ----------------------------------------------------------

    public static boolean press(ServerPlayer player) {
        if (!CoreSlot.gammaWorn(player) || !player.isAlive() || player.isSpectator()) {
            return false;
        }
        State st = STATES.get(player.getUUID());
        int phase = st == null ? 0 : st.phase;

        if (phase == 0) {
            int cd = player.isCreative() ? 0 : cooldown(player);
            if (cd > 0) {
                player.displayClientMessage(Component.translatable("message.melmelix.gamma.cooldown",
                        (cd + 19) / 20).withStyle(ChatFormatting.RED), true);
                return false;
            }
            if (!roomFor(player)) {
                player.displayClientMessage(Component.translatable("message.melmelix.gamma.no_room")
                        .withStyle(ChatFormatting.RED), true);
                return false;
            }
            st = new State();
            st.phase = 1;
            st.ticks = 0;
            st.nextBeat = 1;
            STATES.put(player.getUUID(), st);
            // Creative players skip the cooldown check, so a stale entry can still be present
            // here. It is removed so the HUD stops showing it.
            COOLDOWN.remove(player.getUUID());
            sound(player, SoundEvents.WARDEN_HEARTBEAT, 1.2f, 0.5f);
            player.displayClientMessage(Component.translatable("message.melmelix.gamma.transforming")
                    .withStyle(ChatFormatting.GREEN), true);
            send(player, st);
            return true;
        }

        if (phase == 2) {
            revert(player, st);
            return true;
        }

        // Mid-transform or mid-revert: the press does nothing.
        return false;
    }

    /**
     * Room for the full-grown form (scale 2.4) at the player's feet.
     */
    public static boolean roomFor(Player player) {
        return roomFor(player, 2.4f);
    }

    /** Room for a body of the given scale at the player's feet. */
    public static boolean roomFor(Player player, float scale) {
        double width = 0.6 * scale;
        double height = 1.8 * scale;
        double x = player.getX();
        double y = player.getY() + 0.001;
        double z = player.getZ();

        // The box is the player's footprint and height grown by the scale. At a scale of 2.4 it is
        // 1.44 wide and 4.32 tall. It is lifted by 0.001 so the floor under the player does not
        // count as a collision.
        AABB box = new AABB(x - width / 2, y, z - width / 2, x + width / 2, y + height, z + width / 2);
        return player.level().noCollision(player, box);
    }

    /**
     * Turns the apex on or off; true if the state changed. On needs the active form
     * and room for a scale-4.8 body, and starts from the size a winding-down apex had
     * reached. Off starts winding down from the current charging size.
     */
    public static boolean setApex(ServerPlayer player, boolean on) {
        State st = player == null ? null : STATES.get(player.getUUID());
        if (st == null) {
            return false;
        }
        if (on) {
            // The apex can only start from the active form, only when it is not already charging
            // or full, and only when there is room for a body twice the full form size.
            if (st.phase != 2 || st.apex == 1 || st.apex == 2 || !roomFor(player, 4.8f)) {
                return false;
            }
            int from = 0;
            if (st.apex == 3) {
                float now = GammaCurves.apexMul(3, st.apexTicks);
                // This finds the first charging tick whose multiplier has already reached the
                // current wind-down size, so re-entering the apex carries on from that size
                // instead of snapping back. The search is capped at 50, the length of the charging
                // stage.
                while (from < 50 && GammaCurves.apexMul(1, from) < now) {
                    from++;
                }
            }
            st.apex = 1;
            st.apexTicks = from;
            st.revertAfterApex = false;
        } else {
            if (st.apex == 0 || st.apex == 3) {
                return false;
            }
            int from = 0;
            if (st.apex == 1) {
                float now = GammaCurves.apexMul(1, st.apexTicks);
                // This is the mirror search: the first wind-down tick that is no larger than the
                // current charging size. It is capped at 40, the length of the wind-down stage.
                while (from < 40 && GammaCurves.apexMul(3, from) > now) {
                    from++;
                }
            }
            st.apex = 3;
            st.apexTicks = from;
            sound(player, SoundEvents.FIRE_EXTINGUISH, 1f, 0.6f);
        }
        sendApex(player, st);
        sendStatus(player);
        return true;
    }

    private static void revert(ServerPlayer player, State st) {
        // With the apex up, wind it down first; the revert runs once it is off.
        if (st.apex != 0) {
            st.revertAfterApex = true;
            if (st.apex != 3) {
                setApex(player, false);
            }
            return;
        }

        // Before tick 24 the burst has not fired yet, so the form ends at once with packets sent
        // and no cooldown set.
        if (st.phase == 1 && st.ticks < 24) {
            end(player, true);   // early cancel: end at once, no cooldown
            return;
        }
        // Cooldown scales with the share of the form time used; a timed-out form costs the full cooldown.
        if (st.phase == 2 && st.total > 0 && !player.isCreative()) {
            int full = GammaMastery.cooldownTicks(player);
            float used = 1f - (float) st.left / st.total;
            // A forced revert always costs the whole cooldown. Otherwise used is clamped to 0..1,
            // so a left value outside 0..total cannot give a negative or oversized cooldown.
            int cd = st.forced ? full : Math.round(full * Math.max(0f, Math.min(1f, used)));
            if (cd > 0) {
                COOLDOWN.put(player.getUUID(), new long[]{
                        player.level().getGameTime() + 40L + cd, cd});
            }
        }

        // Reverting mid-transform starts the shrink at the current size instead of jumping.
        int from = 0;
        if (st.phase == 1) {
            float now = GammaCurves.bodyScale(1, st.ticks);
            // The cap of 24 keeps the search inside the shrinking part of the revert, which
            // revertFx also treats as the first 24 ticks.
            while (from < 24 && GammaCurves.bodyScale(3, from) > now) {
                from++;
            }
        }
        st.phase = 3;
        st.ticks = from;
        GammaActions.stop(player);
        sound(player, SoundEvents.FIRE_EXTINGUISH, 1.2f, 0.5f);
        sound(player, SoundEvents.RAVAGER_STUNNED, 1f, 0.5f);
        player.displayClientMessage(Component.translatable(st.forced
                ? "message.melmelix.gamma.time_up"
                : "message.melmelix.gamma.reverting").withStyle(ChatFormatting.GRAY), true);
        send(player, st);
        sendStatus(player);
    }

    private static void end(ServerPlayer player, boolean send) {
        // The state is removed before the modifiers are stripped, so later queries during this
        // call already see phase 0.
        State st = STATES.remove(player.getUUID());
        strip(player);
        GammaActions.stop(player);
        GammaMove.clear(player);
        if (send) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                    new GammaFormPayload(player.getId(), 0, 0));
            // The apex reset packet is sent only when an apex was showing, so clients with no apex
            // entry get no extra packet.
            if (st != null && st.apex != 0) {
                PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                        new GammaNet.ApexPayload(player.getId(), 0, 0));
            }
            sendStatus(player);
        }
    }

    // --- Tick -----------------------------------------------------------------

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        UUID id = player.getUUID();
        State st = STATES.get(id);

        if (st != null) {
            if (!player.isAlive()) {
                end(player, true);
                return;
            }
            boolean revert = !CoreSlot.gammaWorn(player)
                    || player.isSleeping() || player.isSpectator()
                    || FlashbackPowers.forbids(player, GemAbility.GAMMA_TRANSFORM);
            // Once a revert is queued behind the apex, the flag keeps this check from calling
            // revert() again on every tick while the apex winds down. advanceApex runs the revert
            // once the apex reaches 0.
            if (revert && (st.phase == 1 || st.phase == 2)
                    && !st.revertAfterApex) {
                revert(player, st);
            } else {
                advance(player, st);
            }
            st = STATES.get(id);   // revert() and advance() can end the form
        }

        // A pending resend follows login, respawn or a dimension change. A zero-phase packet
        // clears any stale client entry when no form exists.
        if (RESEND.remove(id)) {
            if (st != null) {
                send(player, st);
                sendApex(player, st);
            } else {
                PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                        new GammaFormPayload(player.getId(), 0, 0));
            }
            sendStatus(player);
        } else if (player.tickCount % 20 == 0 && (st != null || COOLDOWN.containsKey(id))) {
            sendStatus(player);   // periodic resend for the HUD
            long[] cd = COOLDOWN.get(id);
            if (st == null && cd != null && cd[0] <= player.level().getGameTime()) {
                COOLDOWN.remove(id);
            }
        }

        if (st == null) {
            return;
        }
        apply(player, st);
    }

    private static void advance(ServerPlayer player, State st) {
        st.ticks++;
        int t = st.ticks;
        switch (st.phase) {
            case 1 -> {
                transformFx(player, st);
                if (t >= 80) {
                    st.phase = 2;
                    st.ticks = 0;
                    st.total = player.isCreative() ? 0 : GammaMastery.formTicks(player);
                    st.left = st.total;
                    apply(player, st);
                    player.heal(ACTIVE_HEAL);
                    send(player, st);
                    sendStatus(player);
                }
            }
            case 2 -> {
                player.causeFoodExhaustion(EXHAUSTION);
                advanceApex(player, st);
                // advanceApex can revert or end the form; stop if it did.
                if (STATES.get(player.getUUID()) != st || st.phase != 2) {
                    return;
                }
                regen(player, st);
                timer(player, st);
            }
            case 3 -> {
                revertFx(player, t);
                if (t >= 40) {
                    end(player, true);
                }
            }
            default -> end(player, true);
        }
    }

    /**
     * Steps the apex: charging turns full after 50 ticks, winding down turns off
     * after 40 ticks. A revert deferred while the apex was up runs once it is off.
     */
    private static void advanceApex(ServerPlayer player, State st) {
        if (st.apex == 0) {
            return;
        }
        st.apexTicks++;
        if (st.apex == 1 && st.apexTicks >= 50) {
            st.apex = 2;
            st.apexTicks = 0;
            sendApex(player, st);
        } else if (st.apex == 3 && st.apexTicks >= 40) {
            st.apex = 0;
            st.apexTicks = 0;
            sendApex(player, st);
            sendStatus(player);
            if (st.revertAfterApex) {
                st.revertAfterApex = false;
                revert(player, st);
            }
        }
    }

    private static void regen(ServerPlayer player, State st) {
        if (player.tickCount % 10 != 0 || player.getHealth() >= player.getMaxHealth()) {
            return;
        }
        // Heals a share of max health every half second, faster in apex.
        float rate = REGEN * (isApex(player) ? APEX_REGEN : 1f);
        // Healing runs every 10 ticks, and each step gives half of the per-second share. For
        // example, with 20 max health that is 0.08 hp per step normally and 0.2 hp in the apex.
        player.heal(player.getMaxHealth() * rate * 0.5f);
    }

    private static void timer(ServerPlayer player, State st) {
        // Untimed form: start the timer once the player is no longer in creative.
        if (st.total <= 0) {
            if (!player.isCreative()) {
                st.total = GammaMastery.formTicks(player);
                st.left = st.total;
                sendStatus(player);
            }
            return;
        }
        // Creative makes the form untimed.
        if (player.isCreative()) {
            st.total = 0;
            sendStatus(player);
            return;
        }

        // The timer pauses while the apex is up.
        if (st.apex != 0) {
            return;
        }

        st.left--;
        // Last WARN_TICKS: a heartbeat that speeds up and grows louder, plus one warning message.
        if (st.left <= WARN_TICKS && st.left > 0) {
            // Heartbeats come every 20 ticks, then every 10 ticks in the last quarter (100 ticks).
            // k rises from 0 to almost 1, so the volume climbs from 0.8 to nearly 1.4.
            int every = st.left <= WARN_TICKS / 4 ? 10 : 20;
            if (st.left % every == 0) {
                float k = 1f - (float) st.left / WARN_TICKS;
                player.playNotifySound(SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS,
                        0.8f + 0.6f * k, 0.7f + 0.4f * k);
            }
            if (st.left == WARN_TICKS) {
                player.displayClientMessage(Component.translatable(
                        "message.melmelix.gamma.time_warning").withStyle(ChatFormatting.YELLOW), true);
            }
        }
        if (st.left <= 0) {
            st.left = 0;
            st.forced = true;
            revert(player, st);
        }
    }

    // --- Transform beats --------------------------------------------------------

    private static void transformFx(ServerPlayer player, State st) {
        int t = st.ticks;
        ServerLevel level = player.serverLevel();

        // Wind-up: a quickening heartbeat.
        if (t < 24) {
            if (t >= st.nextBeat) {
                float k = t / 24f;
                sound(player, SoundEvents.WARDEN_HEARTBEAT, 1f + 0.6f * k, 0.6f + 0.6f * k);
                // The gap between beats shrinks from 12 ticks toward a floor of 3. For example, at
                // t = 12, k is 0.5 and the next beat comes round(7.5) = 8 ticks later.
                st.nextBeat = t + Math.max(3, Math.round(12f - 9f * k));
            }
            // Two low growls.
            if (t == 6 || t == 16) {
                sound(player, SoundEvents.RAVAGER_HURT, 0.9f, t == 6 ? 0.5f : 0.45f);
            }
        }

        // Burst: explosion, flash, shake and green dust.
        if (t == 24) {
            sound(player, SoundEvents.GENERIC_EXPLODE.value(), 0.8f, 0.6f);
            sound(player, SoundEvents.BEACON_POWER_SELECT, 1.5f, 0.5f);
            ScreenFx.flash(player, GLOW_RGB, 8);
            shakeNear(player, 14, 0.6f);
            level.sendParticles(new DustParticleOptions(new Vector3f(0.78f, 1f, 0.24f), 2f),
                    player.getX(), player.getY() + 1.5, player.getZ(), 80, 0.8, 1.2, 0.8, 0.02);
            level.sendParticles(new DustParticleOptions(new Vector3f(0.55f, 0.9f, 0.18f), 1.4f),
                    player.getX(), player.getY() + 1.0, player.getZ(), 40, 1.4, 0.6, 1.4, 0.05);
        }

        // Roar: screen shake and a dust ring from the block underfoot.
        if (t == 58) {
            sound(player, SoundEvents.RAVAGER_ROAR, 2f, 0.55f);
            sound(player, SoundEvents.WARDEN_ROAR, 2f, 0.8f);
            shakeNear(player, 24, 0.8f);
            BlockState ground = level.getBlockState(player.blockPosition().below());
            // When the block underfoot is air, stone is used so the particle ring still has a
            // block texture.
            if (ground.isAir()) {
                ground = Blocks.STONE.defaultBlockState();
            }
            BlockParticleOption dust = new BlockParticleOption(ParticleTypes.BLOCK, ground);
            for (int i = 0; i < 36; i++) {
                double a = Math.PI * 2 * i / 36;
                double r = 2.8;
                level.sendParticles(dust, player.getX() + Math.cos(a) * r, player.getY() + 0.1,
                        player.getZ() + Math.sin(a) * r, 4, 0.25, 0.05, 0.25, 0.15);
            }
        }
    }

    /** Clouds around the shrinking body, then a hiss at tick 24. */
    private static void revertFx(ServerPlayer player, int t) {
        if (t < 24 && t % 4 == 0) {
            float s = GammaCurves.bodyScale(3, t);
            player.serverLevel().sendParticles(ParticleTypes.CLOUD, player.getX(), player.getY() + 0.9 * s,
                    player.getZ(), 4, 0.3 * s, 0.4 * s, 0.3 * s, 0.02);
        }
        if (t == 24) {
            sound(player, SoundEvents.FIRE_EXTINGUISH, 0.7f, 0.8f);
        }
    }

    /** Shakes the screens of players within SHAKE_RANGE, fading with distance. */
    public static void shakeNear(ServerPlayer source, int ticks, float strength) {
        shakeNear(source, ticks, strength, SHAKE_RANGE);
    }

    /** Shakes the screens of players within the given range, fading with distance. */
    public static void shakeNear(ServerPlayer source, int ticks, float strength, double range) {
        for (ServerPlayer p : source.serverLevel().players()) {
            double d = p.distanceTo(source);
            if (d < range) {
                // The shake falls off linearly with distance. For example, at half the range a
                // player gets half the strength, and at the edge of the range almost none.
                ScreenFx.shake(p, ticks, strength * (float) (1.0 - d / range));
            }
        }
    }

    private static void sound(ServerPlayer player, SoundEvent sound, float volume, float pitch) {
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                sound, SoundSource.PLAYERS, volume, pitch);
    }

    // --- Attribute sync -------------------------------------------------------

    /** Applies scale, movement lock and the form stats for the current state. */
    private static void apply(ServerPlayer player, State st) {
        float form = GammaCurves.bodyScale(st.phase, st.ticks);
        float apexMul = GammaCurves.apexMul(st.apex, st.apexTicks);
        float scale = form * apexMul;
        // Scale is only rewritten when it moved noticeably.
        stepped(player, Attributes.SCALE, SCALE_ID, scale - 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);

        boolean locked = GammaCurves.locked(st.phase, st.ticks);
        modifier(player, Attributes.MOVEMENT_SPEED, LOCK_SPEED_ID, locked ? -1 : 0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        modifier(player, Attributes.JUMP_STRENGTH, LOCK_JUMP_ID, locked ? -1 : 0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        if (locked) {
            Vec3 v = player.getDeltaMovement();
            // The horizontal motion is zeroed but the vertical motion is kept, so a locked player
            // still falls.
            player.setDeltaMovement(0, v.y, 0);
        }

        // Stat fractions, rounded to steps of 0.02.
        double frac = Math.max(0, Math.min(1, (form - 1.0) / (2.4f - 1f)));
        frac = Math.round(frac * 50) / 50d;
        double ak = Math.max(0, Math.min(1, GammaCurves.apexK(st.apex, st.apexTicks)));
        ak = Math.round(ak * 50) / 50d;

        // Keep the health share when max health changes.
        float maxBefore = player.getMaxHealth();
        // The health share is taken before the stats change max health. For example, 10 of 20 hp
        // is a share of 0.5, which becomes 20 of 40 once max health doubles.
        float share = maxBefore > 0 ? player.getHealth() / maxBefore : 1f;

        for (Stat s : STATS) {
            // The apex extra is scaled by frac as well as ak, so it only counts in full once the
            // form is fully grown. For example, at frac 1 and ak 0.5, attack damage gets 100 + 200
            // × 0.5 = 200.
            modifier(player, s.attribute(), s.id(), s.amount() * frac + s.apex() * ak * frac, s.op());
        }

        // Never set below 1 hp.
        float maxAfter = player.getMaxHealth();
        // Health is rescaled only when max health actually moved and the player is alive.
        // Otherwise it is only clamped down to the new maximum.
        if (Math.abs(maxAfter - maxBefore) > 0.01f && player.isAlive()) {
            player.setHealth(Math.max(1f, Math.min(maxAfter, share * maxAfter)));
        } else if (player.getHealth() > maxAfter) {
            player.setHealth(maxAfter);
        }
    }

    private static void modifier(Player player, Holder<Attribute> attribute, ResourceLocation id,
                                 double amount, AttributeModifier.Operation op) {
        AttributeInstance inst = player.getAttribute(attribute);
        if (inst == null) {
            return;
        }
        AttributeModifier current = inst.getModifier(id);
        if (amount == 0) {
            if (current != null) {
                inst.removeModifier(id);
            }
            return;
        }
        // The modifier is only written when its amount changes. A zero amount always removes it
        // instead, so an unused form leaves no modifier behind.
        if (current == null || current.amount() != amount) {
            inst.addOrUpdateTransientModifier(new AttributeModifier(id, amount, op));
        }
    }

    /**
     * Only writes when the amount moved by more than 0.005, or to remove the
     * modifier when the amount is near zero.
     */
    private static void stepped(Player player, Holder<Attribute> attribute, ResourceLocation id,
                                double amount, AttributeModifier.Operation op) {
        AttributeInstance inst = player.getAttribute(attribute);
        if (inst == null) {
            return;
        }
        AttributeModifier current = inst.getModifier(id);
        double now = current == null ? 0 : current.amount();
        // An amount within 1e-4 of zero removes the scale modifier. Otherwise the modifier is
        // rewritten only once the amount has drifted more than 0.005 from the stored one, which
        // cuts down scale updates during growth.
        if (Math.abs(amount) < 1e-4 || Math.abs(amount - now) > 0.005) {
            modifier(player, attribute, id, Math.abs(amount) < 1e-4 ? 0 : amount, op);
        }
    }

    private static void strip(Player player) {
        float maxBefore = player.getMaxHealth();
        // The health share is taken before the modifiers are removed, as in apply().
        float share = maxBefore > 0 ? player.getHealth() / maxBefore : 1f;   // see apply()
        modifier(player, Attributes.SCALE, SCALE_ID, 0, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        modifier(player, Attributes.MOVEMENT_SPEED, LOCK_SPEED_ID, 0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        modifier(player, Attributes.JUMP_STRENGTH, LOCK_JUMP_ID, 0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        for (Stat s : STATS) {
            modifier(player, s.attribute(), s.id(), 0, s.op());
        }
        float maxAfter = player.getMaxHealth();
        // When the strip lowers max health, health is rescaled to the same share, but never below
        // 1. A rise in max health leaves health as it is.
        if (player.isAlive() && maxAfter < maxBefore - 0.01f) {
            player.setHealth(Math.max(1f, Math.min(maxAfter, share * maxAfter)));
        } else if (player.getHealth() > maxAfter) {
            player.setHealth(maxAfter);
        }
    }

    // --- Damage -----------------------------------------------------------------

    /** A projectile-like hit of at most WEAK_SHOT that is not explosive, magic or unblockable. */
    public static boolean weakShot(DamageSource src, float amount) {
        // Anything over WEAK_SHOT, anything explosive, anything tagged as magic power or anything
        // unblockable is never a weak shot, whatever delivered it.
        if (amount > WEAK_SHOT
                || src.is(DamageTypeTags.IS_EXPLOSION)
                || src.is(MAGIC_POWER)
                || src.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return false;
        }
        Entity direct = src.getDirectEntity();
        return src.is(DamageTypeTags.IS_PROJECTILE)
                || src.is(GunItem.HYDRA_BOLT)
                || src.is(ShieldDefence.THROWN)
                || SuitBulletproof.bullet(src)
                || direct instanceof BulletEntity || direct instanceof Projectile;
    }

    private static final TagKey<DamageType> MAGIC_POWER =
            TagKey.create(Registries.DAMAGE_TYPE, MelmeLixMod.id("is_magic_power"));

    /**
     * A player holding the Power stone with at least 6000 Power mastery XP, or any
     * Power holder when mastery is disabled for them.
     */
    public static boolean powerMaster(Entity attacker) {
        return attacker instanceof Player p && Stones.has(p, GemType.POWER)
                && (!Mastery.enabled(p) || Mastery.xp(p, GemType.POWER) >= 6000);
    }

    /** A power master with Power level of at least APEX_BREAK_POWER_UP. */
    public static final int APEX_BREAK_POWER_UP = 5;
    public static boolean apexBreaker(Entity attacker) {
        return powerMaster(attacker) && attacker instanceof Player p
                && PowerUp.level(p) >= APEX_BREAK_POWER_UP;
    }

    /**
     * True when the target is a player in brute form with the apex charging or full,
     * and the attacker is neither an apex breaker nor a titan.
     */
    public static boolean apexTanks(Entity target, Entity attacker) {
        if (!(target instanceof ServerPlayer player)) {
            return false;
        }
        State st = STATES.get(player.getUUID());
        return st != null && GammaCurves.showsBrute(st.phase, st.ticks)
                && (st.apex == 1 || st.apex == 2)
                && !apexBreaker(attacker) && !BossDefense.titan(attacker);
    }

    /**
     * Share of damage taken while the apex protects.
     */
    public static final float APEX_TAKEN = 0.15f;

    /**
     * Incoming damage while the brute body shows. With the apex up (unless the
     * attacker breaks it, is a titan or the damage is boss harm) weak shots bounce
     * off and everything else is cut to APEX_TAKEN. Otherwise weak shots bounce off
     * unless they come from a power master. Unblockable damage always goes through.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncoming(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || event.isCanceled()) {
            return;
        }
        State st = STATES.get(player.getUUID());
        if (st == null || !GammaCurves.showsBrute(st.phase, st.ticks)) {
            return;
        }
        DamageSource src = event.getSource();
        // Damage that bypasses invulnerability skips both the weak-shot bounce and the apex cut.
        if (src.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return;
        }
        // The apex rules come first. Boss harm, titans and apex breakers fall through to the plain
        // brute rule below instead.
        if ((st.apex == 1 || st.apex == 2)
                && !apexBreaker(src.getEntity()) && !BossDefense.titan(src.getEntity())
                && !BossHarm.is(src)) {
            if (weakShot(src, event.getAmount())) {
                ping(player, src);
                event.setCanceled(true);
                return;
            }
            // For example, a 100-damage hit taken in the apex does 15 damage.
            event.setAmount(event.getAmount() * APEX_TAKEN);
            return;
        }
        // Without the apex, only weak shots are stopped, and a power master's weak shots still
        // land.
        if (weakShot(src, event.getAmount()) && !powerMaster(src.getEntity())) {
            ping(player, src);
            event.setCanceled(true);
        }
    }

    /**
     * Deflection feedback: a clink and sparks at most once per tick, then the
     * projectile is knocked back (arrows and thrown shields excepted) or a bullet is removed.
     */
    private static void ping(ServerPlayer player, DamageSource src) {
        ServerLevel level = player.serverLevel();
        Entity direct = src.getDirectEntity();
        Vec3 at = direct != null ? direct.position()
                : player.position().add(0, player.getBbHeight() * 0.6, 0);
        long now = level.getGameTime();
        // put() returns the previous game time, so the clink and sparks play at most once per tick
        // however many shots land in that tick.
        Long last = LAST_PING.put(player.getUUID(), now);
        if (last == null || last != now) {
            level.playSound(null, at.x, at.y, at.z, SoundEvents.ANVIL_LAND, SoundSource.PLAYERS,
                    0.35f, 1.8f + level.random.nextFloat() * 0.2f);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.ARROW_HIT, SoundSource.PLAYERS,
                    0.8f, 1.4f);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 8, 0.1, 0.1, 0.1, 0.25);
            level.sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z, 5, 0.1, 0.1, 0.1, 0.3);
        }
        if (direct instanceof Projectile proj
                && !(direct instanceof AbstractArrow)
                && !(direct instanceof ThrownVibraniumShield)) {
            Vec3 v = proj.getDeltaMovement();
            // The projectile's horizontal motion is reversed at 35% strength and it gets a small
            // upward pop. hasImpulse makes the new motion get sent to clients.
            proj.setDeltaMovement(-v.x * 0.35, Math.abs(v.y) * 0.2 + 0.15, -v.z * 0.35);
            proj.hasImpulse = true;
        } else if (direct instanceof BulletEntity bullet) {
            bullet.discard();
        }
    }

    // --- The wire ---------------------------------------------------------------

    private static void send(ServerPlayer player, State st) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new GammaFormPayload(player.getId(), st.phase, st.ticks));
    }

    private static void sendApex(ServerPlayer player, State st) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new GammaNet.ApexPayload(player.getId(), st.apex, st.apexTicks));
    }

    /** Sends the HUD status: form timer, cooldown, move pace and whether the apex is on. */
    public static void sendStatus(ServerPlayer player) {
        State st = STATES.get(player.getUUID());
        long[] cd = COOLDOWN.get(player.getUUID());
        int cdLeft = player.isCreative() ? 0 : cooldown(player);
        boolean timed = st != null && st.phase == 2 && st.total > 0;
        PacketDistributor.sendToPlayer(player, new GammaNet.StatusPayload(
                timed ? st.left : 0, timed ? st.total : 0,
                cdLeft, cd != null && cdLeft > 0 ? (int) cd[1] : 0,
                GammaMove.pace(player), st != null && st.apex != 0));
    }

    // --- Client cache -----------------------------------------------------------

    private static long[] view(Player player) {
        long[] v = CLIENT.get(player.getId());
        // Entity ids only mean something within one level. An entry stamped with a different
        // level's identity is ignored, which covers dimension changes and rejoining.
        return v != null && v[4] == System.identityHashCode(player.level()) ? v : null;
    }

    public static void receiveClient(Level level, int entityId, int phase, int ticks) {
        if (level == null || phase == 0) {
            CLIENT.remove(entityId);
            return;
        }
        long[] v = CLIENT.get(entityId);
        if (v == null || v[4] != System.identityHashCode(level)) {
            v = new long[]{0, 0, 0, 0,
                    System.identityHashCode(level)};
            CLIENT.put(entityId, v);
        }
        // Store the client time the phase began, so the animation ages from it.
        v[0] = phase;
        // The cache keeps the client time the phase began rather than a tick count, so formTicks
        // ages the phase locally without needing a packet every tick.
        v[1] = level.getGameTime() - ticks;
    }

    static void receiveApex(Level level, int entityId, int apex, int ticks) {
        if (level == null) {
            return;
        }
        long[] v = CLIENT.get(entityId);
        if (v == null || v[4] != System.identityHashCode(level)) {
            if (apex == 0) {
                return;   // nothing was ever showing here
            }
            // An apex packet can arrive with no form entry for this level. In that case the entity
            // is assumed to be fully formed (phase 2), with the phase starting now.
            v = new long[]{2, level.getGameTime(), 0, 0,
                    System.identityHashCode(level)};
            CLIENT.put(entityId, v);
        }
        v[2] = apex;
        v[3] = level.getGameTime() - ticks;
    }

    public static void clearClient() {
        CLIENT.clear();
    }

    public static void clear(Player player) {
        if (player instanceof ServerPlayer sp) {
            // Packets are sent only if a form was running, so clearing an idle player sends no
            // updates.
            end(sp, STATES.containsKey(sp.getUUID()));
        } else if (player != null) {
            STATES.remove(player.getUUID());
            strip(player);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // At logout no packets are sent, since the player is leaving. The modifiers are still
            // stripped.
            end(player, false);
        }
        RESEND.remove(event.getEntity().getUUID());
        LAST_PING.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        RESEND.add(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        RESEND.add(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        RESEND.add(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getTarget() instanceof Player target && event.getEntity() instanceof ServerPlayer viewer) {
            State st = STATES.get(target.getUUID());
            if (st != null) {
                // A player who starts tracking gets only the target's current form and apex. Its
                // clock is rebuilt from the ticks sent here.
                PacketDistributor.sendToPlayer(viewer,
                        new GammaFormPayload(target.getId(), st.phase, st.ticks));
                if (st.apex != 0) {
                    PacketDistributor.sendToPlayer(viewer,
                            new GammaNet.ApexPayload(target.getId(), st.apex, st.apexTicks));
                }
            }
        }
    }
}
