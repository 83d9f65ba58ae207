// Stand-in for the Nuix engine (host program, not rebuilt): sender and recipients, read from the headers of an e-mail file.
package standin.nuix;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nuix.Address;
import nuix.Communication;

public class StandinCommunication implements Communication {
    private static final Pattern ADDRESS = Pattern.compile("\\s*\"?([^\"<,]*?)\"?\\s*<([^>]+)>\\s*|\\s*([^,<>\\s]+@[^,<>\\s]+)\\s*");

    List<StandinAddress> from = new ArrayList<>();
    List<StandinAddress> to = new ArrayList<>();
    List<StandinAddress> cc = new ArrayList<>();
    List<StandinAddress> bcc = new ArrayList<>();

    /** Reads the header lines (up to the first empty line) of an RFC 822 message. */
    static StandinCommunication parse(String message) {
        StandinCommunication communication = new StandinCommunication();
        for (String line : message.split("\r?\n\r?\n", 2)[0].replaceAll("\r?\n[ \t]+", " ").split("\r?\n")) {
            String[] header = line.split(":", 2);
            List<StandinAddress> addresses = header.length < 2 ? null : switch (header[0].trim().toLowerCase()) {
                case "from" -> communication.from;
                case "to" -> communication.to;
                case "cc" -> communication.cc;
                case "bcc" -> communication.bcc;
                default -> null;
            };
            Matcher matcher = ADDRESS.matcher(header.length < 2 ? "" : header[1]);
            while (addresses != null && matcher.find()) {
                addresses.add(matcher.group(3) != null ? new StandinAddress("", matcher.group(3)) : new StandinAddress(matcher.group(1).trim(), matcher.group(2).trim()));
            }
        }
        return communication;
    }

    @Override
    public List<Address> getFrom() {
        return new ArrayList<>(from);
    }

    @Override
    public List<Address> getTo() {
        return new ArrayList<>(to);
    }

    @Override
    public List<Address> getCc() {
        return new ArrayList<>(cc);
    }

    @Override
    public List<Address> getBcc() {
        return new ArrayList<>(bcc);
    }

    static class StandinAddress implements Address {
        String personal;
        String address;

        StandinAddress() {
        }

        StandinAddress(String personal, String address) {
            this.personal = personal;
            this.address = address;
        }

        @Override
        public String getAddress() {
            return address;
        }

        @Override
        public String getPersonal() {
            return personal;
        }

        @Override
        public String toDisplayString() {
            return personal.isEmpty() ? address : personal + " <" + address + ">";
        }
    }
}
