// Stand-in for the host's TicketType: only the members this mod calls.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;

import java.util.Comparator;

/** A kind of chunk-loading ticket; the stand-in keeps every chunk loaded anyway. */
public class TicketType<T> {
    public static final TicketType<BlockPos> PORTAL = new TicketType<>("portal", 300);

    private final String name;
    private final long timeout;

    private TicketType(String name, long timeout) {
        this.name = name;
        this.timeout = timeout;
    }

    public static <T> TicketType<T> create(String name, Comparator<T> comparator, int lifespan) {
        return new TicketType<>(name, lifespan);
    }

    /** A ticket that lasts until it is removed. */
    public static <T> TicketType<T> create(String name, Comparator<T> comparator) {
        return new TicketType<>(name, 0);
    }

    @Override
    public String toString() {
        return name;
    }
}
