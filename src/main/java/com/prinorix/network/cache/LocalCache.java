/*
 * Stores response bodies as strings in files under a "network_cache" folder, one file per key,
 * named by the MD5 hex digest of the key. An entry counts as present only while its file's
 * last-modified time is within validityInterval of now. A read-write lock makes store and clear
 * exclusive, while load and hasEntry may run together. load re-checks presence itself, so a caller
 * that saw hasEntry return true must still handle CacheMissException.
 */
package com.prinorix.network.cache;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import okio.BufferedSource;
import okio.ByteString;
import okio.Okio;

import timber.log.Timber;

public class LocalCache {
    private static final String LOCAL_CACHE_FOLDER = "network_cache";
    private final File cacheFolder;
    private final long validityInterval;
    private final Lock readLock;
    private final Lock writeLock;

    /**
     * Throws when the folder is missing and cannot be created, so an instance always has a usable
     * directory.
     */
    public LocalCache(File appCache, long validityInterval) {
        cacheFolder = new File(appCache, LOCAL_CACHE_FOLDER);
        if (!cacheFolder.exists() && !cacheFolder.mkdirs()) {
            throw new IllegalStateException("cache folder is not available");
        }
        this.validityInterval = validityInterval;
        ReadWriteLock lock = new ReentrantReadWriteLock();
        readLock = lock.readLock();
        writeLock = lock.writeLock();
    }

    /**
     * Hashing gives a 32-character hex file name whatever characters the URL contains. MD5 and
     * UTF-8 are required on every Java platform, so the catch is not expected to run.
     */
    private static String getCacheKey(String request) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] md5bytes = messageDigest.digest(request.getBytes("UTF-8"));
            return ByteString.of(md5bytes).hex();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    private File getCacheFile(String key) {
        return new File(cacheFolder, getCacheKey(key));
    }

    public boolean store(String key, String data) {
        // The key is hashed before locking because hashing touches no shared state.
        File dataFile = getCacheFile(key);
        writeLock.lock();
        try {
            return internalStore(key, data, dataFile);
        } finally {
            writeLock.unlock();
        }
    }

    private boolean internalStore(String key, String data, File dataFile) {
        boolean result;
        // FileOutputStream truncates an existing file, so rewriting a key replaces its body and
        // resets its last-modified time, which renews its validity.
        try (OutputStream stream = new FileOutputStream(dataFile)) {
            // Uses the platform default charset, matching the new String(content) in internalLoad.
            byte[] bytes = data.getBytes();
            stream.write(bytes);

            Timber.i("cached %1$d bytes from %2$s", bytes.length, Uri.parse(key).getPath());
            result = true;
        } catch (IOException e) {
            Timber.e(e);
            result = false;
        }
        return result;
    }

    public String load(String key) throws CacheMissException {
        readLock.lock();
        try {
            return internalLoad(key);
        } finally {
            readLock.unlock();
        }
    }

    private String internalLoad(String key) throws CacheMissException {
        String data;

        // The read lock is already held, and ReentrantReadWriteLock lets the same thread take it
        // again. An expired file is treated as a miss but is not deleted.
        if (!hasEntry(key)) {
            throw new CacheMissException("entry for key " + key + " was not found");
        }

        File dataFile = getCacheFile(key);
        try (BufferedSource source = Okio.buffer(Okio.source(dataFile))) {
            byte[] content = source.readByteArray();
            Timber.i("serving cached %1$d bytes from %2$s", content.length, Uri.parse(key).getPath());
            data = new String(content);
        } catch (IOException e) {
            Timber.e(e);
            // A failed read becomes a miss, so callers can fall back to the network.
            throw new CacheMissException(e);
        }
        return data;
    }

    public void clear() {
        Timber.i("clearing local data cache");
        writeLock.lock();
        try {
            internalClear();
        } finally {
            writeLock.unlock();
        }
    }

    private void internalClear() {
        // listFiles returns null when the folder is not a readable directory, in which case
        // nothing is deleted.
        if ((cacheFolder != null) && (cacheFolder.listFiles() != null)) {
            for (File file : cacheFolder.listFiles()) {
                // A file that cannot be deleted is logged and skipped, so the rest are still
                // removed.
                if (!file.delete()) {
                    Timber.d("couldn't delete cache file " + file.getAbsolutePath());
                }
            }
        }
    }

    public boolean hasEntry(String key) {
        readLock.lock();
        try {
            File dataFile = getCacheFile(key);
            return dataFile.exists() && isUpToDate(dataFile);
        } finally {
            readLock.unlock();
        }
    }

    // An entry is valid until validityInterval has passed since it was written.
    private boolean isUpToDate(File dataFile) {
        // Written at 1,000,000 ms with an interval of 60,000, the entry is fresh until 1,059,999
        // and expired from 1,060,000 on.
        return dataFile.lastModified() + validityInterval > System.currentTimeMillis();
    }
}
