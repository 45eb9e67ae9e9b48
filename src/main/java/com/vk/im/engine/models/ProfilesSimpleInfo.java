/*
 * Holds four id-keyed maps of profiles, one per kind, which callers read, replace, clear or merge
 * from another instance. Member lookup goes through get, which picks the user map or the group map
 * by the sign of the id.
 */
package com.vk.im.engine.models;

import android.util.SparseArray;

import com.vk.core.extensions.SparseArrayExtKt;
import com.vk.im.engine.models.contacts.Contact;
import com.vk.im.engine.models.emails.Email;
import com.vk.im.engine.models.groups.Group;
import com.vk.im.engine.models.users.User;

/** Profiles by id: users, contacts, emails and groups. */
public class ProfilesSimpleInfo {
    private SparseArray<Contact> contacts = new SparseArray<>();
    private SparseArray<User> users = new SparseArray<>();
    private SparseArray<Email> emails = new SparseArray<>();
    private SparseArray<Group> groups = new SparseArray<>();

    public SparseArray<Contact> getContacts() {
        return contacts;
    }

    /**
     * Stores the given array itself, so later changes made through either reference are seen by
     * both.
     */
    public void setContacts(SparseArray<Contact> contacts) {
        this.contacts = contacts;
    }

    public SparseArray<User> getUsers() {
        return users;
    }

    public void setUsers(SparseArray<User> users) {
        this.users = users;
    }

    public SparseArray<Email> getEmails() {
        return emails;
    }

    public void setEmails(SparseArray<Email> emails) {
        this.emails = emails;
    }

    public SparseArray<Group> getGroups() {
        return groups;
    }

    public void setGroups(SparseArray<Group> groups) {
        this.groups = groups;
    }

    /** The profile of the member [id]: a user's (id > 0) or a group's (id < 0). */
    public Profile get(int id) {
        // Example: get(5) reads users key 5, get(-7) reads groups key 7, and get(0) reads groups
        // key 0; an absent key gives null.
        return id > 0 ? users.get(id) : groups.get(-id);
    }

    public Profile findProfile(Member member) {
        return get(member.getId());
    }

    /**
     * Empties the maps in place, so a caller holding an array from a getter sees it emptied too.
     */
    public void clear() {
        contacts.clear();
        users.clear();
        emails.clear();
        groups.clear();
    }

    /** Adds the profiles of [other], over those of the same ids. */
    public void merge(ProfilesSimpleInfo other) {
        SparseArrayExtKt.addAll(contacts, other.contacts);
        SparseArrayExtKt.addAll(users, other.users);
        SparseArrayExtKt.addAll(emails, other.emails);
        SparseArrayExtKt.addAll(groups, other.groups);
    }
}
