package unnamed;

/** Left-pads numbers for server and file names: padLeft("77", 10, "0") is "0000000077". */
public final class NumberPadder {
    private NumberPadder() { }

    public static String padLeft(String s, int length, String pad) {
        StringBuilder sb = new StringBuilder();
        for (int i = s.length(); i < length; i++) {
            sb.append(pad);
        }
        return sb.append(s).toString();
    }
}
