package com.melmelix.npc;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.stone.StoneLimits;
import com.melmelix.cast.CastEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Anchored story characters cannot be carried through portals, and may not be leashed. */
@EventBusSubscriber(modid = "melmelix")
public final class StoryAnchor {

    private StoryAnchor() {}

    /** Anything tagged here is a story anchor (datapack may extend it). */
    public static final TagKey<EntityType<?>> TAG =
            TagKey.create(
                    Registries.ENTITY_TYPE,
                    MelmeLixMod.id("story_anchored"));

    /** Entity tag that marks a single entity as a story anchor. */
    public static final String MARK = "melmelix_story_anchor";

    /** True when {@code e} is story-anchored and must never cross dimensions. */
    public static boolean anchored(Entity e) {
        // Players are never anchored, even if they carry the mark tag.
        if (e == null || e instanceof Player) return false;
        // Any one source is enough: marker interface, NPC, talker, cast, type tag, per-entity tag
        // or a stone-limit check.
        return e instanceof Anchored
                || e instanceof NpcEntity
                || e instanceof Talker
                || e instanceof CastEntity
                || e.getType().is(TAG)
                || e.getTags().contains(MARK)
                || StoneLimits.storyCharacter(e)
                || StoneLimits.modBoss(e);
    }

    /** Whether {@code e} may be carried between the given levels: never story anchors,
     *  and only what vanilla lets change dimensions. */
    public static boolean carryable(Entity e, Level from,
                                    Level to) {
        // With a missing level only the anchor check applies, since the vanilla dimension check
        // cannot run.
        return !anchored(e) && (from == null || to == null || e.canChangeDimensions(from, to));
    }

    /** Anchored things refuse every portal trip. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onTravel(EntityTravelToDimensionEvent event) {
        if (anchored(event.getEntity())) event.setCanceled(true);
    }

    /** Anchored mobs cannot be put on a lead. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLeash(PlayerInteractEvent.EntityInteract event) {
        Entity target = event.getTarget();
        // Only the server decides, so the client does not cancel on its own.
        if (event.getLevel().isClientSide()) return;
        if (!event.getItemStack().is(Items.LEAD)) return;
        if (!(target instanceof Mob mob)) return;
        // Only a lead that would otherwise attach is refused; already leashed or unleashable mobs
        // pass through untouched.
        if (mob.canBeLeashed() && !mob.isLeashed() && anchored(target)) {
            event.setCanceled(true);
            // FAIL stops the interaction so no other handler treats it as handled.
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    /** Marker interface for anchored entity classes. */
    public interface Anchored {}
}
