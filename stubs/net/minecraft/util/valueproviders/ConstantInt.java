// Stand-in for the host's ConstantInt: only the members this mod calls.
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

public class ConstantInt extends IntProvider {
    private final int value;

    private ConstantInt(int value) {
        this.value = value;
    }

    /**
     * Always a new instance here; the game hands back its shared ZERO for 0.
     */
    public static ConstantInt of(int value) {
        return new ConstantInt(value);
    }

    @Override
    public int sample(RandomSource random) {
        return value;
    }

    @Override
    public int getMinValue() {
        return value;
    }

    @Override
    public int getMaxValue() {
        return value;
    }
}
