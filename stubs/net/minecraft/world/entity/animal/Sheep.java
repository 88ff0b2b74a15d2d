// Stand-in for the host's Sheep: only the members this mod calls.
package net.minecraft.world.entity.animal;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootTable;

public class Sheep extends Animal {
    public Sheep(EntityType<? extends Sheep> type, Level level) {
        super(type, level);
    }

    /**
     * The sheared flag and the wool colour are plain fields in this stub; the game keeps both in
     * synchronised entity data, so clients see their changes, which this stub never sends.
     */
    private boolean sheared;
    private DyeColor color = DyeColor.WHITE;

    public static DyeColor getRandomSheepColor(RandomSource random) {
        int i = random.nextInt(100);
        if (i < 5) return DyeColor.BLACK;
        if (i < 10) return DyeColor.GRAY;
        if (i < 15) return DyeColor.LIGHT_GRAY;
        if (i < 18) return DyeColor.BROWN;
        return random.nextInt(500) == 0 ? DyeColor.PINK : DyeColor.WHITE;
    }

    public DyeColor getColor() {
        return color;
    }

    public void setColor(DyeColor color) {
        this.color = color;
    }

    public boolean isSheared() {
        return sheared;
    }

    public void setSheared(boolean sheared) {
        this.sheared = sheared;
    }

    /** Unsheared, the table of its colour (its wool and a sheep's meat); sheared, a sheep's own. */
    @Override
    public ResourceKey<LootTable> getLootTable() {
        return sheared ? super.getLootTable() : ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.withDefaultNamespace("entities/sheep/" + color.getName()));
    }
}
