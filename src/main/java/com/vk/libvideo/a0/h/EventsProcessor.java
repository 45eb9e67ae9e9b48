/*
 * Routes live-stream events from dispatchEvent to chat, fly, donation and action-link views held
 * in nullable fields, choosing the path by the integer event type. Events that need the author's
 * profile go through handlers that subscribe to LiveUsersController.getUser (gifts also to
 * LiveGiftsController.getGift) and pass the event to a view in onNext. Each such observer is added
 * to disposables and removes itself on error or completion, and dispose() disposes whatever is
 * still listed. The fluent setters must run before dispatching: videoOwner and userProfile are
 * dereferenced without null checks in the gift, owner and video handlers, while view fields are
 * null-checked only when a result arrives.
 */
package com.vk.libvideo.a0.h;

import android.util.Pair;

import com.vk.dto.gift.CatalogedGift;
import com.vk.dto.group.Group;
import com.vk.dto.live.LiveEventModel;
import com.vk.dto.user.UserProfile;
import com.vk.dto.video.VideoOwner;
import com.vk.libvideo.livestream.components.donation.DonationContract;
import com.vk.libvideo.livestream.components.fly.FlyContract;
import com.vk.libvideo.live.views.actionlinkssnippet.ActionLinksSnippet;
import com.vk.libvideo.live.views.chat.ChatContract;
import com.vk.libvideo.live.views.write.WriteContract;
import com.vk.log.L;

import io.reactivex.Observable;
import io.reactivex.functions.BiFunction;
import io.reactivex.observers.DisposableObserver;

import java.util.ArrayList;
import java.util.List;

public class EventsProcessor {

    private ChatContract chatContract;
    private DonationContract donationContract;
    private FlyContract flyContract;
    private ActionLinksSnippet actionLinksSnippet;
    private VideoOwner videoOwner;
    private UserProfile userProfile;

    private LiveUsersController liveUsersController;
    private LiveGiftsController liveGiftsController;

    /**
     * In-flight observers, kept so dispose() can cancel them; each observer removes itself from
     * the list on error or completion.
     */
    private List<DisposableObserver> disposables = new ArrayList<>();

    /**
     * Private so instances come only from create(); LiveGiftsController.getInstance returns one
     * shared controller, so its gift catalog cache is shared with every other user of it.
     */
    private EventsProcessor() {
        this.liveUsersController = LiveUsersController.getInstance();
        this.liveGiftsController = LiveGiftsController.getInstance();
    }

    /**
     * Resolves both the sender's profile and the gift before showing the donation; zip emits only
     * once both sources produce an item, so if either fails (for example getGift erroring when
     * giftId is not in the catalog) onError logs it and nothing is shown. Requires videoOwner and
     * userProfile to be set, since their ids are read here.
     */
    private void handleGiftEvent(int userId, final int giftId, final int amount) {
        Observable<UserProfile> userRequest = liveUsersController.getUser(userId);
        Observable<CatalogedGift> giftRequest = liveGiftsController.getGift(videoOwner.ownerId, videoOwner.videoId, userProfile.uid, giftId);

        // The BiFunction receives items in source order (user, gift) but packs the Pair as (gift,
        // profile), which is the order onNext unpacks for addGift.
        Observable<Pair<CatalogedGift, UserProfile>> giftAndUserRequest = Observable.zip(userRequest, giftRequest, new BiFunction<UserProfile, CatalogedGift, Pair<CatalogedGift, UserProfile>>() {
            @Override
            public Pair<CatalogedGift, UserProfile> apply(UserProfile profile, CatalogedGift gift) throws Exception {
                return new Pair<>(gift, profile);
            }
        });

        DisposableObserver<Pair<CatalogedGift, UserProfile>> disposable = new DisposableObserver<Pair<CatalogedGift, UserProfile>>() {
            @Override
            public void onNext(Pair<CatalogedGift, UserProfile> profileGiftPair) {
                // donationContract is read when the result arrives, not at dispatch, so a contract
                // set or cleared in between takes effect.
                if (donationContract != null) {
                    donationContract.addGift(profileGiftPair.first, profileGiftPair.second, amount);
                }
            }

            @Override
            public void onError(Throwable e) {
                L.error(e);
                disposables.remove(this);
            }

            @Override
            public void onComplete() {
                disposables.remove(this);
            }
        };

        // Subscribed first and listed second; dispose() can cancel only observers that reached the
        // list.
        giftAndUserRequest.subscribe(disposable);
        disposables.add(disposable);
    }

    /**
     * Looks up the author's profile, then passes the text captured at dispatch together with that
     * profile to the donation view.
     */
    private void handleMessageEvent(int userId, final String message) {
        Observable<UserProfile> userRequest = liveUsersController.getUser(userId);

        DisposableObserver<UserProfile> disposable = new DisposableObserver<UserProfile>() {
            @Override
            public void onNext(UserProfile profile) {
                if (donationContract != null) {
                    donationContract.addMessage(message, profile);
                }
            }

            @Override
            public void onError(Throwable e) {
                L.error(e);
                disposables.remove(this);
            }

            @Override
            public void onComplete() {
                disposables.remove(this);
            }
        };

        userRequest.subscribe(disposable);
        disposables.add(disposable);
    }

    public EventsProcessor bindGroup(Group group) {
        return this;
    }

    /**
     * Needed before any type 5 event, because handleGiftEvent reads userProfile.uid to request the
     * gift catalog.
     */
    public EventsProcessor setUserProfile(UserProfile profile) {
        this.userProfile = profile;
        return this;
    }

    /**
     * Needed before type 5, 10, 11 or 13 events, whose handlers read videoOwner fields without a
     * null check.
     */
    public EventsProcessor setVideoOwner(VideoOwner owner) {
        this.videoOwner = owner;
        return this;
    }

    public EventsProcessor setDonationContract(DonationContract contract) {
        this.donationContract = contract;
        return this;
    }

    public EventsProcessor setFlyContract(FlyContract contract) {
        this.flyContract = contract;
        return this;
    }

    public EventsProcessor setChatContract(ChatContract contract) {
        this.chatContract = contract;
        return this;
    }

    /**
     * Disposes every observer still listed so late results no longer reach the views, then empties
     * the list; the processor stays usable, and later dispatches start a fresh list.
     */
    public void dispose() {
        for (DisposableObserver disposable : disposables) {
            disposable.dispose();
        }
        disposables.clear();
    }

    public static EventsProcessor create() {
        return new EventsProcessor();
    }

    /**
     * Picks the image in priority order: the sticker object's 256-size image, then the event's own
     * stickerUrl, and only when both are null an address built from stickerId, e.g. stickerId 42
     * puts 42 into the path.
     */
    private String getStickerUrl(LiveEventModel event) {
        if (event.sticker != null) return event.sticker.getImageUrl(256);
        else if (event.stickerUrl != null) return event.stickerUrl;
        else return String.format("https://vk.com/images/stickers/%s/256b.png#stick", event.stickerId);
    }

    /**
     * Attaches the fetched profile to event.user before handing the event to the chat, together
     * with the owner's group and profile read from videoOwner at delivery time.
     */
    private void handleUserEvent(final LiveEventModel event) {
        Observable<UserProfile> userRequest = liveUsersController.getUser(event.userId);

        DisposableObserver<UserProfile> disposable = new DisposableObserver<UserProfile>() {
            @Override
            public void onNext(UserProfile profile) {
                event.user = profile;
                if (chatContract != null) {
                    chatContract.addEventWithOwner(event, videoOwner.group, videoOwner.profile);
                }
            }

            @Override
            public void onError(Throwable e) {
                L.error(e);
                disposables.remove(this);
            }

            @Override
            public void onComplete() {
                disposables.remove(this);
            }
        };

        userRequest.subscribe(disposable);
        disposables.add(disposable);
    }

    /**
     * Same profile lookup as handleUserEvent, but the chat receives the event without any owner
     * data.
     */
    private void handleBasicUserEvent(final LiveEventModel event) {
        Observable<UserProfile> userRequest = liveUsersController.getUser(event.userId);

        DisposableObserver<UserProfile> disposable = new DisposableObserver<UserProfile>() {
            @Override
            public void onNext(UserProfile profile) {
                event.user = profile;
                if (chatContract != null) {
                    chatContract.addEvent(event);
                }
            }

            @Override
            public void onError(Throwable e) {
                L.error(e);
                disposables.remove(this);
            }

            @Override
            public void onComplete() {
                disposables.remove(this);
            }
        };

        userRequest.subscribe(disposable);
        disposables.add(disposable);
    }

    /**
     * Like handleUserEvent, but also passes the owner's video along with group and profile.
     */
    private void handleExtendedUserEvent(final LiveEventModel event) {
        Observable<UserProfile> userRequest = liveUsersController.getUser(event.userId);

        DisposableObserver<UserProfile> disposable = new DisposableObserver<UserProfile>() {
            @Override
            public void onNext(UserProfile profile) {
                event.user = profile;
                if (chatContract != null) {
                    chatContract.addEventWithVideo(event, videoOwner.group, videoOwner.profile, videoOwner.video);
                }
            }

            @Override
            public void onError(Throwable e) {
                L.error(e);
                disposables.remove(this);
            }

            @Override
            public void onComplete() {
                disposables.remove(this);
            }
        };

        userRequest.subscribe(disposable);
        disposables.add(disposable);
    }

    public void bindWriteContract(WriteContract writeContract) {
    }

    /**
     * Types not listed, such as 4, 6 or 9, fall through with no effect. Types that need the
     * author's profile reach their views only when the lookup emits, while the other types update
     * the fly, chat or snippet views at once.
     */
    public void dispatchEvent(LiveEventModel event) {
        switch (event.type) {
            case 1: {
                handleBasicUserEvent(event);
                break;
            }
            case 2: {
                // A comment with a sticker id is shown as a flying sticker, otherwise in the chat
                if (event.stickerId != 0) {
                    if (flyContract != null) flyContract.addSticker(event.userId, getStickerUrl(event),
                            event.stickerId, System.currentTimeMillis(), false);
                } else {
                    if (chatContract != null) chatContract.addComment(event, false);
                }
                break;
            }
            case 3: {
                // Routed to the donation view rather than the chat, after the author's profile is
                // fetched.
                handleMessageEvent(event.userId, event.message);
                break;
            }
            case 5: {
                // giftCount becomes the amount shown with the gift.
                handleGiftEvent(event.userId, event.giftId, event.giftCount);
                break;
            }
            case 7: {
                // Reactions are stamped with the current time at dispatch.
                if (flyContract != null) {
                    flyContract.addReaction(event.userId, System.currentTimeMillis(), false);
                }
                break;
            }
            case 8: {
                if (chatContract != null) {
                    chatContract.addNotice(event, false);
                }
                break;
            }
            case 10:
            // Both types share the handler that attaches the owner's group and profile.
            case 11: {
                handleUserEvent(event);
                break;
            }
            // Unlike type 2, every type 12 event goes to the fly view as a sticker regardless of
            // stickerId.
            case 12: {
                if (flyContract != null) {
                    flyContract.addSticker(event.userId, getStickerUrl(event),
                            event.stickerId, System.currentTimeMillis(), false);
                }
                break;
            }
            case 13: {
                handleExtendedUserEvent(event);
                break;
            }
            case 14: {
                // The snippet is hidden before its link is replaced; a null actionLink clears the
                // current link.
                if (actionLinksSnippet != null) {
                    actionLinksSnippet.setVisible(false);
                    if (event.actionLink == null) {
                        actionLinksSnippet.setActionLink(null);
                    } else {
                        actionLinksSnippet.setActionLink(event.actionLink);
                    }
                }
                break;
            }
            case 15: {
                // Each view is handled on its own, so a missing fly view does not stop the snippet
                // state update.
                if (flyContract != null) {
                    flyContract.clear();
                }
                if (actionLinksSnippet != null) {
                    actionLinksSnippet.setState(event.actionLinksState);
                }
                break;
            }
            case 16: {
                if (chatContract != null) {
                    chatContract.addInfoEvent(event, false);
                }
                break;
            }
        }
    }

    public void setActionLinksSnippet(ActionLinksSnippet actionLinksSnippet) {
        this.actionLinksSnippet = actionLinksSnippet;
    }
}
