/*
 * Immutable event value that carries one integer player state code.
 */
package com.dorvano.player.event

data class PlayerStateEvent(val state: Int)
