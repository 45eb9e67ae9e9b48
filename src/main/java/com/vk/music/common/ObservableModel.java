package com.vk.music.common;

import java.util.concurrent.CopyOnWriteArrayList;

/** A model with observers of type T that it tells of its changes. */
public abstract class ObservableModel<T> {

    private final CopyOnWriteArrayList<T> observers = new CopyOnWriteArrayList<>();

    public void addObserver(T observer) {
        observers.addIfAbsent(observer);
    }

    public void removeObserver(T observer) {
        observers.remove(observer);
    }

    /** Runs the action for each observer. */
    public void notifyObservers(ModelEventAction<T> action) {
        for (T observer : observers) {
            action.accept(observer);
        }
    }

    /** Drops the observers. */
    public void destroy() {
        observers.clear();
    }

    public interface ModelEventAction<T> {
        void accept(T observer);
    }
}
