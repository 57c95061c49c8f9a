package hospitalcloud;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;

/** Part of the platform stand-in: the JSON reply {"ReturnMsg":{"ErrorCode":n,"ErrorMsg":"..."},"ReturnData":...}. */
public class Replies {

    public static byte[] reply(int errorCode, String errorMsg, Object returnData) {
        JSONObject msg = new JSONObject();
        msg.put("ErrorCode", errorCode);
        msg.put("ErrorMsg", errorMsg);
        JSONObject reply = new JSONObject();
        reply.put("ReturnMsg", msg);
        reply.put("ReturnData", returnData);
        return reply.toJSONString().getBytes(StandardCharsets.UTF_8);
    }

    /** ErrorCode 0 with ErrorMsg "success", which the J2 callers of 1427 and 1430 check. */
    public static byte[] ok(Object returnData) {
        return reply(0, "success", returnData);
    }

    public static byte[] error(int errorCode, String errorMsg) {
        return reply(errorCode, errorMsg, null);
    }
}
