package com.melmelix.initiative;

import com.melmelix.bossfight.Cutscenes;
import com.melmelix.cast.CastDialogues;
import com.melmelix.cast.CastEntity;
import com.melmelix.cast.CastRole;
import com.melmelix.cast.CastTalk;
import com.melmelix.helicarrier.Helicarrier;
import com.melmelix.helicarrier.HubArrival;
import com.melmelix.kolkata.GammaTrail;
import com.melmelix.kolkata.KolkataTrip;
import com.melmelix.npc.Dialogue;
import com.melmelix.setpiece.SetVehicleEntity;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

/// Dialogue handlers for the helicarrier crew, plus the helicopter that flies
/// the player home. The pilot offers the ride home, or the Kolkata trip when
/// `GammaTrail.canFly` allows it.
@EventBusSubscriber(modid = "melmelix")
public final class HubTalk {

    /// Set-vehicle id of the helicopter that flies players home.
    public static final String HOME_HELI = "hub_heli_home";

    /**
     * Static holder only; never instantiated.
     */
    private HubTalk() {
    }

    @SubscribeEvent
    public static void onAboutToStart(ServerAboutToStartEvent event) {
        // Registered at server start so every crew role has a handler before any player can talk
        // to one.
        CastDialogues.register(CastRole.DIRECTOR, DirectorTalks.HANDLER);
        CastDialogues.register(CastRole.RECRUITER, Recruiter.HANDLER);
        CastDialogues.register(CastRole.PILOT, PILOT);
        CastDialogues.registerAmbient(CastRole.AGENT, "agent", 24);
        CastDialogues.registerAmbient(CastRole.AGENT_F, "agent", 24);
        CastDialogues.registerAmbient(CastRole.DEPUTY_DIRECTOR, "deputy_director", 6);
        CastDialogues.registerAmbient(CastRole.HUB_SCIENTIST, "hub_scientist", 10);
        CastDialogues.registerAmbient(CastRole.MEDIC, "medic", 8);
        CastDialogues.registerAmbient(CastRole.COOK, "cook", 8);
        CastDialogues.registerAmbient(CastRole.DETAINEE, "detainee", 8);
        // The helicopter's use hook is bound by its set-vehicle id, so the entity must carry
        // exactly HOME_HELI.
        SetVehicleEntity.onUse(HOME_HELI, HubTalk::homeHeli);
    }

    // ------------------------------------------------------------------
    // The pilot: heading home.
    // ------------------------------------------------------------------

    static final CastDialogues.Handler PILOT = new CastDialogues.Handler() {
        @Override
        public void open(ServerPlayer p, CastEntity who) {
            // The pilot's menu only works aboard; elsewhere the player gets one spoken line for as
            // long as it takes to read.
            if (!Helicarrier.isLevel(p.level())) {
                // Off the helicarrier: a word, no menu.
                var idle = Component.translatable("cast.melmelix.pilot.idle");
                Dialogue.say(p, who, idle, CastTalk.readTicks(idle));
                return;
            }
            askHome(p, who);
        }

        @Override
        public void choose(ServerPlayer p, CastEntity who, int option) {
            if (!Helicarrier.isLevel(p.level())) return;
            // When the Kolkata trip was offered, it is the menu's first option.
            if (KOLKATA_ASKED.remove(p.getUUID())) {
                // remove both reads and clears the flag, so a second choice from the same menu
                // falls through to the plain yes/no layout.
                if (option == 0) {
                    KolkataTrip.board(p, who);
                    return;
                }
                // Map the remaining options onto the plain yes/no menu.
                option = option == 1 ? 0 : 1;
            }
            // After remapping, 0 means yes and anything else means no. With the Kolkata menu,
            // option 1 becomes 0 and option 2 becomes 1.
            if (option == 0) {
                Dialogue.say(p, who, Component.translatable("cast.melmelix.pilot.go"), 40);
                HubArrival.home(p);
            } else {
                var stay = Component.translatable("cast.melmelix.pilot.stay");
                Dialogue.say(p, who, stay, CastTalk.readTicks(stay));
            }
        }
    };

    /// Players whose open pilot menu starts with the Kolkata option.
    private static final Set<UUID> KOLKATA_ASKED = ConcurrentHashMap.newKeySet();

    private static void askHome(ServerPlayer p, CastEntity pilot) {
        // The flag is set before the menu is shown, so choose always sees the layout that was
        // actually offered.
        if (GammaTrail.canFly(p)) {
            KOLKATA_ASKED.add(p.getUUID()); // the menu's first line is the Kolkata trip
            Dialogue.show(p, pilot, Component.translatable("cast.melmelix.pilot.ask_where"),
                    List.of(Component.translatable("cast.melmelix.pilot.kolkata"),
                            Component.translatable("cast.melmelix.pilot.yes"),
                            Component.translatable("cast.melmelix.pilot.no")));
            // The pilot stays turned to the player for 160 ticks, eight seconds at 20 ticks per
            // second.
            pilot.attend(p, 20 * 8);
            return;
        }
        // Clears a flag left by an earlier Kolkata menu, or option 0 on this two-line menu would
        // board the Kolkata trip.
        KOLKATA_ASKED.remove(p.getUUID());
        Dialogue.show(p, pilot, Component.translatable("cast.melmelix.pilot.ask"),
                List.of(Component.translatable("cast.melmelix.pilot.yes"),
                        Component.translatable("cast.melmelix.pilot.no")));
        pilot.attend(p, 20 * 8);
    }

    /// Using the home helicopter: ask the nearby pilot, or leave directly.
    private static InteractionResult homeHeli(ServerPlayer p, SetVehicleEntity heli) {
        // Returns SUCCESS even when nothing happens, so the use is consumed and no other
        // interaction runs.
        if (!Helicarrier.isLevel(p.level()) || Cutscenes.isHeld(p)) return InteractionResult.SUCCESS;
        // Only a pilot within 10 blocks counts; farther away the helicopter acts without a menu.
        CastEntity pilot = HubCrew.nearest(p.serverLevel(), p.position(), CastRole.PILOT, 10);
        if (pilot != null) {
            askHome(p, pilot);
        } else if (GammaTrail.canFly(p)) {
            // No pilot nearby, but the Kolkata trip is open: board it.
            KolkataTrip.board(p, null);
        } else {
            // No pilot nearby: no menu, just home.
            p.displayClientMessage(Component.translatable(
                    "message.melmelix.initiative.heading_home")
                    .withStyle(ChatFormatting.AQUA), true);
            // Leaves with no confirmation, unlike the pilot's menu.
            HubArrival.home(p);
        }
        return InteractionResult.SUCCESS;
    }
}
