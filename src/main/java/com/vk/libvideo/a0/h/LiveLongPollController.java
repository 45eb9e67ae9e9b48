/*
 * Streams live events for one video over HTTP long polling: observeEvents first obtains the poll
 * server address, then pollEvents runs one blocking request per subscription, parses it into a
 * LiveLongPollModel, trims crowded event types and emits the rest one by one. After a completed
 * poll the source is resubscribed through RepeatFunction. An IOException retries the same URL
 * after 3 seconds, while other errors travel to the outer retryWhen, where any resubscription
 * starts again from fetching a server address. Requests run on the io scheduler and events are
 * delivered on the Android main thread.
 */
package com.vk.libvideo.a0.h;

import com.vk.api.video.VideoGetLongPollServer;
import com.vk.core.network.Network;
import com.vk.dto.live.LiveEventModel;
import com.vk.dto.live.LiveLongPollModel;
import com.vk.libvideo.live.base.rx.RepeatFunction;
import com.vk.libvideo.live.base.rx.RetryFunction;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Cancellable;
import io.reactivex.functions.Function;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class LiveLongPollController {

    private static volatile LiveLongPollController instance;

    public static LiveLongPollController getInstance() {
        if (instance == null) {
            synchronized (LiveLongPollController.class) {
                if (instance == null) {
                    instance = new LiveLongPollController();
                }
            }
        }
        return instance;
    }

    /**
     * Observable.create reuses this one instance on every repeat and retry, so pollUrl carries the
     * newest timestamp from one poll to the next, while call and response are replaced on each
     * request.
     */
    private ObservableOnSubscribe<LiveEventModel> createPollSource(final String url, final int ownerId, final int videoId) {
        return new ObservableOnSubscribe<LiveEventModel>() {

            private String pollUrl = url;
            private Call call;
            private Response response;

            // Replaces only the first ts= and its digits, e.g. ts=17 with ts 40 becomes ts=40; a
            // url without ts= comes back unchanged.
            private String withTimestamp(String url, int ts) {
                return url.replaceFirst("ts=\\d*", "ts=" + ts);
            }

            // Closes the response before cancelling the call and nulls both, so the repeated calls
            // from the cancellable, the start of subscribe and after the body read do nothing the
            // second time.
            private void cancelCall() {
                if (response != null) {
                    response.close();
                    response = null;
                }
                if (call != null) {
                    call.cancel();
                    call = null;
                }
            }

            @Override
            public void subscribe(ObservableEmitter<LiveEventModel> e) {
                // Disposal cancels the in-flight OkHttp call from another thread, which makes the
                // blocking execute or read throw; exceptions from cancelling are swallowed.
                e.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() throws Exception {
                        try {
                            cancelCall();
                        } catch (Exception ignored) { }
                    }
                });
                // Clears anything left from a previous subscription of this shared source before
                // the new request starts.
                cancelCall();

                Request.Builder request = new Request.Builder();
                request.url(pollUrl);
                Request nativeRequest = request.build();

                try {
                    call = Network.getClient().newCall(nativeRequest);
                    response = call.execute();
                    String body = response.body().string();
                    // Released as soon as the body is read, so the connection is not held during
                    // parsing and the paced emission below.
                    cancelCall();

                    JSONObject json = new JSONObject(body);
                    LiveLongPollModel poll = new LiveLongPollModel(json, ownerId, videoId);
                    // Nothing is emitted once the subscriber has disposed.
                    if (e != null && !e.isDisposed()) {
                        if (poll.failed) {
                            // A failed poll is not an IOException, so the inner retry handler
                            // passes it on to observeEvents instead of retrying the same URL.
                            e.onError(new Exception());
                        } else {
                            // Always rebuilt from the original url, so the next repeat asks for
                            // events after this poll's timestamp.
                            pollUrl = withTimestamp(url, poll.ts);

                            filterEvents(poll);

                            for (LiveEventModel event : poll.events) {
                                e.onNext(event);
                                // Spaces events 200 ms apart on the io thread; any exception here,
                                // such as an interrupted sleep, lands in the catch, which emits an
                                // error only if the subscriber is still attached.
                                Thread.sleep(200);
                            }
                            // Completing is what lets repeatWhen start the next poll.
                            e.onComplete();
                        }
                    }
                } catch (Exception ex) {
                    if (e != null && !e.isDisposed()) {
                        e.onError(ex);
                    }
                }
            }
        };
    }

    // Limits how many events of the throttled types are kept from one poll response
    private void filterEvents(LiveLongPollModel poll) {
        // The events are copied and the original list rebuilt in place, because adding to the list
        // being iterated would throw ConcurrentModificationException.
        List<LiveEventModel> filtered = new ArrayList<>();
        filtered.addAll(poll.events);

        poll.events.clear();

        // Caps per poll: 4 for type 2 without a sticker, 5 shared by type 2 with a sticker and
        // type 12, 5 for type 4 and 5 for type 7; events past a cap are dropped, order is kept and
        // other types all pass. E.g. three type 2 stickers followed by four type 12 events keep
        // the three and the first two type 12.
        int commentCount = 0, stickerCount = 0, type4Count = 0, reactionCount = 0;

        for (LiveEventModel event : filtered) {
            switch (event.type) {
                case 2: {
                    if (event.stickerId == 0) {
                        if (commentCount < 4) {
                            commentCount++;
                            poll.events.add(event);
                        }
                    } else {
                        if (stickerCount < 5) {
                            stickerCount++;
                            poll.events.add(event);
                        }
                    }
                    break;
                }
                case 4: {
                    if (type4Count < 5) {
                        type4Count++;
                        poll.events.add(event);
                    }
                    break;
                }
                case 7: {
                    if (reactionCount < 5) {
                        reactionCount++;
                        poll.events.add(event);
                    }
                    break;
                }
                case 12: {
                    if (stickerCount < 5) {
                        stickerCount++;
                        poll.events.add(event);
                    }
                    break;
                }
                default: {
                    poll.events.add(event);
                    break;
                }
            }
        }
    }

    private Observable<String> fetchLongPollServer(final int ownerId, final int videoId) {
        // Deferred so every retry builds a fresh server request; the scheduling and RetryFunction
        // here cover this step alone.
        return Observable.defer(new Callable<ObservableSource<? extends String>>() {
            @Override
            public ObservableSource<? extends String> call() throws Exception {
                return new VideoGetLongPollServer(videoId, ownerId).toObservable();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).unsubscribeOn(Schedulers.io()).retryWhen(new RetryFunction(5000));
    }

    private Observable<LiveEventModel> pollEvents(String url, final int ownerId, final int videoId) {
        // Repeats after each completed poll and retries after errors, both against the same
        // createPollSource instance and so the same pollUrl.
        return Observable.create(createPollSource(url, ownerId, videoId))
                .repeatWhen(new RepeatFunction(300))
                .retryWhen(createRetryHandler())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io());
    }

    private Function<Observable<Throwable>, ObservableSource<?>> createRetryHandler() {
        return new Function<Observable<Throwable>, ObservableSource<?>>() {
            @Override
            public ObservableSource<?> apply(Observable<Throwable> throwableObservable) throws Exception {
                return throwableObservable.flatMap(new Function<Throwable, ObservableSource<?>>() {
                    @Override
                    public ObservableSource<?> apply(Throwable e) throws Exception {
                        // Network errors are retried after a delay, anything else ends the stream
                        if (e instanceof IOException) {
                            // The timer's single item makes retryWhen resubscribe 3 seconds later,
                            // reusing the last pollUrl.
                            return Observable.timer(3000, TimeUnit.MILLISECONDS);
                        } else {
                            return Observable.error(e);
                        }
                    }
                });
            }
        };
    }

    public Observable<LiveEventModel> observeEvents(final int ownerId, final int videoId) {
        // Each server address starts its own poll stream; an error escaping pollEvents reaches
        // this retryWhen, so a retry fetches a new address before polling again.
        return fetchLongPollServer(ownerId, videoId).flatMap(new Function<String, ObservableSource<LiveEventModel>>() {
            @Override
            public ObservableSource<LiveEventModel> apply(String s) throws Exception {
                return pollEvents(s, ownerId, videoId);
            }
        }).retryWhen(new RetryFunction(5000)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).unsubscribeOn(Schedulers.io());
    }
}
