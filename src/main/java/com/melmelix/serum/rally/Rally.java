/*
 * Runs the Serum Rally ability on the server: a press is checked against a move lock, a cooldown
 * stored in the player's persistent data and a health threshold, and then apply buffs the caster
 * and eligible allies. Each buffed player gets a Buff entry in ACTIVE and a Payload packet. The
 * player tick handler steps the caster's regeneration down through tiers, plays heartbeats and
 * particles, and calls end on expiry. Death, logout, respawn and login keep ACTIVE and the
 * cooldown in step, and end sends a zero-tick Payload to the client when it is told to.
 */
package com.melmelix.serum.rally;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.magic.MagicFreeze;
import com.melmelix.party.Parties;
import com.melmelix.registry.ModSounds;
import com.melmelix.serum.moves.SoldierMoves;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.joml.Vector3f;

/**
 * Rally — usable below 35% health.
 *
 * Cleanses the caster, grants strong regeneration, extra attack speed and a full food bar, clears the
 * other Serum move cooldowns, and gives nearby allies a weaker version of the buff. Costs a flat long
 * cooldown.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Rally {

    private Rally() {
    }

    /**
     * 3300 ticks (165 seconds). This is the buff length for casters and allies alike.
     */
    public static final int DURATION = 20 * 165;
    /**
     * 12000 ticks, so the caster's cooldown outlasts the caster's own buff.
     */
    public static final int COOLDOWN = 20 * 600;

    /**
     * Fraction of max health the caster must be at or below. With 20 max health, 7.0 passes and
     * 7.5 is refused.
     */
    public static final float THRESHOLD = 0.35f;
    public static final double ALLY_RANGE = 16;

    /**
     * Applied as ADD_MULTIPLIED_TOTAL, so an attack speed total of 4.0 becomes 5.2 for the caster
     * and 4.6 for an ally.
     */
    public static final double ATTACK_SPEED = 0.30;
    public static final double ALLY_ATTACK_SPEED = 0.15;

    public static final int TIER_III = 20 * 30;
    public static final int TIER_II = 20 * 90;

    public static final ResourceLocation ATTACK_SPEED_ID = MelmeLixMod.id("serum_rally_attack_speed");

    private static final String READY_KEY = "melmelix_rally_ready";

    private static final Vector3f GOLD = new Vector3f(1.0f, 0.84f, 0.38f);
    private static final Vector3f PALE = new Vector3f(1.0f, 0.97f, 0.86f);

    /**
     * start and until are game times. ally marks a buff received from someone else's Rally.
     */
    private record Buff(long start, long until, boolean ally) {
    }

    /**
     * Holds one entry per player UUID, so a newer buff replaces an older one. containsKey here is
     * what active reports.
     */
    private static final Map<UUID, Buff> ACTIVE = new ConcurrentHashMap<>();

    public static void register() {
        ServerAbilities.register(GemAbility.SERUM_RALLY, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) {
                return start(player);
            }

            // Only the caster's own Rally counts as active; an ally buff does not.
            @Override
            public int state(ServerPlayer player) {
                Buff b = ACTIVE.get(player.getUUID());
                return b != null && !b.ally() ? 1 : 0;
            }
        });
    }

    /**
     * True for an own buff and for an ally buff alike, unlike the handler's state.
     */
    public static boolean active(ServerPlayer p) {
        return ACTIVE.containsKey(p.getUUID());
    }

    /**
     * Returns false without side effects when the player is locked, on cooldown or above the
     * threshold. Only the health case shows a message.
     */
    private static boolean start(ServerPlayer p) {
        if (SoldierMoves.locked(p)) return false;

        long now = p.serverLevel().getGameTime();
        // getLong gives 0 for a missing key, so a player who has never rallied passes.
        if (p.getPersistentData().getLong(READY_KEY) > now) return false;

        if (p.getHealth() > p.getMaxHealth() * THRESHOLD) {
            p.displayClientMessage(Component.translatable("message.melmelix.serum.rally_not_yet")
                    .withStyle(ChatFormatting.GRAY), true);
            return false;
        }

        apply(p, false, now);

        // Rally goes on its own cooldown and clears the other Serum move cooldowns.
        p.getPersistentData().putLong(READY_KEY, now + COOLDOWN);
        // Cooldowns are only cleared after the caster's own buff is applied. The caster's cooldown
        // is written first.
        for (GemAbility a : List.of(GemAbility.SERUM_COMBAT, GemAbility.SERUM_SLAM, GemAbility.SERUM_DISARM)) {
            ServerAbilities.clearCooldown(p, a);
        }

        ServerLevel level = p.serverLevel();
        burst(level, p);
        level.playSound(null, p.getX(), p.getY(), p.getZ(), ModSounds.SERUM_RALLY.get(),
                SoundSource.PLAYERS, 1.2f, 1.0f);
        p.displayClientMessage(Component.translatable("message.melmelix.serum.rally")
                .withStyle(ChatFormatting.GOLD), true);

        for (ServerPlayer q : level.players()) {
            if (q == p || !q.isAlive() || q.isSpectator()) continue;
            // Squared distances avoid a square root: 16 blocks compares against 256. Only players
            // in the caster's level are scanned.
            if (q.distanceToSqr(p) > ALLY_RANGE * ALLY_RANGE) continue;
            if (!Parties.allies(p, q)) continue;

            // An ally who is rallying themselves keeps their stronger buff. An existing ally buff
            // is overwritten and so refreshed.
            Buff own = ACTIVE.get(q.getUUID());
            if (own != null && !own.ally()) {
                cleanse(q); // already rallying themselves: only cleanse
                continue;
            }

            apply(q, true, now);
            q.playNotifySound(ModSounds.SERUM_HEARTBEAT.get(), SoundSource.PLAYERS, 0.9f, 1.0f);
            q.displayClientMessage(Component.translatable("message.melmelix.serum.rallied",
                    p.getDisplayName()).withStyle(ChatFormatting.GOLD), true);
            level.sendParticles(new DustParticleOptions(GOLD, 1.2f),
                    q.getX(), q.getY() + 1.0, q.getZ(), 16, 0.35, 0.6, 0.35, 0.0);
        }
        return true;
    }

    private static void apply(ServerPlayer p, boolean ally, long now) {
        // Clear debuffs first, then grant the buffs.
        cleanse(p);

        // Caster: amplifier 2 for TIER_III ticks, then the tick handler adds lower levels. Ally:
        // amplifier 0 for the full DURATION.
        p.addEffect(new MobEffectInstance(MobEffects.REGENERATION,
                ally ? DURATION : TIER_III, ally ? 0 : 2, false, true, true));

        AttributeInstance speed = p.getAttribute(Attributes.ATTACK_SPEED);
        if (speed != null) {
            // Removing first lets a re-buffed player get the new amount under the same id instead
            // of stacking or clashing with the old modifier.
            speed.removeModifier(ATTACK_SPEED_ID);
            speed.addTransientModifier(new AttributeModifier(ATTACK_SPEED_ID,
                    ally ? ALLY_ATTACK_SPEED : ATTACK_SPEED, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }

        FoodData food = p.getFoodData();
        if (ally) {
            // Adds half a bar, capped at 20. Saturation is capped at the new food level: food 4
            // and saturation 12 become 14 and 14.
            food.setFoodLevel(Math.min(20, food.getFoodLevel() + 10));
            food.setSaturation(Math.min(food.getFoodLevel(), food.getSaturationLevel() + 5.0f));
        } else {
            food.setFoodLevel(20);
            food.setSaturation(20.0f);
        }

        // The client always gets DURATION here. The caster's regeneration tiers are tracked only
        // on the server.
        ACTIVE.put(p.getUUID(), new Buff(now, now + DURATION, ally));
        PacketDistributor.sendToPlayer(p, new Payload(DURATION, ally));
    }

    /**
     * Strips every harmful effect, puts out fire, thaws and releases any magic freeze on the player.
     */
    public static void cleanse(ServerPlayer p) {
        // Harmful effects are gathered first and removed afterwards, so the effect collection is
        // not changed while it is being looped over.
        List<Holder<MobEffect>> bad = new ArrayList<>();
        for (MobEffectInstance e : p.getActiveEffects()) {
            if (e.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) bad.add(e.getEffect());
        }
        bad.forEach(p::removeEffect);
        // Fire and vanilla freezing are cleared as well as the mod's own freeze.
        p.clearFire();
        p.setTicksFrozen(0);
        MagicFreeze.unfreeze(p);
    }

    private static void burst(ServerLevel level, ServerPlayer p) {
        Vec3 c = p.position().add(0, 1, 0);
        DustParticleOptions gold = new DustParticleOptions(GOLD, 1.6f);
        DustParticleOptions pale = new DustParticleOptions(PALE, 1.3f);
        // 36 points 10 degrees apart form a ring. The end rods at radius 0.5 use count 0, which
        // makes dx and dz an outward velocity scaled by 0.35. The dust alternates gold and pale at
        // radius 0.7.
        for (int i = 0; i < 36; i++) {
            double a = Math.PI * 2 * i / 36;
            double dx = Math.cos(a), dz = Math.sin(a);
            level.sendParticles(ParticleTypes.END_ROD, c.x + dx * 0.5, c.y, c.z + dz * 0.5,
                    0, dx, 0.02, dz, 0.35);
            level.sendParticles(i % 2 == 0 ? gold : pale, c.x + dx * 0.7, c.y, c.z + dz * 0.7,
                    1, 0, 0, 0, 0);
        }
        // A gold cloud and a single flash mark the centre.
        level.sendParticles(gold, c.x, c.y, c.z, 24, 0.3, 0.8, 0.3, 0.0);
        level.sendParticles(ParticleTypes.FLASH, c.x, c.y, c.z, 1, 0, 0, 0, 0);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        Buff b = ACTIVE.get(p.getUUID());
        if (b == null) return;

        ServerLevel level = p.serverLevel();
        long now = level.getGameTime();
        long age = now - b.start();

        // Ends the buff once its time is up, when the game clock reads earlier than the start, or
        // when the player is dead.
        if (now >= b.until() || now < b.start() || !p.isAlive()) {
            end(p, true);
            return;
        }

        if (!b.ally()) {
            // The steps use exact age equality, so each fires on one tick only. Their durations
            // add up so every tier runs out at until.
            if (age == TIER_III) {
                p.addEffect(new MobEffectInstance(MobEffects.REGENERATION, TIER_II - TIER_III, 1, false, true, true));
            } else if (age == TIER_II) {
                p.addEffect(new MobEffectInstance(MobEffects.REGENERATION, DURATION - TIER_II, 0, false, true, true));
            }

            // Heartbeats fall at ages 40, 80, 120, 160 and 200, and fade from volume 0.6 to 0.2.
            if (age > 0 && age <= 200 && age % 40 == 0) {
                p.playNotifySound(ModSounds.SERUM_HEARTBEAT.get(), SoundSource.PLAYERS,
                        0.7f - age / 400.0f, 1.0f);
            }
        }

        // Particles appear every 5 ticks, and end rods every 20 for casters only. Invisible
        // players show none.
        if (p.tickCount % 5 == 0 && !p.isInvisible()) {
            level.sendParticles(new DustParticleOptions(GOLD, b.ally() ? 0.6f : 0.8f),
                    p.getX(), p.getY() + 1.0, p.getZ(), b.ally() ? 1 : 2, 0.35, 0.55, 0.35, 0.0);
            if (!b.ally() && p.tickCount % 20 == 0) {
                level.sendParticles(ParticleTypes.END_ROD, p.getX(), p.getY() + 0.2, p.getZ(), 1, 0.3, 0.1, 0.3, 0.01);
            }
        }
    }

    private static void end(ServerPlayer p, boolean tell) {
        // Returns at once when nothing is active, so a death followed by a tick, or a repeated
        // end, does no double work.
        if (ACTIVE.remove(p.getUUID()) == null) return;

        AttributeInstance speed = p.getAttribute(Attributes.ATTACK_SPEED);
        if (speed != null) speed.removeModifier(ATTACK_SPEED_ID);

        // Sends ticks 0 to tell the client the buff is over. It is skipped on logout and when the
        // player has no connection.
        if (tell && p.connection != null) {
            PacketDistributor.sendToPlayer(p, new Payload(0, false));
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) end(p, true);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout drops the buff without a packet. The cooldown key stays in persistent data.
        if (event.getEntity() instanceof ServerPlayer p) end(p, false);
    }

    /**
     * Copies the cooldown to the new player entity, so respawning does not reset it.
     */
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        CompoundTag from = event.getOriginal().getPersistentData();
        if (from.contains(READY_KEY)) {
            event.getEntity().getPersistentData().putLong(READY_KEY, from.getLong(READY_KEY));
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // A missing key reads as 0, which makes left negative, so nothing happens.
        long left = p.getPersistentData().getLong(READY_KEY) - p.serverLevel().getGameTime();
        // A stored cooldown longer than the full cooldown is dropped; otherwise the rest is shown again.
        if (left > COOLDOWN) {
            p.getPersistentData().remove(READY_KEY);
        } else if (left > 0) {
            ServerAbilities.startPenaltyCooldown(p, GemAbility.SERUM_RALLY, (int) left);
        }
    }

    // ======== Network ========

    public record Payload(int ticks, boolean ally) implements CustomPacketPayload {
        public static final Type<Payload> TYPE = new Type<>(MelmeLixMod.id("serum_rally"));
        /**
         * The wire format is a VarInt tick count followed by a boolean ally flag.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Payload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Payload::ticks,
                ByteBufCodecs.BOOL, Payload::ally,
                Payload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Receives every Payload on the client. The default does nothing, and whatever consumer is
     * held here when a packet is processed is the one that runs.
     */
    public static Consumer<Payload> client = p -> {
    };

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
    public static final class Net {
        private Net() {
        }

        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            // Registers the play-to-client payload under version string serumrally1. enqueueWork
            // runs the consumer on the client's main thread rather than the network thread.
            PayloadRegistrar registrar = event.registrar("serumrally1");
            registrar.playToClient(Payload.TYPE, Payload.CODEC,
                    (payload, context) -> context.enqueueWork(() -> client.accept(payload)));
        }
    }
}
