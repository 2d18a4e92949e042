package AlnoLin;

import java.io.IOException;

import javax.wireless.messaging.Message;

/**
 * Resultado de um recebimento: a mensagem ou o erro
 */
public final class ReceivedMessage {
    public Message message;
    public IOException error;
}
