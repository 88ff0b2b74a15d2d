// Stand-in for the host's HolderSet: only the members this mod calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

public class HolderSet<T> implements Iterable<Holder<T>> {
    private final List<Holder<T>> contents;

    protected HolderSet(List<Holder<T>> contents) {
        this.contents = contents;
    }

    @SafeVarargs
    public static <T> HolderSet<T> direct(Holder<T>... holders) {
        return new HolderSet<>(List.of(holders));
    }

    public static <T> HolderSet<T> direct(List<? extends Holder<T>> holders) {
        return new HolderSet<>(new ArrayList<>(holders));
    }

    public Stream<Holder<T>> stream() {
        return contents.stream();
    }

    public int size() {
        return contents.size();
    }

    public Holder<T> get(int i) {
        return contents.get(i);
    }

    /**
     * Also matches holders with the same value here; the host's direct set checks only holder
     * membership.
     */
    public boolean contains(Holder<T> holder) {
        for (Holder<T> h : contents) {
            if (h == holder || h.value() == holder.value()) return true;
        }
        return false;
    }

    @Override
    public Iterator<Holder<T>> iterator() {
        return contents.iterator();
    }
}
