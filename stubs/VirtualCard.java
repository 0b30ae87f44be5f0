/*
 * STAND-IN for a smart card (a device, not on these machines): a client of the vsmartcard-vpcd
 * reader driver's protocol. Each message is a 2-byte big-endian length, then the message; a
 * 1-byte message is a command (0x00 power off, 0x01 power on, 0x02 reset, 0x04 asks for the
 * ATR), a longer one an APDU. The card answers the ATR it is given and, to any APDU, 6D00
 * (instruction not supported).
 *
 *   java stubs/VirtualCard.java ATR [port]
 *
 * inserts the card into the reader whose vpcd port is port (35963, "Virtual PCD 00 00", by
 * default; 35964 is "Virtual PCD 00 01") on this machine, until it is stopped.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.HexFormat;

public class VirtualCard {

    public static void main(String[] args) throws IOException, InterruptedException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/VirtualCard.java ATR [port]");
            System.exit(2);
        }
        byte[] atr = HexFormat.of().parseHex(args[0].replaceAll("\\s", ""));
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 35963;
        Socket socket = null;
        // the reader driver may not be up yet: wait for it
        for (int i = 0; socket == null; i++) {
            try {
                socket = new Socket("127.0.0.1", port);
            } catch (IOException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        System.out.println("card " + args[0] + " inserted on port " + port);
        System.out.flush();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        try {
            while (true) {
                byte[] message = new byte[in.readUnsignedShort()];
                in.readFully(message);
                if (message.length == 1 && message[0] == 0x04) {
                    send(out, atr);
                } else if (message.length > 1) {
                    send(out, new byte[] { 0x6D, 0x00 });
                }
            }
        } catch (EOFException e) {
            System.out.println("reader closed");
        }
    }

    private static void send(DataOutputStream out, byte[] data) throws IOException {
        out.writeShort(data.length);
        out.write(data);
        out.flush();
    }
}
