/*
 * Tells whether a GroupDetail describes an album or an artist.
 */
package com.garberen.player.data.model

enum class GroupType { ALBUM, ARTIST }
