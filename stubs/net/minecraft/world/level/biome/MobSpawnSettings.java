// Stand-in for the host's MobSpawnSettings: a biome's spawners by category, read from its data pack entry.
package net.minecraft.world.level.biome;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public class MobSpawnSettings {
    public static final MobSpawnSettings EMPTY = new MobSpawnSettings(Map.of());
    private static final Codec<MobCategory> CATEGORY = Codec.STRING.xmap(
            name -> MobCategory.valueOf(name.toUpperCase(Locale.ROOT)), c -> c.name().toLowerCase(Locale.ROOT));
    /** The "spawners" of a biome entry: per category ("monster", "creature", ...) a list of spawners. */
    public static final MapCodec<MobSpawnSettings> CODEC = Codec.unboundedMap(CATEGORY, SpawnerData.CODEC.listOf())
            .optionalFieldOf("spawners", Map.of()).xmap(MobSpawnSettings::new, s -> s.spawners);

    private final Map<MobCategory, List<SpawnerData>> spawners;

    private MobSpawnSettings(Map<MobCategory, List<SpawnerData>> spawners) {
        this.spawners = spawners;
    }

    /** The spawners of the category, each with its weight. */
    public List<SpawnerData> getMobs(MobCategory category) {
        return spawners.getOrDefault(category, List.of());
    }

    /** An entity type that spawns with the given weight, in groups of minCount to maxCount. */
    public record SpawnerData(EntityType<?> type, int weight, int minCount, int maxCount) {
        private static final Codec<EntityType<?>> TYPE = ResourceLocation.CODEC.xmap(
                id -> BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElseThrow(), EntityType::getKey);
        public static final Codec<SpawnerData> CODEC = RecordCodecBuilder.create(i -> i.group(
                TYPE.fieldOf("type").forGetter(SpawnerData::type),
                Codec.INT.fieldOf("weight").forGetter(SpawnerData::weight),
                Codec.INT.fieldOf("minCount").forGetter(SpawnerData::minCount),
                Codec.INT.fieldOf("maxCount").forGetter(SpawnerData::maxCount))
                .apply(i, SpawnerData::new));
    }
}
