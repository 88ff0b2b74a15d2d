// Stand-in for the host's MinecraftServer: only the members this mod calls.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.datafixers.DataFixer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

/**
 * The server: its levels by dimension key, its players, its commands and a tick counter. Built
 * plainly: new MinecraftServer(dir), addLevel(key, new ServerLevel(server, key, ..)) for each
 * dimension; a player joins with getPlayerList().placeNewPlayer(new ServerPlayer(server, level,
 * profile)) (getPlayerList().op(profile) for level 4); a typed line runs with
 * getCommands().performPrefixedCommand(player.createCommandSourceStack(), line); tickServer(..)
 * runs one tick.
 */
public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final ServerTickRateManager tickRateManager = new ServerTickRateManager();
    private final ServerScoreboard scoreboard = new ServerScoreboard();
    private final GameProfileCache profileCache = new GameProfileCache();
    private final ServerAdvancementManager advancementManager = new ServerAdvancementManager();
    private final RegistryAccess registryAccess = new RegistryAccess() {
    };
    private final GameRules gameRules = new GameRules();
    private final RecipeManager recipeManager = new RecipeManager();
    private final DataFixer fixerUpper = new DataFixer();
    private final ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder();
    private final WorldData worldData;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Path worldDir;
    private int tickCount;
    private boolean running = true;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        this.worldData = new WorldData(worldDir.getFileName() == null ? "world" : worldDir.getFileName().toString());
        ServerLifecycleHooks.setCurrentServer(this);
    }

    // ---- levels

    public void addLevel(ResourceKey<Level> dimension, ServerLevel level) {
        levels.put(dimension, level);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    /** The overworld (or, without one, the first level added). */
    public ServerLevel overworld() {
        ServerLevel level = levels.get(Level.OVERWORLD);
        return level != null || levels.isEmpty() ? level : levels.values().iterator().next();
    }

    public java.util.Set<ResourceKey<Level>> levelKeys() {
        return Collections.unmodifiableSet(levels.keySet());
    }

    public Iterable<ServerLevel> getAllLevels() {
        return Collections.unmodifiableCollection(levels.values());
    }

    // ---- players

    public PlayerList getPlayerList() {
        return playerList;
    }

    public int getPlayerCount() {
        return playerList.getPlayers().size();
    }

    public String[] getPlayerNames() {
        List<ServerPlayer> players = playerList.getPlayers();
        String[] names = new String[players.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = players.get(i).getScoreboardName();
        }
        return names;
    }

    public GameProfileCache getProfileCache() {
        return profileCache;
    }

    /** Operators have permission level 4, other players 0. */
    public int getProfilePermissions(GameProfile profile) {
        return playerList.isOp(profile) ? 4 : 0;
    }

    public boolean isPvpAllowed() {
        return true;
    }

    public boolean isDedicatedServer() {
        return true;
    }

    public boolean isSingleplayerOwner(GameProfile profile) {
        return false;
    }

    // ---- commands and messages

    public Commands getCommands() {
        return commands;
    }

    public CommandSourceStack createCommandSourceStack() {
        ServerLevel level = overworld();
        return new CommandSourceStack(this, level, Vec3.ZERO, new Vec2(0.0F, 0.0F), null, 4, "Server");
    }

    public void sendSystemMessage(Component message) {
        System.out.println("[Server] " + message.getString());
    }

    // ---- ticking and tasks

    public int getTickCount() {
        return tickCount;
    }

    public ServerTickRateManager tickRateManager() {
        return tickRateManager;
    }

    /** Runs a task on the next tick (a task queued while tasks run waits one more tick). */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void tell(TickTask task) {
        tasks.add(task);
    }

    /**
     * One server tick: the tick events, the queued tasks, then each level ticks (its entities and
     * block entities) followed by its level tick event.
     */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        for (int n = tasks.size(); n > 0; n--) {
            tasks.poll().run();
        }
        for (ServerLevel level : List.copyOf(levels.values())) {
            level.tick(hasTimeLeft);
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    public boolean isRunning() {
        return running;
    }

    public void halt(boolean wait) {
        running = false;
    }

    // ---- world data

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public ReloadableServerRegistries.Holder reloadableRegistries() {
        return reloadableRegistries;
    }

    public WorldData getWorldData() {
        return worldData;
    }

    /** A folder of the save, e.g. LevelResource.ROOT for the save folder itself. */
    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.getId()).normalize();
    }

    public DataFixer getFixerUpper() {
        return fixerUpper;
    }

    public ServerScoreboard getScoreboard() {
        return scoreboard;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancementManager;
    }
}
