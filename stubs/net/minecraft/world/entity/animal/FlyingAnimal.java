// Stand-in for the host's FlyingAnimal: only the members this mod calls.
package net.minecraft.world.entity.animal;

public interface FlyingAnimal {
    boolean isFlying();
}
