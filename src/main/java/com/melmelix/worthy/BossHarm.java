package com.melmelix.worthy;

import com.melmelix.bossfight.BossDefense;
import com.melmelix.bossfight.BossFights;
import com.melmelix.hydra.SkullDragon;
import com.melmelix.ultron.UltronPrimeEntity;
import com.melmelix.ultron.ascended.AscendedUltronEntity;

import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

@EventBusSubscriber(modid = "melmelix")
public final class BossHarm {

    // Total harm multipliers for bosses with a fixed figure.
    //  * UNITS: every generic Ultron minion resolves to this one value.
    //  * PRIME / PRIME_MEMORY: Ultron Prime's two modes.
    //  * ASCENDED / FINALE: Ascended Ultron's two forms.
    public static final float LOKI = 4.5f, PRIME = 30f, PRIME_MEMORY = 8f, ASCENDED = 45f, FINALE = 20f, UNITS = 16f;
    public static final float TRIAL_ELITE = 3f;
    public static final float TRIAL_GIANTS = 1.75f;
    public static final float TRIAL_PEGASUS = 3.5f;
    public static final float TRIAL_CERBERUS = 3.25f;
    // entity tag prefix: makes any mob a boss with the total that follows it
    public static final String TAG = "ib_harm=";

    private BossHarm() {}

    // damage types that count as fallout from a running boss fight
    private static final Set<ResourceKey<DamageType>> ELEMENTAL = Set.of(DamageTypes.LIGHTNING_BOLT,
            DamageTypes.ON_FIRE, DamageTypes.IN_FIRE,
            DamageTypes.FREEZE, DamageTypes.MAGIC, DamageTypes.EXPLOSION, DamageTypes.GENERIC);

    // The generic Ultron minions, all of one rank.
    private static final Set<String> UNIT_IDS = Set.of("ultron_bot", "ultron_drone", "ultron_heavy",
            "ultron_echo", "ultron_tk_mass", "ultron_mind_bolt", "ultron_bolt");

    // Stage of each fight, used both for the harm anchor and the recommended power.
    private static final Map<String, Integer> STAGE = Map.ofEntries(
            Map.entry("destroyer", 500),
            Map.entry("jotun_frost_hound", 500),
            Map.entry("chitauri_leviathan", 1000),
            Map.entry("celestial", 3000),
            Map.entry("ronan", 3000),
            Map.entry("conqueror", 1250),
            Map.entry("malekith", 5000),
            Map.entry("sorcerer_supreme", 7500),
            Map.entry("sorcerer_clone", 7500),
            Map.entry("vision", 2000),
            Map.entry("wanda", 2000),
            Map.entry("soul_stone_worm", 10000),
            Map.entry("soul_celestial", 10000),
            Map.entry("soul_malekith", 10000),
            Map.entry("soul_vision", 10000),
            Map.entry("soul_ancient_one", 10000),
            Map.entry("soul_nuke", 10000),
            Map.entry("soul_hole", 10000),
            Map.entry("soul_bolt", 10000),
            Map.entry("undead_malekith", 2000),
            Map.entry("zombie_thanos", 2000),
            Map.entry("doom", 2000));

    // Hand-tuned totals that take precedence over the stage-based figure.
    private static final Map<String, Float> TUNED = Map.ofEntries(
            Map.entry("ronan", 9.5f),
            Map.entry("celestial", 9.5f),
            Map.entry("malekith", 36f),
            Map.entry("vision", 6f),
            Map.entry("wanda", 6f),
            Map.entry("sorcerer_supreme", 68f),
            Map.entry("sorcerer_clone", 68f),
            Map.entry("soul_ancient_one", 125f),
            Map.entry("soul_nuke", 125f),
            Map.entry("soul_hole", 125f),
            Map.entry("soul_bolt", 125f),
            Map.entry("soul_celestial", 125f),
            Map.entry("soul_malekith", 125f),
            Map.entry("soul_vision", 125f),
            Map.entry("soul_stone_worm", 125f));

    // Effective health of the base profile at the given stage.
    static float ehp(int stage) {
        var p = PowerProfile.base(stage);
        return p.maxHealth() * (1f + p.defence() / 100f);
    }

    static float byStage(int argument) {
        // Stage is shifted by 300 and compared with stage 1300, so stage 1000 maps to exactly 4.5.
        // The result never drops below 1, and a stage of zero or less returns 1 without consulting
        // the profile.
        return argument <= 0 ? 1f : Math.max(1f, 4.5f * ehp(argument + 300) / ehp(1300));
    }

    private static String path(Entity entity) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        // Entities outside this mod's namespace get an empty path, so no id-based table matches
        // them.
        return (id != null && "melmelix".equals(id.getNamespace())) ? id.getPath() : "";
    }

    static float tagged(Entity entity) {
        for (var tag : entity.getTags()) {
            if (!tag.startsWith(TAG)) continue;
            // Only the first tag carrying the prefix is read. An unparsable number gives 0 rather
            // than falling through to later tags, which makes the entity not count as tagged.
            try { return Float.parseFloat(tag.substring(TAG.length())); }
            catch (NumberFormatException e) { return 0f; }
        }
        return 0f;
    }

    public static boolean boss(Entity e) {
        return e != null
                && (BossDefense.tier(e) != null || UNIT_IDS.contains(path(e)) || tagged(e) > 0f
                    || TUNED.containsKey(path(e)) || SkullDragon.is(e));
    }

    /** The {@link SkullDragon} shares the celestial's tuned total. */
    static float skullDragon() { return TUNED.get("celestial"); }

    public static boolean is(DamageSource source) {
        // Damage that bypasses invulnerability is never scaled, even when a boss causes it. Only
        // server-side attackers count.
        if (source == null || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        return boss(source.getEntity()) && !source.getEntity().level().isClientSide;
    }

    // Total harm multiplier of a boss.
    public static float total(Entity boss) {
        // An entity tag outranks every built-in figure, including the Ultron and Skull Dragon
        // totals.
        float tagged = tagged(boss);
        if (tagged > 0f) return tagged;
        if (boss instanceof UltronPrimeEntity prime)
            return prime.mode() == UltronPrimeEntity.MODE_BOSS ? PRIME : PRIME_MEMORY;
        if (boss instanceof AscendedUltronEntity ascended)
            return ascended.form() == AscendedUltronEntity.FORM_FINALE ? FINALE : ASCENDED;
        if (SkullDragon.is(boss)) return skullDragon();
        String path = path(boss);
        if (UNIT_IDS.contains(path)) return UNITS;
        return switch (path) {
            case "loki_boss" -> LOKI;
            case "spirit_pegasus" -> TRIAL_PEGASUS;
            case "cerberus" -> TRIAL_CERBERUS;
            case "trial_frost_hound" -> TRIAL_GIANTS;
            default -> {
                Float tuned = TUNED.get(path);
                if (tuned != null) yield tuned;
                // stage anchor, scaled by the fight weight relative to 1.75
                float atWeight = fightWeight(boss) / TRIAL_GIANTS;
                Integer stage = STAGE.get(path);
                if (stage != null)
                    yield stage <= 0 ? fightWeight(boss) : byStage(stage) * atWeight;
                // undeclared bosses anchor on their defence tier
                BossDefense.Tier t = BossDefense.tier(boss);
                yield t == BossDefense.Tier.COSMIC ? byStage(2000) * atWeight
                    : t == BossDefense.Tier.HIGH ? byStage(1000) * atWeight : fightWeight(boss);
            }
        };
    }

    /** The power a player should arrive with to contest this boss.
     *  0 when the encounter carries no deliberate figure. */
    public static int recommended(Entity entity) {
        if (entity == null) return 0;
        if (entity instanceof UltronPrimeEntity || entity instanceof AscendedUltronEntity)
            return 3000;
        // The Skull Dragon recommends the orb gate's level, the same gate the celestial's stone
        // uses.
        if (SkullDragon.is(entity)) return Gate.ORB.of(entity.level());
        String path = path(entity);
        if (path.equals("loki_boss") || path.equals("spirit_pegasus")
                || path.equals("cerberus") || path.equals("trial_frost_hound")
                || tagged(entity) > 0f) return 1000;
        // stone bosses recommend the level of the gate that holds their stone
        Gate gate = stoneGate(path);
        // Stone bosses take the live gate level from the world, ahead of their stage figure.
        if (gate != null) return gate.of(entity.level());
        Integer stage = STAGE.get(path);
        // Negative stages are clamped to 0. Untiered, undeclared bosses recommend 0.
        return stage != null ? Math.max(0, stage)
            : BossDefense.tier(entity) == BossDefense.Tier.COSMIC ? 2000
            : BossDefense.tier(entity) == BossDefense.Tier.HIGH ? 1000 : 0;
    }

    /** Stone boss -> the gate of its stone, or null. */
    static Gate stoneGate(String path) {
        // Every path with the soul_ prefix maps to the soul gate, including ones not listed in
        // STAGE.
        return path.startsWith("soul_") ? Gate.SOUL : switch (path) {
            case "ronan", "celestial" -> Gate.ORB;
            case "malekith" -> Gate.AETHER;
            case "sorcerer_supreme", "sorcerer_clone" -> Gate.EYE;
            case "vision", "wanda" -> Gate.MIND;
            default -> null;
        };
    }

    /** The boss's offense weight in its fight; 1 outside a fight or for minions. */
    static float fightWeight(Entity boss) {
        var fight = BossFights.of(boss);
        // The weight is floored at 0.05 so that scale never divides by zero or a tiny number.
        return (fight != null && !fight.isMinion(boss))
                ? (float) Math.max(0.05, fight.offenseOf(boss)[0])
                : 1f;
    }

    /** Factor on incoming damage: the boss's total relative to its fight weight. */
    public static float scale(Entity boss) {
        // Dividing by the fight weight cancels the weight the fight itself applies. For a staged
        // boss this leaves byStage(stage) / 1.75, whatever the weight.
        return total(boss) / fightWeight(boss);
    }

    public static void apply(LivingIncomingDamageEvent event, ServerPlayer player) {
        var source = event.getSource();
        Entity attacker = source.getEntity();
        float knock;
        if (is(source)) {
            knock = scale(attacker);
            var tier = BossDefense.tier(attacker);
            // The surplus is health above what the power profile grants. Only more than 20 extra
            // points triggers the out-of-fight boost.
            float surplus = player.getMaxHealth() - PowerProfile.of(player).maxHealth();
            // bosses outside a fight hit harder on players with surplus health
            if (BossFights.of(attacker) == null && surplus > 20f
                    && (tier == BossDefense.Tier.COSMIC || tier == BossDefense.Tier.HIGH)) {
                // The boost is the square root of the health ratio, capped at 3 for cosmic and 2
                // for high tiers. Example: a surplus of 60 gives sqrt(80 / 20) = 2.
                float cap = tier == BossDefense.Tier.COSMIC ? 3f : 2f;
                knock *= Mth.clamp((float) Math.sqrt((20f + surplus) / 20f), 1f, cap);
            }
        } else if (attacker == null && (knock = fightHarm(player, source)) > 0f) {
            // attacker-less elemental fallout from a running boss fight
            PowerProfile.pressed(player);
        } else return;
        // The amount is multiplied first, and then armor and enchantment reductions are forced to
        // zero. The scaled figure is therefore what reaches the player's health before other
        // reductions.
        event.setAmount(event.getAmount() * knock);
        // armor and enchantments don't reduce boss harm
        event.addReductionModifier(DamageContainer.Reduction.ARMOR, (container, reduction) -> 0f);
        event.addReductionModifier(DamageContainer.Reduction.ENCHANTMENTS, (container, reduction) -> 0f);
    }

    /** Factor on the player's elemental damage during a fight:
     *  the heaviest live boss in the fight counts. */
    static float fightHarm(ServerPlayer player, DamageSource source) {
        // Elemental fallout is considered only if it can be blocked by invulnerability, matching
        // the rule in is.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return 0f;
        boolean elemental = false;
        for (var key : ELEMENTAL) if (source.is(key)) { elemental = true; break; }
        if (!elemental) return 0f;
        var fight = BossFights.fightOf(player);
        if (fight == null) return 0f;
        // Starting at 0 means a fight with no live bosses that qualify returns 0, so apply leaves
        // the damage alone.
        float factor = 0f;
        for (var live : fight.liveBosses())
            if (boss(live)) factor = Math.max(factor, scale(live));
        return factor;
    }

    @SubscribeEvent
    public static void onDamaged(LivingDamageEvent.Post event) {
        // The negated comparison also rejects NaN damage as well as zero or negative damage.
        if (!(event.getEntity() instanceof ServerPlayer player) || !(event.getNewDamage() > 0f)) return;
        // Only damage from a boss, or elemental fallout through apply, marks the player as
        // pressed.
        if (is(event.getSource())) PowerProfile.pressed(player);
    }
}
