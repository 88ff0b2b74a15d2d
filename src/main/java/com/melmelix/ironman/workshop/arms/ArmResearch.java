/*
 * Connects the workshop arm research node to its blueprint and to a learned-recipe mark.
 * Researching NODE prints a blueprint, and a node action reprints it only when none is carried.
 * ArmSet's bench gate then takes one blueprint and sets MARK through learn, after which the player
 * no longer needs a blueprint. PITSTOP only sends a message when researched, and pitStop checks it
 * by server and player id.
 */
package com.melmelix.ironman.workshop.arms;

import com.melmelix.ironman.design.PlayerResearch;
import com.melmelix.ironman.design.SuitResearch;
import com.melmelix.ironman.research.ResearchNodes;
import com.melmelix.story.ChapterProgress;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Research hooks for the workshop arm: researching the node prints the
 * blueprint, and the pit stop node is checked per player.
 */
public final class ArmResearch {
    private ArmResearch() {
    }

    public static final String NODE = "ironman.workshop_arms";
    public static final String PITSTOP = "ironman.arm_pitstop";

    /**
     * Stored through ChapterProgress rather than as a research node, so knowing the recipe is
     * tracked apart from having researched it.
     */
    public static final String MARK = "bench.recipe.workshop_arm";

    static void init() {
        // Fires when NODE is researched; this message goes to chat (false), while the reprint
        // replies below go to the action bar (true).
        ResearchNodes.onResearched(NODE, p -> {
            give(p);
            p.displayClientMessage(Component.translatable("message.melmelix.workshop_arm.blueprint_printed")
                    .withStyle(ChatFormatting.AQUA), false);
        });
        // Reprints the blueprint unless the player already carries one.
        ResearchNodes.action(NODE, "research.melmelix.ironman.workshop_arms.reprint", p -> {
            if (carries(p)) {
                p.displayClientMessage(Component.translatable("message.melmelix.workshop_arm.has_blueprint")
                        .withStyle(ChatFormatting.YELLOW), true);
            } else {
                give(p);
                p.displayClientMessage(Component.translatable("message.melmelix.workshop_arm.blueprint_printed")
                        .withStyle(ChatFormatting.AQUA), true);
            }
        });
        ResearchNodes.onResearched(PITSTOP, p -> p.displayClientMessage(
                Component.translatable("message.melmelix.workshop_arm.pitstop_researched")
                        .withStyle(ChatFormatting.AQUA), false));
    }

    public static boolean researched(PlayerResearch r) {
        return ResearchNodes.has(r, NODE);
    }

    public static boolean researched(ServerPlayer p) {
        return ResearchNodes.has(p, NODE);
    }

    /**
     * Returns false for a null server or player id without looking up research.
     */
    public static boolean pitStop(MinecraftServer server, UUID player) {
        return server != null && player != null && ResearchNodes.has(SuitResearch.of(server, player), PITSTOP);
    }

    public static boolean knows(ServerPlayer p) {
        return p != null && ChapterProgress.hasMark(p, MARK);
    }

    /**
     * Returns true only when the mark was newly set; a null or already-knowing player gives false,
     * so callers can tell a first learn.
     */
    public static boolean learn(ServerPlayer p) {
        if (p == null || knows(p)) {
            return false;
        }
        ChapterProgress.setMark(p, MARK);
        return true;
    }

    /**
     * Scans every slot of the player's inventory container, main, armour and offhand alike.
     */
    public static boolean carries(ServerPlayer p) {
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (inv.getItem(i).is(ArmRegistry.BLUEPRINT.get()))
                return true;
        }
        return false;
    }

    /**
     * Removes one blueprint from the first matching slot, in the same slot order as carries; a
     * stack shrunk to zero counts as empty afterwards.
     */
    static boolean takeBlueprint(ServerPlayer p) {
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(ArmRegistry.BLUEPRINT.get())) {
                s.shrink(1);
                return true;
            }
        }
        return false;
    }

    /**
     * Inventory.add reduces the stack by what it stores and returns false when it cannot take it
     * all, so whatever remains is dropped at the player.
     */
    static void give(ServerPlayer p) {
        ItemStack bp = new ItemStack(ArmRegistry.BLUEPRINT.get());
        if (!p.getInventory().add(bp))
            p.drop(bp, false);
    }
}
