package com.ralvovo.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.ralvovo.account.Account;
import com.ralvovo.account.ShopItem;
import com.ralvovo.network.SimpPayloads;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/** Client-side cache of this player's account, refreshed by server pushes. */
public final class ClientAccount {

    /**
     * Reusing one id lets a new notice replace the shown toast instead of stacking.
     */
    private static final SystemToast.SystemToastId TOAST = new SystemToast.SystemToastId(4000L);

    private static String role = "";
    private static boolean admin;
    /** Raw staff role from the bridge. */
    private static String staffRole = "";
    @Nullable private static Account account;
    private static List<ShopItem> shop = List.of();

    private ClientAccount() {}

    /** Tells the client which kind of server this is and whether the player is an admin. */
    public static void onServerInfo(String serverRole, boolean isAdmin) {
        role = serverRole;
        admin = isAdmin;
    }

    /** Updated cache; pops a toast when the server sends a notice with a non-zero kind. */
    public static void onSync(String json, String shopJson, String notice, byte kind, String staff, String extrasJson) {
        account = Account.fromJson(json);
        // Null becomes empty so the role checks below only ever compare strings.
        staffRole = staff == null ? "" : staff; // may be absent
        try {
            // A body that is not valid JSON empties the shop instead of keeping the previous list.
            ShopItem[] items = Account.GSON.fromJson(shopJson, ShopItem[].class);
            shop = items == null ? List.of() : List.of(items);
        } catch (JsonParseException e) {
            shop = List.of();
        }
        // A missing or empty value means "no extras", not an error.
        try {
            // Anything not parseable as a JSON object, including an array or a plain value, leaves
            // extras empty.
            extras = JsonParser.parseString(extrasJson == null || extrasJson.isEmpty() ? "{}" : extrasJson)
                    .getAsJsonObject();
        } catch (RuntimeException e) {
            extras = new JsonObject();
        }

        var mc = Minecraft.getInstance();
        // Kind 0 or an empty notice updates the cache silently.
        if (!notice.isEmpty() && kind != 0) {
            var color = switch (kind) {
                case 2 -> ChatFormatting.GREEN;  // success
                case 3 -> ChatFormatting.RED;    // error
                default -> ChatFormatting.AQUA;  // info
            };
            SystemToast.addOrUpdate(
                    mc.getToasts(), TOAST,
                    Component.literal("SIMP").withStyle(color),
                    Component.literal(notice));
        }

        // Keep an open panel in step with swapped data, otherwise a clicked
        // button looks like it did nothing until the menu is reopened.
        if (mc.screen instanceof SimpMenuScreen menu) {
            menu.onAccountChanged();
        }
    }

    /** True when this server runs the viewer build. */
    public static boolean isViewerServer() { return "viewer".equals(role); }

    /** True when this server runs the player build. */
    public static boolean isPlayerServer() { return "player".equals(role); }

    public static boolean isAdmin() {
        // Either the server flag or a staff role of admin is enough.
        return admin || "admin".equals(staffRole);
    }

    /** Mods and admins. */
    public static boolean isStaff() {
        return "mod".equals(staffRole) || "admin".equals(staffRole);
    }

    /** Streamers and admins. */
    public static boolean isStreamer() {
        return "streamer".equals(staffRole) || "admin".equals(staffRole);
    }

    public static String staffRole() { return staffRole; }

    /**
     * Whatever else the bridge knows about this player, as JSON.
     *
     * <p>Empty when the server says nothing.
     */
    public static JsonObject extras() { return extras; }

    /**
     * Never null: every path that assigns it falls back to an empty object.
     */
    private static JsonObject extras = new JsonObject();

    @Nullable public static Account account() { return account; }
    public static List<ShopItem> shop() { return shop; }

    // === Actions (sent to the server) ====================================

    /** Sends an action, with the pet id as its only argument when one is given. */
    public static void action(String action, @Nullable String petId) {
        var args = new JsonObject();
        if (petId != null) args.addProperty("petId", petId);
        action(action, args);
    }

    /** Sends an action with arbitrary JSON arguments. */
    public static void action(String action, JsonObject args) {
        PacketDistributor.sendToServer(new SimpPayloads.MenuAction(action, args.toString()));
    }

    /**
     * Restores the defaults, so role checks report neither server kind until the next server info
     * arrives.
     */
    public static void reset() {
        role = "";
        admin = false;
        staffRole = "";
        account = null;
        shop = List.of();
        extras = new JsonObject();
    }
}
