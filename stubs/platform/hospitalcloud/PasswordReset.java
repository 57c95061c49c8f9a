/*
 * Shares one map of open processes, keyed by a random hex ProcessKey, among the handlers of both
 * flows. open() returns a process only for calls of the flow that opened it, funcCode below 1500
 * for one opened by 1401, and only within LIFE by SmsCodes' clock. reset needs the checked flag,
 * which a RIGHT code sets. It then writes the password into the live member objects under the
 * Members lock and removes the ProcessKey.
 */
package hospitalcloud;

import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the platform stand-in: a forgotten password. 1401 (FindType 1 by Account, 2 by CredNo,
 * 3 by Mobile and FullName) and 1510 (type 3) find the members of the site's hospital and open a
 * process under a ProcessKey that holds for 30 minutes: ReturnData {Account (the accounts, ";"
 * between them), Mobile, ProcessKey}. 1402 and 1511 send a code (SmsCodes) to that mobile, 1403 and
 * 1512 check it, and then 1404 sets the new password (of every account found) or 1513 (of the one
 * Account named), which closes the process. Each flow goes on with its own calls: a process that
 * 1401 opened answers 1402-1404, one that 1510 opened 1511-1513.
 */
public class PasswordReset {
    static final long LIFE = 30 * 60 * 1000L;
    private static final SecureRandom RANDOM = new SecureRandom();

    private static class Process {
        List<JSONObject> members;
        String mobile;
        long opened;
        boolean checked;
        boolean older; // opened by 1401: goes on with 1402-1404, one opened by 1510 with 1511-1513
    }

    static void install(PlatformServer server) {
        Members members = Members.of(server);
        Hospitals hospitals = Hospitals.of(server);
        SmsCodes codes = SmsCodes.of(server);
        Map<String, Process> processes = new ConcurrentHashMap<String, Process>();
        PlatformServer.Handler find = call -> {
            JSONObject request = Codec.request(call);
            JSONObject hospital = hospitals.bySite(call.site);
            if (hospital == null) {
                return Replies.error(1, "找回密码失败");
            }
            int type = request.getIntValue("FindType");
            List<JSONObject> found = new ArrayList<JSONObject>();
            for (JSONObject member : members.all()) {
                if (member.getIntValue("HospitalID") == hospital.getIntValue("HospitalID")
                        && (type == 1 && member.getString("Account").equals(request.getString("Account"))
                        || type == 2 && !member.getString("CredNo").isEmpty()
                                && member.getString("CredNo").equalsIgnoreCase(request.getString("CredNo"))
                        || type == 3 && member.getString("Mobile").equals(request.getString("Mobile")))) {
                    found.add(member);
                }
            }
            if (found.isEmpty()) {
                return Replies.error(2, "没有找到该健康账号");
            }
            if (type == 3) {
                found.removeIf(member -> !member.getString("PatientName").equals(request.getString("FullName")));
                if (found.isEmpty()) {
                    return Replies.error(5, "姓名与手机号码不符");
                }
            }
            found.removeIf(member -> member.getString("State").equals("frozen"));
            if (found.isEmpty()) {
                return Replies.error(4, "账号已冻结");
            }
            Process process = new Process();
            process.members = found;
            process.mobile = found.get(0).getString("Mobile");
            if (process.mobile.isEmpty()) {
                return Replies.error(3, "账号没有登记手机号码");
            }
            process.opened = codes.now();
            process.older = call.funcCode == 1401;
            String key = Long.toHexString(RANDOM.nextLong());
            processes.put(key, process);
            List<String> accounts = new ArrayList<String>();
            for (JSONObject member : found) {
                accounts.add(member.getString("Account"));
            }
            JSONObject data = new JSONObject();
            data.put("Account", String.join(";", accounts));
            data.put("Mobile", process.mobile);
            data.put("ProcessKey", key);
            return Replies.ok(data);
        };
        PlatformServer.Handler send = call -> {
            Process process = open(processes, codes, call.funcCode, Codec.request(call));
            if (process == null) {
                return Replies.error(3, "找回密码已超时");
            }
            return codes.send(process.mobile) ? Replies.ok(null) : Replies.error(2, "获取验证码太频繁");
        };
        PlatformServer.Handler check = call -> {
            JSONObject request = Codec.request(call);
            Process process = open(processes, codes, call.funcCode, request);
            if (process == null) {
                return Replies.error(3, "找回密码已超时");
            }
            switch (codes.check(process.mobile, request.getString("ValidCode"))) {
                case RIGHT:
                    process.checked = true;
                    return Replies.ok(null);
                case WRONG:
                    return Replies.error(2, "验证码错误");
                default:
                    return Replies.error(1, "验证码已失效");
            }
        };
        PlatformServer.Handler reset = call -> {
            JSONObject request = Codec.request(call);
            Process process = open(processes, codes, call.funcCode, request);
            if (process == null) {
                return Replies.error(3, "找回密码已超时");
            }
            List<JSONObject> accounts = new ArrayList<JSONObject>(process.members);
            if (call.funcCode == 1513) {
                accounts.removeIf(member -> !member.getString("Account").equals(request.getString("Account")));
            }
            if (!process.checked || accounts.isEmpty()) {
                return Replies.error(1, "重置密码失败");
            }
            String password = request.getString("Password");
            if (password == null || password.length() < 6 || password.chars().distinct().count() == 1) {
                return Replies.error(2, "密码不安全");
            }
            synchronized (members) {
                for (JSONObject member : accounts) {
                    member.put("Password", password);
                }
            }
            processes.remove(request.getString("ProcessKey"));
            return Replies.ok(null);
        };
        server.handle(1401, find);
        server.handle(1510, find);
        server.handle(1402, send);
        server.handle(1511, send);
        server.handle(1403, check);
        server.handle(1512, check);
        server.handle(1404, reset);
        server.handle(1513, reset);
    }

    /** The process a request of its flow names, while it holds; null when there is none or it has expired. */
    private static Process open(Map<String, Process> processes, SmsCodes codes, int funcCode, JSONObject request) {
        String key = request.getString("ProcessKey");
        Process process = key == null ? null : processes.get(key);
        return process == null || process.older != funcCode < 1500 || codes.now() - process.opened > LIFE ? null : process;
    }
}
