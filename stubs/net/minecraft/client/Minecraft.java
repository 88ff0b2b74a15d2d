// Stand-in for the host's Minecraft: only the members this mod calls.
package net.minecraft.client;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.UUID;
import java.util.function.Function;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.MobEffectTextureManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/** The client: one instance, holding the player, level, options and open screen; it draws nothing. */
public class Minecraft {
    private final net.minecraft.util.profiling.ProfilerFiller profiler = new net.minecraft.util.profiling.ProfilerFiller() { };
    public static final boolean ON_OSX = false;
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public final GameRenderer gameRenderer = new GameRenderer(this);
    public final LevelRenderer levelRenderer = new LevelRenderer(this);
    public final ParticleEngine particleEngine = new ParticleEngine();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public ClientLevel level;
    public LocalPlayer player;
    public MultiPlayerGameMode gameMode;
    public Screen screen;
    public HitResult hitResult;
    public Entity crosshairPickEntity;

    private final Window window = new Window(854, 480, 2.0);
    private final DeltaTracker.Timer timer = new DeltaTracker.Timer();
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager();
    private final TextureManager textureManager = new TextureManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final EntityRenderDispatcher entityRenderDispatcher;
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher;
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final BlockColors blockColors = new BlockColors();
    private final ModelManager modelManager = new ModelManager();
    private final MobEffectTextureManager mobEffectTextures = new MobEffectTextureManager();
    private final SkinManager skinManager = new SkinManager();
    private final ToastComponent toasts = new ToastComponent(this);
    private final RenderTarget mainRenderTarget = new TextureTarget(854, 480, true, ON_OSX);
    private final User user = new User("Player", UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes()));
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private ResourceManager resourceManager;
    private ClientPacketListener connection;
    private IntegratedServer singleplayerServer;
    private ServerData currentServer;
    private Entity cameraEntity;
    private boolean paused;

    public Minecraft(File gameDirectory) {
        instance = this;
        this.gameDirectory = gameDirectory;
        this.entityRenderDispatcher = new EntityRenderDispatcher(this, entityModels);
        this.blockEntityRenderDispatcher = new BlockEntityRenderDispatcher(this, entityModels);
    }

    /** The client; made on first use with the game folder as game directory. */
    public static Minecraft getInstance() {
        if (instance == null) new Minecraft(FMLPaths.GAMEDIR.get().toFile());
        return instance;
    }

    public static boolean useShaderTransparency() {
        return false;
    }

    public static boolean useFancyGraphics() {
        return true;
    }

    public static boolean renderNames() {
        return true;
    }

    /**
     * Closes the open screen and opens {@code screen}, laid out to the window's GUI size; a screen's
     * opening is first posted, and stays undone when a listener cancels it.
     */
    public void setScreen(Screen screen) {
        if (screen != null && NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(this.screen, screen)).isCanceled()) return;
        if (this.screen != null && this.screen != screen) this.screen.removed();
        this.screen = screen;
        if (screen != null) screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /**
     * Runs the queued tasks, ticks the open screen, picks what the player looks at, sends the selected hotbar
     * slot, then, with no screen open, handles the keys; last a frame: its start is posted, the mouse turns the player,
     * the camera is set up at the camera entity as the camera type says, the open screen is drawn (to nothing) at the
     * cursor, and its end is posted.
     */
    public void tick() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
        if (screen != null) screen.tick();
        if (level != null && player != null) gameRenderer.pick(1.0F);
        if (level != null) level.tickTime();
        soundManager.tick();
        particleEngine.tick();
        timer.advance();
        if (player != null && gameMode != null) gameMode.tick();
        if (player != null && gameMode != null && screen == null) handleKeybinds();
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(timer));
        mouseHandler.turnPlayer(timer.getGameTimeDeltaTicks());
        if (level != null && getCameraEntity() != null) gameRenderer.getMainCamera().setup(level, getCameraEntity(),
                !options.getCameraType().isFirstPerson(), options.getCameraType().isMirrored(), timer.getGameTimeDeltaPartialTick(false));
        if (screen != null) screen.render(new GuiGraphics(this, renderBuffers.bufferSource()), (int) mouseHandler.x(),
                (int) mouseHandler.y(), timer.getGameTimeDeltaPartialTick(false));
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post(timer));
    }

    /**
     * A hotbar key selects its slot, the inventory key opens the player's inventory, the drop key drops one of the
     * selected stack (all of it with Ctrl). While the player uses an item, the attack, use and pick clicks are dropped,
     * the item let go once the use key is up.
     * Else each click is posted; unless a listener cancels it, an attack hits the entity under the crosshair or starts
     * breaking the block under it,
     * a use tries the main hand, then the off hand, on the entity or block under the crosshair or else in
     * the air, up to the first that does something; a pick is only posted. The hand swings as the posted
     * click says, for an attack, a cancelled use or a use that did something. Then, with no item in use, the attack key
     * held on a block goes on breaking it; let go, or looking at no block, it stops.
     */
    private void handleKeybinds() {
        for (int i = 0; i < 9; i++) while (options.keyHotbarSlots[i].consumeClick()) player.getInventory().selected = i;
        while (options.keyInventory.consumeClick()) setScreen(new InventoryScreen(player));
        while (options.keyDrop.consumeClick()) player.drop(Screen.hasControlDown());
        if (player.isUsingItem()) {
            if (!options.keyUse.isDown()) gameMode.releaseUsingItem(player);
            while (options.keyAttack.consumeClick()) ;
            while (options.keyUse.consumeClick()) ;
            while (options.keyPickItem.consumeClick()) ;
        }
        while (options.keyAttack.consumeClick()) {
            InputEvent.InteractionKeyMappingTriggered e = click(InteractionHand.MAIN_HAND, true, false, false);
            if (!e.isCanceled() && hitResult instanceof EntityHitResult hit) gameMode.attack(player, hit.getEntity());
            else if (!e.isCanceled() && hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
                gameMode.startDestroyBlock(hit.getBlockPos(), hit.getDirection());
            }
            if (e.shouldSwingHand()) player.swing(InteractionHand.MAIN_HAND);
        }
        while (options.keyUse.consumeClick()) {
            for (InteractionHand hand : InteractionHand.values()) {
                InputEvent.InteractionKeyMappingTriggered e = click(hand, false, true, false);
                InteractionResult r = e.isCanceled() ? InteractionResult.FAIL
                        : hitResult instanceof EntityHitResult hit ? gameMode.interact(player, hit.getEntity(), hand)
                        : hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK
                        ? gameMode.useItemOn(player, hand, hit) : InteractionResult.PASS;
                if (r == InteractionResult.PASS) r = gameMode.useItem(player, hand);
                if (r == InteractionResult.PASS) continue;
                if (e.shouldSwingHand()) player.swing(hand);
                break;
            }
        }
        while (options.keyPickItem.consumeClick()) click(InteractionHand.MAIN_HAND, false, false, true);
        if (!player.isUsingItem()) continueAttack();
    }

    /**
     * The attack key held on a block that is not air: the attack click is posted again; a cancel holds the breaking
     * (the hand swings as the click says), else it goes on. Let go, or on no block, the breaking stops.
     */
    private void continueAttack() {
        if (options.keyAttack.isDown() && hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK
                && !level.getBlockState(hit.getBlockPos()).isAir()) {
            InputEvent.InteractionKeyMappingTriggered e = click(InteractionHand.MAIN_HAND, true, false, false);
            if (!e.isCanceled()) gameMode.continueDestroyBlock(hit.getBlockPos(), hit.getDirection());
            else if (e.shouldSwingHand()) player.swing(InteractionHand.MAIN_HAND);
        } else {
            gameMode.stopDestroyBlock();
        }
    }

    private InputEvent.InteractionKeyMappingTriggered click(InteractionHand hand, boolean attack, boolean use, boolean pick) {
        return NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(hand, attack, use, pick, true));
    }

    /** Whether the entity is drawn with an outline: only when it glows. */
    public boolean shouldEntityAppearGlowing(Entity entity) {
        return entity.isCurrentlyGlowing();
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public boolean isWindowActive() {
        return true;
    }

    /** The profiler handed to levels; nothing is profiled here. */
    public net.minecraft.util.profiling.ProfilerFiller getProfiler() {
        return profiler;
    }

    public SkinManager getSkinManager() {
        return skinManager;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public DeltaTracker getTimer() {
        return timer;
    }

    public Entity getCameraEntity() {
        return cameraEntity != null ? cameraEntity : player;
    }

    public void setCameraEntity(Entity entity) {
        this.cameraEntity = entity;
    }

    public Window getWindow() {
        return window;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public MusicManager getMusicManager() {
        return musicManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation atlas) {
        return textureManager.getTexture(atlas) instanceof TextureAtlas a ? a::getSprite : name -> null;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public void setResourceManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public MobEffectTextureManager getMobEffectTextures() {
        return mobEffectTextures;
    }

    public ToastComponent getToasts() {
        return toasts;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public User getUser() {
        return user;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public void setSingleplayerServer(IntegratedServer server) {
        this.singleplayerServer = server;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }
}
