package kd.bos.mc.entity;

/**
 * The properties of the ES business entity mc_es_biz, one field each: a data centre's business number, its ES
 * service and its parameters (a JSON array).
 */
public class ESBizEntity {
    private long id;
    private long dc;
    private String number;
    private long es;
    private String params;
}
