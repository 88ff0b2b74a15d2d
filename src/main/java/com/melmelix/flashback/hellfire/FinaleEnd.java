/*
 * Runs the last two acts of the Hellfire finale as tick-driven state machines on a shared
 * Finale.State. Each enter method sets up its scene once, and the matching tick method (defiance,
 * epilogue) is called every tick. The tick method increments s.fc first and fires beats on exact
 * frame numbers. In Defiance, s.sub picks the sub-stage, and show.step walks the dialogue whenever
 * show.ready() allows. The sub helper resets both counters on every sub-stage change, so frame
 * numbers inside a sub-stage count from its own start. Defiance ends in a fade whose callback
 * calls Beats.enter; the epilogue marks the player "hf.done" and finishes the show, after which
 * returned hands out the signed contract.
 */
package com.melmelix.flashback.hellfire;

import com.melmelix.bossfight.CutsceneSkip;
import com.melmelix.cinema.Fade;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.cinema.TitleCard;
import com.melmelix.flashback.hellfire.finale.FinaleRegistry;
import com.melmelix.flashback.hellfire.story.HfLuciferEntity;
import com.melmelix.flashback.hellfire.story.StoryRegistry;
import com.melmelix.rider.DevilsContractItem;
import com.melmelix.rider.lucifer.Lucifer;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/** The finale's last two acts: Defiance, and the Epilogue. */
final class FinaleEnd {
    private FinaleEnd() {
    }

    /**
     * Prepended to every dialogue and choice key passed to show.say and show.ask in Defiance.
     */
    private static final String FINALE_PREFIX = "fin.";

    /** Moves to another sub-stage and restarts the frame and step counters. */
    private static void sub(Hellfire.Show show, Finale.State s, int to) {
        // Zeroing fc means the next tick's increment makes it 1, so the frame tests in the new
        // sub-stage count from its own first tick. Resetting step, at and asking restarts the
        // dialogue sequence.
        s.sub = to;
        s.fc = 0;
        show.step = 0;
        show.at = show.clock;
        show.asking = false;
    }

    /** The contract prop: glinting paper with a dark red name. */
    private static ItemStack contract() {
        // Builds a new stack on each call, so the floating prop and the copy put in the player's
        // hand look the same but are separate items.
        ItemStack stack = new ItemStack(Items.PAPER);
        stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        stack.set(DataComponents.CUSTOM_NAME,
                Component.translatable("message.melmelix.hellfire.fin.contract").withStyle(ChatFormatting.DARK_RED));
        return stack;
    }

    // --- Defiance --------------------------------------------------------------------------

    /** Resets the rider state, carries the player to the plaza and floats the contract above it. */
    static void enterDefiance(Hellfire.Show show, ServerPlayer p, Finale.State s) {
        // The plaza position read here is also where the contract prop is spawned below, and
        // defiance measures the player's distance against it.
        show.setMood(p, 23);
        show.hold(Finale.plaza(show), 7);
        Finale.stage(show, s, 4, 0.0, 250.0, 5);
        HfRider.set(p, true, false);
        HfRider.look(p, 3);
        HfRider.chain(p, false);
        HfRider.unbike(p);
        p.stopRiding();
        Finale.calm(p);
        Finale.carry(show, p, 0.5, 65.0, 241.0, 0.0f, true);
        Vec3 plaza = Finale.plaza(show);
        ItemEntity item = new ItemEntity(show.level, plaza.x, plaza.y + 1.35, plaza.z, contract());
        // The prop can't be picked up, never despawns, doesn't fall and takes no damage. Taking it
        // is handled by the distance check in defiance instead, which discards this entity and
        // puts a new contract() stack in the hand.
        item.setNeverPickUp();
        item.setUnlimitedLifetime();
        item.setNoGravity(true);
        item.setDeltaMovement(Vec3.ZERO);
        item.setInvulnerable(true);
        // The kept entity is stored in s.prop so sub-stage 0 can discard it once the contract is
        // taken.
        s.prop = show.keep(show.spawn(item, plaza.add(0.0, 1.35, 0.0), 0.0f));
    }

    /**
     * Called once per tick. Sub-stage 0 waits for the player to take the contract, 1 is Lucifer's
     * two questions, 2 is the burn, and any higher value is the closing exchange and fade.
     */
    static void defiance(Hellfire.Show show, ServerPlayer p, Finale.State s) {
        s.fc++;
        Vec3 plaza = Finale.plaza(show);
        switch (s.sub) {
            case 0 -> {
                if (s.fc == 1) {
                    TitleCard.show(p, Component.translatable("message.melmelix.hellfire.fin.title.q5"),
                            Component.translatable("message.melmelix.hellfire.fin.title.q5_sub"), 90);
                    Finale.shot(p, true, Hellfire.look(plaza.add(7.0, 9.0, -14.0), plaza, 0),
                            Hellfire.look(plaza.add(3.0, 2.4, -5.0), plaza.add(0.0, 0.8, 0.0), 90));
                    Finale.sound(p, StoryRegistry.EERIE_WIND.get(), 0.6f, 1.0f);
                }
                if (s.fc == 96) {
                    Finale.endShot(p);
                    show.hint(p, "fin_take");
                }
                // A soul particle rises from the prop every 6 ticks for as long as sub-stage 0
                // lasts.
                if (s.fc % 6 == 0) {
                    show.particlesTo(p, ParticleTypes.SOUL, plaza.add(0.0, 1.4, 0.0), 1, 0.3, 0.2, 0.3);
                }
                // After the first hint at frame 96, the hint repeats whenever fc is a multiple of
                // 140, e.g. at 140, 280 and 420.
                if (s.fc > 96 && s.fc % 140 == 0) {
                    show.hint(p, "fin_take");
                }
                // Reaching the contract (or timing out) puts it in the player's hand.
                if (s.fc > 96 && (p.position().distanceToSqr(plaza) < 5.76 || s.fc > 1500)) {
                    if (s.prop != null) {
                        s.prop.discard();
                        s.prop = null;
                    }
                    p.setItemInHand(InteractionHand.MAIN_HAND, contract());
                    Finale.sound(p, SoundEvents.BOOK_PAGE_TURN, 1.0f, 0.7f);
                    Finale.sound(p, FinaleRegistry.SOULS.get(), 0.5f, 1.4f);
                    sub(show, s, 1);
                }
            }
            case 1 -> {
                // --- Lucifer's visit: he appears behind the player and asks twice.
                if (!show.ready()) {
                    return;
                }
                Vec3 dst = p.position();
                switch (show.step) {
                    case 0 -> show.next(30);
                    case 1 -> {
                        // Lucifer appears 5.5 blocks toward +z from the player, at plaza height
                        // rather than the player's height, with yaw 180.
                        Vec3 at = new Vec3(dst.x, plaza.y, dst.z + 5.5);
                        HfLuciferEntity f = Beats.lucifer(show, at, 180.0f, 0);
                        f.lookAt(p.getEyePosition());
                        Finale.face(p, at.add(0.0, 1.6, 0.0));
                        Finale.sound(p, StoryRegistry.STINGER.get(), 0.8f, 0.7f);
                        Finale.sound(p, StoryRegistry.FOREBODE.get(), 0.9f, 0.9f);
                        Vec3 head = at.add(0.0, 1.6, 0.0);
                        Finale.shot(p, false, Hellfire.look(dst.add(1.4, 1.5, -2.0), head, 0),
                                Hellfire.look(dst.add(1.0, 1.5, -1.2), head, 4000));
                        show.next(46);
                    }
                    case 2 -> {
                        show.luc.act(1);
                        show.say(p, show.luc, FINALE_PREFIX + "m.1");
                    }
                    case 3 -> {
                        show.luc.act(2);
                        show.ask(p, show.luc, FINALE_PREFIX + "m.2",
                                FINALE_PREFIX + "choice.no", FINALE_PREFIX + "choice.souls");
                    }
                    case 4 -> {
                        // Choice 1 gets an extra line before the second question.
                        if (show.choice == 1) {
                            show.say(p, show.luc, FINALE_PREFIX + "m.2b");
                        } else {
                            show.next(2);
                        }
                    }
                    case 5 -> show.ask(p, show.luc, FINALE_PREFIX + "m.3",
                            FINALE_PREFIX + "choice.notyours", FINALE_PREFIX + "choice.tonight");
                    case 6 -> {
                        show.luc.act(1);
                        Finale.endShot(p);
                        show.hint(p, "fin_burn");
                        // Leaves the dialogue and resets the counters, so sub-stage 2 starts at
                        // step 0 waiting for a sneak.
                        sub(show, s, 2);
                    }
                    default -> {
                    }
                }
            }
            case 2 -> {
                // --- Burning the contract: waits for a sneak, then the burn.  ----------------
                Vec3 dst = p.position();
                // The burn point sits 1.9 blocks above the feet and 0.7 blocks ahead along the
                // player's yaw, with pitch taken as 0, so it follows where the player faces.
                Vec3 hand = dst.add(0.0, 1.9, 0.0)
                        .add(Vec3.directionFromRotation(0.0f, p.getYRot()).scale(0.7));
                // Wait for the player to sneak, or time out.
                if (show.step == 0) {
                    if (s.fc % 100 == 60) {
                        show.hint(p, "fin_burn");
                    }
                    // A tap of sneak, a sneak held as registered by CutsceneSkip, or 700 ticks
                    // starts the burn. Zeroing fc here makes the next tick frame 1 of the burn
                    // timeline.
                    if (p.isShiftKeyDown() || CutsceneSkip.sneakHeld(p) || s.fc > 700) {
                        show.step = 1;
                        s.fc = 0;
                    }
                    return;
                }
                int f = s.fc;
                if (f == 1) {
                    // The ignition point is frozen in s.a, so the ash at frame 40 bursts where the
                    // fire was lit even if the player has turned since.
                    s.a = hand;
                    Finale.fx(p, 20, hand, null, 1.0f, 70, 3);
                    Finale.sound(p, StoryRegistry.RING_IGNITE.get(), 1.0f, 1.2f);
                    Vec3 head = dst.add(0.0, 1.7, 0.0);
                    Finale.shot(p, false, Hellfire.look(head.add(1.6, 0.2, 2.2), head.add(0.0, 0.2, 0.0), 0),
                            Hellfire.look(head.add(1.2, 0.3, 1.6), head.add(0.0, 0.3, 0.0), 60));
                }
                // Burn timeline: ignite at 1, ash at 40, the release burst and rising shot at 56,
                // a Lucifer act at 180 if he still exists, and sub-stage 3 at 286.
                if (f == 40) {
                    // The contract leaves the hand as ash.
                    p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                    show.level.sendParticles(p, ParticleTypes.ASH, true,
                            s.a.x, s.a.y, s.a.z, 60, 0.3, 0.3, 0.3, 0.02);
                    show.level.sendParticles(p, ParticleTypes.WHITE_ASH, true,
                            s.a.x, s.a.y, s.a.z, 40, 0.4, 0.4, 0.4, 0.02);
                }
                if (f == 56) {
                    Finale.fx(p, 12, dst, null, 3.4f, 300, 1);
                    Finale.fx(p, 16, new Vec3(dst.x, plaza.y, dst.z), null, 5.0f, 18, 1);
                    Finale.sound(p, FinaleRegistry.SOUL_FREE.get(), 1.2f, 1.0f);
                    Finale.sound(p, FinaleRegistry.REQUIEM.get(), 1.0f, 1.0f);
                    ScreenFx.flash(p, 0xE8F4FF, 14);
                    show.setMood(p, 26);
                    Finale.shot(p, false, Hellfire.look(dst.add(-6.0, 2.0, -9.0), dst.add(0.0, 3.0, 0.0), 0),
                            Hellfire.look(dst.add(-10.0, 9.0, -16.0), dst.add(0.0, 14.0, 0.0), 110),
                            Hellfire.look(dst.add(-13.0, 16.0, -22.0), dst.add(0.0, 34.0, 0.0), 110));
                }
                if (f == 180 && show.luc != null) {
                    show.luc.act(1);
                }
                if (f == 286) {
                    sub(show, s, 3);
                }
            }
            default -> {
                // --- The last exchange with Lucifer, then the fade.  --------------------------
                Vec3 dst = p.position();
                // The code below reads show.luc without a null check, so Lucifer is spawned again
                // if he is absent or has been removed.
                if (show.luc == null || show.luc.isRemoved()) {
                    Beats.lucifer(show, new Vec3(dst.x, plaza.y, dst.z + 5.5), 180.0f, 1);
                }
                // At step 0, once ready, Lucifer and the player are placed 4.4 blocks apart along
                // z on the same x. dst is re-read because Ch6.put has just moved the player.
                if (show.step == 0 && show.ready()) {
                    // Lucifer and the player face each other across the plaza.
                    show.luc.place(new Vec3(plaza.x + 2.5, plaza.y, plaza.z + 2.2), 180.0f);
                    Ch6.put(p, new Vec3(plaza.x + 2.5, plaza.y, plaza.z - 2.2), 0.0f, 0.0f);
                    dst = p.position();
                }
                Vec3 lp = show.luc.position();
                Vec3 lHead = lp.add(0.0, 1.6, 0.0);
                // Steps 0 to 3 are dialogue, run only when ready. Step 3 jumps to step 4 and
                // zeroes fc, so the scripted timeline below starts at f = 1.
                if (show.step < 4) {
                    if (!show.ready()) {
                        return;
                    }
                    switch (show.step) {
                        case 0 -> {
                            show.luc.lookAt(dst.add(0.0, 1.6, 0.0));
                            Finale.face(p, lHead);
                            Finale.shot(p, false, Hellfire.look(lHead.add(-1.4, 0.0, -2.6), lHead, 0),
                                    Hellfire.look(lHead.add(-1.0, 0.0, -2.0), lHead, 4000));
                            Finale.sound(p, StoryRegistry.STINGER.get(), 0.9f, 0.6f);
                            show.say(p, show.luc, FINALE_PREFIX + "m.4");
                        }
                        case 1 -> show.say(p, show.luc, FINALE_PREFIX + "m.5");
                        case 2 -> show.say(p, show.luc, FINALE_PREFIX + "m.6");
                        case 3 -> {
                            show.luc.act(2);
                            show.step = 4;
                            s.fc = 0;
                        }
                        default -> {
                        }
                    }
                    return;
                }
                int f = s.fc;
                // The yaw from the player toward Lucifer is passed to each HfCine.act call in the
                // timeline.
                float yaw = Finale.yawTo(dst, lp);
                // The player is held still for the scene.
                if (f < 260) {
                    p.setDeltaMovement(Vec3.ZERO);
                    // Slowness at amplifier 10 lasts 10 ticks and is re-added every tick until
                    // frame 260. The three false flags keep it non-ambient, without particles and
                    // without an icon.
                    p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 10, 10, false, false, false));
                }
                if (f == 1) {
                    Vec3 head = dst.add(0.0, 1.62, 0.0);
                    Finale.shot(p, false, Hellfire.look(dst.add(1.1, 0.75, 2.9), head, 0),
                            Hellfire.look(dst.add(0.75, 1.05, 1.9), head.add(0.0, 0.1, 0.0), 43));
                    HfCine.roll(p, -7.0f, 12, 30);
                    HfCine.act(p, 7, yaw, 6);
                    Finale.fx(p, 27, dst, null, 1.0f, 64, 3);
                    Finale.sound(p, FinaleRegistry.BH_ROAR.get(), 0.8f, 1.5f);
                    Finale.sound(p, StoryRegistry.RING_IGNITE.get(), 1.0f, 0.7f);
                    ScreenFx.shake(p, 60, 1.4f);
                }
                if (f == 44) {
                    HfRider.set(p, false, true);
                    Finale.sound(p, SoundEvents.FIRE_EXTINGUISH, 1.0f, 0.7f);
                    ScreenFx.flash(p, 0xFFFFFF, 6);
                    Vec3 head = dst.add(0.0, 1.6, 0.0);
                    Finale.shot(p, false, Hellfire.look(dst.add(-1.55, 1.5, 0.75), head, 0),
                            Hellfire.look(dst.add(-1.2, 1.45, 1.05), head.add(0.0, -0.05, 0.0), 46));
                    HfCine.act(p, 6, yaw, 14);
                }
                // Smoke rises every third frame from 45 through 147, after the frame-44
                // extinguish.
                if (f > 44 && f < 150 && f % 3 == 0) {
                    show.particlesTo(p, ParticleTypes.SMOKE, dst.add(0.0, 1.2, 0.0), 2, 0.25, 0.5, 0.25);
                }
                if (f == 90) {
                    ScreenFx.greyscale(p, true);
                    HfCine.act(p, 4, yaw, 12);
                    Finale.shot(p, false, Hellfire.look(lp.add(0.8, 2.3, 0.95), dst.add(0.0, 0.9, 0.0), 0),
                            Hellfire.look(lp.add(0.65, 2.2, 0.7), dst.add(0.0, 0.8, 0.0), 56));
                    Finale.sound(p, FinaleRegistry.HEART.get(), 1.0f, 0.9f);
                }
                if (f == 100) {
                    Finale.sound(p, FinaleRegistry.HEART.get(), 0.9f, 0.8f);
                    Finale.line(p, "entity.melmelix.hf_lucifer", "m.7");
                }
                if (f == 146) {
                    HfCine.act(p, 2, yaw, 16);
                    Finale.shot(p, false, Hellfire.look(dst.add(-1.4, 2.6, -2.4), dst.add(0.0, 0.3, 1.0), 0),
                            Hellfire.look(dst.add(-2.4, 6.0, -4.2), dst.add(0.0, 0.3, 1.2), 104));
                    Finale.sound(p, FinaleRegistry.HEART.get(), 0.7f, 0.7f);
                    p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 200, 0, false, false, false));
                }
                if (f == 190) {
                    Finale.sound(p, FinaleRegistry.HEART.get(), 0.5f, 0.6f);
                    // Setting fc to 191 makes the next tick 192, so this frame-190 branch and its
                    // fade can't fire twice. The fade callback resets the act, marks "hf.defied"
                    // and calls Beats.enter with 24.
                    s.fc = 191;
                    show.fade(p, 50, 40, 10, 0, target -> {
                        HfCine.act(target, 0, 0.0f, 1);
                        Hellfire.mark(target, "hf.defied");
                        Beats.enter(show, target, 24, true);
                    });
                }
            }
        }
    }

    // --- The Epilogue ----------------------------------------------------------------------

    /** Sets up the epilogue: rider state cleared, the player carried to the plaza and blinded. */
    static void enterEpilogue(Hellfire.Show show, ServerPlayer p, Finale.State s) {
        // The rider state is cleared and greyscale is turned off here.
        show.setMood(p, 27);
        HfRider.chain(p, false);
        HfRider.set(p, false, false);
        p.stopRiding();
        show.hold(Finale.plaza(show), 3);
        Finale.carry(show, p, 0.5, 65.0, 241.0, 0.0f, true);
        ScreenFx.greyscale(p, false);
        // Blindness for 600 ticks, with no particles or icon, covers the whole epilogue, which
        // finishes at frame 320.
        p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 600, 0, false, false, false));
    }

    static void epilogue(Hellfire.Show show, ServerPlayer p, Finale.State s) {
        s.fc++;
        int f = s.fc;
        if (f == 1) {
            // The fade's second timing value is 120 + 300 = 420 ticks. Blindness is re-added on
            // the first frame as well.
            Fade.fade(List.of(p), 0, 120 + 300, 40, 0, null);
            HfCine.act(p, 0, 0.0f, 1);
            p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 600, 0, false, false, false));
        }
        if (f == 30) {
            Finale.sound(p, HellfireRegistry.WHISPER.get(), 0.8f, 0.7f);
            Finale.line(p, "entity.melmelix.hf_lucifer", "m.8");
        }
        if (f == 130) {
            Finale.line(p, "entity.melmelix.hf_lucifer", "m.9");
        }
        if (f == 220) {
            TitleCard.show(p, Component.translatable("message.melmelix.hellfire.fin.title.end"),
                    Component.translatable("message.melmelix.hellfire.fin.title.end_sub"), 100);
            Finale.sound(p, FinaleRegistry.BELL.get(), 0.9f, 1.0f);
        }
        if (f == 320) {
            // Jumping fc to 321 makes the next call 322, so finishing, clearing the effects and
            // marking "hf.done" can't repeat if the tick runs again before the show stops.
            s.fc = 321;
            p.removeEffect(MobEffects.BLINDNESS);
            p.removeEffect(MobEffects.DARKNESS);
            Hellfire.mark(p, "hf.done");
            show.finish(p, true);
        }
    }

    /** On return, gives a player who finished the finale the signed contract if they lack one. */
    static void returned(ServerPlayer player) {
        // A null player or one without the finished mark gets nothing.
        if (player == null || !Hellfire.done(player)) {
            return; // Only players who finished the finale
        }
        try {
            // A contract is created only when the player lacks one; the message and title below
            // are sent either way.
            if (!Lucifer.hasContract(player)) {
                ItemStack decree = DevilsContractItem.signedBy(player);
                // Inventory add returns false when the stack can't be fully stored, and the decree
                // is then dropped at the player.
                if (!player.getInventory().add(decree)) {
                    player.drop(decree, false);
                }
            }
            player.sendSystemMessage(Component.translatable("message.melmelix.hellfire.fin.present")
                    .withStyle(ChatFormatting.GOLD));
            TitleCard.show(player,
                    Component.translatable("message.melmelix.hellfire.fin.title.complete"),
                    Component.translatable("message.melmelix.hellfire.fin.title.complete_sub"), 110);
        } catch (RuntimeException e) {
            // Warn rather than fail the caller.
            Hellfire.LOG.warn("Infinity Bound: the finale's return couldn't check the contract", e);
        }
    }
}
