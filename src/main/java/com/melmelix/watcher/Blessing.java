package com.melmelix.watcher;

import com.melmelix.MelmeLixMod;
import com.melmelix.flashback.Flashback;
import com.melmelix.flashback.FlashbackLayout;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The Watcher's blessing: max HP (+20), attack (+35%), armour and toughness (8/4), knockback resistance
 * and +10% movement — plus {@link #DAMAGE_TAKEN} damage taken, {@link #REGEN} health per slow self-heal,
 * no fall damage, and a full food bar where the blessing belongs.
 *
 * <p>Implemented as a hidden, never-expiring mob effect. Players only. The blessing survives only in
 * the Watcher's realm and the dead Earth, or while {@link WatcherStory#carrying} holds; elsewhere it is
 * removed, also at login.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Blessing {
    private Blessing() {
    }

    /** Incoming-damage multiplier while blessed (−37%). */
    public static final float DAMAGE_TAKEN = 0.63F;
    /** Health restored per self-heal while blessed. */
    public static final float REGEN = 1.1F;

    /** Last tick each blessed player was hurt — the regen only runs while nothing is hurting us. */
    private static final Map<UUID, Integer> LAST_HURT = new ConcurrentHashMap<>();

    /** The hidden, never-expiring effect itself, carrying the attribute modifiers. */
    public static final class Effect extends MobEffect {
        public Effect() {
            super(MobEffectCategory.BENEFICIAL, 0x8FC8FF);
            // MAX_HEALTH and armour add flat values; attack and speed use ADD_MULTIPLIED_TOTAL, so
            // 0.35 and 0.10 scale the final total by 1.35 and 1.10.
            addAttributeModifier(Attributes.MAX_HEALTH, MelmeLixMod.id("watcher_blessing_health"),
                    20.0D, AttributeModifier.Operation.ADD_VALUE);
            addAttributeModifier(Attributes.ATTACK_DAMAGE, MelmeLixMod.id("watcher_blessing_attack"),
                    0.35D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            addAttributeModifier(Attributes.ARMOR, MelmeLixMod.id("watcher_blessing_armor"),
                    8.0D, AttributeModifier.Operation.ADD_VALUE);
            addAttributeModifier(Attributes.ARMOR_TOUGHNESS, MelmeLixMod.id("watcher_blessing_toughness"),
                    4.0D, AttributeModifier.Operation.ADD_VALUE);
            addAttributeModifier(Attributes.KNOCKBACK_RESISTANCE, MelmeLixMod.id("watcher_blessing_knockback"),
                    0.4D, AttributeModifier.Operation.ADD_VALUE);
            addAttributeModifier(Attributes.MOVEMENT_SPEED, MelmeLixMod.id("watcher_blessing_speed"),
                    0.10D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        }
    }

    public static boolean has(Player p) {
        return p != null && p.hasEffect(WatcherRegistry.BLESSING);
    }

    /** Grant the blessing: full bars, full hearts, the hidden effect, and the client told. */
    public static void grant(ServerPlayer p) {
        if (p == null) {
            return;
        }
        // Infinite duration, amplifier 0, ambient, no particles, with an icon; the aura below
        // comes from onTick.
        p.addEffect(new MobEffectInstance(WatcherRegistry.BLESSING, MobEffectInstance.INFINITE_DURATION,
                0, true, false, true));
        // The max health read here already includes the +20 from the effect just added.
        p.setHealth(p.getMaxHealth());
        p.getFoodData().setFoodLevel(20);
        p.getFoodData().setSaturation(10.0F);
        // A fresh grant starts with no hurt time, so the regen is not held back.
        LAST_HURT.remove(p.getUUID());
        WatcherNet.sync(p);
    }

    /** Take the blessing back: health clamps to the new maximum. */
    public static void remove(ServerPlayer p) {
        // After removing the effect the maximum drops by 20, so health above it is clamped.
        if (p != null && has(p)) {
            p.removeEffect(WatcherRegistry.BLESSING);
            p.setHealth(Math.min(p.getHealth(), p.getMaxHealth()));
            WatcherNet.sync(p);
        }
        // The hurt time is dropped even when the player was not blessed, so the map does not keep
        // stale entries.
        if (p != null) {
            LAST_HURT.remove(p.getUUID());
        }
    }

    /** Where the blessing survives: the Watcher's realm and the dead Earth of the flashback level. */
    static boolean allowedHere(ServerPlayer p) {
        if (!Flashback.isLevel(p.level())) {
            return false;
        }
        // Position is floored to block coordinates before the area lookup.
        FlashbackLayout.Area area = FlashbackLayout.areaAt(Mth.floor(p.getX()), Mth.floor(p.getZ()));
        return area == FlashbackLayout.Area.WATCHER_REALM || area == FlashbackLayout.Area.DEAD_EARTH;
    }

    /** Priority LOW: the flat ×{@link #DAMAGE_TAKEN}, and the hurt time noted for the regen. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onIncoming(LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && has(p)) {
            // LOW priority runs after normal-priority handlers, so this multiplies whatever they
            // set; 10 damage becomes 6.3.
            event.setAmount(event.getAmount() * DAMAGE_TAKEN);
            // Uses the player's own tickCount, the same clock onTick compares against.
            LAST_HURT.put(p.getUUID(), p.tickCount);
        }
    }

    /** No fall damage while blessed. */
    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        if (event.getEntity() instanceof Player p && has(p)) {
            // Zero distance and a zero multiplier both leave no fall damage.
            event.setDistance(0.0F);
            event.setDamageMultiplier(0.0F);
        }
    }

    /**
     * The out-of-place release, the slow regeneration, the food bar and the aura. The regen heals
     * {@link #REGEN} every two seconds, but only once the player has not been hurt for four seconds.
     */
    @SubscribeEvent
    public static void onTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !has(p)) {
            return;
        }
        // Checked once a second; carrying a story item keeps the blessing outside the allowed
        // areas.
        if (p.tickCount % 20 == 3 && !allowedHere(p) && !WatcherStory.carrying(p)) {
            remove(p);
            return;
        }
        Integer hurt = LAST_HURT.get(p.getUUID());
        // Every 40 ticks (two seconds), if more than 80 ticks (four seconds) have passed since the
        // last hurt; a player never hurt always qualifies.
        if (p.tickCount % 40 == 0 && (hurt == null || p.tickCount - hurt > 80) && p.getHealth() < p.getMaxHealth()) {
            p.heal(REGEN);
        }
        // A full food bar and no exhaustion where the blessing belongs.
        if (p.tickCount % 10 == 5 && allowedHere(p)) {
            FoodData food = p.getFoodData();
            food.setFoodLevel(20);
            food.setSaturation(20F);
            food.setExhaustion(0F);
        }
        // The aura: a light swirl of particles about the body.
        if (p.tickCount % 6 == 0) {
            // A random angle around a 0.55-block circle and a height 0.2 to 1.9 blocks up.
            double angle = p.getRandom().nextDouble() * Math.PI * 2.0D;
            p.serverLevel().sendParticles(ParticleTypes.END_ROD,
                    p.getX() + Math.cos(angle) * 0.55D,
                    p.getY() + 0.2D + p.getRandom().nextDouble() * 1.7D,
                    p.getZ() + Math.sin(angle) * 0.55D,
                    1, 0.0D, 0.02D, 0.0D, 0.005D);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Unlike onTick, login ignores carrying and removes the blessing whenever the player is
        // outside the allowed areas.
        if (event.getEntity() instanceof ServerPlayer p && has(p) && !allowedHere(p)) {
            remove(p);
        }
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // Hurt times hold tickCount values, which mean nothing after a restart.
        LAST_HURT.clear();
    }
}
