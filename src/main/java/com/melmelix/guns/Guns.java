package com.melmelix.guns;

import com.melmelix.hydra.HydraSoldierEntity;
import com.melmelix.ironman.story.InsurgentEntity;

import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

/**
 * Guns in mob hands: issuing worn guns, dropping them on death, disarming a gunman and letting
 * him go back for his gun.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Guns {
    /** Chance a gunman killed by a player drops his gun. */
    public static final float DROP_CHANCE = 0.17F;
    /** Extra chance per level of Looting on the killer. */
    public static final float LOOTING_BONUS = 0.03F;

    /** Range of durability fraction left on an issued gun. */
    public static final float WORN_MIN = 0.5F;
    public static final float WORN_MAX = 0.9F;

    /** How far a disarmed gunman looks for the gun he dropped. */
    public static final double RECOVER_RANGE = 10.0D;

    /** Persistent-data key on a disarmed gun: the UUID of the mob that dropped it. */
    private static final String GUN_OF = "melmelix_gun_of";

    private Guns() {
    }

    /** A new stack of {@code gun}, worn down so that between WORN_MIN and WORN_MAX of its durability is left. */
    public static ItemStack issue(Item gun, RandomSource rng) {
        ItemStack stack = new ItemStack(gun);
        if (stack.isDamageableItem()) {
            // With rng 0.5 health is 0.7, so a 400 durability gun is issued with 120 damage.
            float health = WORN_MIN + rng.nextFloat() * (WORN_MAX - WORN_MIN);
            // The cap at max damage minus one means an issued gun always has at least one point of
            // durability left.
            stack.setDamageValue(Mth.clamp(Math.round(stack.getMaxDamage() * (1.0F - health)), 0, stack.getMaxDamage() - 1));
        }
        return stack;
    }

    /** Whether the entity holds a gun in its main hand. */
    public static boolean armed(LivingEntity mob) {
        return mob.getMainHandItem().getItem() instanceof GunItem;
    }

    /** The mobs that carry guns. */
    public static boolean gunman(LivingEntity entity) {
        return entity instanceof HydraSoldierEntity || entity instanceof InsurgentEntity;
    }

    /** A gunman killed by a player may drop a worn copy of his gun; Looting raises the chance. */
    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        LivingEntity dead = event.getEntity();
        if (!gunman(dead) || !(dead.level() instanceof ServerLevel level)) {
            return;
        }

        // Kill credit covers deaths the player caused indirectly, where the damage source names no
        // player.
        Player killer = event.getSource().getEntity() instanceof Player p ? p : dead.getKillCredit() instanceof Player credited ? credited : null;
        if (killer == null || !armed(dead)) {
            return;
        }

        int looting = EnchantmentHelper.getEnchantmentLevel(
                level.registryAccess().registryOrThrow(Registries.ENCHANTMENT).getHolderOrThrow(Enchantments.LOOTING), killer);
        // With Looting III the chance is 0.17 + 0.09 = 0.26.
        if (dead.getRandom().nextFloat() >= DROP_CHANCE + LOOTING_BONUS * looting) {
            return;
        }

        // The drop is a fresh worn copy, not the gun the mob held, so its heat and damage are not
        // carried over.
        ItemEntity drop = new ItemEntity(level, dead.getX(), dead.getY() + 0.5D, dead.getZ(), issue(dead.getMainHandItem().getItem(), dead.getRandom()));
        drop.setDefaultPickUpDelay();
        event.getDrops().add(drop);
    }

    // --- disarming ---

    /**
     * Knocks the gun out of a mob's main hand and drops it, tagged as his.
     *
     * @return whether the mob was holding a gun
     */
    public static boolean disarm(Mob mob) {
        ItemStack gun = mob.getMainHandItem();
        if (!(gun.getItem() instanceof GunItem)) {
            return false;
        }

        // The hand is emptied before spawning the drop so the mob cannot fire the same gun that is
        // now on the ground.
        mob.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        ItemEntity dropped = mob.spawnAtLocation(gun, 1.0F);
        if (dropped != null) {
            // Tag the gun with its owner so unarmed() can fetch it back.
            dropped.getPersistentData().putUUID(GUN_OF, mob.getUUID());
            // One second before anything can pick it up, so the owner cannot grab it back on the
            // very next tick.
            dropped.setPickUpDelay(20);
            dropped.setDeltaMovement((mob.getRandom().nextDouble() - 0.5D) * 0.15D, 0.3D, (mob.getRandom().nextDouble() - 0.5D) * 0.15D);
        }

        mob.level().playSound(null, mob.getX(), mob.getY() + 1.0D, mob.getZ(), SoundEvents.ARMOR_EQUIP_IRON.value(), SoundSource.HOSTILE, 0.9F, 0.8F);
        return true;
    }

    /**
     * One tick of AI for a disarmed gunman: go back for his own dropped gun if it is near,
     * otherwise close in on the target and fight bare-handed.
     */
    public static void unarmed(Mob mob, LivingEntity target) {
        UUID me = mob.getUUID();
        ItemEntity mine = null;
        // Starting at the square of the search range means only guns within that radius, not the
        // box's corners, are chosen.
        double best = RECOVER_RANGE * RECOVER_RANGE;

        for (ItemEntity ie : mob.level().getEntitiesOfClass(ItemEntity.class, mob.getBoundingBox().inflate(RECOVER_RANGE),
                c -> c.isAlive() && c.getItem().getItem() instanceof GunItem && c.getPersistentData().hasUUID(GUN_OF)
                        && me.equals(c.getPersistentData().getUUID(GUN_OF)))) {
            double d = ie.distanceToSqr(mob);
            if (d < best) {
                best = d;
                mine = ie;
            }
        }

        if (mine != null) {
            // Pickup happens within 1.5 blocks, compared as squares.
            if (best < 1.5D * 1.5D && !mine.hasPickUpDelay()) {
                mob.take(mine, 1);
                // Only one item is taken; the entity is removed only when nothing remains in it.
                ItemStack gun = mine.getItem().split(1);
                if (mine.getItem().isEmpty()) {
                    mine.discard();
                }
                mob.setItemSlot(EquipmentSlot.MAINHAND, gun);
                mob.level().playSound(null, mob.getX(), mob.getY() + 1.0D, mob.getZ(), SoundEvents.ARMOR_EQUIP_IRON.value(), SoundSource.HOSTILE, 0.8F, 1.2F);
                mob.getNavigation().stop();
            } else if (mob.tickCount % 10 == 0) {
                mob.getNavigation().moveTo(mine, 1.25);
            }
            return;
        }

        // No gun to recover: close in on the target and hit it.
        if (target != null && target.isAlive()) {
            mob.setTarget(target);
            mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
            if (mob.tickCount % 10 == 0) {
                mob.getNavigation().moveTo(target, 1.2);
            }
            // One punch per second at most, and only within 2.2 blocks with a clear line of sight.
            if (mob.tickCount % 20 == 0 && mob.distanceToSqr(target) < 2.2D * 2.2D && mob.hasLineOfSight(target)) {
                mob.swing(InteractionHand.MAIN_HAND);
                mob.doHurtTarget(target);
            }
        }
    }

}
