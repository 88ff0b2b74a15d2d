// Stand-in for the host's client start: builds the client, fires the client's registration events on
// the mod buses, prints what the mods registered, and ticks the client. Nothing is drawn.
package net.neoforged.fml.startup;

import java.io.File;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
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

/** The client half of the launcher. */
final class ClientStart {
    private ClientStart() {
    }

    static void start(Launcher l) {
        Minecraft mc = new Minecraft(new File("."));
        RegisterKeyMappingsEvent keys = post(l, new RegisterKeyMappingsEvent());
        post(l, new EntityRenderersEvent.RegisterLayerDefinitions());
        EntityRenderersEvent.RegisterRenderers renderers = post(l, new EntityRenderersEvent.RegisterRenderers());
        EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();
        renderers.getEntityRenderers().forEach((type, provider) -> make(dispatcher, type, provider));
        EntityRendererProvider.Context context = dispatcher.context();
        Map<PlayerSkin.Model, EntityRenderer<? extends Player>> skins = new LinkedHashMap<>();
        skins.put(PlayerSkin.Model.WIDE, new PlayerRenderer(context, false));
        skins.put(PlayerSkin.Model.SLIM, new PlayerRenderer(context, true));
        post(l, new EntityRenderersEvent.AddLayers(dispatcher.renderers(), skins, context));
        RegisterMenuScreensEvent screens = post(l, new RegisterMenuScreensEvent());
        RegisterGuiLayersEvent gui = post(l, new RegisterGuiLayersEvent());
        RegisterDimensionSpecialEffectsEvent skies = post(l, new RegisterDimensionSpecialEffectsEvent());
        RegisterParticleProvidersEvent particles = post(l, new RegisterParticleProvidersEvent());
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
            System.out.println("[client] renderer of " + BuiltInRegistries.ENTITY_TYPE.getKey(type) + " failed: " + e);
        }
    }

    private static <T extends Event> T post(Launcher l, T event) {
        for (ModContainer c : l.mods) c.getEventBus().post(event);
        return event;
    }

    private static void print(String what, Collection<String> names) {
        System.out.println("[client] " + names.size() + " " + what + ": "
                + names.stream().sorted().collect(Collectors.joining(", ")));
    }

    static void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }
}
