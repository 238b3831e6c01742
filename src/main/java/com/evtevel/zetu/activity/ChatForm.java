/*
 * Reuses WritePost's form, checks and mailer unchanged and only swaps its six words, so the first
 * field asks for a name or email.
 */
package com.evtevel.zetu.activity;

/**
 * form for a message to the app's makers, signed with a name or address, mailed like a story
 */
public class ChatForm extends WritePost {
    @Override
    protected String[] words() {
        return new String[]{"Your name or email", "Your message", "Chat from ", "Sending message",
                "Couldn't send message, check internet", "Message successfully sent"};
    }
}
