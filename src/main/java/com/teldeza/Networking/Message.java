/*
 * Holds one protocol message as raw text along with its peer ip, a udp flag and its direction, and
 * builds, checks and parses that text. The format is '@', a decimal code, then each parameter
 * encoded by Helper.stringToUnicodeB64 and prefixed with '|', closed by '||'.
 * createProtocolMessage produces it, isValid checks its shape, and getCodeNumber and getInfo read
 * back the code and decoded parameters. A backslash escapes '|' or ',' and is itself escaped by
 * doubling. The findIndex and isReal helpers locate escaped or unescaped characters, which
 * getSubParam uses to split comma lists and unescape them.
 */
package com.teldeza.Networking;

import com.teldeza.Helper;

import java.util.ArrayList;

public class Message {

    private String ip;
    private boolean udp;
    /**
     * Defaults to false; the single-string constructor and the code-number constructors set it to
     * true.
     */
    private boolean incoming;
    private String raw_message;

    public Message(boolean udp, boolean incoming, String raw_message, String ip) {
        this.udp = udp;
        this.incoming = incoming;
        this.raw_message = raw_message;
        this.ip = ip;
    }

    public Message(boolean udp, String raw_message, String ip) {
        this.udp = udp;
        this.raw_message = raw_message;
        this.ip = ip;
    }

    public Message(String raw_message, String ip) {
        this.raw_message = raw_message;
        this.ip = ip;
    }

    public Message(String raw_message, boolean incoming) {
        this.raw_message = raw_message;
        this.incoming = incoming;
    }

    public Message(String message) {
        this.raw_message = message;
        incoming = true;
    }

    /**
     * Builds the raw text from a code and parameters; ip stays null and udp false.
     */
    public Message(int codeNumber, ArrayList<String> param) {
        this.raw_message = createProtocolMessage(codeNumber, param);
        incoming = true;
    }

    public Message(int codeNumber, String[] param) {
        this.raw_message = createProtocolMessage(codeNumber, param);
        incoming = true;
    }

    public Message(int codeNumber) {
        this.raw_message = createProtocolMessage(codeNumber);
        incoming = true;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public boolean isUdp() {
        return udp;
    }

    public void setUdp(boolean udp) {
        this.udp = udp;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    public String getRaw_message() {
        return raw_message;
    }

    public void setRaw_message(String raw_message) {
        this.raw_message = raw_message;
    }

    /**
     * Entspricht dem Protokoll, dient zum Überprüfen eingehender Nachrichten
     * (incoming messages).
     */
    public boolean isValid() {
        // Too short to hold '@', a digit and a separator.
        if (raw_message.length() < 3)
            return false;
        if (raw_message.charAt(0) != '@')
            return false;

        // Only unescaped '|' counts. An index of 1 means the code between '@' and the first
        // separator is empty, and -1 that there is no separator.
        int seperate_dollar = findIndex(raw_message, true, '|', 1);
        if (seperate_dollar == 1 || seperate_dollar == -1)
            return false;
        // The code must be ASCII digits only, so no sign, space or escape can sit before the first
        // separator.
        if (!onlyDigits(raw_message.substring(1, seperate_dollar)))
            return false;

        // Because the code is all digits, the first '|' of any kind is the same separator found
        // above.
        int pos_after_code = raw_message.indexOf('|');
        // counts empty segments; only the trailing "||" may produce one
        int empty_segments = 0;
        int pos_dollar = pos_after_code + 1;
        int new_dollar = findIndex(raw_message, true, '|', pos_dollar);
        // Walks each unescaped separator; two adjacent ones form an empty segment, allowed only
        // when the second is the last character. E.g. "@5|YQ==||" has separators at 2, 7 and 8;
        // the pair 7,8 is empty and 8 is the last index, so the count becomes 1.
        while (pos_dollar != -1 && new_dollar != -1) {
            if (new_dollar == pos_dollar) {
                empty_segments++;
                if (new_dollar != raw_message.length() - 1) {
                    return false;
                }
            }
            pos_dollar = new_dollar + 1;
            new_dollar = findIndex(raw_message, true, '|', pos_dollar);
        }
        // The count can only be 0 or 1, since any empty segment must end the string; 0, as in
        // "@5|x", means the closing '||' is missing.
        if (empty_segments == 1)
            return true;
        return false;
    }

    public int getCodeNumber() {
        int result = -1;
        // -1 marks an invalid message.
        if (!isValid())
            return result;
        int begin = raw_message.indexOf('@') + 1;
        int last = raw_message.indexOf('|', begin);
        // A digit run too large for int throws here; the error is logged and -1 is returned.
        try {
            result = Integer.parseInt(raw_message.substring(begin, last));
        } catch (Exception e) {
            Helper.safeLog("int parse", e.getMessage());
        }
        return result;
    }

    /**
     * Zerlegt die eingehende Nachricht in deren Objekte seperiert durch ein
     * '|'.
     *
     * @return In der Reihenfolge der eingegangen Parameter.
     */
    public ArrayList<String> getInfo() {
        ArrayList<String> info = new ArrayList<>();
        if (raw_message == null)
            return info;
        // Splits on every '|', escaped or not; String.split drops trailing empty strings, so
        // "@5|YQ==||" gives ["@5", "YQ=="].
        String[] all_info = this.raw_message.split("\\|");
        // Index 0 holds '@' and the code and is skipped; isValid is not checked first, so
        // malformed text is still split.
        for (int i = 1; i < all_info.length; i++) {
            info.add(Helper.base64UnicodeToString(all_info[i]));
        }
        return info;
    }

    /**
     * Splittet einen String in seine Parameter.
     */
    public static String[] getSubParam(String message) {
        ArrayList<String> list = new ArrayList<>();
        int seperator = findIndex(message, true, ',');
        int lastSeperatorEndsAt = 0;

        // Each element is the text before an unescaped comma, so text after the last one is not
        // added: "a,b," gives ["a","b"], while "a,b" gives only ["a"].
        while (lastSeperatorEndsAt != -1 && seperator != -1 && lastSeperatorEndsAt != message.length() - 1) {
            list.add(message.substring(lastSeperatorEndsAt, seperator));
            lastSeperatorEndsAt = seperator + 1;
            seperator = findIndex(message, true, ',', lastSeperatorEndsAt);
        }
        // Commas are unescaped before backslashes, e.g. a\,b becomes a,b and a\\b becomes a\b.
        list = deleteBackslash(list, ',');
        list = deleteBackslash(list, '\\');
        String[] subs = new String[list.size()];
        subs = list.toArray(subs);
        return subs;
    }

    // Geht die Liste durch und löscht alle '\'.
    private static ArrayList<String> deleteBackslash(ArrayList<String> list, char searching) {
        // For each element, finds the first escaped occurrence of searching (one preceded by an
        // odd run of backslashes) and deletes the backslash right before it, repeating until none
        // remains; the list is changed in place and returned.
        for (int i = 0; i < list.size(); i++) {
            int backSlashPos = findIndex(list.get(i), false, searching);
            int seperator;
            while (backSlashPos != -1 && backSlashPos != 0) {
                StringBuilder builder = new StringBuilder(list.get(i));
                seperator = backSlashPos - 1;
                builder.deleteCharAt(seperator);
                list.set(i, builder.toString());
                backSlashPos = findIndex(list.get(i), false, searching);
            }
        }
        return list;
    }

    // Prüft ob bei einer Funktion ein Backslash oder ein Komma den originalen Index besitzt.
    // Distanz ist der Abstand den dis Komma/Backslash zum Anfang des Strings haben solte.
    private static boolean isReal(String checkme, int distance) {
        // Counts the unbroken run of backslashes just before index distance; an even count, zero
        // included, means the character there is unescaped. E.g. in a\\| the '|' at index 3 has
        // two backslashes before it, so it is real.
        int noRealBackSlashs = 0;
        int currentPos = distance - 1;
        while (currentPos >= 0 && checkme.charAt(currentPos) == '\\') {
            noRealBackSlashs++;
            currentPos--;
        }
        if (noRealBackSlashs % 2 == 0)
            return true;
        else
            return false;
    }

    /**
     * Searches from the start of path.
     */
    private static int findIndex(String path, boolean desired, char c) {
        return findIndex(path, desired, c, 0);
    }

    private static int findIndex(String path, boolean desired, char c, int startPos) {
        // With desired true this finds the first unescaped c at or after startPos, with false the
        // first escaped one; each non-matching hit restarts the search one position later by
        // recursion.
        int index = path.indexOf(c, startPos);
        if (index == -1)
            return index;

        if (isReal(path, index) != desired) {
            startPos = index + 1;
            return findIndex(path, desired, c, startPos);
        } else
            return index;
    }

    private static boolean onlyDigits(String s) {
        // An empty string passes; isValid rules that case out before calling this.
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9')
                return false;
        }
        return true;
    }

    /**
     * @param codeNumber Die Codenummer einer jedes Codes.
     * @param param      es können beliebige Objekte angehängt werden, diese müssen nicht
     *                   vorher parsiert werden.
     * @return Beispiel: [@<codeNumber>|<param#1>|...|<param#n>||]
     */
    public static String createProtocolMessage(int codeNumber, ArrayList<String> param) {
        // Converts the list to an array and delegates to the array overload.
        return createProtocolMessage(codeNumber, param.toArray(new String[param.size()]));
    }

    public static String createProtocolMessage(int codeNumber, String[] param) {
        StringBuilder builder = new StringBuilder();
        builder.append("");
        // E.g. code 7 with params ["a"] yields "@7|", the encoded "a", then "||"; a null array
        // yields "@7||".
        builder.append('@');
        builder.append(codeNumber);
        if (param != null) {
            for (String aParam : param) {
                builder.append("|");
                builder.append(Helper.stringToUnicodeB64(aParam));
            }
        }

        // The closing '||' creates the single empty segment that isValid requires.
        builder.append("||");
        return builder.toString();
    }

    /**
     * @param code Der zu sendende Mechanismus.
     * @return [@<code>||]
     */
    public static String createProtocolMessage(int code) {
        // The cast selects the String[] overload, so no parameters are appended.
        return createProtocolMessage(code, (String[]) null);
    }
}
