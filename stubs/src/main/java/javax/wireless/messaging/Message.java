/* Stand-in for the WMA API (JSR-120), which no registry serves: only what the game calls. */
package javax.wireless.messaging;

public interface Message {
    String getAddress();

    void setAddress(String address);

    java.util.Date getTimestamp();
}
