/* Stand-in for the WMA API (JSR-120), which no registry serves: only what the game calls. */
package javax.wireless.messaging;

public interface MessageConnection extends javax.microedition.io.Connection {
    String TEXT_MESSAGE = "text";
    String BINARY_MESSAGE = "binary";

    Message newMessage(String type);

    Message newMessage(String type, String address);

    void send(Message message) throws java.io.IOException;
}
