// Stand-in for Minecraft's net.minecraft.client.gui.components.toasts.SystemToast: a title and message kept by id.
package net.minecraft.client.gui.components.toasts;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;

public class SystemToast {
    private final SystemToastId id;
    private Component title;
    @Nullable
    private Component message;

    public SystemToast(SystemToastId id, Component title, @Nullable Component message) {
        this.id = id;
        this.title = title;
        this.message = message;
    }

    /** Shows a toast, or replaces the text of the one already shown under this id. */
    public static void addOrUpdate(ToastComponent toasts, SystemToastId id, Component title, @Nullable Component message) {
        SystemToast shown = toasts.getToast(id);
        if (shown == null) {
            toasts.addToast(new SystemToast(id, title, message));
        } else {
            shown.reset(title, message);
        }
    }

    public void reset(Component title, @Nullable Component message) {
        // Only the text changes here; Minecraft's reset also restarts the toast's display time.
        this.title = title;
        this.message = message;
    }

    public SystemToastId getToken() {
        return id;
    }

    public Component getTitle() {
        return title;
    }

    @Nullable
    public Component getMessage() {
        return message;
    }

    public static class SystemToastId {
        public final long displayTime;

        public SystemToastId(long displayTime) {
            this.displayTime = displayTime;
        }
    }
}
