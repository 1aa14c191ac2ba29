/*
 * Holds one message with its date and sender, all stored as strings.
 */
package com.example.marlon.winstantly;

public class SingleMessage {

    String date, message, sent_by;

    public SingleMessage(String date, String message, String sent_by){
        this.date = date;
        this.message = message;
        this.sent_by = sent_by;
    }
}
