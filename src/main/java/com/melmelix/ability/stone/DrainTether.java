package com.melmelix.ability.stone;

import com.melmelix.magic.MagicProtection;
import com.melmelix.storm.StormbreakerItem;
import com.melmelix.storm.ThrownStormbreaker;
import com.melmelix.worthy.Gate;
import com.melmelix.worthy.Worthiness;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Counters to drain channels:
 * <ul>
 *   <li>a worthy player's thrown Stormbreaker crossing the tether cuts it ({@link #cutBy}),</li>
 *   <li>a worthy thrown Stormbreaker, or a melee blow with Stormbreaker in the main hand, striking the
 *       caster severs its channels ({@link #severs}),</li>
 *   <li>a raised shield with the magic-protection enchantment facing the caster blocks a pulse
 *       ({@link #blocked}).</li>
 * </ul>
 * Worthiness is gated at {@link com.melmelix.worthy.Gate#STORMBREAKER}.
 */
public final class DrainTether {
    private DrainTether() {}

    /** How close (blocks) a thrown Stormbreaker must pass to the tether to cut it. */
    public static final double CUT_REACH = 0.9;

    /** True if {@code p} is worthy enough to wield Stormbreaker. */
    public static boolean worthy(Player p) {
        return p != null && Worthiness.get(p) >= Gate.STORMBREAKER.of(p);
    }

    /** A thrown Stormbreaker severs if its thrower is worthy and is not the caster. */
    private static boolean severing(ThrownStormbreaker thrown, Entity caster) {
        ServerPlayer by = thrown.thrower();
        // Throwers cannot cut their own tether, and an unknown thrower never severs.
        return by != null && by != caster && worthy(by);
    }

    /**
     * Does this damage sever the caster's channels? A severing thrown Stormbreaker does, as does a direct
     * melee hit from someone else holding Stormbreaker in the main hand.
     */
    public static boolean severs(DamageSource source, Entity caster) {
        Entity direct = source.getDirectEntity();
        if (direct instanceof ThrownStormbreaker thrown) return severing(thrown, caster);
        // Melee needs the direct and causing entity to be the same living attacker, so projectiles
        // and indirect damage are excluded; worthiness is not checked here.
        return direct instanceof LivingEntity swinger && direct == source.getEntity() && swinger != caster
                && swinger.getMainHandItem().getItem() instanceof StormbreakerItem;
    }

    /** A severing Stormbreaker passing within {@link #CUT_REACH} of segment a→b — null if none does. */
    public static ThrownStormbreaker cutBy(ServerLevel level, Vec3 a, Vec3 b, Entity caster) {
        // The box grows by 1.4 so the bounds search cannot miss entities within CUT_REACH, which
        // the exact test after it then checks.
        AABB box = new AABB(a, b).inflate(1.4);
        for (ThrownStormbreaker t : level.getEntitiesOfClass(ThrownStormbreaker.class, box)) {
            if (t.isRemoved()) continue;
            if (distanceToSegment(t.position(), a, b) > CUT_REACH) continue;
            if (severing(t, caster)) return t;
        }
        return null;
    }

    private static double distanceToSegment(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        double len2 = ab.lengthSqr();
        // Projection onto the segment is clamped to [0,1] so the nearest point stays between a and
        // b; a near-zero-length segment falls back to a.
        double k = len2 < 1.0e-6 ? 0 : Math.max(0, Math.min(1, p.subtract(a).dot(ab) / len2));
        return p.distanceTo(a.add(ab.scale(k)));
    }

    /**
     * Does the target's raised shield block this pulse? Requires a shield in use carrying the
     * magic-protection enchantment, with the caster in front of the target (or directly above/below).
     */
    public static boolean blocked(LivingEntity target, Entity caster) {
        if (!target.isBlocking()) return false;
        ItemStack shield = target.getUseItem();
        if (!(shield.getItem() instanceof ShieldItem)) return false;
        Holder<Enchantment> glow = MagicProtection.holder(target.level());
        // The shield needs the magic-protection enchantment; with the holder missing, nothing
        // blocks.
        if (glow == null || EnchantmentHelper.getItemEnchantmentLevel(glow, shield) <= 0) return false;
        // Compare horizontal directions: the caster must be in the target's frontal half.
        Vec3 toCaster = caster.position().subtract(target.position());
        Vec3 toHorizontal = new Vec3(toCaster.x, 0, toCaster.z);
        Vec3 face = target.getViewVector(1);
        Vec3 faceHorizontal = new Vec3(face.x, 0, face.z);
        // A caster straight above or below, or a target looking straight up or down, has no
        // horizontal direction; that counts as blocked.
        if (toHorizontal.lengthSqr() < 1.0e-4 || faceHorizontal.lengthSqr() < 1.0e-4) return true;
        // A positive dot product means less than 90 degrees apart, which is the frontal half.
        return toHorizontal.normalize().dot(faceHorizontal.normalize()) > 0;
    }

    /** A blocked pulse: the shield takes one point of durability, with a block sound and sparks in front. */
    public static void blockFx(LivingEntity target) {
        ItemStack shield = target.getUseItem();
        // Durability damage is charged to the hand actually raising the shield.
        EquipmentSlot slot = target.getUsedItemHand() == InteractionHand.MAIN_HAND
                ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
        // An empty stack takes no durability.
        if (!shield.isEmpty()) shield.hurtAndBreak(1, target, slot);
        target.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 0.8f, 1.3f);
        if (target.level() instanceof ServerLevel g) {
            Vec3 c = target.position().add(target.getViewVector(1.0f).scale(0.6))
                    .add(0, target.getBbHeight() * 0.6, 0);
            g.sendParticles(ParticleTypes.ENCHANTED_HIT, c.x, c.y, c.z, 8, 0.25, 0.25, 0.25, 0.1);
        }
    }

    /** Sparks and a thunderclap where a tether was severed. */
    public static void severFx(ServerLevel level, Vec3 at) {
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 30, 0.5, 0.8, 0.5, 0.2);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.TRIDENT_THUNDER.value(), SoundSource.PLAYERS, 0.8f, 1.4f);
    }
}
