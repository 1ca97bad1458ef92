/* Stand-in for the WMA API (JSR-120), which no registry serves: only what the game calls. */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    String getPayloadText();

    void setPayloadText(String text);
}
