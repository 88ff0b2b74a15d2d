// Stand-in for the host's ListTag: only the members this mod calls.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;
    private byte type;

    public ListTag() {
        this(new ArrayList<>(), (byte) TAG_END);
    }

    ListTag(List<Tag> list, byte type) {
        this.list = list;
        this.type = type;
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    public int getElementType() {
        return type;
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public Tag get(int i) {
        return list.get(i);
    }

    @Override
    public Tag set(int i, Tag t) {
        check(t);
        return list.set(i, t);
    }

    @Override
    public void add(int i, Tag t) {
        check(t);
        list.add(i, t);
    }

    @Override
    public Tag remove(int i) {
        Tag t = list.remove(i);
        if (list.isEmpty()) type = TAG_END;
        return t;
    }

    private void check(Tag t) {
        if (t == null) throw new IllegalArgumentException("Null tag in list");
        if (type == TAG_END) type = t.getId();
        else if (t.getId() != type) throw new UnsupportedOperationException("Trying to add tag of type " + t.getId() + " to list of " + type);
    }

    public CompoundTag getCompound(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public ListTag getList(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof ListTag l ? l : new ListTag();
    }

    public String getString(int i) {
        if (i < 0 || i >= list.size()) return "";
        Tag t = list.get(i);
        return t instanceof StringTag s ? s.getAsString() : t.toString();
    }

    public int getInt(int i) {
        // Accepts any numeric element; the game's list returns 0 unless the element is an int tag.
        return i >= 0 && i < list.size() && list.get(i) instanceof NumericTag n ? n.getAsInt() : 0;
    }

    public float getFloat(int i) {
        // Likewise any numeric element here; the game's list reads only float tags.
        return i >= 0 && i < list.size() && list.get(i) instanceof NumericTag n ? n.getAsFloat() : 0.0f;
    }

    public double getDouble(int i) {
        // Any numeric element here; the game's list reads only double tags.
        return i >= 0 && i < list.size() && list.get(i) instanceof NumericTag n ? n.getAsDouble() : 0.0;
    }

    public int[] getIntArray(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof IntArrayTag a ? a.getAsIntArray() : new int[0];
    }

    public long[] getLongArray(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof LongArrayTag a ? a.getAsLongArray() : new long[0];
    }

    @Override
    public ListTag copy() {
        List<Tag> l = new ArrayList<>();
        for (Tag t : list) l.add(t.copy());
        return new ListTag(l, type);
    }

    @Override
    public String toString() {
        return list.toString();
    }
}
