package com.ralnonor.xmleditor.preferences;

/**
 * A page that parts of it report to: an error keeps it from being OKed.
 */
public interface IAbstractPage {
    void setMessages(String error, String warning);
}
