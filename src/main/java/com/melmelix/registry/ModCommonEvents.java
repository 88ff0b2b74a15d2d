/*
 * Supplies default attribute sets for the mod's living entity types when NeoForge fires its
 * attribute creation event on the mod bus. The single handler reads each entity type from the
 * ModEntities holders and pairs it with an AttributeSupplier built from that entity class's static
 * attribute builder. Several types share one builder. A new living entity type added to
 * ModEntities needs a matching put here.
 */
package com.melmelix.registry;

import com.melmelix.asgardforge.OrcSmithEntity;
import com.melmelix.chambers.AetherCrystalEntity;
import com.melmelix.chambers.AetherHoundEntity;
import com.melmelix.chambers.MalekithEntity;
import com.melmelix.copter.BabyTitanEntity;
import com.melmelix.courier.CourierEntity;
import com.melmelix.earth10005.DoomEntity;
import com.melmelix.hydra.HydraSoldierEntity;
import com.melmelix.hydra.RedSkullBoss;
import com.melmelix.knowhere.SpacerEntity;
import com.melmelix.npc.NpcEntity;
import com.melmelix.ronan.CelestialEntity;
import com.melmelix.ronan.RonanEntity;
import com.melmelix.sanctum.AstralBodyEntity;
import com.melmelix.sanctum.SorcererClone;
import com.melmelix.sanctum.SorcererEntity;
import com.melmelix.shield.ShieldAgentEntity;
import com.melmelix.soulstone.SoulStoneEntity;
import com.melmelix.soulstone.forms.SoulAncientOneEntity;
import com.melmelix.soulstone.forms.SoulCelestialEntity;
import com.melmelix.soulstone.forms.SoulMalekithEntity;
import com.melmelix.soulstone.forms.SoulVisionEntity;
import com.melmelix.svartalfheim.DarkElfEntity;
import com.melmelix.tonsberg.OldManEntity;
import com.melmelix.tonsberg.VillagerFolkEntity;
import com.melmelix.valkyrie.PegasusEntity;
import com.melmelix.valkyrie.ValkyrieEntity;
import com.melmelix.westview.MindStoneCore;
import com.melmelix.westview.UltronOrbEntity;
import com.melmelix.westview.UltronSentryEntity;
import com.melmelix.westview.UndeadMalekithEntity;
import com.melmelix.westview.UndeadSorcererEntity;
import com.melmelix.westview.UndeadVisionEntity;
import com.melmelix.westview.VisionEntity;
import com.melmelix.westview.WandaEntity;
import com.melmelix.westview.ZombieThanosEntity;
import com.melmelix.world.asgard.AsgardianEntity;
import com.melmelix.world.asgard.wizard.ElfWizardEntity;

import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;

@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class ModCommonEvents {
    /**
     * Only static members are used, so no instance is ever created.
     */
    private ModCommonEvents() {}

    /**
     * Runs during mod loading. Each put maps an entity type to its default attribute values, which
     * the game looks up when an entity of that type is created. The .get() calls depend on the
     * ModEntities holders already being registered, which this event's place after registry setup
     * provides.
     */
    @SubscribeEvent
    public static void attributes(EntityAttributeCreationEvent event) {
        // Eitri, Heimdall, the plain Red Skull and the Collector all use the generic NpcEntity
        // builder. build() is called on each line, so every type gets its own supplier instance.
        event.put(ModEntities.EITRI.get(), NpcEntity.attributes().build());
        event.put(ModEntities.HEIMDALL.get(), NpcEntity.attributes().build());
        event.put(ModEntities.RED_SKULL.get(), NpcEntity.attributes().build());
        event.put(ModEntities.COLLECTOR.get(), NpcEntity.attributes().build());
        event.put(ModEntities.VISION.get(), VisionEntity.attributes().build());
        event.put(ModEntities.MIND_STONE_CORE.get(), MindStoneCore.attributes().build());
        event.put(ModEntities.WANDA.get(), WandaEntity.attributes().build());
        event.put(ModEntities.UNDEAD_VISION.get(), UndeadVisionEntity.attributes().build());
        event.put(ModEntities.UNDEAD_MALEKITH.get(), UndeadMalekithEntity.attributes().build());
        event.put(ModEntities.UNDEAD_SORCERER.get(), UndeadSorcererEntity.attributes().build());
        event.put(ModEntities.ZOMBIE_THANOS.get(), ZombieThanosEntity.attributes().build());
        event.put(ModEntities.ULTRON_SENTRY.get(), UltronSentryEntity.attributes().build());
        event.put(ModEntities.ULTRON_ORB.get(), UltronOrbEntity.attributes().build());
        event.put(ModEntities.RONAN.get(), RonanEntity.attributes().build());
        event.put(ModEntities.CELESTIAL.get(), CelestialEntity.attributes().build());
        event.put(ModEntities.HYDRA_SOLDIER.get(), HydraSoldierEntity.attributes().build());
        // RED_SKULL_BOSS is a separate type from RED_SKULL above and uses its own RedSkullBoss
        // builder.
        event.put(ModEntities.RED_SKULL_BOSS.get(), RedSkullBoss.attributes().build());
        event.put(ModEntities.SHIELD_AGENT.get(), ShieldAgentEntity.attributes().build());
        // Adult and child Tonsberg folk share VillagerFolkEntity's builder, so both start with
        // identical base attribute values.
        event.put(ModEntities.TONSBERG_FOLK.get(), VillagerFolkEntity.attributes().build());
        event.put(ModEntities.TONSBERG_CHILD.get(), VillagerFolkEntity.attributes().build());
        event.put(ModEntities.OLD_MAN.get(), OldManEntity.attributes().build());
        event.put(ModEntities.COURIER.get(), CourierEntity.attributes().build());
        event.put(ModEntities.SORCERER_SUPREME.get(), SorcererEntity.attributes().build());
        event.put(ModEntities.SPACER.get(), SpacerEntity.attributes().build());
        event.put(ModEntities.ASGARDIAN.get(), AsgardianEntity.attributes().build());
        event.put(ModEntities.ORC_SMITH.get(), OrcSmithEntity.attributes().build());
        event.put(ModEntities.ELF_WIZARD.get(), ElfWizardEntity.attributes().build());
        event.put(ModEntities.DARK_ELF.get(), DarkElfEntity.attributes().build());
        event.put(ModEntities.AETHER_CRYSTAL.get(), AetherCrystalEntity.attributes().build());
        event.put(ModEntities.VALKYRIE.get(), ValkyrieEntity.attributes().build());
        event.put(ModEntities.PEGASUS.get(), PegasusEntity.attributes().build());
        // Sorcerer clones and astral bodies use their own builders rather than SorcererEntity's,
        // so changing the Sorcerer Supreme's stats does not affect them.
        event.put(ModEntities.SORCERER_CLONE.get(), SorcererClone.attributes().build());
        event.put(ModEntities.ASTRAL_BODY.get(), AstralBodyEntity.attributes().build());
        event.put(ModEntities.MALEKITH.get(), MalekithEntity.attributes().build());
        event.put(ModEntities.SOUL_STONE_WORM.get(), SoulStoneEntity.attributes().build());
        event.put(ModEntities.AETHER_HOUND.get(), AetherHoundEntity.attributes().build());
        // The soul forms each use their own class builder, separate from the CelestialEntity,
        // MalekithEntity and VisionEntity builders registered above.
        event.put(ModEntities.SOUL_CELESTIAL.get(), SoulCelestialEntity.attributes().build());
        event.put(ModEntities.SOUL_MALEKITH.get(), SoulMalekithEntity.attributes().build());
        event.put(ModEntities.SOUL_VISION.get(), SoulVisionEntity.attributes().build());
        event.put(ModEntities.SOUL_ANCIENT_ONE.get(), SoulAncientOneEntity.attributes().build());
        event.put(ModEntities.DOOM.get(), DoomEntity.attributes().build());
        // BabyTitanEntity exposes its builder as createAttributes() rather than attributes(), the
        // only entry here that does, so keep that name when editing this line.
        event.put(ModEntities.BABY_TITAN.get(), BabyTitanEntity.createAttributes().build());
    }
}
