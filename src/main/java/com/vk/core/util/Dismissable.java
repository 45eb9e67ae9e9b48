package com.vk.core.util;

/** Something shown that can be closed. */
public interface Dismissable {
    void dismiss();
}
