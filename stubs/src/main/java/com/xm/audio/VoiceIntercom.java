package com.xm.audio;

/** Stand-in for the camera SDK's two-way audio; the app only declares a field of this type. */
public class VoiceIntercom {
}
