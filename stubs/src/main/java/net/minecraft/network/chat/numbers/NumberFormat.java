// Stand-in for Minecraft's net.minecraft.network.chat.numbers.NumberFormat: how a score number is shown.
package net.minecraft.network.chat.numbers;

public interface NumberFormat {
}
