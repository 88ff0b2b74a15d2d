package com.melmelix.gauntlet;

import com.melmelix.mastery.Mastery;
import com.melmelix.registry.ModComponents;
import com.melmelix.world.ModAdvancements;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;

/**
 * The gauntlet GUI's slot view over the six GEM_SLOTS. Slots are loaded from
 * the held gauntlet when the menu opens, and every edit is written back to it.
 *
 * Also plays the socket and removal sounds, and awards the advancement when
 * all six stones are seated.
 */
public class GauntletContainer extends SimpleContainer {

    private final Player player;
    private final InteractionHand hand;
    /**
     * True only inside the constructor, so loading the stored gems is not written back as an edit.
     */
    private boolean loading;
    private final ItemStack opened;

    public GauntletContainer(Player player, InteractionHand hand) {
        super(GemType.COUNT);
        this.player = player;
        this.hand = hand;
        // Kept by identity; edits are written back only while this exact stack is still in the
        // hand.
        this.opened = player.getItemInHand(hand);
        this.loading = true;
        NonNullList<ItemStack> stored = GauntletData.getGems(opened);
        for (int i = 0; i < GemType.COUNT; i++) {
            // Each setItem triggers setChanged, which returns early while loading is set.
            setItem(i, stored.get(i));
        }
        this.loading = false;
    }

    /** SimpleContainer notifies this after every slot insert/extract/clear. */
    @Override
    public void setChanged() {
        // Always runs the base notification, even when the write-back below is skipped.
        super.setChanged();
        if (loading) return;

        ItemStack gauntlet = player.getItemInHand(hand);
        // Compared by reference, so a stack replaced in the hand, even an equal one, gets no
        // write-back.
        if (gauntlet != opened || !(gauntlet.getItem() instanceof GauntletItem)) return;

        // Bitmask of seated gems before the write, with bit i for the gem of ordinal i.
        int before = mask(gauntlet);
        // Mastery sees the new socket state before it is written back.
        if (player instanceof ServerPlayer) {
            Mastery.onSocketed(this);
        }

        List<ItemStack> copy = new ArrayList<>(GemType.COUNT);
        for (int i = 0; i < GemType.COUNT; i++) {
            // Copies, so later edits to container slots don't alter the stored component.
            copy.add(getItem(i).copy());
        }
        gauntlet.set(ModComponents.GEM_SLOTS.get(), ItemContainerContents.fromItems(copy));

        int after = mask(gauntlet);
        if (player instanceof ServerPlayer sp) {
            // Newly seated bits take precedence; a single edit that both adds and removes gems
            // plays only the socket sound.
            if ((after & ~before) != 0) {
                // With six gems, the full mask is (1 << 6) - 1 = 63, i.e. every socket filled.
                StoneSounds.socketed(sp, after & ~before, after == (1 << GemType.COUNT) - 1);
                if (after == (1 << GemType.COUNT) - 1) {
                    ModAdvancements.award(sp, "a_god");
                }
            } else if ((before & ~after) != 0) {
                StoneSounds.removed(sp, before & ~after);
            }
        }
    }

    /** False once the opened gauntlet left the hand (thrown, swapped, depleted). */
    public boolean stillHeld() {
        // An emptied stack still counts as gone even while it is the same instance.
        return player.getItemInHand(hand) == opened && !opened.isEmpty();
    }

    private static int mask(ItemStack gauntlet) {
        int m = 0;
        for (GemType type : GemType.values()) {
            // Example: SPACE and TIME seated, ordinals 0 and 4, give m = 0b10001 = 17.
            if (GauntletData.hasGem(gauntlet, type)) m |= 1 << type.ordinal();
        }
        return m;
    }
}
