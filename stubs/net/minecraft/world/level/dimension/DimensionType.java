// Stand-in for the host's DimensionType: only the members this mod calls.
package net.minecraft.world.level.dimension;

import net.minecraft.util.valueproviders.IntProvider;
import java.nio.file.Path;
import java.util.OptionalLong;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * Has none of Minecraft's checks on minY, height and logicalHeight (multiples of 16, logicalHeight
 * not above height, within build limits), so any values are accepted here.
 */
public record DimensionType(OptionalLong fixedTime, boolean hasSkyLight, boolean hasCeiling, boolean ultraWarm,
        boolean natural, double coordinateScale, boolean bedWorks, boolean respawnAnchorWorks, int minY, int height,
        int logicalHeight, TagKey<Block> infiniburn, ResourceLocation effectsLocation, float ambientLight,
        MonsterSettings monsterSettings) {

    public static Path getStorageFolder(ResourceKey<Level> dimension, Path root) {
        if (dimension == Level.OVERWORLD) {
            return root;
        }
        if (dimension == Level.END) {
            return root.resolve("DIM1");
        }
        if (dimension == Level.NETHER) {
            return root.resolve("DIM-1");
        }
        return root.resolve("dimensions").resolve(dimension.location().getNamespace())
                .resolve(dimension.location().getPath());
    }

    public record MonsterSettings(boolean piglinSafe, boolean hasRaids, IntProvider monsterSpawnLightTest,
            int monsterSpawnBlockLightLimit) {
    }
}
