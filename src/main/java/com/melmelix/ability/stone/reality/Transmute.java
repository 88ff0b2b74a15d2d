package com.melmelix.ability.stone.reality;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.ability.stone.StoneLimits;
import com.melmelix.bossfight.BossFights;
import com.melmelix.bossfight.BossGriefing;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.power.Aim;
import com.melmelix.power.Stones;
import com.melmelix.world.RealmGuard;
import com.melmelix.world.StoryProtection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Fox;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.goat.Goat;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.living.AnimalTameEvent;
import net.neoforged.neoforge.event.entity.living.BabyEntitySpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingConversionEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * <b>Transmute:</b> aimed at an ordinary creature, turns it (and a few mobs next to it) into a
 * stand-in vanilla creature for a while; aimed at a player, morphs them, but only for a caster holding
 * all six stones. Vanilla dragons become a timed stand-in too; protected creatures resist and are hurt
 * instead. Aimed at blocks, it steps the blocks around the hit one notch along a fixed table: stone
 * becomes glass, cobble becomes clean stone, soil becomes sand.
 *
 * <p>The <b>stand-in pool</b> is a fixed, weighted list of vanilla creatures: farm animals (chicken, cow,
 * pig, sheep, rabbit) and others (wolf, cat, villager, fox, goat, parrot). A stand-in is never the
 * target's own kind.
 *
 * <p>The original creature is saved into the stand-in's persistent NBT, so when the spell ends the
 * stand-in is removed, a puff marks where it stood, and the original is recreated from that save. Kill a
 * stand-in and the original comes back and dies with the same damage source.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Transmute {

    private Transmute() {}

    /** Reach (blocks). */
    public static final double RANGE = 24.0;
    /** Block-transmute radius at base mastery. */
    public static final double RADIUS = 2.0;
    /** Block-transmute radius at full mastery. */
    public static final double RADIUS_MASTERED = 3.0;
    /**
     * This is the most blocks changed by one cast, nearest first.
     */
    public static final int MAX_BLOCKS = 48;
    /** How long the stand-in spell lasts by default, in ticks. */
    public static final int MOB_TICKS = 300;
    public static final int MOB_TICKS_MASTERED = 500;
    /** How many mobs the spell covers at once. */
    public static final int MAX_MOBS = 3;
    /**
     * This is the group size at three-quarters mastery or more, the target included.
     */
    public static final int MAX_MOBS_MASTERED = 5;
    /**
     * Neighbours are gathered within this many blocks of the target's bounding box.
     */
    public static final double MOB_SPREAD = 2.5;
    /**
     * This cooldown, in ticks, follows a block change or a resisted cast.
     */
    public static final int BLOCK_COOLDOWN = 50;

    /**
     * Slowness and weakness from a resisted cast last this many ticks.
     */
    public static final int RESIST_TICKS = 100;
    public static final float RESIST_DAMAGE = 4.0F;
    public static final float BOSS_OWED_CAP = 200.0F;
    /** How far the Ender Dragon stand-in may be placed from its recorded origin. */
    private static final double DRAGON_REACH = 80.0;
    private static final String KEY = "melmelix_transmuted";
    private static final String TAG = "melmelix_stand_in";

    /** The stand-in pool: what the spell may conjure, and how often. */
    private record Pool(EntityType<?> type, int weight, boolean babies) {}

    /**
     * Weights are relative. Chicken at 14 out of 98 is picked about one time in seven when nothing
     * is excluded. Parrot is never picked for a baby target.
     */
    private static final List<Pool> POOL = List.of(
            new Pool(EntityType.CHICKEN, 14, true),
            new Pool(EntityType.COW, 12, true),
            new Pool(EntityType.PIG, 12, true),
            new Pool(EntityType.SHEEP, 12, true),
            new Pool(EntityType.RABBIT, 10, true),
            new Pool(EntityType.WOLF, 8, true),
            new Pool(EntityType.CAT, 8, true),
            new Pool(EntityType.VILLAGER, 8, true),
            new Pool(EntityType.FOX, 6, true),
            new Pool(EntityType.GOAT, 5, true),
            new Pool(EntityType.PARROT, 3, false));

    /** Block change table, one notch at a time. Unlisted blocks are not touched. */
    private static final Map<Block, Block> STEP = new IdentityHashMap<>();

    static {
        // Each entry moves one notch. Sand and sandstone map to each other, so repeated casts flip
        // between the two.
        step(Blocks.STONE, Blocks.GLASS);
        step(Blocks.SMOOTH_STONE, Blocks.GLASS);
        step(Blocks.COBBLESTONE, Blocks.STONE);
        step(Blocks.MOSSY_COBBLESTONE, Blocks.COBBLESTONE);
        step(Blocks.GRANITE, Blocks.STONE);
        step(Blocks.DIORITE, Blocks.STONE);
        step(Blocks.ANDESITE, Blocks.STONE);
        step(Blocks.TUFF, Blocks.STONE);
        step(Blocks.DEEPSLATE, Blocks.TINTED_GLASS);
        step(Blocks.COBBLED_DEEPSLATE, Blocks.DEEPSLATE);
        step(Blocks.GRAVEL, Blocks.DIRT);
        step(Blocks.GRASS_BLOCK, Blocks.DIRT);
        step(Blocks.PODZOL, Blocks.DIRT);
        step(Blocks.MYCELIUM, Blocks.DIRT);
        step(Blocks.DIRT_PATH, Blocks.DIRT);
        step(Blocks.MUD, Blocks.DIRT);
        step(Blocks.DIRT, Blocks.SAND);
        step(Blocks.COARSE_DIRT, Blocks.SAND);
        step(Blocks.ROOTED_DIRT, Blocks.SAND);
        step(Blocks.RED_SAND, Blocks.SAND);
        step(Blocks.SAND, Blocks.SANDSTONE);
        step(Blocks.SANDSTONE, Blocks.SAND);
        step(Blocks.CLAY, Blocks.TERRACOTTA);
        step(Blocks.NETHERRACK, Blocks.BLACKSTONE);
    }

    private static void step(Block from, Block to) {
        STEP.put(from, to);
    }

    public static void register() {
        ServerAbilities.register(GemAbility.TRANSMUTE, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) {
                return Transmute.cast(player);
            }
        });
    }

    private static boolean cast(ServerPlayer player) {
        EntityHitResult e = Aim.entity(player, RANGE,
                candidate -> candidate instanceof LivingEntity
                        || candidate instanceof EnderDragonPart, 0.3);
        // A hit on a dragon part is redirected to the dragon itself, so the whole boss is judged
        // rather than the part.
        Entity hit = e == null ? null
                : e.getEntity() instanceof EnderDragonPart part ? part.parentMob : e.getEntity();
        // An entity the spell may not touch falls through to the block aim behind it, rather than
        // failing the cast.
        if (hit != null && RealityFx.touchable(hit, player)) {
            return entity(player, (LivingEntity) hit);
        }
        BlockHitResult b = Aim.block(player, RANGE);
        if (b.getType() != HitResult.Type.BLOCK) {
            return false;
        }
        return blocks(player, b.getBlockPos());
    }

    private static boolean entity(ServerPlayer player, LivingEntity target) {
        ServerLevel level = player.serverLevel();
        // The shield check comes before every other branch, players included.
        if (RealityFx.shielded(target)) {
            // Barrier first: the guard wins, and the spell breaks on it.
            RealityFx.deflected(player, target);
            return false;
        }
        if (target instanceof ServerPlayer other) {
            // Transmuting a player is a Morph and needs all six stones.
            if (!Stones.allSix(player)) {
                player.displayClientMessage(Component.translatable(
                        "message.melmelix.transmute.players_need_six"), true);
                return false;
            }
            Morph.start(other, 600);
            RealityFx.puff(level, RealityFx.middle(other), 24, 0.6);
            level.playSound(null, other.getX(), other.getY(), other.getZ(),
                    SoundEvents.ILLUSIONER_CAST_SPELL, SoundSource.PLAYERS, 1.0F, 0.8F);
            return true;
        }
        // Any other Player, for example a fake one, is neither morphed nor transmuted.
        if (target instanceof Player) {
            return false;
        }

        float m = RealityFx.mastery(player);
        if (StoneLimits.vanillaBoss(target)
                && target instanceof Mob vb
                && TransmuteBosses.busy(vb)) {
            // A busy vanilla boss resists.
            resist(player, target);
            // A resisted cast still counts as used and goes on cooldown.
            RealityFx.cooldownLater(player, GemAbility.TRANSMUTE, BLOCK_COOLDOWN, true);
            return true;
        }
        if (StoneLimits.vanillaDragon(target) && target instanceof Mob boss) {
            // Vanilla dragons become a single timed stand-in.
            int ticks = Math.round(MOB_TICKS + (MOB_TICKS_MASTERED - MOB_TICKS) * m);
            if (!toStandIn(level, boss, ticks)) {
                player.displayClientMessage(Component.translatable(
                        "message.melmelix.transmute.nothing"), true);
                return false;
            }
            level.playSound(null, target.getX(), target.getY(), target.getZ(),
                    SoundEvents.ILLUSIONER_CAST_SPELL, SoundSource.PLAYERS, 1.6F, 0.6F);
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.transmute.boss", target.getDisplayName())
                    .withStyle(ChatFormatting.RED), true);
            return true;
        }
        if (!StoneLimits.limited(target) && !RealityFx.modCreature(target) && target instanceof Mob) {
            int ticks = Math.round(MOB_TICKS + (MOB_TICKS_MASTERED - MOB_TICKS) * m);
            // The larger group needs at least three-quarters mastery. Below that, at most 3 mobs
            // are taken, the target included.
            int max = m >= 0.75F ? MAX_MOBS_MASTERED : MAX_MOBS;
            List<Mob> picks = new ArrayList<>();
            picks.add((Mob) target);
            // Neighbours get the same exclusions as the target, plus a shield check, so the spread
            // cannot reach anything the direct aim could not.
            List<Mob> near = level.getEntitiesOfClass(Mob.class,
                    target.getBoundingBox().inflate(MOB_SPREAD),
                    nearby -> nearby != target && RealityFx.touchable(nearby, player)
                            && !StoneLimits.limited(nearby) && !StoneLimits.vanillaDragon(nearby)
                            && !RealityFx.modCreature(nearby) && !RealityFx.shielded(nearby));
            // The nearest neighbours fill the remaining slots first.
            near.sort(Comparator.comparingDouble(nearMob -> nearMob.distanceToSqr(target)));
            for (Mob extra : near) {
                if (picks.size() >= max) {
                    break;
                }
                picks.add(extra);
            }
            int done = 0;
            for (Mob mob : picks) {
                if (toStandIn(level, mob, ticks)) {
                    done++;
                }
            }
            if (done == 0) {
                player.displayClientMessage(Component.translatable(
                        "message.melmelix.transmute.nothing"), true);
                return false;
            }
            level.playSound(null, target.getX(), target.getY(), target.getZ(),
                    SoundEvents.ILLUSIONER_CAST_SPELL, SoundSource.PLAYERS, 1.0F, 1.2F);
            return true;
        }

        // Protected living things resist.
        resist(player, target);
        RealityFx.cooldownLater(player, GemAbility.TRANSMUTE, BLOCK_COOLDOWN, true);
        return true;
    }

    /** Fails, visibly, against creatures the spell may not change: slows, weakens and hurts them. */
    private static void resist(ServerPlayer player, LivingEntity target) {
        ServerLevel level = player.serverLevel();
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, RESIST_TICKS, 1), player);
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, RESIST_TICKS, 0), player);
        target.hurt(RealityFx.source(player), RESIST_DAMAGE * RealityFx.offense(player));
        RealityFx.puff(level, RealityFx.middle(target), 20, target.getBbWidth() / 2.0 + 0.3);
        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.PLAYERS, 1.0F, 0.5F);
        player.displayClientMessage(Component.translatable(
                "message.melmelix.transmute.resists", target.getDisplayName())
                .withStyle(ChatFormatting.RED), true);
    }

    /** Picks a stand-in from the POOL — weighted, never the target's own kind. */
    private static EntityType<?> pick(ServerLevel level, EntityType<?> not, boolean baby) {
        int total = 0;
        for (Pool p : POOL) {
            if (p.type() != not && (!baby || p.babies())) {
                total += p.weight();
            }
        }
        // nextInt needs a positive bound. If every entry is excluded, total is 0, the loop finds
        // nothing and chicken is the fallback. The pool weights sum to 98. Excluding cow leaves 86
        // for an adult and 83 for a baby, since the parrot has no baby form.
        int roll = level.random.nextInt(Math.max(1, total));
        for (Pool p : POOL) {
            // The skip rule must match the summing loop above, or the roll could run past the end.
            if (p.type() == not || baby && !p.babies()) {
                continue;
            }
            roll -= p.weight();
            if (roll < 0) {
                return p.type();
            }
        }
        return EntityType.CHICKEN;
    }

    /**
     * Conjures the stand-in in the target's place and saves the target into the stand-in's
     * persistent NBT ({@code saveAsPassenger}), so the restore brings back the same creature.
     * Returns false if nothing was transmuted.
     */
    private static boolean toStandIn(ServerLevel level, Mob mob, int ticks) {
        if (data(mob) != null) {
            return false; // already transmuted
        }
        boolean boss = StoneLimits.vanillaDragon(mob);
        boolean baby = !boss && mob.isBaby();
        EntityType<?> type = pick(level, mob.getType(), baby);
        Entity made = type.create(level);
        if (!(made instanceof Mob standIn)) {
            if (made != null) {
                made.discard();
            }
            return false;
        }

        mob.ejectPassengers();
        mob.stopRiding();
        CompoundTag orig = new CompoundTag();
        // The target is unmounted and its riders ejected first, so the save holds this creature
        // alone and the riders stay in the world. If the save refuses, nothing has been discarded
        // yet.
        if (!mob.saveAsPassenger(orig)) {
            return false;
        }
        CompoundTag data = new CompoundTag();
        data.put("orig", orig);
        // The expiry is an absolute game time, so it survives chunk unloads and reloads.
        data.putLong("until", level.getGameTime() + ticks);
        data.putBoolean("baby", baby);

        Vec3 at = mob.position();
        if (boss) {
            data.putBoolean("boss", true);
            data.putString("dim", level.dimension().location().toString());
            data.putDouble("hx", at.x);
            data.putDouble("hy", at.y);
            data.putDouble("hz", at.z);
            if (mob instanceof EnderDragon d) {
                // Keep the dragon's stand-in within DRAGON_REACH of the recorded origin.
                TransmuteBosses.remember(d, data);
                // "origin" is written into data by TransmuteBosses.remember just above, as a
                // packed BlockPos.
                BlockPos o = BlockPos.of(data.getLong("origin"));
                double dx = at.x - (o.getX() + 0.5);
                double dz = at.z - (o.getZ() + 0.5);
                double r = Math.sqrt(dx * dx + dz * dz);
                if (r > DRAGON_REACH) {
                    // This pulls the point back onto the DRAGON_REACH circle around the origin
                    // block centre, keeping the height. A dragon 100 blocks due east ends up 80
                    // blocks east.
                    at = new Vec3(o.getX() + 0.5 + dx / r * DRAGON_REACH, at.y,
                            o.getZ() + 0.5 + dz / r * DRAGON_REACH);
                }
            }
        }
        standIn.moveTo(at.x, at.y, at.z, mob.getYRot(), 0.0F);
        standIn.setYHeadRot(mob.getYHeadRot());
        standIn.setPersistenceRequired();
        standIn.setCanPickUpLoot(false);
        standIn.setBaby(baby);
        flavour(level, standIn);
        if (mob.hasCustomName()) {
            standIn.setCustomName(mob.getCustomName());
        }
        standIn.addTag(TAG);
        // The saved state lives in persistent data so it outlives chunk saves. The tag lets the
        // tick and leave handlers filter cheaply.
        standIn.getPersistentData().put(KEY, data);

        Vec3 c = RealityFx.middle(mob);
        float width = mob.getBbWidth();
        // Discarding rather than killing means the original fires no death event and drops
        // nothing. It is rebuilt from the save.
        mob.discard(); // no death drops
        level.addFreshEntity(standIn);
        RealityFx.puff(level, c, boss ? 40 : 16, Math.min(4.0, width / 2.0 + 0.2));
        level.sendParticles(ParticleTypes.POOF, c.x, c.y, c.z, boss ? 20 : 6, 0.3, 0.3, 0.3, 0.02);
        return true;
    }

    /** Gives the new mob a little of its new life: biome variants, a random wool colour, no eggs or horns. */
    private static void flavour(ServerLevel level, Mob mob) {
        Holder<Biome> biome = level.getBiome(mob.blockPosition());
        if (mob instanceof Chicken c) {
            c.eggTime = 12000; // not today
        } else if (mob instanceof Sheep s) {
            s.setColor(Sheep.getRandomSheepColor(level.random));
            s.setSheared(true);
        } else if (mob instanceof Goat g) {
            g.removeHorns();
        } else if (mob instanceof Fox f) {
            f.setVariant(Fox.Type.byBiome(biome));
        } else if (mob instanceof Villager v) {
            v.setVillagerData(v.getVillagerData().setType(VillagerType.byBiome(biome)));
        }
    }

    private static CompoundTag data(Entity e) {
        if (e instanceof Mob
                && (e.getTags().contains(TAG)
                || e instanceof Chicken)
                && e.getPersistentData().contains(KEY)) {
            return e.getPersistentData().getCompound(KEY);
        }
        return null;
    }

    private static boolean standIn(Entity e) {
        if (e == null || e.level().isClientSide) {
            return false;
        }
        CompoundTag d = data(e);
        // A spent save no longer counts, so interaction and targeting blocks lift once the
        // original is back.
        return d != null && !d.getBoolean("spent");
    }

    private static boolean bossStandIn(Entity e) {
        // data() is non-null here because standIn() already checked it.
        return standIn(e) && data(e).getBoolean("boss");
    }

    /**
     * Recreates the saved creature and marks the saved state as spent, so any later removal
     * event cannot restore it again. Boss stand-ins go back to their recorded dimension and spot
     * when stranded elsewhere, and dragons always do. With {@code owed}, damage stored while a boss
     * was a stand-in is dealt to the restored creature.
     */
    private static Optional<Entity> restore(ServerLevel level, Vec3 at, CompoundTag data, boolean owed) {
        // The spent flag is checked and set before anything is created. The discard that follows a
        // restore fires the leave event, and that event must see the save as used.
        if (data.getBoolean("spent")) {
            return Optional.empty();
        }
        data.putBoolean("spent", true);
        ServerLevel to = level;
        Vec3 pos = at;
        if (data.getBoolean("boss")) {
            ServerLevel home = level.getServer().getLevel(ResourceKey.create(Registries.DIMENSION,
                    ResourceLocation.parse(data.getString("dim"))));
            if (home == null) {
                home = level;
            }
            boolean stranded = home != level || at.y < level.getMinBuildHeight();
            // Dragons restore at the recorded spot, even in the same level.
            if (stranded || data.getBoolean("dragon")) {
                to = home;
                pos = new Vec3(data.getDouble("hx"), data.getDouble("hy"), data.getDouble("hz"));
            }
        }
        Optional<Entity> made = EntityType.create(data.getCompound("orig"), to);
        if (made.isEmpty()) {
            return Optional.empty();
        }
        Entity orig = made.get();
        orig.moveTo(pos.x, pos.y, pos.z, orig.getYRot(), orig.getXRot());
        // The original's saved UUID may already be taken in the target level, for example after a
        // duplicate restore path. Adding a second entity with the same UUID would fail, so it gets
        // a fresh one.
        if (to.getEntity(orig.getUUID()) != null) {
            // Another entity already holds this UUID: the restored one gets a fresh one.
            orig.setUUID(UUID.randomUUID());
        }
        if (orig instanceof EnderDragon d) {
            TransmuteBosses.relink(to, d, data);
        }
        to.addFreshEntity(orig);
        // Owed damage is only dealt when the attacker is still found in the target level.
        // Otherwise the debt is dropped.
        if (owed && orig instanceof LivingEntity living
                && data.getFloat("owed") > 0.0F && data.hasUUID("by")) {
            Entity by = to.getEntity(data.getUUID("by"));
            var src = by instanceof Player p ? to.damageSources().playerAttack(p)
                    : by instanceof LivingEntity l ? to.damageSources().mobAttack(l) : null;
            if (src != null) {
                // Clearing the hurt cooldown stops the owed hit from being swallowed by
                // invulnerability frames left over from spawning.
                living.invulnerableTime = 0;
                living.hurt(src, data.getFloat("owed"));
            }
        }
        Vec3 c = RealityFx.middle(orig);
        RealityFx.puff(to, c, 16, Math.min(4.0, orig.getBbWidth() / 2.0 + 0.2));
        to.sendParticles(ParticleTypes.POOF, c.x, c.y, c.z, 6, 0.3, 0.3, 0.3, 0.02);
        to.playSound(null, c.x, c.y, c.z, SoundEvents.ILLUSIONER_MIRROR_MOVE,
                SoundSource.NEUTRAL, 0.8F, 1.0F);
        return made;
    }

    // ---- Runtime ----------------------------------------------------------------------------------------------------

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        Entity e = event.getEntity();
        if (!(e instanceof Mob mob) || e.level().isClientSide) {
            return;
        }
        // Untagged chickens are only checked every 10 ticks.
        if (!e.getTags().contains(TAG) && (!(e instanceof Chicken) || e.tickCount % 10 != 0)) {
            return;
        }
        CompoundTag data = data(e);
        if (data == null || data.getBoolean("spent")) {
            return;
        }

        // Stand-in sheep stay shorn.
        if (e instanceof Sheep s && !s.isSheared()) {
            s.setSheared(true);
        }
        // Keeping a sheep shorn runs every tick. The rest of the upkeep runs every tenth tick.
        if (e.tickCount % 10 != 0) {
            return;
        }
        if (e instanceof Chicken chicken) {
            // Stand-in chickens keep from laying eggs.
            chicken.eggTime = Math.max(chicken.eggTime, 6000);
        }
        if (data.contains("baby") && mob.isBaby() != data.getBoolean("baby")) {
            mob.setBaby(data.getBoolean("baby"));
        }

        ServerLevel level = (ServerLevel) e.level();
        // The fight is held only while the saved original still carries its UUID under the vanilla
        // "UUID" key.
        if (data.getBoolean("dragon") && data.getCompound("orig").hasUUID("UUID")) {
            // Hold the dragon's fight while its stand-in lives.
            TransmuteBosses.holdFight(level, data.getCompound("orig").getUUID("UUID"));
        }
        if (level.getGameTime() < data.getLong("until") || !mob.isAlive()) {
            return;
        }
        if (restore(level, mob.position(), data, true).isPresent()) {
            mob.discard(); // vanishes without a death event or drops
        }
    }

    /** Killing a stand-in restores the original and kills it with the same damage source. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof Mob standIn) || !(standIn.level() instanceof ServerLevel level)) {
            return;
        }
        CompoundTag data = data(standIn);
        if (data == null) {
            return;
        }
        restore(level, standIn.position(), data, false).ifPresent(orig -> {
            if (orig instanceof LivingEntity living && StoneLimits.vanillaDragon(living)) {
                DamageSource source = event.getSource();
                Entity attacker = event.getSource().getEntity();
                StoneLimits.killOutright(living, source,
                        attacker instanceof ServerPlayer p ? p : null);
            } else if (orig instanceof LivingEntity living) {
                // If the lethal hit does not land, kill it anyway.
                DamageSource source = event.getSource();
                living.invulnerableTime = 0;
                // The lethal hit is sized above health plus absorption. If it is cancelled or
                // absorbed, kill() is the fallback.
                if (!living.hurt(source, living.getMaxHealth() + living.getAbsorptionAmount() + 1000.0F)
                        && living.isAlive()) {
                    living.kill();
                }
            } else {
                // A restored non-living entity is simply removed.
                orig.discard();
            }
        });
    }

    /** Boss stand-ins take no damage; they store it and pay it at restore. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBossStandInDamage(LivingDamageEvent.Pre event) {
        LivingEntity e = event.getEntity();
        if (!bossStandIn(e) || event.getSource().is(DamageTypes.GENERIC_KILL)) {
            return;
        }
        Entity by = event.getSource().getEntity();
        float dmg = event.getNewDamage();
        // Self-inflicted and sourceless damage, NaN or infinite amounts, and zero are not stored.
        // All of them are still zeroed below.
        if (by != null && by != e && Float.isFinite(dmg) && dmg > 0.0F) {
            CompoundTag data = data(e);
            // The debt is capped. With 190 already owed, a 30-point hit leaves 200, not 220. Only
            // the last attacker is kept in "by".
            data.putFloat("owed", Math.min(BOSS_OWED_CAP, data.getFloat("owed") + dmg));
            data.putUUID("by", by.getUUID());
        }
        event.setNewDamage(0.0F);
    }

    /** A stand-in removed for good still restores its original, one tick later. */
    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        Entity e = event.getEntity();
        if (!(e.level() instanceof ServerLevel level)
                || !(e.getTags().contains(TAG) || e instanceof Chicken)) {
            return;
        }
        CompoundTag data = data(e);
        Entity.RemovalReason why = e.getRemovalReason();
        if (data == null || data.getBoolean("spent") || why == null || !why.shouldDestroy()) {
            return;
        }
        CompoundTag copy = data.copy();
        // The live tag is marked spent before the deferred restore runs, so any other removal or
        // death event in between finds nothing to restore. The copy keeps "spent" unset so that
        // the restore itself can still go ahead.
        data.putBoolean("spent", true); // one restore, even before the deferred callback runs
        Vec3 at = e.position();
        RealityFx.later(() -> restore(level, at, copy, true));
    }

    /** A stand-in drops no loot and no experience. */
    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        if (data(event.getEntity()) != null) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onXp(LivingExperienceDropEvent event) {
        if (data(event.getEntity()) != null) {
            event.setCanceled(true);
        }
    }

    /** Players cannot interact with a stand-in. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (standIn(event.getTarget())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onInteractAt(PlayerInteractEvent.EntityInteractSpecific event) {
        if (standIn(event.getTarget())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent
    public static void onTame(AnimalTameEvent event) {
        if (standIn(event.getAnimal())) {
            event.setCanceled(true);
        }
    }

    /** Stand-ins cannot breed. */
    @SubscribeEvent
    public static void onBreed(BabyEntitySpawnEvent event) {
        if (standIn(event.getParentA()) || standIn(event.getParentB())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onConvert(LivingConversionEvent.Pre event) {
        if (standIn(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /** Stand-ins never take a target. */
    @SubscribeEvent
    public static void onTarget(LivingChangeTargetEvent event) {
        // Only new targets are blocked. Clearing a target is still allowed.
        if (event.getNewAboutToBeSetTarget() != null && standIn(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onMount(EntityMountEvent event) {
        // Only mounting is blocked. Dismounting is left alone.
        if (event.isMounting() && standIn(event.getEntityBeingMounted())) {
            event.setCanceled(true);
        }
    }

    // ---- Blocks: stone that forgot itself ---------------------------------------------------------------------------

    private static boolean blocks(ServerPlayer player, BlockPos centre) {
        ServerLevel level = player.serverLevel();
        if (!BossGriefing.allowed(level)) {
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.transmute.no_griefing"), true);
            return false;
        }
        if (RealmGuard.modDimension(level.dimension())) {
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.transmute.realm"), true);
            return false;
        }
        float m = RealityFx.mastery(player);
        // At m = 0.5 the radius is 2.5, so the cube reaches 3 blocks each way and keeps positions
        // within a squared distance of 6.25.
        double radius = RADIUS + (RADIUS_MASTERED - RADIUS) * m;
        int r = (int) Math.ceil(radius);

        List<BlockPos> ball = new ArrayList<>();
        for (BlockPos p : BlockPos.betweenClosed(centre.offset(-r, -r, -r), centre.offset(r, r, r))) {
            if (p.distSqr(centre) <= radius * radius) {
                ball.add(p.immutable());
            }
        }
        // Sorting by distance makes the MAX_BLOCKS cap keep the blocks nearest the hit rather than
        // a corner of the cube.
        ball.sort(Comparator.comparingDouble(p -> p.distSqr(centre)));

        // Blocks around other entities holding a relic are left alone.
        List<AABB> keep = new ArrayList<>();
        // The search box is wider than the ball by 2 blocks, so holders just outside it still
        // protect blocks within reach of their inflated boxes.
        for (Entity relic : level.getEntities((Entity) null, new AABB(centre).inflate(r + 2.0),
                candidate -> candidate != player && RealityFx.holdsRelic(candidate))) {
            keep.add(relic.getBoundingBox().inflate(1.0));
        }

        int changed = 0;
        for (BlockPos p : ball) {
            if (changed >= MAX_BLOCKS) {
                break;
            }
            // Blocks touching a relic holder's box, inflated by one block, are skipped but do not
            // count toward the cap.
            if (near(keep, p)) {
                continue;
            }
            if (change(level, player, p)) {
                changed++;
            }
        }
        if (changed == 0) {
            player.displayClientMessage(Component.translatable(
                    "message.melmelix.transmute.nothing"), true);
            return false;
        }
        Vec3 c = Vec3.atCenterOf(centre);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.PLAYERS, 1.4F, 0.7F);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.ILLUSIONER_CAST_SPELL,
                SoundSource.PLAYERS, 0.8F, 1.4F);
        RealityFx.cooldownLater(player, GemAbility.TRANSMUTE, BLOCK_COOLDOWN, true);
        return true;
    }

    private static boolean change(ServerLevel level, ServerPlayer player, BlockPos p) {
        BlockState from = level.getBlockState(p);
        Block to = STEP.get(from.getBlock());
        // A block is skipped when it is unlisted, unloaded, holds a block entity or is
        // unbreakable. It is also skipped when the player may not build here, or when it lies in a
        // fight arena or a protected spot.
        if (to == null
                || !level.isLoaded(p)
                || from.hasBlockEntity()
                || from.getDestroySpeed(level, p) < 0.0F
                || !level.mayInteract(player, p)
                || inArena(level, p)
                || StoryProtection.protectedAt(level, p)) {
            return false;
        }
        // Protection mods may veto the change through a break event.
        var ask = new BlockEvent.BreakEvent(level, p, from, player);
        NeoForge.EVENT_BUS.post(ask);
        if (ask.isCanceled()) {
            return false;
        }
        // Flag 3 updates neighbours and sends the change to clients.
        level.setBlock(p, to.defaultBlockState(), 3);
        // Particles appear on about one changed block in three, to limit packets.
        if (level.random.nextInt(3) == 0) {
            level.sendParticles(new DustParticleOptions(
                            level.random.nextBoolean() ? RealityFx.RED : RealityFx.DARK, 1.2F),
                    p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5, 2, 0.4, 0.4, 0.4, 0.0);
        }
        return true;
    }

    /** Whether the block touches any of the kept boxes. */
    private static boolean near(List<AABB> keep, BlockPos p) {
        AABB box = new AABB(p);
        for (AABB k : keep) {
            if (k.intersects(box)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the block lies inside a boss fight arena in this level. */
    private static boolean inArena(ServerLevel level, BlockPos p) {
        Vec3 at = Vec3.atCenterOf(p);
        for (String id : BossFights.ids()) {
            BossFights.Fight f = BossFights.get(id);
            if (f != null && f.in(level) && f.contains(at)) {
                return true;
            }
        }
        return false;
    }
}
