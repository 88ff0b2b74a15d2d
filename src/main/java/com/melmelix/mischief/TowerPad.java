package com.melmelix.mischief;

import com.melmelix.kolkata.Kolkata;
import com.melmelix.mischief.nyc.NycCity;
import com.melmelix.space.ship.LandingPads;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * The landing pad on the Manhattan tower's roof - a {@link LandingPads}
 * entry, registered at common setup.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class TowerPad {

    /** The pad's name. */
    public static final String NAME = "manhattan_tower";

    /** The pad's radius in blocks. */
    public static final double RADIUS = 7.0;

    /** The pad's z in the city's own coordinates. */
    public static final int PAD_Z = -1;

    private TowerPad() {}

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        // Registration is deferred through enqueueWork to run on the main thread after parallel
        // setup.
        event.enqueueWork(TowerPad::register);
    }

    static void register() {
        // The pad is placed at city coordinates (31, 258, PAD_Z) in the Kolkata level.
        LandingPads.register(Kolkata.KEY, NycCity.worldPos(31, 258, PAD_Z), RADIUS, NAME);
    }
}
