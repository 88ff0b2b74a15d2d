/*
 * A one-slot container that mirrors the stone socketed in the rod held in one hand. The
 * constructor copies the rod's first non-empty gem into slot 0, and a loading flag keeps that fill
 * from being written back. Each later change rebuilds the rod's gem slots from slot 0. On the
 * server, it then calls StoneSounds for the stone taken out and the stone put in.
 */
package com.melmelix.ronan;

import com.melmelix.gauntlet.GauntletData;
import com.melmelix.gauntlet.GemItem;
import com.melmelix.gauntlet.GemType;
import com.melmelix.gauntlet.StoneSounds;
import com.melmelix.registry.ModComponents;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;

/**
 * The Cosmi Rod's socket menu: a single slot holding the rod's stone. Changes are
 * written back into the held rod's gem slots.
 */
public class CosmiRodContainer extends SimpleContainer {

    private final Player player;
    private final InteractionHand hand;
    private boolean loading;
    /**
     * The stack captured at opening; setChanged and stillHeld compare it by identity (==), so any
     * other stack in that hand, even an equal one, stops write-back.
     */
    private final ItemStack opened;

    public CosmiRodContainer(Player player, InteractionHand hand) {
        super(1);
        this.player = player;
        this.hand = hand;
        this.opened = player.getItemInHand(hand);
        // While this is true, setChanged returns before writing back, since setItem here is only
        // copying from the rod itself.
        loading = true;
        for (ItemStack gem : GauntletData.getGems(opened)) {
            if (!gem.isEmpty()) {
                setItem(0, gem.copy());
                break;
            }
        }
        loading = false;
    }

    @Override
    public void setChanged() {
        super.setChanged();
        if (loading) {
            return;
        }
        ItemStack rod = player.getItemInHand(hand);
        if (rod != opened || !(rod.getItem() instanceof CosmiRodItem)) {
            return; // menu closed / hand changed underneath us
        }
        GemType before = CosmiRodItem.stone(rod);
        ItemStack in = getItem(0);
        // Builds one entry per GemType in enum order; only the entry matching the slotted gem's
        // type holds a one-count copy. For example, a gem whose type has ordinal 2 gives [EMPTY,
        // EMPTY, gem, EMPTY, ...], and a stack of several gems is written as one.
        List<ItemStack> gems = new ArrayList<>();
        for (GemType t : GemType.values()) {
            gems.add(in.getItem() instanceof GemItem g && g.type() == t
                    ? in.copyWithCount(1) : ItemStack.EMPTY);
        }
        rod.set(ModComponents.GEM_SLOTS.get(), ItemContainerContents.fromItems(gems));
        GemType after = CosmiRodItem.stone(rod);
        // Runs only on the server and only when the stone type changed; the mask is 1 << ordinal,
        // so ordinal 3 gives 8.
        if (player instanceof ServerPlayer sp && before != after) {
            if (before != null) {
                StoneSounds.removed(sp, 1 << before.ordinal());
            }
            if (after != null) {
                StoneSounds.socketed(sp, 1 << after.ordinal(), false);
            }
        }
    }

    /** True while the hand still holds the opened, non-empty rod stack. */
    public boolean stillHeld() {
        return player.getItemInHand(hand) == opened && !opened.isEmpty();
    }
}
