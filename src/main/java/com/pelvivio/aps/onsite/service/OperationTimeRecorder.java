/*
 * Measures wall-clock time in milliseconds from System.currentTimeMillis for one named operation
 * and for any number of named sub-operations, then formats the totals as text. Callers pair
 * startOperation with endOperation using the same name, and startSubOperation with endSubOperation
 * for each sub-operation name. Repeated runs of a sub-operation add to its total and its count.
 * All state lives in this instance's fields and maps, which are not synchronized.
 */
package com.pelvivio.aps.onsite.service;

import java.util.HashMap;
import java.util.Map;

public class OperationTimeRecorder {

	String opAction ;
	long totalOperationTime;
	private long totalOperationTimeEnd;
	private long totalOperationTimeStart;
	
	/**
	 * Total elapsed milliseconds per sub-operation name, summed over every completed run; a key is
	 * added here only together with its count in subOperationsCount.
	 */
	Map<String, Long> subOperationsTime = new HashMap<String, Long>();
	/**
	 * Start times of sub-operations that are running now; an entry is removed when its
	 * sub-operation ends, so the same name can be started again.
	 */
	Map<String, Long> subOperationsStartTime = new HashMap<String, Long>();
	Map<String, Long> subOperationsCount = new HashMap<String, Long>();
	
	public void endOperation(String op)	
	{
		// only the currently started operation can be ended
		if (op.equals(opAction))
		{
			opAction = op;
			// Reached only when op matches the started name; before any startOperation opAction is
			// null, equals returns false and the total stays 0.
			totalOperationTimeEnd = System.currentTimeMillis();
			totalOperationTime = totalOperationTimeEnd - totalOperationTimeStart;
		}
	}
	
	public void endSubOperation(String op)
	{	
		if (!subOperationsStartTime.containsKey(op))
			new RuntimeException("Sub operation not started");
		else
		{
			Long endTime = System.currentTimeMillis();
			Long subOperationTime = endTime - subOperationsStartTime.get(op);
			
			// A repeat run adds to the stored total and raises the count, e.g. runs of 120 ms and
			// 80 ms give a time of 200 and a count of 2.
			if (subOperationsTime.containsKey(op) )
			{
				subOperationTime += subOperationsTime.get(op).longValue();
				subOperationsTime.put(op, subOperationTime);
				subOperationsCount.put(op, subOperationsCount.get(op)+1 );
			}
			else
			{
				subOperationsTime.put(op, subOperationTime);
				subOperationsCount.put(op, 1L);
			}
			subOperationsStartTime.remove(op);
		}
		
	}
	
	public String getReport()	
	{								
		String report = "Action Name: " + opAction +"\r\n";
		// Integer division truncates, so 2500 ms prints as 2 Seconds; sub-operations then follow
		// HashMap iteration order, not call order.
		report += "Action Total Time : " + totalOperationTime/ 1000 + " Seconds\r\n\r\n";
		for (String op : subOperationsTime.keySet())
		{
			report += op + " count: " + String.valueOf(subOperationsCount.get(op)) + "\r\n";
			report += op + " time: " + String.valueOf(subOperationsTime.get(op))   + " ms"  + "\r\n";
			// The average is integer division of total by count, e.g. 200 ms over 3 runs prints
			// 66; the count is at least 1 for every key in this loop.
			report += op + " average: " + subOperationsTime.get(op)/subOperationsCount.get(op) + " ms" + "\r\n";
			report += "\r\n";
		}
		return report;
	}
	
	public void startOperation(String op)
	{
		opAction = op;
		totalOperationTimeStart = System.currentTimeMillis();
	}
	
	public void startSubOperation(String op)
	{
		if (subOperationsStartTime.containsKey(op))
			new RuntimeException("Sub operation already started.");
		else 
		{
			Long startTime = System.currentTimeMillis();
			subOperationsStartTime.put(op, startTime);
		}
	}
	
	
	
}
