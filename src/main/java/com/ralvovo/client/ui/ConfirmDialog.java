package com.ralvovo.client.ui;

import com.ralvovo.account.Account;
import com.ralvovo.client.ClientAccount;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.lwjgl.glfw.GLFW;

/**
 * A small confirmation card drawn over its parent screen: an icon, a title, a short explanation,
 * and for priced actions the cost and the gem balance left afterwards. Cancel returns to the parent.
 *
 * <p>Enter confirms, Esc cancels. A priced action can't be confirmed when the balance is too low.
 */
public final class ConfirmDialog extends Screen {
    private static final int CARD_W = 250;
    private static final int ICON_BOX = 48;

    /** What to ask, and what to run when the player says yes. */
    public record Ask(String title, String detail, Icon icon, long price, String confirmLabel,
                      boolean danger, Runnable onYes) {
        /** A confirmation with the ordinary (non-danger) confirm button. */
        public Ask(String title, String detail, Icon icon, long price, String confirmLabel, Runnable onYes) {
            this(title, detail, icon, price, confirmLabel, false, onYes);
        }
    }

    private final Screen parent;
    private final Ask ask;
    private List<FormattedCharSequence> detailLines = List.of();
    private int cardX;
    private int cardY;
    private int cardH;

    public ConfirmDialog(Screen parent, Ask ask) {
        super(Component.literal(ask.title()));
        this.parent = parent;
        this.ask = ask;
    }

    @Override
    protected void init() {
        // Lays out the parent at this size as well, so the backdrop matches after a window resize.
        parent.resize(minecraft, width, height);

        int textW = CARD_W - ICON_BOX - 30;
        detailLines = font.split(Component.literal(ask.detail()), textW);
        // Fourteen pixels for the title, ten per detail line, and thirty for the two cost rows
        // when there is a price.
        int textH = 14 + detailLines.size() * 10 + (ask.price() > 0 ? 30 : 0);
        // The card is at least as tall as the icon box plus padding, and gets 32 more for the
        // button row; for example, three detail lines give max(68, 60) + 32 = 100.
        cardH = Math.max(ICON_BOX + 20, textH + 16) + 32;
        cardX = (width - CARD_W) / 2;
        cardY = (height - cardH) / 2;

        int btnW = 110;
        int btnY = cardY + cardH - 30;
        addRenderableWidget(IconButton.of(cardX + 10, btnY, btnW, "Cancel", IconButton.Style.PLAIN, this::onClose));
        long left = balanceAfter();
        IconButton yes = addRenderableWidget(IconButton.of(cardX + CARD_W - 10 - btnW, btnY, btnW, ask.confirmLabel(),
                ask.danger() ? IconButton.Style.DANGER : IconButton.Style.PRIMARY, this::confirm));
        // A priced action with too few gems can't be pressed. A free action is always enabled,
        // whatever the balance.
        yes.active = ask.price() <= 0 || left >= 0;
        setInitialFocus(yes);
    }

    private long balanceAfter() {
        Account a = ClientAccount.account();
        // With no account the balance counts as zero, so any priced action comes out negative.
        return (a == null ? 0 : a.gems) - ask.price();
    }

    private void confirm() {
        // Checked again here because Enter calls confirm directly and skips the disabled button.
        if (ask.price() > 0 && balanceAfter() < 0) return;
        // Back to the parent first, so whatever the action opens, opens over the menu.
        minecraft.setScreen(parent);
        ask.onYes().run();
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The parent screen is the backdrop; render draws it.
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Mouse at -1, -1 keeps the parent from drawing hover states under the card.
        parent.render(g, -1, -1, partialTick);
        g.pose().pushPose();
        // Lifted in z so the dim layer and the card sit above everything the parent drew,
        // including items.
        g.pose().translate(0, 0, 400);
        g.fill(0, 0, width, height, 0xB0000000);

        Ui.panel(g, cardX, cardY, CARD_W, cardH, 0xFF181A20);
        g.fill(cardX + 1, cardY + 1, cardX + CARD_W - 1, cardY + 3, 0xFFB98CFF);

        // The thing itself, biggest thing on the card.
        int ix = cardX + 12;
        int iy = cardY + 14;
        Ui.panel(g, ix, iy, ICON_BOX, ICON_BOX, 0xFF1F2128);
        ask.icon().draw(g, ix + 4, iy + 4, ICON_BOX - 8);

        int tx = ix + ICON_BOX + 10;
        int tw = cardX + CARD_W - 12 - tx;
        Ui.fit(g, font, ask.title(), tx, iy, tw, 0xFFEDEDED);
        int ty = iy + 14;
        for (FormattedCharSequence line : detailLines) {
            g.drawString(font, line, tx, ty, 0xFF9AA0AA, false);
            ty += 10;
        }

        if (ask.price() > 0) {
            ty += 6;
            g.fill(tx, ty - 3, tx + tw, ty - 2, 0xFF343844);
            long left = balanceAfter();
            g.drawString(font, "Cost", tx, ty, 0xFF9AA0AA, false);
            String cost = ask.price() + " gems";
            g.drawString(font, cost, tx + tw - font.width(cost), ty, 0xFF5CE1E6, false);
            g.drawString(font, "Left after", tx, ty + 11, 0xFF9AA0AA, false);
            // A shortfall is shown as a positive amount; for example, -25 left reads "need 25
            // more".
            String after = left < 0 ? "need " + -left + " more" : left + " gems";
            g.drawString(font, after, tx + tw - font.width(after), ty + 11,
                    left < 0 ? 0xFFFF6B6B : 0xFFEDEDED, false);
        }

        // The widgets are drawn here, inside the lifted pose, so they appear above the card.
        for (Renderable r : renderables) {
            r.render(g, mouseX, mouseY, partialTick);
        }
        g.pose().popPose();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // GLFW key codes for Enter and keypad Enter.
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            confirm();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
