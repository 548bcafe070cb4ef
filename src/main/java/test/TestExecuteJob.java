/*
 * Test Quartz job that logs its thread and job key, reads listParam and keyword from the job
 * detail's data map, sleeps seven seconds, then logs completion.
 */
package test;

import java.util.List;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;

/**
 * 执行作业类
 * Class: TestExecuteJob 
 */
public class TestExecuteJob implements Job {

	public void execute(JobExecutionContext context) {
		try {
			
			System.out.println(Thread.currentThread().getName()+"_"+context.getJobDetail().getKey().getName()+",正在执行被执行");
			JobDataMap paramMap = context.getJobDetail().getJobDataMap();
			
			// A value of another type fails this cast with ClassCastException, which the catch
			// below prints.
			List<String> list = (List<String>)paramMap.get("listParam");
			String keyword = (String)paramMap.get("keyword");
			
			Thread.sleep(7000);
			System.out.println(Thread.currentThread().getName()+"_"+context.getJobDetail().getKey().getName()+",执行完成");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
