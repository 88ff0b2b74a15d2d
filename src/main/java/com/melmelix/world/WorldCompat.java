package com.melmelix.world;

import com.melmelix.MelmeLixMod;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * The datapack surface for world gen: biome tags (which site biomes exist, what to avoid) and the
 * flat-world client notice.
 *
 * <p>Site features read {@code {ns}:site/<structure>}: a datapack tags biomes into it; with no
 * biomes matching, the site falls back to any land biome.
 * Every site structure also avoids {@code melmelix:site/excluded}.
 */
@EventBusSubscriber(modid = "melmelix")
public final class WorldCompat {

    /** Biomes no site ever generates in. */
    public static final TagKey<Biome> EXCLUDED = tag("site/excluded");

    /**
     * Biomes tagged here are the candidates for the Knowhere portal.
     */
    public static final TagKey<Biome> KNOWHERE_PORTAL = tag("knowhere_portal");

    /**
     * Key inside the persisted compound marking that the flat-world notice was already sent.
     */
    private static final String NOTICE = "melmelix_flat_notice";
    /**
     * Data under this compound survives player death and respawn, so the notice is shown once per
     * player rather than once per life.
     */
    private static final String PERSISTED = "PlayerPersisted";

    private WorldCompat() {}

    private static TagKey<Biome> tag(String path) {
        return TagKey.create(Registries.BIOME, MelmeLixMod.id(path));
    }

    public static boolean flat(ChunkGenerator generator) {
        return generator instanceof FlatLevelSource;
    }

    /**
     * A null server counts as not flat, so callers need no null check of their own.
     */
    public static boolean flatOverworld(MinecraftServer server) {
        if (server == null) {
            return false;
        }
        ServerLevel overworld = server.overworld();
        // Once the overworld is loaded its live generator decides; before that the registered
        // level stem is read instead.
        if (overworld != null) {
            return flat(overworld.getChunkSource().getGenerator());
        }
        // Any lookup failure counts as not flat, so login never fails because of this check.
        try {
            LevelStem stem = server.registryAccess()
                    .registryOrThrow(net.minecraft.core.registries.Registries.LEVEL_STEM)
                    .get(LevelStem.OVERWORLD);
            return stem != null && flat(stem.generator());
        } catch (RuntimeException e) {
            return false;
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !flatOverworld(player.server)) {
            return;
        }
        CompoundTag data = player.getPersistentData();
        // An absent compound reads as empty, so a first-time player sees a false flag.
        CompoundTag kept = data.getCompound(PERSISTED);
        if (kept.getBoolean(NOTICE)) {
            return;
        }
        kept.putBoolean(NOTICE, true);
        // Written back explicitly so the flag is stored even when the compound was newly created
        // by the read.
        data.put(PERSISTED, kept);
        player.sendSystemMessage(Component.translatable("message.melmelix.flat_world")
                .withStyle(ChatFormatting.GRAY));
    }

    /**
     * The site predicates, most-specific first: biomes tagged {@code site/<key>} (the exact find),
     * then {@code site/<key>_similar}, then any land at all. Tiers with no overlap with the biome
     * source drop out, so a retagged overworld falls through to land for every site rather than
     * losing its sites.
     */
    public static List<Predicate<Holder<Biome>>> siteTiers(String key, BiomeSource source) {
        // For key "forge" this tier reads tag site/forge, and the next tier reads
        // site/forge_similar.
        TagKey<Biome> preferred = tag("site/" + key);
        TagKey<Biome> similar = tag("site/" + key + "_similar");
        // Here "land" means any biome not tagged excluded; the other tiers also honour the
        // exclusion.
        Predicate<Holder<Biome>> land = holder -> !holder.is(EXCLUDED);
        List<Predicate<Holder<Biome>>> all = List.of(
                holder -> holder.is(preferred) && land.test(holder),
                holder -> holder.is(similar) && land.test(holder),
                land);
        Set<Holder<Biome>> possible;
        // If the source cannot list its biomes, every tier drops out below and only the land tier
        // is returned.
        try {
            possible = source.possibleBiomes();
        } catch (RuntimeException e) {
            possible = Set.of();
        }
        List<Predicate<Holder<Biome>>> out = new ArrayList<>();
        // A tier is kept only when at least one possible biome satisfies it, and the tiers keep
        // their order.
        for (Predicate<Holder<Biome>> tier : all) {
            for (Holder<Biome> h : possible) {
                if (tier.test(h)) {
                    out.add(tier);
                    break;
                }
            }
        }
        // With every biome excluded, even the land tier drops out; it is put back so the list is
        // never empty.
        if (out.isEmpty()) {
            out.add(land); // degenerate custom preset: never leave a site unplaceable
        }
        return out;
    }

    /** The exact-match tier, without the excluded biomes. */
    public static Predicate<Holder<Biome>> preferredBiomes(String key) {
        // Unlike siteTiers, this does not check whether any biome in the source matches.
        TagKey<Biome> preferred = tag("site/" + key);
        return holder -> holder.is(preferred) && !holder.is(EXCLUDED);
    }

    /** The first satisfiable tier for a site. */
    public static Predicate<Holder<Biome>> siteBiomes(String key, BiomeSource source) {
        // Never throws on an empty list, because siteTiers always returns at least one tier.
        return siteTiers(key, source).get(0);
    }
}
