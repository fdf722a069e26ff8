/*
 * Hands out files in one directory, named by key, and keeps their number below 100 by deleting the
 * older half. The constructor creates the directory and counts its files. put only returns the
 * File for the caller to write and raises the count; when the count reaches capacity, purge sorts
 * the directory by last-modified time and deletes the first half.
 */
package com.renrirex.ruanruo.utils;

import android.text.TextUtils;

import com.renrirex.ruanruo.application.RenrirexContext;

import java.io.File;

/**
 * Simple disk file cache.
 * When the cache is full the oldest half of the files is deleted,
 * so this is NOT an LRU cache.
 */
public class FileCache {
    private File cacheDir;
    /**
     * Counts puts since the last listing, not files actually written, so putting an existing key
     * again still adds one; purge resets it from the directory.
     */
    private int size;
    private int capacity;
    private boolean purging = false;

    public FileCache() {
        cacheDir = new File(RenrirexContext.getOriginalPicCachePath());
        if (!cacheDir.exists()) cacheDir.mkdirs();
        String[] names = cacheDir.list();
        size = names == null ? 0 : names.length;
        capacity = 100;
    }

    /**
     * Returns null for an empty key or for a file that is not on disk.
     */
    public File get(String key) {
        File file;
        if (!TextUtils.isEmpty(key)) {
            file = new File(cacheDir, key);
            if (file.exists())
                return file;
        }
        return null;
    }

    public File put(String key) {
        File file = null;
        if (!TextUtils.isEmpty(key)) {
            if (!cacheDir.exists()) cacheDir.mkdirs();
            file = new File(cacheDir, key);
            size++;
            // With 99 files counted, the next put makes 100 and triggers purge.
            if (size >= capacity && !purging) {
                purge();
            }
        }
        return file;
    }

    /**
     * Delete oldest half files
     */
    private void purge() {
        purging = true;
        File[] files = cacheDir.listFiles();
        if (files != null) {
            size = files.length;
            for (int i = 0; i < files.length; i++) {
                // Sorts files from oldest to newest by lastModified; each outer pass moves the
                // oldest remaining file to position i.
                for (int j = files.length - 1; j > i; j--) {
                    if (files[i].lastModified() > files[j].lastModified()) {
                        File temp = files[i];
                        files[i] = files[j];
                        files[j] = temp;
                    }
                }
            }
            // Deletes the first half, rounding down: 100 files leave 50, and 101 leave 51.
            for (int i = 0; i < (files.length / 2); i++) {
                files[i].delete();
                size--;
            }
            purging = false;
        }
    }
}
