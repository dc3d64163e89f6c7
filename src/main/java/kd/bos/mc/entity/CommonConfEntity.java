package kd.bos.mc.entity;

/**
 * The properties of the common configuration entity common_conf_entity, one field each: a node or item of the tree,
 * its parent's id and path, and for an item its value, whether clusters must inherit it and whether it is encrypted.
 */
public class CommonConfEntity {
    private long id;
    private String number;
    private String name;
    private String value;
    private String parent;
    private String path;
    private boolean isleaf;
    private String inheritnature;
    private boolean isencrypt;
}
