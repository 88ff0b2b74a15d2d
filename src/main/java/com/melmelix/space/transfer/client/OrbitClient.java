package com.melmelix.space.transfer.client;

import com.melmelix.space.client.OrbitToast;
import com.melmelix.space.transfer.OrbitFrames;
import com.melmelix.space.transfer.SpaceTransfer;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Client-side orbit frame stepping in space for the local player, whatever
 * they steer, and loose items and projectiles. Names frame changes on a toast
 * and plays a thud on hard impacts.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class OrbitClient {
    private OrbitClient() {
    }

    /** Per-entity carry state for frame stepping. */
    private static final Map<Entity, OrbitFrames.Carry> CARRY = new WeakHashMap<>();

    // The local player, anything they control, and loose items and projectiles.
    private static boolean ours(Entity e, LocalPlayer me) {
        // Items and projectiles count whoever owns them; only the player and what they control are
        // tied to the local player.
        return e == me || (me != null && e.getControllingPassenger() == me)
                || e instanceof ItemEntity
                || e instanceof Projectile;
    }

    // The local player or whatever they are steering.
    private static boolean steered(Entity e, LocalPlayer me) {
        return me != null && (e == me || e.getControllingPassenger() == me);
    }

    // Steps the orbit frame before the entity moves.
    @SubscribeEvent
    public static void onTickPre(EntityTickEvent.Pre event) {
        Entity e = event.getEntity();
        Level level = e.level();
        if (!level.isClientSide || !SpaceTransfer.isSpace(level)) return;
        // Riders are skipped and stepped through their root vehicle. Removed entities would only
        // leave stale carry state.
        if (e.isPassenger() || e.isRemoved()) return;

        LocalPlayer me = Minecraft.getInstance().player;
        if (!ours(e, me)) return;
        if (e == me && me.isSpectator()) return;

        // The map is weak, so carry state for entities that are gone is dropped with them.
        var carry = CARRY.computeIfAbsent(e, k -> new OrbitFrames.Carry());
        int frame = OrbitFrames.step(e, carry, level.getGameTime());

        if (steered(e, me)) {
            // A new level instance starts the naming over.
            int id = System.identityHashCode(level);
            if (id != watchedLevel) {
                watchedLevel = id;
                reset();
            }
            toast(frame);
        }
    }

    // Collision thuds for what the player steers, after the move.
    @SubscribeEvent
    public static void onTickPost(EntityTickEvent.Post event) {
        Entity e = event.getEntity();
        Level level = e.level();
        if (!level.isClientSide || !SpaceTransfer.isSpace(level)) return;
        if (e.isPassenger() || e.isRemoved()) return;
        LocalPlayer me = Minecraft.getInstance().player;
        if (!steered(e, me)) return;
        // noPhysics entities pass through blocks, so they have nothing to thud against.
        if (me.isSpectator() || e.noPhysics) return;

        // The cooldown counts down only on ticks for what the player steers, so 8 means eight of
        // those ticks.
        if (bumpCooldown > 0) bumpCooldown--;
        double struck = OrbitFrames.bump(e, level.getGameTime());
        // A threshold and a cooldown, so a scrape does not sound as a rapid
        // series of impacts. Played as a UI sound, heard only locally.
        if (struck > 0.08 && bumpCooldown == 0) {
            bumpCooldown = 8;
            // Volume grows with impact strength: struck=0.5 gives 0.55, and anything from 1.25 up
            // is capped at 1.0.
            float vol = (float) Math.min(1.0, 0.25 + struck * 0.6);
            Minecraft.getInstance().getSoundManager().play(
                    SimpleSoundInstance.forUI(
                            SoundEvents.BASALT_BREAK,
                            0.6f + (float) Math.random() * 0.2f, vol));
        }
    }

    private static int bumpCooldown;

    // A new frame has to hold for six more ticks before it is named, so brief
    // flickers across a boundary do not toast.
    private static void toast(int frame) {
        if (frame == shown) {
            // Back on the shown frame, a flicker away is forgotten.
            pending = Integer.MIN_VALUE;
            return;
        }
        if (frame != pending) {
            pending = frame;
            pendingTicks = 0;
            return;
        }
        // The tick that sets pending counts as 0, so naming happens on the sixth repeat after it.
        if (++pendingTicks < 6) return;
        int old = shown;
        shown = frame;
        pending = Integer.MIN_VALUE;
        // The first frame named is just where you started.
        if (old == Integer.MIN_VALUE) return;
        // The frame value -2 is passed as a flag alongside the body, for both the old and the new
        // frame.
        OrbitToast.show(OrbitFrames.body(old), old == -2, OrbitFrames.body(frame), frame == -2);
    }

    private static int shown = Integer.MIN_VALUE;
    private static int pending = Integer.MIN_VALUE;
    private static int pendingTicks;
    private static int watchedLevel;

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // pendingTicks and watchedLevel are left as they are. A new pending value resets the
        // count, and a new level will differ in identity.
        CARRY.clear();
        pending = Integer.MIN_VALUE;
        shown = Integer.MIN_VALUE;
    }

    /**
     * Forgets the shown and pending frames, so the next frame is taken as the starting one.
     */
    public static void reset() {
        pending = Integer.MIN_VALUE;
        shown = Integer.MIN_VALUE;
    }
}
