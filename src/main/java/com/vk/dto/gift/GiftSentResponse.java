package com.vk.dto.gift;

/** The answer to a sent gift: the balance left. */
public class GiftSentResponse {

    public final int balance;

    public GiftSentResponse(int balance) {
        this.balance = balance;
    }
}
