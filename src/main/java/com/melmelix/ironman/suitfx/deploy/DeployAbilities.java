/*
 * Supplies the suit-deploy abilities through the SuitFxHooks.Provider methods. hook() registers
 * the single shared instance. bar lists abilities for a suit being worn, book lists them for a
 * design, and handlers binds each ability to its server action. bar and book append to the list
 * they are given rather than returning one.
 */
package com.melmelix.ironman.suitfx.deploy;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.ironman.design.Passive;
import com.melmelix.ironman.design.SuitDesignData;
import com.melmelix.ironman.fab.SuitRuntime;
import com.melmelix.ironman.pod.PodBond;
import com.melmelix.ironman.suitfx.SuitFxHooks;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

/** Gives the folding suit and the pod their abilities, and maps each to a server handler
 *  through {@code ServerAbilities}. */
public final class DeployAbilities implements SuitFxHooks.Provider {

    private static final DeployAbilities INSTANCE = new DeployAbilities();

    private DeployAbilities() {}

    public static void hook() {
        SuitFxHooks.register(INSTANCE);
    }

    @Override
    public void bar(SuitRuntime.WornSuit suit, List<GemAbility> into) {
        // The pod store ability is offered only while PodBond.hasBoundPod returns false for the
        // wearer; book offers it whenever the design has the passive.
        if (suit.has(Passive.SUITCASE)) into.add(GemAbility.SUIT_FOLD_UP);
        if (suit.has(Passive.POD_DEPLOY) && !PodBond.hasBoundPod(suit.player()))
            into.add(GemAbility.SUIT_POD_STORE);
    }

    @Override
    public void book(SuitDesignData design, List<GemAbility> into) {
        if (design.passive(Passive.SUITCASE) > 0) into.add(GemAbility.SUIT_FOLD_UP);
        // Any tier above zero counts. A POD_DEPLOY design lists both store and call, so the book
        // shows the full pair even when bar would hide store.
        if (design.passive(Passive.POD_DEPLOY) > 0) {
            into.add(GemAbility.SUIT_POD_STORE);
            into.add(GemAbility.SUIT_POD_CALL);
        }
    }

    @Override
    public void handlers() {
        // Each handler returns the underlying call's result, so a refused press reports false.
        ServerAbilities.register(GemAbility.SUIT_FOLD_UP, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) {
                return SuitCaseFold.foldUp(player);
            }
        });
        ServerAbilities.register(GemAbility.SUIT_POD_STORE, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) {
                return PodDeploy.sendHome(player);
            }
        });
        // Only if a pod is linked, and gated by the recall band's cooldown.
        ServerAbilities.register(GemAbility.SUIT_POD_CALL, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) {
                if (!PodBond.hasBoundPod(player)
                        || player.getCooldowns().isOnCooldown(DeployRegistry.RECALL_BAND.get()))
                    return false;
                boolean called = PodDeploy.call(player);
                if (called)
                    player.getCooldowns().addCooldown(DeployRegistry.RECALL_BAND.get(), 20);
                return called;
            }
        });
    }
}
