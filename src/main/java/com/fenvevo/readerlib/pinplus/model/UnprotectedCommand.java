package com.fenvevo.readerlib.pinplus.model;

/** A command the backend lets the app send to a PIN+ reader outside its protected mode, with the time to wait for it. */
public class UnprotectedCommand {

    /** The kinds of unprotected command, by the key the backend sends them under. */
    public enum Type {
        DISPLAY("display"),
        LED("led");

        private final String mText;

        Type(String text) {
            mText = text;
        }

        public String getText() {
            return mText;
        }
    }

    private final Type mType;
    private final String mCommand;
    private final int mAppTimeout;

    public UnprotectedCommand(Type type, String command, int appTimeout) {
        mType = type;
        mCommand = command;
        mAppTimeout = appTimeout;
    }

    public Type getType() {
        return mType;
    }

    public String getCommand() {
        return mCommand;
    }

    public int getAppTimeout() {
        return mAppTimeout;
    }
}
