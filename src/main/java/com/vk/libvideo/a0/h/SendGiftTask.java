/*
 * Deferred factory for the send-gift request: each call builds a new VideoLiveSendGift from the
 * fixed owner, video, gift and request ids and the current first element of the shared attempts
 * array.
 */
package com.vk.libvideo.a0.h;

import com.vk.api.video.VideoLiveSendGift;
import com.vk.dto.gift.GiftSentResponse;

import io.reactivex.ObservableSource;

import java.util.concurrent.Callable;

class SendGiftTask implements Callable<ObservableSource<GiftSentResponse>> {
    final int ownerId;
    final int videoId;
    final int giftId;
    final int requestId;
    final int[] attempts;

    SendGiftTask(LiveGiftsController controller, int ownerId, int videoId, int giftId, int requestId, int[] attempts) {
        this.ownerId = ownerId;
        this.videoId = videoId;
        this.giftId = giftId;
        this.requestId = requestId;
        this.attempts = attempts;
    }

    @Override
    public ObservableSource<GiftSentResponse> call() throws Exception {
        // attempts[0] is read at call time, so a value written into the shared array before a
        // resubscription is sent with that request.
        return new VideoLiveSendGift(ownerId, videoId, giftId, requestId, attempts[0]).toObservable();
    }
}
