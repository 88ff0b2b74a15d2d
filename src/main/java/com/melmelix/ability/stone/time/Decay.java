package com.melmelix.ability.stone.time;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.bossfight.BossGriefing;
import com.melmelix.bossfight.CrowdControl;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.power.Aim;
import com.melmelix.power.PowerBlast;
import com.melmelix.world.RealmGuard;
import com.melmelix.world.StoryProtection;

import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.WeatheringCopper;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * DECAY, a Time stone ability. Aimed at a living thing or an item it ages that
 * one target; aimed at a block it sends a wave over the area around it that
 * ages entities, rots food items and ages crops, saplings and copper. Mastery
 * widens the wave and strengthens the wither.
 */
public final class Decay {

    private Decay() {}

    /**
     * Reach in blocks for both the entity ray and the block ray.
     */
    public static final double REACH = 24.0;
    /** Wither duration on a player: three minutes. */
    public static final int PLAYER_WITHER = 20 * 180;
    /**
     * Amplifier 2 means wither level III; bosses get one level less.
     */
    public static final int WITHER_AMP = 2;

    public static void register() {
        ServerAbilities.register(GemAbility.DECAY, new AbilityHandler() {
            @Override public boolean press(ServerPlayer player) {
                return cast(player);
            }
        });
    }

    // ----- activation -------------------------------------------------------

    private static boolean cast(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        float m = TimeFx.mastery(player);
        // What you are LOOKING at, not what is beside you: a ray at the aim
        EntityHitResult hit = Aim.entity(player, REACH,
                e -> (CrowdControl.root(e) instanceof LivingEntity
                        && targetable(CrowdControl.root(e), player))
                        || e instanceof ItemEntity, 0.3);
        if (hit != null) {
            Entity e = CrowdControl.root(hit.getEntity());
            // A dropped item is only rotted, never aged; anything else goes through age, which
            // refuses non-living or untargetable roots.
            boolean ok = e instanceof ItemEntity item
                    ? rot(level, item)
                    : age(level, player, e, m);
            if (!ok) {
                TimeFx.tell(player, "decay.nothing");
                return false;
            }
            TimeFx.line(level, player.getEyePosition().add(player.getLookAngle().scale(0.8)),
                    e.position().add(0, e.getBbHeight() / 2f, 0), 0.7f);
            sound(level, e.position());
            // Tell the caster when the target was a player
            if (e instanceof Player rotted) {
                TimeFx.tell(player, "decay.player", rotted.getDisplayName());
            }
            return true;
        }
        // Blocks are tried only when no entity was hit, so an entity in the line of sight always
        // wins.
        BlockHitResult b = Aim.block(player, REACH);
        if (b.getType() != HitResult.Type.MISS) {
            // Radius is 3 plus twice mastery, rounded: mastery 0 gives 3, mastery 1 gives 5.
            int n = area(level, player, b.getBlockPos(), 3 + Math.round(2f * m), m);
            if (n == 0) {
                TimeFx.tell(player, "decay.nothing");
                return false;
            }
            TimeFx.line(level, player.getEyePosition().add(player.getLookAngle().scale(0.8)),
                    b.getLocation(), 0.7f);
            sound(level, b.getLocation());
            return true;
        }
        TimeFx.tell(player, "decay.nothing");
        return false;
    }

    /**
     * Whether Decay may hit this entity: not spared by {@link PowerBlast#spared},
     * alive, and not a creative or spectator player.
     */
    private static boolean targetable(Entity e, ServerPlayer caster) {
        if (PowerBlast.spared(e, caster)) { return false; }
        if (!e.isAlive()) { return false; }
        if (e instanceof Player p && (p.isCreative() || p.isSpectator())) { return false; }
        return true;
    }

    /** The cast sound at the spot that was hit. */
    private static void sound(ServerLevel level, Vec3 at) {
        level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.PLAYERS, 1.2f, 0.45f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.SAND_BREAK,
                SoundSource.PLAYERS, 1.0f, 0.6f);
    }

    // ----- entities ----------------------------------------------------------

    private static boolean age(ServerLevel level, ServerPlayer caster, Entity entity, float m) {
        // The area wave already filters with targetable, but the single-target path relies on this
        // check.
        if (!(entity instanceof LivingEntity living) || !targetable(entity, caster)) {
            return false;
        }
        AABB box = living.getBoundingBox();
        level.sendParticles(new DustParticleOptions(TimeFx.AGED, 1.1f), living.getX(),
                box.minY + (living.getBbHeight() / 2f), living.getZ(), 16,
                living.getBbWidth() / 2f + 0.2, living.getBbHeight() / 2f + 0.2, living.getBbWidth() / 2f + 0.2, 0);
        TimeFx.motes(level, living, 10, 0.9f);

        if (TimeFx.boss(living)) {
            // Bosses only get a short, weaker wither and nothing else
            living.addEffect(new MobEffectInstance(MobEffects.WITHER, 20 * 6, WITHER_AMP - 1), caster);
            return true;
        }
        // Players get a long wither at normal strength, marked without a
        // damage multiplier
        if (living instanceof Player) {
            // Players get multiplier 1.0, which the damage handler treats as no scaling.
            living.addEffect(new MobEffectInstance(MobEffects.WITHER, PLAYER_WITHER, WITHER_AMP), caster);
            DecayRot.mark(living, caster, PLAYER_WITHER, 1.0f);
        } else {
            // Other mobs: duration and wither damage multiplier grow with mastery
            int ticks = 20 * 6 + Math.round(20f * 4f * m);
            living.addEffect(new MobEffectInstance(MobEffects.WITHER, ticks, WITHER_AMP), caster);
            DecayRot.mark(living, caster, ticks, 2f + m);
        }
        // Worn armour loses a share of its durability
        wearArmour(living, 0.25f + 0.15f * m);
        // Food held in either hand rots to rotten flesh
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack held = living.getItemInHand(hand);
            if (rots(held)) {
                // Replacement keeps the stack count but drops any other data from the held item.
                living.setItemInHand(hand, new ItemStack(Items.ROTTEN_FLESH, held.getCount()));
            }
        }
        // setAge(0) makes a baby an adult at once.
        if (living instanceof AgeableMob kid && kid.isBaby()) {
            kid.setAge(0);
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER, living.getX(), living.getY() + living.getBbHeight(),
                    living.getZ(), 6, 0.3, 0.3, 0.3, 0);
        }
        if (living instanceof IronGolem golem) {
            rust(level, caster, golem);
        }
        return true;
    }

    /**
     * Damages each worn, damageable armour piece by the given share of its
     * maximum durability, at least one point.
     */
    private static void wearArmour(LivingEntity living, float fractionPerArmorPoint) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (!slot.isArmor()) { continue; }
            ItemStack worn = living.getItemBySlot(slot);
            if (worn.isEmpty()) { continue; }
            if (worn.isDamageableItem()) {
                // At least one point, so cheap armour still wears when the share rounds to zero.
                worn.hurtAndBreak(Math.max(1, Math.round(worn.getMaxDamage() * fractionPerArmorPoint)),
                        living, slot);
            }
        }
    }

    /**
     * Iron cracks in stages, not all at once: each hit drops the golem's health
     * to just below the next quarter mark (never below 1) and slows and weakens
     * it.
     */
    private static void rust(ServerLevel level, ServerPlayer caster, IronGolem golem) {
        var health = golem.getMaxHealth();
        float ratio = golem.getHealth() / health;
        // Thresholds step down one quarter at a time; at or below 25% the target is the current
        // ratio, so the damage comes out as zero.
        float to = ratio > 0.75f ? 0.74f : ratio > 0.5f ? 0.49f : ratio > 0.25f ? 0.24f : ratio;
        // Health never drops below 1, so rust alone does not kill a golem.
        float damage = golem.getHealth() - Math.max(1, to * health);
        if (damage > 0f) {
            // Clear hurt immunity so this stage always lands
            golem.invulnerableTime = 0;
            golem.hurt(caster.damageSources().indirectMagic(caster, caster), damage);
        }
        golem.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 20 * 10, 2), caster);
        golem.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 20 * 10, 1), caster);
        level.sendParticles(new DustParticleOptions(TimeFx.RUST, 1.3f), golem.getX(),
                golem.getY() + golem.getBbHeight() / 2d, golem.getZ(), 30, 0.7, 1.2, 0.7, 0);
        level.playSound(null, golem.getX(), golem.getY(), golem.getZ(), SoundEvents.IRON_GOLEM_DAMAGE,
                SoundSource.NEUTRAL, 1f, 0.6f);
    }

    // ----- items -------------------------------------------------------------

    /** Food that is not already rotten flesh and not a golden food. */
    static boolean rots(ItemStack stack) {
        // Golden foods and rotten flesh are left alone; any other item with a food component
        // qualifies.
        return !stack.isEmpty()
                && stack.has(DataComponents.FOOD)
                && !stack.is(Items.ROTTEN_FLESH)
                && !stack.is(Items.GOLDEN_APPLE)
                && !stack.is(Items.ENCHANTED_GOLDEN_APPLE)
                && !stack.is(Items.GOLDEN_CARROT);
    }

    /**
     * Turns a dropped food stack into the same count of rotten flesh.
     */
    private static boolean rot(ServerLevel level, ItemEntity item) {
        ItemStack stack = item.getItem();
        if (!rots(stack)) {
            return false;
        }
        item.setItem(new ItemStack(Items.ROTTEN_FLESH, stack.getCount()));
        level.sendParticles(new DustParticleOptions(TimeFx.AGED, 0.9f), item.getX(), item.getY() + 0.2, item.getZ(),
                6, 0.15, 0.1, 0.15, 0);
        return true;
    }

    // ----- the world ----------------------------------------------------------

    /**
     * A wave, not a spot: rots dropped food, ages up to 12 random living
     * targets and, where griefing is allowed, the caster may build and this is
     * not a mod dimension, ages up to 160 blocks within the radius. Returns how
     * many things changed.
     */
    private static int area(ServerLevel level, ServerPlayer caster, BlockPos centre, int radius, float m) {
        int touched = 0;
        AABB box = new AABB(centre).inflate(radius);
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, box, Entity::isAlive)) {
            if (rot(level, item)) {
                touched++;
            }
        }
        List<LivingEntity> living = level.getEntitiesOfClass(LivingEntity.class, box, e -> targetable(e, caster));
        // Shuffled so the cap of 12 picks random targets, not always the first ones the query
        // returns.
        Collections.shuffle(living);
        for (int i = 0; i < Math.min(12, living.size()); i++) {
            if (age(level, caster, living.get(i), m)) {
                touched++;
            }
        }
        // All three gates must pass or no block changes; entities and items are affected
        // regardless.
        if (BossGriefing.allowed(level) && !RealmGuard.modDimension(level.dimension()) && caster.mayBuild()) {
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            int site = 0;
            // At most 160 blocks change per cast. Only successful ages spend the budget, and every
            // loop stops once it runs out.
            int budget = 160;
            for (int dx = -radius; dx <= radius && budget > 0; dx++) {
                for (int dy = -radius; dy <= radius && budget > 0; dy++) {
                    for (int dz = -radius; dz <= radius && budget > 0; dz++) {
                        // The extra + radius rounds the sphere outward: with r = 3, offsets up to
                        // a squared distance of 12 count, not just 9.
                        if (dx * dx + dy * dy + dz * dz > radius * radius + radius) {
                            continue;
                        }
                        p.set(centre.getX() + dx, centre.getY() + dy, centre.getZ() + dz);
                        if (level.isLoaded(p) && level.mayInteract(caster, p)
                                && StoryProtection.canBreakByEffect(level, p, caster)
                                && ageBlock(level, p.immutable())) {
                            site++;
                            budget--;
                        }
                    }
                }
            }
            touched += site;
        }
        // The wave's particles play even when nothing changed
        level.sendParticles(new DustParticleOptions(TimeFx.AGED, 1.2f), centre.getX() + 0.5,
                centre.getY() + 1, centre.getZ() + 0.5, 30, radius * 0.5, 0.6, radius * 0.5, 0);
        TimeFx.ring(level, centre.getX() + 0.5, centre.getY() + 1.1, centre.getZ() + 0.5,
                radius, 24 + radius * 4, 0.0);
        return touched;
    }

    /**
     * Ages one block: crops and similar plants jump to full age, a sapling
     * gets up to two growth attempts, and weathering copper oxidises one stage.
     */
    private static boolean ageBlock(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        Block block = state.getBlock();
        // Crop-like blocks ripen straight to the maximum of their "age" property
        if (block instanceof CropBlock
                || block instanceof StemBlock
                || block instanceof SweetBerryBushBlock
                || block instanceof NetherWartBlock
                || block instanceof CocoaBlock) {
            BlockState ripened = ripe(state);
            if (ripened != state) {
                level.setBlock(pos, ripened, 3);
                level.sendParticles(ParticleTypes.HAPPY_VILLAGER, pos.getX() + 0.5, pos.getY() + 0.6,
                        pos.getZ() + 0.5, 3, 0.25, 0.2, 0.25, 0);
                return true;
            }
            return false;
        }
        if (block instanceof SaplingBlock sapling) {
            // A wave is allowed to hurry growth along by a couple of stages,
            // but not to conjure a tree in one sweep
            for (int i = 0; i < 2; i++) {
                BlockState now = level.getBlockState(pos);
                // Stop once the sapling has become a tree; calling advanceTree on the new block
                // would not make sense.
                if (!(now.getBlock() instanceof SaplingBlock)) { break; }
                sapling.advanceTree(level, pos, now, level.getRandom());
            }
            boolean grew = !(level.getBlockState(pos).getBlock() instanceof SaplingBlock);
            if (grew) {
                level.sendParticles(ParticleTypes.HAPPY_VILLAGER, pos.getX() + 0.5, pos.getY() + 1,
                        pos.getZ() + 0.5, 8, 0.5, 0.8, 0.5, 0);
            }
            // Counts a stage change too, even when no tree appeared.
            return grew || level.getBlockState(pos) != state;
        }
        if (block instanceof WeatheringCopper copper) {
            java.util.Optional<BlockState> next = copper.getNext(state);
            if (next.isPresent()) {
                level.setBlock(pos, next.get(), 3);
                // World event 3005 plays the effect for a copper block changing state.
                level.levelEvent(3005, pos, 0);
                return true;
            }
        }
        return false;
    }

    /** The state with its "age" property at the maximum, or the same state if it has none. */
    private static BlockState ripe(BlockState state) {
        for (Property<?> property : state.getProperties()) {
            // Only an integer property named exactly "age" counts; blocks whose growth uses
            // another name are left unchanged.
            if (property instanceof IntegerProperty age
                    && "age".equals(age.getName())) {
                int max = Collections.max(age.getPossibleValues());
                // Returns the same instance when already ripe, which ageBlock relies on through
                // its reference comparison.
                return state.getValue(age) == max ? state : state.setValue(age, max);
            }
        }
        return state;
    }

}
