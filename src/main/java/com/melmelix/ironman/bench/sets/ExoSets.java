package com.melmelix.ironman.bench.sets;

import com.melmelix.ironman.bench.BenchSet;
import com.melmelix.ironman.bench.part.PartCosts;
import com.melmelix.ironman.bench.part.SuitPartItem;
import com.melmelix.ironman.design.ItemCost;

import java.util.List;
import java.util.function.UnaryOperator;

/**
 * The three exo-frame bench sets:
 * <ul>
 *   <li>{@code exo_torso} — laid out by {@link ExoLayouts#torso}</li>
 *   <li>{@code exo_arms}  — laid out by {@link ExoLayouts#arms}</li>
 *   <li>{@code exo_legs}  — laid out by {@link ExoLayouts#legs}</li>
 * </ul>
 * Each set belongs to the {@code frame} group, costs its own part cost list and yields the suit part item of the
 * same id.
 */
public final class ExoSets {

    /**
     * Holds only static members; the private constructor keeps it from being instantiated.
     */
    private ExoSets() {}

    public static final String TORSO = "exo_torso";
    public static final String ARMS = "exo_arms";
    public static final String LEGS = "exo_legs";
    /**
     * Each id here is also used as the suit part item id that the set yields.
     */
    public static final String[] ALL = {TORSO, ARMS, LEGS};

    /**
     * Guarded by the class lock through the synchronized init.
     */
    private static boolean done;

    public static synchronized void init() {
        if (done)
            return;
        // The flag is set before registering, so a repeated call never registers a set twice, even
        // if a registration later throws.
        done = true;
        frame(TORSO, PartCosts.EXO_TORSO, ExoLayouts::torso);
        frame(ARMS, PartCosts.EXO_ARMS, ExoLayouts::arms);
        frame(LEGS, PartCosts.EXO_LEGS, ExoLayouts::legs);
    }

    /**
     * The cost list is turned into stacks on every cost query, and the icon and result stacks are
     * built anew on each call. That gives each caller its own count-1 stack.
     */
    private static void frame(String id, List<ItemCost> cost, UnaryOperator<BenchSet.Builder> layout) {
        layout.apply(BenchSet.builder(id))
            .group("frame")
            .icon(() -> SuitPartItem.stack(id, null, 1))
            .cost((player, ctx) -> PartCosts.stacks(cost))
            .finish((player, level, pos, session) -> SuitPartItem.stack(id, null, 1))
            .register();
    }
}
