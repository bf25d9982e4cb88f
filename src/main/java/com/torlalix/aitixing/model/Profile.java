/*
 * Data holder pairing a User with a Contact. Both are non-static inner classes, so creating one in
 * plain Java needs an enclosing Profile instance.
 */
package com.torlalix.aitixing.model;

public class Profile {

    public User user;
    public Contact contact;

    public class User {
        public int id;
        public String username;
        public String avatar;
        public int group;
    }

    public class Contact {
        public int id;
        public String email;
        public String mobile;
        public String name;
        public int countryCode;
        public int gender;
        public int userId;
    }
}
