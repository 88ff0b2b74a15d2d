// Stand-in for the host's EnderDragonPhase: only the members this mod calls.
package net.minecraft.world.entity.boss.enderdragon.phases;

public class EnderDragonPhase<T> {
    public static final EnderDragonPhase<Object> HOLDING_PATTERN = new EnderDragonPhase<>(0, "HoldingPattern");
    /**
     * Holds four of the game's eleven phases, and LANDING has id 4 where the game gives it 3.
     */
    public static final EnderDragonPhase<Object> LANDING = new EnderDragonPhase<>(4, "Landing");
    public static final EnderDragonPhase<Object> DYING = new EnderDragonPhase<>(9, "Dying");
    public static final EnderDragonPhase<Object> HOVERING = new EnderDragonPhase<>(10, "Hover");

    private final int id;
    private final String name;

    private EnderDragonPhase(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return name + " (#" + id + ")";
    }
}
