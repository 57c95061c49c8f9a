package hospitalcloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Part of the platform stand-in: the platform's side of the formats in stubs/platform/FORMATS.md.
 * J1 and J2 requests are the same bytes (a JSON object in UTF-8), and so are their replies
 * ({"ReturnMsg":{"ErrorCode":n,"ErrorMsg":"..."},"ReturnData":...}): Replies builds them for both.
 */
public class Codec {
    /** Dates in every JSON text of the platform. */
    public static final String DATE = "yyyy-MM-dd HH:mm:ss";

    /** A J1 or J2 request's JSON object; empty when the request carries no data (21003). */
    public static JSONObject request(PlatformServer.Call call) {
        if (call.data == null || call.data.length == 0) {
            return new JSONObject();
        }
        return JSON.parseObject(call.text());
    }

    /** A reply as text: what the hidden login page passes to LoginJsNotify / GetLoginJsNotify. */
    public static String text(int errorCode, String errorMsg, Object returnData) {
        return new String(Replies.reply(errorCode, errorMsg, returnData), StandardCharsets.UTF_8);
    }

    public static String date(Date date) {
        return new SimpleDateFormat(DATE).format(date);
    }

    public static Date date(String text) throws ParseException {
        return new SimpleDateFormat(DATE).parse(text);
    }
}
