// Stand-in for the host's AttachmentType: only the members this mod calls.
package net.neoforged.neoforge.attachment;

public class AttachmentType<T> {
}
