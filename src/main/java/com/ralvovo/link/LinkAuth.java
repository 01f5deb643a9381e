package com.ralvovo.link;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Challenge-response authentication for the bridge link.
 *
 * <p>Each side challenges the other with a random nonce; each proves it knows the shared
 * secret by returning {@code HMAC-SHA256(secret, context || nonce)}, with the viewer's context
 * or the player's, so neither side's answer can stand for the other's; the challenger verifies
 * in constant time. The secret itself never crosses the wire.
 */
public final class LinkAuth {
    /**
     * JCA name for HMAC with SHA-256, also used as the key algorithm.
     */
    private static final String HMAC_ALG = "HmacSHA256";
    /** Domain-separation label so this HMAC can never be confused with another use of the secret. */
    private static final byte[] AUTH_CONTEXT = "SIMP-AUTH-V1".getBytes(StandardCharsets.UTF_8);
    /** The label of the player's answers; neither label is the start of the other. */
    private static final byte[] PLAYER_CONTEXT = "SIMP-PLAYER-V1".getBytes(StandardCharsets.UTF_8);

    private static final SecureRandom RANDOM = new SecureRandom();

    private LinkAuth() {
    }

    /** A fresh 128-bit challenge nonce. */
    public static byte[] newNonce() {
        byte[] nonce = new byte[16];
        // Each challenge gets fresh random bytes, so a recorded response cannot be replayed on a
        // later connection.
        RANDOM.nextBytes(nonce);
        return nonce;
    }

    /** HMAC-SHA256({@code sharedSecret}, AUTH_CONTEXT || nonce), or PLAYER_CONTEXT for the player's answer. */
    public static byte[] hmac(String sharedSecret, byte[] nonce, boolean player) {
        try {
            Mac mac = Mac.getInstance(HMAC_ALG);
            // The secret is used as its UTF-8 bytes. Both sides must hold the exact same string,
            // whitespace included.
            mac.init(new SecretKeySpec(sharedSecret.getBytes(StandardCharsets.UTF_8), HMAC_ALG));
            mac.update(player ? PLAYER_CONTEXT : AUTH_CONTEXT);
            mac.update(nonce);
            return mac.doFinal();
        } catch (GeneralSecurityException e) {
            // HmacSHA256 is a required JCA algorithm, so this should only appear on a broken
            // runtime.
            throw new IllegalStateException("HMAC unavailable", e);
        }
    }

    /** Constant-time comparison of two byte arrays (resists timing side-channels). */
    public static boolean constantTimeEquals(byte[] a, byte[] b) {
        // Arrays of different length compare unequal. A truncated MAC is rejected.
        return MessageDigest.isEqual(a, b);
    }

    /** Verifies the viewer's (or the player's) HMAC {@code response} over {@code nonce} using the shared secret. */
    public static boolean verify(String sharedSecret, byte[] nonce, byte[] response, boolean player) {
        return constantTimeEquals(hmac(sharedSecret, nonce, player), response);
    }

    /** Defensive copy helper. */
    public static byte[] copy(byte[] src) {
        // Throws NullPointerException when src is null.
        return Arrays.copyOf(src, src.length);
    }
}
