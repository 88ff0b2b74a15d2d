package com.melmelix.storm.godmode;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.registry.ModSounds;
import com.melmelix.storm.Electric;
import com.melmelix.storm.LightningMode;
import com.melmelix.storm.MjolnirItem;
import com.melmelix.storm.StormArts;
import com.melmelix.storm.StormFxPayload;
import com.melmelix.storm.StormbreakerItem;
import com.melmelix.storm.Weapon;
import com.melmelix.storm.charge.BreakerMoves;
import com.melmelix.storm.charge.MjolnirBusy;
import com.melmelix.storm.charge.StormCharge;
import com.melmelix.storm.charge.ThunderMoves;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * God mode for Mjolnir and Stormbreaker: a rising call that ends in a shockwave, then a timed
 * transformation followed by a cooldown per weapon.
 */
@EventBusSubscriber(modid = "melmelix")
public final class GodOfThunder {

    /** Ability key used with {@link ServerAbilities}, per weapon. */
    public static GemAbility ability(Weapon w) {
        return w == Weapon.STORMBREAKER ? GemAbility.STORMBREAKER_GOD : GemAbility.GOD_OF_THUNDER;
    }

    /**
     * Each weapon gets its own key, so ending Mjolnir god mode locks only Mjolnir and the
     * Stormbreaker one can still be started.
     */
    private static String lockKey(java.util.UUID id, Weapon w) { return id + ":" + w.name(); }

    private GodOfThunder() {}

    // ===================================================================================
    // Tuning
    // ===================================================================================

    /** Ticks of the rising call before the arrival. */
    public static final int ACTIVATE = 40;
    /** Blocks the body rises during the call. */
    public static final double LIFT = 2.2;
    /** Call ticks at which a bolt strikes. */

    public static final int[] CALL_BOLTS = { 8, 15, 21, 26, 30, 33, 36 };
    /** Length in ticks: 1 min at no mastery, 3 min at full mastery. */
    public static final int DURATION = 1200;
    public static final int DURATION_MAX = 3600;

    /** Cooldown in ticks: 90 s at no mastery, 30 s at full mastery. */
    public static final int COOLDOWN = 1800;
    public static final int COOLDOWN_MIN = 600;
    public static final int HEALTH = 800;
    public static final int STORM_HEALTH = 2000;

    /** Radius in blocks of the arrival shockwave. */

    public static final double BURST_RADIUS = 14.0;
    /** Range in blocks of the arrival's screen shake. */
    public static final double SHAKE_RANGE = 60.0;
    /** Base arrival damage at the centre. */
    public static final float BURST_DAMAGE = 9f;
    /** Attribute modifier ids. */
    private static final ResourceLocation HEALTH_ID = MelmeLixMod.id("god_of_thunder_health");
    private static final ResourceLocation STEADY_ID = MelmeLixMod.id("god_of_thunder_steady");
    /** Movement speed bonus while in god mode, added as a multiple of the base speed. */
    public static final ResourceLocation SPEED_ID = MelmeLixMod.id("god_of_thunder_speed");
    public static final double SPEED_BOOST = 1.0;
    public static final double FLIGHT_SPEED = 2.0;

    // ===================================================================================
    // State
    // ===================================================================================

    private static final class God {
        final Weapon weapon;
        int left;
        int age;
        /** Y where the call was made; the call's rise is measured from it. */
        double groundY;
        /** Last overcharge broadcast, so the state is resent only when it changes. */
        int lastOver = -1;

        God(Weapon weapon, int left, double groundY) { this.weapon = weapon; this.left = left; this.groundY = groundY; }
    }

    /**
     * ACTIVE and LOCKED are read and written from server events and ticks; the client reads only
     * the CLIENT_ sets.
     */
    private static final Map<java.util.UUID, God> ACTIVE = new HashMap<>();
    /** Absolute server tick until which a player may not activate again, per player AND weapon. */
    private static final Map<String, Integer> LOCKED = new HashMap<>();

    /** Client view of who is in god mode and which of them hold the Stormbreaker one. */
    public static final Set<Integer> CLIENT_ON = ConcurrentHashMap.newKeySet();
    public static final Set<Integer> CLIENT_STORM = ConcurrentHashMap.newKeySet();

    // ===================================================================================
    // Wiring
    // ===================================================================================
    public static void register() {
        for (Weapon w : new Weapon[] { Weapon.MJOLNIR, Weapon.STORMBREAKER }) {
            ServerAbilities.register(ability(w), new AbilityHandler() {
                @Override public boolean press(ServerPlayer player) { return toggle(player, w); }
                @Override public int state(ServerPlayer player) {
                    God g = ACTIVE.get(player.getUUID());
                    // Reports 0 when off or when the mode rides the other weapon. While on it
                    // never reports below 1, and an unbounded run (left -1) reports 1, so callers
                    // can always treat any value above 0 as on.
                    return g != null && g.weapon == w ? (g.left < 0 ? 1 : Math.max(1, g.left)) : 0;
                }
            });
        }

        ThunderMoves.setGodMode(GodOfThunder::active);
        BreakerMoves.setGodMode(GodOfThunder::stormGod);
        StormGod.install();
        // While the call plays out, the charge moves stand down.
        MjolnirBusy.add(GodOfThunder::calling);
        GodMoves.install();
    }

    /** Mjolnir god mode is on. */
    public static boolean active(Player player) { return on(player, Weapon.MJOLNIR); }

    /** Stormbreaker god mode is on. */
    public static boolean stormGod(Player player) { return on(player, Weapon.STORMBREAKER); }

    private static boolean on(Player player, Weapon w) {
        if (player == null) return false;
        // Clients read the synced sets; the server reads ACTIVE.
        if (player.level().isClientSide) return CLIENT_ON.contains(player.getId())
                && CLIENT_STORM.contains(player.getId()) == (w == Weapon.STORMBREAKER);
        God g = ACTIVE.get(player.getUUID());
        return g != null && g.weapon == w;
    }

    /** Which weapon the god mode rides, or null when off. */
    public static Weapon weapon(Player player) {
        God g = ACTIVE.get(player.getUUID());
        return g == null ? null : g.weapon;
    }

    /** Still within the rising call. */
    public static boolean calling(Player player) {
        God g = ACTIVE.get(player.getUUID());
        return g != null && g.age < ACTIVATE;
    }

    /** Weapon mastery clamped to 0..1; it lengthens the mode and shortens the cooldown. */
    private static float mastery(Player player, Weapon w) {
        return player == null ? 0f : net.minecraft.util.Mth.clamp(
                com.melmelix.storm.mastery.WeaponMastery.level(player, w), 0f, 1f);
    }

    /** How long the mode runs, 1..3 min by mastery. 0 means unbounded, as in Creative. */
    public static int duration(Player player) { return duration(player, Weapon.MJOLNIR); }

    public static int duration(Player player, Weapon w) {
        if (player != null && player.isCreative()) return 0;
        // At mastery 0.5 this gives 1200 + round(2400 * 0.5) = 2400 ticks, or 2 minutes.
        return DURATION + Math.round((DURATION_MAX - DURATION) * mastery(player, w));
    }

    /** The lock after the mode ends, 90..30 s by mastery. */
    public static int cooldown(Player player, Weapon w) {
        // At mastery 0.5 this gives 1800 - round(1200 * 0.5) = 1200 ticks, or 60 seconds.
        return COOLDOWN - Math.round((COOLDOWN - COOLDOWN_MIN) * mastery(player, w));
    }

    /** Holding the weapon, or a thrown Stormbreaker of this weapon is in flight. */
    private static boolean wields(ServerPlayer player, Weapon w) {
        return StormArts.holds(player, w) || com.melmelix.storm.ThrownStormbreaker.inFlightFor(player, w);
    }

    // ===================================================================================
    // State sync
    // ===================================================================================

    /** State packet: value 0 is off, above 0 is on (1 plus the overcharge). */
    private static GodFxPayload state(ServerPlayer player, float value, Weapon w) {
        return new GodFxPayload(0, player.getId(), 0, 0, 0, value, 0L,
                w == Weapon.STORMBREAKER ? 1 : 0);
    }

    // ===================================================================================
    // Toggle
    // ===================================================================================

    /** Pressing while active ends the mode; pressing the other weapon's ability switches to it. */
    static boolean toggle(ServerPlayer player, Weapon w) {
        God was = ACTIVE.get(player.getUUID());
        // Any running mode is stopped first, which also starts its cooldown. Pressing the same
        // weapon only turns it off, while pressing the other weapon goes on to try starting that
        // one.
        if (was != null) {
            stop(player, "message.melmelix.god_of_thunder.off");
            if (was.weapon == w) return false;
        }
        // LOCKED stores an absolute server tick, so the remaining lock is that tick minus now; a
        // missing entry gives 0 minus now, which is never positive, so a weapon that was never
        // locked passes.
        int left = LOCKED.getOrDefault(lockKey(player.getUUID(), w), 0) - player.server.getTickCount();
        if (left > 0 && !player.isCreative()) { // Creative skips the cooldown
            ServerAbilities.startPenaltyCooldown(player, ability(w), left);
            return false;
        }
        if (!(wields(player, w)) || player.isSpectator()) return false;
        // Mjolnir needs a full storm charge; the Stormbreaker does not.
        if (w == Weapon.MJOLNIR && StormCharge.raw(player) < 100) {
            StormCharge.refuse(player, 100);
            return false;
        }
        // The Stormbreaker's lightning mode is turned off for the god mode.
        if (w == Weapon.STORMBREAKER && LightningMode.isOn(player)) LightningMode.stop(player);

        ServerLevel level = player.serverLevel();
        int lasts = duration(player, w);
        // A duration of 0 (Creative) is stored as -1, which the tick treats as never running out.
        ACTIVE.put(player.getUUID(), new God(w, lasts <= 0 ? -1 : lasts, player.getY()));

        broadcast(player, state(player, 1f, w));
        broadcast(player, GodFxPayload.of(1, player.getId(), ACTIVATE)); // call effect
        steady(player, true);

        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 2.5f, 0.5f);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.2f, 0.6f);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ELYTRA_FLYING, SoundSource.PLAYERS, 0.6f, 0.6f);

        player.displayClientMessage(Component.translatable("message.melmelix.god_of_thunder.on")
                .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD), true);
        ServerAbilities.sync(player, ability(w), 0);
        return true;
    }

    /** Ends the mode and starts the cooldown. */
    public static void stop(ServerPlayer player) {
        stop(player, "message.melmelix.god_of_thunder.off");
    }

    private static void stop(ServerPlayer player, String message) {
        // Removal comes first, so a second stop, for example death followed by the tick, finds
        // nothing and returns.
        God g = ACTIVE.remove(player.getUUID());
        if (g == null) return;
        Weapon w = g.weapon;

        health(player, false);
        steady(player, false);
        charged(player, false);
        GodMoves.harnessEnd(player);
        StormCharge.clearOvercharge(player);
        broadcast(player, state(player, 0f, w));

        player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.9f, 0.7f);

        if (message != null)
            player.displayClientMessage(Component.translatable(message), true);
        // Creative gets no cooldown.
        if (player.isCreative()) {
            ServerAbilities.sync(player, ability(w), 0);
            return;
        }
        // Locked until an absolute server tick.
        int ticks = ServerAbilities.scaledCooldown(player, ability(w), cooldown(player, w));
        // The lock is kept as an absolute tick, so it runs out even while the player is offline or
        // holding something else.
        LOCKED.put(lockKey(player.getUUID(), w), player.server.getTickCount() + ticks);
        ServerAbilities.startPenaltyCooldown(player, ability(w), ticks);
    }

    // ===================================================================================
    // Tick
    // ===================================================================================

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        God g = ACTIVE.get(player.getUUID());
        if (g == null) return;
        Weapon w = g.weapon;
        // Ends when dead, no longer wielding, or holding the weapon without its granted ability
        // once the call is over.
        if (!player.isAlive() || !wields(player, w)
                || (StormArts.holds(player, w) && !com.melmelix.ability.HeldAbilities.grants(player, ability(w))
                    && g.age >= ACTIVATE)) {
            stop(player, "message.melmelix.god_of_thunder.off");
            return;
        }
        // Age advances only after the end checks, so the tick that stops the mode does not count.
        g.age++;

        // Ticks 1..ACTIVATE are the call, and tick ACTIVATE triggers the arrival. The countdown of
        // left starts only after that, so the full duration runs after the arrival.
        if (g.age <= ACTIVATE) {
            calling(player, g);
        } else if (g.left >= 0 && player.isCreative()) {
            g.left = -1;
        } else if (g.left >= 0 && --g.left <= 0) {
            stop(player, "message.melmelix.god_of_thunder.expired");
            return;
        }
        // Mjolnir's storm charge is held at full for the whole mode.
        if (w == Weapon.MJOLNIR && StormCharge.raw(player) < 100) StormCharge.set(player, 100);
        // No hunger while in god mode.
        player.getFoodData().setFoodLevel(20);
        player.getFoodData().setSaturation(20f);
        // Attributes and the CHARGED flag are reapplied every 10 ticks, so anything that strips
        // them mid-run is restored within half a second.
        if (player.tickCount % 10 == 0) {
            health(player, true);
            steady(player, true);
            charged(player, true);      // keep the held weapon charged
            // Only Mjolnir carries overcharge.
            int over = w == Weapon.MJOLNIR ? StormCharge.over(player) : 100;
            // The state packet is resent only when the value changes. lastOver starts at -1, so
            // the first pass always sends.
            if (over != g.lastOver) {
                g.lastOver = over;
                broadcast(player, state(player, 1f + over / 100f, w));
            }
        }
        if (player.tickCount % 20 == 0) ServerAbilities.sync(player, ability(w), 0);
        // Ambient crackle and occasional thunder.
        if (g.age > ACTIVATE && player.tickCount % 30 == 0) {
            ServerLevel level = player.serverLevel();
            level.playSound(null, player.getX(), player.getY() + 1.0, player.getZ(),
                    ModSounds.LIGHTNING_CRACKLE.get(), SoundSource.PLAYERS, 0.5f, 0.8f + player.getRandom().nextFloat() * 0.3f);
            if (player.getRandom().nextInt(4) == 0) {
                level.playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.WEATHER, 0.6f, 0.5f + player.getRandom().nextFloat() * 0.2f);
            }
        }
    }

    // ===================================================================================
    // The call — velocity writes + the arrival
    // ===================================================================================

    private static void calling(ServerPlayer player, God g) {
        ServerLevel level = player.serverLevel();
        int t = g.age;

        // Eased rise to LIFT above where the call was made, a hold, then a short descent before
        // the arrival; the velocity chases the target height each tick.
        double want = t < 16 ? g.groundY + LIFT * smooth(t / 16.0) : g.groundY + LIFT;
        // From tick 37 to 40 the target drops linearly back to the ground: t 38 gives 2.2 * 2 / 4
        // = 1.1, and t 40 gives 0.
        if (t > 36) want = g.groundY + LIFT * (ACTIVATE - t) / 4.0;
        // Half the height gap is applied per tick, capped at 0.4 down and 0.5 up, so the body
        // closes in without overshooting hard.
        double vy = net.minecraft.util.Mth.clamp((want - player.getY()) * 0.5, -0.4, 0.5);
        player.setDeltaMovement(0, vy, 0);
        // hurtMarked makes the server push this velocity to the client. fallDistance is reset so
        // the descent does no fall damage.
        player.hurtMarked = true;
        player.fallDistance = 0;

        // Bolts strike near the hammer head at the call ticks.
        for (int b : CALL_BOLTS) {
            if (t == b) {
                Vec3 head = StormCharge.hammerHead(player, 1.0f, true);
                // The bolt falls from the sky or from just under a roof, and lands within 3 blocks
                // of the hammer head on each side.
                double top = skyTop(level, head, 34.0);
                broadcastNear(level, head, new GodFxPayload(
                        2, player.getId(),
                        head.x + (level.random.nextDouble() - 0.5) * 6.0, top,
                        head.z + (level.random.nextDouble() - 0.5) * 6.0,
                        0.5f + 0.5f * t / ACTIVATE, level.random.nextLong(), 0));
                level.playSound(null, head.x, head.y, head.z,
                        SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 1.4f, 0.8f + level.random.nextFloat() * 0.3f);
                level.playSound(null, head.x, head.y, head.z,
                        ModSounds.STORM_BOLT.get(), SoundSource.PLAYERS, 1.6f, 0.9f + 0.03f * t / 4.0f);
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, head.x, head.y, head.z, 14, 0.3, 0.3, 0.3, 0.4);
                ScreenFx.shake(player, 4, 0.25f);
            }
        }

        if (t == ACTIVATE - 6) {
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.4f, 0.5f);
        }
        // The arrival runs exactly once, on the last call tick.
        if (t == ACTIVATE) arrive(player);
    }

    /** End of the call: shockwave, stun and effects around the wielder. */
    private static void arrive(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 at = player.position();
        health(player, true);
        GodMoves.blueBolt(level, at, 1.0f, 40.0);

        // Damage and knockback fall off with distance; the Stormbreaker hits harder.
        God g = ACTIVE.get(player.getUUID());
        float might = StormbreakerItem.artMight(player,
                g == null ? Weapon.MJOLNIR : g.weapon) * (g != null && g.weapon == Weapon.STORMBREAKER ? 1.5f : 1f);
        for (LivingEntity e : StormArts.living(level,
                new net.minecraft.world.phys.AABB(at, at).inflate(BURST_RADIUS, 3, BURST_RADIUS))) {
            if (e == player || StormArts.spared(player, e)) continue;
            Vec3 d = e.position().subtract(at);
            // Distance is horizontal only. The box is 3 blocks tall each way, so height limits the
            // hit zone separately.
            double dist = Math.sqrt(d.x * d.x + d.z * d.z);
            if (dist > BURST_RADIUS) continue;
            // Falloff runs from full at the centre to half at the edge: at 7 blocks f is 0.75, and
            // at 14 blocks it is 0.5.
            float f = (float) (1 - 0.5 * dist / BURST_RADIUS);
            // Clearing the hurt cooldown lets the shockwave land even on a target struck a moment
            // earlier.
            e.invulnerableTime = 0;
            Electric.hurt(e, StormArts.lightning(player), BURST_DAMAGE * might * f);
            // A target at the exact centre has no direction, so it is knocked along the wielder's
            // look instead.
            StormArts.knock(e, dist < 1.0E-3 ? player.getLookAngle() : new Vec3(d.x, 0, d.z),
                    1.6 * f, 0.5 * f);
            ThunderStun.stun(e, 10);
        }

        broadcastNear(level, at, new GodFxPayload(4, player.getId(),
                at.x, at.y + 0.1, at.z, (float) BURST_RADIUS, level.random.nextLong(), 1));
        StormArts.send(level, at, StormFxPayload.at(5, 1, at.x, at.y, at.z, 0, 0, 0, 4.5f));
        level.sendParticles(ParticleTypes.FLASH, at.x, at.y + 1.0, at.z, 1, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y + 1.0, at.z, 80, 1.2, 1.0, 1.2, 0.8);
        for (int i = 0; i < 40; i++) { // a ring of smoke thrown outwards
            double a = i * Mth.TWO_PI / 40f;
            level.sendParticles(ParticleTypes.CLOUD, at.x + Math.cos(a), at.y + 0.2, at.z + Math.sin(a),
                    0, Math.cos(a) * 0.7, 0.03, Math.sin(a) * 0.7, 1.0);
        }
        level.playSound(null, at.x, at.y, at.z, SoundEvents.TRIDENT_THUNDER.value(), SoundSource.PLAYERS, 3.0f, 0.8f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 3.0f, 0.6f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 1.2f, 1.4f);
        level.playSound(null, at.x, at.y, at.z, ModSounds.STORM_BOLT.get(), SoundSource.PLAYERS, 3.0f, 0.7f);
        // Nearby players feel the shock, weaker with distance.
        for (ServerPlayer near : level.players()) {
            double d = near.position().distanceTo(at);
            // Shake strength goes from 1.0 at the centre down to 0.25 at SHAKE_RANGE; at 30 blocks
            // it is 0.625.
            if (d <= SHAKE_RANGE) ScreenFx.shake(near, 16, 1.0f * (float) (0.25 + 0.75 * (1.0 - d / SHAKE_RANGE)));
        }

        // A second of slow falling after the arrival.
        player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 20, 0, false, false, false));
    }

    /** Ease 0..1 → 0..1 with zero slope at both ends. */
    private static double smooth(double k) {
        k = net.minecraft.util.Mth.clamp(k, 0, 1);
        return k * k * (3 - 2 * k);
    }

    /**
     * Height a bolt called at {@code at} falls from: {@code up} blocks above it in the open,
     * or just under the roof when something blocks the sky above.
     */
    static double skyTop(ServerLevel level, Vec3 at, double up) {
        int sky = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
                Mth.floor(at.x), Mth.floor(at.z));
        // A bolt drops below the roof only when the sky is blocked more than a block above. It
        // never starts lower than 1.5 above the point. With at.y 64, sky 70 and up 34 it starts at
        // 69.9.
        if (sky > at.y + 1.0)
            return Math.max(at.y + 1.5, Math.min(at.y + up, sky - 0.1));
        return at.y + up;
    }

    // ===================================================================================
    // Wielder attributes
    // ===================================================================================

    /** Max-health modifier; no bonus is granted, so this only clears a leftover one. */
    private static void health(ServerPlayer player, boolean on) {
        net.minecraft.world.entity.ai.attributes.AttributeInstance max =
                player.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH);
        if (max == null) return;
        // want is fixed at 0, so this only ever removes an existing HEALTH_ID modifier and clamps
        // health down to the new maximum.
        int want = 0;
        net.minecraft.world.entity.ai.attributes.AttributeModifier now = max.getModifier(HEALTH_ID);
        int had = now == null ? 0 : (int) now.amount();
        if (had == want) return;
        max.removeModifier(HEALTH_ID);
        if (want > 0) {
            max.addTransientModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                    HEALTH_ID, want, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE));
            if (had == 0) player.heal(want); // raising the ceiling heals the difference
        }
        if (player.getHealth() > player.getMaxHealth()) player.setHealth(player.getMaxHealth());
    }

    /**
     * Sets the CHARGED component on the held god-mode weapon; turning off also clears it from
     * any held Stormbreaker.
     */
    private static void charged(ServerPlayer player, boolean on) {
        for (var stack : new net.minecraft.world.item.ItemStack[] {
                player.getMainHandItem(), player.getOffhandItem() }) {
            // In stop, the entry is removed before this runs, so ours falls back to the Mjolnir
            // test. The extra Stormbreaker branch below is what clears that weapon.
            God g = ACTIVE.get(player.getUUID());
            boolean ours = g != null && g.weapon == Weapon.STORMBREAKER
                    ? stack.getItem() instanceof StormbreakerItem && !(stack.getItem() instanceof MjolnirItem)
                    : StormCharge.isMjolnir(stack);
            // Turning on touches only the god-mode weapon. Turning off also clears any
            // Stormbreaker in hand, whichever weapon the mode rode.
            if (!ours) { if (on || !(stack.getItem() instanceof StormbreakerItem)) continue; }
            boolean is = java.lang.Boolean.TRUE.equals(
                    stack.get(com.melmelix.registry.ModComponents.CHARGED.get()));
            if (on && !is) stack.set(com.melmelix.registry.ModComponents.CHARGED.get(), true);
            else if (!on && is) stack.remove(com.melmelix.registry.ModComponents.CHARGED.get());
        }
    }

    /** Speed bonus and knockback resistance while in god mode. */
    private static void steady(ServerPlayer player, boolean on) {
        net.minecraft.world.entity.ai.attributes.AttributeInstance speed =
                player.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            // The has-modifier checks make repeated calls every 10 ticks idempotent; adding an id
            // that is already present is avoided.
            if (on && !speed.hasModifier(SPEED_ID))
                speed.addTransientModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                        SPEED_ID, SPEED_BOOST, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
            else if (!on && speed.hasModifier(SPEED_ID)) speed.removeModifier(SPEED_ID);
        }
        net.minecraft.world.entity.ai.attributes.AttributeInstance kb =
                player.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.KNOCKBACK_RESISTANCE);
        if (kb == null) return;
        if (on && !kb.hasModifier(STEADY_ID))
            kb.addTransientModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                    STEADY_ID, 0.6, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE));
        else if (!on && kb.hasModifier(STEADY_ID)) kb.removeModifier(STEADY_ID);
    }

    // ===================================================================================
    // Broadcast
    // ===================================================================================

    static void broadcast(ServerPlayer player, GodFxPayload p) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, p);
    }

    static void broadcastNear(ServerLevel level, Vec3 at, GodFxPayload p) {
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, 128.0, p);
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getTarget() instanceof ServerPlayer target && ACTIVE.containsKey(target.getUUID())
                && event.getEntity() instanceof ServerPlayer tracker) {
            // A player who starts tracking a god-mode wielder is told its state directly, because
            // the state broadcast only reaches those already tracking.
            PacketDistributor.sendToPlayer(tracker, state(target, 1f, ACTIVE.get(target.getUUID()).weapon));
        }
    }

    /** Death ends the mode without a message. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Passing a null message stops the mode without showing anything.
        if (event.getEntity() instanceof ServerPlayer player) stop(player, null);
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // A dimension change ends the mode and starts its cooldown.
        if (event.getEntity() instanceof ServerPlayer player)
            stop(player, "message.melmelix.god_of_thunder.off");
    }

    /** Logout ends the mode quietly but still locks the weapon for its cooldown. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (ACTIVE.containsKey(player.getUUID())) {
            // Logout tears down the effects directly, without the message, sound, or packets that
            // stop sends.
            Weapon w = ACTIVE.remove(player.getUUID()).weapon;
            charged(player, false);
            health(player, false);
            steady(player, false);
            StormCharge.clearOvercharge(player);
            LOCKED.put(lockKey(player.getUUID(), w),
                    player.server.getTickCount() + ServerAbilities.scaledCooldown(player, ability(w), cooldown(player, w)));
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Both maps live in static fields, so they are cleared here to avoid carrying state into
        // the next server started in the same process.
        ACTIVE.clear();
        LOCKED.clear();
    }
}
