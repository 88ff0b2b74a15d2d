/*
 * Lists the containers, each paired with the GemType it holds, a duration in ticks and a packed
 * 0xRRGGBB colour. item() and gemItem() map a kind to its registered items through ModItems,
 * calling get() on each call rather than caching the item.
 */
package com.melmelix.container;

import com.melmelix.eye.EyeItem;
import com.melmelix.gauntlet.GemItem;
import com.melmelix.gauntlet.GemType;
import com.melmelix.registry.ModItems;

import net.minecraft.world.item.Item;

/** The four containers and the stone each one holds. */
public enum ContainerKind {
    TESSERACT(GemType.SPACE, 80, 0x4FA8FF),
    AETHER(GemType.REALITY, 120, 0xFF2A2A),
    ORB(GemType.POWER, 150, 0xB04CFF),
    EYE(GemType.TIME, 70, 0x2FD65A);

    private final GemType gem;
    private final int openTicks;
    private final int rgb;

    ContainerKind(GemType gem, int openTicks, int rgb) {
        this.gem = gem;
        this.openTicks = openTicks;
        this.rgb = rgb;
    }

    public GemType gem() {
        return gem;
    }

    public int openTicks() {
        return openTicks;
    }

    public int rgb() {
        return rgb;
    }

    public Item item() {
        return switch (this) {
            case TESSERACT -> ModItems.TESSERACT.get();
            case AETHER -> ModItems.AETHER.get();
            case ORB -> ModItems.ORB.get();
            case EYE -> ModItems.EYE_OF_AGAMOTTO.get();
        };
    }

    /**
     * Covers all six GemType values, including the two no kind uses, because a switch expression
     * over an enum must be exhaustive.
     */
    public Item gemItem() {
        return switch (gem) {
            case SPACE -> ModItems.SPACE_STONE.get();
            case REALITY -> ModItems.REALITY_STONE.get();
            case POWER -> ModItems.POWER_STONE.get();
            case TIME -> ModItems.TIME_STONE.get();
            case MIND -> ModItems.MIND_STONE.get();
            case SOUL -> ModItems.SOUL_STONE.get();
        };
    }

    /**
     * Clamps instead of throwing, so any int yields a kind: -3 gives TESSERACT and 9 gives EYE.
     */
    public static ContainerKind byOrdinal(int i) {
        ContainerKind[] all = values();
        return all[Math.max(0, Math.min(all.length - 1, i))];
    }
}
