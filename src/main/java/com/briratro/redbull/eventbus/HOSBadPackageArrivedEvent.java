/*
 * Empty marker event; its type alone signals that a bad HOS package arrived.
 */
package com.briratro.redbull.eventbus;

public class HOSBadPackageArrivedEvent {

}
