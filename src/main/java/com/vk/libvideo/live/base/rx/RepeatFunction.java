/*
 * Turns each completion of a repeatWhen source into a one-shot delay, and the timer's tick
 * triggers the next subscription.
 */
package com.vk.libvideo.live.base.rx;

import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

/** For repeatWhen: after each completion, subscribes again [delayMs] later. */
public class RepeatFunction implements Function<Observable<Object>, ObservableSource<?>> {

    private final int delayMs;

    public RepeatFunction(int delayMs) {
        this.delayMs = delayMs;
    }

    @Override
    public ObservableSource<?> apply(Observable<Object> completions) {
        // For example, with delayMs 2000, a source that completes at 0 s is subscribed again at 2
        // s.
        return completions.flatMap(done -> Observable.timer(delayMs, TimeUnit.MILLISECONDS));
    }
}
