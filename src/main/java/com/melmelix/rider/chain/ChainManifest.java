package com.melmelix.rider.chain;

import com.melmelix.rider.Rider;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server authority over the Hell Chain - the manifest, the Flame gate, and
 * the rule that a chain found anywhere but its owner's inventory is removed.
 *
 * The "out" state of a player is an entry in {@link #OUT} (UUID -> game time
 * they manifested). Whether the chain is out is re-derived from whether a
 * chain the player owns is in their possession, and changes are broadcast to
 * the player and everyone tracking them.
 */
@EventBusSubscriber(modid = "melmelix")
public final class ChainManifest {
    /**
     * Custom-data key that binds a chain to its owner's UUID. Renaming it unbinds every existing
     * chain, so owner() would return null for all of them.
     */
    private static final String OWNER = "melmelix_chain_owner";

    /** UUID -> game time manifested. */
    private static final Map<UUID, Long> OUT = new ConcurrentHashMap<>();

    /** Client mirror of chain-out state, keyed by entity id. */
    public static final Map<Integer, Long> CLIENT = new ConcurrentHashMap<>();

    /**
     * Guards against adding the flame listener twice when the server starts more than once in one
     * process, as in single-player worlds reopened from the menu.
     */
    private static boolean listening;

    private ChainManifest() {}

    // --- ownership & possession -------------------------------------------

    public static boolean isChain( ItemStack stack ) {
        return stack.getItem() instanceof HellChainItem;
    }

    public static UUID owner( ItemStack stack ) {
        if ( !isChain( stack ) ) return null;
        // The component tag is copied, so reading it never changes the stack. A stack without
        // custom data reads as an empty tag and has no owner.
        CompoundTag tag = stack.getOrDefault( DataComponents.CUSTOM_DATA, CustomData.EMPTY ).copyTag();
        return tag.hasUUID( OWNER ) ? tag.getUUID( OWNER ) : null;
    }

    /** True only for the player whose UUID the chain is bound to. */
    public static boolean owns( Player player, ItemStack stack ) {
        // owner() may return null, and equals(null) is false, so unbound chains and non-chain
        // stacks are never owned.
        return player != null && player.getUUID().equals( owner( stack ) );
    }

    private static ItemStack make( ServerPlayer player ) {
        ItemStack stack = new ItemStack( ChainRegistry.HELL_CHAIN.get() );
        CompoundTag tag = new CompoundTag();
        tag.putUUID( OWNER, player.getUUID() );
        stack.set( DataComponents.CUSTOM_DATA, CustomData.of( tag ) );
        return stack;
    }

    /** A chain is kept only while its holder owns it and can still call it. */
    static boolean keep( ItemStack stack, Entity holder ) {
        // The holder has to be a server player who owns the stack and still has the Flame. Any
        // other holder, entity or not, fails the check.
        return holder instanceof ServerPlayer player
                && owns( player, stack ) && allowed( player );
    }

    private static boolean allowed( ServerPlayer player ) {
        return Rider.isFlameOn( player ) && player.isAlive() && !player.isSpectator();
    }

    // --- queries ------------------------------------------------------------

    /** Whether the player's chain is out. The client answers from its mirror;
        the local client player additionally checks their own inventory. */
    public static boolean has( Player player ) {
        if ( player == null ) return false;
        if ( player.level().isClientSide ) {
            // Remote players are known only through the mirror the server fills. The local player
            // also counts their own inventory, so the chain shows before the state packet arrives.
            return CLIENT.containsKey( player.getId() ) || ( Rider.localPlayer.test( player ) && carried( player ) );
        }
        return carried( player );
    }

    /** Actual possession: any inventory slot or the stack on the cursor. */
    private static boolean carried( Player player ) {
        Inventory inv = player.getInventory();
        for ( int i = 0; i < inv.getContainerSize(); i++ ) {
            if ( owns( player, inv.getItem( i ) ) ) return true;
        }
        // A chain held on the cursor while a menu is open still counts, otherwise picking it up
        // would look like dropping it.
        return owns( player, player.containerMenu.getCarried() );
    }

    /** Whether a chain is in the main hand. */
    public static boolean held( Player player ) {
        return player != null && isChain( player.getMainHandItem() );
    }

    // --- manifest / dismiss -------------------------------------------------

    /** The keybind path: summon while not carrying one, dismiss while
        carrying. Returns whether anything happened. */
    public static boolean toggle( ServerPlayer player ) {
        // Both branches follow actual possession, not OUT, so a chain that was dropped and picked
        // back up still dismisses.
        if ( carried( player ) ) {
            dismiss( player );
            return true;
        }
        return manifest( player );
    }

    private static boolean manifest( ServerPlayer player ) {
        if ( !allowed( player ) ) {
            player.displayClientMessage(
                    Component.translatable( "message.melmelix.hell_chain.no_flame" ), true );
            return false;
        }
        Inventory inv = player.getInventory();
        int slot = -1;
        // Hotbar slots come first, except the selected one, so summoning does not put the chain
        // into the player's hand.
        for ( int i = 0; i < Inventory.getSelectionSize(); i++ ) {
            if ( i != inv.selected && inv.getItem( i ).isEmpty() ) {
                slot = i;
                break;
            }
        }
        if ( slot < 0 ) {
            // Main inventory only; inv.items leaves out the armor and off-hand slots.
            for ( int i = Inventory.getSelectionSize(); i < inv.items.size(); i++ ) {
                if ( inv.getItem( i ).isEmpty() ) {
                    slot = i;
                    break;
                }
            }
        }
        // Last resort: the selected slot, if it is empty.
        if ( slot < 0 && inv.getSelected().isEmpty() ) slot = inv.selected;
        if ( slot < 0 ) {
            player.displayClientMessage(
                    Component.translatable( "message.melmelix.hell_chain.no_room" ), true );
            return false;
        }
        // The item goes in before the state changes and is broadcast, so the tick check sees
        // carried == out and does nothing.
        inv.setItem( slot, make( player ) );

        ServerLevel level = player.serverLevel();
        OUT.put( player.getUUID(), level.getGameTime() );
        broadcast( player, true, 0 );

        double x = player.getX(), y = player.getY() + 1.1D, z = player.getZ();
        level.playSound( null, x, y, z, ChainRegistry.MANIFEST.get(), SoundSource.PLAYERS, 1.0F, 1.0F );
        level.sendParticles( ParticleTypes.FLAME, x, y, z, 26, 0.35D, 0.40D, 0.35D, 0.02D );
        level.sendParticles( ParticleTypes.LAVA, x, y, z, 5, 0.30D, 0.30D, 0.30D, 0D );
        return true;
    }

    /**
     * Pull the chain back. Ends any lasso, removes every chain from the
     * player's inventory and cursor, and announces the change if the chain
     * was out or an owned chain was removed.
     */
    public static void dismiss( ServerPlayer player ) {
        // The lasso ends first so it never outlives the chain it depends on.
        ChainLasso.end( player );     // the magic returns with the chain
        boolean had = purgeInventory( player );
        if ( player.isUsingItem() && isChain( player.getUseItem() ) ) player.stopUsingItem();

        // Announces the dismissal if the player was marked out or actually held an owned chain.
        // Either one alone is enough to bring the client mirror back in line.
        if ( OUT.remove( player.getUUID() ) != null || had ) {
            broadcast( player, false, 0 );
            // Dead players get no sound or particles; the death path calls this quietly.
            if ( had && player.isAlive() ) {
                ServerLevel level = player.serverLevel();
                double x = player.getX(), y = player.getY() + 1.1D, z = player.getZ();
                level.playSound( null, x, y, z, ChainRegistry.DISMISS.get(), SoundSource.PLAYERS, 0.9F, 1.0F );
                level.sendParticles( ParticleTypes.SMOKE, x, y, z, 14, 0.30D, 0.35D, 0.30D, 0.01D );
                level.sendParticles( ParticleTypes.SMALL_FLAME, x, y, z, 12, 0.30D, 0.35D, 0.30D, 0.01D );
            }
        }
    }

    /** Hard-remove any chain in the player's inventory, armor and off-hand
        slots included, and on the cursor. Returns whether an owned one was
        among them. */
    private static boolean purgeInventory( Player player ) {
        boolean had = false;
        Inventory inv = player.getInventory();
        for ( int i = 0; i < inv.getContainerSize(); i++ ) {
            if ( isChain( inv.getItem( i ) ) ) {
                // Chains owned by someone else are still removed, but only the player's own chain
                // counts as "had".
                had |= owns( player, inv.getItem( i ) );
                inv.setItem( i, ItemStack.EMPTY );
            }
        }
        if ( isChain( player.containerMenu.getCarried() ) ) {
            had |= owns( player, player.containerMenu.getCarried() );
            player.containerMenu.setCarried( ItemStack.EMPTY );
        }
        return had;
    }

    private static void broadcast( ServerPlayer player, boolean has, int age ) {
        // Age is in ticks. The manifest path sends 0, so clients play the full manifest effect.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf( player, new ChainNet.StatePayload( player.getId(), has, age ) );
    }

    // --- lifecycle ----------------------------------------------------------

    /** Registers a flame listener once; losing the Flame dismisses the chain. */
    @SubscribeEvent
    public static void onServerStarted( ServerStartedEvent event ) {
        if ( !listening ) {
            listening = true;
            Rider.addFlameListener( ( player, on ) -> {
                if ( !on ) dismiss( player );
            } );
        }
    }

    // --- authority ticks ----------------------------------------------------

    @SubscribeEvent
    public static void onPlayerTick( PlayerTickEvent.Post event ) {
        if ( !( event.getEntity() instanceof ServerPlayer player ) ) return;
        boolean out = OUT.containsKey( player.getUUID() );
        // Only check every 5 ticks unless the chain is out.
        if ( player.tickCount % 5 != 0 && !out ) return;
        boolean carried = carried( player );
        if ( carried && !allowed( player ) ) {
            dismiss( player );
            return;
        }
        if ( carried != out ) {         // dropped, or just picked back up
            // The manifest time is set 1000 ticks back so clients treat the chain as settled and
            // skip the fresh-summon effect when it is picked up again.
            if ( carried ) OUT.put( player.getUUID(), player.serverLevel().getGameTime() - 1000L );
            else { OUT.remove( player.getUUID() ); ChainLasso.end( player ); }
            // Sends age 1000 to match the backdated manifest time.
            broadcast( player, carried, 1000 );
        }
    }

    @SubscribeEvent
    public static void onStartTracking( PlayerEvent.StartTracking event ) {
        if ( !( event.getTarget() instanceof ServerPlayer target )
                || !( event.getEntity() instanceof ServerPlayer viewer ) ) return;
        Long since = OUT.get( target.getUUID() );
        if ( since != null ) {
            // Age is capped at 100000 ticks so the long difference always fits an int VarInt.
            PacketDistributor.sendToPlayer( viewer, new ChainNet.StatePayload( target.getId(), true,
                    (int) Math.min( 100_000L, target.serverLevel().getGameTime() - since ) ) );
        }
    }

    @SubscribeEvent
    public static void onLogin( PlayerEvent.PlayerLoggedInEvent event ) {
        if ( event.getEntity() instanceof ServerPlayer player && carried( player ) ) {
            // Logging in with a chain already carried counts as settled, backdated 1000 ticks like
            // a pickup.
            OUT.put( player.getUUID(), player.serverLevel().getGameTime() - 1000L );
            broadcast( player, true, 1000 );
        }
    }

    @SubscribeEvent
    public static void onLogout( PlayerEvent.PlayerLoggedOutEvent event ) {
        if ( event.getEntity() instanceof ServerPlayer player ) {
            ChainLasso.end( player );
            // Removed so a stale entry cannot announce a chain the next time a viewer starts
            // tracking this player.
            OUT.remove( player.getUUID() );
        }
    }

    @SubscribeEvent
    public static void onChangedDimension( PlayerEvent.PlayerChangedDimensionEvent event ) {
        if ( event.getEntity() instanceof ServerPlayer player ) {
            // Changing dimension ends any lasso.
            ChainLasso.end( player );
            // Re-announce the chain to viewers in the new dimension.
            if ( carried( player ) ) broadcast( player, true, 1000 );
        }
    }

    @SubscribeEvent
    public static void onRespawn( PlayerEvent.PlayerRespawnEvent event ) {
        if ( event.getEntity() instanceof ServerPlayer player ) {
            // No chain survives a respawn.
            purgeInventory( player );
            OUT.remove( player.getUUID() );
            broadcast( player, false, 0 );
        }
    }

    // --- discipline ---------------------------------------------------------

    @SubscribeEvent( priority = EventPriority.HIGHEST )
    public static void onDeath( LivingDeathEvent event ) {
        if ( event.getEntity() instanceof ServerPlayer player ) {
            ChainLasso.end( player );
            // Remove the chain before anything else handles the death.
            purgeInventory( player );
            OUT.remove( player.getUUID() );
            broadcast( player, false, 0 );
        }
    }

    @SubscribeEvent
    public static void onDrops( LivingDropsEvent event ) {
        // Chains never drop on death.
        event.getDrops().removeIf( e -> isChain( e.getItem() ) );
    }

    @SubscribeEvent
    public static void onInteract( PlayerInteractEvent.EntityInteract event ) {
        // Cancels handing a chain to item frames, armor stands and allays, which could otherwise
        // keep it outside its owner's inventory.
        if ( isChain( event.getItemStack() ) && keeper( event.getTarget() ) ) event.setCanceled( true );
    }

    @SubscribeEvent
    public static void onInteractAt( PlayerInteractEvent.EntityInteractSpecific event ) {
        if ( isChain( event.getItemStack() ) && keeper( event.getTarget() ) ) event.setCanceled( true );
    }

    private static boolean keeper( Entity entity ) {
        return entity instanceof ItemFrame || entity instanceof ArmorStand || entity instanceof Allay;
    }

    // --- container purge (server only) ----------------------------------------

    @SubscribeEvent
    public static void onContainerOpen( PlayerContainerEvent.Open event ) {
        purge( event.getContainer(), event.getEntity() );
    }

    @SubscribeEvent
    public static void onContainerClose( PlayerContainerEvent.Close event ) {
        purge( event.getContainer(), event.getEntity() );
    }

    /**
     * No container other than the player's own inventory may hold a chain;
     * any such slot is emptied on the spot.
     */
    private static void purge( AbstractContainerMenu menu, Player player ) {
        if ( player.level().isClientSide ) return;
        for ( Slot slot : menu.slots ) {
            // Compares by identity: only slots backed by this player's own Inventory object are
            // kept, and every other slot in the menu is cleared.
            if ( slot.container != player.getInventory() && isChain( slot.getItem() ) ) {
                slot.set( ItemStack.EMPTY );
            }
        }
    }
}
