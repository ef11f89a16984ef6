/*
 * Response with two lists of login identities, one for following and one for followers.
 */
package com.elnovik.features.follow;

import com.elnovik.model.LoginIdentity;

import java.util.List;

public class GetFollowingFollowersResponse {
    public List<LoginIdentity> following;
    public List<LoginIdentity> followers;
}
