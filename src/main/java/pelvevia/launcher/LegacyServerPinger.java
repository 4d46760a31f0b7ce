package pelvevia.launcher;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * Пингует серверы через старый Server List Ping (0xFE).
 */
public final class LegacyServerPinger {

    private LegacyServerPinger() {
    }

    public static PingResult ping(ServerInfo server, int timeoutMs) {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(server.getHost(), server.getPort()), timeoutMs);
            socket.setSoTimeout(timeoutMs);

            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeByte(0xFE);
            out.writeByte(0x01);
            out.flush();

            DataInputStream in = new DataInputStream(socket.getInputStream());
            int packetId = in.readUnsignedByte();
            if (packetId != 0xFF) {
                return PingResult.offline("Неизвестный ответ");
            }

            int charCount = in.readUnsignedShort();
            StringBuilder response = new StringBuilder(charCount);
            for (int i = 0; i < charCount; i++) {
                response.append(in.readChar());
            }

            String text = response.toString();
            if (text.startsWith("§1\u0000")) {
                String[] parts = text.split("\u0000");
                if (parts.length >= 6) {
                    return PingResult.online(parts[3], parse(parts[4]), parse(parts[5]));
                }
            }

            String[] parts = text.split("§");
            if (parts.length >= 3) {
                // The counts are the last two fields; a formatted MOTD holds § itself.
                int last = parts.length - 1;
                return PingResult.online(String.join("§", Arrays.copyOf(parts, last - 1)),
                        parse(parts[last - 1]), parse(parts[last]));
            }
            return PingResult.online(text, -1, -1);
        } catch (IOException e) {
            return PingResult.offline("Оффлайн");
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static int parse(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static final class PingResult {
        private final boolean online;
        private final String motd;
        private final int players;
        private final int maxPlayers;

        private PingResult(boolean online, String motd, int players, int maxPlayers) {
            this.online = online;
            this.motd = motd;
            this.players = players;
            this.maxPlayers = maxPlayers;
        }

        public static PingResult online(String motd, int players, int maxPlayers) {
            return new PingResult(true, motd, players, maxPlayers);
        }

        public static PingResult offline(String motd) {
            return new PingResult(false, motd, -1, -1);
        }

        public boolean isOnline() {
            return online;
        }

        public String getMotd() {
            return motd;
        }

        public int getPlayers() {
            return players;
        }

        public int getMaxPlayers() {
            return maxPlayers;
        }
    }
}
