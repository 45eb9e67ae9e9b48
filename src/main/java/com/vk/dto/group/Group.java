package com.vk.dto.group;

import com.vk.dto.common.VerifyInfo;

/** A community: its id, name and photo. */
public class Group {

    public int id;
    public String name;
    public String photo;
    public VerifyInfo verifyInfo;

    public Group() {
    }
}
