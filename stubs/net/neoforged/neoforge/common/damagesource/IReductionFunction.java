// Stand-in for the host's IReductionFunction: only the members this mod calls.
package net.neoforged.neoforge.common.damagesource;

/** The modifier given to addReductionModifier. */
@FunctionalInterface
public interface IReductionFunction {
    float modify(DamageContainer container, float reduction);
}
