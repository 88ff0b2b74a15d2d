// Stand-in for the host's Fox: only the members this mod calls.
package net.minecraft.world.entity.animal;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Fox extends Animal {
    public Fox(EntityType<? extends Fox> type, Level level) {
        super(type, level);
    }

    public enum Type {
        RED,
        SNOW;

        public static Type byBiome(Holder<Biome> biome) {
            // Always red here; the game gives a snow fox in biomes tagged for them.
            return RED;
        }
    }

    private Type variant = Type.RED;

    public void setVariant(Type variant) {
        this.variant = variant;
    }

    public Type getVariant() {
        return variant;
    }
}
