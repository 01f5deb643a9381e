// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.ServerLevel: only what the mod uses.
package de.maxhenkel.voicechat.api;

public interface ServerLevel {
}
