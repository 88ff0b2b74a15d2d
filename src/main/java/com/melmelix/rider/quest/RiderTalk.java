/*
 * Runs the story talk on the road to Hellmaw: clicks on Outskirts folk and on the story Lucifer
 * become spoken lines, quest marks, armed trials and finally the signing, eruption and hand-off to
 * Hellfire. Talk picks a branch from the folk kind and the player's quest progress. When a branch
 * shows a menu, it stores that menu's id in MENU under the player, and the answer handlers remove
 * it before acting. Delayed steps go into DUE stamped with an absolute server tick, and the
 * post-tick handler runs them. INTRO holds intro progress, ERUPTING blocks a second eruption, and
 * logout and server stop clear all four collections.
 */
package com.melmelix.rider.quest;

import com.melmelix.cinema.Fade;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.flashback.hellfire.Hellfire;
import com.melmelix.npc.Dialogue;
import com.melmelix.quantum.realm.QuantumOutskirts;
import com.melmelix.quantum.realm.outskirts.OutskirtsBuild;
import com.melmelix.quantum.realm.outskirts.OutskirtsFolkEntity;
import com.melmelix.quantum.realm.outskirts.OutskirtsPlan;
import com.melmelix.quantum.realm.outskirts.OutskirtsPlans;
import com.melmelix.quantum.realm.outskirts.OutskirtsTrials;
import com.melmelix.rider.DevilsContractItem;
import com.melmelix.rider.FlameOnPayload;
import com.melmelix.rider.Rider;
import com.melmelix.rider.lucifer.Lucifer;
import com.melmelix.rider.lucifer.MephistoName;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Chapter 6 dialogue: the Outskirts folk on the road to Hellmaw, and Lucifer's offer of the contract.
 *
 * Pending lines are scheduled per player and run from the server tick.
 */
@EventBusSubscriber(modid = "melmelix")
public final class RiderTalk {

    /**
     * Prefix shared by every translation key built here: line("hooded.1") becomes
     * dialogue.melmelix.rq.hooded.1 and opt("sign") becomes dialogue.melmelix.rq.opt.sign.
     */
    private static final String K = "dialogue.melmelix.rq.";

    /**
     * Only static members; the class is never instantiated.
     */
    private RiderTalk() {}

    // Which line a pending menu answers to.
    private static final Map<UUID, String> MENU = new HashMap<>();
    /**
     * One delayed action: at is an absolute server tick count, not a delay, and player is looked
     * up again when the action runs so nothing runs for someone offline.
     */
    private record Due(int at, UUID player, Runnable run) {}

    /**
     * Unordered queue of pending actions; entries leave it when they run, when their player logs
     * out, or when the server stops.
     */
    private static final List<Due> DUE = new ArrayList<>();
    // How far each player is through Lucifer's intro.
    private static final Map<UUID, Integer> INTRO = new HashMap<>();
    // Players whose eruption is scheduled but has not yet reached the hand-off.
    private static final Set<UUID> ERUPTING = new HashSet<>();

    /**
     * Extra args fill the translation's placeholders, for example the x and z coordinates from xz.
     */
    static Component line(String key, Object... args) {
        return Component.translatable(K + key, args);
    }

    static Component opt(String key) {
        return Component.translatable(K + "opt." + key);
    }

    /**
     * Converts a relative delay into an absolute tick: at tick 1000 a delay of 70 gives at = 1070,
     * which runs on the first post-tick where the count is at least 1070; a delay of 0, as erupt's
     * first burst uses, runs on the next handled tick.
     */
    static void later(ServerPlayer p, int ticks, Runnable run) {
        DUE.add(new Due(p.server.getTickCount() + ticks, p.getUUID(), run));
    }

    /** The site's x and its z minus its radius, or 0, 0 if the site is unknown. */
    private static int[] xz(String site) {
        QuantumOutskirts.Site s = QuantumOutskirts.site(site);
        // Example: a site at x 120, z -40 with radius 16 gives {120, -56}; callers pass these
        // straight into translations, so an unknown site shows 0, 0 instead of failing.
        return s == null ? new int[]{0, 0} : new int[]{s.x(), s.z() - s.r()};
    }

    static {
        // Routes every folk talk and menu answer through this class; it is installed when the
        // class initializes, which calling init triggers.
        OutskirtsFolkEntity.script = new OutskirtsFolkEntity.Script() {
            @Override
            public void talk(OutskirtsFolkEntity who, ServerPlayer p) {
                RiderTalk.talk(who, p);
            }

            @Override
            public void choose(OutskirtsFolkEntity who, ServerPlayer p, int option) {
                RiderTalk.choose(who, p, option);
            }
        };
        // Lucifer's closing line once Hellfire hands the player back.
        try {
            // Wrapped so a Hellfire class that is missing or fails to link only logs a warning and
            // the folk script above stays installed.
            Hellfire.onReturned(RiderTalk::returned);
        } catch (RuntimeException | LinkageError e) {
            LogUtils.getLogger().warn("Hellfire return hook not set", e);
        }
    }

    /**
     * Empty on purpose: calling any static method forces the static initializer to run.
     */
    public static void init() {
        // The script is installed in the static block.
    }

    /**
     * After a 50 tick pause, Lucifer gives his closing line at his caldera point, but only if that
     * plan and point exist and the player is in a server level within 48 blocks horizontally.
     */
    static void returned(ServerPlayer p) {
        later(p, 50, () -> {
            OutskirtsPlan plan = OutskirtsPlans.of("caldera");
            int[] at = plan == null ? null : plan.point("lucifer");
            // Distance uses only x and z (at[0], at[2]); a player 30 and 40 blocks off on the two
            // axes is 50 away, so nothing happens.
            if (at == null || !(p.level() instanceof ServerLevel sl) || Math.hypot(p.getX() - at[0], p.getZ() - at[2]) > 48.0) {
                return;
            }
            StoryLuciferEntity luc = OutskirtsBuild.lucifer(sl, at);
            // Not there yet: raise him at his point.
            if (luc == null) {
                luc = OutskirtsBuild.raise(sl, at, p);
            }
            if (luc == null) {
                return;
            }
            // A final copy is needed because luc is reassigned above and lambdas need an
            // effectively final variable.
            StoryLuciferEntity l = luc;
            later(p, 36, () -> {
                l.getLookControl().setLookAt(p);
                Dialogue.say(p, l.to(p), line("lucifer.done"), 120);
            });
            // Both delays count from the same moment, so he leaves 130 ticks after the closing
            // line starts.
            later(p, 36 + 130, l::leave);
        });
    }

    /**
     * Clearing the pending menu first means an answer to an older menu can no longer be applied
     * once a new conversation starts.
     */
    static void talk(OutskirtsFolkEntity who, ServerPlayer p) {
        OutskirtsFolkEntity.Kind k = who.kind();
        MENU.remove(p.getUUID());
        switch (k) {
            case BARKEEPER -> barkeeper(who, p);
            case HOODED -> hooded(who, p);
            // Arguments are the key prefix, the quest step, the trial site and the site the
            // speaker points to once the step is done.
            case PIT_BOSS -> boss(who, p, "pitboss", "rq.s1", "brokenspur", "redgulch");
            case GULCH_WARDEN -> warden(who, p);
            case PYRE_KEEPER -> boss(who, p, "keeper", "rq.s3", "pyres_rest", "hellmaw");
            // nextInt(6) gives 0 to 5, so one of outlaw.1 to outlaw.6 is said.
            case OUTLAW -> Dialogue.say(p, who, line("outlaw." + (1 + who.getRandom().nextInt(6))), 70);
            default -> {}
        }
    }

    /**
     * The pending id is removed before branching, so each menu is answered at most once; branches
     * that continue the talk put a new id back. Option 0 is the first entry of the shown list, and
     * with no pending menu nothing happens.
     */
    static void choose(OutskirtsFolkEntity who, ServerPlayer p, int option) {
        String m = MENU.remove(p.getUUID());
        if (m == null) {
            return;
        }
        switch (m) {
            case "bar.greet" -> {
                if (option == 0) {
                    MENU.put(p.getUUID(), "bar.everyone");
                    Dialogue.show(p, who, line("barkeeper.everyone"), List.of(opt("insist"), opt("pour")));
                } else {
                    Dialogue.say(p, who, line("barkeeper.later"), 60);
                }
            }
            case "bar.everyone" -> {
                if (option == 0) {
                    RiderQuest.mark(p, "rq.bar");
                    Dialogue.say(p, who, line("barkeeper.shrug"), 90);
                    // Seventy ticks after the barkeeper shrugs, the first hooded folk in a box
                    // grown 16 blocks around the player opens the next menu; if none is found,
                    // rq.bar stays marked and the talk ends there.
                    later(p, 70, () -> {
                        OutskirtsFolkEntity h = near(p, OutskirtsFolkEntity.Kind.HOODED, 16);
                        if (h != null) {
                            h.getLookControl().setLookAt(p);
                            h.gesture();
                            MENU.put(p.getUUID(), "hooded.1");
                            Dialogue.show(p, h, line("hooded.1"), List.of(opt("tell"), opt("who")));
                        }
                    });
                } else {
                    Dialogue.say(p, who, line("barkeeper.pour"), 90);
                    p.level().playSound(null, who.blockPosition(), SoundEvents.BOTTLE_FILL, SoundSource.NEUTRAL, 0.8f, 1f);
                }
            }
            case "hooded.1" -> {
                MENU.put(p.getUUID(), "hooded.2");
                Dialogue.show(p, who, line(option == 0 ? "hooded.2" : "hooded.who"),
                        option == 0 ? List.of(opt("where"), opt("catch")) : List.of(opt("tell")));
                // The second option shows the who-line with only tell, so hooded.1 is restored and
                // that lone option 0 then advances to hooded.2.
                if (option != 0) {
                    MENU.put(p.getUUID(), "hooded.1");
                }
            }
            // In both menus option 0 is where, which gives the lead; option 1 in hooded.2 leads on
            // to the catch menu, while option 1 in hooded.catch (leave) just ends the talk.
            case "hooded.2", "hooded.catch" -> {
                if (option == 0) {
                    giveLead(who, p);
                } else if (m.equals("hooded.2")) {
                    MENU.put(p.getUUID(), "hooded.catch");
                    Dialogue.show(p, who, line("hooded.catch"), List.of(opt("where"), opt("leave")));
                }
            }
            case "pitboss.greet", "keeper.greet" -> {
                // Takes the text before the first dot, so pitboss.greet gives pitboss; both bosses
                // share these branches through that prefix.
                String b = m.substring(0, m.indexOf('.'));
                if (option == 0) {
                    MENU.put(p.getUUID(), b + ".prove");
                    Dialogue.show(p, who, line(b + ".prove"), List.of(opt("fight"), opt("later")));
                } else {
                    Dialogue.say(p, who, line(b + ".later"), 70);
                }
            }
            case "pitboss.prove", "keeper.prove" -> {
                String b = m.substring(0, m.indexOf('.'));
                if (option == 0) {
                    // Only pitboss and keeper reach this branch, so every other prefix maps to
                    // pyres_rest.
                    OutskirtsTrials.arm(p, b.equals("pitboss") ? "brokenspur" : "pyres_rest");
                    Dialogue.say(p, who, line(b + ".go"), 120);
                } else {
                    Dialogue.say(p, who, line(b + ".later"), 70);
                }
            }
            default -> {}
        }
    }

    private static void barkeeper(OutskirtsFolkEntity who, ServerPlayer p) {
        // Three states: on the step opens the greet menu, past it gives an after-line that changes
        // once the contract is signed, before it picks one of three idle lines.
        if (RiderQuest.current(p, "rq.bar")) {
            MENU.put(p.getUUID(), "bar.greet");
            Dialogue.show(p, who, line("barkeeper.greet"), List.of(opt("stuck"), opt("nothing")));
        } else if (RiderQuest.has(p, "rq.bar")) {
            Dialogue.say(p, who, line(RiderQuest.has(p, "rq.signed") ? "barkeeper.after_signed" : "barkeeper.after"), 100);
        } else {
            Dialogue.say(p, who, line("barkeeper.idle." + (1 + who.getRandom().nextInt(3))), 90);
        }
    }

    private static void hooded(OutskirtsFolkEntity who, ServerPlayer p) {
        if (RiderQuest.current(p, "rq.hooded")) {
            MENU.put(p.getUUID(), "hooded.1");
            Dialogue.show(p, who, line("hooded.1"), List.of(opt("tell"), opt("who")));
        } else if (RiderQuest.has(p, "rq.hooded")) {
            // After the lead, the hooded folk repeats the brokenspur coordinates.
            int[] c = xz("brokenspur");
            Dialogue.say(p, who, line("hooded.after", c[0], c[1]), 120);
        } else {
            Dialogue.say(p, who, line("hooded.silent"), 60);
        }
    }

    /**
     * rq.hooded is marked before anything is said; the follow-up line runs 200 ticks later and
     * only if the speaker is alive and under 24 blocks away (squared distance below 576).
     */
    private static void giveLead(OutskirtsFolkEntity who, ServerPlayer p) {
        int[] c = xz("brokenspur");
        RiderQuest.mark(p, "rq.hooded");
        Dialogue.say(p, who, line("hooded.3", c[0], c[1]), 200);
        later(p, 200, () -> {
            if (who.isAlive() && who.distanceToSqr(p) < 24 * 24) {
                Dialogue.say(p, who, line("hooded.4"), 90);
            }
        });
        // false sends the lead to chat instead of the action bar, so the coordinates stay
        // readable.
        p.displayClientMessage(Component.translatable("message.melmelix.rq.lead", c[0], c[1]).withStyle(ChatFormatting.GOLD), false);
    }

    /**
     * The checks run in order: step done gives the next site, not on the step gives the idle line,
     * a running trial at the site gives fighting, a trial already armed for this player repeats
     * go, and only otherwise the greet menu opens.
     */
    private static void boss(
            OutskirtsFolkEntity who, ServerPlayer p, String b, String step, String site, String next) {
        if (RiderQuest.has(p, step)) {
            int[] c = xz(next);
            Dialogue.say(p, who, line(b + ".lead", c[0], c[1]), 160);
        } else if (!RiderQuest.current(p, step)) {
            Dialogue.say(p, who, line(b + ".idle"), 80);
        } else if (OutskirtsTrials.active(site)) {
            Dialogue.say(p, who, line(b + ".fighting"), 70);
        } else if (OutskirtsTrials.armed(p, site)) {
            Dialogue.say(p, who, line(b + ".go"), 100);
        } else {
            MENU.put(p.getUUID(), b + ".greet");
            // The first option is demon for the pit boss and road for the keeper.
            Dialogue.show(p, who, line(b + ".greet"), List.of(opt(b.equals("pitboss") ? "demon" : "road"), opt("later")));
        }
    }

    private static void warden(OutskirtsFolkEntity who, ServerPlayer p) {
        // The warden opens no menu; once rq.s2 is held he points to pyres_rest.
        if (RiderQuest.has(p, "rq.s2")) {
            int[] c = xz("pyres_rest");
            Dialogue.say(p, who, line("warden.lead", c[0], c[1]), 160);
        } else if (RiderQuest.current(p, "rq.s2")) {
            Dialogue.say(p, who, line("warden.wait"), 110);
        } else {
            Dialogue.say(p, who, line("warden.idle"), 80);
        }
    }

    /** A site's trial has been won; its keeper points the player at the next site. */
    public static void trialWon(ServerPlayer p, String site) {
        // Three parallel switches map the site to its speaker prefix, next site and speaker name.
        // Example: redgulch gives warden.won with the pyres_rest coordinates, spoken as
        // gulch_warden.
        String who = switch (site) {
            case "brokenspur" -> "pitboss";
            case "redgulch" -> "warden";
            case "pyres_rest" -> "keeper";
            default -> null;
        };
        String next = switch (site) {
            case "brokenspur" -> "redgulch";
            case "redgulch" -> "pyres_rest";
            case "pyres_rest" -> "hellmaw";
            default -> null;
        };
        // who is null for hellmaw and unknown sites, so the default speaker below is only reached
        // for pyres_rest; an unknown site other than hellmaw does nothing.
        if (who != null) {
            int[] c = xz(next);
            String speaker = switch (site) {
                case "brokenspur" -> "pit_boss";
                case "redgulch" -> "gulch_warden";
                default -> "pyre_keeper";
            };
            // Spoken by name rather than by an entity, so it works wherever the player is when the
            // trial ends.
            Dialogue.line(p, Component.translatable("entity.melmelix." + speaker),
                    line(who + ".won", c[0], c[1]), 220);
            p.displayClientMessage(Component.translatable("message.melmelix.rq.lead", c[0], c[1]).withStyle(ChatFormatting.GOLD), false);
        } else if (site.equals("hellmaw")) {
            Dialogue.line(p, MephistoName.of(p), line("lucifer.voice.street"), 140);
        }
    }

    public static void ambush(ServerPlayer p) {
        Dialogue.line(p, Component.translatable("entity.melmelix.realm_outlaw"), line("ambush.shout"), 80);
    }

    public static void runStart(ServerPlayer p) {
        Dialogue.line(p, Component.translatable("entity.melmelix.gulch_warden"), line("warden.run"), 120);
    }

    /** Mephisto's voice as the Hellmaw gate opens. */
    static void hellGate(ServerPlayer p) {
        Dialogue.line(p, MephistoName.of(p), line("lucifer.voice.gate"), 120);
        p.playNotifySound(SoundEvents.AMBIENT_SOUL_SAND_VALLEY_MOOD.value(), SoundSource.AMBIENT, 1.0f, 0.6f);
    }

    /** The first folk of the given kind within r of the player, or null. */
    static OutskirtsFolkEntity near(ServerPlayer p, OutskirtsFolkEntity.Kind kind, double r) {
        // Returns the first match in the order the level lists them, not the nearest one.
        for (OutskirtsFolkEntity e : p.level().getEntitiesOfClass(
                OutskirtsFolkEntity.class, p.getBoundingBox().inflate(r))) {
            if (e.kind() == kind) {
                return e;
            }
        }
        return null;
    }

    public static void luciferIntro(StoryLuciferEntity luc, ServerPlayer p) {
        // Progress 0 means the intro has started but no line has been said; the first line follows
        // 46 ticks later.
        INTRO.put(p.getUUID(), 0);
        later(p, 46, () -> introStep(luc, p, 1));
    }

    private static void introStep(StoryLuciferEntity luc, ServerPlayer p, int n) {
        Integer at = INTRO.get(p.getUUID());
        // at >= n drops a step that was already reached, so a timer left over after a skip does
        // nothing. Trace: at 1, a skip runs step 2 and schedules 3, then the old timer's step 2
        // sees at = 2 and returns. The chain also stops if Lucifer dies or the player is over 40
        // blocks away.
        if (at == null || at >= n || !luc.isAlive() || luc.distanceToSqr(p) > 40 * 40) {
            return;
        }
        INTRO.put(p.getUUID(), n);
        luc.getLookControl().setLookAt(p);
        // Lines lucifer.1 and lucifer.2 are spoken 130 ticks apart; step 3 opens the offer menu.
        if (n < 3) {
            Dialogue.say(p, luc.to(p), line("lucifer." + n), 130);
            later(p, 130, () -> introStep(luc, p, n + 1));
        } else {
            offer(luc, p, "lucifer.3");
        }
    }

    private static void offer(StoryLuciferEntity luc, ServerPlayer p, String key) {
        // Ending the intro here lets later clicks reach the branches in lucifer, and rq.offer
        // makes them reopen the menu with lucifer.again.
        INTRO.remove(p.getUUID());
        RiderQuest.mark(p, "rq.offer");
        MENU.put(p.getUUID(), "lucifer.offer");
        Dialogue.show(p, luc.to(p), line(key), List.of(opt("sign"), opt("refuse")));
    }

    static void lucifer(StoryLuciferEntity luc, ServerPlayer p) {
        // Clicks during the intro are ignored so the timed steps aren't restarted.
        if (INTRO.containsKey(p.getUUID())) {
            return; // the intro is already running
        }
        if (RiderQuest.has(p, "rq.signed")) {
            if (!hellfireDone(p)) {
                Dialogue.say(p, luc.to(p), line("lucifer.begun"), 90);
                // add returns false if an eruption is already scheduled, so repeated clicks
                // schedule only one.
                if (ERUPTING.add(p.getUUID())) {
                    later(p, 60, () -> erupt(luc, p));
                }
            } else {
                Dialogue.say(p, luc.to(p), line("lucifer.done"), 100);
            }
        } else if (RiderQuest.has(p, "rq.offer")) {
            offer(luc, p, "lucifer.again");
        } else if (RiderQuest.reached(p, "rq.offer") || RiderQuest.has(p, "rq.lucifer")) {
            luciferIntro(luc, p);
        } else {
            Dialogue.say(p, luc.to(p), line("lucifer.not_yet"), 90);
        }
    }

    static void luciferChoose(StoryLuciferEntity luc, ServerPlayer p, int option) {
        // The literal goes first so a missing menu, where remove returns null, simply ends the
        // call. A refusal leaves rq.offer marked, so the next click reopens the offer.
        if (!"lucifer.offer".equals(MENU.remove(p.getUUID()))) {
            return;
        }
        if (option == 0) {
            sign(luc, p);
        } else {
            Dialogue.say(p, luc.to(p), line("lucifer.refuse"), 140);
        }
    }

    static void luciferSkip(StoryLuciferEntity luc, ServerPlayer p) {
        Integer at = INTRO.get(p.getUUID());
        if (at != null && at >= 1 && at < 3) {
            introStep(luc, p, at + 1);
        }
    }

    /** The burn, the contract, then the eruption. */
    private static void sign(StoryLuciferEntity luc, ServerPlayer p) {
        ServerLevel sl = p.serverLevel();
        // The 2 damage is only dealt above 2 health, so it never kills: 2.5 drops to 0.5 and
        // exactly 2 takes nothing.
        if (!p.isCreative() && p.getHealth() > 2.0f) {
            p.hurt(sl.damageSources().magic(), 2.0f);
        }
        sl.playSound(null, p.getX(), p.getEyeY(), p.getZ(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 1.0f, 0.6f);
        sl.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, p.getX(), p.getEyeY() - 0.4, p.getZ(), 16, 0.2, 0.2, 0.2, 0.02);
        sl.sendParticles(ParticleTypes.DAMAGE_INDICATOR, p.getX(), p.getEyeY() - 0.5, p.getZ(), 3, 0.1, 0.1, 0.1, 0);

        if (!Lucifer.hasContract(p)) {
            ItemStack contract = DevilsContractItem.signedBy(p);
            // With a full inventory, the contract is dropped into the world at the player instead.
            if (!p.getInventory().add(contract)) {
                p.drop(contract, false);
            }
        }
        // Empty his hand.
        luc.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        // true shows the message on the action bar.
        p.displayClientMessage(Component.translatable("message.melmelix.rider.signed")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);

        RiderQuest.mark(p, "rq.signed");
        Dialogue.sayUnskippable(p, luc.to(p), line("lucifer.sign"));
        // Marked before the 70 tick wait so a click on Lucifer in that window finds the eruption
        // already scheduled.
        ERUPTING.add(p.getUUID());
        later(p, 70, () -> erupt(luc, p));
    }

    /**
     * The flame, the flash and the white fade, after which the player is handed to {@link Hellfire}.
     */
    static void erupt(StoryLuciferEntity luc, ServerPlayer p) {
        // Timeline from the call: flame payload, shake and three sounds at once, six bursts at
        // ticks 0 to 30, a flash at 34, and the white fade from 44, whose end callback hands the
        // player to Hellfire.
        if (p.hasDisconnected()) {
            return;
        }
        ServerLevel sl = p.serverLevel();
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(p,
                new FlameOnPayload(p.getUUID(), true, true));
        ScreenFx.shake(p, 60, 0.5f);
        sl.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 1.5f, 0.5f);
        sl.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.2f, 0.4f);
        sl.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.WITHER_SPAWN, SoundSource.PLAYERS, 0.6f, 1.4f);
        for (int i = 0; i < 6; i++) {
            // k grows the burst: flame speed goes from 0.08 to 0.18 and the sound pitch from 0.5
            // to 1.0 at k = 5.
            int k = i;
            later(p, i * 6, () -> {
                if (p.hasDisconnected()) {
                    return;
                }
                sl.sendParticles(ParticleTypes.FLAME, p.getX(), p.getY() + 1.0, p.getZ(), 60, 0.4, 0.9, 0.4, 0.08 + k * 0.02);
                sl.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, p.getX(), p.getY() + 1.6, p.getZ(), 12, 0.3, 0.3, 0.3, 0.05);
                sl.sendParticles(ParticleTypes.LAVA, p.getX(), p.getY() + 1.0, p.getZ(), 6, 0.4, 0.4, 0.4, 0);
                sl.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.FIRE_AMBIENT, SoundSource.PLAYERS, 1.5f, 0.5f + k * 0.1f);
            });
        }

        later(p, 34, () -> ScreenFx.flash(p, 0xFF7A2A, 16));

        // At the white hold the flame is turned back to its normal state and Hellfire begins.
        later(p, 44, () -> Fade.fade(List.of(p), 26, 30, 30, 0xFFFFFF, () -> {
            // The payload restores the player's real flame state, and ERUPTING is cleared before
            // the disconnect check so the entry is dropped even when the hand-off is skipped.
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(p,
                    new FlameOnPayload(p.getUUID(), Rider.isFlameOn(p), false));
            ERUPTING.remove(p.getUUID());
            if (p.hasDisconnected()) {
                return;
            }
            hellfireBegin(p);
        }));
    }

    /** Starts Hellfire, logging instead of throwing if it fails. */
    static boolean hellfireBegin(ServerPlayer p) {
        // Any runtime or linkage failure is logged and reported as false; erupt does not use the
        // result.
        try {
            return Hellfire.begin(p);
        } catch (RuntimeException | LinkageError e) {
            LogUtils.getLogger().warn("Hellfire hand-off failed", e);
            return false;
        }
    }

    /** Whether Hellfire is done for the player; false if it cannot be asked. */
    static boolean hellfireDone(ServerPlayer p) {
        try {
            // A failure counts as not done, so lucifer takes the begun branch and may schedule
            // another eruption.
            return Hellfire.done(p);
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (DUE.isEmpty()) {
            return;
        }
        int now = event.getServer().getTickCount();
        // Due entries are collected first and run afterward because actions call later, which adds
        // to DUE, and changing the list inside removeIf would fail; actions added here wait for a
        // later tick.
        List<Due> run = new ArrayList<>();
        DUE.removeIf(due -> {
            if (due.at <= now) {
                run.add(due);
                return true;
            }
            return false;
        });
        for (Due d : run) {
            ServerPlayer p = event.getServer().getPlayerList().getPlayer(d.player);
            if (p == null) {
                // The entry is already removed, so its action is dropped for good.
                continue; // a line said to nobody isn't said twice when they come back
            }
            try {
                d.run.run();
            } catch (RuntimeException e) {
                // Each action is caught on its own so one failure does not stop the rest of this
                // tick's actions.
                LogUtils.getLogger().warn("Chapter 6 line failed", e);
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Clearing everything for this player means a player who returns starts again: an
        // interrupted intro restarts on the next click, and a signed player without Hellfire done
        // gets the begun line and a new eruption.
        UUID id = event.getEntity().getUUID();
        MENU.remove(id);
        INTRO.remove(id);
        ERUPTING.remove(id);
        DUE.removeIf(d -> d.player.equals(id));
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // Static fields outlive a stopped server in the same process, so they are emptied before
        // another world starts.
        MENU.clear();
        INTRO.clear();
        ERUPTING.clear();
        DUE.clear();
    }
}
