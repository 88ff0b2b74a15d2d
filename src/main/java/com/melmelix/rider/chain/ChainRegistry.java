/*
 * Registers the Hell Chain item and its sound events under the "melmelix" namespace. It also wires
 * those registers, the chain payloads, the server config and the tool registrations onto the mod
 * event bus. The static fields add entries to the deferred registers when the class loads.
 * `register` must be called during mod construction, so the registers attach to the bus before
 * registry events fire.
 */
package com.melmelix.rider.chain;

import com.melmelix.MelmeLixMod;
import com.melmelix.rider.tools.HellTools;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registration for the Hell Chain: the item, its sounds, its payloads and its
 * server config.
 */
public final class ChainRegistry
{
    private ChainRegistry()
    {
    }

    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems( "melmelix" );
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create( Registries.SOUND_EVENT, "melmelix" );

    /**
     * A single-item, epic-rarity stack. Because it is fire resistant, a dropped chain is not
     * destroyed by fire or lava. `ChainManifest.make` uses this holder to build owner-tagged
     * stacks.
     */
    public static final DeferredItem<HellChainItem> HELL_CHAIN = ITEMS.register( "hell_chain",
            () -> new HellChainItem( new Item.Properties().stacksTo( 1 ).rarity( Rarity.EPIC ).fireResistant() ) );

    public static final DeferredHolder<SoundEvent, SoundEvent> SPIN = sound( "rider.chain.spin" );
    public static final DeferredHolder<SoundEvent, SoundEvent> RATTLE = sound( "rider.chain.rattle" );
    public static final DeferredHolder<SoundEvent, SoundEvent> CLINK = sound( "rider.chain.clink" );
    public static final DeferredHolder<SoundEvent, SoundEvent> LAUNCH = sound( "rider.chain.launch" );
    public static final DeferredHolder<SoundEvent, SoundEvent> HOOK = sound( "rider.chain.hook" );
    public static final DeferredHolder<SoundEvent, SoundEvent> PULL = sound( "rider.chain.pull" );
    public static final DeferredHolder<SoundEvent, SoundEvent> ROAR = sound( "rider.chain.roar" );
    // Manifest and dismiss cues.
    public static final DeferredHolder<SoundEvent, SoundEvent> MANIFEST = sound( "rider.chain.manifest" );
    public static final DeferredHolder<SoundEvent, SoundEvent> DISMISS = sound( "rider.chain.dismiss" );
    public static final DeferredHolder<SoundEvent, SoundEvent> EQUIP = sound( "rider.chain.equip" );
    public static final DeferredHolder<SoundEvent, SoundEvent> UNEQUIP = sound( "rider.chain.unequip" );
    // The whip's swing and hit.
    public static final DeferredHolder<SoundEvent, SoundEvent> WHOOSH = sound( "rider.chain.whoosh" );
    public static final DeferredHolder<SoundEvent, SoundEvent> IMPACT = sound( "rider.chain.impact" );

    /**
     * The registry name and the sound id share one string, for example "rider.chain.spin" and
     * `MelmeLixMod.id("rider.chain.spin")`. As a variable-range event, its audible distance grows
     * with the volume it is played at.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sound( String name )
    {
        return SOUNDS.register( name, () -> SoundEvent.createVariableRangeEvent( MelmeLixMod.id( name ) ) );
    }

    /**
     * Attaches both deferred registers, adds the payload listener, and registers the server config
     * as "melmelix-chain-server.toml". Calling it twice would add the listener twice.
     */
    public static void register( IEventBus modBus, ModContainer container )
    {
        ITEMS.register( modBus );
        SOUNDS.register( modBus );
        modBus.addListener( ChainNet::payloads );
        container.registerConfig( ModConfig.Type.SERVER, ChainConfig.SPEC, "melmelix-chain-server.toml" );
        HellTools.register( modBus, container );
    }
}
