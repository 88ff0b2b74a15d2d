package com.melmelix.mystic.cloak.client;

import com.melmelix.mystic.Mystic;
import com.melmelix.mystic.arts.client.ArtsClient;
import com.melmelix.mystic.arts.client.ArtsFx;
import com.melmelix.mystic.cloak.CloakBlock;
import com.melmelix.mystic.cloak.CloakConfig;
import com.melmelix.mystic.cloak.CloakNet;
import com.melmelix.mystic.cloak.CloakSentry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client side of the Cloak's block. The block is raised while the use key is held and neither
 * hand holds an item that would do something with the press.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class CloakBlockClient {

    private CloakBlockClient() {}

    /**
     * Set each tick from the use key and player checks; a change is what sends a block request to
     * the server.
     */
    private static boolean want;        // we would like the block raised
    /**
     * Use key state from the previous tick, so onEntity is sampled only on the press edge.
     */
    private static boolean wasDown;
    /**
     * Fixed for the whole hold: a press that began on an entity never raises the block, even if
     * the aim moves off it.
     */
    private static boolean onEntity;
    /**
     * Cleared whenever want drops, so a refusal lasts only until the key is released or the block
     * is no longer wanted.
     */
    private static boolean denied;      // the server refused the block

    /** Handles the server's answer to a block request. */
    static void server(int entity, int state) {
        Minecraft mc = Minecraft.getInstance();
        // Only a refusal of our own request marks the block as denied.
        if (mc.player != null && mc.player.getId() == entity && want
                && (state == 0 || state == 3)) {
            // Stays set until want goes false; until then the body is not turned and the use key
            // is not swallowed.
            denied = true;
        }
        // States 2 and 3 play a reaction on the entity.
        if (state == 2 || state == 3) {
            // The seed comes from the entity id, so a given entity gets the same reaction every
            // time.
            CloakRenderer.react(entity, 1, entity * 31L);
        }
    }

    /** Does this item make something happen when used, as far as we can tell? */
    static boolean usable(ItemStack stack, boolean onBlock) {
        if (stack.isEmpty()) return false;
        // An item with a use animation always counts as an action.
        if (stack.getUseAnimation() != UseAnim.NONE) return true;
        // Otherwise look at which use hooks the item's class overrides; if the class can't be
        // inspected, assume it acts on use.
        int bits;
        // Reflection can fail on classes that don't load fully; treating the item as usable then
        // keeps the block from eating its use.
        try { bits = uses(stack.getItem()); } catch (RuntimeException | LinkageError e) { bits = 1; }
        if ((bits & 1) != 0) {
            return true;
        }
        // Block hooks and block items only matter when aiming at a block.
        return onBlock && ((bits & 2) != 0 || stack.getItem() instanceof BlockItem);
    }

    /** Per-class cache of which use hooks an item class overrides. */
    private static final Map<Class<?>, Integer> USES = new ConcurrentHashMap<>();
    /** 1 = declares use, 2 = declares useOn. */

    private static int uses(Item item) {
        return USES.computeIfAbsent(item.getClass(), c -> {
            // Walk up to, but not including, Item and count the hooks declared on the way.
            int bits = 0;
            // Hooks that only Item declares don't count, since every item inherits them.
            for (Class<?> k = c; k != null && k != Item.class && k != Object.class; k = k.getSuperclass()) {
                for (var m : k.getDeclaredMethods()) {
                    // Matched by name and parameter count only, so any overload with that shape
                    // also counts.
                    if (m.getName().equals("use") && m.getParameterCount() == 3) bits |= 1;
                    else if (m.getName().equals("useOn") && m.getParameterCount() == 1) bits |= 2;
                }
            }
            return bits;
        }).intValue();
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        boolean down = p != null && mc.options.keyUse.isDown();

        // Only the first tick of a press decides onEntity; while held it keeps its value.
        if (down && !wasDown) onEntity = mc.hitResult != null
                && mc.hitResult.getType() == HitResult.Type.ENTITY;
        wasDown = down;

        // Raise the block only while use is held, not at an entity, and nothing else is
        // occupying the player.
        boolean now = down && !onEntity && mc.screen == null
                && p != null && p.isAlive() && !p.isSpectator()
                && CloakConfig.block() && Mystic.flightAllowed(p)
                && !Mystic.stance(p)
                && !CloakSentry.detached(p)
                && !p.isUsingItem()
                && !ArtsFx.whipOut(p)
                && !ArtsClient.bandsHolding(p)
                && !p.isSleeping();
        // The hand checks run only once every other condition passes, so the reflection lookup is
        // skipped on most ticks.
        if (now) {
            boolean onBlock = mc.hitResult != null && mc.hitResult.getType() == HitResult.Type.BLOCK;
            if (usable(p.getMainHandItem(), onBlock) || usable(p.getOffhandItem(), onBlock)) now = false;
        }
        // The request is sent only on a change, not each tick.
        if (now != want) {
            want = now;
            // Dropping the request forgets any refusal, so the next press asks again from scratch.
            if (!now) denied = false;
            PacketDistributor.sendToServer(new CloakNet.BlockReq(now));
        }

        // Keep the body facing the view while the block is raised.
        if (want && !denied && p != null) {
            // Setting the previous body yaw as well stops the render from blending in from the old
            // angle.
            p.setYBodyRot(p.getYRot());
            p.yBodyRotO = p.yBodyRot;
        }
    }

    @SubscribeEvent
    public static void onInteract(InputEvent.InteractionKeyMappingTriggered event) {
        // Swallow the use key, without a swing, while the block is up.
        if (event.isUseItem() && want && !denied) {
            // Cancelling keeps vanilla from using the held item while the block is up.
            event.setCanceled(true);
            event.setSwingHand(false);
        }
    }

    static void reset() {
        // Also run on logout, so a new session starts with no held key or pending refusal.
        want = wasDown = onEntity = denied = false;
    }

    /** Is this player's block up? */
    static boolean raised(Player p) {
        Minecraft mc = Minecraft.getInstance();
        // The local player's state is known here; everyone else's comes from the server.
        return p == mc.player ? (want && !denied) : CloakBlock.blocking(p);
    }
}
