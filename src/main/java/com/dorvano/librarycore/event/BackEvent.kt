package com.dorvano.librarycore.event

/**
 * Published after a search is cleared; it carries nothing.
 */
class BackEvent
