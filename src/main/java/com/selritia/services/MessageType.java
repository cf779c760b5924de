/*
 * A message text and an integer type, set by the constructor and read through getters.
 */
package com.selritia.services;

public class MessageType {
    private String Text;
    private int Type;

    public MessageType(String text, int type) {
        this.Text = text;
        this.Type = type;
    }

    public String getText() {
        return Text;
    }

    public int getType() {
        return Type;
    }
}
