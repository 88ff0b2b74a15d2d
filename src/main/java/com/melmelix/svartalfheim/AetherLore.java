package com.melmelix.svartalfheim;

import com.melmelix.registry.ModAttachments;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The standing facts behind the Aether's prophecy, kept per world rather
 * than per player: who the bearer is, and how many times the tale has
 * been restarted.
 */
public class AetherLore extends SavedData {

    /**
     * The key under which the overworld's data storage keeps this record; renaming it loses the
     * saved bearer and epoch.
     */
    private static final String NAME = "melmelix_aether_lore";

    /** The bearer has been spoken of. */
    public static final int HEARD_BEARER = 1;
    /** Another has been spoken of. */
    public static final int HEARD_OTHER = 2;

    private int epoch;
    private UUID bearer;
    private String bearerName = "";

    public static AetherLore get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new Factory<>(AetherLore::new, AetherLore::load, null), NAME);
    }

    /** How many times the tale has been restarted. */
    public int epoch() { return epoch; }

    public UUID bearer() { return bearer; }

    public String bearerName() { return bearerName; }

    /** Names the bearer — only the first claim stands. */
    public void setBearer(ServerPlayer p) {
        // Only the first claim of a cycle stands; it stays until restart clears it.
        if (bearer == null) {
            bearer = p.getUUID();
            bearerName = p.getGameProfile().getName();
            setDirty();
        }
    }

    /**
     * Opens a new cycle of the Aether. Online players are caught up at
     * once; everyone else catches up the next time their stage is read.
     * Each starts the tale again no matter where in it they once stood.
     */
    public void restart(MinecraftServer server) {
        // Bumping the epoch is what makes every player's stored epoch stale, so each one's stage
        // and heard flags reset the next time catchUp runs.
        epoch++;
        bearer = null;
        bearerName = "";
        setDirty();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            AetherQuest.catchUp(p);
        }
    }

    // ── What Odin has spoken of, per player ────────────────────────────

    public static boolean heard(ServerPlayer p, int what) {
        // True if any bit of what is set, so passing both flags asks whether either was heard.
        return (p.getData(ModAttachments.ODIN_HEARD.get()) & what) != 0;
    }

    public static void hear(ServerPlayer p, int what) {
        // Ors the bits in, so hearing the same thing twice changes nothing; only catchUp clears
        // them.
        p.setData(ModAttachments.ODIN_HEARD.get(),
                p.getData(ModAttachments.ODIN_HEARD.get()) | what);
    }

    // ── Persistence ────────────────────────────────────────────────────

    private static AetherLore load(CompoundTag tag, HolderLookup.Provider registries) {
        AetherLore l = new AetherLore();
        l.epoch = tag.getInt("Epoch");
        // Bearer is written only while one is set, so a missing tag loads as no bearer.
        if (tag.hasUUID("Bearer")) l.bearer = tag.getUUID("Bearer");
        l.bearerName = tag.getString("BearerName");
        return l;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("Epoch", epoch);
        if (bearer != null) tag.putUUID("Bearer", bearer);
        tag.putString("BearerName", bearerName);
        return tag;
    }
}
