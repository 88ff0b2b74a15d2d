// Stand-in for the host's Structure: only the members this mod calls.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class Structure {
    protected final StructureSettings settings;

    protected Structure(StructureSettings settings) {
        this.settings = settings;
    }

    /** A structure codec that makes the structure from its settings (the biomes it may stand in); it writes nothing. */
    public static <S extends Structure> MapCodec<S> simpleCodec(Function<StructureSettings, S> factory) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<S> decode(DynamicOps<T> ops, Map<String, T> input) {
                // A missing "biomes" key yields an empty set here, where the host's codec fails;
                // the host also reads the other structure settings.
                return DataResult.success(factory.apply(new StructureSettings(biomes(ops, input.get("biomes")))));
            }

            @Override
            public <T> DataResult<Void> encode(S value, DynamicOps<T> ops, Map<String, T> out) {
                return DataResult.success(null);
            }
        };
    }

    /**
     * The biomes a "biomes" entry names: "#namespace:tag" is every biome in the tag (as it is bound when asked),
     * an id or a list of ids those biomes that are registered.
     */
    private static <T> HolderSet<Biome> biomes(DynamicOps<T> ops, T value) {
        Registry<Biome> registry = BuiltInRegistries.registry(Registries.BIOME);
        List<String> ids = new ArrayList<>();
        if (value != null) {
            Optional<String> one = ops.getStringValue(value).result();
            if (one.isPresent() && one.get().startsWith("#")) {
                TagKey<Biome> tag = TagKey.create(Registries.BIOME, ResourceLocation.parse(one.get().substring(1)));
                return new HolderSet<>(List.of()) {
                    @Override
                    public boolean contains(Holder<Biome> holder) {
                        return holder.is(tag);
                    }

                    @Override
                    public java.util.stream.Stream<Holder<Biome>> stream() {
                        return registry.holders().filter(h -> h.is(tag)).map(h -> h);
                    }

                    @Override
                    public int size() {
                        return (int) stream().count();
                    }

                    @Override
                    public Holder<Biome> get(int i) {
                        return stream().toList().get(i);
                    }

                    @Override
                    public java.util.Iterator<Holder<Biome>> iterator() {
                        return stream().iterator();
                    }
                };
            }
            if (one.isPresent()) {
                ids.add(one.get());
            } else {
                ops.getList(value).result().ifPresent(list -> list.forEach(v -> ops.getStringValue(v).result().ifPresent(ids::add)));
            }
        }
        List<Holder<Biome>> holders = new ArrayList<>();
        for (String id : ids) {
            // Ids not in the registry are dropped silently, where the host's codec fails on an
            // unknown id.
            registry.getHolder(ResourceLocation.parse(id)).ifPresent(holders::add);
        }
        return HolderSet.direct(holders);
    }

    public HolderSet<Biome> biomes() {
        return settings.biomes();
    }

    public StructureType<?> type() {
        // Gives null here; in the host this method is abstract and each structure supplies its
        // type.
        return null;
    }

    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        // Finds nothing here unless overridden; in the host it is abstract.
        return Optional.empty();
    }

    /** Finds where the structure goes in the chunk and collects its pieces (an invalid start when it does not fit). */
    public StructureStart generate(RegistryAccess registryAccess, ChunkGenerator generator, BiomeSource biomeSource,
            RandomState randomState, StructureTemplateManager templates, long seed, ChunkPos chunkPos, int references,
            LevelHeightAccessor heightAccessor, Predicate<Holder<Biome>> validBiome) {
        GenerationContext context = new GenerationContext(registryAccess, generator, biomeSource, randomState, templates,
                seed, chunkPos, heightAccessor, validBiome);
        // The host also drops the point when the biome at its position fails validBiome; this stub
        // makes no such check.
        Optional<GenerationStub> stub = findGenerationPoint(context);
        if (stub.isEmpty()) {
            return StructureStart.INVALID_START;
        }
        StructurePiecesBuilder builder = new StructurePiecesBuilder();
        stub.get().generator().accept(builder);
        StructureStart start = new StructureStart(this, chunkPos, references, builder.build());
        return start.isValid() ? start : StructureStart.INVALID_START;
    }

    public record StructureSettings(HolderSet<Biome> biomes) {
    }

    public record GenerationContext(RegistryAccess registryAccess, ChunkGenerator chunkGenerator, BiomeSource biomeSource,
            RandomState randomState, StructureTemplateManager structureTemplateManager, long seed, ChunkPos chunkPos,
            LevelHeightAccessor heightAccessor, Predicate<Holder<Biome>> validBiome) {
    }

    public record GenerationStub(BlockPos position, Consumer<StructurePiecesBuilder> generator) {
    }
}
