/*
 * Holds the logged-in driver's identity and credentials as a drivers row keyed by driverId and as
 * a Gson object. Every field is exposed, so the token and auth header are serialized along with
 * the names. hasAuthToken tells whether a login can be used and getFullName builds the display
 * name. equals and hashCode cover every field, so a changed token or name makes two records for
 * the same driver differ.
 */
package com.briratro.redbull.model;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A logged-in driver as the server returns it from /v1/login. The same fields are stored in the
 * drivers table and, through the expose-only Gson, in SharedPreferences.
 */
@DatabaseTable(tableName = "drivers")
public class Driver {

    /**
     * The primary key comes from the server and is not generated, so two Driver objects with the
     * same driverId map to the same row.
     */
    @Expose
    @DatabaseField(id = true)
    private int driverId;

    @Expose
    @DatabaseField
    private int accountId;

    @Expose
    @DatabaseField
    private String authToken;

    @Expose
    @DatabaseField
    private String driverFirstname;

    @Expose
    @DatabaseField
    private String driverLastname;

    @Expose
    @DatabaseField
    private String userName;

    @Expose
    @DatabaseField
    private String authHeader;

    public Driver() {
    }

    public int getDriverId() {
        return driverId;
    }

    public void setDriverId(int driverId) {
        this.driverId = driverId;
    }

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    /**
     * True when a non-empty token is held.
     */
    public boolean hasAuthToken() {
        // An empty string counts as no token, but a single space still counts as one, because the
        // token is not trimmed here.
        return authToken != null && authToken.length() > 0;
    }

    public String getDriverFirstname() {
        return driverFirstname;
    }

    public void setDriverFirstname(String driverFirstname) {
        this.driverFirstname = driverFirstname;
    }

    public String getDriverLastname() {
        return driverLastname;
    }

    public void setDriverLastname(String driverLastname) {
        this.driverLastname = driverLastname;
    }

    /**
     * First and last name joined by a space; a missing part is left out.
     */
    public String getFullName() {
        StringBuilder sb = new StringBuilder();
        if (driverFirstname != null) {
            sb.append(driverFirstname.trim());
        }
        if (driverLastname != null && driverLastname.trim().length() > 0) {
            // A space goes in only when the builder already has text. For example, a null first
            // name with last " Doe " gives "Doe", and "Ann" with a blank last name gives "Ann". A
            // blank first name appends nothing, so no leading space appears.
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(driverLastname.trim());
        }
        return sb.toString();
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAuthHeader() {
        return authHeader;
    }

    public void setAuthHeader(String authHeader) {
        this.authHeader = authHeader;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Driver that = (Driver) o;
        // Compares every field, including the token and auth header, so a refreshed token makes
        // the old and new records unequal.
        return driverId == that.driverId && accountId == that.accountId && eq(authToken, that.authToken)
                && eq(driverFirstname, that.driverFirstname) && eq(driverLastname, that.driverLastname)
                && eq(userName, that.userName) && eq(authHeader, that.authHeader);
    }

    private static boolean eq(Object a, Object b) {
        // Null-aware equality: two nulls are equal, while null and a value are not.
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier hash over the same fields that equals compares, with a null
        // field adding 0, so equal drivers always hash alike.
        int result = driverId;
        result = 31 * result + accountId;
        result = 31 * result + (authToken != null ? authToken.hashCode() : 0);
        result = 31 * result + (driverFirstname != null ? driverFirstname.hashCode() : 0);
        result = 31 * result + (driverLastname != null ? driverLastname.hashCode() : 0);
        result = 31 * result + (userName != null ? userName.hashCode() : 0);
        result = 31 * result + (authHeader != null ? authHeader.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Leaves out the token and the auth header, so logging a driver does not print its
        // credentials.
        return "Driver{driverId=" + driverId + ", accountId=" + accountId + ", userName=" + userName
                + ", driverFirstname=" + driverFirstname + ", driverLastname=" + driverLastname + '}';
    }
}
