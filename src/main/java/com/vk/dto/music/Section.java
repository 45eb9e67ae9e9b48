package com.vk.dto.music;

/** A section of the music catalogue. */
public class Section {
}
