package com.melmelix.quantum.trap;

import net.minecraft.world.item.Item;

/**
 * A coil of vacuum tubing. Used on a penning trap it hooks up the vacuum line (see
 * TrapBlockEntity); the trap hands it back when the line is detached.
 */
public class VacuumTubingItem extends Item {

    public VacuumTubingItem(Properties properties) {
        super(properties);
    }
}
