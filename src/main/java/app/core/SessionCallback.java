/*
 * Callback contract for socket events; every method receives the IoSession involved, and onMessage
 * also receives the text.
 */
package app.core;

import org.apache.mina.core.session.IoSession;

/**
 * Listener for the shared socket: SocketClient reports each received line, a closed or lost
 * session, and a sent message.
 */
public interface SessionCallback {
    void onMessage(IoSession session, String message);

    void onClose(IoSession session);

    void onOpen(IoSession session);
}
