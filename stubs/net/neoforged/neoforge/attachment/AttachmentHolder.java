// Stand-in for the host's AttachmentHolder: only the members this mod calls.
package net.neoforged.neoforge.attachment;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

/** The data attachments of one entity (or level, chunk): a map; getData makes the default on first use. */
public class AttachmentHolder {
    private Map<AttachmentType<?>, Object> attachments;

    private Map<AttachmentType<?>, Object> map() {
        if (attachments == null) attachments = new IdentityHashMap<>();
        return attachments;
    }

    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        Map<AttachmentType<?>, Object> m = map();
        T v = (T) m.get(type);
        if (v == null) {
            v = type.createDefault();
            if (v == null) throw new IllegalStateException("Attachment default is null");
            m.put(type, v);
        }
        return v;
    }

    public <T> T getData(Supplier<AttachmentType<T>> type) {
        return getData(type.get());
    }

    @SuppressWarnings("unchecked")
    public <T> T setData(AttachmentType<T> type, T data) {
        if (data == null) throw new NullPointerException("Attachment data may not be null");
        return (T) map().put(type, data);
    }

    public <T> T setData(Supplier<AttachmentType<T>> type, T data) {
        return setData(type.get(), data);
    }

    public boolean hasData(AttachmentType<?> type) {
        return attachments != null && attachments.containsKey(type);
    }

    public <T> boolean hasData(Supplier<AttachmentType<T>> type) {
        return hasData(type.get());
    }

    @SuppressWarnings("unchecked")
    public <T> T removeData(AttachmentType<T> type) {
        return attachments == null ? null : (T) attachments.remove(type);
    }

    public <T> T removeData(Supplier<AttachmentType<T>> type) {
        return removeData(type.get());
    }

    @SuppressWarnings("unchecked")
    public <T> Optional<T> getExistingData(AttachmentType<T> type) {
        return Optional.ofNullable(attachments == null ? null : (T) attachments.get(type));
    }

    public <T> Optional<T> getExistingData(Supplier<AttachmentType<T>> type) {
        return getExistingData(type.get());
    }

    /**
     * Copies another holder's attachments onto this one (a respawned or changed-dimension player):
     * after a death only those built with copyOnDeath, otherwise all.
     */
    public void copyAttachmentsFrom(AttachmentHolder from, boolean death) {
        if (from.attachments == null) return;
        for (Map.Entry<AttachmentType<?>, Object> e : from.attachments.entrySet()) {
            if (!death || e.getKey().copyOnDeath()) map().put(e.getKey(), e.getValue());
        }
    }

    /** Every attachment this holder has now (for saving with each type's codec). */
    public Map<AttachmentType<?>, Object> attachments() {
        return attachments == null ? Map.of() : java.util.Collections.unmodifiableMap(attachments);
    }
}
