// Stand-in for the host's EntityType: only the members this mod calls.
package net.minecraft.world.entity;

import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Fox;
import net.minecraft.world.entity.animal.Parrot;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.animal.camel.Camel;
import net.minecraft.world.entity.animal.goat.Goat;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.animal.horse.Llama;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Stray;
import net.minecraft.world.entity.monster.Strider;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.storage.loot.LootTable;

public class EntityType<T extends Entity> implements EntityTypeTest<Entity, T> {
    public static final EntityType<ArmorStand> ARMOR_STAND = vanilla("armor_stand", ArmorStand::new, MobCategory.MISC, 0.5F, 1.975F);
    public static final EntityType<ItemEntity> ITEM = vanilla("item", ItemEntity::new, MobCategory.MISC, 0.25F, 0.25F);
    public static final EntityType<ItemFrame> ITEM_FRAME = vanilla("item_frame", ItemFrame::new, MobCategory.MISC, 0.5F, 0.5F);
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = vanilla("experience_orb", ExperienceOrb::new, MobCategory.MISC, 0.5F, 0.5F);
    public static final EntityType<Arrow> ARROW = vanilla("arrow", Arrow::new, MobCategory.MISC, 0.5F, 0.5F);
    public static final EntityType<LargeFireball> FIREBALL = vanilla("fireball", LargeFireball::new, MobCategory.MISC, 1.0F, 1.0F);
    public static final EntityType<SmallFireball> SMALL_FIREBALL = vanilla("small_fireball", SmallFireball::new, MobCategory.MISC, 0.3125F, 0.3125F);
    public static final EntityType<FireworkRocketEntity> FIREWORK_ROCKET = vanilla("firework_rocket", FireworkRocketEntity::new, MobCategory.MISC, 0.25F, 0.25F);
    public static final EntityType<ThrownPotion> POTION = vanilla("potion", ThrownPotion::new, MobCategory.MISC, 0.25F, 0.25F);
    public static final EntityType<EvokerFangs> EVOKER_FANGS = vanilla("evoker_fangs", EvokerFangs::new, MobCategory.MISC, 0.5F, 0.8F);
    public static final EntityType<Allay> ALLAY = vanilla("allay", Allay::new, MobCategory.CREATURE, 0.35F, 0.6F);
    /**
     * Several types are built here from generic classes, such as Animal for the armadillo, cow and
     * frog or Monster for the enderman, where the game has a dedicated class for each.
     */
    public static final EntityType<Animal> ARMADILLO = vanilla("armadillo", Animal::new, MobCategory.CREATURE, 0.7F, 0.65F);
    public static final EntityType<Bat> BAT = vanilla("bat", Bat::new, MobCategory.AMBIENT, 0.5F, 0.9F);
    public static final EntityType<Blaze> BLAZE = vanilla("blaze", Blaze::new, MobCategory.MONSTER, 0.6F, 1.8F);
    public static final EntityType<Display.BlockDisplay> BLOCK_DISPLAY = vanilla("block_display", Display.BlockDisplay::new, MobCategory.MISC, 0.0F, 0.0F);
    public static final EntityType<Boat> BOAT = vanilla("boat", Boat::new, MobCategory.MISC, 1.375F, 0.5625F);
    public static final EntityType<Monster> BREEZE = vanilla("breeze", Monster::new, MobCategory.MONSTER, 0.6F, 1.77F);
    public static final EntityType<Camel> CAMEL = vanilla("camel", Camel::new, MobCategory.CREATURE, 1.7F, 2.375F);
    public static final EntityType<Cat> CAT = vanilla("cat", Cat::new, MobCategory.CREATURE, 0.6F, 0.7F);
    public static final EntityType<Chicken> CHICKEN = vanilla("chicken", Chicken::new, MobCategory.CREATURE, 0.4F, 0.7F);
    public static final EntityType<Animal> COW = vanilla("cow", Animal::new, MobCategory.CREATURE, 0.9F, 1.4F);
    public static final EntityType<Creeper> CREEPER = vanilla("creeper", Creeper::new, MobCategory.MONSTER, 0.6F, 1.7F);
    public static final EntityType<AbstractHorse> DONKEY = vanilla("donkey", AbstractHorse::new, MobCategory.CREATURE, 1.4F, 1.5F);
    public static final EntityType<AbstractHurtingProjectile> DRAGON_FIREBALL = vanilla("dragon_fireball", AbstractHurtingProjectile::new, MobCategory.MISC, 1.0F, 1.0F);
    public static final EntityType<Zombie> DROWNED = vanilla("drowned", Zombie::new, MobCategory.MONSTER, 0.6F, 1.95F);
    public static final EntityType<ElderGuardian> ELDER_GUARDIAN = vanilla("elder_guardian", ElderGuardian::new, MobCategory.MONSTER, 2.0F, 2.0F);
    public static final EntityType<Monster> ENDERMAN = vanilla("enderman", Monster::new, MobCategory.MONSTER, 0.6F, 2.9F);
    public static final EntityType<EnderDragon> ENDER_DRAGON = vanilla("ender_dragon", EnderDragon::new, MobCategory.MONSTER, 16.0F, 8.0F);
    public static final EntityType<Monster> EVOKER = vanilla("evoker", Monster::new, MobCategory.MONSTER, 0.6F, 1.95F);
    public static final EntityType<FallingBlockEntity> FALLING_BLOCK = vanilla("falling_block", FallingBlockEntity::new, MobCategory.MISC, 0.98F, 0.98F);
    public static final EntityType<Fox> FOX = vanilla("fox", Fox::new, MobCategory.CREATURE, 0.6F, 0.7F);
    public static final EntityType<Animal> FROG = vanilla("frog", Animal::new, MobCategory.CREATURE, 0.5F, 0.5F);
    public static final EntityType<Ghast> GHAST = vanilla("ghast", Ghast::new, MobCategory.MONSTER, 4.0F, 4.0F);
    public static final EntityType<Goat> GOAT = vanilla("goat", Goat::new, MobCategory.CREATURE, 0.9F, 1.3F);
    public static final EntityType<Horse> HORSE = vanilla("horse", Horse::new, MobCategory.CREATURE, 1.3965F, 1.6F);
    public static final EntityType<Zombie> HUSK = vanilla("husk", Zombie::new, MobCategory.MONSTER, 0.6F, 1.95F);
    public static final EntityType<Monster> ILLUSIONER = vanilla("illusioner", Monster::new, MobCategory.MONSTER, 0.6F, 1.95F);
    public static final EntityType<Interaction> INTERACTION = vanilla("interaction", Interaction::new, MobCategory.MISC, 0.0F, 0.0F);
    public static final EntityType<Display.ItemDisplay> ITEM_DISPLAY = vanilla("item_display", Display.ItemDisplay::new, MobCategory.MISC, 0.0F, 0.0F);
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = vanilla("lightning_bolt", LightningBolt::new, MobCategory.MISC, 0.0F, 0.0F);
    public static final EntityType<Llama> LLAMA = vanilla("llama", Llama::new, MobCategory.CREATURE, 0.9F, 1.87F);
    public static final EntityType<Monster> MAGMA_CUBE = vanilla("magma_cube", Monster::new, MobCategory.MONSTER, 0.52F, 0.52F);
    public static final EntityType<Animal> MOOSHROOM = vanilla("mooshroom", Animal::new, MobCategory.CREATURE, 0.9F, 1.4F);
    public static final EntityType<AbstractHorse> MULE = vanilla("mule", AbstractHorse::new, MobCategory.CREATURE, 1.4F, 1.6F);
    public static final EntityType<Animal> OCELOT = vanilla("ocelot", Animal::new, MobCategory.CREATURE, 0.6F, 0.7F);
    public static final EntityType<Animal> PANDA = vanilla("panda", Animal::new, MobCategory.CREATURE, 1.3F, 1.25F);
    public static final EntityType<Parrot> PARROT = vanilla("parrot", Parrot::new, MobCategory.CREATURE, 0.5F, 0.9F);
    public static final EntityType<Phantom> PHANTOM = vanilla("phantom", Phantom::new, MobCategory.MONSTER, 0.9F, 0.5F);
    public static final EntityType<Pig> PIG = vanilla("pig", Pig::new, MobCategory.CREATURE, 0.9F, 0.9F);
    public static final EntityType<AbstractPiglin> PIGLIN_BRUTE = vanilla("piglin_brute", AbstractPiglin::new, MobCategory.MONSTER, 0.6F, 1.95F);
    public static final EntityType<Monster> PILLAGER = vanilla("pillager", Monster::new, MobCategory.MONSTER, 0.6F, 1.95F);
    public static final EntityType<Player> PLAYER = vanilla("player", null, MobCategory.MISC, 0.6F, 1.8F, 1.62F);
    public static final EntityType<Animal> RABBIT = vanilla("rabbit", Animal::new, MobCategory.CREATURE, 0.4F, 0.5F);
    public static final EntityType<Monster> RAVAGER = vanilla("ravager", Monster::new, MobCategory.MONSTER, 1.95F, 2.2F);
    public static final EntityType<Sheep> SHEEP = vanilla("sheep", Sheep::new, MobCategory.CREATURE, 0.9F, 1.3F);
    public static final EntityType<Skeleton> SKELETON = vanilla("skeleton", Skeleton::new, MobCategory.MONSTER, 0.6F, 1.99F);
    public static final EntityType<AbstractHorse> SKELETON_HORSE = vanilla("skeleton_horse", AbstractHorse::new, MobCategory.CREATURE, 1.3965F, 1.6F);
    public static final EntityType<Monster> SLIME = vanilla("slime", Monster::new, MobCategory.MONSTER, 0.52F, 0.52F);
    public static final EntityType<Monster> SPIDER = vanilla("spider", Monster::new, MobCategory.MONSTER, 1.4F, 0.9F);
    public static final EntityType<Stray> STRAY = vanilla("stray", Stray::new, MobCategory.MONSTER, 0.6F, 1.99F);
    public static final EntityType<Strider> STRIDER = vanilla("strider", Strider::new, MobCategory.CREATURE, 0.9F, 1.7F);
    public static final EntityType<Display.TextDisplay> TEXT_DISPLAY = vanilla("text_display", Display.TextDisplay::new, MobCategory.MISC, 0.0F, 0.0F);
    public static final EntityType<Llama> TRADER_LLAMA = vanilla("trader_llama", Llama::new, MobCategory.CREATURE, 0.9F, 1.87F);
    public static final EntityType<Animal> TURTLE = vanilla("turtle", Animal::new, MobCategory.CREATURE, 1.2F, 0.4F);
    public static final EntityType<Vex> VEX = vanilla("vex", Vex::new, MobCategory.MONSTER, 0.4F, 0.8F);
    public static final EntityType<Villager> VILLAGER = vanilla("villager", Villager::new, MobCategory.MISC, 0.6F, 1.95F);
    public static final EntityType<Monster> VINDICATOR = vanilla("vindicator", Monster::new, MobCategory.MONSTER, 0.6F, 1.95F);
    public static final EntityType<Warden> WARDEN = vanilla("warden", Warden::new, MobCategory.MONSTER, 0.9F, 2.9F);
    public static final EntityType<Witch> WITCH = vanilla("witch", Witch::new, MobCategory.MONSTER, 0.6F, 1.95F);
    public static final EntityType<WitherBoss> WITHER = vanilla("wither", WitherBoss::new, MobCategory.MONSTER, 0.9F, 3.5F);
    public static final EntityType<WitherSkeleton> WITHER_SKELETON = vanilla("wither_skeleton", WitherSkeleton::new, MobCategory.MONSTER, 0.7F, 2.4F);
    public static final EntityType<AbstractHurtingProjectile> WITHER_SKULL = vanilla("wither_skull", AbstractHurtingProjectile::new, MobCategory.MISC, 0.3125F, 0.3125F);
    public static final EntityType<Wolf> WOLF = vanilla("wolf", Wolf::new, MobCategory.CREATURE, 0.6F, 0.85F);
    public static final EntityType<Zombie> ZOMBIE = vanilla("zombie", Zombie::new, MobCategory.MONSTER, 0.6F, 1.95F);
    public static final EntityType<AbstractHorse> ZOMBIE_HORSE = vanilla("zombie_horse", AbstractHorse::new, MobCategory.CREATURE, 1.3965F, 1.6F);

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean fireImmune;
    private final boolean canSummon;
    private final boolean canSerialize;
    private final int clientTrackingRange;
    private final int updateInterval;
    private String descriptionId;

    public EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, boolean fireImmune,
            boolean canSummon, boolean canSerialize, int clientTrackingRange, int updateInterval) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.fireImmune = fireImmune;
        this.canSummon = canSummon;
        this.canSerialize = canSerialize;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
    }

    private static <T extends Entity> EntityType<T> vanilla(String id, EntityFactory<T> factory, MobCategory category, float w, float h) {
        return vanilla(id, factory, category, w, h, h * 0.85F);
    }

    private static <T extends Entity> EntityType<T> vanilla(String id, EntityFactory<T> factory, MobCategory category, float w, float h, float eye) {
        Builder<T> builder = Builder.of(factory, category).sized(w, h).eyeHeight(eye);
        // Only these seven ids are marked fire immune here, and every type otherwise keeps the
        // builder defaults for summoning, saving, tracking range and update interval, unlike the
        // game, which tunes these per type (its player type, for one, is not saved, cannot be
        // summoned and is tracked from further away).
        if (Set.of("blaze", "ghast", "magma_cube", "strider", "wither", "wither_skeleton", "ender_dragon").contains(id)) builder.fireImmune();
        EntityType<T> type = builder.build(id);
        Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(id), type);
        return type;
    }

    public T create(Level level) {
        if (factory == null) return null;
        return factory.create(this, level);
    }

    public static Optional<EntityType<?>> byString(String id) {
        ResourceLocation loc = ResourceLocation.tryParse(id);
        return loc == null ? Optional.empty() : BuiltInRegistries.ENTITY_TYPE.getOptional(loc);
    }

    public static ResourceLocation getKey(EntityType<?> type) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(type);
    }

    public static Optional<Entity> create(CompoundTag tag, Level level) {
        // An id with no registered type gives an empty Optional silently here, unlike the game,
        // which logs a warning naming the skipped id.
        return byString(tag.getString("id")).map(type -> {
            Entity e = type.create(level);
            if (e != null) e.load(tag);
            return e;
        });
    }

    public static Entity loadEntityRecursive(CompoundTag tag, Level level, Function<Entity, Entity> onLoad) {
        // A runtime exception thrown while loading propagates out of this stub, unlike the game,
        // which logs it and treats that entity as absent.
        Entity e = create(tag, level).map(onLoad).orElse(null);
        if (e != null && tag.contains("Passengers")) {
            var list = tag.getList("Passengers", 10);
            for (int i = 0; i < list.size(); i++) {
                Entity p = loadEntityRecursive(list.getCompound(i), level, onLoad);
                if (p != null) p.startRiding(e, true);
            }
        }
        return e;
    }

    @Override
    public T tryCast(Entity entity) {
        return entity != null && entity.getType() == this ? cast(entity) : null;
    }

    @SuppressWarnings("unchecked")
    private T cast(Entity entity) {
        return (T) entity;
    }

    @Override
    public Class<? extends Entity> getBaseClass() {
        return Entity.class;
    }

    public boolean is(TagKey<EntityType<?>> tag) {
        return BuiltInRegistries.ENTITY_TYPE.getResourceKey(this)
                .flatMap(BuiltInRegistries.ENTITY_TYPE::getHolder)
                .map(h -> h.is(tag))
                .orElse(false);
    }

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(this);
            descriptionId = key == null ? "entity.unregistered" : "entity." + key.getNamespace() + "." + key.getPath().replace('/', '.');
        }
        return descriptionId;
    }

    /** The loot table its entities roll on death: <namespace>:entities/<path> of its id. */
    public ResourceKey<LootTable> getDefaultLootTable() {
        return ResourceKey.create(Registries.LOOT_TABLE, getKey(this).withPath(p -> "entities/" + p));
    }

    public Component getDescription() {
        return Component.translatable(getDescriptionId());
    }

    public String toShortString() {
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return key == null ? "unregistered" : key.getPath();
    }

    public MobCategory getCategory() { return category; }
    public EntityDimensions getDimensions() { return dimensions; }
    public float getWidth() { return dimensions.width(); }
    public float getHeight() { return dimensions.height(); }
    public boolean fireImmune() { return fireImmune; }
    public boolean canSummon() { return canSummon; }
    public boolean canSerialize() { return canSerialize; }
    public int clientTrackingRange() { return clientTrackingRange; }
    public int updateInterval() { return updateInterval; }

    @Override
    public String toString() {
        return "EntityType[" + toShortString() + "]";
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        private boolean fireImmune;
        private boolean canSummon = true;
        private boolean serialize = true;
        private int clientTrackingRange = 5;
        private int updateInterval = 3;
        private boolean eyeSet;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public static <T extends Entity> Builder<T> createNothing(MobCategory category) {
            return new Builder<>((type, level) -> null, category);
        }

        public Builder<T> sized(float width, float height) {
            EntityDimensions sized = EntityDimensions.scalable(width, height);
            // Unlike the game's builder, where sized replaces the dimensions outright and so drops
            // an eye height set by an earlier eyeHeight call, this keeps that eye height.
            dimensions = eyeSet ? sized.withEyeHeight(dimensions.eyeHeight()) : sized;
            return this;
        }

        public Builder<T> eyeHeight(float eyeHeight) {
            dimensions = dimensions.withEyeHeight(eyeHeight);
            eyeSet = true;
            return this;
        }

        public Builder<T> ridingOffset(float offset) {
            // The offset is ignored here, while the game's builder records it as a vehicle
            // attachment point on the dimensions.
            return this;
        }

        public Builder<T> passengerAttachments(float... heights) {
            // The heights are ignored here, while the game's builder adds them as passenger
            // attachment points.
            return this;
        }

        public Builder<T> fireImmune() {
            fireImmune = true;
            return this;
        }

        public Builder<T> noSummon() {
            canSummon = false;
            return this;
        }

        public Builder<T> noSave() {
            serialize = false;
            return this;
        }

        public Builder<T> clientTrackingRange(int range) {
            clientTrackingRange = range;
            return this;
        }

        public Builder<T> updateInterval(int interval) {
            updateInterval = interval;
            return this;
        }

        public Builder<T> setShouldReceiveVelocityUpdates(boolean value) {
            // The value is ignored here, while the game's builder stores it on the built type.
            return this;
        }

        public EntityType<T> build(String id) {
            return new EntityType<>(factory, category, dimensions, fireImmune, canSummon, serialize, clientTrackingRange, updateInterval);
        }
    }
}
