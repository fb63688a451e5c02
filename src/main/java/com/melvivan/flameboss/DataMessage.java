/*
 * Carries a message as three plain properties, each with a getter and a setter: a type string, an
 * int id that starts at 0, and a message string.
 */
package com.melvivan.flameboss;

public class DataMessage {
    private String type;
    private int id;
    private String message;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
