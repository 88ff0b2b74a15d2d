package com.melmelix.ability.stone.reality.client;

import com.melmelix.ability.stone.reality.MorphPayload;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

/**
 * The client half of the Wand of Reality's morph — drawing the wearer as the
 * entity they chose.
 *
 * <ul>
 *   <li><b>The proxy.</b> A {@link MorphPayload} creates a client-side entity of
 *       the chosen type; each tick it copies the wearer's position, heading and
 *       animation state.
 *   <li><b>The skip.</b> {@code RenderPlayerEvent.Pre} is cancelled for every
 *       morphed player and the proxy is rendered in its place.
 * </ul>
 *
 * All proxies are dropped on logout.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class MorphClient {

    /** player id → the proxy entity to wear. */
    private static final Map<Integer, Entity> PROXIES = new HashMap<>();

    private MorphClient() {}

    /**
     * Creates the proxy for a morph broadcast, or clears it on a blank one or when
     * the entity type is unknown or cannot be created.
     */
    public static void receive(MorphPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        if (payload.mobId().isEmpty() || mc.level == null) {
            // The proxy map is keyed by network entity id, which is only meaningful within the
            // current level.
            PROXIES.remove(payload.entityId());
            return;
        }
        ResourceLocation id = ResourceLocation.tryParse(payload.mobId());
        EntityType<?> type = id == null ? null
                : BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
        Entity proxy = type == null ? null : type.create(mc.level);
        if (proxy == null) { // unknown id or an entity that could not be created
            PROXIES.remove(payload.entityId());
            return;
        }
        PROXIES.put(payload.entityId(), proxy);
        // Place the new proxy on the wearer right away so it doesn't interpolate in from elsewhere.
        Entity p = mc.level.getEntity(payload.entityId());
        if (p != null) follow(proxy, p, true);
    }

    /**
     * Copies the wearer's position, heading and animation state onto the proxy and
     * advances its walk animation by the distance moved. {@code first} snaps the
     * previous position to the current one instead of interpolating.
     */
    private static void follow(Entity proxy, Entity p, boolean first) {
        // The old x and z are read before setPos; on the first call they equal the new ones, so
        // moved is 0 and the walk animation does not jump.
        double ox = first ? p.getX() : proxy.getX(), oz = first ? p.getZ() : proxy.getZ();
        proxy.setPos(p.getX(), p.getY(), p.getZ());
        proxy.xo = first ? p.getX() : p.xo;
        proxy.yo = first ? p.getY() : p.yo;
        proxy.zo = first ? p.getZ() : p.zo; // xOld/yOld/zOld sync from xo/yo/zo just below
        proxy.xOld = proxy.xo; proxy.yOld = proxy.yo; proxy.zOld = proxy.zo;

        proxy.yRotO = p.yRotO; proxy.setYRot(p.getYRot());
        proxy.xRotO = p.xRotO; proxy.setXRot(p.getXRot());
        proxy.setOnGround(p.onGround());
        // The proxy is never ticked itself, so its age and hurt timers come from the wearer.
        proxy.tickCount = p.tickCount; // shared age for tick-driven animations

        if (proxy instanceof LivingEntity l && p instanceof LivingEntity pl) {
            l.yBodyRotO = pl.yBodyRotO; l.yBodyRot = pl.yBodyRot;
            l.yHeadRotO = pl.yHeadRotO; l.yHeadRot = pl.yHeadRot;
            l.hurtTime = pl.hurtTime;
            l.hurtDuration = pl.hurtDuration; // divides hurtTime in the red-flash tint
            float moved = (float) Mth.length(p.getX() - ox, p.getZ() - oz);
            // Walk speed is four times the horizontal distance per tick, capped at 1: moving 0.2
            // blocks gives 0.8.
            l.walkAnimation.update(Math.min(moved * 4f, 1f), 0.4f);
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (PROXIES.isEmpty()) return;
        // Proxies belong to the level they were created in; drop them all when there
        // is no level, and any whose level is no longer the current one.
        if (mc.level == null) { PROXIES.clear(); return; }
        // This must run before the loop, because a proxy from an old level would otherwise follow
        // an entity that only shares its id.
        PROXIES.entrySet().removeIf(e -> e.getValue().level() != mc.level);
        for (Map.Entry<Integer, Entity> e : PROXIES.entrySet()) {
            Entity p = mc.level.getEntity(e.getKey());
            // Only players are followed; a proxy whose wearer is missing or is not a player keeps
            // its last pose.
            if (p instanceof Player) follow(e.getValue(), p, false);
        }
    }

    /**
     * Cancels the vanilla player rendering of a morphed wearer and draws their
     * proxy in its place, through the proxy's own renderer.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onRenderPlayer(RenderPlayerEvent.Pre event) {
        if (PROXIES.isEmpty() || event.isCanceled()) return;
        Player player = event.getEntity();
        Entity proxy = PROXIES.get(player.getId());
        if (proxy == null || proxy.level() != player.level()) return;
        // The event is cancelled before the invisibility check, so an invisible morphed player
        // shows neither the player model nor the proxy.
        event.setCanceled(true);
        // A wearer invisible to the viewer draws neither body nor proxy.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && player.isInvisibleTo(mc.player)) return;
        float partial = event.getPartialTick();
        EntityRenderer<Entity> renderer = mc.getEntityRenderDispatcher().getRenderer(proxy);
        // The proxy's yaw is lerped here the same way the dispatcher would do it before calling
        // the renderer.
        float yaw = Mth.rotLerp(partial, proxy.yRotO, proxy.getYRot());
        renderer.render(proxy, yaw, partial, event.getPoseStack(),
                event.getMultiBufferSource(), event.getPackedLight());
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        PROXIES.clear();
    }
}
