// Stand-in for JCSMP's Message (the typed-message parent of BytesMessage).
package com.solacesystems.jcsmp;

public interface Message extends BytesXMLMessage {
}
