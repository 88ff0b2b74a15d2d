package com.melmelix.ironman.lab.computer.client.design;

import com.melmelix.ironman.fab.FabPayloads;
import com.melmelix.ironman.lab.computer.client.LabDesktopScreen;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.PacketDistributor;

/** What the design screens ask of the lab computer they run on. */
public final class DesignerHooks {
    private DesignerHooks() {}

    /**
     * Asks the lab computer whose desktop is open to print the blueprint of design {@code id}.
     * False when no desktop is open, so there is no printer to ask.
     */
    public static boolean print(UUID id) {
        if (!(Minecraft.getInstance().screen instanceof LabDesktopScreen desk)) return false;
        PacketDistributor.sendToServer(new FabPayloads.PrintBlueprint(desk.pos(), id));
        return true;
    }
}
