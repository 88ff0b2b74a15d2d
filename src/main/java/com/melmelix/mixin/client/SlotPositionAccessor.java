package com.melmelix.mixin.client;

import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * {@code Slot.x}/{@code y} are final; these setters let existing slots be moved.
 */
@Mixin(Slot.class)
public interface SlotPositionAccessor {

    /**
     * Mutable strips the final modifier so this setter can write the field.
     */
    @Mutable @Accessor("x")
    void melmelix$setX(int x);

    @Mutable @Accessor("y")
    void melmelix$setY(int y);
}
