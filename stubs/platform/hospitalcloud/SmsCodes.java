package hospitalcloud;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Part of the platform stand-in: the verification codes sent by SMS, one a phone number. Where the
 * real platform sends a text message, this keeps the code, and only a test reads it (sent). A phone
 * gets a new code once a minute at most; a code holds for 5 minutes and for 4 wrong tries (the 5th
 * voids it), and a right one is used up.
 */
public class SmsCodes {
    public enum Check { RIGHT, WRONG, VOID }

    static final long RESEND = 60 * 1000L;
    static final long LIFE = 5 * 60 * 1000L;
    static final int TRIES = 5;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<PlatformServer, SmsCodes> ALL = new WeakHashMap<>();

    private static class Code {
        String text;
        long sent;
        int wrong;
    }

    private final Map<String, Code> codes = new HashMap<String, Code>();
    private long later;

    static SmsCodes of(PlatformServer server) {
        synchronized (ALL) {
            return ALL.computeIfAbsent(server, s -> new SmsCodes());
        }
    }

    /** The replacement's clock, which a test may move on (later). */
    synchronized long now() {
        return System.currentTimeMillis() + later;
    }

    /** Sends the phone a new code; false when its last one went out less than a minute ago. */
    synchronized boolean send(String phone) {
        Code last = codes.get(phone);
        if (last != null && now() - last.sent < RESEND) {
            return false;
        }
        Code code = new Code();
        code.text = String.format("%06d", RANDOM.nextInt(1000000));
        code.sent = now();
        codes.put(phone, code);
        return true;
    }

    synchronized Check check(String phone, String text) {
        Code code = codes.get(phone);
        if (code == null || code.text == null || now() - code.sent > LIFE) {
            return Check.VOID;
        }
        if (code.text.equals(text)) {
            code.text = null; // used up; the time it was sent still counts for the next one
            return Check.RIGHT;
        }
        if (++code.wrong >= TRIES) {
            code.text = null;
            return Check.VOID;
        }
        return Check.WRONG;
    }

    /** The code last sent to a phone, as its owner reads it in the message (null if none): for tests. */
    public static String sent(PlatformServer server, String phone) {
        SmsCodes codes = of(server);
        synchronized (codes) {
            Code code = codes.codes.get(phone);
            return code == null ? null : code.text;
        }
    }

    /** Moves the replacement's clock on, so codes and processes age: for tests. */
    public static void later(PlatformServer server, long millis) {
        SmsCodes codes = of(server);
        synchronized (codes) {
            codes.later += millis;
        }
    }
}
