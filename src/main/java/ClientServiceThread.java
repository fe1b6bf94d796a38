import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

/**
 * Serves one connected bridge client: hands each line it sends to the operator, and stops the
 * operator when the client disconnects.
 */
public class ClientServiceThread extends Thread {
    private Socket socket;
    private IOperator operator;

    public ClientServiceThread(Socket socket, IOperator operator){
        this.socket = socket;
        this.operator = operator;
    }

    @Override
    public void run(){
        try(BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
            String line;
            // readLine gives null once the client closes its side, which ends the loop.
            while((line = reader.readLine()) != null) {
                // An exception stops only this line's sample.
                try {
                    operator.operate(line);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached on end of stream or an IOException, so the operator is stopped before the socket
        // is closed.
        operator.stopOperating();
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public interface IOperator{
        void operate(String input);
        void stopOperating();
    }
}
