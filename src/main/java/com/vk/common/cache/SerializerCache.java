package com.vk.common.cache;

import com.vk.core.util.AppContextHolder;
import com.vk.log.L;

import io.reactivex.Observable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/** Keeps objects in files by key (the app's cache folder), for a screen's state across a restart of the app. */
public final class SerializerCache {

    public static final SerializerCache instance = new SerializerCache();

    private SerializerCache() {
    }

    private File file(String key) {
        File dir = new File(AppContextHolder.context.getCacheDir(), "serializer");
        dir.mkdirs();
        return new File(dir, key);
    }

    public void save(String key, Serializable value) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(key)))) {
            out.writeObject(value);
        } catch (Exception e) {
            L.error("Can't save " + key, e);
        }
    }

    /** Emits the object kept under key, at once; nothing if there is none. With remove, it is no longer kept. */
    @SuppressWarnings("rawtypes")
    public Observable load(String key, boolean remove) {
        return Observable.defer(() -> {
            File file = file(key);
            if (!file.exists()) {
                return Observable.empty();
            }
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                return Observable.just(in.readObject());
            } finally {
                if (remove) {
                    file.delete();
                }
            }
        });
    }
}
