// Stand-in for Minecraft's net.minecraft.client.gui.components.toasts.ToastComponent: keeps the toasts shown.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

public class ToastComponent {
    /** Toasts shown, oldest first. */
    public final List<SystemToast> toasts = new ArrayList<>();

    /**
     * Toasts stay forever; Minecraft drops them once shown.
     */
    public void addToast(SystemToast toast) {
        toasts.add(toast);
    }

    public SystemToast getToast(SystemToast.SystemToastId id) {
        for (SystemToast t : toasts) if (t.getToken() == id) return t;
        return null;
    }
}
