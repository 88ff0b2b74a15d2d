/*
 * Registers the workshop arm's bench set once, turning ArmKit's parts into build steps. It assigns
 * named parts and groups to placement steps, derives step heights from part tops and horizontal
 * positions from the kit's placement constants, and builds a BenchSet with steps listed as shell,
 * weld, frame, screw, wire, solder, turret, hammer, arm, screw, tool. Visibility, availability and
 * the gate all consult ArmResearch, and the gate consumes a blueprint the first time a player
 * builds.
 */
package com.melmelix.ironman.workshop.arms;

import com.melmelix.ironman.bench.BenchSet;
import com.melmelix.ironman.bench.BenchStep;
import com.melmelix.ironman.lab.computer.LabComputerRegistry;
import com.melmelix.ironman.workshop.Workshop;
import com.melmelix.ironman.workshop.cm.BenchKit;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class ArmSet {
    /**
     * The set's id.
     */
    public static final String ID = "ra:workshop_arm";

    private ArmSet() {
    }

    private static ItemStack stack(Item item) {
        return new ItemStack(item);
    }

    private static ItemStack stackOf(Item item, int n) {
        return new ItemStack(item, n);
    }

    private static Item titanium() {
        return LabComputerRegistry.TITANIUM_INGOT.get();
    }

    private static Item chip() {
        return LabComputerRegistry.ELECTRONIC_CHIP.get();
    }

    /**
     * The materials the set consumes.
     */
    public static List<ItemStack> cost() {
        return List.of(
                stackOf(Items.IRON_INGOT, 6),
                stackOf(titanium(), 4),
                stackOf(chip(), 3),
                stackOf(Workshop.COPPER_WIRING.get(), 4),
                stackOf(Items.GOLD_INGOT, 2),
                stack(Items.PISTON));
    }

    /**
     * The registered flag, read and set under the class lock, makes repeat calls return at once;
     * reading ArmKit.KIT also runs ArmKit's static block, so every part named below exists before
     * it is slotted.
     */
    static synchronized void register() {
        if (registered)
            return;
        registered = true;

        BenchKit k = ArmKit.KIT;

        // Same placement numbers as the kit, so step positions line up with the model.
        final float sc = ArmKit.SCALE;
        final float hx = ArmKit.HX;
        final float hz = ArmKit.HZ;

        // Slot names must match the part or group names given in ArmKit; "ram" and "fore" are
        // group names that pull in both of their parts.
        BenchStep shell = BenchStep.place("shell");
        k.slot(shell, "base");
        k.slot(shell, "walls");
        k.slot(shell, "shaft");

        BenchStep frame = BenchStep.place("frame");
        k.slot(frame, "posts");
        k.slot(frame, "deck");
        k.slot(frame, "panel");
        k.slot(frame, "chute");
        BenchStep turret = BenchStep.place("turret");
        k.slot(turret, "column");
        k.slot(turret, "turret");
        k.slot(turret, "flap");

        BenchStep arm = BenchStep.place("arm");
        k.slot(arm, "ram");
        k.slot(arm, "upper");
        k.slot(arm, "fore");
        k.slot(arm, "wrist");

        // The tool step seats the gripper.
        BenchStep tool = BenchStep.insert("tool").height(k.get("gripper").y0());
        k.seat(tool, "gripper", 4.5, 0.0);

        // Step heights and offsets in world units.
        float wallTop = k.get("walls").top();
        float postTop = k.get("posts").top();
        float deckTop = k.get("deck").top();
        float chuteTop = k.get("chute").top();
        // Two kit units above the deck, scaled: deckTop + 0.68.
        float ringTop = deckTop + 2 * sc;
        // The joints step screws at this height at ELBOW_X, about -9.1 + 4.284 × 0.866 ≈ -5.39,
        // and at hz ± 0.5.
        float elbowTop = k.get("upper").top();
        // Kit distances scaled by 0.34: w ≈ 1.955, post ≈ 2.21, bar ≈ 2.04, ring ≈ 1.564; the weld
        // traces a closed square of half side w around (hx, hz), repeating its first corner, so x
        // runs about -11.06 to -7.15 and z about -4.16 to -0.25.
        float w = 5.75F * sc;
        float post = 6.5F * sc;
        float bar = 6.0F * sc;
        float ring = 4.6F * sc;

        // Icon and result are suppliers, so ARM_ITEM is read only when needed. A researched player
        // always sees the set, but it is available only if they already know the recipe or carry a
        // blueprint; otherwise it shows as locked with the hint.
        BenchSet.builder(ID)
                .group("workshop")
                .icon(() -> stack(ArmRegistry.ARM_ITEM.get()))
                .benches(2)
                .cost((p, ctx) -> cost())
                .available((p, host) -> ArmResearch.researched(p) &&
                        (ArmResearch.knows(p) || ArmResearch.carries(p)))
                .showLocked((p, host) -> ArmResearch.researched(p))
                .lockHint("bench.melmelix.r269.locked.workshop_arm")
                .gate((p, level, pos) -> {
                    // Returning a Component refuses the build with that message; returning null
                    // lets it go ahead. Research is checked before the blueprint, so an
                    // unresearched player never loses one.
                    if (!ArmResearch.researched(p))
                        return Component.translatable("message.melmelix.workshop_arm.needs_research")
                                .withStyle(ChatFormatting.YELLOW);
                    if (!ArmResearch.knows(p)) {
                        // A blueprint is consumed only on a player's first build; once learn sets
                        // the mark, later builds skip this branch and keep their blueprints.
                        if (!ArmResearch.takeBlueprint(p)) {
                            return Component.translatable("message.melmelix.workshop_arm.needs_blueprint")
                                    .withStyle(ChatFormatting.YELLOW);
                        }
                        // The result of learn is not needed here, since knows was just false.
                        ArmResearch.learn(p);
                        p.displayClientMessage(Component.translatable("message.melmelix.workshop_arm.learned")
                                .withStyle(ChatFormatting.AQUA), false);
                    }
                    return null;
                })
                .finish((p, level, pos, session) -> stack(ArmRegistry.ARM_ITEM.get()))

                .step(shell)

                .step(BenchStep.weld("housing")
                        .speed(5.0)
                        .height(wallTop)
                        .path(
                                hx - w, hz - w,
                                hx + w, hz - w,
                                hx + w, hz + w,
                                hx - w, hz + w,
                                hx - w, hz - w))

                .step(frame)

                .step(BenchStep.screw("deck")
                        .turns(3)
                        .height(postTop)
                        .at(hx + post, hz + post)
                        .at(hx + post, hz - post)
                        .at(hx - post, hz + post)
                        .at(hx - post, hz - post))

                .step(BenchStep.wire("harness")
                        .height(deckTop + 0.02)
                        .link(hx + 5.0 * sc, hz + bar, hx - 3.6 * sc, hz + bar, 0xC8752E)
                        .link(hx + 5.0 * sc, hz - bar, hx - 3.6 * sc, hz - bar, 0x3C84D4))

                .step(BenchStep.solder("board")
                        .height(chuteTop + 0.02)
                        .path(
                                hx - 7.0 * sc, hz - 2.6 * sc,
                                hx - 7.0 * sc, hz + 2.6 * sc)
                        .path(
                                hx - 5.0 * sc, hz - 2.6 * sc,
                                hx - 5.0 * sc, hz + 2.6 * sc))

                .step(turret)

                .step(BenchStep.hammer("ring")
                        .hits(2)
                        .rhythm(16)
                        .height(ringTop)
                        .mark(hx + ring, hz + ring)
                        .mark(hx + ring, hz - ring)
                        .mark(hx - ring, hz + ring)
                        .mark(hx - ring, hz - ring))

                .step(arm)

                .step(BenchStep.screw("joints")
                        .turns(3)
                        .height(elbowTop)
                        .at(ELBOW_X, hz - 0.5)
                        .at(ELBOW_X, hz + 0.5))

                .step(tool)

                .register();
    }

    /**
     * Set by the first register call, under the lock of the synchronized method.
     */
    private static boolean registered;
    // World x of the elbow joint screws.
    static final float ELBOW_X = ArmKit.HX + 4.2840004F * (float) Math.sin(ArmKit.SHOULDER);
}
