// Stand-in for the host's Animal: only the members this mod calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Animal extends AgeableMob {
    /**
     * Never counts down here; in the game love time runs down each tick.
     */
    private int inLove;

    public Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    public boolean isFood(ItemStack stack) {
        return false;
    }

    public boolean canMate(Animal other) {
        return other != this && other.getClass() == getClass() && isInLove() && other.isInLove();
    }

    public boolean isInLove() {
        return inLove > 0;
    }

    public void setInLoveTime(int ticks) {
        this.inLove = ticks;
    }
}
