/*
 * Stores a user profile as an ActiveAndroid row with name, email, url, description and a flag
 * column marking the current user.
 */
package com.mimevia.tools.ideagrowr.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "User")
public class User extends Model {

    @Column(name = "username")
    public String username;

    @Column(name = "email")
    public String email;

    @Column(name = "url")
    public String url;

    @Column(name = "description")
    public String description;

    /**
     * Boxed, so it can be null. Question's constructor unboxes it and needs it set.
     */
    @Column(name = "isCurrentUser")
    public Boolean currentUser;

    // Empty constructor for orm
    public User() {
        super();
    }

    public User(String username, String email, String url, String description, Boolean currentUser) {
        this.username = username;
        this.email = email;
        this.url = url;
        this.description = description;
        this.currentUser = currentUser;
    }

    public Boolean getCurrentUser() {
        return currentUser;
    }

}
