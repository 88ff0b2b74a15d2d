// Stand-in for the host's Goat: only the members this mod calls.
package net.minecraft.world.entity.animal.goat;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Goat extends Animal {
    public Goat(EntityType<? extends Goat> type, Level level) {
        super(type, level);
    }

    /**
     * Not saved with the goat here, unlike the game, which stores both horns.
     */
    private boolean hasLeftHorn = true;
    private boolean hasRightHorn = true;

    public void removeHorns() {
        hasLeftHorn = false;
        hasRightHorn = false;
    }

    public boolean hasLeftHorn() {
        return hasLeftHorn;
    }

    public boolean hasRightHorn() {
        return hasRightHorn;
    }
}
