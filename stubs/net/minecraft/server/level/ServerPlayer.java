// Stand-in for the host's ServerPlayer: only the members this mod calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stat;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec2;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import java.util.Collection;
import java.util.HashSet;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Consumer;

/** A logged-in player of a server; what it is sent is printed (see Player). */
public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode;
    private final PlayerAdvancements advancements = new PlayerAdvancements();
    private final ServerStatsCounter stats = new ServerStatsCounter();
    private final Set<RecipeHolder<?>> knownRecipes = new HashSet<>();
    private boolean disconnected;
    private ResourceKey<Level> respawnDimension = Level.OVERWORLD;
    private BlockPos respawnPosition;
    private float respawnAngle;
    private boolean respawnForced;
    private int containerCounter;

    @Override
    protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.readAdditionalSaveData(tag);
    }

    private Entity camera;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(this);
        this.gameMode = new ServerPlayerGameMode(this);
    }

    /**
     * In the host the player's client moves it, and each move tells the blocks it stands in; here
     * no move tells them (a client run's client sets its position), so each tick it tells them itself.
     * A player no client moves (a server run's) stands, on foot, on the block just under its feet, as its
     * standing client would report it. What it moved on foot since its last tick (a teleport resets that) tires it, as
     * each move its client reports does in the host. Its open menu first tells its slot listeners of each changed slot;
     * then a menu no longer valid for it is closed.
     */
    @Override
    public void tick() {
        containerMenu.broadcastChanges();
        if (!containerMenu.stillValid(this)) closeContainer();
        if (!isPassenger() && !(FMLEnvironment.dist.isClient() && this == PacketDistributor.serverPlayer.get())) onGroundFromBelow();
        if (!isPassenger()) checkMovementStatistics(getX() - xo, getY() - yo, getZ() - zo);
        super.tick();
        if (!isRemoved() && level() != null) checkInsideBlocks();
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    /** The entity whose view this player sees through (itself unless spectating one). */
    public Entity getCamera() {
        return camera == null ? this : camera;
    }

    public void setCamera(Entity entity) {
        camera = entity;
    }

    /** Plays a sound to this player only: nothing is heard here. */
    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    /** Marks the player as logged out. */
    public void disconnect() {
        disconnected = true;
    }

    // ---- game mode and permissions

    public boolean setGameMode(GameType gameType) {
        return gameMode.changeGameModeForPlayer(gameType);
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    @Override
    public boolean isCreative() {
        return gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    /** Operators have level 4 (PlayerList.op), other players 0. */
    @Override
    public boolean hasPermissions(int level) {
        return server.getProfilePermissions(getGameProfile()) >= level;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, serverLevel(), position(), new Vec2(getXRot(), getYRot()), this,
                server.getProfilePermissions(getGameProfile()), getScoreboardName());
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        if (overlay) {
            displayClientMessage(message, true);
        } else {
            sendSystemMessage(message);
        }
    }

    // ---- moving between levels

    /**
     * Whether the server placed or turned this player itself (a teleport, or a move of its own) since its client last
     * heard: the host then sends the client that position and rotation. Otherwise the client's player keeps its own.
     */
    public boolean placedByServer;

    @Override
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        super.moveTo(x, y, z, yRot, xRot);
        placedByServer = true;
    }

    /**
     * Takes the player off what it rides and moves it to the level and place; a change of level first posts
     * EntityTravelToDimensionEvent (a cancel leaves the player where it is).
     */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        stopRiding();
        if (serverLevel() != null && serverLevel() != level
                && NeoForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(this, level.dimension())).isCanceled()) {
            return;
        }
        respawnIn(level, x, y, z, yRot, xRot);
    }

    /**
     * Moves the player to the level and place with no travel event (a respawn); a change of level fires
     * PlayerChangedDimensionEvent.
     */
    public void respawnIn(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        ServerLevel from = serverLevel();
        if (from != level) {
            if (from != null) {
                from.removePlayer(this);
            }
            setLevel(level);
            moveTo(x, y, z, yRot, xRot);
            level.addPlayer(this);
            if (from != null) {
                NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.dimension(),
                        level.dimension()));
            }
        } else {
            moveTo(x, y, z, yRot, xRot);
        }
        onGroundFromBelow();
    }

    @Override
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative,
            float yRot, float xRot) {
        teleportTo(level, x, y, z, yRot, xRot);
        return true;
    }

    @Override
    public Entity changeDimension(DimensionTransition transition) {
        teleportTo(transition.newLevel(), transition.pos().x, transition.pos().y, transition.pos().z,
                transition.yRot(), transition.xRot());
        if (level() != transition.newLevel()) {
            return null;
        }
        setDeltaMovement(transition.speed());
        transition.postDimensionTransition().onTransition(this);
        return this;
    }

    /** Back to life after a death: the stand-in keeps the same player object. */
    public void respawn() {
        dead = false;
        deathTime = 0;
        setHealth(getMaxHealth());
        setPose(Pose.STANDING);
    }

    // ---- respawn point

    public BlockPos getRespawnPosition() {
        return respawnPosition;
    }

    public ResourceKey<Level> getRespawnDimension() {
        return respawnDimension;
    }

    public float getRespawnAngle() {
        return respawnAngle;
    }

    public boolean isRespawnForced() {
        return respawnForced;
    }

    public void setRespawnPosition(ResourceKey<Level> dimension, BlockPos pos, float angle, boolean forced,
            boolean sendMessage) {
        this.respawnDimension = pos == null ? Level.OVERWORLD : dimension;
        this.respawnPosition = pos;
        this.respawnAngle = angle;
        this.respawnForced = pos != null && forced;
    }

    // ---- menus

    @Override
    public OptionalInt openMenu(MenuProvider provider) {
        return openMenu(provider, buf -> {
        });
    }

    /**
     * Opens the menu on the server side; on a client run, this being the client's player, the client opens its
     * side of it with the extra data written for it.
     */
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        if (provider == null) {
            return OptionalInt.empty();
        }
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        containerMenu = menu;
        NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Open(this, menu));
        if (FMLEnvironment.dist.isClient() && this == PacketDistributor.serverPlayer.get()) {
            RegistryFriendlyByteBuf data = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess());
            extraData.accept(data);
            MenuScreens.create(menu.getType(), Minecraft.getInstance(), containerCounter, provider.getDisplayName(), data);
        }
        return OptionalInt.of(containerCounter);
    }

    /** The server closes the menu: the menu is told first, then PlayerContainerEvent.Close, then back to the inventory menu. */
    @Override
    public void closeContainer() {
        containerMenu.removed(this);
        NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Close(this, containerMenu));
        containerMenu = inventoryMenu;
    }

    /** The drop key: one of the selected stack, or all of it, unless its item keeps it. */
    public boolean drop(boolean all) {
        ItemStack selected = getInventory().getSelected();
        if (selected.isEmpty() || !selected.getItem().onDroppedByPlayer(selected, this)) {
            return false;
        }
        return drop(getInventory().removeFromSelected(all), false, true) != null;
    }

    // ---- progress

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }

    public ServerStatsCounter getStats() {
        return stats;
    }

    /** The recipes this player has unlocked. */
    public int awardRecipes(Collection<RecipeHolder<?>> recipes) {
        int added = 0;
        for (RecipeHolder<?> r : recipes) {
            if (knownRecipes.add(r)) {
                added++;
            }
        }
        return added;
    }

    @Override
    public void awardStat(Stat<?> stat) {
        stats.increment(stat, 1);
    }

    public void setExperienceLevels(int levels) {
        experienceLevel = levels;
    }

    public void setExperiencePoints(int points) {
        float needed = getXpNeededForNextLevel();
        experienceProgress = Math.max(0, Math.min(points, needed - 1)) / needed;
    }

    public void refreshTabListName() {
    }
}
