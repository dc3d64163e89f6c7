/*
 * Turns the Redis form's fields into the connection text that RedisClient parses. Which fields are
 * read depends on the mode. A missing required field ends the build with an Exception whose
 * localized message names that field. The password is resolved last: a masked value is swapped for
 * the stored password, loaded by the record's id, and the result is decoded to plain text.
 */
package kd.bos.mc.utils.redis;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.service.RedisService;
import kd.bos.util.StringUtils;

/**
 * Composes the connection of the Redis form: a JSON text with the mode (redis, cluster or sentinel), the nodes
 * ("host:port"; the sentinels in sentinel mode), the master name and the plain password. A masked password is the
 * stored one.
 */
public class RedisConnectionComposer {

    /**
     * Example: mode "cluster" with urls "a:7000, ,b:7001" gives nodes ["a:7000","b:7001"], then
     * {"mode":"cluster","nodes":[...],"master":...,"password":...}.
     */
    public static String getConnection(IDataModel model) throws Exception {
        String mode = (String) model.getValue("mode");
        List<String> nodes;
        // An unknown mode is reported as incomplete "mode".
        switch (mode) {
            case "redis":
                Object port = model.getValue("port");
                // Both ip and port are needed. Otherwise the list stays empty and is reported
                // below as "ip, port".
                nodes = StringUtils.isEmpty((String) model.getValue("ip")) || port == null
                    ? Collections.emptyList() : List.of(model.getValue("ip") + ":" + port);
                break;
            case "cluster":
                nodes = split((String) model.getValue("urls"));
                break;
            case "sentinel":
                nodes = split((String) model.getValue("sentinels"));
                // The master is checked before the nodes, so a sentinel form missing both reports
                // "master".
                if (StringUtils.isEmpty((String) model.getValue("master"))) {
                    throw incomplete("master");
                }
                break;
            default:
                throw incomplete("mode");
        }
        // Names the field that supplies the nodes in the current mode.
        if (nodes.isEmpty()) {
            throw incomplete("redis".equals(mode) ? "ip, port" : "cluster".equals(mode) ? "urls" : "sentinels");
        }
        JSONObject connection = new JSONObject();
        connection.put("mode", mode);
        connection.put("nodes", nodes);
        // The master is written in every mode, not only in sentinel mode.
        connection.put("master", model.getValue("master"));
        connection.put("password", password(model));
        return connection.toJSONString();
    }

    private static Exception incomplete(String fields) {
        return new Exception(String.format(
            ResManager.loadKDString("连接信息不完整：%s", "RedisConnectionComposer_0", "bos-mc-formplugin"), fields));
    }

    /**
     * Null or empty input gives an empty list. Otherwise the text is split on commas, each part
     * trimmed and blank parts dropped: "h1:1, ,h2:2" gives [h1:1, h2:2].
     */
    private static List<String> split(String addresses) {
        return StringUtils.isEmpty(addresses) ? Collections.emptyList()
            : Arrays.stream(addresses.split(",")).map(String::trim).filter(a -> !a.isEmpty()).collect(Collectors.toList());
    }

    private static String password(IDataModel model) {
        String password = (String) model.getValue("password");
        // A value that looks like cipher text but is not platform-encrypted is the masked one, so
        // the stored password is loaded by record id, or by 0 when the form has no id.
        if (CommonUtils.isCipherText(password) && !Encrypters.isEncrypted(password)) {
            Object id = model.getValue("id");
            password = RedisService.getPassword(id == null ? 0L : Long.parseLong(id.toString()));
        }
        // No password becomes "". Otherwise the value is decoded, so the connection carries plain
        // text.
        return password == null ? "" : Encrypters.decode(password);
    }
}
