package AlnoLin;

/**
 * Trata as mensagens da fila de recebimento ate ser parado
 */
public interface MessageProcessor extends Runnable {
    /**
     * Makes run return, which ends the handling of the receive queue.
     */
    void stop();
}
