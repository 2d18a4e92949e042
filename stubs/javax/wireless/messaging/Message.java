/*
 * Stand-in for WMA (JSR-120), which no registry serves: only the members MobilDo calls.
 */
package javax.wireless.messaging;

public interface Message {
    String getAddress();

    void setAddress(String address);
}
