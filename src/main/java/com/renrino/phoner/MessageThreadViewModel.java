package com.renrino.phoner;

import androidx.lifecycle.ViewModel;

/** The text being written in a conversation, kept across configuration changes. */
public class MessageThreadViewModel extends ViewModel {
    private String messageText = "";

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String text) {
        messageText = text;
    }
}
