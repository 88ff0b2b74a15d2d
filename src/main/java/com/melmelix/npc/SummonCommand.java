package com.melmelix.npc;

import com.melmelix.asgardforge.OrcSmithEntity;
import com.melmelix.bossfight.BossFights;
import com.melmelix.chambers.MalekithEntity;
import com.melmelix.npc.beam.BeamNpcEntity;
import com.melmelix.npc.beam.BeamNpcs;
import com.melmelix.registry.ModEntities;
import com.melmelix.rider.lucifer.Lucifer;
import com.melmelix.ronan.CelestialEntity;
import com.melmelix.ronan.RonanEntity;
import com.melmelix.sanctum.SorcererEntity;
import com.melmelix.valkyrie.PegasusEntity;
import com.melmelix.valkyrie.ValkyrieEntity;
import com.melmelix.westview.UltronOrbEntity;
import com.melmelix.westview.UltronSentryEntity;
import com.melmelix.westview.UndeadEntity;
import com.melmelix.westview.VisionEntity;
import com.melmelix.westview.WandaEntity;
import com.melmelix.world.asgard.AsgardianEntity;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.logging.LogUtils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.slf4j.Logger;

/**
 * {@code /melmelix summon <npc>} — place most Infinity Bound entities in the world on demand.
 *
 * <p>Bosses are placed in free mode, so they fight without a {@link BossFights} arena around them.
 *
 * <p>A trailing {@code story} keeps story mode for informational entities only; other kinds
 * get a notice that it is ignored. A trailing {@code easy}, {@code even} or {@code hard} sets
 * the skill of {@code beam_npc}; for any other id it is ignored with a notice.
 *
 * <p>Refused with a message when the target is inside a boss-fight cube, when the position is
 * outside the spawnable bounds, and for the excluded ids (the skull dragon in both forms and the
 * soul stone worm), which get their reason in the refusal.
 */
@EventBusSubscriber(modid = "melmelix")
public final class SummonCommand {

    private static final Logger LOGGER = LogUtils.getLogger();

    private SummonCommand() {}

    /** How a summoned entity is set up — and which message reports it. */
    private enum Kind {
        /** Informational; the only kind that keeps story mode */
        INFO,
        /** A fight director, placed in free mode */
        BOSS,
        /** An NPC, marked summoned */
        NPC,
        /** A fight's minion */
        MINION
    }

    /** Creates and places the entity; {@code story} is only passed on for {@link Kind#INFO}. */
    @FunctionalInterface
    private interface Maker {
        Entity make(ServerLevel level, Vec3 at, float rotY, boolean story);
    }

    private record Spec(Kind kind, Maker maker) {}

    /**
     * Insertion order matters: it is the order suggestions and ids() report. An id registered
     * twice keeps its first position, but the later Spec replaces the earlier one.
     */
    private static final Map<String, Spec> SPECS = new LinkedHashMap<>();

    /** Excluded ids → translation key of the reason clause, for the refusal message. */
    private static final Map<String, String> EXCLUDED = Map.of(
            "skull_dragon", "commands.melmelix.summon.reason.skull_dragon",
            "red_skull_dragon", "commands.melmelix.summon.reason.skull_dragon",
            "soul_stone", "commands.melmelix.summon.reason.soul_stone",
            "soul_stone_worm", "commands.melmelix.summon.reason.soul_stone");

    /** Health the summoned undead bosses are given in free mode. */
    private static final float UNDEAD_HEALTH = 300.0F;
    /** Health the summoned zombie Thanos is given in free mode. */
    private static final float THANOS_HEALTH = 400.0F;

    static {
        // — informational —
        SPECS.put("odin", new Spec(Kind.INFO, (l, at, r, story) -> {
            AsgardianEntity odin = AsgardianEntity.create(l, AsgardianEntity.Kind.ODIN, at, r, 0);
            odin.markSummoned(story);
            return odin;
        }));
        // The story flag is passed through for INFO entities.
        SPECS.put("collector", new Spec(Kind.INFO, (l, at, r, story) -> npc(ModEntities.COLLECTOR.get(), l, at, r, story)));

        // — free-mode fight directors —
        SPECS.put("ronan", new Spec(Kind.BOSS, (l, at, r, story) -> {
            RonanEntity ronan = placed(ModEntities.RONAN.get(), l, at, r);
            if (ronan != null) ronan.summonFree();
            return ronan;
        }));
        SPECS.put("eson", new Spec(Kind.BOSS, (l, at, r, story) -> {
            CelestialEntity eson = placed(ModEntities.CELESTIAL.get(), l, at, r);
            if (eson != null) eson.summonFree(at);
            return eson;
        }));
        SPECS.put("malekith", new Spec(Kind.BOSS, (l, at, r, story) -> {
            MalekithEntity malekith = placed(ModEntities.MALEKITH.get(), l, at, r);
            if (malekith != null) malekith.summonFree(at);
            return malekith;
        }));
        SPECS.put("ancient_one", new Spec(Kind.BOSS, (l, at, r, story) -> {
            SorcererEntity sorcerer = placed(ModEntities.SORCERER_SUPREME.get(), l, at, r);
            if (sorcerer != null) sorcerer.summonFree(at);
            return sorcerer;
        }));
        // "ultron" builds a Vision in variant 2, not an entity of its own type.
        SPECS.put("ultron", new Spec(Kind.BOSS, (l, at, r, story) -> vision(l, at, r, 2)));
        SPECS.put("wanda", new Spec(Kind.BOSS, (l, at, r, story) -> {
            WandaEntity wanda = placed(ModEntities.WANDA.get(), l, at, r);
            if (wanda != null) wanda.summonFree(at);
            return wanda;
        }));
        // Thanos is summoned with 400 health; the other undead bosses use 300.
        SPECS.put("zombie_thanos", new Spec(Kind.BOSS, (l, at, r, story) -> undead(ModEntities.ZOMBIE_THANOS.get(), l, at, r, THANOS_HEALTH)));
        SPECS.put("undead_vision", new Spec(Kind.BOSS, (l, at, r, story) -> undead(ModEntities.UNDEAD_VISION.get(), l, at, r, UNDEAD_HEALTH)));
        SPECS.put("undead_malekith", new Spec(Kind.BOSS, (l, at, r, story) -> undead(ModEntities.UNDEAD_MALEKITH.get(), l, at, r, UNDEAD_HEALTH)));
        SPECS.put("undead_ancient_one", new Spec(Kind.BOSS, (l, at, r, story) -> undead(ModEntities.UNDEAD_SORCERER.get(), l, at, r, UNDEAD_HEALTH)));

        // — NPCs, marked summoned —
        SPECS.put("gorrak", new Spec(Kind.NPC, (l, at, r, story) -> {
            OrcSmithEntity gorrak = OrcSmithEntity.create(l, at, r);
            Summoned.mark(gorrak, false);
            return gorrak;
        }));
        // NPC makers ignore the story argument and always mark with false.
        SPECS.put("eitri", new Spec(Kind.NPC, (l, at, r, story) -> npc(ModEntities.EITRI.get(), l, at, r, false)));
        SPECS.put("vormir_red_skull", new Spec(Kind.NPC, (l, at, r, story) -> npc(ModEntities.RED_SKULL.get(), l, at, r, false)));

        folk("asgardian_warrior", AsgardianEntity.Kind.WARRIOR, 1);
        folk("asgardian_farmer", AsgardianEntity.Kind.FARMER, 1);
        folk("asgardian_blacksmith", AsgardianEntity.Kind.BLACKSMITH, 1);
        folk("asgardian_shopkeeper", AsgardianEntity.Kind.TRADESMAN, 1);
        folk("asgardian_merchant", AsgardianEntity.Kind.TRADESMAN, -1);
        folk("asgardian_knight", AsgardianEntity.Kind.KNIGHT, 1);
        folk("asgardian_citizen", AsgardianEntity.Kind.CIVILIAN, 1);
        folk("einherjar", AsgardianEntity.Kind.EINHERJAR, 1);
        SPECS.put("valkyrie", new Spec(Kind.NPC, (l, at, r, story) -> {
            // The variant is drawn uniformly from 1 to 7 inclusive: nextInt(7) gives 0 to 6, and
            // adding 1 shifts it.
            ValkyrieEntity valkyrie = ValkyrieEntity.create(l, 1 + l.random.nextInt(7), at, r);
            valkyrie.markSummoned();
            return valkyrie;
        }));
        SPECS.put("pegasus", new Spec(Kind.NPC, (l, at, r, story) -> {
            PegasusEntity pegasus = PegasusEntity.create(l, 1 + l.random.nextInt(7), at, r);
            pegasus.markSummoned();
            return pegasus;
        }));
        SPECS.put("lucifer", new Spec(Kind.NPC, (l, at, r, story) -> Lucifer.summoned(l, at, r)));
        SPECS.put("beam_npc", new Spec(Kind.NPC, (l, at, r, story) -> placed(BeamNpcs.BEAM_NPC.get(), l, at, r)));

        // — minions —
        SPECS.put("ultron_drone", new Spec(Kind.MINION, (l, at, r, story) -> {
            // Raised half a block above the source position.
            UltronSentryEntity sentry = placed(ModEntities.ULTRON_SENTRY.get(), l, at.add(0.0, 0.5, 0.0), r);
            if (sentry != null) Summoned.mark(sentry, false);
            return sentry;
        }));
        SPECS.put("ultron_orb", new Spec(Kind.MINION, (l, at, r, story) -> {
            // Raised two and a half blocks above the source position.
            UltronOrbEntity orb = placed(ModEntities.ULTRON_ORB.get(), l, at.add(0.0, 2.5, 0.0), r);
            if (orb != null) orb.summonAlone();
            return orb;
        }));

        // — wanda's thralls — zombies/skeletons made stronger by lasting effects —
        SPECS.put("wanda_thrall_zombie", new Spec(Kind.MINION, (l, at, r, story) -> thrall(EntityType.ZOMBIE, l, at, r)));
        SPECS.put("wanda_thrall_skeleton", new Spec(Kind.MINION, (l, at, r, story) -> thrall(EntityType.SKELETON, l, at, r)));
    }

    /**
     * Returns null when the type cannot create an entity, so every caller null-checks before
     * setting it up. Head and body yaw are set along with rotY so a living entity faces the
     * source's direction from the first tick; pitch is always 0.
     */
    private static <T extends Entity> T placed(EntityType<T> type, ServerLevel level, Vec3 at, float rotY) {
        T entity = type.create(level);
        if (entity == null) return null;
        entity.moveTo(at.x, at.y, at.z, rotY, 0.0F);
        entity.setYHeadRot(rotY);
        if (entity instanceof LivingEntity living) living.yBodyRot = rotY;
        return entity;
    }

    /** A summoned NPC, its post set to where it was placed. */
    private static NpcEntity npc(EntityType<NpcEntity> type, ServerLevel level, Vec3 at, float rotY, boolean story) {
        NpcEntity npc = placed(type, level, at, rotY);
        if (npc != null) {
            Summoned.mark(npc, story);
            npc.setPost(at, rotY);
        }
        return npc;
    }

    /** Register one kind of Asgardian folk as a summon with the given roam value. */
    private static void folk(String id, AsgardianEntity.Kind kind, int roamRing) {
        SPECS.put(id, new Spec(Kind.NPC, (l, at, r, story) -> {
            AsgardianEntity soldier = AsgardianEntity.create(l, kind, at, r, roamRing);
            soldier.markSummoned(false);
            return soldier;
        }));
    }

    /** Vision placed one block up, in free mode with the given variant. */
    private static Entity vision(ServerLevel level, Vec3 at, float rotY, int variant) {
        // Vision is raised one block above the source position.
        VisionEntity vision = placed(ModEntities.VISION.get(), level, at.add(0.0, 1.0, 0.0), rotY);
        if (vision != null) vision.summonFree(variant);
        return vision;
    }

    /** An undead boss in free mode with the given health. */
    private static Entity undead(EntityType<? extends UndeadEntity> type, ServerLevel level, Vec3 at, float rotY, float undeadHealth) {
        UndeadEntity undead = placed(type, level, at, rotY);
        if (undead != null) undead.summonFree(undeadHealth);
        return undead;
    }

    /** A wanda's thrall — a tagged, persistent zombie or skeleton with lasting buffs. */
    private static Entity thrall(EntityType<? extends Mob> type, ServerLevel level, Vec3 at, float rotY) {
        Mob mob = placed(type, level, at, rotY);
        if (mob == null) return null;
        // finalizeSpawn runs before the tag and effects so vanilla spawn setup cannot replace
        // them. Zombies get ZombieGroupData(false, false); skeletons get null group data.
        mob.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(at)),
                MobSpawnType.MOB_SUMMONED, type == EntityType.ZOMBIE
                        ? new Zombie.ZombieGroupData(false, false) : null);
        mob.addTag("melmelix_thrall");
        Summoned.mark(mob, false);
        // Persistence keeps the thrall from despawning once players move away.
        mob.setPersistenceRequired();

        // strength, speed, resistance, fire resistance and extra health, all without end
        mob.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, MobEffectInstance.INFINITE_DURATION, 1, false, false));
        mob.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, MobEffectInstance.INFINITE_DURATION, 0, false, false));
        mob.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, MobEffectInstance.INFINITE_DURATION, 1, false, false));
        mob.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, MobEffectInstance.INFINITE_DURATION, 0, false, false));
        // Amplifier 2 is Health Boost III, which adds 3 × 4 = 12 max health. setHealth afterwards
        // fills that new maximum; otherwise the mob would start at its old health.
        mob.addEffect(new MobEffectInstance(MobEffects.HEALTH_BOOST, MobEffectInstance.INFINITE_DURATION, 2, false, false));
        mob.setHealth(mob.getMaxHealth());
        return mob;
    }

    /** Creates a boss in free mode and hands it back; null for unknown or non-boss ids. */
    public static Entity makeFree(String id, ServerLevel level, Vec3 at, float rotY) {
        Spec spec = SPECS.get(id);
        // Non-boss specs are refused here so callers only ever get free-mode directors, and story
        // is always false.
        return spec != null && spec.kind() == Kind.BOSS ? spec.maker().make(level, at, rotY, false) : null;
    }

    /** Every summonable id. */
    public static Set<String> ids() {
        // This is a read-only view over the live key set; the static block fixes its contents, and
        // LinkedHashMap keeps registration order for listing and suggestions.
        return Collections.unmodifiableSet(SPECS.keySet());
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("melmelix")
                .then(Commands.literal("summon")
                        .requires(src -> src.hasPermission(2))
                        .then(Commands.argument("npc", StringArgumentType.word())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(SPECS.keySet(), builder))
                                .executes(ctx -> run(ctx, false))
                                .then(Commands.literal("story").executes(ctx -> run(ctx, true)))
                                .then(Commands.literal("easy").executes(ctx -> run(ctx, false, "easy")))
                                .then(Commands.literal("even").executes(ctx -> run(ctx, false, "even")))
                                .then(Commands.literal("hard").executes(ctx -> run(ctx, false, "hard"))))));
    }

    private static int run(CommandContext<CommandSourceStack> ctx, boolean story) {
        return run(ctx, story, null);
    }

    private static int run(CommandContext<CommandSourceStack> ctx, boolean story, String skill) {
        CommandSourceStack source = ctx.getSource();
        // Ids are matched in lower case with Locale.ROOT, so "ODIN" finds "odin" whatever the
        // server locale.
        String id = StringArgumentType.getString(ctx, "npc").toLowerCase(Locale.ROOT);
        Spec spec = SPECS.get(id);
        // Excluded ids are never in SPECS; they only pick which refusal text is shown, and any
        // other unknown id gets the plain unknown message.
        if (spec == null) {
            String reason = EXCLUDED.get(id);
            source.sendFailure(reason != null
                    ? Component.translatable("commands.melmelix.summon.excluded", id, Component.translatable(reason))
                    : Component.translatable("commands.melmelix.summon.unknown", id));
            return 0;
        }

        ServerLevel level = source.getLevel();
        Vec3 at = source.getPosition();
        float rotY = source.getRotation().y;
        // The bounds check runs before the fight check and reuses the generic "failed" message, so
        // an out-of-bounds position reads the same as a failed spawn.
        if (!Level.isInSpawnableBounds(BlockPos.containing(at))) {
            source.sendFailure(Component.translatable("commands.melmelix.summon.failed", id));
            return 0;
        }
        if (inFight(level, at)) {
            source.sendFailure(Component.translatable("commands.melmelix.summon.in_fight"));
            return 0;
        }

        // These notices are only informational and the summon still goes ahead; bosses get their
        // own wording.
        if (story && spec.kind() != Kind.INFO) {
            source.sendSuccess(() -> Component.translatable(
                    spec.kind() == Kind.BOSS ? "commands.melmelix.summon.story_boss"
                            : "commands.melmelix.summon.story_other", id)
                    .withStyle(ChatFormatting.GRAY), false);
        }
        if (skill != null && !"beam_npc".equals(id)) {
            source.sendSuccess(() -> Component.translatable("commands.melmelix.summon.skill_ignored", skill, id)
                    .withStyle(ChatFormatting.GRAY), false);
        }

        // only INFO entities keep story mode
        boolean storyInfo = story && spec.kind() == Kind.INFO;
        Entity entity;
        try {
            // Any RuntimeException from a maker is logged and treated like a null result, so one
            // broken entity type reports a failure instead of aborting the command.
            entity = spec.maker().make(level, at, rotY, storyInfo);
        } catch (RuntimeException e) {
            LOGGER.error("Infinity Bound: summoning {} failed", id, e);
            entity = null;
        }
        // addFreshEntity can refuse the entity after the maker built it; discarding it then keeps
        // a half-made entity from lingering, and a maker that returned null or threw ends up on
        // the same "failed" message.
        if (entity == null || !level.addFreshEntity(entity)) {
            if (entity != null) entity.discard();
            source.sendFailure(Component.translatable("commands.melmelix.summon.failed", id));
            return 0;
        }
        Component name = entity.getDisplayName();
        // This matches on the created entity's class rather than on the id, while the
        // skill-ignored notice above matches on the id "beam_npc".
        if (entity instanceof BeamNpcEntity dummy) {
            // Skill is applied after the entity is added to the level; with no trailing skill word
            // the dummy gets "even". The reported name comes from skill().id(), so it shows what
            // Skill.of actually produced.
            dummy.setSkill(BeamNpcEntity.Skill.of(skill == null ? "even" : skill));
            String skillName = dummy.skill().id();
            source.sendSuccess(() -> Component.translatable("commands.melmelix.summon.done_skill", name, skillName)
                    .withStyle(ChatFormatting.GOLD), true);
        } else {
            // A story INFO summon takes precedence over the boss message; BeamNpc summons never
            // reach this branch.
            String key = storyInfo ? "commands.melmelix.summon.done_story"
                    : spec.kind() == Kind.BOSS ? "commands.melmelix.summon.done_boss"
                    : "commands.melmelix.summon.done";
            source.sendSuccess(() -> Component.translatable(key, name)
                    .withStyle(ChatFormatting.GOLD), true);
        }
        return 1;
    }

    /** Inside a boss-fight cube → the fight owns that patch of ground; refuse. */
    private static boolean inFight(ServerLevel level, Vec3 at) {
        for (String fightId : BossFights.ids()) {
            BossFights.Fight fight = BossFights.get(fightId);
            // A fight counts only when it is in this level and its cube contains the position;
            // null entries are skipped.
            if (fight != null && fight.in(level) && fight.contains(at)) return true;
        }
        return false;
    }
}
