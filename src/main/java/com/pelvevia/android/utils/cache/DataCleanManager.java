package com.pelvevia.android.utils.cache;

/**
 * Holds no members, so it provides no behaviour of its own.
 */
public class DataCleanManager {
}
