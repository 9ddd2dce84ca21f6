/*
 * Immutable event that carries an alert's title, message, id and type from the poster to
 * subscribers; every value is set in the constructor and only read back through getters.
 */
package com.briratro.redbull.eventbus;

/**
 * Posted when a regulation alert fires, so the visible activity can show it.
 */
public class RegulationAlertEvent {

    private final String title;
    private final String message;
    private final int id;
    private final int type;

    public RegulationAlertEvent(String title, String message, int id, int type) {
        this.title = title;
        this.message = message;
        this.id = id;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }
}
