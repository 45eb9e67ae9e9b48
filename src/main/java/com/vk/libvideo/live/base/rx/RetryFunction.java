/*
 * Turns the error stream that retryWhen hands in into timer ticks, each of which makes retryWhen
 * resubscribe, with no limit on retries.
 */
package com.vk.libvideo.live.base.rx;

import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

/** For retryWhen: after each error, subscribes again [delayMs] later. */
public class RetryFunction implements Function<Observable<Throwable>, ObservableSource<?>> {

    private final int delayMs;

    public RetryFunction(int delayMs) {
        this.delayMs = delayMs;
    }

    @Override
    public ObservableSource<?> apply(Observable<Throwable> errors) {
        // Observable.timer runs on RxJava's computation scheduler, so each resubscription starts
        // on that scheduler.
        return errors.flatMap(error -> Observable.timer(delayMs, TimeUnit.MILLISECONDS));
    }
}
