/*
 * Opens an SSH session to a machine record through JSch, logging in with its decoded password or
 * with the private key text it stores. The constructor copies the machine's fields once. test()
 * builds and connects the session, and disConnect() closes it; before test() runs, disConnect()
 * does nothing. The static getKeyInfo() stands apart: it rewraps a pasted PEM key and saves it
 * under a random file name.
 */
package kd.bos.mc.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.mc.common.log.LoggerBuilder;

import org.slf4j.Logger;

/**
 * SSH session to a machine (mc_machine_entity), by password or by private key.
 */
public class JschUtils {
    private static final Logger LOGGER = LoggerBuilder.getLogger(JschUtils.class);
    private static final String KEY_FILE_DIR = "../keyfile/";
    private static final int TIMEOUT_MILLIS = 10000;
    /**
     * Without DOTALL, the dot stops at line breaks, so this matches only a key whose header, body
     * and footer sit on one line; a key that is already wrapped is kept as it is.
     */
    private static final Pattern PEM = Pattern.compile("^(-----BEGIN [A-Z0-9 ]+-----)(.*?)(-----END [A-Z0-9 ]+-----)\\s*$");

    private final String ip;
    private final int port;
    private final String user;
    private final String password;
    private final boolean useKeyFile;
    private final String privateKey;
    private Session session;

    public JschUtils(DynamicObject machine) {
        this.ip = machine.getString("ip");
        this.port = machine.getInt("port");
        this.user = machine.getString("loginuser");
        this.password = Encrypters.decode(machine.getString("loginpassword"));
        this.useKeyFile = machine.getBoolean("usekeyfile");
        this.privateKey = machine.getString("privatekey_tag");
    }

    /**
     * Opens an SSH session to the machine.
     */
    public void test() throws JSchException {
        JSch jsch = new JSch();
        if (useKeyFile) {
            // The key is read from the stored text, not from a saved file, and has no passphrase;
            // the identity name is only a label.
            jsch.addIdentity(user + "@" + ip, privateKey.getBytes(StandardCharsets.UTF_8), null, null);
        }
        session = jsch.getSession(user, ip, port);
        if (!useKeyFile) {
            session.setPassword(password);
        }
        // Host keys are not checked, so a machine seen for the first time connects without a
        // known_hosts entry.
        session.setConfig("StrictHostKeyChecking", "no");
        session.connect(TIMEOUT_MILLIS);
    }

    public void disConnect() {
        if (session != null) {
            session.disconnect();
        }
    }

    /**
     * Restores the line breaks of an uploaded private key, keeps it in a file under ../keyfile/ and returns the
     * file name ("keyfile") and the key text ("privatekey_tag").
     */
    public static Map<String, String> getKeyInfo(String privateKeyText) {
        String text = privateKeyText.trim();
        Matcher matcher = PEM.matcher(text);
        if (matcher.matches()) {
            // Whitespace is dropped from the body, which is then cut into 64-character lines: a
            // 130-character body gives lines of 64, 64 and 2.
            String body = matcher.group(2).replaceAll("\\s", "");
            StringBuilder sb = new StringBuilder(matcher.group(1)).append('\n');
            for (int i = 0; i < body.length(); i += 64) {
                sb.append(body, i, Math.min(body.length(), i + 64)).append('\n');
            }
            text = sb.append(matcher.group(3)).append('\n').toString();
        }
        String fileName = UUID.randomUUID() + ".key";
        try {
            File dir = new File(KEY_FILE_DIR);
            dir.mkdirs();
            Files.write(new File(dir, fileName).toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            LOGGER.error("cannot keep the key file {}: {}", fileName, e.getMessage());
        }
        Map<String, String> info = new HashMap<>();
        info.put("keyfile", fileName);
        info.put("privatekey_tag", text);
        return info;
    }
}
