package com.melmelix.storm.charge;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.registry.ModAttachments;
import com.melmelix.registry.ModSounds;
import com.melmelix.storm.MjolnirItem;
import com.melmelix.storm.StormArts;
import com.melmelix.storm.StormFxPayload;
import com.melmelix.storm.StormLoyalty;
import com.melmelix.storm.ThrownStormbreaker;
import com.melmelix.storm.Weapon;
import com.melmelix.storm.armor.ThunderSuitUp;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Mjolnir Charge — the held wind-up that fills the storm gauge every storm move
 * spends from.
 *
 * <h3>The wind-up</h3>
 * Hold with the hammer in hand: the head is raised, the player walks at ~30%
 * speed, and after a short gather phase lightning bolts strike the hammer head,
 * each one adding charge until the gauge is full. Once full, bolts keep falling
 * at a slower cadence without adding more. In god mode the charge keeps climbing
 * past full up to {@link #OVER_MAX}. Releasing stops the wind-up; the charge is
 * kept.
 */
@EventBusSubscriber(modid = "melmelix")
public final class StormCharge {

    private StormCharge() {}

    /** Full charge. */
    public static final int MAX = 100;

    /** Ticks of held wind-up before the bolts begin. */
    public static final int GATHER = 8;
    /** Ticks between bolts in the filling phase. */
    public static final int STRIKE_EVERY = 3;
    /** Charge each of those bolts adds — fill a full tank in ~17-18 bolts. */
    public static final int PER_STRIKE = 6;
    /** Once full: one more bolt every this many ticks, never adding past full. */
    public static final int FULL_STRIKE_EVERY = 14;

    /**
     * God mode: after {@link #MAX} the charge keeps climbing to {@link #OVER_MAX},
     * one step every {@link #OVER_EVERY} ticks of held charge. Everyone else caps
     * at {@link #MAX}.
     */
    public static final int OVER_MAX = 200;
    public static final int OVER_EVERY = 7;
    /** Over-cap charge added every {@link #OVER_EVERY} ticks. */
    public static final int OVER_PER = 5;

    /** How far (blocks) above the hammer head the bolts fall from. */
    public static final double CLOUD_HEIGHT = 9.0;

    /** Walking speed while a charge is held (−70% of normal). */
    public static final double SLOW = -0.7;

    /** Movement modifier id applied while charging. */
    private static final ResourceLocation SLOW_ID = MelmeLixMod.id("storm_charge_slow");

    /** A held wind-up, per player. */
    private static final class Charging {
        int ticks;
        /**
         * Starts at -1, which matches no tick count, so the first call always runs.
         */
        int lastTick = -1;
        int strikes;
    }

    /**
     * Lives only on the server, keyed by player UUID. An entry means a hold is active. stop,
     * respawn, logout and server stop are the only places that remove entries.
     */
    private static final Map<UUID, Charging> CHARGING = new HashMap<>();

    /**
     * Client mirror of this player's current charge, written from
     * {@link ChargePayload}. The server never reads this; it asks the attachment.
     */
    public static volatile int clientCharge;

    public static void register() {
        ServerAbilities.register(GemAbility.MJOLNIR_CHARGE, new AbilityHandler() {
            @Override
            public void hold(ServerPlayer sp, boolean started) {
                charge(sp, started);
            }

            @Override
            public void release(ServerPlayer sp) {
                stop(sp);
            }

            @Override
            public int state(ServerPlayer sp) {
                // Reports 1 while a hold is active and 0 otherwise.
                return CHARGING.containsKey(sp.getUUID()) ? 1 : 0;
            }
        });
    }

    // ---------------------------------------------------------------- charge

    /** Current charge, 0..{@link #MAX}; any overcharge is clamped away. */
    public static int get(Player living) {
        return Math.min(raw(living), MAX);
    }

    /** The raw stored charge including any overcharge, 0..{@link #OVER_MAX}. */
    public static int raw(Player living) {
        if (living.level().isClientSide) return Mth.clamp(clientCharge, 0, OVER_MAX);
        return Mth.clamp(living.getData(ModAttachments.MJOLNIR_CHARGE), 0, OVER_MAX);
    }

    /** Charge past {@link #MAX}, 0..100. */
    public static int over(Player living) {
        return Math.max(0, raw(living) - MAX);
    }

    /**
     * Sets the charge and syncs it. Increases are capped at {@link #OVER_MAX} in
     * god mode; otherwise at {@link #MAX}, or at the current value if that is
     * already higher.
     */
    public static void set(ServerPlayer who, int charge) {
        int was = raw(who);
        // Without god mode an increase may reach MAX, or stay at an existing overcharge if that is
        // higher. For example, with 130 stored the cap is 130, so a refund cannot lift it past
        // 130, while with 40 stored the cap is 100.
        int cap = ThunderMoves.godMode(who) ? OVER_MAX : Math.max(MAX, Math.min(was, OVER_MAX));
        // Only increases are capped. A decrease is merely kept within 0..OVER_MAX, so spending
        // from an overcharged gauge never snaps it down to MAX.
        int v = Mth.clamp(charge, 0, charge > was ? cap : OVER_MAX);
        // Writes only on a real change, but always syncs, so callers can use set to push a refresh
        // to the client.
        if (v != who.getData(ModAttachments.MJOLNIR_CHARGE)) who.setData(ModAttachments.MJOLNIR_CHARGE, v);
        sync(who);
    }

    /** Drops any overcharge back down to {@link #MAX}. */
    public static void clearOvercharge(ServerPlayer who) {
        int had = who.getData(ModAttachments.MJOLNIR_CHARGE);
        if (had > MAX) who.setData(ModAttachments.MJOLNIR_CHARGE, MAX);
        sync(who);
    }

    /** Push the current charge to the client. */
    public static void sync(ServerPlayer sp) {
        if (sp.connection != null) PacketDistributor.sendToPlayer(sp, new ChargePayload(raw(sp)));
    }

    /**
     * Takes {@code cost} from the raw charge. Returns 0 when the charge is too
     * low (after refusing), {@link #OVERCHARGE} when the charge was at or above
     * {@link #MAX}, and 1 otherwise.
     */
    public static float spend(ServerPlayer who, int cost) {
        int has = raw(who);
        if (has < cost) {
            refuse(who, cost);
            return 0f;
        }
        // Read before the spend, so a move paid from a gauge at exactly MAX still counts as
        // overcharged even though the charge drops below full afterwards.
        boolean over = has >= MAX;
        set(who, has - cost);
        if (over) who.displayClientMessage(Component.translatable("message.melmelix.storm_charge.overcharged")
                .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD), true);
        return over ? OVERCHARGE : 1f;
    }

    // ----------------------------------------------------- charge as currency

    /** Charge prices of the storm moves. */
    public static final int BOLTS_COST = 10;
    public static final int FIST_COST = 15;
    public static final int THUNDERCLAP_COST = 20;
    public static final int SLAM_COST = 25;

    /** Power multiplier for a move spent from a full or overcharged gauge. */
    public static final float OVERCHARGE = 1.5f;

    /** Minimum charge needed to call the storm while holding Mjolnir alone. */
    public static final int MODE_MIN = 10;

    public static final int MODE_DRAIN = 0;

    // -------------------------------------------------------- Shared refuse feel

    /** Refuses when Mjolnir's storm is called with less than {@link #MODE_MIN} charge. */
    public static boolean mayCallStorm(ServerPlayer who) {
        // Only Mjolnir alone is gated here. With Stormbreaker held, bonded or in flight, the storm
        // is always allowed.
        if (mjolnirsStorm(who) && get(who) < MODE_MIN) {
            refuse(who, MODE_MIN);
            return false;
        }
        return true;
    }

    /**
     * Takes {@code cost} from the raw charge and returns the player's thunder
     * tier, or null (after refusing) when the charge is too low.
     */
    public static ThunderTier pay(ServerPlayer who, int cost) {
        // The tier is read before the payment, so the move runs at the tier the player had when it
        // was cast.
        ThunderTier tier = ThunderTier.of(who);
        int has = raw(who);
        // The check uses the raw charge, so overcharge above MAX is spendable here too.
        if (has < cost) {
            refuse(who, cost);
            return null;
        }
        // Spends from the raw charge, overcharge included.
        set(who, has - cost);
        return tier;
    }

    /** Give back a charge payment. */
    public static void refund(ServerPlayer who, int cost) {
        set(who, raw(who) + cost);
    }

    /** The storm said no — sparks, a fizzle, and a message showing the charge needed. */
    public static void refuse(ServerPlayer who, int need) {
        ServerLevel level = who.serverLevel();
        Vec3 head = hammerHead(who, 1f, false);
        level.playSound(null, head.x, head.y, head.z, ModSounds.LIGHTNING_CRACKLE.get(),
                SoundSource.PLAYERS, 0.6f, 0.55f);
        level.playSound(null, head.x, head.y, head.z, SoundEvents.FIRE_EXTINGUISH,
                SoundSource.PLAYERS, 0.5f, 1.7f);
        level.sendParticles(ParticleTypes.SMOKE, head.x, head.y, head.z, 6, 0.12, 0.12, 0.12, 0.01);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, head.x, head.y, head.z,
                3, 0.1, 0.1, 0.1, 0.05);
        who.displayClientMessage(Component.translatable("message.melmelix.storm_charge.low",
                        get(who), need).withStyle(ChatFormatting.GRAY), true);
    }

    // -------------------------------------------------------------- Overcharge

    /** The overcharged coda: a sky bolt, a flash burst, sparks and a thunderclap. */
    public static void overchargeFx(ServerLevel level, Vec3 at) {
        skyBolt(level, at, 32f, 0.42f, 2);
        StormArts.send(level, at, StormFxPayload.at(7, 1, at.x, at.y + 0.5, at.z, 0, 0, 0, 6f));
        level.sendParticles(ParticleTypes.FLASH, at.x, at.y + 0.5, at.z, 1, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y + 0.5, at.z, 40, 0.8, 0.8, 0.8, 0.6);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.TRIDENT_THUNDER.value(),
                SoundSource.PLAYERS, 1.6f, 1.0f);
    }

    /**
     * A lightning bolt from the sky at {@code at}, sent to every player within 160
     * blocks, with thunder, impact sound and a flash.
     */
    public static void skyBolt(ServerLevel level, Vec3 at, float height, float thickness, int score) {
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, 160.0,
                new ChargeFxPayload(7, -1, at.x, at.y, at.z, height,
                        level.random.nextLong(), Math.max(1, score), Math.round(thickness * 100f)));
        level.playSound(null, at.x, at.y, at.z, SoundEvents.LIGHTNING_BOLT_THUNDER,
                SoundSource.WEATHER, 3.0f, 0.8f + level.random.nextFloat() * 0.2f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.LIGHTNING_BOLT_IMPACT,
                SoundSource.PLAYERS, 1.6f, 0.9f);
        level.sendParticles(ParticleTypes.FLASH, at.x, at.y + 0.5, at.z, 1, 0, 0, 0, 0);
    }

    /**
     * Whether the storm is Mjolnir's: Mjolnir is held, and Stormbreaker is neither
     * held, bonded nor in flight.
     */
    public static boolean mjolnirsStorm(ServerPlayer who) {
        return StormArts.holds(who, Weapon.MJOLNIR)
                && !StormArts.holds(who, Weapon.STORMBREAKER)
                && StormLoyalty.bondId(who, Weapon.STORMBREAKER) == null
                && !ThrownStormbreaker.inFlightFor(who, Weapon.STORMBREAKER);
    }

    // --------------------------------------------------------------- Held hook

    private static void charge(ServerPlayer sp, boolean started) {
        UUID id = sp.getUUID();
        Charging c = CHARGING.get(id);

        if (c == null) {
            // A hold opens only with Mjolnir in hand, outside spectator mode, and never while a
            // hammer slam is winding up.
            if (!StormArts.holds(sp, Weapon.MJOLNIR) || sp.isSpectator() || HammerSlam.winding(sp)) return;
            c = new Charging();
            CHARGING.put(id, c);
            slow(sp, true);
            broadcastPose(sp, 1);
            ServerLevel level = sp.serverLevel();
            Vec3 head = hammerHead(sp, 1f, true);
            level.playSound(null, head.x, head.y, head.z, SoundEvents.LIGHTNING_BOLT_THUNDER,
                    SoundSource.PLAYERS, 0.9f, 0.5f);
            level.playSound(null, head.x, head.y, head.z, SoundEvents.PLAYER_ATTACK_SWEEP,
                    SoundSource.PLAYERS, 0.7f, 0.6f);
            level.playSound(null, head.x, head.y, head.z, ModSounds.LIGHTNING_CRACKLE.get(),
                    SoundSource.PLAYERS, 0.7f, 0.8f);
            // The gem state is synced as 0 even though the hold has just begun.
            ServerAbilities.sync(sp, GemAbility.MJOLNIR_CHARGE, 0);
        }
        // Run at most once per server tick.
        if (sp.server.getTickCount() == c.lastTick) return;
        c.lastTick = sp.server.getTickCount();
        // Stop as soon as the hammer has left the hand.
        if (!StormArts.holds(sp, Weapon.MJOLNIR)) {
            stop(sp);
            return;
        }
        // The counter starts from 1, so the first tick of the hold sees ticks == 1.
        c.ticks++;
        // Sprinting is cleared every tick so the player cannot sprint past the movement slow.
        sp.setSprinting(false);
        ServerLevel level = sp.serverLevel();
        Vec3 head = hammerHead(sp, 1f, true);
        int charge = raw(sp);
        boolean god = ThunderMoves.godMode(sp);
        int ceiling = god ? OVER_MAX : MAX;

        // Returns whether the harness move owns this tick's bolts.
        boolean taken = ThunderMoves.onHarness.tick(ThunderTier.of(sp), sp, c.ticks - 1);

        // This branch only runs once god mode is at full. Below MAX, god mode fills with the
        // normal bolts below, but up to OVER_MAX as its ceiling.
        if (god && charge >= MAX) {
            // Overcharge hold: the charge keeps climbing past full.
            if (charge < OVER_MAX && c.ticks % OVER_EVERY == 0) {
                int after = Math.min(OVER_MAX, charge + OVER_PER);
                set(sp, after);
                if (after >= OVER_MAX) sp.displayClientMessage(
                        Component.translatable("message.melmelix.storm_charge.overcharged_full")
                                .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD), true);
            }
            if (!taken && c.ticks >= GATHER && (c.ticks - GATHER) % STRIKE_EVERY == 0) {
                c.strikes++;
                // The big bolt is flagged when this step's increase reaches OVER_MAX. It uses the
                // charge read at the start of the tick, before any set above.
                strike(sp, head, charge + OVER_PER >= OVER_MAX && charge < OVER_MAX, c.strikes);
            }
            return;
        }
        if (taken) return;

        // Before GATHER, a few sparks appear every STRIKE_EVERY ticks, on ticks 3 and 6. No charge
        // is added.
        if (c.ticks < GATHER) {
            if (c.ticks % STRIKE_EVERY == 0) {
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, head.x, head.y, head.z,
                        3, 0.15, 0.15, 0.15, 0.08);
            }
            return;
        }

        int since = c.ticks - GATHER;
        boolean full = charge >= ceiling;
        // Counted from the end of the gather phase, so the first bolt lands exactly on tick
        // GATHER. After that, bolts come every 3 ticks while filling and every 14 ticks once full.
        if (full ? since % FULL_STRIKE_EVERY != 0 : since % STRIKE_EVERY != 0) return;

        c.strikes++;
        // From 0 the charge goes 6, 12, … 96, 100. That is 17 bolts, the last one clipped to MAX.
        int after = Math.min(ceiling, charge + (full ? 0 : PER_STRIKE));
        // Fires on the single bolt that crosses MAX. It stays false when the charge is already at
        // or above MAX.
        boolean justFilled = !full && after >= MAX && charge < MAX;
        // The bolt that fills the gauge is the big one.
        strike(sp, head, justFilled || (!full && after >= ceiling && god), c.strikes);
        // A bolt at full adds nothing and leaves the stored value untouched.
        if (!full) set(sp, after);
        if (justFilled) {
            sp.displayClientMessage(Component.translatable("message.melmelix.storm_charge.full")
                    .withStyle(ChatFormatting.AQUA), true);
        } else if (god && !full && after >= OVER_MAX) {
            sp.displayClientMessage(Component.translatable("message.melmelix.storm_charge.overcharged_full")
                    .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD), true);
        }
    }

    /** One bolt onto the hammer head: a seeded column from the sky, sounds and sparks. */
    private static void strike(ServerPlayer sp, Vec3 head, boolean justFilled, int strikes) {
        ServerLevel level = sp.serverLevel();
        Vec3 sky = head.add(0, CLOUD_HEIGHT, 0);
        // A ceiling within the cloud height stops the bolt at its face.
        HitResult over = level.clip(new ClipContext(head.add(0, 0.6, 0), sky,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, sp));
        double capY = over.getType() == HitResult.Type.MISS
                ? sky.y : Math.max(head.y + 0.8, over.getLocation().y - 0.05);
        long seed = level.random.nextLong();
        PacketDistributor.sendToPlayersNear(level, null, head.x, head.y, head.z, 96.0,
                new ChargeFxPayload(1, sp.getId(), head.x, capY, head.z,
                        justFilled ? 1.0f : 0.0f, seed, strikes, 0));

        float pitch = 1.15f + level.random.nextFloat() * 0.35f;
        level.playSound(null, head.x, head.y, head.z, SoundEvents.LIGHTNING_BOLT_IMPACT,
                SoundSource.PLAYERS, 0.75f, pitch);
        level.playSound(null, head.x, head.y, head.z, ModSounds.LIGHTNING_CRACKLE.get(),
                SoundSource.PLAYERS, 0.55f, 0.9f + strikes * 0.04f);
        // The heavier bolt sound plays on the 1st, 4th, 7th… bolt.
        if (strikes % 3 == 1) {
            level.playSound(null, head.x, head.y, head.z, ModSounds.STORM_BOLT.get(),
                    SoundSource.PLAYERS, 1.1f, 1.25f + level.random.nextFloat() * 0.2f);
        }
        // The static crawling over the metal.
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, head.x, head.y, head.z,
                10, 0.25, 0.25, 0.25, 0.35);
        ThunderSuitUp.recharge(sp, 0.03f);

        if (justFilled) {
            // The extra sky bolt is skipped under a roof, since it would fall through the ceiling.
            if (over.getType() == HitResult.Type.MISS) skyBolt(level, head, 40f, 0.45f, 2);
            level.playSound(null, head.x, head.y, head.z, SoundEvents.TRIDENT_THUNDER.value(),
                    SoundSource.PLAYERS, 1.4f, 1.1f);
            level.playSound(null, head.x, head.y, head.z, SoundEvents.BEACON_POWER_SELECT,
                    SoundSource.PLAYERS, 0.9f, 1.6f);
            level.sendParticles(ParticleTypes.FLASH, head.x, head.y, head.z, 1, 0, 0, 0, 0);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, head.x, head.y, head.z,
                    40, 0.5, 0.5, 0.5, 0.6);
        }
    }

    public static void stop(ServerPlayer sp) {
        // Does nothing if no hold is active, so calling it more than once is harmless.
        if (CHARGING.remove(sp.getUUID()) == null) return;
        // The harness move's end hook runs before the slow and the pose are cleared.
        ThunderMoves.onHarnessEnd.accept(sp);
        slow(sp, false);
        broadcastPose(sp, 0);
        sp.serverLevel().playSound(null, sp.getX(), sp.getY() + 1.0, sp.getZ(),
                ModSounds.LIGHTNING_CRACKLE.get(), SoundSource.PLAYERS, 0.4f, 0.7f);
        ServerAbilities.sync(sp, GemAbility.MJOLNIR_CHARGE, 0);
    }

    public static boolean charging(Player living) {
        return CHARGING.containsKey(living.getUUID());
    }

    // ------------------------------------------------------------- Presentation

    static void slow(LivingEntity living, boolean on) {
        AttributeInstance inst = living.getAttribute(Attributes.MOVEMENT_SPEED);
        if (inst == null) return;
        // The modifier is keyed by SLOW_ID and only added when absent, so repeated calls never
        // stack it. It is transient, so it is not saved with the player.
        if (on && !inst.hasModifier(SLOW_ID)) {
            // ADD_MULTIPLIED_TOTAL with -0.7 multiplies the final speed by 0.3.
            inst.addTransientModifier(new AttributeModifier(SLOW_ID, SLOW,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        } else if (!on && inst.hasModifier(SLOW_ID)) {
            inst.removeModifier(SLOW_ID);
        }
    }

    public static void broadcastPose(ServerPlayer sp, int pose) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(sp, ChargeFxPayload.pose(sp.getId(), pose));
    }

    // ------------------------------------------------------------------ Hammer

    /** The real Mjolnir, not the plain one. */
    public static boolean isMjolnir(ItemStack stack) {
        return stack.getItem() instanceof MjolnirItem && !MjolnirItem.plain(stack);
    }

    public static InteractionHand hammerHand(LivingEntity living) {
        // Main hand wins when both hands hold a real Mjolnir. The result is null when neither
        // does.
        return isMjolnir(living.getMainHandItem()) ? InteractionHand.MAIN_HAND
                : isMjolnir(living.getOffhandItem()) ? InteractionHand.OFF_HAND : null;
    }

    public static HumanoidArm hammerArm(LivingEntity living) {
        return hammerHand(living) == InteractionHand.OFF_HAND
                ? living.getMainArm().getOpposite() : living.getMainArm();
    }

    /** Estimated world position of the hammer's head. */
    public static Vec3 hammerHead(LivingEntity living, float partial, boolean raised) {
        Vec3 feet = living.getPosition(partial);
        float yaw = Mth.rotLerp(partial, living.yBodyRotO, living.yBodyRot) * Mth.DEG_TO_RAD;
        // This is the body's right-hand direction for the given yaw. It is flipped when the hammer
        // is on the left arm.
        Vec3 right = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw));
        if (hammerArm(living) != HumanoidArm.RIGHT) right = right.scale(-1);
        // Offsets scale with the body's height against a standard 1.8-tall player, so smaller
        // bodies get a proportionally closer hammer head.
        double s = living.getBbHeight() / 1.8;
        if (raised) {
            // Raised overhead.
            return feet.add(right.scale(0.38 * s)).add(0, living.getBbHeight() + 0.95 * s, 0);
        }
        // Held low at the hip, slightly ahead.
        Vec3 fwd = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        return feet.add(right.scale(0.38 * s)).add(fwd.scale(0.5)).add(0, 0.85 * s, 0);
    }

    // ------------------------------------------------------------------ Lifecycle

    /** A fully charged hammer in hand sparks, and now and then crackles, while not charging. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Runs every 10 ticks, and only on the server.
        if (!(event.getEntity() instanceof ServerPlayer sp) || sp.tickCount % 10 != 0) return;
        if (get(sp) >= MAX && !CHARGING.containsKey(sp.getUUID()) && hammerHand(sp) != null) {
            Vec3 head = hammerHead(sp, 1f, false);
            sp.serverLevel().sendParticles(ParticleTypes.ELECTRIC_SPARK, head.x, head.y + 0.3, head.z,
                    2, 0.15, 0.2, 0.15, 0.05);
            // The crackle plays on every fourth spark pass, which is every 40 ticks.
            if (sp.tickCount % 40 == 0) sp.serverLevel().playSound(null, head.x, head.y, head.z,
                    ModSounds.LIGHTNING_CRACKLE.get(), SoundSource.PLAYERS, 0.3f,
                    1.4f + sp.getRandom().nextFloat() * 0.3f);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            // Overcharge survives logout only in god mode. Everyone else comes back capped at MAX.
            if (!ThunderMoves.godMode(sp)) clearOvercharge(sp);
            sync(sp);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            // The hold is dropped without stop, so no end hook, pose or sound runs for the old
            // body.
            CHARGING.remove(sp.getUUID());
            // Refresh the client mirror for the new body.
            sync(sp);
        }
    }

    /** A dimension change releases the hold and resyncs the gauge. */
    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            stop(sp);
            sync(sp);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Nothing is synced, since the player is leaving.
        if (CHARGING.remove(event.getEntity().getUUID()) != null) slow(event.getEntity(), false);
    }

    /** The singleplayer server is reused across worlds — a held charge must not leak into the next one. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        CHARGING.clear();
    }

}
