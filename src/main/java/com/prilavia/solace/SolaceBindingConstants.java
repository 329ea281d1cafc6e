/*
 * Adds a message-id transport header key to the inherited binding constants.
 */
package com.prilavia.solace;

import com.prilavia.lang.XString;

public class SolaceBindingConstants extends SolaceBindingProperties {
    public static XString TRANSPORT_HEADER_MESSAGE_ID = XString.create("msgid");
}
