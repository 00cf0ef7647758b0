// Stand-in for Simple Voice Chat's plugin API: the API handed to add-ons on initialization.
package de.maxhenkel.voicechat.api;

public interface VoicechatApi {
}
