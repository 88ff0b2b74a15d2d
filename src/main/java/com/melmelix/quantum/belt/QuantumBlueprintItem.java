package com.melmelix.quantum.belt;

import net.minecraft.world.item.Item;

/**
 * The quantum blueprints, one class for three kinds: the subatomic DISC, the quantum BELT and
 * the GAMMA containment unit. Learned at the workbench (see BenchRecipes.teaches).
 */
public class QuantumBlueprintItem extends Item {

        public enum Kind {DISC, BELT, GAMMA}

        private final Kind kind;

        public QuantumBlueprintItem(Kind kind, Properties properties) {
                super(properties);
                this.kind = kind;
        }

        public Kind kind() {
                return kind;
        }
}
