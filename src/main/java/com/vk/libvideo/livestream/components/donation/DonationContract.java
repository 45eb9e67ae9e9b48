package com.vk.libvideo.livestream.components.donation;

import com.vk.dto.gift.CatalogedGift;
import com.vk.dto.user.UserProfile;

/** Shows a live video's donations: gifts and donation messages. */
public interface DonationContract {
    void addGift(CatalogedGift gift, UserProfile user, int count);

    void addMessage(String message, UserProfile user);
}
