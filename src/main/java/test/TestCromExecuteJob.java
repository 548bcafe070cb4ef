/*
 * Test Quartz job that logs its thread and job key, prints two entries of the parameter map taken
 * from the base class, then runs a long sleeping loop.
 */
package test;

import job.ExecuteJob;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;

/**
 * 执行作业类
 * Class: TestCromExecuteJob 
 */
public class TestCromExecuteJob extends ExecuteJob {

	public void execute(JobExecutionContext context){
		try {
			
			System.out.println(Thread.currentThread().getName()+"_"+context.getJobDetail().getKey().getName()+",正在执行被执行");
			JobDataMap paramMap = super.getParam(context);
			System.out.println("======="+paramMap.get("listParam")+"_"+paramMap.get("keyword"));
			// 10000 one-second sleeps keep the job busy for about 2.8 hours.
			for(int i=0;i<10000;i++){
			Thread.sleep(1000);
			System.out.println("执行as两地分居阿拉山口大姐夫");
			}
			
			System.out.println(Thread.currentThread().getName()+"_"+context.getJobDetail().getKey().getName()+",执行完成");
		} catch (Exception e) {
			// Any exception, including an interrupted sleep, is only printed, so execute still
			// returns normally.
			e.printStackTrace();
		}
	}
}
