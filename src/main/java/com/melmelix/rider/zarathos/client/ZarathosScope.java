package com.melmelix.rider.zarathos.client;

import com.melmelix.quantum.realm.creature.QuantumLeviathanEntity;
import com.melmelix.rider.cycle.HellCycleEntity;
import com.melmelix.rider.hellmount.HellMount;
import com.melmelix.rider.steed.HellfireSteedEntity;
import com.melmelix.rider.zarathos.ZarathosPalette;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

/** Sets the {@link ZarathosTex} scope around rendering: on for a living entity's
 *  draw when {@link #of} holds (closed again in {@code Post}), set from the local
 *  player for first-person hands, and cleared at the sky/entity level stages and
 *  before the GUI pass. */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class ZarathosScope {

    private ZarathosScope() {
    }

    /** Whether {@code e} draws in the Zarathos palette: the entity itself, its
     *  controlling (or first) passenger, or its {@link #owner} has it on. */
    public static boolean of(Entity e) {
        if (e == null) return false;
        if (ZarathosPalette.on(e)) return true;
        Entity rider = e.getControllingPassenger();
        if (rider == null) rider = e.getFirstPassenger();
        if (rider != null && ZarathosPalette.on(rider)) return true;
        return ZarathosPalette.on(owner(e));
    }

    /** The owner of a steed or cycle, the leviathan's hell rider, or the owner of an
     *  ownable entity with hell-mount progress — else null. */
    public static Entity owner(Entity e) {
        if (e instanceof HellfireSteedEntity s) return s.owner();
        if (e instanceof HellCycleEntity c) return c.owner();
        if (e instanceof QuantumLeviathanEntity l) return l.hellRider();
        if (e instanceof OwnableEntity o && HellMount.progress(e, 1.0f) > 0) {
            return o.getOwner();
        }
        return null;
    }

    /**
     * HIGHEST priority sets the scope before other listeners draw. Canceled events are still
     * received so the scope matches the Post clear.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onLivingPre(RenderLivingEvent.Pre<?, ?> event) {
        LivingEntity e = event.getEntity();
        ZarathosTex.scope(of(e));
    }

    /**
     * LOWEST priority clears last, after every other Post listener has drawn under the scope.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onLivingPost(RenderLivingEvent.Post<?, ?> event) {
        ZarathosTex.scope(false);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onHand(RenderHandEvent event) {
        // First-person hands follow the local player's own palette state.
        ZarathosTex.scope(ZarathosPalette.on(Minecraft.getInstance().player));
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onStage(RenderLevelStageEvent event) {
        // Clear any leftover scope at these stage boundaries.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY
                || event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            // These resets stop a scope left open by a Pre without a matching Post from leaking
            // into later draws.
            ZarathosTex.scope(false);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onGui(RenderGuiEvent.Pre event) {
        // Keep the GUI pass unscoped.
        ZarathosTex.scope(false);
    }
}
