package com.brisarix.zcast.utilities;

/**
 * Common base of the file readers (OPMLReader). It holds nothing: readers open and parse their
 * own streams.
 */
public abstract class BaseInputStream {
}
