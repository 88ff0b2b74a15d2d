package com.melmelix.ironman.raid.vehicle;

import com.melmelix.registry.ModTabs;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the raid vehicles and their projectiles:
 * <ul>
 *   <li>{@link RaidTank} — an armoured tank.</li>
 *   <li>{@link FighterJet} — a jet that engages a target player.</li>
 * </ul>
 * Both get a spawn egg in the mod's creative tab and the spawn-egg tab.
 */
public final class RaidVehicles {

    /**
     * Both registers use the mod id as namespace, so registry names such as "raid_tank" become
     * melmelix:raid_tank.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melmelix");

    /** Heavy armour, 3x2x3. */
    public static final DeferredHolder<EntityType<?>, EntityType<RaidTank>> RAID_TANK =
            ENTITIES.register("raid_tank", () -> EntityType.Builder
                    .<RaidTank>of(RaidTank::new, MobCategory.MISC)
                    .sized(3.0F, 2.0F)
                    .eyeHeight(1.6F)
                    .clientTrackingRange(12)
                    .updateInterval(2)
                    .fireImmune()
                    .build("raid_tank"));

    /** Fighter jet, tracked far and updated every tick. */
    public static final DeferredHolder<EntityType<?>, EntityType<FighterJet>> FIGHTER_JET =
            ENTITIES.register("fighter_jet", () -> EntityType.Builder
                    .<FighterJet>of(FighterJet::new, MobCategory.MISC)
                    .sized(3.2F, 1.6F)
                    .eyeHeight(0.9F)
                    .clientTrackingRange(20)
                    .updateInterval(1)
                    .fireImmune()
                    .build("fighter_jet"));

    /** Tank shell. */
    public static final DeferredHolder<EntityType<?>, EntityType<RaidRoundEntity>> RAID_ROUND =
            ENTITIES.register("raid_round", () -> EntityType.Builder
                    .<RaidRoundEntity>of(RaidRoundEntity::new, MobCategory.MISC)
                    .sized(0.25F, 0.25F)
                    .clientTrackingRange(12)
                    .updateInterval(20)
                    .fireImmune()
                    .noSummon()
                    .build("raid_round"));

    /** Jet missile. */
    public static final DeferredHolder<EntityType<?>, EntityType<RaidMissileEntity>> RAID_MISSILE =
            ENTITIES.register("raid_missile", () -> EntityType.Builder
                    .<RaidMissileEntity>of(RaidMissileEntity::new, MobCategory.MISC)
                    .sized(0.4F, 0.4F)
                    .clientTrackingRange(12)
                    .updateInterval(1)
                    .fireImmune()
                    .noSummon()
                    .build("raid_missile"));

    /**
     * The egg holds the deferred holder rather than the entity type, since the type is not yet
     * built when this item supplier is declared.
     */
    public static final DeferredItem<DeferredSpawnEggItem> RAID_TANK_EGG =
            ITEMS.register("raid_tank_spawn_egg", () -> new DeferredSpawnEggItem(
                    RAID_TANK, 0xBEA676, 0x3A3836, new Item.Properties()));
    public static final DeferredItem<DeferredSpawnEggItem> FIGHTER_JET_EGG =
            ITEMS.register("fighter_jet_spawn_egg", () -> new DeferredSpawnEggItem(
                    FIGHTER_JET, 0x969CA2, 0x2C2E34, new Item.Properties()));

    private RaidVehicles() {}

    /**
     * Must be called on the mod event bus during construction so both registers and both listeners
     * are in place before registry and tab events fire.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener(RaidVehicles::attributes);
        modBus.addListener(RaidVehicles::fillTab);
    }

    // ------------------------------------------------------------------
    // Attributes + creative tab
    // ------------------------------------------------------------------

    private static void attributes(EntityAttributeCreationEvent event) {
        // Every living entity type needs its attribute map put here, or spawning it fails; the two
        // projectiles are left out on purpose.
        event.put(RAID_TANK.get(), RaidTank.attributes().build());
        event.put(FIGHTER_JET.get(), FighterJet.attributes().build());
        // RAID_ROUND / RAID_MISSILE are projectiles — they carry no attributes.
    }

    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // Identity comparison works because tab keys are interned resource keys.
        if (event.getTabKey() == ModTabs.MAIN.getKey()
                || event.getTabKey() == CreativeModeTabs.SPAWN_EGGS) {
            event.accept(RAID_TANK_EGG.get());
            event.accept(FIGHTER_JET_EGG.get());
        }
    }

    // ------------------------------------------------------------------
    // Spawning helpers
    // ------------------------------------------------------------------

    /**
     * Spawn a persistent tank facing a random direction, owned by
     * {@code questOwner}. Returns null if it could not be added.
     */
    public static RaidTank spawnTank(ServerLevel level, Vec3 pos, UUID questOwner) {
        RaidTank tank = RAID_TANK.get().create(level);
        if (tank == null) {
            return null;
        }
        // A random yaw in [-180, 180), for example nextFloat 0.25 gives -90 degrees.
        float yaw = level.random.nextFloat() * 360f - 180f;
        tank.moveTo(pos.x, pos.y, pos.z, yaw, 0f);
        // Head and body are set to the same yaw so the tank does not visibly snap round on its
        // first tick.
        tank.setYHeadRot(yaw);
        tank.setYBodyRot(yaw);
        tank.setQuestOwner(questOwner);
        tank.setPersistenceRequired();
        // When the level refuses the entity, the caller gets null rather than a tank that never
        // joined the world.
        return level.addFreshEntity(tank) ? tank : null;
    }

    /**
     * Spawn a persistent hydra-tagged {@link RaidTank} with the hydra tank
     * name, facing {@code yaw}. Returns null if it could not be added.
     */
    public static RaidTank spawnHydraTank(ServerLevel level, Vec3 pos, float yaw) {
        RaidTank tank = RAID_TANK.get().create(level);
        if (tank == null) {
            return null;
        }
        tank.moveTo(pos.x, pos.y, pos.z, yaw, 0f);
        tank.setYHeadRot(yaw);
        tank.setYBodyRot(yaw);
        tank.setHydra(true);
        tank.setCustomName(
                Component.translatable("entity.melmelix.hydra_tank"));
        tank.setPersistenceRequired();
        return level.addFreshEntity(tank) ? tank : null;
    }

    /**
     * Launch {@code count} fighter jets to engage {@code target}. They spawn
     * behind the player's heading (movement, else look direction), spread
     * sideways, at a distance derived from the simulation distance.
     *
     * <p>A candidate in a non-ticking spot is pulled closer until a ticking
     * one is found; if none is, the jet spawns above the player instead. The
     * height keeps clear of the terrain and stays under the build limit.
     */
    public static List<FighterJet> spawnJets(ServerLevel level, ServerPlayer target, int count) {
        List<FighterJet> out = new ArrayList<>();
        int sim = level.getServer().getPlayerList().getSimulationDistance();
        // Spawn distance tracks the simulation distance but stays between 48 and 120 blocks: sim
        // 10 gives 160 - 36 = 124, clamped to 120; sim 5 gives 44, raised to 48.
        double dist = Mth.clamp(sim * 16.0 - 36.0, 48.0, 120.0);
        Vec3 look = target.getLookAngle().multiply(1, 0, 1);
        Vec3 moving = target.getDeltaMovement().multiply(1, 0, 1);
        // Horizontal movement wins when its squared speed exceeds 0.01 (0.1 blocks per tick);
        // otherwise the look direction is used, and +Z only when the player looks straight up or
        // down.
        Vec3 ahead = moving.lengthSqr() > 0.01 ? moving.normalize()
                : (look.lengthSqr() > 1.0E-4 ? look.normalize() : new Vec3(0, 0, 1));
        // The heading turned 90 degrees in the horizontal plane, so lateral offsets spread the
        // jets side by side.
        Vec3 side = new Vec3(-ahead.z, 0, ahead.x);
        for (int i = 0; i < count; i++) {
            // The offsets are centred on the player's line: count 3 gives -16, 0 and +16; count 2
            // gives -8 and +8.
            double lateral = (i - (count - 1) / 2.0) * 16.0;
            // Move the candidate closer until it lands in a ticking spot.
            Vec3 at = null;
            // Each attempt shrinks the distance by a quarter, 120, 90, 67.5, 50.6, and stops
            // before going under 40 blocks.
            for (double d = dist; d >= 40.0 && at == null; d *= 0.75) {
                Vec3 p = target.position().subtract(ahead.scale(d)).add(side.scale(lateral));
                BlockPos col = BlockPos.containing(p);
                if (level.isPositionEntityTicking(col)) {
                    int ground = level.getHeight(
                            Heightmap.Types.MOTION_BLOCKING,
                            col.getX(), col.getZ());
                    // At least 30 blocks over the player and 24 over the ground, with each further
                    // jet 5 blocks higher so they do not stack.
                    double y = Math.max(target.getY() + 30.0 + i * 5.0, ground + 24.0);
                    // Kept 16 blocks under the build limit; this cap wins over the ground
                    // clearance rule.
                    y = Math.min(y, level.getMaxBuildHeight() - 16.0);
                    at = new Vec3(p.x, y, p.z);
                }
            }
            if (at == null) {
                // No ticking spot found: spawn above the player.
                at = target.position().add(side.scale(lateral)).add(0, 40.0 + i * 5.0, 0);
            }
            FighterJet jet = FIGHTER_JET.get().create(level);
            if (jet == null) {
                // A jet that cannot be created is skipped, so the returned list may hold fewer
                // than count jets.
                continue;
            }
            // Each jet starts facing the player from wherever it spawned.
            Vec3 toward = target.position().subtract(at);
            float yaw = RaidCombat.yawOf(toward);
            jet.moveTo(at.x, at.y, at.z, yaw, 0f);
            jet.setYHeadRot(yaw);
            jet.setYBodyRot(yaw);
            jet.setQuestOwner(target.getUUID());
            jet.setPersistenceRequired();
            jet.engage(target, 3.0);
            if (level.addFreshEntity(jet)) {
                out.add(jet);
            }
        }
        return out;
    }
}
