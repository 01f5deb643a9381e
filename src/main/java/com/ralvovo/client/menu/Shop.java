package com.ralvovo.client.menu;

import com.ralvovo.account.ShopItem;
import com.ralvovo.client.ClientAccount;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Store data lookups, kept next to the pages that use them.
 *
 * <p>Everything here reads from {@link ClientAccount}'s copy of the shop.
 */
final class Shop {

    private Shop() { }

    /** Find one store item by id; null if the shop has no such item. */
    @Nullable
    static ShopItem item(String id) {
        // A linear scan over the shop on every call. If ids repeat, the first match wins.
        for (var i : ClientAccount.shop()) if (i.id.equals(id)) return i;
        return null;
    }

    /** All store items of one kind — the hat / trail shelves. */
    static List<ShopItem> ofKind(String kind) {
        List<ShopItem> out = new ArrayList<>();
        // Calling equals on kind keeps items whose kind is null out of the result instead of
        // throwing; the result keeps shop order.
        for (var i : ClientAccount.shop()) if (kind.equals(i.kind)) out.add(i);
        return out;
    }
}
