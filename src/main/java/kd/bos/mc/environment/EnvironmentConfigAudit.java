/*
 * Compares the cluster's config rows on the page with the rows stored for the same bill id, and
 * writes one audit log entry per differing key. The constructor fetches both collections at once,
 * so it must run while the stored rows still hold the values to compare against. Each side is
 * turned into a map from "rowId_number" to value, and auditLog logs every key whose value differs
 * or that exists on only one side.
 */
package kd.bos.mc.environment;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.utils.Tools;

/**
 * 比较页面中的集群配置与数据库中的集群配置，为每个不同的配置项记录审计日志。
 */
public class EnvironmentConfigAudit {

	/**
	 * 单据数据包
	 */
	private ExtendedDataEntity form;

	/**
	 * 页面《集群》单据头的集群配置子单据体
	 */
	private DynamicObjectCollection pageConfigCol;
	/**
	 * 集群配置数据库中的配置
	 */
	private DynamicObjectCollection dbConfigCol;

	public EnvironmentConfigAudit(ExtendedDataEntity form) {
		this.form = form;
		initialize();
	}

	private void initialize() {
		pageConfigCol = (DynamicObjectCollection)form.getValue("entryentity");
		// The bill primary key is parsed through its string form, so a non-numeric id throws
		// NumberFormatException here.
		dbConfigCol = EnvironmentService.getClusterConfigs(Long.parseLong(form.getBillPkId().toString()));
	}

	public void auditLog() {
		for (String key : getDiffKeys()) {
			Tools.addLog("mc_environment_entity",
					ResManager.loadKDString("修改集群配置信息", "EnvironmentConfigAudit_0", "bos-mc-formplugin"),
					String.format(ResManager.loadKDString("修改配置项：%s", "EnvironmentConfigAudit_1", "bos-mc-formplugin"), key));
		}
	}

	/**
	 * Example: stored {7_a=1, 8_b=2} and page {7_a=1, 8_b=3, 9_c=4} give sameKeys {7_a}, so the
	 * result is {8_b, 9_c}; a key changed on both sides still appears once because the result is a
	 * set.
	 */
	private Set<String> getDiffKeys() {
		Set<String> res = new HashSet<>();
		Map<String, String> dbConfigs = configValues(dbConfigCol);
		Map<String, String> pageConfigs = configValues(pageConfigCol);

		// The matching keys are collected first and removed afterwards, because removing them
		// while streaming over dbConfigs would modify the map during iteration.
		Set<String> sameKeys = dbConfigs.entrySet().stream().filter(
				e -> pageConfigs.containsKey(e.getKey()) && Objects.equals(e.getValue(), pageConfigs.get(e.getKey()))).map(Map.Entry::getKey)
				.collect(Collectors.toSet());
		sameKeys.forEach(k -> {
			dbConfigs.remove(k);
			pageConfigs.remove(k);
		});
		// 剩余的数据都是不同的，key记录了不同的信息
		res.addAll(dbConfigs.keySet());
		res.addAll(pageConfigs.keySet());
		return res;
	}

	/**
	 * Each row's value by its key, which joins row id and config number, e.g. row 7 with number mc.a gives "7_mc.a".
	 * A null value is kept, and a duplicate key keeps the last row.
	 */
	private static Map<String, String> configValues(DynamicObjectCollection rows) {
		Map<String, String> values = new HashMap<>();
		for (DynamicObject row : rows) {
			values.put(row.getPkValue() + "_" + row.getDynamicObject("confproperty").getString("number"), row.getString("value"));
		}
		return values;
	}

}
