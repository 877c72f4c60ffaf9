package org.valrilor.acme.environment.error;

/**
 * A problem found while type-checking or evaluating a design rule: what went wrong, in words.
 */
public class AcmeError {

    /**
     * Null until setMessageText is called; getMessageText returns it as set.
     */
    private String m_messageText;

    /**
     * Sets the text that tells what went wrong.
     */
    public void setMessageText(String messageText) {
        m_messageText = messageText;
    }

    /**
     * Returns the text that tells what went wrong.
     */
    public String getMessageText() {
        return m_messageText;
    }
}
