/*
 * Stand-in for WMA (JSR-120), which no registry serves: only the members MobilDo calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    String getPayloadText();

    void setPayloadText(String data);
}
