/*
 * Registers dialogue for each HQ cast role with CastDialogues when the server is about to start.
 * Ambient families are registered by translation-key prefix and line count. Three roles get code
 * handlers instead. The receptionist shows three options through CastTalk.ask, and its choose
 * method answers the one picked. The tinkerer and the adjudicator each pick a random numbered
 * exchange and play it straight away. Every line is a translation key, so the numbers chosen here
 * decide which keys are looked up.
 */
package com.melmelix.bureau.interior;

import com.melmelix.cast.CastDialogues;
import com.melmelix.cast.CastEntity;
import com.melmelix.cast.CastRole;
import com.melmelix.cast.CastTalk;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

/**
 * Dialogue for the HQ cast: ambient lines for the staff roles, and handlers for the
 * receptionist, the tinkerer and the adjudicator.
 */
@EventBusSubscriber(modid = "melmelix")
public final class HqTalk {
    private HqTalk() {}

    // Line counts per family.
    static final int ANALYST = 14, CLERK = 8, SUPERVISOR = 8, WARDEN = 10, ATTENDANT = 6,
        ARCHIVIST = 6, STRAY = 12;
    static final int TINKER = 5, ASSISTANT = 4, ADJUDICATOR = 4;

    @SubscribeEvent
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        // Ambient lines.
        CastDialogues.registerAmbient(CastRole.HQ_ANALYST, "hq_analyst", ANALYST);
        // The female analyst role uses the same "hq_analyst" prefix and count as HQ_ANALYST, so
        // both roles draw from one set of lines.
        CastDialogues.registerAmbient(CastRole.HQ_ANALYST_F, "hq_analyst", ANALYST);
        CastDialogues.registerAmbient(CastRole.HQ_CLERK, "hq_clerk", CLERK);
        CastDialogues.registerAmbient(CastRole.HQ_SUPERVISOR, "hq_supervisor", SUPERVISOR);
        CastDialogues.registerAmbient(CastRole.HQ_WARDEN, "hq_warden", WARDEN);
        CastDialogues.registerAmbient(CastRole.HQ_ATTENDANT, "hq_attendant", ATTENDANT);
        CastDialogues.registerAmbient(CastRole.HQ_ARCHIVIST, "hq_archivist", ARCHIVIST);
        CastDialogues.registerAmbient(CastRole.HQ_STRAY, "hq_stray", STRAY);

        // The roles with their own handlers.
        CastDialogues.register(CastRole.HQ_RECEPTIONIST, new Receptionist());
        // These two roles have no option menu, so they are registered as method references that
        // take the player and the speaker.
        CastDialogues.register(CastRole.HQ_TINKERER, HqTalk::tinkerer);
        CastDialogues.register(CastRole.HQ_ADJUDICATOR, HqTalk::adjudicator);
    }

    // -------- The Receptionist --------

    static final class Receptionist implements CastDialogues.Handler {
        @Override
        public void open(ServerPlayer p, CastEntity who) {
            List<CastTalk.Line> lines = List.of(
                CastTalk.Line.key("hq.talk.reception.hello"));
            // The options are listed in the order where, floors, number. choose's switch relies on
            // that order, with 0, 1 and anything else.
            CastTalk.ask(p, who, lines, Component.translatable("hq.talk.reception.ask"), List.of(
                Component.translatable("hq.talk.reception.opt.where"),
                Component.translatable("hq.talk.reception.opt.floors"),
                Component.translatable("hq.talk.reception.opt.number")));
        }

        @Override
        public void choose(ServerPlayer p, CastEntity who, int option) {
            List<CastTalk.Line> lines = new ArrayList<>();
            // Any option other than 0 or 1, including values outside the menu, falls through to
            // the ticket-number answer.
            switch (option) {
                case 0 -> {
                    lines.add(CastTalk.Line.key("hq.talk.reception.where.1"));
                    lines.add(CastTalk.Line.key("hq.talk.reception.where.2"));
                    lines.add(CastTalk.Line.key("hq.talk.reception.where.3"));
                }
                case 1 -> {
                    lines.add(CastTalk.Line.key("hq.talk.reception.floors.1"));
                    lines.add(CastTalk.Line.key("hq.talk.reception.floors.2"));
                    lines.add(CastTalk.Line.key("hq.talk.reception.floors.3"));
                }
                default -> {
                    // The player's number is 400..9399 and the one being served is 17..96. The
                    // smallest possible number, 400, is still above the largest served, 96, so the
                    // player is always far back in the queue.
                    int mine = 400 + p.getRandom().nextInt(9000);
                    int serving = 17 + p.getRandom().nextInt(80);
                    lines.add(CastTalk.Line.key("hq.talk.reception.number.1", mine));
                    lines.add(CastTalk.Line.key("hq.talk.reception.number.2", serving));
                }
            }
            CastTalk.play(p, who, lines, null);
        }
    }

    // -------- The Tinkerer and, as variant 1, the assistant --------

    static void tinkerer(ServerPlayer p, CastEntity who) {
        List<CastTalk.Line> lines = new ArrayList<>();
        // Variant 1 says a single line, hq.talk.assistant.1 to .4. Every other variant picks n
        // from 1..5 and plays the .a and .b keys of that n, so both lines come from the same
        // exchange.
        if (who.variant() == 1) { // the assistant
            lines.add(CastTalk.Line.key("hq.talk.assistant." + (1 + p.getRandom().nextInt(4))));
        } else {
            int n = 1 + p.getRandom().nextInt(5);
            lines.add(CastTalk.Line.key("hq.talk.tinker." + n + ".a"));
            lines.add(CastTalk.Line.key("hq.talk.tinker." + n + ".b"));
        }
        CastTalk.play(p, who, lines, null);
    }

    // -------- The Adjudicator --------

    static void adjudicator(ServerPlayer p, CastEntity who) {
        // n runs from 1 to 4, and both halves use the same n, so the .a line and the .b line
        // belong to one exchange.
        int n = 1 + p.getRandom().nextInt(4);
        CastTalk.play(p, who, List.of(
            CastTalk.Line.key("hq.talk.adjudicator." + n + ".a"),
            CastTalk.Line.key("hq.talk.adjudicator." + n + ".b")), null);
    }
}
