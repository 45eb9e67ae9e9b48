/*
 * Process-wide singleton that serves a gift catalog per video, memoized in a map after the first
 * successful fetch, resolves single gifts by id from that catalog, and builds deferred balance and
 * send-gift requests. getGift sits on top of getGiftCatalog, so the first lookup for a video
 * triggers the network fetch and later ones are answered from the cache.
 */
package com.vk.libvideo.a0.h;

import com.vk.api.account.AccountGetBalance;
import com.vk.api.video.VideoLiveGetGiftCatalog;
import com.vk.core.util.DeviceState;
import com.vk.dto.gift.CatalogedGift;
import com.vk.dto.gift.GiftSentResponse;
import com.vk.dto.video.VideoOwner;
import com.vk.libvideo.live.base.rx.RetryFunction;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;

public class LiveGiftsController {

    private static volatile LiveGiftsController instance;

    /**
     * One generator for the controller; sendGift draws each request id from it.
     */
    private final Random random;
    private final Map<String, List<CatalogedGift>> giftCache;

    private LiveGiftsController() {
        giftCache = new HashMap<>();
        random = new Random();
    }

    /**
     * Double-checked locking: the volatile field makes the unlocked first check see a fully built
     * instance, and the second check inside the lock stops two threads from both creating one.
     */
    public static LiveGiftsController getInstance() {
        if (instance == null) {
            synchronized (LiveGiftsController.class) {
                if (instance == null) {
                    instance = new LiveGiftsController();
                }
            }
        }
        return instance;
    }

    public Observable<Integer> getBalance() {
        return new AccountGetBalance().toObservable();
    }

    public Observable<List<CatalogedGift>> getGiftCatalog(final int ownerId, final int videoId, final int userId) {
        final String key = VideoOwner.createKey(ownerId, videoId);

        // The catalog is fetched once per video and then served from the cache
        if (giftCache.get(key) == null) {
            // The cache is checked when this method is called, not on subscription, so two calls
            // made before the first fetch finishes both go to the network. The online check runs
            // on every subscription, so each retry re-tests connectivity, and being offline yields
            // an error for retryWhen.
            return Observable.defer(new Callable<ObservableSource<? extends List<CatalogedGift>>>() {
                @Override
                public ObservableSource<? extends List<CatalogedGift>> call() throws Exception {
                    if (DeviceState.INSTANCE.isOnline()) {
                        return new VideoLiveGetGiftCatalog(ownerId, videoId, userId).toObservable();
                    } else {
                        return Observable.error(new Throwable());
                    }
                }
            }).map(new Function<List<CatalogedGift>, List<CatalogedGift>>() {
                @Override
                public List<CatalogedGift> apply(List<CatalogedGift> catalogedGifts) throws Exception {
                    // Storing inside map means only a successful response is cached.
                    giftCache.put(key, catalogedGifts);
                    return catalogedGifts;
                }
            }).retryWhen(new RetryFunction(5000));
        }

        return Observable.just(giftCache.get(key));
    }

    /**
     * Linear search by gift.gift.id over the catalog; when nothing matches, the thrown Exception
     * reaches the subscriber as onError instead of an item.
     */
    public Observable<CatalogedGift> getGift(final int ownerId, final int videoId, final int userId, final int giftId) {
        return getGiftCatalog(ownerId, videoId, userId).flatMap(new Function<List<CatalogedGift>, ObservableSource<CatalogedGift>>() {
            @Override
            public ObservableSource<CatalogedGift> apply(List<CatalogedGift> catalogedGifts) throws Exception {
                for (CatalogedGift gift : catalogedGifts) {
                    if (gift.gift.id == giftId) {
                        return Observable.just(gift);
                    }
                }
                throw new Exception();
            }
        });
    }

    public Observable<GiftSentResponse> sendGift(int ownerId, int videoId, int giftId) {
        // The request id is drawn once here and attempts starts at 0, so every resubscription of
        // the deferred source sends the same id.
        return Observable.defer(new SendGiftTask(this, ownerId, videoId, giftId, random.nextInt(), new int[]{0}));
    }
}
