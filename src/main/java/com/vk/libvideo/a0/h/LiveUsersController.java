package com.vk.libvideo.a0.h;

import com.vk.api.users.UsersGet;
import com.vk.dto.user.UserProfile;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.Observable;

/** Process-wide singleton that looks users up once and keeps them. */
public class LiveUsersController {

    private static final LiveUsersController instance = new LiveUsersController();

    private final Map<Integer, UserProfile> users = new ConcurrentHashMap<>();

    public static LiveUsersController getInstance() {
        return instance;
    }

    /** The user [id], from the cache or asked for, on the main thread. */
    public Observable<UserProfile> getUser(final int id) {
        UserProfile cached = users.get(id);
        if (cached != null) return Observable.just(cached);
        return new UsersGet(Collections.singletonList(id)).toUiObservable().flatMap(list -> {
            if (list.isEmpty()) return Observable.<UserProfile>error(new IllegalArgumentException("No user " + id));
            users.put(id, list.get(0));
            return Observable.just(list.get(0));
        });
    }
}
