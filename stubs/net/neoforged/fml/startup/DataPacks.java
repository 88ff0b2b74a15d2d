// Stand-in for the host's data-pack loading: reads the mods' data/ folders (damage and dimension types, enchantments, worldgen, dimensions, tags, biome modifiers, recipes, advancements, loot tables) into the server's registries.
package net.neoforged.fml.startup;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.ConstantInt;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * The data packs of the mods on the class path, read once when the server starts: each
 * data/&lt;namespace&gt;/&lt;kind&gt;/&lt;path&gt;.json becomes the entry &lt;namespace&gt;:&lt;path&gt; of its registry,
 * which the server's registry access answers (registryOrThrow(Registries.X) is the built-in registry
 * of that key here). Entries come first, then the tags over them; a tag entry that names nothing
 * registered is left out. {@link #level} makes a level with its dimension's type and generator.
 */
public final class DataPacks {
    private static final Pattern FILE = Pattern.compile("data/([^/]+)/(.+)\\.json");

    private DataPacks() {
    }

    /** Reads every data pack file into the server: registries, tags, recipes, advancements, loot tables. */
    public static void load(MinecraftServer server) throws Exception {
        ClassLoader loader = DataPacks.class.getClassLoader();
        // kind (e.g. "damage_type", "worldgen/biome", "tags/block") -> id -> json
        Map<String, Map<ResourceLocation, JsonElement>> files = new LinkedHashMap<>();
        for (String path : Launcher.resources(loader, "data/")) {
            Matcher m = FILE.matcher(path);
            if (!m.matches()) continue;
            String rest = m.group(2);
            int cut = kindLength(rest);
            if (cut < 0) continue;
            String kind = rest.substring(0, cut);
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(m.group(1), rest.substring(cut + 1));
            JsonElement json = read(loader, path);
            if (json != null) files.computeIfAbsent(kind, k -> new LinkedHashMap<>()).put(id, json);
        }
        int damage = 0, types = 0, biomes = 0, features = 0, structures = 0, sets = 0, stems = 0, tags = 0;
        // Only message_id and exhaustion are read here, with the file's path and 0.1 as fallbacks;
        // Minecraft's damage type codec also reads scaling, effects and death message type, which
        // this stub leaves out.
        for (Map.Entry<ResourceLocation, JsonElement> e : of(files, "damage_type").entrySet()) {
            JsonObject o = e.getValue().getAsJsonObject();
            String msg = o.has("message_id") ? o.get("message_id").getAsString() : e.getKey().getPath();
            float exhaustion = o.has("exhaustion") ? o.get("exhaustion").getAsFloat() : 0.1F;
            BuiltInRegistries.registry(Registries.DAMAGE_TYPE).register(e.getKey(), new DamageType(msg, exhaustion));
            damage++;
        }
        // The host's own damage types are there from the start, as its built-in data pack gives them.
        for (ResourceKey<DamageType> host : List.of(DamageTypes.CRAMMING, DamageTypes.DRAGON_BREATH, DamageTypes.DROWN,
                DamageTypes.EXPLOSION, DamageTypes.PLAYER_EXPLOSION, DamageTypes.FALL, DamageTypes.FALLING_BLOCK,
                DamageTypes.FELL_OUT_OF_WORLD, DamageTypes.FIREBALL, DamageTypes.FLY_INTO_WALL, DamageTypes.FREEZE,
                DamageTypes.GENERIC, DamageTypes.GENERIC_KILL, DamageTypes.INDIRECT_MAGIC, DamageTypes.IN_FIRE,
                DamageTypes.IN_WALL, DamageTypes.LAVA, DamageTypes.LIGHTNING_BOLT, DamageTypes.MAGIC, DamageTypes.MOB_ATTACK,
                DamageTypes.MOB_ATTACK_NO_AGGRO, DamageTypes.MOB_PROJECTILE, DamageTypes.ON_FIRE, DamageTypes.PLAYER_ATTACK,
                DamageTypes.SONIC_BOOM, DamageTypes.STARVE, DamageTypes.STING, DamageTypes.THORNS, DamageTypes.WITHER,
                DamageTypes.HOT_FLOOR, DamageTypes.THROWN, DamageTypes.ARROW)) {
            // Each host type added here takes its path as message id, whereas Minecraft gives many
            // of its own types other message ids, such as inFire for in_fire.
            if (!BuiltInRegistries.registry(Registries.DAMAGE_TYPE).containsKey(host.location()))
                BuiltInRegistries.registry(Registries.DAMAGE_TYPE).register(host.location(), new DamageType(host.location().getPath()));
        }
        for (Map.Entry<ResourceLocation, JsonElement> e : of(files, "dimension_type").entrySet()) {
            BuiltInRegistries.registry(Registries.DIMENSION_TYPE).register(e.getKey(), dimensionType(e.getValue().getAsJsonObject()));
            types++;
        }
        hostBiomes();
        hostEnchantments();
        // The mods' enchantments, registered as the host's are; their effects are the mods' own code.
        for (ResourceLocation id : of(files, "enchantment").keySet()) {
            // The enchantment file's content is not read: every mod enchantment is registered with
            // no effects, whereas Minecraft decodes its cost, slots and effects from that file.
            BuiltInRegistries.registry(Registries.ENCHANTMENT).register(id, new Enchantment(Set.of()));
        }
        hostTrees();
        for (Map.Entry<ResourceLocation, JsonElement> e : of(files, "worldgen/configured_feature").entrySet()) {
            ConfiguredFeature<?, ?> feature = configuredFeature(e.getValue().getAsJsonObject());
            if (feature == null) {
                System.out.println("[data] no feature for " + e.getKey());
                continue;
            }
            BuiltInRegistries.registry(Registries.CONFIGURED_FEATURE).register(e.getKey(), feature);
            features++;
        }
        // A placed feature places its configured feature where its placement modifiers say.
        Map<ResourceLocation, ConfiguredFeature<?, ?>> placed = new LinkedHashMap<>();
        // A placed feature whose configured feature is not registered is dropped here without a
        // message, so a biome or biome modifier naming it later logs that it names no placed
        // feature.
        for (Map.Entry<ResourceLocation, JsonElement> e : of(files, "worldgen/placed_feature").entrySet()) {
            ConfiguredFeature<?, ?> feature = BuiltInRegistries.registry(Registries.CONFIGURED_FEATURE)
                    .get(ResourceLocation.parse(string(e.getValue().getAsJsonObject(), "feature", "")));
            if (feature != null) placed.put(e.getKey(), placedFeature(feature, e.getValue().getAsJsonObject().getAsJsonArray("placement")));
        }
        for (Map.Entry<ResourceLocation, JsonElement> e : of(files, "worldgen/biome").entrySet()) {
            Biome biome = biome(e.getValue().getAsJsonObject());
            BuiltInRegistries.registry(Registries.BIOME).register(e.getKey(), biome);
            BiomeGenerationSettings.set(biome, new BiomeGenerationSettings(biomeFeatures(e.getKey(),
                    e.getValue().getAsJsonObject(), placed)));
            biomes++;
        }
        for (Map.Entry<ResourceLocation, JsonElement> e : of(files, "worldgen/structure").entrySet()) {
            Structure structure = structure(e.getKey(), e.getValue());
            if (structure == null) continue;
            BuiltInRegistries.registry(Registries.STRUCTURE).register(e.getKey(), structure);
            structures++;
        }
        for (Map.Entry<ResourceLocation, JsonElement> e : of(files, "worldgen/structure_set").entrySet()) {
            StructureSet set = structureSet(e.getValue().getAsJsonObject());
            if (set == null) continue;
            BuiltInRegistries.registry(Registries.STRUCTURE_SET).register(e.getKey(), set);
            sets++;
        }
        for (Map.Entry<ResourceLocation, JsonElement> e : of(files, "dimension").entrySet()) {
            LevelStem stem = stem(e.getKey(), e.getValue().getAsJsonObject());
            if (stem == null) continue;
            BuiltInRegistries.registry(Registries.LEVEL_STEM).register(e.getKey(), stem);
            stems++;
        }
        for (String kind : files.keySet()) {
            if (kind.startsWith("tags/")) tags += tags(kind.substring(5), files.get(kind));
        }
        hostDamageTypeTags();
        int modifiers = 0;
        for (Map.Entry<ResourceLocation, JsonElement> e : of(files, "neoforge/biome_modifier").entrySet()) {
            if (biomeModifier(e.getKey(), e.getValue().getAsJsonObject(), placed)) modifiers++;
        }
        Map<ResourceLocation, JsonElement> recipes = new LinkedHashMap<>(of(files, "recipes"));
        recipes.putAll(of(files, "recipe"));
        server.getRecipeManager().load(recipes);
        int advancements = 0;
        // Only the names of an advancement's criteria are kept in this stub; Minecraft also reads
        // its parent, display, rewards and requirements.
        for (Map.Entry<ResourceLocation, JsonElement> e : of(files, "advancement").entrySet()) {
            JsonObject o = e.getValue().getAsJsonObject();
            List<String> criteria = o.has("criteria") ? new ArrayList<>(o.getAsJsonObject("criteria").keySet()) : List.of();
            server.getAdvancements().add(e.getKey(), new AdvancementHolder(e.getKey(), criteria));
            advancements++;
        }
        int loot = 0;
        hostLootTables(server);
        for (Map.Entry<ResourceLocation, JsonElement> e : of(files, "loot_table").entrySet()) {
            server.reloadableRegistries().addLootTable(ResourceKey.create(Registries.LOOT_TABLE, e.getKey()),
                    new LootTable(e.getValue().getAsJsonObject()));
            loot++;
        }
        System.out.println("[data] " + damage + " damage types, " + types + " dimension types, " + stems
                + " dimensions, " + biomes + " biomes, " + features + " features, " + structures + " structures, "
                + sets + " structure sets, " + tags + " tags, " + modifiers + " biome modifiers, " + server.getRecipeManager().getRecipes().size()
                + " recipes, " + advancements + " advancements, " + loot + " loot tables");
    }

    /** A level of the server for a dimension, with the type and generator its data pack entry names (plain without one). */
    public static ServerLevel level(MinecraftServer server, ResourceKey<Level> dimension) {
        LevelStem stem = BuiltInRegistries.registry(Registries.LEVEL_STEM).get(dimension.location());
        if (stem == null) return new ServerLevel(server, dimension, null, hostGenerator(dimension), 0L);
        return new ServerLevel(server, dimension, stem.type(), stem.generator(), 0L);
    }

    /**
     * The host's own dimensions are not flat: each gets plain ground up to y 64 over its biomes (the
     * overworld's in cells, the Nether's and the End's one each), stone, dirt and grass in the overworld,
     * netherrack in the Nether, end stone in the End.
     */
    private static ChunkGenerator hostGenerator(ResourceKey<Level> dimension) {
        if (dimension == Level.NETHER) {
            BlockState rack = Blocks.NETHERRACK.defaultBlockState();
            return new NoiseBasedChunkGenerator(fixed("minecraft:nether_wastes"), 64, 32, rack, rack, rack);
        }
        if (dimension == Level.END) {
            BlockState stone = Blocks.END_STONE.defaultBlockState();
            return new NoiseBasedChunkGenerator(fixed("minecraft:the_end"), 64, 0, stone, stone, stone);
        }
        return new NoiseBasedChunkGenerator(overworldBiomes(), 64, 63, Blocks.STONE.defaultBlockState(),
                Blocks.DIRT.defaultBlockState(), Blocks.GRASS_BLOCK.defaultBlockState());
    }

    // ---- files

    /** The length of the kind at the front of a path under data/ns/, or -1 for a file of no known kind. */
    private static int kindLength(String rest) {
        String[] parts = rest.split("/");
        if (parts.length < 2) return -1;
        int n = 1;
        if (parts[0].equals("tags")) n = parts[1].equals("worldgen") ? 3 : 2;
        else if (parts[0].equals("worldgen") || parts[0].equals("neoforge")) n = 2;
        if (parts.length <= n) return -1;
        int len = -1;
        for (int i = 0; i < n; i++) len += parts[i].length() + 1;
        return len;
    }

    private static JsonElement read(ClassLoader loader, String path) {
        try (InputStream in = loader.getResourceAsStream(path)) {
            if (in == null) return null;
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            System.out.println("[data] could not read " + path + ": " + e);
            return null;
        }
    }

    private static Map<ResourceLocation, JsonElement> of(Map<String, Map<ResourceLocation, JsonElement>> files, String kind) {
        return files.getOrDefault(kind, Map.of());
    }

    // ---- entries

    private static DimensionType dimensionType(JsonObject o) {
        OptionalLong fixed = o.has("fixed_time") ? OptionalLong.of(o.get("fixed_time").getAsLong()) : OptionalLong.empty();
        String burn = string(o, "infiniburn", "#minecraft:infiniburn_overworld");
        TagKey<net.minecraft.world.level.block.Block> infiniburn = TagKey.create(Registries.BLOCK,
                ResourceLocation.parse(burn.startsWith("#") ? burn.substring(1) : burn));
        // Minecraft also accepts an int provider given as an object here; in this stub such a
        // value falls to light level 0.
        int light = o.has("monster_spawn_light_level") && o.get("monster_spawn_light_level").isJsonPrimitive()
                ? o.get("monster_spawn_light_level").getAsInt() : 0;
        return new DimensionType(fixed, bool(o, "has_skylight", true), bool(o, "has_ceiling", false),
                bool(o, "ultrawarm", false), bool(o, "natural", false), number(o, "coordinate_scale", 1.0),
                bool(o, "bed_works", false), bool(o, "respawn_anchor_works", false), (int) number(o, "min_y", -64),
                (int) number(o, "height", 384), (int) number(o, "logical_height", number(o, "height", 384)), infiniburn,
                ResourceLocation.parse(string(o, "effects", "minecraft:overworld")), (float) number(o, "ambient_light", 0),
                new DimensionType.MonsterSettings(bool(o, "piglin_safe", false), bool(o, "has_raids", false),
                        ConstantInt.of(light), (int) number(o, "monster_spawn_block_light_limit", 0)));
    }

    /**
     * Only the four colours and the spawners are read; the biome's temperature, downfall and
     * precipitation, which Minecraft reads from the same file, are left out.
     */
    private static Biome biome(JsonObject o) {
        JsonObject fx = o.has("effects") ? o.getAsJsonObject("effects") : new JsonObject();
        int water = (int) number(fx, "water_color", 0);
        return new Biome((int) number(fx, "sky_color", 0), (int) number(fx, "fog_color", 0), water,
                (int) number(fx, "foliage_color", 0), MobSpawnSettings.CODEC.codec().parse(JsonOps.INSTANCE, o)
                        .resultOrPartial(err -> System.out.println("[data] spawners: " + err)).orElse(MobSpawnSettings.EMPTY));
    }

    /** The features of a biome's steps, step by step, from the placed features they name. */
    private static List<List<ConfiguredFeature<?, ?>>> biomeFeatures(ResourceLocation id, JsonObject o,
            Map<ResourceLocation, ConfiguredFeature<?, ?>> placed) {
        List<List<ConfiguredFeature<?, ?>>> out = new ArrayList<>();
        if (!o.has("features")) return out;
        for (JsonElement step : o.getAsJsonArray("features")) {
            List<ConfiguredFeature<?, ?>> features = new ArrayList<>();
            for (JsonElement name : step.getAsJsonArray()) {
                ConfiguredFeature<?, ?> feature = placed.get(ResourceLocation.parse(name.getAsString()));
                if (feature != null) features.add(feature);
                else System.out.println("[data] biome " + id + " names no placed feature " + name.getAsString());
            }
            out.add(features);
        }
        return out;
    }

    /**
     * A biome modifier: neoforge:add_features adds its placed features to each biome it names (an id, a
     * list of ids or a #tag) at its step. Returns whether it was applied.
     */
    private static boolean biomeModifier(ResourceLocation id, JsonObject o, Map<ResourceLocation, ConfiguredFeature<?, ?>> placed) {
        String type = string(o, "type", "");
        // Only add_features is handled in this stub; NeoForge's other modifier types, such as
        // remove_features and add_spawns, are logged and skipped, and the caller does not count
        // them.
        if (!type.equals("neoforge:add_features")) {
            System.out.println("[data] no biome modifier type " + type + " for " + id);
            return false;
        }
        List<ConfiguredFeature<?, ?>> features = new ArrayList<>();
        for (ResourceLocation name : ids(o.get("features"))) {
            ConfiguredFeature<?, ?> feature = placed.get(name);
            if (feature != null) features.add(feature);
            else System.out.println("[data] biome modifier " + id + " names no placed feature " + name);
        }
        GenerationStep.Decoration step = GenerationStep.Decoration.valueOf(
                string(o, "step", "top_layer_modification").toUpperCase(java.util.Locale.ROOT));
        Registry<Biome> registry = BuiltInRegistries.registry(Registries.BIOME);
        JsonElement biomes = o.get("biomes");
        List<Holder<Biome>> named = new ArrayList<>();
        if (biomes != null && biomes.isJsonPrimitive() && biomes.getAsString().startsWith("#")) {
            TagKey<Biome> tag = TagKey.create(Registries.BIOME, ResourceLocation.parse(biomes.getAsString().substring(1)));
            registry.holders().filter(h -> h.is(tag)).forEach(named::add);
        } else {
            for (ResourceLocation biome : ids(biomes)) registry.getHolder(biome).ifPresent(named::add);
        }
        for (Holder<Biome> biome : named) {
            BiomeGenerationSettings.set(biome.value(), BiomeGenerationSettings.of(biome.value()).with(step, features));
        }
        return true;
    }

    /** The ids of a JSON string or list of strings. */
    private static List<ResourceLocation> ids(JsonElement json) {
        List<ResourceLocation> out = new ArrayList<>();
        if (json == null) return out;
        if (json.isJsonArray()) {
            for (JsonElement e : json.getAsJsonArray()) out.add(ResourceLocation.parse(e.getAsString()));
        } else {
            out.add(ResourceLocation.parse(json.getAsString()));
        }
        return out;
    }

    /**
     * A placed feature: its configured feature placed from the chunk's lowest corner as its modifiers
     * move it (rarity_filter's chance, in_square, heightmap, height_range over a uniform range of
     * absolute heights), in their order; with none, at that corner.
     */
    private static ConfiguredFeature<?, ?> placedFeature(ConfiguredFeature<?, ?> feature, JsonArray placement) {
        if (placement == null || placement.isEmpty()) return feature;
        Feature<NoneFeatureConfiguration> placed = new Feature<>(NoneFeatureConfiguration.CODEC) {
            @Override
            public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
                RandomSource random = context.random();
                BlockPos pos = context.origin();
                // Modifier types other than these four are skipped, so, unlike Minecraft, a count
                // modifier still places once and a biome filter never rejects; height_range reads
                // only the absolute heights of min_inclusive and max_inclusive.
                for (JsonElement modifier : placement) {
                    JsonObject o = modifier.getAsJsonObject();
                    switch (string(o, "type", "")) {
                        case "minecraft:rarity_filter" -> {
                            if (random.nextFloat() >= 1.0F / (float) number(o, "chance", 1)) return false;
                        }
                        case "minecraft:in_square" -> pos = pos.offset(random.nextInt(16), 0, random.nextInt(16));
                        case "minecraft:heightmap" -> pos = new BlockPos(pos.getX(), context.level().getHeight(
                                Heightmap.Types.valueOf(string(o, "heightmap", "")), pos.getX(), pos.getZ()), pos.getZ());
                        case "minecraft:height_range" -> {
                            JsonObject height = o.getAsJsonObject("height");
                            int min = (int) number(height.getAsJsonObject("min_inclusive"), "absolute", 0);
                            int max = (int) number(height.getAsJsonObject("max_inclusive"), "absolute", 0);
                            pos = new BlockPos(pos.getX(), min + random.nextInt(max - min + 1), pos.getZ());
                        }
                    }
                }
                return feature.place(context.level(), context.chunkGenerator(), random, pos);
            }
        };
        return new ConfiguredFeature<>(placed, NoneFeatureConfiguration.INSTANCE);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static ConfiguredFeature<?, ?> configuredFeature(JsonObject o) {
        // Minecraft decodes the file's config with the feature's codec; here that config object is
        // ignored.
        Feature<?> feature = BuiltInRegistries.registry(Registries.FEATURE).get(ResourceLocation.parse(string(o, "type", "")));
        // The mod's features all take no configuration.
        return feature == null ? null : new ConfiguredFeature(feature, NoneFeatureConfiguration.INSTANCE);
    }

    private static Structure structure(ResourceLocation id, JsonElement json) {
        ResourceLocation type = ResourceLocation.parse(string(json.getAsJsonObject(), "type", ""));
        StructureType<?> structureType = BuiltInRegistries.registry(Registries.STRUCTURE_TYPE).get(type);
        if (structureType == null) {
            System.out.println("[data] no structure type " + type + " for " + id);
            return null;
        }
        return structureType.codec().codec().parse(JsonOps.INSTANCE, json).resultOrPartial(
                err -> System.out.println("[data] structure " + id + ": " + err)).orElse(null);
    }

    private static StructureSet structureSet(JsonObject o) {
        List<Holder<Structure>> structures = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray("structures")) {
            ResourceLocation s = ResourceLocation.parse(string(e.getAsJsonObject(), "structure", ""));
            BuiltInRegistries.registry(Registries.STRUCTURE).getHolder(s).ifPresent(structures::add);
        }
        JsonObject p = o.getAsJsonObject("placement");
        if (structures.isEmpty() || p == null) return null;
        // Every placement is read as a random spread with fallbacks 32, 8 and 0, whatever its
        // type, and each structure's weight is not read, unlike Minecraft, which reads both.
        return new StructureSet(structures, new RandomSpreadStructurePlacement((int) number(p, "spacing", 32),
                (int) number(p, "separation", 8), (int) number(p, "salt", 0)));
    }

    private static LevelStem stem(ResourceLocation id, JsonObject o) {
        Holder<DimensionType> type = BuiltInRegistries.registry(Registries.DIMENSION_TYPE)
                .getHolder(ResourceLocation.parse(string(o, "type", id.toString()))).orElse(null);
        if (type == null) {
            System.out.println("[data] dimension " + id + " names no known dimension type");
            return null;
        }
        return new LevelStem(type, generator(id, o.getAsJsonObject("generator")));
    }

    /**
     * A dimension's generator: a flat one over its one biome with its layers (block, height) from the
     * bottom, or a mod's generator read by the codec it registered; where that codec cannot read the
     * entry, a plain generator over the biome source it names.
     */
    private static ChunkGenerator generator(ResourceLocation id, JsonObject o) {
        if (o == null) return null;
        String type = string(o, "type", "minecraft:flat");
        if (type.equals("minecraft:flat")) {
            JsonObject settings = o.has("settings") ? o.getAsJsonObject("settings") : new JsonObject();
            List<BlockState> layers = new ArrayList<>();
            List<Integer> heights = new ArrayList<>();
            if (settings.has("layers")) for (JsonElement layer : settings.getAsJsonArray("layers")) {
                layers.add(BuiltInRegistries.BLOCK.get(ResourceLocation.parse(string(layer.getAsJsonObject(), "block", "minecraft:air"))).defaultBlockState());
                heights.add((int) number(layer.getAsJsonObject(), "height", 1));
            }
            // A flat generator here reads only the biome and the layers; Minecraft's flat settings
            // also carry structure overrides, lakes and features.
            return new FlatLevelSource(fixed(string(settings, "biome", "minecraft:plains")), layers, heights);
        }
        MapCodec<? extends ChunkGenerator> codec = BuiltInRegistries.registry(Registries.CHUNK_GENERATOR)
                .get(ResourceLocation.parse(type));
        if (codec != null) {
            ChunkGenerator generator = codec.codec().parse(JsonOps.INSTANCE, o).result().orElse(null);
            if (generator != null) return generator;
        } else {
            System.out.println("[data] no chunk generator " + type + " for " + id);
        }
        // After an unknown generator type or an entry its codec cannot read, this stub carries on
        // with a generator whose class body is empty, where Minecraft would fail to load the
        // dimension.
        BiomeSource source = o.has("biome_source") ? biomeSource(id, o.getAsJsonObject("biome_source")) : null;
        return new ChunkGenerator(source) {
        };
    }

    private static BiomeSource biomeSource(ResourceLocation id, JsonObject o) {
        String type = string(o, "type", "minecraft:fixed");
        if (type.equals("minecraft:fixed")) return fixed(string(o, "biome", "minecraft:plains"));
        MapCodec<? extends BiomeSource> codec = BuiltInRegistries.registry(Registries.BIOME_SOURCE)
                .get(ResourceLocation.parse(type));
        if (codec == null) {
            System.out.println("[data] no biome source " + type + " for " + id);
            return null;
        }
        return codec.codec().parse(JsonOps.INSTANCE, o).resultOrPartial(
                err -> System.out.println("[data] biome source of " + id + ": " + err)).orElse(null);
    }

    /** The host's overworld surface biomes. */
    private static final List<String> OVERWORLD_BIOMES = List.of("plains", "meadow", "forest", "birch_forest", "taiga",
            "snowy_taiga", "snowy_plains", "grove", "snowy_slopes", "savanna", "badlands", "desert");

    /** The host's own biomes, with plain colours and no features, and its tags over them (is_overworld, is_end). */
    private static void hostBiomes() {
        Registry<Biome> registry = BuiltInRegistries.registry(Registries.BIOME);
        TagKey<Biome> overworld = TagKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace("is_overworld"));
        TagKey<Biome> end = TagKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace("is_end"));
        List<String> all = new ArrayList<>(OVERWORLD_BIOMES);
        all.addAll(List.of("deep_dark", "nether_wastes", "the_end"));
        for (String path : all) {
            ResourceLocation id = ResourceLocation.withDefaultNamespace(path);
            // Every host biome here gets these same four colours, unlike Minecraft, where each of
            // its biomes has its own.
            registry.register(id, new Biome(0x78A7FF, 0xC0D8FF, 0x3F76E4, 0x77AB2F));
            if (OVERWORLD_BIOMES.contains(path) || path.equals("deep_dark")) registry.bindTag(overworld, id);
            if (path.equals("the_end")) registry.bindTag(end, id);
        }
    }

    /** The host's damage type tags, as its built-in data pack gives them, over the host damage types the stand-in has. */
    private static void hostDamageTypeTags() {
        List<String> armor = List.of("on_fire", "in_wall", "cramming", "drown", "fly_into_wall", "generic", "wither",
                "dragon_breath", "starve", "fall", "freeze", "magic", "indirect_magic", "fell_out_of_world", "generic_kill", "sonic_boom");
        Map<String, List<String>> tags = Map.ofEntries(Map.entry("is_fall", List.of("fall")),
                Map.entry("is_fire", List.of("in_fire", "on_fire", "lava", "hot_floor", "fireball")),
                Map.entry("is_projectile", List.of("arrow", "mob_projectile", "fireball", "thrown")),
                Map.entry("is_explosion", List.of("fireworks", "explosion", "player_explosion")),
                Map.entry("is_lightning", List.of("lightning_bolt")), Map.entry("is_drowning", List.of("drown")),
                Map.entry("is_freezing", List.of("freeze")), Map.entry("bypasses_armor", armor), Map.entry("bypasses_shield", armor),
                Map.entry("bypasses_invulnerability", List.of("fell_out_of_world", "generic_kill")),
                Map.entry("bypasses_resistance", List.of("fell_out_of_world", "generic_kill")),
                Map.entry("bypasses_effects", List.of("starve")), Map.entry("bypasses_enchantments", List.of("sonic_boom")),
                Map.entry("no_knockback", List.of("explosion")),
                Map.entry("witch_resistant_to", List.of("magic", "indirect_magic", "sonic_boom", "thorns")));
        Registry<DamageType> registry = BuiltInRegistries.registry(Registries.DAMAGE_TYPE);
        for (Map.Entry<String, List<String>> tag : tags.entrySet()) {
            TagKey<DamageType> key = TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(tag.getKey()));
            for (String type : tag.getValue()) registry.bindTag(key, ResourceLocation.withDefaultNamespace(type));
        }
    }

    /**
     * The host's enchantments that the mod names (its Enchantments keys), registered at start as the host's
     * own are; none has an effect the mod reads.
     */
    private static void hostEnchantments() {
        Registry<Enchantment> registry = BuiltInRegistries.registry(Registries.ENCHANTMENT);
        for (ResourceKey<Enchantment> key : List.of(Enchantments.SHARPNESS, Enchantments.LOOTING,
                Enchantments.SILK_TOUCH, Enchantments.MENDING)) {
            registry.register(key, new Enchantment(Set.of()));
        }
    }

    /**
     * The host's loot tables for its farm animals, as its built-in data pack gives them in the terms the
     * stand-in's LootTable reads (a pool an item and its count from min to max): a cow, pig, chicken and
     * sheep, and an unsheared sheep of each colour with its wool. The host's cooking of what dies on fire and
     * looting's extra are functions that LootTable does not read, so they are left out.
     */
    private static void hostLootTables(MinecraftServer server) {
        Map<String, String> tables = new LinkedHashMap<>(Map.of("cow", "leather 0 2, beef 1 3", "pig", "porkchop 1 3",
                "chicken", "feather 0 2, chicken 1 1", "sheep", "mutton 1 2"));
        for (DyeColor color : DyeColor.values()) tables.put("sheep/" + color.getName(), color.getName() + "_wool 1 1, mutton 1 2");
        for (Map.Entry<String, String> t : tables.entrySet()) {
            JsonArray pools = new JsonArray();
            for (String pool : t.getValue().split(", ")) {
                String[] p = pool.split(" ");
                pools.add(JsonParser.parseString("{\"rolls\": 1, \"entries\": [{\"type\": \"minecraft:item\", \"name\": \"minecraft:" + p[0]
                        + "\", \"functions\": [{\"function\": \"minecraft:set_count\", \"count\": {\"type\": \"minecraft:uniform\", \"min\": "
                        + p[1] + ", \"max\": " + p[2] + "}}]}]}"));
            }
            JsonObject table = new JsonObject();
            table.add("pools", pools);
            server.reloadableRegistries().addLootTable(ResourceKey.create(Registries.LOOT_TABLE,
                    ResourceLocation.withDefaultNamespace("entities/" + t.getKey())), new LootTable(table));
        }
    }

    /** The host's tree features by the ids the mod places them by: a log trunk under a blob of leaves. */
    private static void hostTrees() {
        Object[][] trees = {
                {"oak", Blocks.OAK_LOG, Blocks.OAK_LEAVES, 5}, {"fancy_oak", Blocks.OAK_LOG, Blocks.OAK_LEAVES, 8},
                {"swamp_oak", Blocks.OAK_LOG, Blocks.OAK_LEAVES, 5}, {"birch", Blocks.BIRCH_LOG, Blocks.BIRCH_LEAVES, 6},
                {"spruce", Blocks.SPRUCE_LOG, Blocks.SPRUCE_LEAVES, 7}, {"pine", Blocks.SPRUCE_LOG, Blocks.SPRUCE_LEAVES, 9},
                {"mega_spruce", Blocks.SPRUCE_LOG, Blocks.SPRUCE_LEAVES, 14}, {"jungle_tree", Blocks.JUNGLE_LOG, Blocks.JUNGLE_LEAVES, 7},
                {"mega_jungle_tree", Blocks.JUNGLE_LOG, Blocks.JUNGLE_LEAVES, 16}, {"jungle_bush", Blocks.JUNGLE_LOG, Blocks.OAK_LEAVES, 1},
                {"dark_oak", Blocks.DARK_OAK_LOG, Blocks.DARK_OAK_LEAVES, 7}, {"acacia", Blocks.ACACIA_LOG, Blocks.ACACIA_LEAVES, 6},
                {"mangrove", Blocks.MANGROVE_LOG, Blocks.MANGROVE_LEAVES, 7}};
        for (Object[] t : trees) {
            BlockState log = ((Block) t[1]).defaultBlockState();
            BlockState leaves = ((Block) t[2]).defaultBlockState();
            int height = (int) t[3];
            Feature<NoneFeatureConfiguration> tree = new Feature<>(NoneFeatureConfiguration.CODEC) {
                @Override
                public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
                    WorldGenLevel level = context.level();
                    BlockPos origin = context.origin();
                    int top = height + context.random().nextInt(3);
                    for (int dx = -2; dx <= 2; dx++)
                        for (int dz = -2; dz <= 2; dz++)
                            for (int dy = -2; dy <= 1; dy++) {
                                BlockPos at = origin.offset(dx, top + dy, dz);
                                if (dx * dx + dz * dz + dy * dy <= 6 && level.getBlockState(at).isAir()) setBlock(level, at, leaves);
                            }
                    for (int dy = 0; dy < top; dy++) setBlock(level, origin.above(dy), log);
                    return true;
                }
            };
            BuiltInRegistries.registry(Registries.CONFIGURED_FEATURE).register(
                    ResourceLocation.withDefaultNamespace((String) t[0]), new ConfiguredFeature<>(tree, NoneFeatureConfiguration.INSTANCE));
        }
    }

    /**
     * The overworld's biomes by position: one of its surface biomes for each 256-block cell, and under
     * every fourth cell the Deep Dark below y 0.
     */
    private static BiomeSource overworldBiomes() {
        Registry<Biome> registry = BuiltInRegistries.registry(Registries.BIOME);
        List<Holder<Biome>> surface = new ArrayList<>();
        for (String path : OVERWORLD_BIOMES) surface.add(registry.getHolderOrThrow(biomeKey(path)));
        Holder<Biome> deep = registry.getHolderOrThrow(biomeKey("deep_dark"));
        return new BiomeSource() {
            @Override
            protected Stream<Holder<Biome>> collectPossibleBiomes() {
                return Stream.concat(surface.stream(), Stream.of(deep));
            }

            @Override
            public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
                // Biome coordinates are block coordinates divided by 4, so x >> 6 groups 64 of
                // them, that is 256 blocks (block x 300 gives 75, and 75 >> 6 = 1); Minecraft
                // picks biomes by climate noise instead, and the deep dark here comes from two
                // hash bits being zero, one cell in four.
                long h = (x >> 6) * 341873128712L + (z >> 6) * 132897987541L;
                h = (h ^ h >>> 33) * 0xff51afd7ed558ccdL;
                h ^= h >>> 33;
                if (y < 0 && (h >>> 40 & 3) == 0) return deep;
                return surface.get((int) Math.floorMod(h, (long) surface.size()));
            }
        };
    }

    private static ResourceKey<Biome> biomeKey(String path) {
        return ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(path));
    }

    /** One biome everywhere (the biome need not be registered: a plain one is then used). */
    private static BiomeSource fixed(String biome) {
        ResourceLocation id = ResourceLocation.parse(biome);
        Holder<Biome> holder = BuiltInRegistries.registry(Registries.BIOME).getHolder(id)
                .<Holder<Biome>>map(h -> h).orElseGet(() -> Holder.direct(new Biome(0, 0, 0, 0)));
        return new BiomeSource() {
            @Override
            protected Stream<Holder<Biome>> collectPossibleBiomes() {
                return Stream.of(holder);
            }

            @Override
            public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
                return holder;
            }
        };
    }

    // ---- tags

    /** Binds the tags of one registry (e.g. "block", "worldgen/biome"); returns how many were read. */
    private static int tags(String registryPath, Map<ResourceLocation, JsonElement> files) {
        ResourceKey<Registry<Object>> key = ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace(registryPath));
        Registry<Object> registry = BuiltInRegistries.registry(key);
        for (ResourceLocation tag : files.keySet()) {
            Set<ResourceLocation> members = new LinkedHashSet<>();
            collect(tag, files, members, new LinkedHashSet<>());
            TagKey<Object> tagKey = TagKey.create(key, tag);
            for (ResourceLocation member : members) {
                // A damage type tag member that is not registered is registered here with its path
                // as message id; Minecraft instead fails the tag when a required member is
                // missing.
                if (!registry.containsKey(member) && registryPath.equals("damage_type")) {
                    // A host damage type is added plainly, as the damage sources do on first use.
                    BuiltInRegistries.registry(Registries.DAMAGE_TYPE).register(member, new DamageType(member.getPath()));
                }
                registry.bindTag(tagKey, member);
            }
        }
        // The count returned is the number of tag files read, not of members bound.
        return files.size();
    }

    /** The ids a tag lists, with those of the tags it names (#ns:path) in the same registry. */
    private static void collect(ResourceLocation tag, Map<ResourceLocation, JsonElement> files, Set<ResourceLocation> out,
            Set<ResourceLocation> seen) {
        JsonElement json = files.get(tag);
        if (json == null || !seen.add(tag)) return;
        for (JsonElement v : json.getAsJsonObject().getAsJsonArray("values")) {
            // An object entry's required flag is not read, so optional entries are bound just like
            // required ones.
            String s = v.isJsonObject() ? string(v.getAsJsonObject(), "id", "") : v.getAsString();
            if (s.startsWith("#")) collect(ResourceLocation.parse(s.substring(1)), files, out, seen);
            else if (!s.isEmpty()) out.add(ResourceLocation.parse(s));
        }
    }

    // ---- json

    private static boolean bool(JsonObject o, String name, boolean fallback) {
        return o.has(name) ? o.get(name).getAsBoolean() : fallback;
    }

    private static double number(JsonObject o, String name, double fallback) {
        return o.has(name) && o.get(name).isJsonPrimitive() ? o.get(name).getAsDouble() : fallback;
    }

    private static String string(JsonObject o, String name, String fallback) {
        return o.has(name) && o.get(name).isJsonPrimitive() ? o.get(name).getAsString() : fallback;
    }
}
