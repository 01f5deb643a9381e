package com.ralvovo.protocol;

/** A sound played inside the interest area; {@code category} is the sound source's name. */
public record MirrorSound(String soundId, String category, String dimension, double x, double y, double z,
                          float volume, float pitch) {}
