/*
 * Declares the Ascended fight's entity types and sound events and hands them to the game's
 * registries on the mod bus. The sound fields are built while the class loads, through
 * registerSound, which also records each one in a list. register later walks that list for the
 * sound registry, and fills in the entity-type fields inside the entity-type callback. attributes
 * then gives attribute sets to the two monster types and ties every boss name to the shared
 * palette.
 */
package com.melmelix.ultron.ascended;

import com.melmelix.MelmeLixMod;
import com.melmelix.bossfight.BossNames;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Entities and sounds for the Ascended fight.
 *
 * <p>Every sound is variable-range.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class AscendedRegistry {

    /**
     * These four stay null until the entity-type callback in register assigns them, so code that
     * reads them earlier gets null rather than a type.
     */
    public static EntityType<AscendedUltronEntity> ULTRON;
    public static EntityType<EchoEntity> ECHO;
    public static EntityType<TkMass> MASS;
    public static EntityType<MindBolt> BOLT;

    private AscendedRegistry() {
    }

    /**
     * This list must stay declared above the sound fields. Static fields initialise in textual
     * order, so if it came after them, registerSound would add to a list that is still null.
     */
    private static final List<SoundEvent> ALL = new ArrayList<>();

    /**
     * Builds the id as "ultron_ua." plus the given suffix under the mod namespace, so
     * "mind_charge" becomes ultron_ua.mind_charge. A sound reaches the registry only if it was
     * created through this method, because registration walks the list this method fills.
     */
    private static SoundEvent registerSound(String id) {
        SoundEvent e = SoundEvent.createVariableRangeEvent(MelmeLixMod.id("ultron_ua." + id));
        ALL.add(e);
        return e;
    }

    /**
     * Each field is created when the class loads, and the loop in register adds them to the sound
     * registry in this declaration order.
     */
    public static final SoundEvent MIND_CHARGE = registerSound("mind_charge");
    public static final SoundEvent MIND_BEAM = registerSound("mind_beam");
    public static final SoundEvent TK_LIFT = registerSound("tk_lift");
    public static final SoundEvent TK_THROW = registerSound("tk_throw");
    public static final SoundEvent MASS_IMPACT = registerSound("mass_impact");
    public static final SoundEvent ECHO_SPLIT = registerSound("echo_split");
    public static final SoundEvent ECHO_SHATTER = registerSound("echo_shatter");
    public static final SoundEvent PHASE = registerSound("phase");
    public static final SoundEvent VISION = registerSound("vision");
    public static final SoundEvent HEARTBEAT = registerSound("heartbeat");
    public static final SoundEvent PULSE_CHARGE = registerSound("pulse_charge");
    public static final SoundEvent PULSE = registerSound("pulse");
    public static final SoundEvent WELL = registerSound("well");
    public static final SoundEvent DIVE = registerSound("dive");
    public static final SoundEvent SLAM = registerSound("slam");
    public static final SoundEvent SWIPE = registerSound("swipe");
    public static final SoundEvent DRAIN = registerSound("drain");
    public static final SoundEvent AWAKEN_PULSE = registerSound("awaken_pulse");
    public static final SoundEvent AWAKEN_BLAST = registerSound("awaken_blast");
    public static final SoundEvent DESCEND = registerSound("descend");
    public static final SoundEvent CROWN = registerSound("crown");
    public static final SoundEvent RINGS = registerSound("rings");
    public static final SoundEvent OMEGA_CHARGE = registerSound("omega_charge");
    public static final SoundEvent OMEGA_FIRE = registerSound("omega_fire");
    public static final SoundEvent METEOR = registerSound("meteor");
    public static final SoundEvent BLADE = registerSound("blade");
    public static final SoundEvent NOVA = registerSound("nova");
    public static final SoundEvent DEFEAT = registerSound("defeat");
    public static final SoundEvent HURT = registerSound("hurt");
    public static final SoundEvent BOLT_FIRE = registerSound("bolt");
    public static final SoundEvent PILLAR_RISE = registerSound("pillar_rise");
    public static final SoundEvent EARTH_SPLIT = registerSound("earth_split");
    public static final SoundEvent SUN_CHARGE = registerSound("sun_charge");
    public static final SoundEvent SUN_BLAST = registerSound("sun_blast");

    // -------- Music cues --------------------------------------------------------------
    public static final SoundEvent MUSIC_ASCENDANT = registerSound("music.ascendant");
    /**
     * The suffix may contain a dot: "music.finale" yields the path ultron_ua.music.finale.
     */
    public static final SoundEvent MUSIC_FINALE = registerSound("music.finale");
    public static final SoundEvent MUSIC_OMEGA = registerSound("music.omega");

    /**
     * The single palette shared by the entity name and the six boss-title keys passed to BossNames
     * in attributes.
     */
    public static final BossNames.Palette PALETTE = new BossNames.Palette(0xFFD35A, 0xF4ECD8);

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        // Assignment and registration happen in the same callback, so each field is set before its
        // type is registered.
        event.register(Registries.ENTITY_TYPE, helper -> {
            // The string given to build matches the path it is registered under. Tracking range is
            // counted in chunks, updateInterval(1) sends position updates every tick, and noSummon
            // keeps the summon command from creating it.
            ULTRON = EntityType.Builder.of(AscendedUltronEntity::new, MobCategory.MONSTER)
                    .sized(0.9F, 2.35F)
                    .eyeHeight(2.1F)
                    .fireImmune()
                    .clientTrackingRange(16)
                    .updateInterval(1)
                    .noSummon()
                    .build("ultron_ascended");
            helper.register(MelmeLixMod.id("ultron_ascended"), ULTRON);

            // The echo uses the same hitbox and eye height as Ultron, but clients track it over a
            // shorter range of 12 chunks.
            ECHO = EntityType.Builder.of(EchoEntity::new, MobCategory.MONSTER)
                    .sized(0.9F, 2.35F)
                    .eyeHeight(2.1F)
                    .fireImmune()
                    .clientTrackingRange(12)
                    .updateInterval(1)
                    .noSummon()
                    .build("ultron_echo");
            helper.register(MelmeLixMod.id("ultron_echo"), ECHO);

            // MASS and BOLT are MISC types, and attributes gives neither of them an attribute set.
            MASS = EntityType.Builder.of(TkMass::new, MobCategory.MISC)
                    .sized(1.5F, 1.5F)
                    .fireImmune()
                    .clientTrackingRange(12)
                    .updateInterval(1)
                    .noSummon()
                    .build("ultron_tk_mass");
            helper.register(MelmeLixMod.id("ultron_tk_mass"), MASS);

            BOLT = EntityType.Builder.of(MindBolt::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F)
                    .fireImmune()
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .noSummon()
                    .build("ultron_mind_bolt");
            helper.register(MelmeLixMod.id("ultron_mind_bolt"), BOLT);
        });

        event.register(Registries.SOUND_EVENT, helper -> {
            for (SoundEvent e : ALL) {
                // Each sound is registered under its own location, so its registry key is exactly
                // the id that registerSound built.
                helper.register(e.getLocation(), e);
            }
        });
    }

    @SubscribeEvent
    public static void attributes(EntityAttributeCreationEvent event) {
        // Only the two MONSTER types get attribute sets. These calls read the fields that register
        // assigned, so they depend on entity-type registration having already run.
        event.put(ULTRON, AscendedUltronEntity.attributes().build());
        event.put(ECHO, EchoEntity.attributes().build());

        // Every name he goes by shares the one palette.
        BossNames.register("entity.melmelix.ultron_ascended", PALETTE);
        BossNames.register("boss.melmelix.ultron_ascended.ascendant", PALETTE);
        BossNames.register("boss.melmelix.ultron_ascended.sovereign", PALETTE);
        BossNames.register("boss.melmelix.ultron_ascended.ash", PALETTE);
        BossNames.register("boss.melmelix.ultron_ascended.crown", PALETTE);
        BossNames.register("boss.melmelix.ultron_ascended.legion", PALETTE);
        BossNames.register("boss.melmelix.ultron_ascended.omega", PALETTE);
    }
}
