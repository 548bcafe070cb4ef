/*
 * Schedules two demo jobs that share one parameter map, a simple job every 10 seconds and a cron
 * job every 30 seconds, then prints each stored task's name, status, interval, cron and
 * description.
 */
package test;

import api.QuartzApi;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import table.QuartzPojo;

/**
 * 示例：创建简单任务与cron任务，列出任务后保持调度运行，Ctrl-C 结束
 * Class: TestQuartzApi 
 */
public class TestQuartzApi {

	public static void main(String[] args) throws Exception {
		Map<String, Object> param = new HashMap<>();
		// Both tasks get this same map, so both jobs see the same listParam and keyword values.
		param.put("listParam", Arrays.asList("a", "b", "c"));
		param.put("keyword", "quartz");

		// 每10秒执行一次
		QuartzApi.createSimpleTask(TestExecuteJob.class, "testSimpleJob", null, null, 10, param, "简单任务示例");
		// 每30秒执行一次
		QuartzApi.createCronTask(TestCromExecuteJob.class, "testCronJob", "0/30 * * * * ?", param, "cron任务示例");

		// A blank keyword applies no filter, so every stored task is printed.
		for (QuartzPojo quartzPojo : QuartzApi.searchTask("")) {
			System.out.println(quartzPojo.getJobName() + " | " + quartzPojo.getStatus() + " | " + quartzPojo.getUnit()
					+ " | " + quartzPojo.getCron() + " | " + quartzPojo.getDescription());
		}
	}
}
