package com.melmelix.quantum.antman;

import com.melmelix.gauntlet.GemAbility;
import com.melmelix.quantum.belt.QuantumBar;
import com.melmelix.quantum.belt.QuantumBelt;
import com.melmelix.quantum.resize.QuantumMastery;
import com.melmelix.quantum.resize.QuantumSize;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;

/**
 * Ant-Man's abilities unlock with his quantum mastery level.
 */
public final class AntManMastery {

    private AntManMastery() {}

    /** Installs the lock check and appends Ant-Man's abilities to the quantum bar. */
    static void register() {
        // This replaces any lock check installed earlier; only one can be active.
        QuantumBar.locks = AntManMastery::locks;
        QuantumBar.append(AntManAbilities.BAR);
    }

    /** The mastery level an ability unlocks at; 0 for abilities that are always available. */
    public static int unlockLevel(GemAbility a) {
        // Any ability not listed here returns 0, and a level is never below 0, so it is never
        // locked.
        return switch (a) {
            case ANT_COMMAND, QUANTUM_RESILIENCE -> 1;
            case BIO_BLAST            -> 2;
            case ANT_MOUNT            -> 3;
            case GIANT_STOMP          -> 4;
            case GIANT_GRAB           -> 5;
            default -> 0;
        };
    }

    public static int level(Player p) { return QuantumMastery.level(p); }

    /** True while the ability is not yet unlocked. */
    public static boolean locks(Player p, GemAbility a) { return level(p) < unlockLevel(a); }

    /** The Giant Form's scale threshold. */
    public static final float GIANT_SCALE = 2.5f;

    /** Suited, with the Giant Stomp unlocked, and at Giant size. */
    public static boolean giant(Player p) {
        // Needs both the level-4 unlock and a scale of at least 2.5. A null player is false.
        return p != null && QuantumBelt.suited(p) && !locks(p, GemAbility.GIANT_STOMP)
                && QuantumSize.scale(p) >= GIANT_SCALE;
    }

    /** The book's pages: the bar's abilities, then Quantum Resilience. */
    public static List<GemAbility> bookOrder() {
        // A copy, so adding Quantum Resilience does not change the bar itself.
        List<GemAbility> out = new ArrayList<>(QuantumBar.ABILITIES);
        out.add(GemAbility.QUANTUM_RESILIENCE);
        return out;
    }
}
