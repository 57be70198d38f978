/*
 * Stores string content as files in one directory, one file per key, and evicts the least recently
 * accessed files once a new write would pass a file-count or total-byte limit. Instances are
 * shared per directory and process, and each owns a SizeLimitedStore that keeps the running size,
 * the count and a file-to-access-time map. put replaces an entry and then hands the written file
 * to track, while get goes through touch so that reads also refresh recency. Content may begin
 * with a header of a 13-digit millisecond timestamp, '-', expiry seconds and a space; get deletes
 * such entries once expired and returns the rest without the header.
 */
package com.elnerel.blogapp.cache;

import android.content.Context;
import android.os.Process;

import com.alibaba.fastjson.JSONObject;
import com.elnerel.blogapp.RippleApplication;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 文件缓存，以文件数量和文件总大小作为限定条件。在达到任一条件时，它会先将最久未访问的文件置换出去。
 */
public class FileDataCache {
    /**
     * Registry of live caches keyed by absolute directory path plus the process suffix, so a
     * second request for the same directory in the same process returns the same store and
     * counters.
     */
    private static Map<String, FileDataCache> instances = new HashMap<>();

    public static FileDataCache getInstance(Context context, String dirName) {
        // The limits here are 50 * 1000 * 1000 = 50,000,000 bytes and Integer.MAX_VALUE files, so
        // in practice only total size triggers eviction.
        return getInstance(new File(context.getCacheDir(), dirName), 50 * 1000 * 1000/*50 m*/, Integer.MAX_VALUE);
    }

    /**
     * 以目录路径加上进程pid后缀作为实例的键
     */
    public static FileDataCache getInstance(File dir, long maxSize, int maxCount) {
        // getAbsoluteFile() is concatenated through its toString, which is its path, so this
        // lookup key matches the getAbsolutePath() key written below; for example a directory
        // /c/posts in process 1234 uses "/c/posts_1234".
        FileDataCache instance = instances.get(dir.getAbsoluteFile() + getProcessSuffix());
        if (instance == null) {
            // The limits apply only when the instance is first created; later calls for the same
            // directory get the existing one whatever limits they pass.
            instance = new FileDataCache(dir, maxSize, maxCount);
            instances.put(dir.getAbsolutePath() + getProcessSuffix(), instance);
        }
        return instance;
    }

    private static String getProcessSuffix(){
        return "_" + Process.myPid();
    }

    private SizeLimitedStore store;

    private FileDataCache(File dir, long maxSize, int maxCount) {
        // A directory that cannot be created throws before anything is registered, so the next
        // getInstance call tries again.
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                throw new RuntimeException("can't make dirs in " + dir.getAbsolutePath());
            }
        }
        store = new SizeLimitedStore(dir, maxSize, maxCount);
    }

    public void put(String uri, String content) {
        BufferedWriter stream = null;
        File cacheFile = store.fileFor(uri);
        // A uri put again replaces its entry, so the old file's size and count come off first.
        store.removeEntry(uri);
        try {
            stream = new BufferedWriter(new FileWriter(cacheFile), 1024);
            stream.write(content);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.flush();
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Tracking runs after the writer is closed, so the length it reads includes flushed
            // data. It runs from finally, so even after a write error the file is counted with
            // whatever length it has.
            store.track(cacheFile);
        }
    }

    public String get(String key) {
        BufferedReader stream = null;
        String result = null;
        // touch refreshes the access time only when the file exists; a missing file skips straight
        // to returning null.
        File cacheFile = store.touch(key);
        if (cacheFile.exists()) {
            try {
                stream = new BufferedReader(new FileReader(cacheFile));
                String c = "";
                String l;
                // readLine drops line terminators, so content written as the two lines a and b
                // comes back as "ab".
                while ((l = stream.readLine()) != null) {
                    c += l;
                }
                // Only content carrying the header can expire; anything else is returned as read.
                if (ExpiryHelper.isExpired(c)) { //过期了
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // An expired entry is deleted through remove, which also lowers the store's
                    // size and count, and the caller sees a miss.
                    remove(key);
                    return null;
                }
                // For header content such as "<13 digits>-60 hello world" this returns "hello
                // world".
                result = ExpiryHelper.stripExpiry(c);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    public void putJson(String uri, JSONObject json) {
        put(uri, json.toString());
    }

    public JSONObject getJson(String uri) {
        String content = get(uri);
        JSONObject json = null;
        try {
            // A parse failure is printed and gives null.
            json = JSONObject.parseObject(content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    public boolean remove(String path) {
        // True only if a file for the key existed and was deleted; the counters change only in
        // that case.
        return store.removeEntry(path);
    }

    /**
     * 清空目录下的所有文件
     */
    public void clear() {
        store.clearAll();
    }

    /**
     * Bookkeeping for the cache directory: totalSize and fileCount are adjusted on every track,
     * delete and eviction, and fileTimes maps each tracked file to its last access in
     * milliseconds, the order eviction follows.
     */
    public class SizeLimitedStore {

        /**
         * Sum of tracked file lengths in bytes.
         */
        private final AtomicLong totalSize;
        private final AtomicInteger fileCount;
        private final long maxSize;
        private final int maxCount;
        protected File dir;
        /**
         * Collections.synchronizedMap covers single calls; iterating it must hold the map's lock,
         * as evictOldest does.
         */
        private final Map<File, Long> fileTimes = Collections.synchronizedMap(new HashMap<File, Long>());


        private SizeLimitedStore(File dir, long maxSize, int maxCount) {

            this.dir = dir;
            this.maxSize = maxSize;
            this.maxCount = maxCount;
            this.totalSize = new AtomicLong();
            this.fileCount = new AtomicInteger();
            // The scan runs asynchronously, so the counters start at zero and are overwritten with
            // the directory's totals when the background task finishes.
            scanExisting();
        }

        private void scanExisting() {
            // Runs on the application's shared fixed thread pool rather than on the constructing
            // thread.
            RippleApplication.fixedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    File[] existing = dir.listFiles();
                    int tSize = 0;
                    int fCount = 0;
                    if (existing != null) {
                        for (File file : existing) {
                            int size = (int) sizeOf(file);
                            tSize += size;
                            fCount++;
                            // A file's modification time stands in for its last access, which
                            // works because track and touch write each access time into
                            // lastModified.
                            fileTimes.put(file, file.lastModified());
                        }
                        totalSize.set(tSize);
                        fileCount.set(fCount);
                    }
                }
            });

        }

        private void track(File file) {
            // Room for one more file is made first: with maxCount 3 and 3 files, one eviction
            // brings the count to 2, and the increment below makes it 3 again.
            int count = fileCount.get();
            if (count + 1 > maxCount) {
                while (count + 1 > maxCount) {
                    long size = evictOldest();
                    totalSize.addAndGet(-size);
                    count = fileCount.addAndGet(-1);
                }
            }

            fileCount.addAndGet(1);

            long fsize = sizeOf(file);
            long size = totalSize.get();
            // Then the oldest files go until the new one fits: with maxSize 100, 90 bytes stored
            // and a 30-byte file, evictions continue until at most 70 bytes remain.
            while (maxSize < size + fsize) {
                long removedSize = evictOldest();
                size = totalSize.addAndGet(-removedSize);
            }
            totalSize.addAndGet(fsize);

            // The new file enters fileTimes only after eviction, so it is never a candidate for
            // evicting itself; its time is also written to disk for scanExisting.
            Long now = System.currentTimeMillis();
            file.setLastModified(now);
            fileTimes.put(file, now);
        }

        /**
         * Only a key that has a file is recorded, so a lookup of a missing key leaves no entry.
         */
        private File touch(String key) {
            File file = fileFor(key);
            if (file.exists()) {
                Long now = System.currentTimeMillis();
                file.setLastModified(now);
                fileTimes.put(file, now);
            }
            return file;
        }

        private File fileFor(String key) {
            // The file name is the decimal String.hashCode of the key, e.g. "abc" becomes "96354",
            // and a negative hash gives a name starting with '-'.
            return new File(dir, "" + key.hashCode());
        }

        private boolean removeEntry(String key) {
            File file = fileFor(key);
            // Size is read before the delete, because a deleted file reports length 0.
            long size = sizeOf(file);
            // The map entry goes even when the delete fails, but the counters drop only on a real
            // delete, so a key without a file returns false.
            fileTimes.remove(file);
            if (file.delete()) {
                totalSize.addAndGet(-size);
                fileCount.addAndGet(-1);
                return true;
            }
            return false;
        }

        /**
         * Deletes every file in the directory and resets the recorded times, total size and count.
         */
        private void clearAll() {
            fileTimes.clear();
            totalSize.set(0);
            fileCount.set(0);
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    f.delete();
                }
            }
        }

        private long evictOldest() {
            // With nothing tracked it reports 0 bytes freed, and callers subtract that from
            // totalSize.
            if (fileTimes.isEmpty()) {
                return 0;
            }
            Set<Map.Entry<File, Long>> entries = fileTimes.entrySet();
            File oldest = null;
            Long oldestAccess = null;
            // Collections.synchronizedMap requires its lock to be held while iterating the entry
            // view. Among equal times, the first one met in iteration is kept.
            synchronized (fileTimes) {
                for (Map.Entry<File, Long> e : entries) {
                    if (oldest == null) {
                        oldest = e.getKey();
                        oldestAccess = e.getValue();
                    } else {
                        Long lastAccess = e.getValue();
                        if (lastAccess < oldestAccess) {
                            oldest = e.getKey();
                            oldestAccess = lastAccess;
                        }
                    }
                }
            }
            // The length is read before deleting, because length() of a deleted file is 0.
            // An entry whose file is already gone is dropped too, or it would stay the oldest.
            long size = sizeOf(oldest);
            if (oldest.delete() || !oldest.exists()) {
                fileTimes.remove(oldest);
            }
            return size;
        }

        /**
         * Length in bytes, 0 for a file that does not exist.
         */
        private long sizeOf(File value) {
            return value.length();
        }

    }

    /**
     * 判断数据在时间上是否已经过期，并去掉数据中的时间前缀
     */
    private static class ExpiryHelper {

        /**
         * 判断数据是否已经过期
         *
         * @param str ts-expiryseconds realdata
         * @return true when it is expired
         */
        private static boolean isExpired(String str) {
            // getBytes uses the platform charset; the header's digits, '-' and space are ASCII, so
            // their byte positions match the string's character positions.
            return isExpired(str.getBytes());
        }

        /**
         * 判断字节数据是否已经过期
         *
         * @param data 字节数据，里面包含了保存的时间戳-过期秒数
         * @return true when it is expired
         */
        private static boolean isExpired(byte[] data) {
            // Content without a valid header yields null here and never counts as expired.
            String[] expiryHeader = splitHeader(data);
            if (expiryHeader != null && expiryHeader.length == 2) {
                long ts = 0;
                long expiry = 0;
                String tsStr = expiryHeader[0];
                while (tsStr.startsWith("0")) {//去0
                    tsStr = tsStr.substring(1, tsStr.length());
                }
                ts = Long.valueOf(tsStr);
                expiry = Long.valueOf(expiryHeader[1]);
                long curTs = System.currentTimeMillis();
                // Expiry seconds are scaled to milliseconds: timestamp T with expiry 60 is expired
                // once the current time passes T + 60000.
                if (curTs > ts + expiry * 1000) {//已经过期
                    return true;
                }
            }
            return false;
        }

        /**
         * 去掉数据中的时间前缀
         *
         * @param str ts-expiryseconds realdata
         */
        private static String stripExpiry(String str) {
            if (str != null && hasExpiryHeader(str.getBytes())) {
                // Everything up to and including the first space is dropped; hasExpiryHeader has
                // already checked that only the header digits come before it.
                return str.substring(str.indexOf(' ') + 1, str.length());
            }
            return str;
        }

        /**
         * 判断字节数据是否带有时间前缀<br/>
         * 格式：<br/>
         * 1350990402555-5 123456789445<br>
         * 数字   -   空格 数据
         */
        private static boolean hasExpiryHeader(byte[] data) {
            // Requires a 13-digit timestamp before the '-' at index 13, and a first space no
            // earlier than index 15 with only expiry digits before it.
            return (data != null)
                    && data.length > 15
                    && data[13] == '-'
                    && indexOfByte(data, ' ') > 14
                    && new String(copyRange(data, 0, indexOfByte(data, ' '))).matches("\\d{13}-\\d+");
        }

        /**
         * 将字节数据分裂出时间戳数据
         *
         * @return {时间戳, 过期秒数}
         */
        private static String[] splitHeader(byte[] data) {
            if (hasExpiryHeader(data)) {
                final int pos = indexOfByte(data, ' ');
                // The timestamp is bytes 0 to 12 and the expiry runs from 14 up to the first
                // space: "0000000000123-60 x" gives {"0000000000123", "60"}.
                return new String[]{new String(copyRange(data, 0, 13)),
                        new String(copyRange(data, 14, pos))};
            }
            return null;
        }

        /**
         * 寻找字节数组中指定字节的位置
         */
        private static int indexOfByte(byte[] data, char c) {
            // The char is compared with each byte's value, which matches single-byte characters
            // such as ' '.
            for (int i = 0; i < data.length; i++) {
                if (data[i] == c) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * 将字节数组的[from, to)内的数字拷贝成一个新数据
         */
        private static byte[] copyRange(byte[] array, int from, int to) {
            int newLength = to - from;
            // A reversed range throws; a range running past the array's end copies what exists and
            // leaves the remaining bytes zero.
            if (newLength < 0) {
                throw new IllegalArgumentException(from + " > " + to);
            }
            byte[] newArray = new byte[newLength];
            System.arraycopy(array, from, newArray, 0, Math.min(array.length - from, to - from));
            return newArray;
        }

    }
}
