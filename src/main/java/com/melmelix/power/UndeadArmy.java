package com.melmelix.power;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.gauntlet.GemAbility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Unit;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingConversionEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Power &mdash; the Undead Army. On cast, raises a host of allied undead (and one warden) around the
 * caster &mdash; a warband that fights the caster's foes.
 *
 * <p>Every risen mob is tagged; the host cannot target or damage the bearer, the rest of the host or the
 * bearer's pets, does not burn in daylight, convert, drop loot or grant xp. They follow the bearer, go
 * for the bearer's quarry, and crumble back into the soil once their lifetime runs out &mdash; or the
 * instant the bearer dies or disconnects.
 */
@EventBusSubscriber(modid = "melmelix")
public final class UndeadArmy {
    private UndeadArmy() {}

    /** Tag marking any living thing the army has raised &mdash; the whole friendly system keys off it. */
    public static final String TAG = "melmelix_undead_army";
    /** Max concurrent raisers (the warden is extra). Re-casting calls fresh ones up to this cap. */
    public static final int CAP = 10;
    /** Raisers called per cast. */
    public static final int WAVE = 6;
    /** How long a raised host stands, in ticks (~60&nbsp;s). */
    public static final int LIFETIME = 60 * 20;

    /** Ticks a raised host spends rising from the soil before it turns on the bearer's foes. */
    private static final int RISE_TICKS = 20;

    private static final double SEEK = 24.0;
    private static final ResourceLocation BOOST = MelmeLixMod.id("undead_army");
    private static final ResourceLocation ARMOUR = MelmeLixMod.id("undead_army_armour");
    private static final ResourceLocation SIZE = MelmeLixMod.id("undead_army_size");
    /** A quarter-again as large (Scale attribute: 1.25x the base body). */
    private static final double UNDEAD_SCALE = 0.25;
    /** The raised warden is only slightly larger than a natural one (1.05x). */
    private static final double WARDEN_SCALE = 0.05;
    /** Ticks the warden's {@code EMERGING} pose holds &mdash; its {@code IS_EMERGING} memory lasts this long. */
    private static final int EMERGE_TICKS = 134;

    /** A raised host body &mdash; it starts below the ground, then floats up out of it before walking. */
    private static final class Risen {
        final UUID owner;
        final long until;
        final double groundY;
        final boolean warden;
        int rising;

        Risen(UUID owner, long until, double groundY, boolean warden) {
            this.owner = owner;
            this.until = until;
            this.groundY = groundY;
            this.warden = warden;
            // the warden has its own EMERGING pose — it stands still for EMERGE_TICKS before it acts
            this.rising = warden ? 0 : RISE_TICKS;
        }
    }

    /** uuid &rarr; host member; this list IS the army. */
    private static final Map<UUID, Risen> RISEN = new HashMap<>();

    /** Which entity each bearer aimed at on their last cast &mdash; the whole army converges on it. */
    private static final Map<UUID, UUID> FOCUS = new HashMap<>();

    /** Colour-shifting gold/violet ash for the rising flash and each body's glint. */
    private static final net.minecraft.core.particles.DustColorTransitionOptions GLINT =
            new net.minecraft.core.particles.DustColorTransitionOptions(
                    new org.joml.Vector3f(0.62f, 0.25f, 1.0f),   // violet
                    new org.joml.Vector3f(1.0f, 0.84f, 0.18f),   // gold
                    1.0f);

    /** Registers the ability handler for the Undead Army. */
    public static void register() {
        ServerAbilities.register(GemAbility.UNDEAD_ARMY, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) {
                return raise(player);
            }

            @Override
            public int state(ServerPlayer player) {
                // State 1 while any raiser or the warden stands.
                return count(player.getUUID()) > 0 || hasWarden(player.getUUID()) ? 1 : 0;
            }
        });
    }

    // ===== queries ===============================================================================

    /** How many of the bearer's raiser-mobs currently stand (the cap that gates re-casting). */
    private static int count(UUID owner) {
        int n = 0;
        for (Risen r : RISEN.values()) if (r.owner.equals(owner) && !r.warden) n++;
        return n;
    }

    /** Whether the warden is still standing among the bearer's undead. */
    private static boolean hasWarden(UUID owner) {
        for (Risen r : RISEN.values()) if (r.owner.equals(owner) && r.warden) return true;
        return false;
    }

    // ===== raising ===============================================================================

    /**
     * Cast &mdash; calls up to {@link #WAVE} fresh raisers, and ONE warden whenever the bearer has none
     * standing. Returns {@code false} when the field is already at the cap AND the warden still stands
     * (the cast refuses rather than wasting itself), or when nothing could be raised.
     */
    private static boolean raise(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        RandomSource random = player.getRandom();
        // Tops up to the cap: with 7 raisers standing, want = min(6, 10 - 7) = 3. It is zero or
        // negative at the cap, which only blocks the cast when a warden also stands.
        int want = Math.min(WAVE, CAP - count(player.getUUID()));
        boolean warden = !hasWarden(player.getUUID());
        if (want <= 0 && !warden) {
            player.displayClientMessage(Component.translatable("message.melmelix.undead_army.full"), true);
            return false;
        }

        // Aims up to 48 blocks for a living foe. Missing with the cast clears any earlier focus.
        EntityHitResult aim = Aim.entity(player, 48.0,
                e -> e instanceof LivingEntity && e.isAlive() && !friendly(player, e), 0.5);
        if (aim != null) FOCUS.put(player.getUUID(), aim.getEntity().getUUID());
        else FOCUS.remove(player.getUUID());

        int raised = 0;
        long until = level.getGameTime() + LIFETIME;
        // At most want * 3 placement attempts, so a cramped or fluid-filled spot ends the loop
        // instead of spinning; with want = 6 that is 18 tries for six bodies.
        for (int i = 0; i < want * 3 && raised < want; i++) {
            double a = random.nextDouble() * Math.PI * 2;
            double d = 2.5 + random.nextDouble() * 4.5;
            Vec3 at = ground(level, player.getX() + Math.cos(a) * d, player.getY() + 3.0, player.getZ() + Math.sin(a) * d);
            if (at == null) continue;
            Mob mob = create(level, random);
            if (mob == null) continue;
            // Placed 1.6 blocks under the ground top so the body starts sunk in the soil. It faces
            // roughly away from the caster's look direction, jittered by up to 30 degrees either
            // way.
            mob.moveTo(at.x, at.y - 1.6, at.z, player.getYRot() + 180.0f + (random.nextFloat() - 0.5f) * 60.0f, 0.0f);
            mob.addTag(TAG);
            enhance(mob);
            // rise from the soil: rooted under the floor, weightless and inert until it breaks through
            mob.setNoAi(true);
            mob.setNoGravity(true);
            mob.noPhysics = true;
            mob.setInvulnerable(true);
            // Tracked before addFreshEntity so that onJoin, which cancels tagged bodies missing
            // from RISEN, lets this one in; swapping the two lines would cancel every raised body
            // on spawn.
            RISEN.put(mob.getUUID(), new Risen(player.getUUID(), until, at.y, false));
            level.addFreshEntity(mob);
            // parting the crust &mdash; earth thrown up beneath the body, soul-light leaking from the seams
            net.minecraft.world.level.block.state.BlockState soil =
                    level.getBlockState(BlockPos.containing(at.x, at.y - 0.5, at.z));
            if (!soil.isAir())
                level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(
                                net.minecraft.core.particles.ParticleTypes.BLOCK, soil),
                        at.x, at.y + 0.1, at.z, 40, 0.4, 0.1, 0.4, 0.15);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.SOUL,
                    at.x, at.y + 0.3, at.z, 12, 0.3, 0.3, 0.3, 0.02);
            level.sendParticles(GLINT, at.x, at.y + 0.5, at.z, 20, 0.4, 0.5, 0.4, 0);
            raised++;
        }
        if (warden && summonWarden(level, player, until)) raised++;
        if (raised == 0) return false;

        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ZOMBIE_VILLAGER_CONVERTED, SoundSource.PLAYERS, 1.6f, 0.6f);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.PLAYERS, 1.4f, 0.7f);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 2.0f, 0.6f);
        player.displayClientMessage(Component.translatable("message.melmelix.undead_army.raised", raised), true);
        return true;
    }

    /**
     * Raise the warden &mdash; a stock {@link Warden} that emerges from the ground, is kept calm toward the
     * bearer and their host, and fights everything the bearer may attack. Sniffing and digging are held
     * on cooldown.
     */
    private static boolean summonWarden(ServerLevel level, ServerPlayer player, long until) {
        RandomSource random = player.getRandom();
        for (int i = 0; i < 12; i++) {
            double a = random.nextDouble() * Math.PI * 2;
            double d = 3.5 + random.nextDouble() * 3.0;
            Vec3 at = ground(level, player.getX() + Math.cos(a) * d, player.getY() + 3.0, player.getZ() + Math.sin(a) * d);
            // Only the warden's footprint is checked against blocks. Raisers are placed without
            // this check because they begin inside the ground anyway.
            if (at == null || !level.noCollision(EntityType.WARDEN.getDimensions().makeBoundingBox(at))) continue;
            Warden warden = EntityType.WARDEN.create(level);
            // A null create() will not succeed on a retry, so the search stops here instead of
            // using up the remaining attempts.
            if (warden == null) return false;
            warden.moveTo(at.x, at.y, at.z, player.getYRot() + 180.0f, 0.0f);
            warden.addTag(TAG);
            warden.setPersistenceRequired();
            enhanceWarden(warden);
            // emerge from the ground like a naturally spawned warden
            warden.setPose(Pose.EMERGING);
            // While IS_EMERGING is present, aimWarden only raises anger and does not set
            // ATTACK_TARGET, so the emerge animation is not cut short.
            warden.getBrain().setMemoryWithExpiry(MemoryModuleType.IS_EMERGING, Unit.INSTANCE, (long) EMERGE_TICKS);
            // no sniffing or digging for the raised warden
            hold(warden);
            // Must precede addFreshEntity for the same reason: onJoin rejects a tagged warden
            // whose uuid is not yet in RISEN.
            RISEN.put(warden.getUUID(), new Risen(player.getUUID(), until, at.y, true));
            level.addFreshEntity(warden);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.WARDEN_AGITATED, SoundSource.HOSTILE, 5.0f, 1.0f);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.SCULK_SOUL,
                    at.x, at.y + 0.3, at.z, 20, 0.6, 0.2, 0.6, 0.03);
            level.sendParticles(GLINT, at.x, at.y + 1.0, at.z, 30, 0.6, 1.0, 0.6, 0);
            return true;
        }
        return false;
    }

    /** Toughen the raised warden &mdash; more health, damage, speed and reach. */
    private static void enhanceWarden(Warden warden) {
        // ADD_MULTIPLIED_TOTAL at 1.0 doubles max health. Attack damage becomes 1.5 times and
        // speed 1.25 times.
        add(warden.getAttribute(Attributes.MAX_HEALTH), 1.0);
        add(warden.getAttribute(Attributes.ATTACK_DAMAGE), 0.5);
        add(warden.getAttribute(Attributes.MOVEMENT_SPEED), 0.25);
        grow(warden, WARDEN_SCALE);
        AttributeInstance follow = warden.getAttribute(Attributes.FOLLOW_RANGE);
        if (follow != null && follow.getBaseValue() < 32.0) follow.setBaseValue(32.0);
        // Health is refilled after the boost, because raising max health leaves current health
        // where it was.
        warden.setHealth(warden.getMaxHealth());
    }

    /** Keeps a raised warden's dig and sniff on cooldown, so it neither burrows away nor sniffs out targets. */
    private static void hold(Warden warden) {
        // 1200 ticks matches LIFETIME. The cooldown is refreshed every tick by onEntityTick, so in
        // practice it never runs out.
        warden.getBrain().setMemoryWithExpiry(MemoryModuleType.DIG_COOLDOWN, Unit.INSTANCE, 1200L);
        warden.getBrain().setMemoryWithExpiry(MemoryModuleType.SNIFF_COOLDOWN, Unit.INSTANCE, 1200L);
    }

    /**
     * Point a raised warden's anger straight at {@code target}; once it has finished emerging, the target
     * also becomes its attack target directly, skipping the roar.
     */
    private static void aimWarden(Warden warden, LivingEntity target) {
        if (target == null) return;
        // 100 is a large anger bump, meant to put this target ahead of whatever the warden was
        // already angry at.
        warden.increaseAngerAt(target, 100, false);
        // After emerging, ROAR_TARGET is cleared and ATTACK_TARGET is set directly, so the warden
        // skips the roar and goes straight for the target.
        if (!warden.getBrain().hasMemoryValue(MemoryModuleType.IS_EMERGING)) {
            warden.getBrain().eraseMemory(MemoryModuleType.ROAR_TARGET);
            warden.getBrain().setMemory(MemoryModuleType.ATTACK_TARGET, target);
        }
    }

    /** Health/damage/armour/knockback/speed/follow-range/size boost for a raised raiser-mob. */
    private static void enhance(Mob mob) {
        // Raisers get 2.5 times max health, 2.25 times attack damage and 1.4 times speed.
        add(mob.getAttribute(Attributes.MAX_HEALTH), 1.5);
        add(mob.getAttribute(Attributes.ATTACK_DAMAGE), 1.25);
        add(mob.getAttribute(Attributes.MOVEMENT_SPEED), 0.4);
        grow(mob, UNDEAD_SCALE);

        AttributeInstance armour = mob.getAttribute(Attributes.ARMOR);
        // Armour and knockback share the ARMOUR modifier id but sit on different attributes. The
        // hasModifier checks keep each one from being applied twice to the same mob.
        if (armour != null && !armour.hasModifier(ARMOUR))
            armour.addPermanentModifier(new AttributeModifier(ARMOUR, 6.0, AttributeModifier.Operation.ADD_VALUE));
        AttributeInstance kb = mob.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        if (kb != null && !kb.hasModifier(ARMOUR))
            kb.addPermanentModifier(new AttributeModifier(ARMOUR, 0.6, AttributeModifier.Operation.ADD_VALUE));
        AttributeInstance follow = mob.getAttribute(Attributes.FOLLOW_RANGE);
        if (follow != null && follow.getBaseValue() < 32.0) follow.setBaseValue(32.0);

        mob.setHealth(mob.getMaxHealth());
    }

    /**
     * Adds the risen army's {@code scale} modifier at {@link AttributeModifier.Operation#ADD_MULTIPLIED_BASE}
     * &mdash; the body ends up {@code (1 + amount)} times its base size.
     */
    private static void grow(Mob mob, double amount) {
        AttributeInstance scale = mob.getAttribute(Attributes.SCALE);
        if (scale != null && !scale.hasModifier(SIZE))
            scale.addPermanentModifier(new AttributeModifier(SIZE, amount, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
    }

    /** Adds the army's multiplicative boost to an attribute, once. */
    private static void add(AttributeInstance attr, double amount) {
        if (attr != null && !attr.hasModifier(BOOST))
            attr.addPermanentModifier(new AttributeModifier(BOOST, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    /** The body for a raiser &mdash; zombies, husks, skeletons, strays and wither skeletons. */
    private static Mob create(ServerLevel level, RandomSource random) {
        // Out of 10: zombie 3, husk 2, skeleton 2, stray 1, wither skeleton 2.
        int roll = random.nextInt(10);
        EntityType<? extends Mob> type = roll < 3 ? EntityType.ZOMBIE
                : roll < 5 ? EntityType.HUSK
                : roll < 7 ? EntityType.SKELETON
                : roll < 8 ? EntityType.STRAY
                : EntityType.WITHER_SKELETON;
        Mob mob = type.create(level);
        if (mob == null) return null;
        if (mob instanceof AgeableMob ageable) ageable.setAge(0);
        if (mob instanceof Zombie z) {
            z.setBaby(false);
            mob.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(random.nextBoolean() ? Items.IRON_SWORD : Items.STONE_AXE));
        } else if (mob instanceof WitherSkeleton) {
            mob.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.STONE_SWORD));
        } else {
            mob.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
        }
        if (random.nextInt(3) == 0) mob.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.CHAINMAIL_HELMET));
        // A drop chance of zero on every slot means gear is never dropped, on top of onDrops
        // cancelling all drops.
        for (EquipmentSlot slot : EquipmentSlot.values()) mob.setDropChance(slot, 0.0f);
        mob.setPersistenceRequired();
        return mob;
    }

    /** Whether {@code e} is one of the raised undead, which never burn in daylight. */
    public static boolean sunProof(Entity e) {
        return isRisen(e);
    }

    /**
     * Keeps a raised warden on the bearer's side: it never stays angry at the bearer, the host or the
     * bearer's pets, drops suspects and targets the bearer may not attack, and never sniffs or digs.
     */
    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Pre event) {
        if (!(event.getEntity() instanceof Warden warden)) return;
        if (warden.level().isClientSide || !isRisen(warden)) return;
        UUID owner = ownerOf(warden);
        if (owner == null) return;
        Brain<Warden> brain = warden.getBrain();
        ServerLevel level = (ServerLevel) warden.level();
        Player bearer = level.getPlayerByUUID(owner);

        // no anger at the bearer, and every few ticks none at anything friendly nearby
        if (bearer != null) warden.getAngerManagement().clearAnger(bearer);
        // The 32-block friendly sweep runs only every 5 ticks to limit the entity query. Clearing
        // anger at the bearer alone runs every tick.
        if (warden.tickCount % 5 == 0)
            for (Entity e : level.getEntities(warden, warden.getBoundingBox().inflate(32),
                    o -> friendlyTo(owner, o)))
                warden.getAngerManagement().clearAnger(e);

        // drop up to four top suspects the bearer may not attack, and any such attack or roar target
        if (bearer instanceof ServerPlayer sp) {
            // At most four passes, since each pass clears only the warden's current top anger
            // target and a new one can come up behind it. The loop stops at the first target the
            // bearer is allowed to hit.
            for (int i = 0; i < 4; i++) {
                LivingEntity angry = warden.getEntityAngryAt().orElse(null);
                if (angry == null || allowed(sp, angry)) break;
                warden.getAngerManagement().clearAnger(angry);
            }
            if (brain.getMemory(MemoryModuleType.ATTACK_TARGET).filter(t -> !allowed(sp, t)).isPresent())
                brain.eraseMemory(MemoryModuleType.ATTACK_TARGET);
            if (brain.getMemory(MemoryModuleType.ROAR_TARGET).filter(t -> !allowed(sp, t)).isPresent())
                brain.eraseMemory(MemoryModuleType.ROAR_TARGET);
        }
        // never target the bearer's side
        if (brain.getMemory(MemoryModuleType.ATTACK_TARGET).filter(t -> friendlyTo(owner, t)).isPresent())
            brain.eraseMemory(MemoryModuleType.ATTACK_TARGET);
        if (brain.getMemory(MemoryModuleType.ROAR_TARGET).filter(t -> friendlyTo(owner, t)).isPresent())
            brain.eraseMemory(MemoryModuleType.ROAR_TARGET);
        if (brain.getMemory(MemoryModuleType.NEAREST_ATTACKABLE).filter(t -> friendlyTo(owner, t)).isPresent())
            brain.eraseMemory(MemoryModuleType.NEAREST_ATTACKABLE);

        // Disturbances are dropped every tick, so sounds and vibrations never send the warden
        // investigating.
        brain.eraseMemory(MemoryModuleType.DISTURBANCE_LOCATION);
        hold(warden);
    }

    /**
     * The bearer is not darkened by their own warden &mdash; Darkness is refused while one of the bearer's
     * wardens is within 32 blocks.
     */
    @SubscribeEvent
    public static void onEffect(MobEffectEvent.Applicable event) {
        if (!(event.getEntity() instanceof Player player)
                || event.getEffectInstance() == null
                || !event.getEffectInstance().is(MobEffects.DARKNESS)
                || !hasWarden(player.getUUID())) return;
        // hasWarden() above is a cheap check on the tracking map. This entity search runs only
        // when the bearer actually owns a warden somewhere.
        if (!player.level().getEntitiesOfClass(Warden.class, player.getBoundingBox().inflate(32.0),
                w -> player.getUUID().equals(ownerOf(w))).isEmpty())
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
    }

    /** Puts out daylight burning on risen bodies (not lava or fire) and lets them walk in the sun. */
    @SubscribeEvent
    public static void onEntityTickPost(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof Mob mob)) return;
        if (mob.level().isClientSide || !isRisen(mob)) return;

        // Only fire that comes from sunlight is put out. A body standing in lava or inside a fire
        // block keeps burning.
        if (mob.getRemainingFireTicks() > 0 && !mob.isInLava()
                && mob.level().getBlockStatesIfLoaded(mob.getBoundingBox())
                        .noneMatch(s -> s.is(BlockTags.FIRE)))
            mob.clearFire();

        // Reset every tick, probably because the navigation's sun avoidance can be turned back on
        // after this point.
        if (mob.getNavigation() instanceof GroundPathNavigation nav) nav.setAvoidSun(false);
    }

    /**
     * The first standing spot scanning down up to 8 blocks from {@code y}: a solid block with two clear,
     * fluid-free blocks above it. Returns the top-centre of that block, or {@code null} if there is none.
     */
    private static Vec3 ground(ServerLevel level, double x, double y, double z) {
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        // At most 8 block rows, starting at y floored: for y = 67.3 it scans rows 67 down to 60.
        // Callers pass the caster's y + 3, so the search covers from 3 above to about 5 below the
        // caster.
        for (int by = (int) Math.floor(y); by > y - 8.0; by--) {
            BlockPos p = new BlockPos(bx, by, bz);
            // Needs a solid block with two collision-free blocks above it, and no fluid in the
            // first of those, so a body does not rise into water or a ceiling.
            if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()
                    && level.getBlockState(p.above()).getCollisionShape(level, p.above()).isEmpty()
                    && level.getFluidState(p.above()).isEmpty()
                    && level.getBlockState(p.above(2)).getCollisionShape(level, p.above(2)).isEmpty())
                return new Vec3(bx + 0.5, by + 1.0, bz + 0.5);
        }
        return null;
    }

    // ===== helpers ==============================================================================

    public static boolean isRisen(Entity e) {
        return e != null && e.getTags().contains(TAG);
    }

    public static UUID ownerOf(Entity e) {
        Risen r = e == null ? null : RISEN.get(e.getUUID());
        return r == null ? null : r.owner;
    }

    /** The bearer, the army and the bearer's own pets. */
    private static boolean friendly(Player bearer, Entity e) {
        if (e == bearer || isRisen(e)) return true;
        return e instanceof OwnableEntity own && bearer.getUUID().equals(own.getOwnerUUID());
    }

    /** The owner, the army and the owner's own pets. */
    private static boolean friendlyTo(UUID owner, Entity e) {
        if (e == null) return false;
        if (e.getUUID().equals(owner) || isRisen(e)) return true;
        return e instanceof OwnableEntity own && owner.equals(own.getOwnerUUID());
    }

    /**
     * Whether the army may fight {@code e}: alive, not on the bearer's side, and for players only
     * survival-mode ones when PvP is on.
     */
    private static boolean fair(ServerPlayer bearer, LivingEntity e) {
        if (e == null || !e.isAlive() || friendlyTo(bearer.getUUID(), e)) return false;
        // Creative and spectator players are never fair targets, and no player is while PvP is
        // off, even the one the bearer aimed at.
        if (e instanceof Player p) return !p.isCreative() && !p.isSpectator() && bearer.server.isPvpAllowed();
        return true;
    }

    /**
     * Whether the bearer's warden may take a quarry. Hostiles and players are always fair game; anything
     * else only if it is the cast's focus, the mob the bearer last hurt, or the mob that last hurt the
     * bearer.
     */
    private static boolean allowed(ServerPlayer bearer, LivingEntity e) {
        if (!fair(bearer, e)) return false;
        // Passive mobs, such as animals, are left alone unless the bearer singled them out by aim
        // or by hurting them, or they hurt the bearer.
        if (e instanceof Enemy || e instanceof Player) return true;
        UUID focus = FOCUS.get(bearer.getUUID());
        return e.getUUID().equals(focus) || e == bearer.getLastHurtMob() || e == bearer.getLastHurtByMob();
    }

    /**
     * The army's best quarry for one body: the cast's focus, else the mob the bearer hurt within the last
     * 10 seconds, else whatever last hurt the bearer, else the nearest hostile or player around the body.
     */
    private static LivingEntity pick(ServerPlayer bearer, Mob mob) {
        ServerLevel level = bearer.serverLevel();
        UUID focus = FOCUS.get(bearer.getUUID());
        if (focus != null && level.getEntity(focus) instanceof LivingEntity f
                && fair(bearer, f) && f.distanceToSqr(mob) < 64 * 64) return f;
        // the lead only lasts a breath
        LivingEntity hit = bearer.getLastHurtMob();
        // 200 ticks is 10 seconds since the bearer's last hit.
        if (hit != null && fair(bearer, hit) && bearer.tickCount - bearer.getLastHurtMobTimestamp() < 200) return hit;
        LivingEntity by = bearer.getLastHurtByMob();
        if (by != null && fair(bearer, by)) return by;

        // no lead: the nearest foe, natural hostiles and players only
        LivingEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                mob.getBoundingBox().inflate(SEEK), candidate -> (candidate instanceof Enemy || candidate instanceof Player) && fair(bearer, candidate))) {
            double d = e.distanceToSqr(mob);
            if (d < bestD) { bestD = d; best = e; }
        }
        return best;
    }

    // ===== the host =============================================================================

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (RISEN.isEmpty()) return;
        MinecraftServer server = event.getServer();
        int tick = server.getTickCount();

        Iterator<Map.Entry<UUID, Risen>> it = RISEN.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Risen> e = it.next();
            Risen r = e.getValue();
            ServerPlayer bearer = server.getPlayerList().getPlayer(r.owner);
            Mob mob = null;
            for (ServerLevel level : server.getAllLevels()) {
                if (level.getEntity(e.getKey()) instanceof Mob m) { mob = m; break; }
            }
            // Dead or unloaded bodies are found in no level and are dropped from the army. This
            // keeps count() and hasWarden() from holding slots for them.
            if (mob == null || !mob.isAlive()) { it.remove(); continue; }
            ServerLevel level = (ServerLevel) mob.level();
            // the bearer is gone, or the lifetime ran out &mdash; the body crumbles back into the soil
            if (bearer == null || !bearer.isAlive() || bearer.level() != level || level.getGameTime() >= r.until) {
                crumble(mob);
                it.remove();
                continue;
            }

            if (r.rising > 0) {
                // breaking through the crust — rooted under the floor, weightless, inert, half-emerged
                r.rising--;
                // Climbs 0.08 per tick, clamped at groundY. Over 20 ticks that is 1.6 blocks,
                // exactly the depth it was placed below ground, so it reaches the surface on the
                // last rising tick.
                double y = Math.min(r.groundY, mob.getY() + 0.08);
                mob.setPos(mob.getX(), y, mob.getZ());
                mob.setDeltaMovement(Vec3.ZERO);
                if (tick % 3 == 0) {
                    net.minecraft.world.level.block.state.BlockState soil =
                            level.getBlockState(BlockPos.containing(mob.getX(), r.groundY - 0.5, mob.getZ()));
                    if (!soil.isAir())
                        level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(
                                        net.minecraft.core.particles.ParticleTypes.BLOCK, soil),
                                mob.getX(), r.groundY + 0.1, mob.getZ(), 8, 0.35, 0.05, 0.35, 0.1);
                    level.sendParticles(net.minecraft.core.particles.ParticleTypes.SOUL,
                            mob.getX(), r.groundY + 0.2, mob.getZ(), 2, 0.3, 0.1, 0.3, 0.02);
                }
                if (r.rising == 0) {
                    // Snaps to groundY in case the climb fell short, and only then gives back AI,
                    // gravity, collision and vulnerability.
                    mob.setPos(mob.getX(), r.groundY, mob.getZ());
                    mob.setNoAi(false);
                    mob.setNoGravity(false);
                    mob.noPhysics = false;
                    mob.setInvulnerable(false);
                    level.playSound(null, mob.getX(), mob.getY(), mob.getZ(),
                            SoundEvents.ZOMBIE_AMBIENT, SoundSource.HOSTILE, 1.0f, 0.6f);
                }
                // Rising bodies skip targeting, fire clearing and the ambient particles for this
                // tick.
                continue;
            }
            if (mob.getRemainingFireTicks() > 0 && !mob.isInLava()
                    && level.getBlockStatesIfLoaded(mob.getBoundingBox()).noneMatch(s -> s.is(BlockTags.FIRE)))
                mob.clearFire();

            // keep pressing the bearer's foes, never the bearer's side; with nothing to fight, follow the
            // bearer. The warden drops any target it may not take.
            if (tick % 10 == 0) {
                LivingEntity t = mob.getTarget();
                if (mob instanceof Warden warden) {
                    // Keeps the current target only while the bearer is allowed to attack it.
                    // Otherwise it re-picks, which may return null.
                    LivingEntity next = t != null && allowed(bearer, t) ? t : pick(bearer, mob);
                    aimWarden(warden, next);
                    // 144 = 12 squared: with no foe, the warden walks back once it is more than 12
                    // blocks from the bearer, and stops within 4.
                    if (next == null && warden.distanceToSqr(bearer) > 144) {
                        warden.getBrain().setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(bearer, 1.0f, 4));
                    }
                } else if (t == null || !fair(bearer, t)) {
                    LivingEntity next = pick(bearer, mob);
                    mob.setTarget(next);
                    if (next == null && mob.distanceToSqr(bearer) > 10 * 10) {
                        mob.getNavigation().moveTo(bearer, 1.2);
                    }
                }
            }
            if (tick % 4 == 0) {
                level.sendParticles(GLINT, mob.getX(), mob.getY() + mob.getBbHeight() * 0.6, mob.getZ(),
                        1, mob.getBbWidth() * 0.4, mob.getBbHeight() * 0.3, mob.getBbWidth() * 0.4, 0);
            }
            if (tick % 12 == 0) {
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.SOUL_FIRE_FLAME,
                        mob.getX(), mob.getEyeY(), mob.getZ(), 1, 0.15, 0.05, 0.15, 0);
            }
        }
    }

    /** The body falls back into the earth &mdash; soul-light and still shot through with gold. */
    private static void crumble(Mob mob) {
        if (mob.level() instanceof ServerLevel level) {
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.SOUL,
                    mob.getX(), mob.getY() + 0.8, mob.getZ(), 10, 0.3, 0.5, 0.3, 0.03);
            level.sendParticles(GLINT, mob.getX(), mob.getY() + 0.8, mob.getZ(), 12, 0.3, 0.5, 0.3, 0);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE,
                    mob.getX(), mob.getY() + 0.5, mob.getZ(), 6, 0.3, 0.4, 0.3, 0.01);
        }
        mob.discard();
    }

    /** Calls off the owner's whole host &mdash; every raised body crumbles and the cast's focus is forgotten. */
    public static void dismiss(UUID owner) {
        List<UUID> ids = new ArrayList<>();
        // Ids are collected first and removed afterwards, so RISEN is never changed while forEach
        // walks over it.
        RISEN.forEach((k, r) -> { if (r.owner.equals(owner)) ids.add(k); });
        // The focus is cleared even when no bodies remain.
        FOCUS.remove(owner);
        if (ids.isEmpty()) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        for (UUID id : ids) {
            RISEN.remove(id);
            // With no running server, the entries are still untracked. Any bodies that remain
            // would be refused by onJoin if they were reloaded.
            if (server != null)
                for (ServerLevel level : server.getAllLevels())
                    if (level.getEntity(id) instanceof Mob m) crumble(m);
        }
    }

    // ===== the host only fights out =============================================================

    @SubscribeEvent
    public static void onTarget(LivingChangeTargetEvent event) {
        UUID owner = ownerOf(event.getEntity());
        // Stops any tracked body, whether raiser or warden, from locking onto the bearer, the host
        // or the bearer's pets.
        if (owner != null && event.getNewAboutToBeSetTarget() != null
                && friendlyTo(owner, event.getNewAboutToBeSetTarget())) {
            event.setCanceled(true); // your dead do not turn on you
        }
    }

    @SubscribeEvent
    public static void onDamage(LivingIncomingDamageEvent event) {
        Entity src = event.getSource().getEntity();
        UUID owner = ownerOf(src);
        // Only damage from a tracked body is blocked. Damage from a tagged but untracked body goes
        // through.
        if (owner != null && friendlyTo(owner, event.getEntity())) {
            event.setCanceled(true); // your dead do not turn on you
        }
    }

    @SubscribeEvent
    public static void onConvert(LivingConversionEvent.Pre event) {
        if (isRisen(event.getEntity())) event.setCanceled(true); // your dead do not turn into something else
    }

    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        if (isRisen(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onXp(LivingExperienceDropEvent event) {
        if (isRisen(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // A bearer's death dismisses the host immediately instead of waiting for the next server
        // tick.
        if (event.getEntity() instanceof ServerPlayer player) dismiss(player.getUUID());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        dismiss(event.getEntity().getUUID());
    }

    /** Raised bodies that are no longer tracked &mdash; e.g. loaded from a save &mdash; do not rejoin the world. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        Entity e = event.getEntity();
        // RISEN lives only in memory and is cleared on stop, so any tagged body reloaded from a
        // save is untracked here and is refused entry rather than left standing without an owner.
        if (!event.getLevel().isClientSide() && isRisen(e) && !RISEN.containsKey(e.getUUID()))
            event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Tracking lives only in memory and is wiped here. Any tagged bodies saved in the world
        // are then rejected by onJoin when they load.
        RISEN.clear();
        FOCUS.clear();
    }
}
