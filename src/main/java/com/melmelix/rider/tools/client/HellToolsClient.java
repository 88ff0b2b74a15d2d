package com.melmelix.rider.tools.client;

import com.melmelix.gauntlet.GemAbility;
import com.melmelix.rider.tools.HellTools;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client side of the hell tools: registers {@link HellToolRenderer} for the hamaxe
 * and sword items, tracks the current manifest form for the HUD label, and times
 * the per-entity forge pulse. Pure presentation; cleared on logout.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class HellToolsClient {

    /**
     * Built lazily on first item render rather than at registration, then shared by both tool
     * items.
     */
    private static BlockEntityWithoutLevelRenderer renderer;

    private static int form;

    /**
     * Keyed by entity id, with the game tick at which that entity's forge was recorded. Concurrent
     * because the network callback and the render thread both touch it.
     */
    private static final Map<Integer, Long> FORGED = new ConcurrentHashMap<>();

    private HellToolsClient() {
    }

    @SubscribeEvent
    public static void extensions(RegisterClientExtensionsEvent event) {
        event.registerItem(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) {
                    renderer = new HellToolRenderer();
                }
                return renderer;
            }
        }, HellTools.HAMAXE_ITEM.get(), HellTools.SWORD_ITEM.get());
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Only the form number is kept; 0 means no form and hides the HUD label.
        HellTools.onForm = info -> form = info.form();
        HellTools.onForge = info -> {
            Minecraft mc = Minecraft.getInstance();
            // With no level loaded the pulse is dropped, since there is no game time to stamp it
            // with.
            if (mc.level != null) FORGED.put(info.entity(), mc.level.getGameTime());
        };
        // Registered on the game bus, not the mod bus, because logout events fire there.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> {
            FORGED.clear();
            form = 0;
        });
    }

    /** The forge progress for {@code holder}: 0 at the forge moment, rising to 1
     *  over 16 ticks. With no recorded forge (or once it has finished) it is 1. */
    public static float forge(Entity holder, float partial) {
        if (holder == null) return 1f;
        Long at = FORGED.get(holder.getId());
        if (at == null) return 1f;
        // Partial tick makes the pulse smooth between ticks. Example: forged at 100, now 104 with
        // partial 0.5 gives 4.5/16 ≈ 0.28.
        float age = (holder.level().getGameTime() - at) + partial;
        // Finished pulses and stamps far in the future (for example, a level time that went
        // backwards) are evicted so the map does not grow.
        if (age >= 16f || age < -1f) {
            FORGED.remove(holder.getId());
            return 1f;
        }
        // An age between -1 and 0 clamps to 0 rather than going negative.
        return Math.max(0f, age / 16f);
    }

    /** HUD label for the manifest chain while a form is set: the given name
     *  followed by the form's name; otherwise null. */
    public static Component label(GemAbility ability, Component name) {
        if (ability != GemAbility.MANIFEST_CHAIN || form == 0) return null;
        return name.copy()
                .append(Component.literal(" · ").withStyle(ChatFormatting.DARK_GRAY))
                .append(HellTools.name(form).copy().withStyle(ChatFormatting.GOLD));
    }
}
