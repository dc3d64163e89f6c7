/*
 * Server-side save operation plugin for a cluster bill, acting in three phases. Before the
 * transaction, it captures an EnvironmentConfigAudit for the first valid entity, re-resolves
 * encrypted config values and writes the pod-check retry and interval fields into the advanced
 * config rows. When a save transaction begins, it registers an audit-log buffer that renames
 * sub-entry captions by config number. After the transaction, it logs config diffs and the save
 * result. For a successful save on a Nacos deployment that has a monitor database, it replaces the
 * result message.
 */
package kd.bos.mc.environment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.mc.auditlog.Log;
import kd.bos.mc.auditlog.MCAduitLog;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.mc.mode.EntityModifyInfo;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.utils.Tools;

/**
 * 集群保存操作插件
 */
public class EnvironmentSavePlugin extends AbstractOperationServicePlugIn {

	/**
	 * Field paths handed to MCAduitLog.customOpBuffer for change tracking; the "entryentity."
	 * entries refer to columns of the config sub-entry.
	 */
	private static final String[] monitorFields =
			{"name", "number", "serviceurl", "zkurl", "zkrootpath",
					"zkusername", "greencluster", "envtype", "zookeeper",
					"zkpassword", "nacos", "redisselect", "isusekdcloud",
					"bgcluster", "grayupgrade", "entryentity.confproperty",
					"entryentity.value_tag", "entryentity.isdelete", "entryentity.isencrypt",
					"appstoremachine", "path", "url",
					"static_rs_machine", "static_rs_path", "xconsoleukey",
					"xapiclientid", "xapiclientsecret", "region", "pid",
					"cname", "monitordb", "dbinstance"};

	/**
	 * Only beforeExecuteOperationTransaction assigns this, so afterExecuteOperationTransaction
	 * relies on that phase having run on the same plugin instance.
	 */
	private EnvironmentConfigAudit audit;

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {

		List<ExtendedDataEntity> forms = args.getValidExtDataEntities();

		// Only the first valid entity is handled, and the list must not be empty.
		ExtendedDataEntity form = forms.get(0);
		// The stored configuration is read now, before the save replaces it, for the audit after the save.
		audit = new EnvironmentConfigAudit(form);

		try {
			// 处理加密配置项
			DynamicObjectCollection col = (DynamicObjectCollection)form.getValue("entryentity");
			processCipherText(col, (Long)form.getBillPkId());

		} catch(Exception e) {
			// Any failure while resolving encrypted values cancels the operation with that
			// message, yet the pod-check update below still runs.
			args.setCancelMessage(e.getMessage());
			args.cancel = true;
		}

		updatePodCheckConfigs(form);
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		if(e.getOperationKey().equals("save")) {
			MCAduitLog.customOpBuffer(new Log() {
				@Override
				public EntityModifyInfo customModifyInfo(EntityModifyInfo entityModifyInfo) {
					// Renames the captions of sub-entry changes by replacing the row's seq text
					// with its config number. For example, with seq 3 and number mc.a, a caption
					// containing "3" becomes one containing "mc.a". Added rows (flag "+") are
					// looked up among the entities being saved, others among stored rows, because
					// a new row has no stored record.
					String keyID = entityModifyInfo.getKeyID();
					Optional<DynamicObject> optional =
							Arrays.stream(e.getDataEntities()).filter(p -> p.get("id").toString().equals(keyID)).findFirst();
					// With no matching entity the collection stays empty, so added rows find
					// nothing and keep their captions.
					DynamicObjectCollection cacheConfs = new DynamicObjectCollection();
					if(optional.isPresent()) {
						DynamicObject env = optional.get();
						cacheConfs = env.getDynamicObjectCollection("entryentity");
					}
					DynamicObjectCollection dbConfs = EnvironmentService.getClusterConfigs(Long.parseLong(keyID));
					LinkedList<EntityModifyInfo> entityModifyInfos = (LinkedList<EntityModifyInfo>)entityModifyInfo.get("entryentity");
					if(Objects.nonNull(entityModifyInfos)) {
						for(EntityModifyInfo entity : entityModifyInfos) {
							DynamicObjectCollection operConf = "+".equals(entity.getFlag()) ? cacheConfs : dbConfs;
							String oriCaption = entity.getCaption();
							Optional<DynamicObject> confOptional =
									operConf.stream().filter(p -> p.get("id").toString().equals(entity.getKeyID())).findFirst();
							if(confOptional.isPresent()) {
								DynamicObject conf = confOptional.get();
								String confInfoSeq = conf.get("seq").toString();
								DynamicObject commonConf = conf.getDynamicObject("confproperty");
								if(Objects.nonNull(commonConf)) {
									String confInfoKey = commonConf.getString("number");
									// String.replace swaps every occurrence of the seq text in the
									// caption, not just the first.
									entity.setCaption(oriCaption.replace(confInfoSeq, confInfoKey));
								}
							}
						}
					}
					return entityModifyInfo;
				}
			}, e.getDataEntities(), false, monitorFields);
		}
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		if(!"save".equals(e.getOperationKey())) {
			return;
		}

		DynamicObject[] entities = e.getDataEntities();
		if(entities.length == 0) {
			return;
		}

		// 记录审计日志
		List<ExtendedDataEntity> selectedRows = e.getSelectedRows();
		// Config diffs are logged only when there are selected rows, but the save result below is
		// logged in every case.
		if(!selectedRows.isEmpty()) {
			audit.auditLog();
		}
		String number = entities[0].getString("number");

		OperationResult or = this.getOperationResult();
		boolean success = or.isSuccess();
		String msg = String.format(ResManager.loadKDString("保存集群[%s]成功。", "EnvironmentSavePlugin_3", "bos-mc-formplugin"), number);

		if(!success) {
			// All error and validation messages are joined one per line into the failure text.
			String err = or.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n"));
			msg = String.format(ResManager.loadKDString("保存集群[%1$s]失败：%2$s。", "EnvironmentSavePlugin_12", "bos-mc-formplugin"), number,
					err);
		}

		Tools.addLog("mc_environment_entity", ResManager.loadKDString("保存集群", "EnvironmentSavePlugin_5", "bos-mc-formplugin"),
				msg);

		// save成功后需要给出提示
		DynamicObject monitorDb = entities[0].getDynamicObject("monitordb");
		// The hint overrides the result message only after a successful save with a monitor
		// database set.
		if(Objects.nonNull(monitorDb) && or.isSuccess()) {
			// 判断环境是否为nacos部署，如果是nacos不支持发布monitor相关配置，给出提示
			long envId = entities[0].getLong("id");
			McDeploySender.McDeployType deployType = McDeploySender.getDeployType(envId);
			if(McDeploySender.McDeployType.NACOS.equals(deployType)) {
				or.setMessage(ResManager.loadKDString("保存成功，但Nacos暂时不支持发布monitor相关配置。",
						"EnvironmentSavePlugin_13", "bos-mc-formplugin"));
			}
		}
	}

	// 处理加密后是否需要保存
	private void processCipherText(DynamicObjectCollection col, Long envId) throws Exception {
		DynamicObjectCollection ecs = EnvironmentService.getClusterConfigs(envId);
		Map<Long, String> valueMap = new HashMap<>();
		for(DynamicObject ec : ecs) {
			valueMap.put((Long)ec.getPkValue(), ec.getString("value"));
		}
		for(DynamicObject envConf : col) {
			if(!envConf.getBoolean("isencrypt") || Objects.isNull(envConf.get("confproperty"))) {
				continue;
			}
			String value = envConf.getString("value");
			if(CommonUtils.isCipherText(value)) {
				// A newly added row has no stored entry, so the lookup yields null and falls back
				// to the confproperty value.
				value = valueMap.get((Long)envConf.getPkValue());
				DynamicObject commonF7 = envConf.getDynamicObject("confproperty");
				if(Objects.isNull(value)) {
					value = commonF7.getString("value");
				}
				if(Objects.isNull(value)) {
					throw new Exception(
							String.format("加密项[%s]不可使用[%s]，请检查。", commonF7.get("number"), "******"));
				}
			} else if(!Encrypters.isEncrypted(value)) {
				// 非加密，要处理为加密
				value = Encrypters.encode(value);
			}
			// 将表单加密项目的value记录到tag字段
			envConf.set("value", value);
			envConf.set("value_tag", value);
		}
	}

	/**
	 * 更新PodCheck相关的配置信息，因为重试和间隔配置在集群页面
	 */
	private void updatePodCheckConfigs(ExtendedDataEntity dataEntity) {
		// Both fields are unboxed to int, so they must hold non-null Integers.
		int retryTime = (int) dataEntity.getValue("retry_times");
		int interval = (int) dataEntity.getValue("interval");
		DynamicObjectCollection advanceConfigs = (DynamicObjectCollection) dataEntity.getValue("advanceconfig");
		Optional.ofNullable(advanceConfigs).ifPresent(x -> {
			updatePodCheckConfig(x, "mc.upgrade.restart.podcheck.retrytimes", retryTime);
			updatePodCheckConfig(x, "mc.upgrade.restart.podcheck.interval", interval);
		});
	}

	/**
	 * Matches rows by trimmed key on both sides and appends a new row when none matches. For
	 * example, key "mc.upgrade.restart.podcheck.interval" with value 5 stores "5".
	 */
	private void updatePodCheckConfig(DynamicObjectCollection advanceConfigs, String key, int value) {
		DynamicObject advanceConfig = advanceConfigs.stream()
				.filter(x -> x.getString("advancekey").trim().equals(key.trim())).findFirst().orElse(null);
		if (advanceConfig == null) {
			advanceConfig = advanceConfigs.addNew();
			advanceConfig.set("advancekey", key.trim());
		}
		advanceConfig.set("advancevalue", String.valueOf(value));
	}
}
