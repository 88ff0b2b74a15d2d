package com.melmelix.ability.stone.soul;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.ability.submenu.SubMenus;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.power.Aim;
import com.melmelix.power.ModDamage;
import com.melmelix.vormir.PetBond;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.EntityHitResult;

/**
 * Price of the Stone: sacrifice something bound to you for power.
 * <ul>
 *   <li><b>Your own pet</b>, once bonded long enough (creative skips the wait),
 *       is killed; you are healed to full and given a set of buffs.</li>
 *   <li><b>Your summoned bound soul</b> is recalled and its soul dropped; you
 *       heal a share of your max health that depends on its kind.</li>
 * </ul>
 */
public final class PriceOfTheStone {

    private PriceOfTheStone() {
    }

    public static void register() {
        ServerAbilities.register(GemAbility.PRICE_OF_THE_STONE, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) {
                return pay(player);
            }
        });
    }

    public static final double RANGE = 16.0D;

    /* Buff durations after sacrificing a pet, in ticks. */
    public static final int BUFF_TICKS = 1200;
    public static final int REGEN_TICKS = 200;
    public static final int DARK_TICKS = 50;

    /* Share of max health healed when spending a bound soul, by its kind. */
    public static final float ECHO_MOB = 0.25F;
    public static final float ECHO_VBOSS = 0.35F;
    public static final float ECHO_MBOSS = 0.50F;

    /* Bond time a pet needs before it can be sacrificed, in ticks (three days). */
    public static final long BOND_NEEDED = 72000L;

    /** A living, non-player, non-echo entity owned by this player. */
    static boolean ownPet(Player player, Entity e) {
        // Echoes are excluded here, so a bound soul cannot be sacrificed as a pet or skipped as a
        // pet by Essence Drain.
        return e instanceof OwnableEntity pet && e instanceof LivingEntity && !(e instanceof Player)
                && !BoundEchoes.isEcho(e) && player.getUUID().equals(pet.getOwnerUUID());
    }

    private static boolean pay(ServerPlayer player) {
        EntityHitResult hit = Aim.entity(player, RANGE, e -> e != player && e instanceof LivingEntity, 0.3D);
        Entity target = hit == null ? null : hit.getEntity();
        ServerLevel level = player.serverLevel();

        // The player's currently summoned bound soul.
        if (target != null && target == BoundEchoes.summoned(player)) {
            return spendSoul(player, target);
        }

        if (target != null && ownPet(player, target)) {
            LivingEntity pet = (LivingEntity) target;
            Component name = pet.getDisplayName();
            // Refuse until the bond has lasted long enough; report the remaining days and hours.
            long left = bondLeft(pet);
            if (left > 0L && !player.isCreative()) {
                // Ticks are rounded up to whole hours of 1000 ticks each. Example: 25001 ticks
                // left becomes 26 hours, shown as 1 day and 2 hours.
                long hours = (left + 999L) / 1000L;
                player.displayClientMessage(Component.translatable(
                        "message.melmelix.price_of_the_stone.bond", name,
                        hours / 24L, hours % 24L).withStyle(ChatFormatting.GRAY), true);
                return false;
            }
            // Kill the pet with sacrifice damage, then grant the rewards.
            SoulFx.near(level, 8, player.getId(), pet.getId(), SoulFx.height(pet), SoulFx.middle(pet));
            pet.invulnerableTime = 0;
            // Killing the pet with sacrifice damage credits the player; kill() below covers the
            // case where the huge hit does not finish it.
            pet.hurt(ModDamage.source(level, ModDamage.SACRIFICE, null, player), 1.0E30F);
            if (pet.isAlive()) {
                pet.kill();
            }
            // Healing to full comes before the absorption effect is added.
            player.setHealth(player.getMaxHealth());
            player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, BUFF_TICKS, 1));
            player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, BUFF_TICKS, 0));
            player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, BUFF_TICKS, 1));
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, BUFF_TICKS, 0, false, false, true));
            player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, REGEN_TICKS, 1));
            player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, DARK_TICKS, 0, false, false));
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 1.5F, 0.6F);
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 2.0F, 0.5F);
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.price_of_the_stone.paid", name)
                    .withStyle(ChatFormatting.GOLD), true);
            return true;
        }

        player.displayClientMessage(Component.translatable(target instanceof Player
                ? "message.melmelix.price_of_the_stone.player"
                : "message.melmelix.price_of_the_stone.none")
                .withStyle(ChatFormatting.GRAY), true);
        return false;
    }

    /** Ticks of bond still needed before the pet can be sacrificed; zero once bonded. */
    static long bondLeft(Entity pet) {
        if (PetBond.bonded(pet)) {
            return 0L;
        }
        // Time already spent together, derived from the bond's remaining countdown.
        long together = 480000L - PetBond.remaining(pet);
        return Math.max(0L, BOND_NEEDED - together);
    }

    /** Spend the summoned bound soul: recall it, drop the stored soul and heal
     *  a share of max health that depends on the soul's kind. */
    private static boolean spendSoul(ServerPlayer player, Entity echo) {
        String key = BoundEchoes.summonedKey(player);
        CompoundTag soul = key == null ? null : BoundSouls.soul(player, key);
        // Without a stored soul under the summoned key, nothing is recalled or spent.
        if (soul == null) {
            return false;
        }
        int kind = soul.getInt("kind");
        // Kind 2 is a mod boss, kind 1 a vanilla boss, and any other value is treated as an
        // ordinary mob.
        float share = kind == 2 ? ECHO_MBOSS
                : kind == 1 ? ECHO_VBOSS
                : ECHO_MOB;

        Component name = echo.getDisplayName();
        ServerLevel level = player.serverLevel();
        SoulFx.near(level, 8, player.getId(), echo.getId(), SoulFx.height(echo), SoulFx.middle(echo));
        // The echo is recalled before its soul is dropped, so the recall still finds the summoned
        // soul it needs.
        BoundEchoes.recall(player.getUUID(), true);
        // The stored soul is spent along with the echo.
        BoundSouls.drop(player, key);
        player.heal(player.getMaxHealth() * share);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 2.0F, 0.8F);
        player.displayClientMessage(Component.translatable(
                "message.melmelix.price_of_the_stone.soul", name,
                Math.round(share * 100.0F)).withStyle(ChatFormatting.GOLD), true);
        // The menu and ability state are resynced so the client stops showing the dropped soul.
        SubMenus.sync(player, GemAbility.BOUND_SOULS);
        ServerAbilities.sync(player, GemAbility.BOUND_SOULS, 0);
        return true;
    }
}
