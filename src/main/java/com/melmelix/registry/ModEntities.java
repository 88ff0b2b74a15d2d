/*
 * Declares every custom entity type of the mod as a deferred registration on one shared ENTITIES
 * register, so each public constant is a handle that resolves only after the game has run the
 * entity-type registry step. Each entry pairs an id with a builder supplier. The supplier sets the
 * entity factory, the mob category, the hitbox, the client tracking range, the position-sync
 * interval, and flags such as fire immunity and blocking /summon. The NpcEntity types all come
 * from the private npc helper, and only the NpcRole it captures tells them apart. Static fields
 * initialise in source order, so ENTITIES has to be declared before any register call runs.
 */
package com.melmelix.registry;

import com.melmelix.ability.stone.reality.AetherFxEntity;
import com.melmelix.ability.stone.space.GravityWellEntity;
import com.melmelix.ability.stone.space.MiniPortalEntity;
import com.melmelix.ability.stone.space.SpaceCageEntity;
import com.melmelix.asgardforge.OrcSmithEntity;
import com.melmelix.boss.MagicOrbEntity;
import com.melmelix.chambers.AetherCrystalEntity;
import com.melmelix.chambers.AetherHoundEntity;
import com.melmelix.chambers.ChamberEntity;
import com.melmelix.chambers.FrostShardEntity;
import com.melmelix.chambers.MalekithEntity;
import com.melmelix.chambers.RedBoltEntity;
import com.melmelix.container.ContainerEntity;
import com.melmelix.copter.BabyTitanEntity;
import com.melmelix.copter.CopterMissileEntity;
import com.melmelix.copter.CosmicBoltEntity;
import com.melmelix.copter.ThanoscopterEntity;
import com.melmelix.courier.CourierEntity;
import com.melmelix.earth10005.DoomEntity;
import com.melmelix.earth10005.DoomRiftEntity;
import com.melmelix.earth10005.SentinelWreckEntity;
import com.melmelix.forge.ForgeEntity;
import com.melmelix.hydra.BulletEntity;
import com.melmelix.hydra.HydraSoldierEntity;
import com.melmelix.hydra.RedSkullBoss;
import com.melmelix.hydra.SpatialBarrierEntity;
import com.melmelix.ironman.suit.Mark1MissileEntity;
import com.melmelix.item.HeavyItemEntity;
import com.melmelix.knowhere.CollectorMachineEntity;
import com.melmelix.knowhere.SpacerEntity;
import com.melmelix.knowhere.SpecimenEntity;
import com.melmelix.latveria.DoomstadtMuralEntity;
import com.melmelix.npc.NpcEntity;
import com.melmelix.npc.NpcRole;
import com.melmelix.power.BlackHoleEntity;
import com.melmelix.power.GiantMoonEntity;
import com.melmelix.power.MeteorEntity;
import com.melmelix.power.PurpleStormEntity;
import com.melmelix.rift.RiftEntity;
import com.melmelix.ronan.CelestialEntity;
import com.melmelix.ronan.CelestialMeteorEntity;
import com.melmelix.ronan.PowerMissileEntity;
import com.melmelix.ronan.RonanEntity;
import com.melmelix.ronan.ShockwaveEntity;
import com.melmelix.sanctum.AstralBodyEntity;
import com.melmelix.sanctum.DarkRiftEntity;
import com.melmelix.sanctum.GoldBeamEntity;
import com.melmelix.sanctum.MirrorDomeEntity;
import com.melmelix.sanctum.MirrorFormationEntity;
import com.melmelix.sanctum.MirrorRealmEntity;
import com.melmelix.sanctum.QuakeWaveEntity;
import com.melmelix.sanctum.SanctumArena;
import com.melmelix.sanctum.SorcererClone;
import com.melmelix.sanctum.SorcererEntity;
import com.melmelix.shield.ShieldAgentEntity;
import com.melmelix.soulstone.SoulBoltEntity;
import com.melmelix.soulstone.SoulFxEntity;
import com.melmelix.soulstone.SoulStoneEntity;
import com.melmelix.soulstone.forms.SoulAncientOneEntity;
import com.melmelix.soulstone.forms.SoulCelestialEntity;
import com.melmelix.soulstone.forms.SoulHoleEntity;
import com.melmelix.soulstone.forms.SoulMalekithEntity;
import com.melmelix.soulstone.forms.SoulNukeEntity;
import com.melmelix.soulstone.forms.SoulVisionEntity;
import com.melmelix.storm.BifrostBeamEntity;
import com.melmelix.storm.BifrostMarkEntity;
import com.melmelix.storm.MeteorHalfEntity;
import com.melmelix.storm.StormBoltEntity;
import com.melmelix.storm.ThrownStormbreaker;
import com.melmelix.svartalfheim.ConvergenceRiftEntity;
import com.melmelix.svartalfheim.DarkElfEntity;
import com.melmelix.tonsberg.OldManEntity;
import com.melmelix.tonsberg.VillagerFolkEntity;
import com.melmelix.valkyrie.PegasusEntity;
import com.melmelix.valkyrie.ValkyrieEntity;
import com.melmelix.valkyrie.ValkyrieSpearEntity;
import com.melmelix.vormir.LightPillarEntity;
import com.melmelix.westview.DamnedSoulEntity;
import com.melmelix.westview.MindStoneCore;
import com.melmelix.westview.RockFormationEntity;
import com.melmelix.westview.SealedStoneEntity;
import com.melmelix.westview.UltronOrbEntity;
import com.melmelix.westview.UltronSentryEntity;
import com.melmelix.westview.UndeadMalekithEntity;
import com.melmelix.westview.UndeadSorcererEntity;
import com.melmelix.westview.UndeadVisionEntity;
import com.melmelix.westview.VisionEntity;
import com.melmelix.westview.WandaEntity;
import com.melmelix.westview.WestviewArena;
import com.melmelix.westview.WitchOrbEntity;
import com.melmelix.westview.ZombieThanosEntity;
import com.melmelix.world.asgard.AsgardMapEntity;
import com.melmelix.world.asgard.AsgardianEntity;
import com.melmelix.world.asgard.GateEntity;
import com.melmelix.world.asgard.prop.PalacePropEntity;
import com.melmelix.world.asgard.relic.RelicDisplayEntity;
import com.melmelix.world.asgard.wizard.ElfWizardEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Holds only static registration handles. Other code reads a type through a constant, for example
 * ModEntities.RIFT.get(). Asking a holder for its value before the entity-type registry has been
 * filled fails.
 */
public final class ModEntities {

    /**
     * The private constructor prevents instantiation, since all members are static.
     */
    private ModEntities() {}

    /**
     * All types are created under the "melmelix" namespace. Nothing in this class takes
     * effect until ENTITIES is attached to the mod event bus. Every holder below depends on that
     * single attachment.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");

    /**
     * The hitbox is wide and low: 7.2 blocks across X and Z and 4.0 blocks high. updateInterval(1)
     * sends position to clients every tick. A tracking range of 16 chunks lets clients follow it
     * up to 16 × 16 = 256 blocks away, still limited by the server's view distance.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BifrostBeamEntity>> BIFROST_BEAM =
            ENTITIES.register("bifrost_beam", () -> EntityType.Builder
                    .<BifrostBeamEntity>of(BifrostBeamEntity::new, MobCategory.MISC)
                    .sized(7.2F, 4.0F).clientTrackingRange(16).updateInterval(1)
                    .fireImmune().noSummon().build("bifrost_beam"));

    /** The thrown Stormbreaker. */
    public static final DeferredHolder<EntityType<?>, EntityType<ThrownStormbreaker>> THROWN_STORMBREAKER =
            ENTITIES.register("thrown_stormbreaker", () -> EntityType.Builder
                    .<ThrownStormbreaker>of(ThrownStormbreaker::new, MobCategory.MISC)
                    .sized(0.8F, 0.8F).clientTrackingRange(8).updateInterval(1)
                    .fireImmune().noSummon().build("thrown_stormbreaker"));

    /**
     * At 0.2 by 0.2 this is the smallest hitbox in the class. With an 8-chunk range, clients stop
     * tracking it beyond 8 × 16 = 128 blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<StormBoltEntity>> STORM_BOLT =
            ENTITIES.register("storm_bolt", () -> EntityType.Builder
                    .<StormBoltEntity>of(StormBoltEntity::new, MobCategory.MISC)
                    .sized(0.2F, 0.2F).clientTrackingRange(8).updateInterval(1)
                    .fireImmune().noSummon().build("storm_bolt"));

    /**
     * updateInterval(40) sends movement only every 40 ticks, which is two seconds at 20 ticks per
     * second. An entity that moved quickly under this interval would appear to jump between
     * updates on clients.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BifrostMarkEntity>> BIFROST_MARK =
            ENTITIES.register("bifrost_mark", () -> EntityType.Builder
                    .<BifrostMarkEntity>of(BifrostMarkEntity::new, MobCategory.MISC)
                    .sized(0.5F, 0.1F).clientTrackingRange(8).updateInterval(40)
                    .fireImmune().noSummon().build("bifrost_mark"));

    /**
     * The box is 1.4 wide and 2.4 tall and is resynced once per second (20 ticks). Like every type
     * in this first group except HEAVY_ITEM, it is fire-immune and blocked from /summon.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RiftEntity>> RIFT =
            ENTITIES.register("rift", () -> EntityType.Builder
                    .<RiftEntity>of(RiftEntity::new, MobCategory.MISC)
                    .sized(1.4F, 2.4F).clientTrackingRange(10).updateInterval(20)
                    .fireImmune().noSummon().build("rift"));

    /**
     * This is the only entry in the opening group that sets neither fireImmune nor noSummon. It is
     * therefore not fire-immune at the type level and can be created with /summon.
     * updateInterval(3) syncs it every third tick, and the 6-chunk range reaches 96 blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HeavyItemEntity>> HEAVY_ITEM =
            ENTITIES.register("heavy_item", () -> EntityType.Builder
                    .<HeavyItemEntity>of(HeavyItemEntity::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F).clientTrackingRange(6).updateInterval(3)
                    .build("heavy_item"));

    /* ====== power ====== */

    public static final DeferredHolder<EntityType<?>, EntityType<BlackHoleEntity>> BLACK_HOLE =
            ENTITIES.register("black_hole", () -> EntityType.Builder
                    .<BlackHoleEntity>of(BlackHoleEntity::new, MobCategory.MISC)
                    .sized(1.0F, 1.0F).clientTrackingRange(16).updateInterval(1)
                    .fireImmune().noSummon().build("black_hole"));

    /**
     * A 1.5-block cube synced every tick and tracked out to 256 blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MeteorEntity>> METEOR =
            ENTITIES.register("meteor", () -> EntityType.Builder
                    .<MeteorEntity>of(MeteorEntity::new, MobCategory.MISC)
                    .sized(1.5F, 1.5F).clientTrackingRange(16).updateInterval(1)
                    .fireImmune().noSummon().build("meteor"));

    /**
     * Uses the same tracking range and per-tick sync as METEOR, but with a smaller 1.0-block cube.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MeteorHalfEntity>> METEOR_HALF =
            ENTITIES.register("meteor_half", () -> EntityType.Builder
                    .<MeteorHalfEntity>of(MeteorHalfEntity::new, MobCategory.MISC)
                    .sized(1.0F, 1.0F).clientTrackingRange(16).updateInterval(1)
                    .fireImmune().noSummon().build("meteor_half"));

    /**
     * The 32-chunk range is the widest in the class, shared only with LIGHT_PILLAR and CELESTIAL.
     * It lets clients keep it in view up to 512 blocks away if the server view distance allows.
     * Position syncs every 2 ticks, ten times a second.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GiantMoonEntity>> GIANT_MOON =
            ENTITIES.register("giant_moon", () -> EntityType.Builder
                    .<GiantMoonEntity>of(GiantMoonEntity::new, MobCategory.MISC)
                    .sized(2.0F, 2.0F).clientTrackingRange(32).updateInterval(2)
                    .fireImmune().noSummon().build("giant_moon"));

    /**
     * A tall column box, 3 blocks wide and 6 high, synced every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PurpleStormEntity>> PURPLE_STORM =
            ENTITIES.register("purple_storm", () -> EntityType.Builder
                    .<PurpleStormEntity>of(PurpleStormEntity::new, MobCategory.MISC)
                    .sized(3.0F, 6.0F).clientTrackingRange(16).updateInterval(1)
                    .fireImmune().noSummon().build("purple_storm"));

    /**
     * The registry id is stone_container, not the field name. The id string is what saved entity
     * data stores, so changing it would leave entities already saved under the old id without a
     * matching type. Without noSummon, /summon can create it.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ContainerEntity>> CONTAINER =
            ENTITIES.register("stone_container", () -> EntityType.Builder
                    .<ContainerEntity>of(ContainerEntity::new, MobCategory.MISC)
                    .sized(0.7F, 0.7F).clientTrackingRange(8).updateInterval(1)
                    .fireImmune().build("stone_container"));

    /**
     * A fire-immune 1-block cube synced every tick. It omits noSummon, so /summon can create it.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ForgeEntity>> FORGE =
            ENTITIES.register("forge", () -> EntityType.Builder
                    .<ForgeEntity>of(ForgeEntity::new, MobCategory.MISC)
                    .sized(1.0F, 1.0F).clientTrackingRange(16).updateInterval(1)
                    .fireImmune().build("forge"));

    /**
     * Registered under bifrost_gate rather than gate. The box is player-like at 0.6 by 2.0 and is
     * synced every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GateEntity>> GATE =
            ENTITIES.register("bifrost_gate", () -> EntityType.Builder
                    .<GateEntity>of(GateEntity::new, MobCategory.MISC)
                    .sized(0.6F, 2.0F).clientTrackingRange(16).updateInterval(1)
                    .fireImmune().build("bifrost_gate"));

    /**
     * Registered as chamber_column. At 4 blocks wide and 12 tall this is the tallest hitbox in the
     * class, so its collision and hit area reach far above its base position.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ChamberEntity>> CHAMBER =
            ENTITIES.register("chamber_column", () -> EntityType.Builder
                    .<ChamberEntity>of(ChamberEntity::new, MobCategory.MISC)
                    .sized(4.0F, 12.0F).clientTrackingRange(10).updateInterval(1)
                    .fireImmune().build("chamber_column"));

    /**
     * The MONSTER category groups it with hostile mobs in vanilla's per-category accounting. It is
     * player-sized at 0.6 by 1.95. With no updateInterval call it keeps the builder's default sync
     * rate, and its 10-chunk range reaches 160 blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MalekithEntity>> MALEKITH =
            ENTITIES.register("malekith", () -> EntityType.Builder
                    .<MalekithEntity>of(MalekithEntity::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F).clientTrackingRange(10)
                    .fireImmune().noSummon().build("malekith"));

    /**
     * Tracked from far away (32 chunks) but resynced only every 20 ticks. That pairing fits only
     * while it stays mostly in place.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<LightPillarEntity>> LIGHT_PILLAR =
            ENTITIES.register("light_pillar", () -> EntityType.Builder
                    .<LightPillarEntity>of(LightPillarEntity::new, MobCategory.MISC)
                    .sized(1.0F, 1.0F).clientTrackingRange(32).updateInterval(20)
                    .fireImmune().noSummon().build("light_pillar"));

    /**
     * With no eyeHeight call, eye level comes from the default of 0.85 × height. Here that is 0.85
     * × 1.95 ≈ 1.66 blocks above the feet.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<VisionEntity>> VISION =
            ENTITIES.register("vision", () -> EntityType.Builder
                    .<VisionEntity>of(VisionEntity::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F).clientTrackingRange(10)
                    .fireImmune().noSummon().build("vision"));

    /**
     * Uses the same player-sized, fire-immune, summon-blocked MONSTER profile as VISION.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WandaEntity>> WANDA =
            ENTITIES.register("wanda", () -> EntityType.Builder
                    .<WandaEntity>of(WandaEntity::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F).clientTrackingRange(10)
                    .fireImmune().noSummon().build("wanda"));

    /**
     * A 1.4-block cube in MISC with per-tick sync. Unlike the MONSTER types around it, it sets an
     * explicit updateInterval.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MindStoneCore>> MIND_STONE_CORE =
            ENTITIES.register("mind_stone_core", () -> EntityType.Builder
                    .<MindStoneCore>of(MindStoneCore::new, MobCategory.MISC)
                    .sized(1.4F, 1.4F).clientTrackingRange(10).updateInterval(1)
                    .fireImmune().noSummon().build("mind_stone_core"));

    /**
     * A 2-block cube synced every second tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RockFormationEntity>> ROCK_FORMATION =
            ENTITIES.register("rock_formation", () -> EntityType.Builder
                    .<RockFormationEntity>of(RockFormationEntity::new, MobCategory.MISC)
                    .sized(2.0F, 2.0F).clientTrackingRange(10).updateInterval(2)
                    .fireImmune().noSummon().build("rock_formation"));

    /**
     * A 0.6-block orb synced every tick within 160 blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WitchOrbEntity>> WITCH_ORB =
            ENTITIES.register("witch_orb", () -> EntityType.Builder
                    .<WitchOrbEntity>of(WitchOrbEntity::new, MobCategory.MISC)
                    .sized(0.6F, 0.6F).clientTrackingRange(10).updateInterval(1)
                    .fireImmune().noSummon().build("witch_orb"));

    /**
     * Matches the VISION profile, so the same default eye height of about 1.66 blocks applies.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<UndeadVisionEntity>> UNDEAD_VISION =
            ENTITIES.register("undead_vision", () -> EntityType.Builder
                    .<UndeadVisionEntity>of(UndeadVisionEntity::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F).clientTrackingRange(10)
                    .fireImmune().noSummon().build("undead_vision"));

    /**
     * Another player-sized MONSTER with the builder's default sync rate.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<UndeadMalekithEntity>> UNDEAD_MALEKITH =
            ENTITIES.register("undead_malekith", () -> EntityType.Builder
                    .<UndeadMalekithEntity>of(UndeadMalekithEntity::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F).clientTrackingRange(10)
                    .fireImmune().noSummon().build("undead_malekith"));

    /**
     * The field name and the id differ: this type is stored and looked up as undead_ancient_one.
     * Any lookup by id string has to use that exact name.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<UndeadSorcererEntity>> UNDEAD_SORCERER =
            ENTITIES.register("undead_ancient_one", () -> EntityType.Builder
                    .<UndeadSorcererEntity>of(UndeadSorcererEntity::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F).clientTrackingRange(10)
                    .fireImmune().noSummon().build("undead_ancient_one"));

    /**
     * Player-sized MONSTER, fire-immune and blocked from /summon.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ZombieThanosEntity>> ZOMBIE_THANOS =
            ENTITIES.register("zombie_thanos", () -> EntityType.Builder
                    .<ZombieThanosEntity>of(ZombieThanosEntity::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F).clientTrackingRange(10)
                    .fireImmune().noSummon().build("zombie_thanos"));

    /**
     * A MISC entity with a 0.8 by 1.6 box and per-tick sync.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DamnedSoulEntity>> DAMNED_SOUL =
            ENTITIES.register("damned_soul", () -> EntityType.Builder
                    .<DamnedSoulEntity>of(DamnedSoulEntity::new, MobCategory.MISC)
                    .sized(0.8F, 1.6F).clientTrackingRange(10).updateInterval(1)
                    .fireImmune().noSummon().build("damned_soul"));

    /**
     * eyeHeight(2.55) replaces the default 0.85 × 2.9 ≈ 2.47. This raises line of sight to 2.55
     * blocks, near the top of its 2.9-block box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<UltronSentryEntity>> ULTRON_SENTRY =
            ENTITIES.register("ultron_sentry", () -> EntityType.Builder
                    .<UltronSentryEntity>of(UltronSentryEntity::new, MobCategory.MONSTER)
                    .sized(0.8F, 2.9F).eyeHeight(2.55F).clientTrackingRange(10)
                    .fireImmune().noSummon().build("ultron_sentry"));

    /**
     * eyeHeight(1.5) puts the eyes at the exact centre of the 3-block cube instead of the default
     * 0.85 × 3.0 = 2.55. The builder calls return the same builder, so placing updateInterval
     * after clientTrackingRange changes nothing.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<UltronOrbEntity>> ULTRON_ORB =
            ENTITIES.register("ultron_orb", () -> EntityType.Builder
                    .<UltronOrbEntity>of(UltronOrbEntity::new, MobCategory.MONSTER)
                    .sized(3.0F, 3.0F).eyeHeight(1.5F).clientTrackingRange(10)
                    .updateInterval(1).fireImmune().noSummon().build("ultron_orb"));

    /**
     * Neither fire-immune nor summon-blocked. It is not fire-immune at the type level, and /summon
     * can place it.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HydraSoldierEntity>> HYDRA_SOLDIER =
            ENTITIES.register("hydra_soldier", () -> EntityType.Builder
                    .<HydraSoldierEntity>of(HydraSoldierEntity::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F).clientTrackingRange(10)
                    .build("hydra_soldier"));

    /**
     * Same size and flags as HYDRA_SOLDIER, but in MISC rather than MONSTER, so it is not counted
     * with hostile mobs.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ShieldAgentEntity>> SHIELD_AGENT =
            ENTITIES.register("shield_agent", () -> EntityType.Builder
                    .<ShieldAgentEntity>of(ShieldAgentEntity::new, MobCategory.MISC)
                    .sized(0.6F, 1.95F).clientTrackingRange(10)
                    .build("shield_agent"));

    /**
     * A 0.25 cube synced every tick within 128 blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BulletEntity>> BULLET =
            ENTITIES.register("bullet", () -> EntityType.Builder
                    .<BulletEntity>of(BulletEntity::new, MobCategory.MISC)
                    .sized(0.25F, 0.25F).clientTrackingRange(8).updateInterval(1)
                    .fireImmune().noSummon().build("bullet"));

    /**
     * The Red Skull as the Hydra fight's boss, apart from the Vormir NPC of the same name; only
     * the fight spawns him.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RedSkullBoss>> RED_SKULL_BOSS =
            ENTITIES.register("red_skull_boss", () -> EntityType.Builder
                    .<RedSkullBoss>of(RedSkullBoss::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F).clientTrackingRange(12)
                    .fireImmune().noSummon().build("red_skull_boss"));

    /**
     * Sync every 40 ticks means clients receive its position only once every two seconds.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SpatialBarrierEntity>> SPATIAL_BARRIER =
            ENTITIES.register("spatial_barrier", () -> EntityType.Builder
                    .<SpatialBarrierEntity>of(SpatialBarrierEntity::new, MobCategory.MISC)
                    .sized(1.0F, 1.0F).clientTrackingRange(10).updateInterval(40)
                    .fireImmune().noSummon().build("spatial_barrier"));

    /**
     * A half-block box resynced once a second.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MiniPortalEntity>> MINI_PORTAL =
            ENTITIES.register("mini_portal", () -> EntityType.Builder
                    .<MiniPortalEntity>of(MiniPortalEntity::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F).clientTrackingRange(8).updateInterval(20)
                    .fireImmune().noSummon().build("mini_portal"));

    /**
     * A 1-block box with a 10-chunk range and a 20-tick sync.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GravityWellEntity>> GRAVITY_WELL =
            ENTITIES.register("gravity_well", () -> EntityType.Builder
                    .<GravityWellEntity>of(GravityWellEntity::new, MobCategory.MISC)
                    .sized(1.0F, 1.0F).clientTrackingRange(10).updateInterval(20)
                    .fireImmune().noSummon().build("gravity_well"));

    /**
     * Shares the 1-block, 10-chunk, 20-tick profile of GRAVITY_WELL.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SpaceCageEntity>> SPACE_CAGE =
            ENTITIES.register("space_cage", () -> EntityType.Builder
                    .<SpaceCageEntity>of(SpaceCageEntity::new, MobCategory.MISC)
                    .sized(1.0F, 1.0F).clientTrackingRange(10).updateInterval(20)
                    .fireImmune().noSummon().build("space_cage"));

    /**
     * A 12-chunk range keeps it tracked up to 192 blocks, slightly further than the 10-chunk
     * player-sized mobs.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RonanEntity>> RONAN =
            ENTITIES.register("ronan", () -> EntityType.Builder
                    .<RonanEntity>of(RonanEntity::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F).clientTrackingRange(12)
                    .fireImmune().noSummon().build("ronan"));

    /**
     * A 1-block box synced every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ShockwaveEntity>> SHOCKWAVE =
            ENTITIES.register("shockwave", () -> EntityType.Builder
                    .<ShockwaveEntity>of(ShockwaveEntity::new, MobCategory.MISC)
                    .sized(1.0F, 1.0F).clientTrackingRange(10).updateInterval(1)
                    .fireImmune().noSummon().build("shockwave"));

    /**
     * A 0.6 box synced every tick within 160 blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PowerMissileEntity>> POWER_MISSILE =
            ENTITIES.register("power_missile", () -> EntityType.Builder
                    .<PowerMissileEntity>of(PowerMissileEntity::new, MobCategory.MISC)
                    .sized(0.6F, 0.6F).clientTrackingRange(10).updateInterval(1)
                    .fireImmune().noSummon().build("power_missile"));

    /**
     * A slim 0.5 by 2.25 box with a 32-chunk range of 512 blocks. It sets no updateInterval, so it
     * uses the builder's default.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CelestialEntity>> CELESTIAL =
            ENTITIES.register("celestial", () -> EntityType.Builder
                    .<CelestialEntity>of(CelestialEntity::new, MobCategory.MONSTER)
                    .sized(0.5F, 2.25F).clientTrackingRange(32)
                    .fireImmune().noSummon().build("celestial"));

    /**
     * A 1-block box synced every 2 ticks within 256 blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CelestialMeteorEntity>> CELESTIAL_METEOR =
            ENTITIES.register("celestial_meteor", () -> EntityType.Builder
                    .<CelestialMeteorEntity>of(CelestialMeteorEntity::new, MobCategory.MISC)
                    .sized(1.0F, 1.0F).clientTrackingRange(16).updateInterval(2)
                    .fireImmune().noSummon().build("celestial_meteor"));

    /**
     * The field SOUL_STONE_WORM holds SoulStoneEntity. Its 7 by 6 box is the second widest here,
     * just behind BIFROST_BEAM's 7.2. It is synced every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SoulStoneEntity>> SOUL_STONE_WORM =
            ENTITIES.register("soul_stone_worm", () -> EntityType.Builder
                    .<SoulStoneEntity>of(SoulStoneEntity::new, MobCategory.MONSTER)
                    .sized(7.0F, 6.0F).clientTrackingRange(16).updateInterval(1)
                    .fireImmune().noSummon().build("soul_stone_worm"));

    /**
     * Half-block, MISC, synced every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SoulFxEntity>> SOUL_FX =
            ENTITIES.register("soul_fx", () -> EntityType.Builder
                    .<SoulFxEntity>of(SoulFxEntity::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F).clientTrackingRange(10).updateInterval(1)
                    .fireImmune().noSummon().build("soul_fx"));

    /**
     * A 0.8 box tracked to 256 blocks with per-tick sync.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SoulBoltEntity>> SOUL_BOLT =
            ENTITIES.register("soul_bolt", () -> EntityType.Builder
                    .<SoulBoltEntity>of(SoulBoltEntity::new, MobCategory.MISC)
                    .sized(0.8F, 0.8F).clientTrackingRange(16).updateInterval(1)
                    .fireImmune().noSummon().build("soul_bolt"));

    /**
     * A 1-block box, synced every 2 ticks within 192 blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SealedStoneEntity>> SEALED_STONE =
            ENTITIES.register("sealed_stone", () -> EntityType.Builder
                    .<SealedStoneEntity>of(SealedStoneEntity::new, MobCategory.MISC)
                    .sized(1.0F, 1.0F).clientTrackingRange(12).updateInterval(2)
                    .fireImmune().noSummon().build("sealed_stone"));

    /**
     * A 4-chunk range means clients follow it only within 64 blocks, the shortest range here
     * alongside SANCTUM_ARENA and VALKYRIE_SPEAR. updateInterval(100) sends movement every 5
     * seconds.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WestviewArena>> WESTVIEW_ARENA =
            ENTITIES.register("westview_arena", () -> EntityType.Builder
                    .<WestviewArena>of(WestviewArena::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F).clientTrackingRange(4).updateInterval(100)
                    .fireImmune().noSummon().build("westview_arena"));

    /**
     * Player-sized MONSTER with the builder's default sync rate.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SorcererEntity>> SORCERER_SUPREME =
            ENTITIES.register("sorcerer_supreme", () -> EntityType.Builder
                    .<SorcererEntity>of(SorcererEntity::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F).clientTrackingRange(10)
                    .fireImmune().noSummon().build("sorcerer_supreme"));

    /**
     * Same size as SORCERER_SUPREME, but updateInterval(1) sends its position to clients every
     * tick rather than at the default rate.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SorcererClone>> SORCERER_CLONE =
            ENTITIES.register("sorcerer_clone", () -> EntityType.Builder
                    .<SorcererClone>of(SorcererClone::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F).clientTrackingRange(10).updateInterval(1)
                    .fireImmune().noSummon().build("sorcerer_clone"));

    /**
     * A half-block box tracked to 256 blocks and synced every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MirrorRealmEntity>> MIRROR_REALM =
            ENTITIES.register("mirror_realm", () -> EntityType.Builder
                    .<MirrorRealmEntity>of(MirrorRealmEntity::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F).clientTrackingRange(16).updateInterval(1)
                    .fireImmune().noSummon().build("mirror_realm"));

    /**
     * Half-block, synced every 2 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<QuakeWaveEntity>> QUAKE_WAVE =
            ENTITIES.register("quake_wave", () -> EntityType.Builder
                    .<QuakeWaveEntity>of(QuakeWaveEntity::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F).clientTrackingRange(10).updateInterval(2)
                    .fireImmune().noSummon().build("quake_wave"));

    /**
     * A 2-block cube synced every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MirrorFormationEntity>> MIRROR_FORMATION =
            ENTITIES.register("mirror_formation", () -> EntityType.Builder
                    .<MirrorFormationEntity>of(MirrorFormationEntity::new, MobCategory.MISC)
                    .sized(2.0F, 2.0F).clientTrackingRange(10).updateInterval(1)
                    .fireImmune().noSummon().build("mirror_formation"));

    /**
     * The dome's walls lie RADIUS blocks out from this small centre, so it is tracked from far
     * enough to see the whole sphere.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MirrorDomeEntity>> MIRROR_DOME =
            ENTITIES.register("mirror_dome", () -> EntityType.Builder
                    .<MirrorDomeEntity>of(MirrorDomeEntity::new, MobCategory.MISC)
                    .sized(1.0F, 1.0F).clientTrackingRange(16).updateInterval(1)
                    .fireImmune().noSummon().build("mirror_dome"));

    /**
     * updateInterval(5) gives four position updates per second.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GoldBeamEntity>> GOLD_BEAM =
            ENTITIES.register("gold_beam", () -> EntityType.Builder
                    .<GoldBeamEntity>of(GoldBeamEntity::new, MobCategory.MISC)
                    .sized(1.0F, 1.0F).clientTrackingRange(10).updateInterval(5)
                    .fireImmune().noSummon().build("gold_beam"));

    /**
     * A 0.6 by 1.8 box synced every 2 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AstralBodyEntity>> ASTRAL_BODY =
            ENTITIES.register("astral_body", () -> EntityType.Builder
                    .<AstralBodyEntity>of(AstralBodyEntity::new, MobCategory.MISC)
                    .sized(0.6F, 1.8F).clientTrackingRange(10).updateInterval(2)
                    .fireImmune().noSummon().build("astral_body"));

    /**
     * A 1-block box resynced once a second.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DarkRiftEntity>> DARK_RIFT =
            ENTITIES.register("dark_rift", () -> EntityType.Builder
                    .<DarkRiftEntity>of(DarkRiftEntity::new, MobCategory.MISC)
                    .sized(1.0F, 1.0F).clientTrackingRange(10).updateInterval(20)
                    .fireImmune().noSummon().build("dark_rift"));

    /**
     * Same short-range, 100-tick profile as WESTVIEW_ARENA.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SanctumArena>> SANCTUM_ARENA =
            ENTITIES.register("sanctum_arena", () -> EntityType.Builder
                    .<SanctumArena>of(SanctumArena::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F).clientTrackingRange(4).updateInterval(100)
                    .fireImmune().noSummon().build("sanctum_arena"));

    /**
     * A low 0.6 by 0.85 box. It is fire-immune but has no noSummon, so /summon can create it.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AetherHoundEntity>> AETHER_HOUND =
            ENTITIES.register("aether_hound", () -> EntityType.Builder
                    .<AetherHoundEntity>of(AetherHoundEntity::new, MobCategory.MONSTER)
                    .sized(0.6F, 0.85F).clientTrackingRange(10)
                    .fireImmune().build("aether_hound"));

    /**
     * A 0.4 cube synced every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FrostShardEntity>> FROST_SHARD =
            ENTITIES.register("frost_shard", () -> EntityType.Builder
                    .<FrostShardEntity>of(FrostShardEntity::new, MobCategory.MISC)
                    .sized(0.4F, 0.4F).clientTrackingRange(8).updateInterval(1)
                    .fireImmune().noSummon().build("frost_shard"));

    /**
     * A half-block cube synced every tick within 128 blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MagicOrbEntity>> MAGIC_ORB =
            ENTITIES.register("magic_orb", () -> EntityType.Builder
                    .<MagicOrbEntity>of(MagicOrbEntity::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F).clientTrackingRange(8).updateInterval(1)
                    .fireImmune().noSummon().build("magic_orb"));

    /* ====== NPC cast ====== */

    /** Registers an NpcEntity type bound to the given role. */
    private static DeferredHolder<EntityType<?>, EntityType<NpcEntity>> npc(
            String id, NpcRole role, float w, float h) {
        // The factory lambda captures role, so every NpcEntity built from this type, including
        // ones reloaded from saved data, is constructed with that role. The role is fixed per
        // registry id. id is passed both to register and to build, which keeps the two names the
        // same. Each call needs a distinct id, because registering the same name twice on one
        // register is rejected.
        return ENTITIES.register(id, () -> EntityType.Builder
                .<NpcEntity>of((type, level) -> new NpcEntity(type, level, role), MobCategory.MISC)
                .sized(w, h).clientTrackingRange(10)
                .fireImmune().noSummon().build(id));
    }

    /**
     * 0.8 by 2.6, taller and wider than the other npc roles.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<NpcEntity>> EITRI = npc("eitri", NpcRole.EITRI, 0.8F, 2.6F);
    /**
     * 0.65 by 2.05, slightly larger than player size.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<NpcEntity>> HEIMDALL = npc("heimdall", NpcRole.HEIMDALL, 0.65F, 2.05F);
    /**
     * This NPC type has id red_skull. It is distinct from red_skull_boss, which has its own id and
     * class.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<NpcEntity>> RED_SKULL = npc("red_skull", NpcRole.RED_SKULL, 0.6F, 1.95F);
    /**
     * Player-sized, with the same 0.6 by 1.95 box as RED_SKULL.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<NpcEntity>> COLLECTOR = npc("collector", NpcRole.COLLECTOR, 0.6F, 1.95F);

    /**
     * The only CREATURE-category type in the class, grouped with passive mobs in per-category
     * accounting. It is neither fire-immune nor summon-blocked.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SpacerEntity>> SPACER =
            ENTITIES.register("spacer", () -> EntityType.Builder
                    .<SpacerEntity>of(SpacerEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.95F).clientTrackingRange(10)
                    .build("spacer"));

    /**
     * A 1.6 cube synced every 2 ticks. It omits noSummon.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CollectorMachineEntity>> COLLECTOR_MACHINE =
            ENTITIES.register("collector_machine", () -> EntityType.Builder
                    .<CollectorMachineEntity>of(CollectorMachineEntity::new, MobCategory.MISC)
                    .sized(1.6F, 1.6F).clientTrackingRange(10).updateInterval(2)
                    .fireImmune().build("collector_machine"));

    /**
     * eyeHeight(1.74) lifts eye level above the default 0.85 × 1.95 ≈ 1.66. It is not fire-immune,
     * and /summon can create it.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DarkElfEntity>> DARK_ELF =
            ENTITIES.register("dark_elf", () -> EntityType.Builder
                    .<DarkElfEntity>of(DarkElfEntity::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F).eyeHeight(1.74F).clientTrackingRange(10)
                    .build("dark_elf"));

    /**
     * A large 2.6 by 5.0 box that keeps the builder's default sync rate.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AetherCrystalEntity>> AETHER_CRYSTAL =
            ENTITIES.register("aether_crystal", () -> EntityType.Builder
                    .<AetherCrystalEntity>of(AetherCrystalEntity::new, MobCategory.MISC)
                    .sized(2.6F, 5.0F).clientTrackingRange(10)
                    .fireImmune().build("aether_crystal"));

    /**
     * A half-block box resynced only every 20 ticks within 256 blocks. It is neither fire-immune
     * nor summon-blocked.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RedBoltEntity>> RED_BOLT =
            ENTITIES.register("red_bolt", () -> EntityType.Builder
                    .<RedBoltEntity>of(RedBoltEntity::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F).clientTrackingRange(16).updateInterval(20)
                    .build("red_bolt"));

    /**
     * A 1-block box with a 16-chunk range and a 20-tick sync. No fire or summon flags are set.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ConvergenceRiftEntity>> CONVERGENCE_RIFT =
            ENTITIES.register("convergence_rift", () -> EntityType.Builder
                    .<ConvergenceRiftEntity>of(ConvergenceRiftEntity::new, MobCategory.MISC)
                    .sized(1.0F, 1.0F).clientTrackingRange(16).updateInterval(20)
                    .build("convergence_rift"));

    /**
     * ridingOffset(-0.7) shifts where it sits by 0.7 blocks relative to a vehicle's passenger
     * attachment point whenever it rides something. Its eyeHeight matches DARK_ELF at 1.74. No
     * fireImmune is set.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ValkyrieEntity>> VALKYRIE =
            ENTITIES.register("valkyrie", () -> EntityType.Builder
                    .<ValkyrieEntity>of(ValkyrieEntity::new, MobCategory.MISC)
                    .sized(0.6F, 1.95F).eyeHeight(1.74F).ridingOffset(-0.7F)
                    .clientTrackingRange(10).noSummon().build("valkyrie"));

    /**
     * passengerAttachments(1.5) seats a rider 1.5 blocks above its feet, just below the top of its
     * 1.7-block box. eyeHeight is 1.6, and tracking reaches 256 blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PegasusEntity>> PEGASUS =
            ENTITIES.register("pegasus", () -> EntityType.Builder
                    .<PegasusEntity>of(PegasusEntity::new, MobCategory.MISC)
                    .sized(1.5F, 1.7F).eyeHeight(1.6F).passengerAttachments(1.5F)
                    .clientTrackingRange(16).noSummon().build("pegasus"));

    /**
     * eyeHeight(0.13) keeps eye level near the bottom of the 0.5 box instead of the default 0.425.
     * It is tracked only within 64 blocks and synced once a second.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ValkyrieSpearEntity>> VALKYRIE_SPEAR =
            ENTITIES.register("valkyrie_spear", () -> EntityType.Builder
                    .<ValkyrieSpearEntity>of(ValkyrieSpearEntity::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F).eyeHeight(0.13F).clientTrackingRange(4).updateInterval(20)
                    .build("valkyrie_spear"));

    /**
     * Player-sized MISC type, fire-immune and blocked from /summon.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AsgardianEntity>> ASGARDIAN =
            ENTITIES.register("asgardian", () -> EntityType.Builder
                    .<AsgardianEntity>of(AsgardianEntity::new, MobCategory.MISC)
                    .sized(0.6F, 1.95F).clientTrackingRange(10)
                    .fireImmune().noSummon().build("asgardian"));

    /**
     * updateInterval(200) resyncs only once every 10 seconds, so clients see position changes with
     * up to that much delay.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AsgardMapEntity>> ASGARD_MAP =
            ENTITIES.register("asgard_map", () -> EntityType.Builder
                    .<AsgardMapEntity>of(AsgardMapEntity::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F).clientTrackingRange(8).updateInterval(200)
                    .fireImmune().build("asgard_map"));

    /**
     * Uses the same 200-tick sync as ASGARD_MAP, with a 0.8 by 1.0 box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RelicDisplayEntity>> RELIC_DISPLAY =
            ENTITIES.register("relic_display", () -> EntityType.Builder
                    .<RelicDisplayEntity>of(RelicDisplayEntity::new, MobCategory.MISC)
                    .sized(0.8F, 1.0F).clientTrackingRange(8).updateInterval(200)
                    .fireImmune().build("relic_display"));

    /**
     * Half-block box with a 10-chunk range and a 200-tick sync.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PalacePropEntity>> PALACE_PROP =
            ENTITIES.register("palace_prop", () -> EntityType.Builder
                    .<PalacePropEntity>of(PalacePropEntity::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F).clientTrackingRange(10).updateInterval(200)
                    .fireImmune().build("palace_prop"));

    /**
     * Same size and sync as RELIC_DISPLAY.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SpecimenEntity>> SPECIMEN =
            ENTITIES.register("specimen", () -> EntityType.Builder
                    .<SpecimenEntity>of(SpecimenEntity::new, MobCategory.MISC)
                    .sized(0.8F, 1.0F).clientTrackingRange(8).updateInterval(200)
                    .fireImmune().build("specimen"));

    /**
     * A tall 0.8 by 2.5 box with the default sync rate.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OrcSmithEntity>> ORC_SMITH =
            ENTITIES.register("orc_smith", () -> EntityType.Builder
                    .<OrcSmithEntity>of(OrcSmithEntity::new, MobCategory.MISC)
                    .sized(0.8F, 2.5F).clientTrackingRange(10)
                    .fireImmune().noSummon().build("orc_smith"));

    /**
     * Player-sized, fire-immune, and summonable.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ElfWizardEntity>> ELF_WIZARD =
            ENTITIES.register("elf_wizard", () -> EntityType.Builder
                    .<ElfWizardEntity>of(ElfWizardEntity::new, MobCategory.MISC)
                    .sized(0.6F, 1.95F).clientTrackingRange(10)
                    .fireImmune().build("elf_wizard"));

    /**
     * Shares VillagerFolkEntity with TONSBERG_CHILD. The two differ only in id and hitbox, so the
     * entity's type rather than its class tells adult from child.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<VillagerFolkEntity>> TONSBERG_FOLK =
            ENTITIES.register("tonsberg_folk", () -> EntityType.Builder
                    .<VillagerFolkEntity>of(VillagerFolkEntity::new, MobCategory.MISC)
                    .sized(0.6F, 1.95F).clientTrackingRange(10)
                    .build("tonsberg_folk"));

    /**
     * A smaller 0.4 by 1.2 box for the same entity class. It is neither fire-immune nor
     * summon-blocked.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<VillagerFolkEntity>> TONSBERG_CHILD =
            ENTITIES.register("tonsberg_child", () -> EntityType.Builder
                    .<VillagerFolkEntity>of(VillagerFolkEntity::new, MobCategory.MISC)
                    .sized(0.4F, 1.2F).clientTrackingRange(10)
                    .build("tonsberg_child"));

    /**
     * A short 0.8 by 1.3 box tracked within 128 blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OldManEntity>> OLD_MAN =
            ENTITIES.register("old_man", () -> EntityType.Builder
                    .<OldManEntity>of(OldManEntity::new, MobCategory.MISC)
                    .sized(0.8F, 1.3F).clientTrackingRange(8)
                    .fireImmune().build("old_man"));

    /**
     * Player-sized, fire-immune, and summonable.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CourierEntity>> COURIER =
            ENTITIES.register("courier", () -> EntityType.Builder
                    .<CourierEntity>of(CourierEntity::new, MobCategory.MISC)
                    .sized(0.6F, 1.95F).clientTrackingRange(10)
                    .fireImmune().build("courier"));

    /**
     * Same 0.5 by 2.25 box as CELESTIAL, but tracked at 16 chunks instead of 32.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SoulCelestialEntity>> SOUL_CELESTIAL =
            ENTITIES.register("soul_celestial", () -> EntityType.Builder
                    .<SoulCelestialEntity>of(SoulCelestialEntity::new, MobCategory.MONSTER)
                    .sized(0.5F, 2.25F).clientTrackingRange(16)
                    .fireImmune().noSummon().build("soul_celestial"));

    /**
     * Player-sized, with a 12-chunk range of 192 blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SoulMalekithEntity>> SOUL_MALEKITH =
            ENTITIES.register("soul_malekith", () -> EntityType.Builder
                    .<SoulMalekithEntity>of(SoulMalekithEntity::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F).clientTrackingRange(12)
                    .fireImmune().noSummon().build("soul_malekith"));

    /**
     * Player-sized, with a 16-chunk range of 256 blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SoulVisionEntity>> SOUL_VISION =
            ENTITIES.register("soul_vision", () -> EntityType.Builder
                    .<SoulVisionEntity>of(SoulVisionEntity::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F).clientTrackingRange(16)
                    .fireImmune().noSummon().build("soul_vision"));

    /**
     * Same profile as SOUL_MALEKITH.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SoulAncientOneEntity>> SOUL_ANCIENT_ONE =
            ENTITIES.register("soul_ancient_one", () -> EntityType.Builder
                    .<SoulAncientOneEntity>of(SoulAncientOneEntity::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F).clientTrackingRange(12)
                    .fireImmune().noSummon().build("soul_ancient_one"));

    /**
     * A 2-block cube synced every 2 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SoulHoleEntity>> SOUL_HOLE =
            ENTITIES.register("soul_hole", () -> EntityType.Builder
                    .<SoulHoleEntity>of(SoulHoleEntity::new, MobCategory.MISC)
                    .sized(2.0F, 2.0F).clientTrackingRange(16).updateInterval(2)
                    .fireImmune().noSummon().build("soul_hole"));

    /**
     * updateInterval(4) gives five position updates per second.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SoulNukeEntity>> SOUL_NUKE =
            ENTITIES.register("soul_nuke", () -> EntityType.Builder
                    .<SoulNukeEntity>of(SoulNukeEntity::new, MobCategory.MISC)
                    .sized(1.0F, 1.0F).clientTrackingRange(16).updateInterval(4)
                    .fireImmune().noSummon().build("soul_nuke"));

    /**
     * Half-block, synced every tick within 128 blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AetherFxEntity>> AETHER_FX =
            ENTITIES.register("aether_fx", () -> EntityType.Builder
                    .<AetherFxEntity>of(AetherFxEntity::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F).clientTrackingRange(8).updateInterval(1)
                    .fireImmune().noSummon().build("aether_fx"));

    /**
     * eyeHeight(1.8) replaces the default 0.85 × 1.98 ≈ 1.68. It is synced every tick despite its
     * MISC category.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DoomEntity>> DOOM =
            ENTITIES.register("doom", () -> EntityType.Builder
                    .<DoomEntity>of(DoomEntity::new, MobCategory.MISC)
                    .sized(0.7F, 1.98F).eyeHeight(1.8F).clientTrackingRange(10)
                    .updateInterval(1).fireImmune().noSummon().build("doom"));

    /**
     * A tiny 0.25 cube tracked to 192 blocks but resynced only every 200 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DoomstadtMuralEntity>> DOOMSTADT_MURAL =
            ENTITIES.register("doomstadt_mural", () -> EntityType.Builder
                    .<DoomstadtMuralEntity>of(DoomstadtMuralEntity::new, MobCategory.MISC)
                    .sized(0.25F, 0.25F).clientTrackingRange(12).updateInterval(200)
                    .fireImmune().noSummon().build("doomstadt_mural"));

    /**
     * A 2.4 by 2.6 box synced every 2 ticks within 128 blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DoomRiftEntity>> DOOM_RIFT =
            ENTITIES.register("doom_rift", () -> EntityType.Builder
                    .<DoomRiftEntity>of(DoomRiftEntity::new, MobCategory.MISC)
                    .sized(2.4F, 2.6F).clientTrackingRange(8).updateInterval(2)
                    .fireImmune().noSummon().build("doom_rift"));

    /**
     * Tracked out to 256 blocks with a 200-tick sync.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SentinelWreckEntity>> SENTINEL_WRECK =
            ENTITIES.register("sentinel_wreck", () -> EntityType.Builder
                    .<SentinelWreckEntity>of(SentinelWreckEntity::new, MobCategory.MISC)
                    .sized(1.0F, 1.0F).clientTrackingRange(16).updateInterval(200)
                    .fireImmune().noSummon().build("sentinel_wreck"));

    /**
     * passengerAttachments(0.6) seats riders 0.6 blocks above its base, low inside its 2.4-block
     * height.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ThanoscopterEntity>> THANOSCOPTER =
            ENTITIES.register("thanoscopter", () -> EntityType.Builder
                    .<ThanoscopterEntity>of(ThanoscopterEntity::new, MobCategory.MISC)
                    .sized(2.2F, 2.4F).passengerAttachments(0.6F)
                    .clientTrackingRange(10).updateInterval(2)
                    .fireImmune().noSummon().build("thanoscopter"));

    /**
     * Unlike the other small projectiles here, it syncs only every 20 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CosmicBoltEntity>> COSMIC_BOLT =
            ENTITIES.register("cosmic_bolt", () -> EntityType.Builder
                    .<CosmicBoltEntity>of(CosmicBoltEntity::new, MobCategory.MISC)
                    .sized(0.25F, 0.25F).clientTrackingRange(8).updateInterval(20)
                    .fireImmune().noSummon().build("cosmic_bolt"));

    /**
     * A 0.4 cube synced every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CopterMissileEntity>> COPTER_MISSILE =
            ENTITIES.register("copter_missile", () -> EntityType.Builder
                    .<CopterMissileEntity>of(CopterMissileEntity::new, MobCategory.MISC)
                    .sized(0.4F, 0.4F).clientTrackingRange(8).updateInterval(1)
                    .fireImmune().noSummon().build("copter_missile"));

    /**
     * A 0.7 by 1.25 box using the builder's default sync rate.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BabyTitanEntity>> BABY_TITAN =
            ENTITIES.register("baby_titan", () -> EntityType.Builder
                    .<BabyTitanEntity>of(BabyTitanEntity::new, MobCategory.MISC)
                    .sized(0.7F, 1.25F).clientTrackingRange(10)
                    .fireImmune().noSummon().build("baby_titan"));

    /**
     * A 0.3 cube with per-tick sync and a 128-block range.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Mark1MissileEntity>> MARK1_MISSILE =
            ENTITIES.register("mark1_missile", () -> EntityType.Builder
                    .<Mark1MissileEntity>of(Mark1MissileEntity::new, MobCategory.MISC)
                    .sized(0.3F, 0.3F).clientTrackingRange(8).updateInterval(1)
                    .fireImmune().noSummon().build("mark1_missile"));
}
