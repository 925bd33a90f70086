package quavero.sendfilesandapps;

/**
 * The strings WifiFileReceiver sends to the sender. Each message's value is its own name, since
 * FileSendThread compares the replies with these same literals. main_version follows "version "
 * in the handshake of both sides, which send "version 1".
 */
class ProtocolMessages {
    final String main_version = "1";
    final String OK_SEND_THE_FILE = "OK_SEND_THE_FILE";
    final String FILE_RECEIVING_COMPLETED_SEND_THE_NEXT_FILE = "FILE_RECEIVING_COMPLETED_SEND_THE_NEXT_FILE";
    final String NO_MEMORY_DO_NOT_SEND_THE_FILE = "NO_MEMORY_DO_NOT_SEND_THE_FILE";
    final String OK_SEND_THE_DIRECTORY = "OK_SEND_THE_DIRECTORY";
    final String DIRECTORY_RECEIVING_COMPLETED_SEND_THE_NEXT_DIRECTORY = "DIRECTORY_RECEIVING_COMPLETED_SEND_THE_NEXT_DIRECTORY";
    final String NO_MEMORY_DO_NOT_SEND_THE_DIRECTORY = "NO_MEMORY_DO_NOT_SEND_THE_DIRECTORY";
    final String WAIT_FOR_RECEIVING_USER_ACCEPT_OR_REFUSE_RECEIVING = "WAIT_FOR_RECEIVING_USER_ACCEPT_OR_REFUSE_RECEIVING";
    final String OK_START_THE_SENDING_PROCESSE = "OK_START_THE_SENDING_PROCESSE";
    final String I_REFUSE_RECEIVING = "I_REFUSE_RECEIVING";
}
