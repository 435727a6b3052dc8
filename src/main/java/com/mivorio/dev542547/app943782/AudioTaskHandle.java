package com.mivorio.dev542547.app943782;

/**
 * Marks a cache service object the screens may hold. It has no members: AudioCacheService
 * implements it and the screens only ever clear their field of this type.
 */
public interface AudioTaskHandle {
}
