package com.ixlerel.dev14638.app171839;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache items by key (the track's URL), least recently used first. Past its capacity the
 * least recently used item is dropped and its file deleted. The map is saved in the app's files
 * directory as a JSON array of items: {"key", "state", "status", "downloaded", "filePath"}.
 */
public class AudioCacheMap {
    public interface CacheCallback {
        void onFileDeleted(String from, String to, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /** Told of every state change. */
    public CacheCallbacks.CacheLoadListener statusListener;
    /** Told when the file of a dropped item is deleted. */
    public CacheCallback deleteCallback;
    private final Map<String, CacheItem> items;

    public AudioCacheMap() {
        this(AudioCacheService.defaultCacheSize(), null);
    }

    public AudioCacheMap(final int capacity, CacheCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                if (eldest.getValue().downloaded && (eldest.getValue().filePath.length() > 0)) {
                    deleteFile(eldest.getKey(), eldest.getValue().filePath);
                }
                return true;
            }
        };
    }

    private void deleteFile(final String key, final String path) {
        new FileCleaner(new FileCleaner.CleanListener() {
            @Override
            public void onCleaned(boolean success) {
                if (deleteCallback != null) {
                    deleteCallback.onFileDeleted(key, path, success);
                }
            }
        }).execute(path);
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setState(String key, CacheItem.CacheState state) {
        item(key).state = state;
        if (statusListener != null) {
            statusListener.onCacheItemChanged(key, state);
        }
    }

    public synchronized void setStatus(String key, int status) {
        item(key).status = status;
    }

    public synchronized void setStatus(String key, int status, CacheItem.CacheState state) {
        setStatus(key, status);
        setState(key, state);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized void setPath(String key, String path) {
        item(key).filePath = path;
    }

    public synchronized void setFileName(String key, String name) {
        setPath(key, new File(getDirectory(), name).getPath());
    }

    /** Returns the item of key, or an empty item when key is unknown. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public String getPath(String key) {
        return getItem(key).filePath;
    }

    public String getFileName(String key) {
        return new File(getPath(key)).getName();
    }

    public synchronized boolean containsKey(String key) {
        return items.containsKey(key);
    }

    /**
     * The cache directory: "audio" in the app's cache directory, which Android gives as
     * java.io.tmpdir.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /** A new, unique file name for the track of key. */
    public String newFileName(String key) {
        return UUID.randomUUID() + "_" + URLUtil.guessFileName(key, null, null);
    }

    /** Puts the items of other into this map; they replace the items with the same keys. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    /**
     * Adds the items of the file; throws FileNotFoundException when it does not exist. Stops
     * when task is dismissed.
     */
    public void load(Context context, String filename, Dismissible task) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((!task.isDismissed()) && ((count = in.read(buffer)) > 0)) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        if (task.isDismissed()) {
            return;
        }
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; (i < array.length()) && (!task.isDismissed()); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.state = CacheItem.CacheState.valueOf(object.getString("state"));
                item.status = object.getInt("status");
                item.downloaded = object.getBoolean("downloaded");
                item.filePath = object.getString("filePath");
                synchronized (this) {
                    items.put(object.getString("key"), item);
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Writes the items to the file, unless task is dismissed first. */
    public void save(Context context, String filename, Dismissible task) throws IOException {
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("key", entry.getKey())
                            .put("state", item.state.name())
                            .put("status", item.status)
                            .put("downloaded", item.downloaded)
                            .put("filePath", item.filePath));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        if (task.isDismissed()) {
            return;
        }
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
