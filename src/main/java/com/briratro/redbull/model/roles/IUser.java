/*
 * Minimal contract for a logged-in user: a numeric id and a role.
 */
package com.briratro.redbull.model.roles;

import com.briratro.redbull.Constants;

public interface IUser {

    int getId();

    Constants.UserRoles getRole();

}
