// Stand-in for the host's client start: builds the client, fires the client's registration events on
// the mod buses, prints what the mods registered, joins the player and ticks the client. Nothing is drawn.
package net.neoforged.fml.startup;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** The client half of the launcher. */
final class ClientStart {
    private ClientStart() {
    }

    static void start(Launcher l) {
        Minecraft mc = new Minecraft(FMLPaths.GAMEDIR.get().toFile());
        RegisterKeyMappingsEvent keys = post(l, new RegisterKeyMappingsEvent());
        // Layers are baked from their definitions, so they go into the model set before any renderer.
        post(l, new EntityRenderersEvent.RegisterLayerDefinitions()).getLayers().forEach(mc.getEntityModels()::register);
        EntityRenderersEvent.RegisterRenderers renderers = post(l, new EntityRenderersEvent.RegisterRenderers());
        EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();
        renderers.getEntityRenderers().forEach((type, provider) -> make(dispatcher, type, provider));
        renderers.getBlockEntityRenderers().forEach((type, provider) -> makeBlockEntity(mc, type, provider));
        post(l, new EntityRenderersEvent.AddLayers(dispatcher.renderers(), dispatcher.getSkinMap(), dispatcher.context()));
        RegisterMenuScreensEvent screens = post(l, new RegisterMenuScreensEvent());
        screens.getScreens().forEach(MenuScreens::register);
        RegisterGuiLayersEvent gui = post(l, new RegisterGuiLayersEvent());
        RegisterDimensionSpecialEffectsEvent skies = post(l, new RegisterDimensionSpecialEffectsEvent());
        skies.getEffects().forEach(DimensionSpecialEffects::register);
        RegisterParticleProvidersEvent particles = post(l, new RegisterParticleProvidersEvent());
        particles.getProviders().forEach((type, provider) -> particle(mc, type, provider));
        post(l, new RegisterColorHandlersEvent.Block());
        post(l, new RegisterColorHandlersEvent.Item());
        post(l, new RegisterClientExtensionsEvent());
        post(l, new RegisterClientReloadListenersEvent());
        post(l, new FMLClientSetupEvent());

        print("key mappings", keys.getKeys().stream().map(KeyMapping::getName).toList());
        print("entity renderers", renderers.getEntityRenderers().keySet().stream()
                .map(t -> String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(t))).toList());
        print("block entity renderers", renderers.getBlockEntityRenderers().keySet().stream()
                .map(t -> String.valueOf(BuiltInRegistries.registry(Registries.BLOCK_ENTITY_TYPE).getKey(t))).toList());
        print("menu screens", screens.getScreens().keySet().stream()
                .map(t -> String.valueOf(BuiltInRegistries.registry(Registries.MENU).getKey(t))).toList());
        print("gui layers", gui.getLayers().stream().map(e -> e.name().toString()).toList());
        print("sky effects", skies.getEffects().keySet().stream().map(Object::toString).toList());
        print("particle providers", particles.getProviders().keySet().stream()
                .map(t -> String.valueOf(BuiltInRegistries.registry(Registries.PARTICLE_TYPE).getKey(t))).toList());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void make(EntityRenderDispatcher dispatcher, EntityType<?> type, EntityRendererProvider<?> provider) {
        try {
            dispatcher.register((EntityType) type, (EntityRendererProvider) provider);
        } catch (RuntimeException e) {
            System.out.println("[client] renderer of " + BuiltInRegistries.ENTITY_TYPE.getKey(type) + " failed: " + e + where(e));
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void makeBlockEntity(Minecraft mc, BlockEntityType<?> type, BlockEntityRendererProvider<?> provider) {
        try {
            mc.getBlockEntityRenderDispatcher().register((BlockEntityType) type, (BlockEntityRendererProvider) provider);
        } catch (RuntimeException e) {
            System.out.println("[client] renderer of " + BuiltInRegistries.registry(Registries.BLOCK_ENTITY_TYPE).getKey(type)
                    + " failed: " + e + where(e));
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void particle(Minecraft mc, ParticleType<?> type, RegisterParticleProvidersEvent.SpriteParticleRegistration<?> provider) {
        RegisterParticleProvidersEvent.SpriteParticleRegistration registration = provider;
        mc.particleEngine.register((ParticleType) type, (ParticleEngine.SpriteParticleRegistration) registration::create);
    }

    /** The mod's frame the failure came out of, so the report says which model or table it was. */
    private static String where(Throwable e) {
        for (StackTraceElement f : e.getStackTrace()) {
            if (f.getClassName().startsWith("com.melmelix.")) return " (at " + f + ")";
        }
        return "";
    }

    private static <T extends Event> T post(Launcher l, T event) {
        for (ModContainer c : l.mods) c.getEventBus().post(event);
        return event;
    }

    private static void print(String what, Collection<String> names) {
        System.out.println("[client] " + names.size() + " " + what + ": "
                + names.stream().sorted().collect(Collectors.joining(", ")));
    }

    /**
     * The client's side of the player's login: its connection (naming the server's levels and listing the
     * player), its own level of the player's dimension and its own player in it, with the server player's
     * id, UUID, position, inventory and abilities.
     */
    static void join(ServerPlayer joining) {
        Minecraft mc = Minecraft.getInstance();
        ServerLevel at = joining.serverLevel();
        ClientPacketListener connection = new ClientPacketListener();
        connection.levels().addAll(joining.getServer().levelKeys());
        connection.addPlayerInfo(new PlayerInfo(joining.getGameProfile()));
        mc.setConnection(connection);
        mc.level = level(mc, at);
        LocalPlayer player = new LocalPlayer(mc, mc.level, joining.getGameProfile());
        player.setId(joining.getId());
        player.moveTo(joining.getX(), joining.getY(), joining.getZ(), joining.getYRot(), joining.getXRot());
        items(joining, player);
        mc.player = player;
        mc.gameMode = new MultiPlayerGameMode();
        mc.level.addEntity(player);
        System.out.println("[client] " + joining.getGameProfile().getName() + " joined " + at.dimension().location()
                + " as player " + player.getId() + " at " + player.blockPosition().toShortString());
    }

    /**
     * What the host's server sends of its player to the client's: each inventory slot (main, armour, off hand)
     * that differs, as a copy, and the abilities; the selected slot is the client's to tell the server.
     */
    private static void items(ServerPlayer sp, LocalPlayer me) {
        for (int i = 0; i < sp.getInventory().getContainerSize(); i++) {
            ItemStack theirs = sp.getInventory().getItem(i);
            if (!ItemStack.matches(theirs, me.getInventory().getItem(i))) me.getInventory().setItem(i, theirs.copy());
        }
        Abilities a = sp.getAbilities(), mine = me.getAbilities();
        mine.invulnerable = a.invulnerable;
        mine.flying = a.flying;
        mine.mayfly = a.mayfly;
        mine.instabuild = a.instabuild;
        mine.mayBuild = a.mayBuild;
        mine.setFlyingSpeed(a.getFlyingSpeed());
        mine.setWalkingSpeed(a.getWalkingSpeed());
    }

    /**
     * The host's container sync: while the client has open the menu the server has open (by id, the inventory's too), each of its slots
     * takes the server menu's item; once the server closed it, the client closes it and its screen.
     */
    private static void menu(Minecraft mc, ServerPlayer sp, LocalPlayer me) {
        AbstractContainerMenu theirs = sp.containerMenu, mine = me.containerMenu;
        if (mine == me.inventoryMenu && theirs != sp.inventoryMenu) return;
        if (theirs.containerId == mine.containerId) {
            for (int i = 0; i < Math.min(theirs.slots.size(), mine.slots.size()); i++) {
                ItemStack item = theirs.getSlot(i).getItem();
                if (!ItemStack.matches(item, mine.getSlot(i).getItem())) mine.getSlot(i).set(item.copy());
            }
        } else {
            if (mc.screen instanceof AbstractContainerScreen<?> s && s.getMenu() == mine) mc.setScreen(null);
            me.closeContainer();
        }
    }

    private static ClientLevel level(Minecraft mc, ServerLevel at) {
        return new ClientLevel(mc.getConnection(), new ClientLevel.ClientLevelData(at.getDifficulty(), false, false), at.dimension(),
                at.dimensionTypeRegistration(), 8, 8, mc::getProfiler, mc.levelRenderer, false, 0L);
    }

    static void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        ServerPlayer sp = PacketDistributor.serverPlayer.get();
        follow(sp);
        Minecraft.getInstance().tick();
        LocalPlayer me = Minecraft.getInstance().player;
        if (me != null && sp != null && me.isPassenger()) {
            // Riding, the client tells the server its movement input, as its vehicle reads it.
            sp.xxa = me.xxa;
            sp.zza = me.zza;
            sp.setJumping(me.input.jumping);
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        if (me != null && sp != null && !sp.placedByServer) {
            // The client owns its player's view and, on foot, its steps: after its tick events it tells the server where
            // its player is and how it moves, whether it stands and met a wall, and where it looks, unless the server placed
            // or turned that player itself meanwhile; the server checks the move's fall, steps on the block under its feet where
            // the client's player stands (stepOn), and a rise off the ground is its jump.
            if (!sp.isPassenger()) {
                double dx = me.getX() - sp.getX(), dy = me.getY() - sp.getY(), dz = me.getZ() - sp.getZ();
                sp.setPos(me.getX(), me.getY(), me.getZ());
                if (sp.onGround() && !me.onGround() && dy > 0.0) sp.jumpFromGround();
                sp.setDeltaMovement(me.getDeltaMovement());
                sp.setOnGround(me.onGround());
                sp.doCheckFallDamage(dx, dy, dz, me.onGround());
                BlockPos on = sp.getOnPos();
                if (me.onGround()) sp.level().getBlockState(on).getBlock().stepOn(sp.level(), on, sp.level().getBlockState(on), sp);
                sp.horizontalCollision = me.horizontalCollision;
            }
            sp.setYRot(me.getYRot());
            sp.setXRot(me.getXRot());
            sp.setYHeadRot(me.getYHeadRot());
        }
    }

    /** Whether the server's player glided at the last follow. */
    private static boolean glided;

    /** The client's copies of the server's entities around its player, by id. */
    private static final Map<Integer, Entity> copies = new HashMap<>();

    /**
     * What the host's server tells its client each tick: the player's level (a new client level once it
     * changed dimension), each entity of that level within its type's tracking range of the player and broadcast to it
     * (a client copy of it with its synced data, put where the entity is by moveTo, gone once the entity is gone, out of range
     * or no longer broadcast to it),
     * the entity it rides
     * (that copy, ridden by the client's player) and its position, and each living one's attributes (base values
     * and modifiers); the client ticks each copy (its tick posted, as a level's), which then takes the server's later moves
     * through lerpTo (in 3 steps) and its motion; then the client ticks
     * its own player, and
     * first the vehicle that player steers, which is left where the client moved it and tells the server's
     * entity its position, rotation and ground flag, the server checking the move's fall and seating its passengers; the player on foot is left where the client moved it too, the server's position
     * and rotation reaching it only once the server placed it itself, and the server's motion once the server gave it
     * one (hurtMarked). Before that, the player's inventory, abilities, game mode (its player info's),
     * attributes, effects, food level and saturation, open menu, and the end of a glide: once the server's player stopped
     * gliding since the last follow, or its glide was stopped (stopFallFlying, which the host always sends, whatever the flag
     * reads by then), so does the client's (its own start, a tick before the server's, stands).
     */
    private static void follow(ServerPlayer sp) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer me = mc.player;
        if (me == null || sp == null) return;
        if (mc.level.dimension() != sp.level().dimension()) {
            mc.level = level(mc, sp.serverLevel());
            me.setLevel(mc.level);
            mc.level.addEntity(me);
        }
        items(sp, me);
        mc.getConnection().getPlayerInfo(sp.getUUID()).setGameMode(sp.gameMode.getGameModeForPlayer());
        me.getAttributes().assignAllValues(sp.getAttributes());
        me.getActiveEffectsMap().clear();
        sp.getActiveEffects().forEach(e -> me.getActiveEffectsMap().put(e.getEffect(), new MobEffectInstance(e)));
        me.getFoodData().setFoodLevel(sp.getFoodData().getFoodLevel());
        me.getFoodData().setSaturation(sp.getFoodData().getSaturationLevel());
        menu(mc, sp, me);
        if (glided && !sp.isFallFlying() || sp.glideStopUnsent) me.stopFallFlying();
        glided = sp.isFallFlying();
        sp.glideStopUnsent = false;
        Entity ride = sp.getVehicle();
        Map<Integer, Entity> seen = new HashMap<>();
        for (Entity e : sp.serverLevel().getAllEntities()) {
            double range = e.getType().clientTrackingRange() * 16.0, dx = e.getX() - sp.getX(), dz = e.getZ() - sp.getZ();
            if (e != sp && (e == ride || dx * dx + dz * dz <= range * range) && e.broadcastToPlayer(sp)) seen.put(e.getId(), e);
        }
        for (Iterator<Entity> it = copies.values().iterator(); it.hasNext(); ) {
            Entity mine = it.next();
            Entity e = seen.get(mine.getId());
            if (e == null || mine.getType() != e.getType() || mine.level() != mc.level) {
                mine.discard();
                mine.level().removeEntityQuietly(mine);
                it.remove();
            }
        }
        for (Entity e : seen.values()) {
            Entity mine = copies.get(e.getId());
            if (mine == null && (mine = e.getType().create(mc.level)) != null) {
                mine.setId(e.getId());
                mine.moveTo(e.getX(), e.getY(), e.getZ(), e.getYRot(), e.getXRot());
                mc.level.addEntity(mine);
                copies.put(e.getId(), mine);
            }
            if (mine != null) {
                mine.getEntityData().assignFrom(e.getEntityData());
                if (mine instanceof LivingEntity l && e instanceof LivingEntity s) l.getAttributes().assignAllValues(s.getAttributes());
                // The client level ticks its copy, which then takes where the server has it through lerpTo, stands in the server's
                // box where it stands, on the ground as it is there, and takes its motion through lerpMotion.
                if (mine != me.getVehicle() || !mine.isControlledByLocalInstance()) {
                    tick(mine);
                    mine.lerpTo(e.getX(), e.getY(), e.getZ(), e.getYRot(), e.getXRot(), 3);
                    mine.setBoundingBox(e.getBoundingBox().move(mine.position().subtract(e.position())));
                    mine.setOnGround(e.onGround());
                    mine.lerpMotion(e.getDeltaMovement().x, e.getDeltaMovement().y, e.getDeltaMovement().z);
                }
            }
        }
        Entity mine = ride == null ? null : copies.get(ride.getId());
        if (me.getVehicle() != mine) {
            me.stopRiding();
            if (mine != null) me.startRiding(mine, true);
        }
        // The client moves and turns its own player: the server's position and rotation reach it only when the server
        // placed or turned it itself (which stops it), and the server's motion when the server gave it one.
        if (sp.placedByServer) {
            me.moveTo(sp.getX(), sp.getY(), sp.getZ(), sp.getYRot(), sp.getXRot());
            me.setDeltaMovement(Vec3.ZERO);
        }
        sp.placedByServer = false;
        if (sp.hurtMarked) me.setDeltaMovement(sp.getDeltaMovement());
        sp.hurtMarked = false;
        if (mine != null && mine.isControlledByLocalInstance()) {
            tick(mine);
            double dx = mine.getX() - ride.getX(), dy = mine.getY() - ride.getY(), dz = mine.getZ() - ride.getZ();
            ride.absMoveTo(mine.getX(), mine.getY(), mine.getZ(), mine.getYRot(), mine.getXRot());
            for (Entity passenger : ride.getPassengers()) ride.positionRider(passenger);
            ride.setOnGround(mine.onGround());
            ride.doCheckFallDamage(dx, dy, dz, mine.onGround());
        }
        // Riding, it starts each tick still, as the host's ride tick has it,
        if (me.isPassenger()) me.setDeltaMovement(Vec3.ZERO);
        // and is set back on its mount; on foot, it stays where its tick moved it.
        tick(me);
    }

    /**
     * The client level's tick of one of its entities, as the server level's: posted before (a cancel skips it) and
     * after, a rider set back on its mount after its own tick.
     */
    private static void tick(Entity e) {
        if (NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(e)).isCanceled()) return;
        e.tick();
        if (e.isPassenger()) e.getVehicle().positionRider(e);
        NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(e));
    }
}
