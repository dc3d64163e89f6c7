package kd.bos.mc.kms;

import java.util.Base64;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.core.MatchableEncrypter;

/**
 * The key manager of a master key (mc_kms_entity), by its type: 1 an algorithm of the platform's encryption library
 * (encrypt), 2 a custom key manager (the class kmsimpl, given the parameters customconfig), 3 key material imported
 * from a key file exported from another environment (keyfile, Base64). Creating it checks the configuration: a class
 * that cannot be found is a ClassNotFoundException, any other fault an exception with its message.
 */
public class KmsHelper {
    private static final int TYPE_COSMIC = 1;
    private static final int TYPE_CUSTOM = 2;
    private static final int TYPE_IMPORT = 3;
    /** The platform's encrypter of each algorithm of its library. */
    private static final Map<String, String> ENCRYPTERS = Map.of("aes128", "kd.bos.encrypt.impl.KAESEncrypter",
        "aes256", "kd.bos.encrypt.impl.KAESEncrypter", "sm4", "kd.bos.encrypt.impl.KSM4Encrypter");
    /** Key lengths in bytes: 128, 192 and 256 bits. */
    private static final Set<Integer> KEY_BYTES = Set.of(16, 24, 32);

    public KmsHelper(DynamicObject kms) throws Exception {
        switch (kms.getInt("type")) {
            case TYPE_COSMIC: {
                String encrypt = kms.getString("encrypt");
                if (!ENCRYPTERS.containsKey(encrypt)) {
                    throw new ClassNotFoundException(encrypt);
                }
                newInstance(ENCRYPTERS.get(encrypt));
                break;
            }
            case TYPE_CUSTOM: {
                Object keyManager = newInstance(kms.getString("kmsimpl"));
                if (keyManager instanceof MatchableEncrypter) {
                    ((MatchableEncrypter) keyManager).setConfig(kms.getString("customconfig"));
                }
                break;
            }
            case TYPE_IMPORT:
                checkKeyFile(kms.getString("keyfile"));
                break;
            default:
                break;
        }
    }

    private static Object newInstance(String className) throws Exception {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    private static void checkKeyFile(String keyFile) throws Exception {
        byte[] key;
        try {
            key = Base64.getDecoder().decode(keyFile.trim());
        } catch (IllegalArgumentException e) {
            key = new byte[0];
        }
        if (!KEY_BYTES.contains(key.length)) {
            throw new Exception(ResManager.loadKDString("密钥文件无效，应为128、192或256位密钥的Base64文本。",
                "KmsHelper_0", "bos-mc-formplugin"));
        }
    }
}
