/*
 * Holds a message header whose text form is "type,length" with an optional ",command", and
 * converts between that form and the fields.
 */
package com.elvarix.API.model;

public class NetMessage {
    public enum Type {
        Image,
        Voice,
        Music,
        Video,
        Command,
        Temperature
    }

    int type;
    public int length;
    public String command;
    public String message;

    public NetMessage(Type type){
        this.type = type.ordinal();
    }

    /**
     * Parses the Serialize form; for example, "3,120,X" gives type 3, length 120 and command "X".
     * A non-numeric field throws NumberFormatException.
     */
    public NetMessage(String s){
        String[] parts = s.split(",");
        type = Integer.valueOf(parts[0]);
        length = Integer.valueOf(parts[1]);
        if (parts.length > 2) {
            command = parts[2];
        }
    }

    public int getType(){
        return type;
    }

    public String Serialize(){
        return type + "," + length + (command != null ? "," + command : "");
    }
}
