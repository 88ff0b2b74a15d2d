/*
 * Marks the hostiles around a server player for a fixed time and boosts that player's melee and
 * thrown-shield hits on those marks. Pressing the registered ability calls use, which scans a
 * sphere and stores the marked entity ids with an expiry tick in FOCUS, keyed by player UUID. The
 * damage handler checks marked on each player-caused hit and scales the amount while removing
 * armour reduction. Post-tick and logout handlers drop expired or departed entries.
 */
package com.melmelix.serum.moves.agility;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.power.PowerBlast;
import com.melmelix.serum.anim.SoldierAnims;
import com.melmelix.serum.anim.SoldierMove;
import com.melmelix.serum.mastery.SerumMastery;
import com.melmelix.serum.mastery.SerumUnlock;
import com.melmelix.storm.StormArts;
import com.melmelix.vibranium.ThrownVibraniumShield;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Marks every hostile in range at once; melee or thrown-shield strikes against a marked target deal extra damage
 * and ignore armour while the marks last. */
@EventBusSubscriber(modid = "melmelix")
public final class TacticalFocus {
    private TacticalFocus() {}

    /** Scan radius. */
    public static final double RADIUS = 24.0;

    /** How long the marks last. */
    public static final int TICKS = 160;            // 8 seconds

    /** Length of the focus animation. */
    public static final int ANIM_TICKS = 18;

    /** Damage multiplier on marked targets. */
    public static final float CRIT = 1.5F;

    /**
     * Second multiplier applied together with CRIT: a marked hit is scaled by 1.5 × 1.25 = 1.875.
     */
    public static final float BONUS = 1.25F;

    /**
     * Holds the expiry tick and a set of runtime entity ids, so marks match by getId and are
     * checked against the player's own level time.
     */
    private record Focus(long until, Set<Integer> marked) {}
    private static final Map<UUID, Focus> FOCUS = new HashMap<>();

    static void register() {
        ServerAbilities.register(GemAbility.SERUM_TACTICAL_FOCUS, new AbilityHandler() {
            @Override public boolean press(ServerPlayer player) { return TacticalFocus.use(player); }
            // The state is 1 while the marks last, otherwise 0.
            @Override public int state(ServerPlayer player) { return TacticalFocus.active(player) ? 1 : 0; }
        });
    }

    public static boolean active(Player p) {
        Focus f = FOCUS.get(p.getUUID());
        // Expiry is inclusive: marks set at tick 500 still count at tick 660.
        return f != null && p.level().getGameTime() <= f.until();
    }

    /** Is this entity one of the player's current marked targets? */
    public static boolean marked(Player p, Entity target) {
        Focus f = FOCUS.get(p.getUUID());
        return f != null && target != null
                && p.level().getGameTime() <= f.until()
                && f.marked().contains(target.getId());
    }

    private static boolean use(ServerPlayer p) {
        if (!Agility.able(p) || !SerumMastery.unlocked(p, SerumUnlock.TACTICAL_FOCUS)) return false;
        ServerLevel level = p.serverLevel();
        List<Integer> hostiles = new ArrayList<>();
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(RADIUS),
                e -> e != p && e.isAlive() && !e.isSpectator() && e.distanceToSqr(p) <= RADIUS * RADIUS)) {
            if (enemy(e, p)) hostiles.add(e.getId());
        }
        // The animation and sound play even when nothing is found, but the failed press below
        // leaves any earlier focus in place.
        SoldierAnims.play(p, SoldierMove.FOCUS, ANIM_TICKS);
        level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.SPYGLASS_USE,
                SoundSource.PLAYERS, 1.0F, 0.7F);
        if (hostiles.isEmpty()) {
            p.displayClientMessage(Component.translatable("message.melmelix.serum.focus_none")
                    .withStyle(ChatFormatting.GRAY), true);
            return false;
        }
        // A successful press replaces the previous marks entirely and restarts the 160-tick timer.
        FOCUS.put(p.getUUID(), new Focus(level.getGameTime() + TICKS, new HashSet<>(hostiles)));
        Agility.sync(p, 1, TICKS, 0.0F, hostiles);
        level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.EXPERIENCE_ORB_PICKUP,
                SoundSource.PLAYERS, 0.5F, 0.6F);
        p.displayClientMessage(Component.translatable("message.melmelix.serum.focus", hostiles.size())
                .withStyle(ChatFormatting.RED), true);
        return true;
    }

    /** Monsters, any player, mobs targeting this player, and bosses, unless spared. */
    static boolean enemy(LivingEntity e, Player p) {
        // Being spared overrides every other rule, including being a player or a boss.
        if (PowerBlast.spared(e, p)) return false;
        return e instanceof Enemy || e instanceof Player
                || (e instanceof Mob m && m.getTarget() == p)
                || StormArts.boss(e);
    }

    /** Melee or thrown-shield hits on a marked target are multiplied and ignore armour. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // LOW priority with the cancel check means hits already cancelled, such as projectile
        // damage blocked by a slide, are never boosted.
        if (event.isCanceled() || !(event.getSource().getEntity() instanceof ServerPlayer p)) return;
        LivingEntity target = event.getEntity();
        DamageSource src = event.getSource();
        // Direct hits and thrown shields count.
        boolean melee = src.getDirectEntity() == p;
        // A thrown shield counts when it is the direct entity and the player is the source entity.
        boolean thrown = src.getDirectEntity() instanceof com.melmelix.vibranium.ThrownVibraniumShield;
        if ((!melee && !thrown) || !marked(p, target)) return;
        // Example: an 8-damage sword hit on a marked target becomes 8 × 1.875 = 15 before armour
        // is applied.
        event.setAmount(event.getAmount() * CRIT * BONUS);
        // Replaces the armour reduction with zero, so armour takes nothing off the raised amount.
        event.addReductionModifier(net.neoforged.neoforge.common.damagesource.DamageContainer.Reduction.ARMOR,
                (c, r) -> 0.0F);

        ServerLevel level = p.serverLevel();
        double y = target.getY() + target.getBbHeight() * 0.85;        // near the top of the target
        level.sendParticles(ParticleTypes.CRIT, target.getX(), y, target.getZ(), 10, 0.25, 0.2, 0.25, 0.25);
        level.sendParticles(ParticleTypes.ENCHANTED_HIT, target.getX(), y, target.getZ(), 6, 0.2, 0.2, 0.2, 0.2);
        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.PLAYERS, 1.0F, 0.9F);
        Agility.award(p, 1.0F, "focus_crit", false);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer p && FOCUS.containsKey(p.getUUID())
                && p.level().getGameTime() > FOCUS.get(p.getUUID()).until()) FOCUS.remove(p.getUUID());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        FOCUS.remove(event.getEntity().getUUID());
    }
}
